package com.talnoro.use.jpa;
import com.talnoro.fwa.model.Batch;
import com.talnoro.fwa.model.Shipping;
import com.talnoro.pts.model.User;
import com.talnoro.use.mapping.Column;
import com.talnoro.use.mapping.NameValue;
import com.talnoro.use.mapping.Position;
import com.talnoro.use.mapping.Prefix;
import com.talnoro.use.mapping.UploadInfo;
import com.talnoro.use.mapping.container.Element;
import com.talnoro.use.mapping.container.ImportBarcode;
import com.talnoro.use.model.Action;
import com.talnoro.use.model.Structure;
import com.talnoro.use.model.meta.ColumnStyle;
import com.talnoro.use.model.meta.ColumnValue;
import java.math.BigInteger;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import org.hibernate.ejb.HibernateEntityManager;
import org.springframework.transaction.annotation.Transactional;

/**
 * Records sample, vial, batch and shipping structures, with each change logged under one Action
 * per call. Every public method is transactional, so any thrown RuntimeException undoes the whole
 * call, including rows written earlier in it.
 */
public class StructureImpl implements StructureInterface {

	/**
	 * Used both directly and through getEntityManager(). It is cast to HibernateEntityManager to
	 * get a raw JDBC connection, so it needs the Hibernate provider.
	 */
	private EntityManager entityManager;

	@Override
	@Transactional
	public Long addSubject(Long division_id, Long template_id, Batch b, Long vials, List<NameValue> nv, Long image_id,
			boolean barcodes, Long prefix_id, Shipping ship, User user, UploadInfo upload_info) throws Exception {

		// The Action is persisted first because every structure, value and log row below carries
		// its id.
		Action action = new Action();
		action.setUser_id(user.getUser_id());
		action.setActionname_id(10L); // CREATE
		this.getEntityManager().persist(action);

		// A batch that already has an id is reused. Only a new one is persisted, tied to the
		// division and linked to the template.
		if (b.getBatch_id() == null) {
			b.setAction_id(action.getAction_id());
			b.setDivision_id(division_id);
			this.entityManager.persist(b);

			// structuretype BATCH actiontype ADD structure_id=object_id
			this.actionLog(template_id, b.getBatch_id(), 26L, action.getAction_id());
		}

		ship.setAction_id(action.getAction_id());
		this.getEntityManager().persist(ship);

		Prefix prefix = null;
		if (barcodes == true) {
			prefix = this.setPrefixes(prefix_id);
		}

		// fv is true only for the first row this call creates. It is cleared right after that row,
		// so every later row is passed false.
		boolean fv = true;
		// vials is the row count. When barcodes is true, prefix must be non-null here, which
		// setPrefixes has to ensure.
		for (int x = 0; x < vials; ++x) {
			Long structure_id = this.importRow(fv, division_id, template_id, nv, action);
			fv = false;

			if (barcodes == true) {
				this.addValue(structure_id, 16L, generate(prefix), action.getAction_id());
			} else {
				// Without barcodes, an empty value is still stored under column 16, so every vial
				// has a barcode value.
				this.addValue(structure_id, 16L, "", action.getAction_id());
			}

			// structuretype VIAL actiontype ADD + optional actiontype IMAGE
			this.actionLog(structure_id, image_id, 24L, action.getAction_id());
			// structuretype VIAL actiontype ADD to structuretype BATCH
			this.actionLog(structure_id, b.getBatch_id(), 21L, action.getAction_id());
			// structuretype VIAL actiontype ADD to structuretype SHIPPING
			this.actionLog(structure_id, ship.getShipping_id(), 22L, action.getAction_id());
		}

		// Runs once, after all barcodes are generated. It stores prefix.getStart() as read at that
		// point.
		if (barcodes == true) {
			this.changeNumericalValue(prefix.getPrefix_id(), 18L,
					4L /* structuretype VIALS actiontype CHANGE */, prefix.getStart());
		}

		return b.getBatch_id();
	}

