package com.talnoro.use.jpa;
import com.talnoro.cellculture.model.Flask;
import com.talnoro.cellculture.model.Procedure;
import com.talnoro.cellculture.model.ProcedureValue;
import com.talnoro.fwa.model.Batch;
import com.talnoro.fwa.model.Shipping;
import com.talnoro.pts.model.User;
import com.talnoro.use.mapping.NameValue;
import com.talnoro.use.mapping.Position;
import com.talnoro.use.mapping.Prefix;
import com.talnoro.use.mapping.UploadInfo;
import com.talnoro.use.mapping.container.Element;
import com.talnoro.use.mapping.container.ImportBarcode;
import com.talnoro.use.model.Action;
import com.talnoro.use.model.ActionLog;
import com.talnoro.use.model.Structure;
import com.talnoro.use.model.meta.ColumnValue;
import com.talnoro.use.model.meta.Image;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.Query;
import org.hibernate.ejb.HibernateEntityManager;
import org.springframework.transaction.annotation.Transactional;

/**
 * All writes go through one EntityManager. The public mutators run in Spring transactions, and
 * each creates one Action that tags every link it writes.
 */
public class StructureImpl implements StructureInterface {

	private EntityManager entityManager;

	/**
	 * The casts expect a map of String keys to String[] values. Only keys of exactly the form
	 * "action_<number>" are stored. When a key has several values, each call to setValue replaces
	 * the one before, so the last value is kept.
	 */
	private void actionNames(final Procedure action, final Iterator<?> iter) {
		while (iter.hasNext()) {
			final Map.Entry<?, ?> entry = (Map.Entry<?, ?>) iter.next();
			final String key = (String) entry.getKey();
			final String[] values = (String[]) entry.getValue();
			final String[] parts = key.split("_");
			if (parts.length == 2 && parts[0].equals("action")) {
				final ProcedureValue procedureValue = new ProcedureValue();
				procedureValue.setActionname_id(Long.valueOf(parts[1]));
				procedureValue.setAction_id(action.getAction_id());
				for (final String s : values)
					procedureValue.setValue(s);
				entityManager.persist(procedureValue);
			}
		}
	}

	@Override
	public void lastSample(final long sample_id, final long samples, final List<String> list) throws Exception {
		long count = 1;
		boolean found = false;
		// Counting starts at the row whose structure_id equals sample_id and walks forward in the
		// query's plate, row and column order. With samples=3 and the sample found on row 5, row 7
		// is reported, because the sample's own row counts as 1.
		final ResultSet rs = query(samplePositions(sample_id));
		if (rs == null) return;
		while (rs.next()) {
			final long structure_id = rs.getLong("structure_id");
			if (sample_id == structure_id) found = true;
			if (found) {
				if (count == samples) {
					list.add(Long.toString(count));
					list.add(Long.toString(structure_id));
					final String alphabet = "ABCDEFGHIJKLMNOPQRSTVXYZABCDEFGHIJKLMNOPQRSTVXYZABCDEFGHIJKLMNOPQRSTVXYZ";
					// vrow is a zero-based index into the repeated letter string, so vrow 0 gives
					// "A"; an index of 72 or more throws StringIndexOutOfBoundsException. vcol is
					// zero-based too, so vcol 0 is shown as 1.
					list.add(Character.toString(alphabet.charAt(rs.getInt("vrow"))));
					list.add(String.valueOf(rs.getInt("vcol") + 1));
					list.add(Long.toString(rs.getLong("plate_id")));
					return;
				} else
					count++;
			}
		}
		// Reached only when the rows ran out before `samples` was reached. The count of rows taken
		// from the sample onward is added; if the sample never appeared, "0" is added.
		list.add(Long.toString(count - 1));
	}

