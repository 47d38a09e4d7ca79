package com.talnoro.use.action;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.http.HttpSession;

import org.apache.struts2.ServletActionContext;
import org.apache.struts2.dispatcher.SessionMap;
import org.springframework.mock.web.MockHttpServletResponse;

import com.opensymphony.xwork2.ActionProxy;
import com.talnoro.base.ActionTestCase;
import com.talnoro.fwa.model.Batch;
import com.talnoro.pts.model.User;
import com.talnoro.use.jpa.StructureInterface;
import com.talnoro.use.mapping.NameValue;
import com.talnoro.use.mapping.UploadInfo;
import com.talnoro.use.mapping.container.ImportBarcode;
import com.talnoro.use.mapping.container.Initialize;
import com.talnoro.use.model.Division;

/** The container tree page and its jobs, on a freezer (2 racks of 2 boxes of 3x3) with samples made for each test. */
public class TreeStructureTest extends ActionTestCase {

	String tag;
	long division, freezer, rack1, rack2, box11, box12, box21, sampleType, color, batch;
	long[] samples = new long[3];
	StructureInterface service;
	User user;

	@Override
	protected void setUp() throws Exception {
		super.setUp();
		assertEquals("success", login());
		user = (User) request.getSession().getAttribute("user");
		division = ((Division) request.getSession().getAttribute("research")).getDivision_id();
		service = applicationContext.getBean(StructureInterface.class);
		tag = "T" + Long.toString(System.nanoTime(), 36);
		Map<Long, Initialize> levels = new TreeMap<Long, Initialize>();
		levels.put(0L, level(tag + "F", null, 1, 2));
		levels.put(1L, level(tag + "R", 1L, 2, 1));
		levels.put(2L, level(tag + "B", 1L, 3, 3));
		service.quickSetup(division, levels, 0, user, new UploadInfo());
		freezer = id(tag + "F");
		rack1 = child(freezer, 0, 0);
		rack2 = child(freezer, 0, 1);
		box11 = child(rack1, 0, 0);
		box12 = child(rack1, 1, 0);
		box21 = child(rack2, 0, 0);
		service.addType(division, 12L, tag + "Type", Arrays.asList(1L), Arrays.asList(1L), Arrays.asList(0L), Arrays.asList("Color"), user);
		sampleType = num("select al.parent_id from USE_ActionLog al join USE_ColumnValue cv on cv.columnvalue_id=al.structure_id"
				+ " where al.actiontype_id=2 and al.active and cv.columnstyle_id=1 and cv.value='" + tag + "Type'");
		color = num("select structure_id from USE_ActionLog where actiontype_id=1 and parent_id=" + sampleType);
		Batch b = new Batch();
		b.setBatch(tag + "Batch");
		b.setCellline(tag + "Cell");
		List<ImportBarcode> cells = new ArrayList<ImportBarcode>();
		for (int i = 0; i < 3; i++) {
			ImportBarcode cell = new ImportBarcode();
			cell.setRow(i);
			cell.setCol(i);
			cell.setBarcode(tag + "S" + i);
			cells.add(cell);
		}
		NameValue red = new NameValue();
		red.setName_id(color);
		red.setValue("red");
		service.rootContainer(box11); // the vial locations' root is the service's last computed root
		batch = service.addBatchBarcodes(division, sampleType, b, box11, cells, Arrays.asList(red), null, user, new UploadInfo());
		for (int i = 0; i < 3; i++)
			samples[i] = num("select al.parent_id from V_Value al where al.columnstyle_id=16 and al.value='" + tag + "S" + i + "'");
	}

	private Initialize level(String name, Long postfix, long rows, long cols) {
		Initialize level = new Initialize();
		level.setName(name);
		level.setPostfix(postfix);
		level.setMaxrow(rows);
		level.setMaxcol(cols);
		return level;
	}

	/**
	 * Runs uri in the session of the login: getActionProxy gives every proxy a new session, so the
	 * logged-in one is put back. The result goes to a fresh response (a written one cannot be reset).
	 */
	ActionProxy call(String uri, String... params) throws Exception {
		HttpSession session = request.getSession();
		response = new MockHttpServletResponse();
		ActionProxy proxy = proxy(uri, params);
		request.setSession(session);
		proxy.getInvocation().getInvocationContext().setSession(new SessionMap(request));
		ServletActionContext.setResponse(response);
		return proxy;
	}

	/** What the action of uri wrote. */
	String json(String uri, String... params) throws Exception {
		call(uri, params).execute();
		return response.getContentAsString();
	}

	long num(String sql) throws Exception {
		return ((Number) value(sql)).longValue();
	}

	long id(String name) throws Exception {
		return num("select node from V_Nodes where title='" + name + "'");
	}

	long child(long parent, int row, int col) throws Exception {
		return num("select node from V_Nodes where parent=" + parent + " and row=" + row + " and col=" + col);
	}

	public void testExplore() throws Exception {
		String[][] calls = {
			{"/treeTypes"}, {"/navigateNode", "id", "0"}, {"/navigateNode", "id", "" + freezer}, {"/navigateFreezer", "id", "" + division},
			{"/setVisitedBox", "box_id", "" + box11}, {"/lastVisited"}, {"/searchNode", "title", tag + "B2"}, {"/checkNodeValue", "title", tag + "R1"},
			{"/config", "structure_id", "" + freezer}, {"/containerValues", "id", "" + box11}, {"/vials", "id", "" + box11},
			{"/plate", "id", "" + samples[1]}, {"/validatePlateLocation", "id", "" + box11},
			{"/sampleValues", "id", "" + samples[0]}, {"/structureContent", "id", "" + samples[0]}, {"/sampleContent", "id", "" + samples[0]},
			{"/editSampleContent", "id", "" + samples[0]}, {"/validateBatchLocation", "id", "" + batch},
			{"/sampleHover", "id", "" + num("select parent_id from USE_ActionLog where actiontype_id=9 and active and structure_id=" + samples[0])},
			{"/batchContent", "id", "" + batch}, {"/sampleBatch", "id", "" + samples[0]}, {"/sampleBatchShipping", "id", "" + samples[0]},
			{"/createNode", "id", "" + rack1, "style", "" + num("select parent_id from USE_ActionLog where actiontype_id=7 and active and structure_id=" + box11), "title", tag + "New", "position", "0"},
			{"/createNode", "id", "" + rack1, "style", "" + num("select parent_id from USE_ActionLog where actiontype_id=7 and active and structure_id=" + box11), "title", tag + "New", "position", "3"},
		};
		for (String[] c : calls) {
			String[] p = Arrays.copyOfRange(c, 1, c.length);
			System.out.println("### " + Arrays.toString(c) + "\n" + json(c[0], p));
		}
	}
}