	@Override
	@Transactional
	public Long addBatchBarcodes(Long division_id, Long template_id, Batch b, Long container_id,
			List<ImportBarcode> cells, List<NameValue> nv, Long image_id, User user, UploadInfo upload_info)
			throws Exception {
		// create Action
		Action action = new Action();
		action.setUser_id(user.getUser_id());
		action.setActionname_id(10L); // CREATE
		this.getEntityManager().persist(action);

		Element e = new Element();
		// Fills e with the container's size, which the bounds check below relies on.
		containerValues(e, container_id);

		if (b.getBatch_id() == null) {
			b.setAction_id(action.getAction_id());
			b.setDivision_id(division_id);
			this.entityManager.persist(b);

			// structuretype BATCH actiontype ADD structure_id=object_id
			this.actionLog(template_id, b.getBatch_id(), 26L, action.getAction_id());
		}

		List<?> l;
		ResultSet rs;
		Connection connection;
		boolean fv = true;
		for (ImportBarcode cell : cells) {
			Long sample_id = null;
			// Row and column are zero-based and must be below the box size. For a 8 x 12 box, rows
			// 0..7 and columns 0..11 pass.
			if (cell.getRow() >= e.getMaxrow() || cell.getCol() >= e.getMaxcol()) {
				upload_info.setCode("Check sample location, this box is " + e.getMaxrow() + " x " + e.getMaxcol());
				throw new RuntimeException();
			}
			// This connection comes from the same session, so the query below runs inside the
			// current transaction.
			connection = ((HibernateEntityManager) entityManager).getSession().connection();
			// A barcode is matched through its column-16 value, linked to a structure by an active
			// type-4 log entry. Only structures in this division count. If several rows match, the
			// last one read wins.
			PreparedStatement ps = connection.prepareStatement(
					"select al4.parent_id from USE_ColumnValue cv,USE_ActionLog al4,USE_Structure st"
							+ " where cv.value=? and cv.columnstyle_id=16 and"
							+ " cv.columnvalue_id=al4.structure_id and al4.actiontype_id=4 and al4.active=true and"
							+ " al4.parent_id=st.structure_id and st.division_id=" + division_id);
			ps.setString(1, cell.getBarcode());
			rs = ps.executeQuery();
			if (rs != null) {
				while (rs.next()) {
					sample_id = rs.getLong(1);
				}
			}
			// A known barcode moves its existing sample. An unknown one creates a new sample at
			// the cell.
			if (sample_id != null) {
				long plate_id = 0;
				Long vial_id = null;
				long srow = 0;
				long scol = 0;
				PreparedStatement ps1 = connection.prepareStatement(
						"select\tvs.plate_id,vs.vial_id,vs.row,vs.col from V_VialsSample vs where vs.sample_id=?");
				ps1.setLong(1, sample_id);
				ResultSet rs1 = ps1.executeQuery();
				if (rs1 != null) {
					while (rs1.next()) {
						plate_id = rs1.getLong(1);
						vial_id = rs1.getLong(2);
						srow = rs1.getLong(3);
						scol = rs1.getLong(4);
					}
				}
				if (vial_id != null) {
					// Unboxes container_id, so it must not be null. A sample already at this
					// container, row and column is left untouched.
					if (plate_id != container_id || srow != cell.getRow() || scol != cell.getCol()) {
						l = this.sampleLocationList(container_id, cell.getRow(), cell.getCol());
						// Only the first structure at the target cell is inactivated before the
						// move.
						if (!l.isEmpty()) {
							Long long_structure_id = ((BigInteger) l.get(0)).longValue();
							this.inactivateStructure(long_structure_id, 9L, action.getAction_id());
						}
						// structuretype PARENT
						this.inactivateParentStructure(sample_id, vial_id, 9L, action.getAction_id());
						Structure vial = this.vialLocation(division_id, container_id, cell.getRow(), cell.getCol(),
								action);
						// structuretype VIAL to VIAL actiontype CHANGE
						this.actionLog(sample_id, vial.getStructure_id(), 9L, action.getAction_id());
					}
				} else {
					// The sample has no vial position yet. Its type-22 and type-28 links are
					// inactivated before it is placed.
					l = this.sampleLocationList(container_id, cell.getRow(), cell.getCol());
					if (!l.isEmpty()) {
						Long long_structure_id = ((BigInteger) l.get(0)).longValue();
						this.inactivateStructure(long_structure_id, 9L, action.getAction_id());
					}
					this.inactivateStructure(sample_id, 22L, action.getAction_id());
					this.inactivateStructure(sample_id, 28L, action.getAction_id());
					Structure vial = this.vialLocation(division_id, container_id, cell.getRow(), cell.getCol(), action);
					// structuretype VIAL to VIAL actiontype CHANGE
					this.actionLog(sample_id, vial.getStructure_id(), 9L, action.getAction_id());
				}
			} else {
				l = this.sampleLocationList(container_id, cell.getRow(), cell.getCol());
				if (!l.isEmpty()) {
					Long long_structure_id = ((BigInteger) l.get(0)).longValue();
					this.inactivateStructure(long_structure_id, 9L, action.getAction_id());
				}
				Structure vial = this.vialLocation(division_id, container_id, cell.getRow(), cell.getCol(), action);
				// The vial is created before the sample row, so the log on the next lines can link
				// the two.
				Long structure_id = this.importRow(fv, division_id, template_id, nv, action);
				fv = false;
				this.addValue(structure_id, 16L, cell.getBarcode(), action.getAction_id());
				this.actionLog(structure_id, vial.getStructure_id(), 9L, action.getAction_id());
				this.actionLog(structure_id, image_id, 24L, action.getAction_id());
				this.actionLog(structure_id, b.getBatch_id(), 21L, action.getAction_id());
			}
		}
		return b.getBatch_id();
	}