	@Override
	@Transactional
	public void addNewSamples(final Long division_id, final Long type_id, final String cellline, final List<NameValue> values, final Long box_id, final List<NameValue> cells, final Long image_id, final boolean setBarcodes, final Long prefix, final User user, final UploadInfo uploadInfo) throws Exception {
		final Action action = new Action();
		action.setUser_id(user.getUser_id());
		action.setActionname_id(11L);
		getEntityManager().persist(action);
		Prefix p = null;
		if (setBarcodes) {
			p = setPrefixes(prefix);
		}
		// Only the first importRow call gets true. Every vial after that is imported with false.
		boolean first = true;
		for (final NameValue nv : cells) {
			final String n = nv.getValue();
			// Cell values must have the form "x_row_col". Missing parts throw
			// ArrayIndexOutOfBoundsException, and non-numeric parts throw NumberFormatException.
			final String[] f = n.split("_");
			int srow = Integer.valueOf(f[1]);
			int scol = Integer.valueOf(f[2]);
			final List<?> list = sampleLocationList(box_id, srow, scol);
			if (!list.isEmpty()) {
				uploadInfo.setCode("Specified location is not empty");
				// A RuntimeException is thrown so Spring's @Transactional rolls back everything
				// this action already wrote. By default Spring does not roll back on checked
				// exceptions. The code is set first so the caller can show the reason.
				throw new RuntimeException();
			}
			// Each vial is placed in the box only after its cell is confirmed empty. A later
			// conflict rolls back the vials already placed by this call.
			final Structure vial = vialLocation(division_id, box_id, srow, scol, action);

			// create new Sample
			final Long structure_id = importRow(first, division_id, type_id, values, action);
			// remove first check                    
			first = false;
			addValue(structure_id, 32L, cellline, 32L, action.getAction_id());
			if (setBarcodes) {
				addValue(structure_id, 16L, generate(p), action.getAction_id());
			} else {
				addValue(structure_id, 16L, "", action.getAction_id());
			}
			// add new ActionLog
			// get the corresponding location by Row x Col
			actionLog(structure_id, vial.getStructure_id(), 9L, action.getAction_id());
			actionLog(structure_id, image_id, 24L, action.getAction_id());
		}
		// The prefix start is written back only once, after every vial has taken its barcode. If p
		// is null here, setBarcodes was false.
		if (setBarcodes) {
			changeNumericalValue(p.getPrefix_id(), 18L, 4L, p.getStart());
		}
	}

	@Override
	@Transactional
	public void addSamples(final Long division_id, final Long type_id, final Batch batch, final List<NameValue> values, final Long box_id,
			final List<NameValue> cells, final Long image_id, final boolean setBarcodes, final Long prefix, final User user, final UploadInfo uploadInfo) throws Exception {
		final Action action = new Action();
		action.setUser_id(user.getUser_id());
		action.setActionname_id(12L);
		getEntityManager().persist(action);
		Prefix p = null;
		if (setBarcodes) {
			p = setPrefixes(prefix);
		}
		boolean first = true;
		for (final NameValue nv : cells) {
			final String n = nv.getValue();
			final String[] f = n.split("_");
			int srow = Integer.valueOf(f[1]);
			int scol = Integer.valueOf(f[2]);

			final List<?> list = sampleLocationList(box_id, srow, scol);
			if (!list.isEmpty()) {
				uploadInfo.setCode("Specified location is not empty");
				throw new RuntimeException();
			}
			final Structure vial = vialLocation(division_id, box_id, srow, scol, action);

			// create new Sample
			final Long structure_id = importRow(first, division_id, type_id, values, action);
			// remove first check                    
			first = false;
			if (setBarcodes) {
				addValue(structure_id, 16L, generate(p), action.getAction_id());
			} else {
				addValue(structure_id, 16L, "", action.getAction_id());
			}
			// add new ActionLog
			// get the corresponding location by Row x Col
			actionLog(structure_id, vial.getStructure_id(), 9L, action.getAction_id());
			actionLog(structure_id, image_id, 24L, action.getAction_id());
			actionLog(structure_id, batch.getBatch_id(), 21L, action.getAction_id());
		}
		if (setBarcodes) {
			changeNumericalValue(p.getPrefix_id(), 18L, 4L, p.getStart());
		}
	}

