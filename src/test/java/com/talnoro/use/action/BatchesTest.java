package com.talnoro.use.action;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.http.HttpSession;

import org.apache.struts2.dispatcher.SessionMap;
import org.springframework.mock.web.MockHttpServletResponse;

import com.opensymphony.xwork2.ActionProxy;

import com.talnoro.base.ActionTestCase;
import com.talnoro.pts.model.User;
import com.talnoro.use.jpa.StructureInterface;
import com.talnoro.use.mapping.UploadInfo;
import com.talnoro.use.mapping.container.Initialize;
import com.talnoro.use.model.meta.Image;

public class BatchesTest extends ActionTestCase {

	private StructureInterface service;
	private User user;
	private String uniq;
	private long type, box1, box2;

	@Override
	protected void setUp() throws Exception {
		super.setUp();
		service = applicationContext.getBean(StructureInterface.class);
		assertEquals("success", login());
		user = (User) request.getSession().getAttribute("user");
		uniq = "i6" + System.nanoTime();
	}

	/** Keeps the logged-in session across actions (each new proxy would start an empty one). */
	@Override
	protected ActionProxy proxy(String uri, String... params) throws Exception {
		HttpSession session = request.getSession();
		response = new MockHttpServletResponse();
		ActionProxy proxy = super.proxy(uri, params);
		request.setSession(session);
		proxy.getInvocation().getInvocationContext().setSession(new SessionMap(request));
		return proxy;
	}

	private long id(String sql) throws Exception {
		return ((Number) value(sql)).longValue();
	}

	/** A sample type with one text column, and a freezer of two 3 x 4 boxes, made through the service. */
	private void fixture() throws Exception {
		Image image = new Image();
		image.setDivision_id(1L);
		image.setName("i6 plate");
		image.setType("image/png");
		image.setContent(new byte[] {1});
		service.uploadImages(image, user);
		service.addTable(1L, 12L, "Type " + uniq, null, user);
		type = id("select al.parent_id from USE_ActionLog al join USE_ColumnValue cv on cv.columnvalue_id=al.structure_id"
				+ " where al.actiontype_id=2 and cv.columnstyle_id=1 and cv.value='Type " + uniq + "'");
		service.addTypeRow(1L, type, 1L, 1L, "No", "Note", new ArrayList<>(), user);
		Map<Long, Initialize> levels = new TreeMap<>();
		levels.put(0L, level("Freezer " + uniq, null, 2, 1));
		levels.put(1L, level("Box", 1L, 3, 4));
		service.quickSetup(1L, levels, 0, user, new UploadInfo());
		long freezer = id("select parent_id from V_Value where columnstyle_id=11 and value='Freezer " + uniq + "'");
		box1 = id("select node from V_Nodes where parent=" + freezer + " and row=0");
		box2 = id("select node from V_Nodes where parent=" + freezer + " and row=1");
	}

	private static Initialize level(String name, Long postfix, long rows, long cols) {
		Initialize level = new Initialize();
		level.setName(name);
		level.setPostfix(postfix);
		level.setMaxrow(rows);
		level.setMaxcol(cols);
		return level;
	}

	public void testExplore() throws Exception {
		fixture();
		System.out.println("TYPE " + type + " BOX " + box1 + " " + box2);
		ActionProxy p = proxy("/addBatch", "box_id", "" + box1, "type_id", "" + type, "batch_id", "B" + uniq, "parent_id", "",
				"cellline", "Line" + uniq, "catalognumber", "C1", "vials", "3", "location", "x_0_0", "setBarcodes", "0", "value_add_16", "");
		System.out.println("SESSION " + request.getSession().getAttribute("user") + " " + p.getInvocation().getInvocationContext().getSession().keySet());
		System.out.println(p.execute() + " " + response.getContentAsString() + " " + response.isCommitted());
		System.out.println(com.thoughtworks.xstream.XStream.class + " " + ((ManageType) p.getAction()).uploadInfo.getCode());
	}
}