	@Override
	@Transactional
	public Long addBatch(Long division_id, Long template_id, List<Position> vial_position, Batch batch, Long vials,
			List<NameValue> nv, Long image_id, boolean barcodes, Long prefix_id, User user, UploadInfo upload_info)
			throws Exception {
		List<?> l;
		// create Action
		Action action = new Action();
		action.setUser_id(user.getUser_id());
		action.setActionname_id(10L); // CREATE
		this.getEntityManager().persist(action);

		if (batch.getBatch_id() == null) {
			batch.setAction_id(action.getAction_id());
			batch.setDivision_id(division_id);
			this.entityManager.persist(batch);

			// structuretype BATCH actiontype ADD structure_id=object_id
			this.actionLog(template_id, batch.getBatch_id(), 26L, action.getAction_id());
		}

		Prefix prefix = null;
		if (barcodes == true) {
			prefix = this.setPrefixes(prefix_id);
		}

		boolean fv = true;
		for (int x = 0; x < vials; ++x) {

			// vial_position needs at least vials entries, otherwise get(x) throws.
			Position pv = vial_position.get(x);
			long node = pv.getNode();
			int row = pv.getRow();
			int col = pv.getCol();

			// An occupied position aborts the whole batch. Nothing already added in this call is
			// kept.
			l = this.sampleLocationList(node, row, col);
			if (!l.isEmpty()) {
				upload_info.setCode("Specified location is not empty");
				throw new RuntimeException();
			}
			Structure vial = this.vialLocation(division_id, node, row, col, action);

			Long structure_id = this.importRow(fv, division_id, template_id, nv, action);
			fv = false;

			if (barcodes == true) {
				this.addValue(structure_id, 16L, generate(prefix), action.getAction_id());
			} else {
				this.addValue(structure_id, 16L, "", action.getAction_id());
			}

			// structuretype VIAL to VIAL actiontype ADD
			this.actionLog(structure_id, vial.getStructure_id(), 9L, action.getAction_id());
			// structuretype VIAL actiontype ADD + optional actiontype IMAGE
			this.actionLog(structure_id, image_id, 24L, action.getAction_id());
			// structuretype VIAL actiontype ADD to structuretype BATCH
			this.actionLog(structure_id, batch.getBatch_id(), 21L, action.getAction_id());
		}

		if (barcodes == true) {
			this.changeNumericalValue(prefix.getPrefix_id(), 18L,
					4L /* structuretype VIALS actiontype CHANGE */, prefix.getStart());
		}

		return batch.getBatch_id();
	}

	/**
	 * Returns the first match, or null if the barcode is unknown in this division.
	 */
	private Long sampleByBarcode(Long division_id, String barcode) throws Exception {
		ResultSet rs;
		Connection connection = ((HibernateEntityManager) entityManager).getSession().connection();
		PreparedStatement ps = connection.prepareStatement(
				"select al4.parent_id from USE_ColumnValue cv,USE_ActionLog al4,USE_Structure st"
						+ " where cv.value=? and cv.columnstyle_id=16 and"
						+ " cv.columnvalue_id=al4.structure_id and al4.actiontype_id=4 and al4.active=true and"
						+ " al4.parent_id=st.structure_id and st.division_id=" + division_id);
		ps.setString(1, barcode);
		rs = ps.executeQuery();
		if (rs != null) {
			while (rs.next()) {
				return rs.getLong(1);
			}
		}
		return null;
	}