	@Override
	@Transactional
	public void addFreeze(final Long division_id, final Long type_id, final List<Position> positions, final String cellline, final Long vials, final List<NameValue> values, final Long image_id, final boolean setBarcodes,
			final Long prefix, final User user, final Long type, final Procedure procedure, final Iterator<?> iter, final List<Long> used, final Long alert_id, final UploadInfo uploadInfo) throws Exception {
		final Action action = new Action();
		action.setUser_id(user.getUser_id());
		action.setActionname_id(57L);
		getEntityManager().persist(action);
		// The procedure is persisted before actionNames, the flask updates and the alert link,
		// because all of them read its action_id.
		entityManager.persist(procedure);
		actionNames(procedure, iter);
		for (final Long u : used) {
			// Entries of 0 in used are skipped. Any other id must match an existing Flask,
			// otherwise find returns null and the next line throws.
			if (u != 0L) {
				final Flask flask = entityManager.find(Flask.class, u);
				flask.setUsed_id(procedure.getAction_id());
			}
		}
		if (alert_id != null) {
			actionLog(alert_id, procedure.getAction_id(), 17L, action.getAction_id());
		}
		Prefix p = null;
		if (setBarcodes) {
			p = setPrefixes(prefix);
		}
		boolean first = true;
		// positions must hold at least `vials` entries, or get throws IndexOutOfBoundsException.
		for (int i = 0; i < vials; i++) {
			final Position pos = positions.get(i);
			final long node = pos.getNode();
			final int row = pos.getRow();
			final int col = pos.getCol();

			final List<?> list = sampleLocationList(node, row, col);
			if (!list.isEmpty()) {
				uploadInfo.setCode("Specified location is not empty");
				throw new RuntimeException();
			}
			final Structure vial = vialLocation(division_id, node, row, col, action);

			// create new Sample
			final Long structure_id = importRow(first, division_id, type_id, values, action);
			// remove first check                    
			first = false;
			addValue(structure_id, 32L, cellline, 32L, action.getAction_id());
			if (setBarcodes) {
				addValue(structure_id, 16L, generate(p), action.getAction_id());
			} else {
				addValue(structure_id, 16L, "", action.getAction_id());
			}
			// add new ActionLog
			// get the corresponding location by Row x Col
			actionLog(structure_id, vial.getStructure_id(), 9L, action.getAction_id());
			actionLog(structure_id, image_id, 24L, action.getAction_id());
			actionLog(structure_id, procedure.getAction_id(), 35L, action.getAction_id());
		}
		if (setBarcodes) {
			changeNumericalValue(p.getPrefix_id(), 18L, 4L, p.getStart());
		}
	}

	@Override
	@Transactional
	public void addSample(final Long division_id, final Long type_id, final List<Position> positions, final Batch batch, final Long vials, final List<NameValue> values, final Long image_id, final boolean setBarcodes,
			final Long prefix, final User user, final UploadInfo uploadInfo) throws Exception {
		final Action action = new Action();
		action.setUser_id(user.getUser_id());
		action.setActionname_id(11L);
		getEntityManager().persist(action);
		Prefix p = null;
		if (setBarcodes) {
			p = setPrefixes(prefix);
		}
		boolean first = true;
		for (int i = 0; i < vials; i++) {
			final Position pos = positions.get(i);
			final long node = pos.getNode();
			final int row = pos.getRow();
			final int col = pos.getCol();

			final List<?> list = sampleLocationList(node, row, col);
			if (!list.isEmpty()) {
				uploadInfo.setCode("Specified location is not empty");
				throw new RuntimeException();
			}
			final Structure vial = vialLocation(division_id, node, row, col, action);

			// create new Sample
			final Long structure_id = importRow(first, division_id, type_id, values, action);
			first = false;
			if (setBarcodes) {
				addValue(structure_id, 16L, generate(p), action.getAction_id());
			} else {
				addValue(structure_id, 16L, "", action.getAction_id());
			}
			actionLog(structure_id, vial.getStructure_id(), 9L, action.getAction_id());
			actionLog(structure_id, image_id, 24L, action.getAction_id());
			// Unlike addSamples, batch is optional here, and the batch link is skipped when it is
			// null.
			if (batch != null) {
				actionLog(structure_id, batch.getBatch_id(), 21L, action.getAction_id());
			}
		}
		if (setBarcodes) {
			changeNumericalValue(p.getPrefix_id(), 18L, 4L, p.getStart());
		}
	}

