/*
 * Builds fixture records for sample-module tests through StructureInterface in site 1. The
 * constructor creates a batch type with one note column, then a rack type, a box style and a box
 * container, and keeps their ids. batch puts vials in that box row by row, nine to a row,
 * continuing after the slots earlier batches took, while samples and ship find records by querying
 * USE_ActionLog. Each name carries tag to keep runs apart.
 */
package com.talnoro.fwa.action;

import java.util.ArrayList;
import java.util.List;

import com.talnoro.fwa.model.Batch;
import com.talnoro.fwa.model.Shipping;
import com.talnoro.pts.model.User;
import com.talnoro.use.jpa.StructureInterface;
import com.talnoro.use.mapping.NameValue;
import com.talnoro.use.mapping.Position;
import com.talnoro.use.mapping.UploadInfo;

/** Records for the sample-module tests, made through the program's own service in the seeded site 1. */
public class SampleData {
	/**
	 * nanoTime written in base 36 after "i9", giving names unique to this run.
	 */
	public final String tag = "i9" + Long.toString(System.nanoTime(), 36);
	public final StructureInterface service;
	public final User user;
	public long typeId, columnId, boxId;
	/**
	 * Box slots taken so far by all batches of this instance.
	 */
	private int used;

	public SampleData(StructureInterface service) throws Exception {
		this.service = service;
		user = service.find("from User where user_id=1");
		service.addTable(1L, 12L, "Type" + tag, null, user);
		// The new type's id is taken as the parent of the active type-2 action-log entry whose
		// column value in style 1 equals the type's name; getSingleResult throws unless exactly
		// one row matches.
		typeId = ((Number) service.getEntityManager().createNativeQuery("select al.parent_id from USE_ActionLog al, USE_ColumnValue cv where al.actiontype_id=2 and al.active"
				+ " and al.structure_id=cv.columnvalue_id and cv.columnstyle_id=1 and cv.value='Type" + tag + "'").getSingleResult()).longValue();
		columnId = service.addTypeRow(1L, typeId, 1L, 1L, "No", "Note" + tag, new ArrayList<NameValue>(), user);
		long type = service.addType(1L, 0L, "Rack" + tag, 1, user).getType_id();
		// A 9 by 9 style, matching the nine columns batch fills per row.
		long style = service.styleAdd(1L, type, "Box" + tag, 9L, 9L, user).getStyle_id();
		boxId = service.addContainer(1L, 1L, style, "Box" + tag, 1000 + System.nanoTime() % 100000, 0L, user, new UploadInfo());
	}

	/** A batch of the given name (suffixed with the tag) and vials samples in the box; parent 0 means none. */
	public Batch batch(String name, String cellline, long parent, int vials) throws Exception {
		Batch batch = new Batch();
		batch.setBatch(name + tag);
		batch.setCellline(cellline + tag);
		batch.setCatalognumber("Cat" + tag);
		batch.setParent_id(parent);
		List<Position> positions = new ArrayList<Position>();
		for (int i = 0; i < vials; i++, used++) {
			Position p = new Position();
			p.setNode(boxId);
			// Slots are filled row by row, so with used at 10 the vial goes to row 1, column 1.
			p.setRow(used / 9);
			p.setCol(used % 9);
			positions.add(p);
		}
		List<NameValue> values = new ArrayList<NameValue>();
		// Each batch gets "first" in the note column.
		values.add(value(columnId, "first"));
		service.addBatch(1L, typeId, positions, batch, (long) vials, values, null, false, null, user, new UploadInfo());
		return batch;
	}

	/** The samples of a batch, oldest first. */
	public List<?> samples(long batchId) {
		// Active action-log entries of type 21 under the batch, sorted by ascending structure id.
		return service.getEntityManager().createNativeQuery("select structure_id from USE_ActionLog where actiontype_id=21 and active and parent_id=" + batchId + " order by structure_id").getResultList();
	}

	/** Ships one sample out of its vial under the division's in-transit reason. */
	public Shipping ship(long sampleId, String description) {
		Shipping shipping = new Shipping();
		shipping.setName(description);
		shipping.setDescription(description);
		shipping.setCdate("2024-01-02");
		shipping.setRemoval("Shipping");
		shipping.setDivision_id(1L);
		// The lowest reason id of division 1 with state 1 that has not been switched off.
		shipping.setReason_id(((Number) service.getEntityManager().createNativeQuery("select min(reason_id) from FWA_Reason where division_id=1 and state_id=1 and action_off_id is null").getSingleResult()).longValue());
		List<NameValue> values = new ArrayList<NameValue>();
		// The value is the sample's parent from its active type-9 log entry, passed as text under
		// the sample's id.
		values.add(value(sampleId, service.getEntityManager().createNativeQuery("select parent_id from USE_ActionLog where actiontype_id=9 and active and structure_id=" + sampleId).getSingleResult().toString()));
		service.addShipment(shipping, values, user);
		return shipping;
	}

	public static NameValue value(long id, String value) {
		NameValue nv = new NameValue();
		nv.setName_id(id);
		nv.setValue(value);
		return nv;
	}
}