	/**
	 * Moves an existing sample to the given cell. With failIfNotEmpty, an occupied target aborts.
	 * Without it, the current occupant is inactivated and replaced.
	 */
	private void newSamplesBarcodes(Long division_id, Long container_id, int row, int col, Long sample_id,
			Action action, boolean failIfNotEmpty, UploadInfo upload_info) throws Exception {
		long plate_id = 0;
		Long vial_id = null;
		int srow = 0;
		int scol = 0;
		Connection connection = ((HibernateEntityManager) entityManager).getSession().connection();
		PreparedStatement ps1 = connection.prepareStatement(
				"select\tvs.plate_id,vs.vial_id,vs.row,vs.col from V_VialsSample vs where vs.sample_id=?");
		ps1.setLong(1, sample_id);
		ResultSet rs = ps1.executeQuery();
		if (rs != null) {
			while (rs.next()) {
				plate_id = rs.getLong(1);
				vial_id = rs.getLong(2);
				srow = rs.getInt(3);
				scol = rs.getInt(4);
			}
		}
		if (vial_id != null) {
			if (plate_id != container_id || srow != row || scol != col) {
				List<?> l = this.sampleLocationList(container_id, row, col);
				if (!l.isEmpty()) {
					if (failIfNotEmpty) {
						// Rows are shown as letters, columns as 1-based numbers. Row 2, column 4
						// reads "C5".
						upload_info.setCode("Specified location is not empty "
								+ "ABCDEFGHIJKLMNOPQRSTVXYZABCDEFGHIJKLMNOPQRSTVXYZABCDEFGHIJKLMNOPQRSTVXYZ".charAt(row)
								+ (col + 1));
						throw new RuntimeException();
					}

					Long long_structure_id = ((BigInteger) l.get(0)).longValue();
					this.inactivateStructure(long_structure_id, 9L, action.getAction_id());
				}
				// structuretype PARENT
				this.inactivateParentStructure(sample_id, vial_id, 9L, action.getAction_id());
				Structure vial = this.vialLocation(division_id, container_id, row, col, action);
				// structuretype VIAL to VIAL actiontype CHANGE
				this.actionLog(sample_id, vial.getStructure_id(), 9L, action.getAction_id());
			}
		} else {
			List<?> l = this.sampleLocationList(container_id, row, col);
			if (!l.isEmpty()) {
				if (failIfNotEmpty) {
					upload_info.setCode("Specified location is not empty "
							+ "ABCDEFGHIJKLMNOPQRSTVXYZABCDEFGHIJKLMNOPQRSTVXYZABCDEFGHIJKLMNOPQRSTVXYZ".charAt(row)
							+ (col + 1));
					throw new RuntimeException();
				}
				Long long_structure_id = ((BigInteger) l.get(0)).longValue();
				this.inactivateStructure(long_structure_id, 9L, action.getAction_id());
			}
			this.inactivateStructure(sample_id, 22L, action.getAction_id());
			this.inactivateStructure(sample_id, 28L, action.getAction_id());
			Structure vial = this.vialLocation(division_id, container_id, row, col, action);
			// structuretype VIAL to VIAL actiontype CHANGE
			this.actionLog(sample_id, vial.getStructure_id(), 9L, action.getAction_id());
		}
	}