	private void processPositions(final Long division_id, final ImportBarcode importBarcode) throws Exception {
		final PreparedStatement ps = ((HibernateEntityManager) entityManager).getSession().connection().prepareStatement("select al4.parent_id from USE_ColumnValue cv,USE_ActionLog al4,USE_Structure st where cv.value=? " +
				"and cv.columnstyle_id=16 and cv.columnvalue_id=al4.structure_id and al4.actiontype_id=4 and al4.active=true and al4.parent_id=st.structure_id and st.division_id=" + division_id);
		ps.setString(1, importBarcode.getBarcode());
		final ResultSet rs = ps.executeQuery();
		// If several rows match, the last parent_id wins. If none match, sample_id stays as it
		// was, which for a fresh ImportBarcode is the null checked below.
		if (rs != null) while (rs.next())
			importBarcode.setSample_id(rs.getLong(1));
	}

	@Override
	@Transactional
	public void updatePositions(final Long division_id, final Long box_id, final List<ImportBarcode> cells, final User user, final UploadInfo uploadInfo) throws Exception {
		final Action action = new Action();
		action.setUser_id(user.getUser_id());
		action.setActionname_id(73L);
		getEntityManager().persist(action);
		final Element container = new Element();
		containerValues(container, box_id.longValue());
		for (final ImportBarcode importBarcode : cells) {
			// Rows and columns are zero-based, so the largest valid row is maxrow - 1. One cell
			// outside the box aborts the whole upload.
			if (importBarcode.getRow() >= container.getMaxrow() || importBarcode.getCol() >= container.getMaxcol()) {
				uploadInfo.setCode("Check sample location, this box is " + container.getMaxrow() + " x " + container.getMaxcol());
				throw new RuntimeException();
			}

			// check this barcode value in DB
			processPositions(division_id, importBarcode);
		}

		// Every barcode is resolved before anything moves, so a single unknown barcode rolls back
		// the batch. All unknown barcodes are listed together in one message.
		final StringBuilder sb = new StringBuilder("Please resolve conflict:");
		boolean add = false;
		for (final ImportBarcode importBarcode : cells) {
			if (importBarcode.getSample_id() == null) {
				add = true;
				sb.append("<br>Add sample " + "ABCDEFGHIJKLMNOPQRSTVXYZABCDEFGHIJKLMNOPQRSTVXYZABCDEFGHIJKLMNOPQRSTVXYZ".charAt(importBarcode.getRow()) + (importBarcode.getCol() + 1) + " " + importBarcode.getBarcode());
			}
		}
		if (add) {
			uploadInfo.setCode(sb.toString());
			throw new RuntimeException();
		}

		// Moves start only after every barcode has been resolved. At this point every entry has a
		// sample_id.
		for (final ImportBarcode importBarcode : cells) {
			if (importBarcode.getSample_id() != null) {
				newSamplesBarcodes(division_id, box_id, importBarcode.getRow(), importBarcode.getCol(), importBarcode.getSample_id(), action, false, uploadInfo);
			}
		}
	}

	@Override
	@Transactional
	public void uploadImages(final Image image, final User user) {
		final Action action = new Action();
		action.setUser_id(user.getUser_id());
		action.setActionname_id(43L);
		getEntityManager().persist(action);
		image.setAction_id(action.getAction_id());
		getEntityManager().persist(image);
	}

	@Override
	@Transactional
	public void supressImage(final Long image_id, final User user) {
		final Action action = new Action();
		action.setUser_id(user.getUser_id());
		action.setActionname_id(44L);
		getEntityManager().persist(action);

		final Query query = entityManager.createNativeQuery("update USE_Image set action_off_id=:action_id where image_id=:image_id");
		query.setParameter("action_id", action.getAction_id());
		query.setParameter("image_id", image_id);
		query.executeUpdate();
	}

	@Override
	@Transactional
	public void setStructureImage(final Long structure_id, final Long image_id, final User user) {
		final Action action = new Action();
		action.setUser_id(user.getUser_id());
		action.setActionname_id(45L);
		getEntityManager().persist(action);

		// Deactivating the old active type-23 links before adding the new one leaves at most one
		// active image link per structure.
		final Query query = entityManager.createNativeQuery("update USE_ActionLog set active=false, action_off_id=:action_id where structure_id=:structure_id and actiontype_id=:actiontype_id and active=true");
		query.setParameter("structure_id", structure_id);
		query.setParameter("actiontype_id", 23L);
		query.setParameter("action_id", action.getAction_id());
		query.executeUpdate();

		actionLog(structure_id, image_id, 23L, action.getAction_id());
	}

