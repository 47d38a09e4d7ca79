package com.talnoro.use.action;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;


import com.opensymphony.xwork2.ActionProxy;
import com.talnoro.base.ActionTestCase;
import com.talnoro.fwa.model.Batch;
import com.talnoro.fwa.model.Shipping;
import com.talnoro.pts.model.User;
import com.talnoro.use.jpa.StructureInterface;
import com.talnoro.use.mapping.NameValue;
import com.talnoro.use.mapping.Position;
import com.talnoro.use.mapping.UploadInfo;

/**
 * Records for the report tests, made through the program's own service: a sample type with one
 * column, a freezer with a box, a batch of samples in the box with barcodes, and a shipment.
 */
public abstract class ReportsData extends ActionTestCase {

	protected StructureInterface svc;
	protected User admin;
	/** Unique to this test, for names. */
	protected final String u = Long.toString(System.nanoTime(), 36);

	protected long type, colour, freezer, box, batch;
	protected final List<Long> samples = new ArrayList<Long>();

	@Override
	protected void setUp() throws Exception {
		super.setUp();
		svc = applicationContext.getBean(StructureInterface.class);
		assertEquals("success", login());
		admin = (User) request.getSession().getAttribute("user");
	}

	/** The action of uri after it ran. */
	protected ManageType ran(String uri, String... params) throws Exception {
		ActionProxy proxy = proxy(uri, params);
		proxy.execute();
		return (ManageType) proxy.getAction();
	}

	protected long id(String sql) throws Exception {
		return ((Number) value(sql)).longValue();
	}

	/** A sample type (group 12) named T-u with the text column Colour. */
	protected void sampleType() throws Exception {
		svc.addTable(1L, 12L, "T-" + u, null, admin);
		type = id("select al.parent_id from USE_ActionLog al join USE_ColumnValue cv on cv.columnvalue_id=al.structure_id "
				+ "where al.actiontype_id=2 and cv.columnstyle_id=1 and cv.value='T-" + u + "'");
		colour = svc.addTypeRow(1L, type, 1L, 1L, "No", "Colour", Collections.<NameValue>emptyList(), admin);
	}

	/** A freezer F{tag}-u at the site with a 9 x 9 box B{tag}-u in it. */
	protected void freezerAndBox(String tag) throws Exception {
		long kind = svc.addType(1L, 0L, "K-" + u, 1, admin).getType_id();
		long style = svc.styleAdd(1L, kind, "S-" + u, 9L, 9L, admin).getStyle_id();
		long spot = System.nanoTime() % 1000000;
		freezer = svc.addContainer(1L, 1L, style, "F" + tag + "-" + u, spot, spot, admin, new UploadInfo());
		box = svc.addContainer(1L, freezer, style, "B" + tag + "-" + u, 0L, 0L, admin, new UploadInfo());
	}

	/** A batch Batch-u of n samples in row A of a new box, coloured red, with barcodes BC-u-1..n. */
	protected void batchInBox(int n) throws Exception {
		sampleType();
		freezerAndBox("");
		samples.clear();
		samples.addAll(place("Batch-" + u, n, "BC-" + u + "-"));
	}

	/** Places a batch of n red samples of the type in row A of the box, with barcodes barcode + 1..n. */
	protected List<Long> place(String name, int n, String barcode) throws Exception {
		List<Position> positions = new ArrayList<Position>();
		for (int i = 0; i < n; i++) {
			Position p = new Position();
			p.setNode(box);
			p.setRow(0);
			p.setCol(i);
			positions.add(p);
		}
		Batch b = new Batch();
		b.setBatch(name);
		b.setCellline("Line-" + u);
		b.setCatalognumber("Cat-" + u);
		batch = svc.addBatch(1L, type, positions, b, (long) n, values(colour, "red"), null, false, null, admin, new UploadInfo());
		List<Long> placed = new ArrayList<Long>();
		for (int i = 0; i < n; i++) {
			placed.add(id("select al.structure_id from USE_ActionLog al join V_VialsSample vs on vs.sample_id=al.structure_id "
					+ "where al.actiontype_id=21 and al.parent_id=" + batch + " and vs.col=" + i));
			svc.editValue(placed.get(i), 16L, barcode + (i + 1), 4L, admin);
		}
		return placed;
	}

	/** Ships the given samples out of their vials with the site's Shipping reason; returns the shipment. */
	protected long ship(String description, Long... sample) throws Exception {
		Shipping sh = new Shipping();
		sh.setName("Ship-" + u);
		sh.setDescription(description);
		sh.setCdate("2030-01-15");
		sh.setRemoval("Shipping");
		sh.setDivision_id(1L);
		sh.setReason_id(id("select reason_id from FWA_Reason where division_id=1 and type_id=2 order by reason_id limit 1"));
		List<NameValue> out = new ArrayList<NameValue>();
		for (Long s : sample) out.addAll(values(s, Long.toString(id("select vial_id from V_VialsSample where sample_id=" + s))));
		svc.addShipment(sh, out, admin);
		return sh.getShipping_id();
	}

	protected static List<NameValue> values(long id, String value) {
		NameValue nv = new NameValue();
		nv.setName_id(id);
		nv.setValue(value);
		List<NameValue> list = new ArrayList<NameValue>();
		list.add(nv);
		return list;
	}
}