	@Override
	@Transactional
	public void newSamplesBarcodes(Long division_id, Long template_id, String cellline, Long container_id,
			List<ImportBarcode> cells, List<NameValue> nv, Long image_id, User user, UploadInfo upload_info)
			throws Exception {
		// create Action
		Action action = new Action();
		action.setUser_id(user.getUser_id());
		action.setActionname_id(11L); // NEW ORDER
		this.getEntityManager().persist(action);

		Element e = new Element();
		containerValues(e, container_id);

		boolean fv = true;

		for (ImportBarcode cell : cells) {
			if (cell.getRow() >= e.getMaxrow() || cell.getCol() >= e.getMaxcol()) {
				upload_info.setCode("Check sample location, this box is " + e.getMaxrow() + " x " + e.getMaxcol());
				throw new RuntimeException();
			}
			Long sample_id = sampleByBarcode(division_id, cell.getBarcode());
			if (sample_id != null) {
				// false lets a scanned barcode displace whatever occupies the target cell.
				this.newSamplesBarcodes(division_id, container_id, cell.getRow(), cell.getCol(), sample_id, action,
						false, upload_info);
			} else {
				List<?> l = this.sampleLocationList(container_id, cell.getRow(), cell.getCol());
				if (!l.isEmpty()) {
					Long long_structure_id = ((BigInteger) l.get(0)).longValue();
					this.inactivateStructure(long_structure_id, 9L, action.getAction_id());
				}
				Structure vial = this.vialLocation(division_id, container_id, cell.getRow(), cell.getCol(), action);
				Long structure_id = this.importRow(fv, division_id, template_id, nv, action);
				fv = false;

				// Cellline is stored before the barcode on every new sample.
				this.addValue(structure_id, 32L, cellline, 32L, action.getAction_id());

				this.addValue(structure_id, 16L, cell.getBarcode(), action.getAction_id());

				// structuretype VIAL to VIAL actiontype ADD
				this.actionLog(structure_id, vial.getStructure_id(), 9L, action.getAction_id());
				// structuretype VIAL actiontype ADD + optional actiontype IMAGE
				this.actionLog(structure_id, image_id, 24L, action.getAction_id());
			}
		}
	}

	@Override
	@Transactional
	public void newSamples(Long division_id, Long template_id, List<Position> vial_position, String cellline,
			Long vials, List<NameValue> nv, Long image_id, boolean barcodes, Long prefix_id, User user,
			UploadInfo upload_info) throws Exception {
		// create Action
		Action action = new Action();
		action.setUser_id(user.getUser_id());
		action.setActionname_id(11L); // NEW ORDER
		this.getEntityManager().persist(action);

		Prefix prefix = null;
		if (barcodes == true) {
			prefix = this.setPrefixes(prefix_id);
		}

		boolean fv = true;
		for (int x = 0; x < vials; ++x) {
			Position pv = vial_position.get(x);
			long node = pv.getNode();
			int row = pv.getRow();
			int col = pv.getCol();
			List<?> l = this.sampleLocationList(node, row, col);
			if (!l.isEmpty()) {
				upload_info.setCode("Specified location is not empty");
				throw new RuntimeException();
			}
			Structure vial = this.vialLocation(division_id, node, row, col, action);

			Long structure_id = this.importRow(fv, division_id, template_id, nv, action);
			fv = false;

			this.addValue(structure_id, 32L, cellline, 32L, action.getAction_id());

			if (barcodes == true) {
				this.addValue(structure_id, 16L, generate(prefix), action.getAction_id());
			} else {
				this.addValue(structure_id, 16L, "", action.getAction_id());
			}

			this.actionLog(structure_id, vial.getStructure_id(), 9L, action.getAction_id());
			this.actionLog(structure_id, image_id, 24L, action.getAction_id());
		}

		if (barcodes == true) {
			this.changeNumericalValue(prefix.getPrefix_id(), 18L,
					4L /* structuretype VIALS actiontype CHANGE */, prefix.getStart());
		}
	}

	/**
	 * Like importRow, but takes per-column values. Each value is trimmed, stored and linked to the
	 * new type-2 structure by a type-4 log entry, the same link the barcode lookup follows.
	 */
	private Long importColumns(boolean fv, Long division_id, Long template_id, List<Column> nv, Action action) {
		Structure str = this.newStructure(division_id, 2L, template_id, action.getAction_id());
		for (Column v : nv) {
			ColumnValue cv = new ColumnValue();
			// Each column id must name an existing ColumnStyle, otherwise cs is null.
			ColumnStyle cs = this.getEntityManager().find(ColumnStyle.class, v.getColumn_id());
			cv.setColumnstyle_id(cs.getColumnstyle_id());
			cv.setByFormat(cs.getColumntype_id(), v.getValue().trim());
			this.autoIncrement(fv, cs, v.getValue().trim(), cv);
			this.getEntityManager().persist(cv);
			this.actionLog(cv.getColumnvalue_id(), str.getStructure_id(), 4L, action.getAction_id());
		}
		// Every imported structure also gets "0" under column 14 and "1" under column 15.
		this.addValue(str.getStructure_id(), 14L, Integer.toString(0), action.getAction_id());
		this.addValue(str.getStructure_id(), 15L, Integer.toString(1), action.getAction_id());
		return str.getStructure_id();
	}