	/**
	 * The scalar subquery expects exactly one active type-21 link for the sample. If there are
	 * none, no rows come back. If there are several, the database rejects the query.
	 */
	private String samplePositions(final long id) {
		return "select vp.plate_id,vp.vial_id,alb.structure_id,vp.row as vrow, vp.col as vcol from USE_ActionLog alb,"
				+ " USE_ActionLog alv, V_VialPosition vp "
				+ "left join V_Value vv512 on vp.plate_id=vv512.parent_id and vv512.columnstyle_id=12 "
				+ "left join V_Value vv513 on vp.plate_id=vv513.parent_id and vv513.columnstyle_id=13 "
				+ "where alb.parent_id = ( select alb.parent_id from USE_ActionLog alb where alb.structure_id=" + id
				+ " and alb.actiontype_id=21 and alb.active=true ) "
				+ "and alb.actiontype_id=21 and alb.active=true  "
				+ "and alb.structure_id=alv.structure_id and alv.actiontype_id=9 and alv.active=true "
				+ "and alv.parent_id=vp.vial_id "
				+ "order by vv512.numerical,vv513.numerical,vp.row,vp.col";
	}

	@Override
	@Transactional
	public void makeShipment(final Shipping shipping, final List<NameValue> values, final User user, final UploadInfo uploadInfo) throws Exception {
		final Action action = new Action();
		action.setUser_id(user.getUser_id());
		action.setActionname_id(13L);
		getEntityManager().persist(action);
		shipping.setAction_id(action.getAction_id());
		getEntityManager().persist(shipping);

		for (final NameValue nv : values) {
			// get first vial
			final long sample_id = nv.getName_id();
			final long vialstoremove = Long.parseLong(nv.getValue());
			long count = 0;
			boolean found = false;

			final ResultSet rs = query(samplePositions(sample_id));

			if (rs != null) while (rs.next()) {
				final long vial_id = rs.getLong("vial_id");
				final long structure_id = rs.getLong("structure_id");
				if (sample_id == structure_id) found = true;
				if (found) {
					// The sample's own vial and the ones after it are removed, up to vialstoremove
					// in total. A value of 0 removes nothing. A non-numeric value throws before
					// any row is read.
					if (count < vialstoremove) {
						// Remove Sample from this vial
						inactivateParentStructure(structure_id, vial_id, 9L, action.getAction_id());
						actionLog(structure_id, vial_id, 31L, action.getAction_id());
						// add this sample to shipping
						actionLog(structure_id, shipping.getShipping_id(), 22L, action.getAction_id());
						count++;
					} else
						break;
				}
			}
		}
	}

	@Override
	@Transactional
	public void addShipment(final Shipping shipping, final List<NameValue> values, final User user) {
		final Action action = new Action();
		action.setUser_id(user.getUser_id());
		action.setActionname_id(13L);
		getEntityManager().persist(action);
		shipping.setAction_id(action.getAction_id());
		getEntityManager().persist(shipping);

		for (final NameValue nv : values) {
			final long structure_id = nv.getName_id();
			// The vial id arrives as text in the value. A non-numeric value throws
			// NumberFormatException.
			final long vial_id = Long.parseLong(nv.getValue());
			inactivateParentStructure(structure_id, vial_id, 9L, action.getAction_id());
			// add this sample to shipping
			actionLog(structure_id, vial_id, 31L, action.getAction_id());
			actionLog(structure_id, shipping.getShipping_id(), 22L, action.getAction_id());
		}
	}

	@Override
	@Transactional
	public void batchSamples(final Batch batch, final List<NameValue> values, final User user, final UploadInfo uploadInfo) throws Exception {
		final Action action = new Action();
		action.setUser_id(user.getUser_id());
		action.setActionname_id(12L);
		getEntityManager().persist(action);

		for (final NameValue nv : values) {
			final long structure_id = nv.getName_id();

			ActionLog actionLog = null;
			// check whether this samples already assigned
			try {
				// An exception from find is swallowed and treated as "not yet assigned", so only a
				// successful lookup blocks the sample.
				actionLog = (ActionLog) find("from ActionLog where actiontype_id=21 and active=true and structure_id=" + structure_id);
			} catch (final Exception e) {
			}

			if (actionLog != null) {
				uploadInfo.setCode("These samples already assigned to another Batch");
				throw new RuntimeException();
			}

			final ColumnValue columnValue = (ColumnValue) find("select c from ActionLog a,ColumnValue c where a.actiontype_id=32 and a.active=true and a.parent_id=" + structure_id + " and a.structure_id=c.columnvalue_id");
			// The batch's cellline is the receiver of equals, so a null batch cellline throws
			// instead of failing the comparison.
			if (!batch.getCellline().equals(columnValue.getValue())) {
				uploadInfo.setCode("These samples and the batch have different Project names");
				throw new RuntimeException();
			}

			// check sample type
			ActionLog actionLog1 = null;
			try {
				// A failed lookup of the batch's type-26 link is reported as a bad batch id. The
				// sample's parent must equal that link's structure.
				actionLog1 = (ActionLog) find("from ActionLog where actiontype_id=26 and active=true and parent_id=" + batch.getBatch_id());
			} catch (final Exception e) {
				uploadInfo.setCode("Incorrect Batch id");
				throw new RuntimeException();
			}

			final Structure structure = getEntityManager().find(Structure.class, structure_id);

			if (!structure.getParent_id().equals(actionLog1.getStructure_id())) {
				uploadInfo.setCode("These samples and the batch have different Sample Type");
				throw new RuntimeException();
			}

			actionLog(structure_id, batch.getBatch_id(), 21L, action.getAction_id());
		}
	}

	@Override
	@Transactional
	public void removeSample(final List<NameValue> values, final long shippinreason, final User user) {
		final Action action = new Action();
		action.setUser_id(user.getUser_id());
		action.setActionname_id(13L);
		getEntityManager().persist(action);

		for (final NameValue nv : values) {
			final long structure_id = nv.getName_id();
			final long vial_id = Long.parseLong(nv.getValue());
			inactivateParentStructure(structure_id, vial_id, 9L, action.getAction_id());
			// shippinreason is stored as the parent of the type-28 link, in place of a shipment.
			actionLog(structure_id, shippinreason, 28L, action.getAction_id());
		}
	}

	@Override
	@Transactional
	public void removeSample(final Shipping shipping, final List<NameValue> values, final User user) {
		final Action action = new Action();
		action.setUser_id(user.getUser_id());
		action.setActionname_id(13L);
		getEntityManager().persist(action);
		for (final NameValue nv : values) {
			final long structure_id = nv.getName_id();
			final long vial_id = Long.parseLong(nv.getValue());
			inactivateParentStructure(structure_id, vial_id, 9L, action.getAction_id());
			// add this sample to shipping
			actionLog(structure_id, vial_id, 31L, action.getAction_id());
			actionLog(structure_id, shipping.getShipping_id(), 22L, action.getAction_id());
		}
	}

	@Override
	@Transactional
	public void newArrival(final Long division_id, final Long shipment_id, final List<Position> positions, final Long vials, final List<Long> sample, final User user, final UploadInfo uploadInfo) throws Exception {
		final Action action = new Action();
		action.setUser_id(user.getUser_id());
		action.setActionname_id(17L);
		getEntityManager().persist(action);
		for (int i = 0; i < vials; i++) {
			final Position pos = positions.get(i);
			final long node = pos.getNode();
			final int row = pos.getRow();
			final int col = pos.getCol();

			final List<?> list = sampleLocationList(node, row, col);
			if (!list.isEmpty()) {
				uploadInfo.setCode("Specified location is not empty");
				throw new RuntimeException();
			}
			final Structure vial = vialLocation(division_id, node, row, col, action);
			// link with existing sample
			actionLog(sample.get(i), vial.getStructure_id(), 9L, action.getAction_id());
		}

		// This runs only after every vial is placed. It closes all active type-22 links of the
		// shipment at once, and then the shipment itself.
		final Query query = entityManager.createNativeQuery("update USE_ActionLog set active=false, action_off_id=:action_id where parent_id=:parent_id and actiontype_id=22 and active=true");
		query.setParameter("action_id", action.getAction_id());
		query.setParameter("parent_id", shipment_id);
		query.executeUpdate();
		final Shipping entity = getEntityManager().find(Shipping.class, shipment_id);
		entity.setAction_off_id(action.getAction_id());
		getEntityManager().persist(entity);
	}

}