	@Override
	@Transactional
	public void importSamples(Long division_id, Long template_id, Long container_id, List<Column> columns,
			List<List<String>> lines, long image_id, User user, UploadInfo upload_info) throws Exception {
		// create Action
		Action action = new Action();
		action.setUser_id(user.getUser_id());
		action.setActionname_id(77L); // IMPORT PLATE
		this.getEntityManager().persist(action);

		boolean fv = true;
		for (List<String> line : lines) {
			// Fields by position are row, column, barcode and cellline. A non-numeric row or
			// column throws NumberFormatException.
			int row = Integer.valueOf(line.get(0));
			int col = Integer.valueOf(line.get(1));
			String barcode = line.get(2);
			String cellline = line.get(3);
			Long sample_id = sampleByBarcode(division_id, barcode);
			if (sample_id != null) {
				// true means a known barcode is never allowed to displace another sample during an
				// import.
				this.newSamplesBarcodes(division_id, container_id, row, col, sample_id, action, true, upload_info);
			} else {
				List<?> l = this.sampleLocationList(container_id, row, col);
				if (!l.isEmpty()) {
					upload_info.setCode("Specified location is not empty "
							+ "ABCDEFGHIJKLMNOPQRSTVXYZABCDEFGHIJKLMNOPQRSTVXYZABCDEFGHIJKLMNOPQRSTVXYZ".charAt(row)
							+ (col + 1));
					throw new RuntimeException();
				}
				Structure vial = this.vialLocation(division_id, container_id, row, col, action);

				Long structure_id = this.importColumns(fv, division_id, template_id, columns, action);
				fv = false;
				this.addValue(structure_id, 32L, cellline, 32L, action.getAction_id());

				this.addValue(structure_id, 16L, barcode, action.getAction_id());

				this.actionLog(structure_id, vial.getStructure_id(), 9L, action.getAction_id());
				this.actionLog(structure_id, image_id, 24L, action.getAction_id());
			}
		}
	}

	@Override
	@Transactional
	public void importSamples(Long division_id, Long template_id, Long container_id, List<Column> columns,
			Map<Long, Map<Long, String>> lines, long image_id, User user, UploadInfo upload_info) throws Exception {

		Action action = new Action();
		action.setUser_id(user.getUser_id());
		action.setActionname_id(77L); // IMPORT PLATE
		this.getEntityManager().persist(action);

		boolean fv = true;
		// Rows are handled in the map's iteration order. An abort mid-way rolls back the rows
		// before it.
		for (Map.Entry<?, ?> row : lines.entrySet()) {
			@SuppressWarnings("unchecked")
			Map<Long, String> line = (Map<Long, String>) row.getValue();
			// Keys are Long, so the lookups use 0L..3L. An Integer key would never match and would
			// return null.
			int row_ = Integer.valueOf(line.get(0L));
			int col_ = Integer.valueOf(line.get(1L));
			String barcode = line.get(2L);
			String cellline = line.get(3L);
			Long sample_id = sampleByBarcode(division_id, barcode);
			if (sample_id != null) {
				this.newSamplesBarcodes(division_id, container_id, row_, col_, sample_id, action, true, upload_info);
			} else {
				List<?> l = this.sampleLocationList(container_id, row_, col_);
				if (!l.isEmpty()) {
					upload_info.setCode("Specified location is not empty "
							+ "ABCDEFGHIJKLMNOPQRSTVXYZABCDEFGHIJKLMNOPQRSTVXYZABCDEFGHIJKLMNOPQRSTVXYZ".charAt(row_)
							+ (col_ + 1));
					throw new RuntimeException();
				}
				Structure vial = this.vialLocation(division_id, container_id, row_, col_, action);

				// The shared columns list is overwritten for each row. Each column id must be a
				// key in line, otherwise its value is null and trimming it fails.
				for (Column c : columns) {
					c.setValue(line.get(c.getColumn_id()));
				}
				Long structure_id = this.importColumns(fv, division_id, template_id, columns, action);
				fv = false;

				this.addValue(structure_id, 32L, cellline, 32L, action.getAction_id());

				this.addValue(structure_id, 16L, barcode, action.getAction_id());

				this.actionLog(structure_id, vial.getStructure_id(), 9L, action.getAction_id());
				this.actionLog(structure_id, image_id, 24L, action.getAction_id());
			}
		}
	}

}
