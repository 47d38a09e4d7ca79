package com.talnoro.use.jpa;

import au.com.bytecode.opencsv.CSVReader;

import com.talnoro.base.Constants;
import com.talnoro.chemical.model.Chemical;
import com.talnoro.chemical.model.ChemicalExperiment;
import com.talnoro.chemical.model.ChemicalExperimentUser;
import com.talnoro.chemical.model.ChemicalSample;
import com.talnoro.chemical.model.Curve;
import com.talnoro.chemical.model.SelectedChemicalMeasurement;
import com.talnoro.pts.model.User;
import com.talnoro.use.mapping.Position;
import com.talnoro.use.mapping.UploadInfo;
import com.talnoro.use.mapping.container.Style;
import com.talnoro.use.mapping.container.Type;
import com.talnoro.use.model.Action;
import com.talnoro.use.model.ActionLog;
import com.talnoro.use.model.Structure;
import com.talnoro.use.model.meta.Measurement;
import com.talnoro.use.model.meta.Note;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.persistence.EntityManager;
import javax.persistence.Query;
import org.hibernate.ejb.HibernateEntityManager;
import org.springframework.transaction.annotation.Transactional;

/**
 * Keeps root_id and rootName from the last containerPath call, so one instance carries state from
 * call to call, and the vial and root-location code reads it.
 */
public class StructureImpl implements StructureInterface {

	private Long root_id = 0L;
	private String rootName = "";
	
	private EntityManager entityManager;


	@Override
	@Transactional
	public void moveContainer(Long parent_id, Long structure_id, String[] sort, long dst_id, long src_id, User user) {
		Action action = new Action();
		action.setUser_id(user.getUser_id());
		action.setActionname_id(37L); // node position
		this.getEntityManager().persist(action);

		this.updateRoot(structure_id, dst_id, src_id, action.getAction_id());

		Position position = new Position();
		this.nodePosition(structure_id, position);
		// The old type-5 parent link is closed before the new one is logged, so at most one active
		// parent link remains.
		if (!parent_id.equals(position.getParent())) {
			Query query = this.entityManager.createNativeQuery("update USE_ActionLog set active=false, action_off_id=:action_id where structure_id=:structure_id and actiontype_id=5 and active=true");
			query.setParameter("action_id", action.getAction_id());
			query.setParameter("structure_id", structure_id);
			query.executeUpdate();
			this.actionLog(structure_id, parent_id, 5L, action.getAction_id());
		}
		this.updatePosition(parent_id, structure_id, sort, action);
	}

	@Override
	@Transactional
	public void moveNode(Long parent_id, Long structure_id, String[] sort, User user) {
		Action action = new Action();
		action.setUser_id(user.getUser_id());
		action.setActionname_id(37L); // node position
		this.getEntityManager().persist(action);

		Position position = new Position();
		this.nodePosition(structure_id, position);
		if (!parent_id.equals(position.getParent())) {
			Query query = this.entityManager.createNativeQuery("update USE_ActionLog set active=false, action_off_id=:action_id where structure_id=:structure_id and actiontype_id=5 and active=true");
			query.setParameter("action_id", action.getAction_id());
			query.setParameter("structure_id", structure_id);
			query.executeUpdate();
			this.actionLog(structure_id, parent_id, 5L, action.getAction_id());

			// renumber the rows of the previous parent's children
			List<Position> positions = new ArrayList<Position>();
			// Closes the gap left in the old parent: rows are renumbered 0, 1, 2 in the order
			// given, and only changed rows are written, e.g. rows 0, 2, 3 give two updates.
			this.nodePositions(position.getParent(), positions);
			Long row = 0L;
			for (Position tmp : positions) {
				if (!row.equals(tmp.getRow())) {
					this.updateValue(tmp.getNode(), 12L, row.toString(), action.getAction_id());
				}
				row = row + 1;
			}
			this.updatePosition(structure_id, sort, action);
		} else {
			this.updatePosition(0L, sort, action);
		}
	}

	@Transactional
	public void moveContainer1(Long parent_id, Long structure_id, String[] sort, User user) {
		Action action = new Action();
		action.setUser_id(user.getUser_id());
		action.setActionname_id(37L); // node position
		this.getEntityManager().persist(action);

		Long row = 0L;
		// Row numbers follow the order of sort, starting at 0. A non-numeric entry throws from
		// Long.valueOf, which rolls back the whole move.
		for (String str : sort) {
			Long id = Long.valueOf(str);
			Position position = new Position();
			this.nodePosition(id, position);
			// The moved node always gets its row written and a new type-5 parent link when its
			// parent changes. Other nodes are written only when their row differs.
			if (structure_id.equals(id) && !parent_id.equals(position.getParent())) {
					Query query = this.entityManager.createNativeQuery("update USE_ActionLog set active=false, action_off_id=:action_id where structure_id=:structure_id and actiontype_id=5 and active=true");
					query.setParameter("action_id", action.getAction_id());
					query.setParameter("structure_id", structure_id);
					query.executeUpdate();
					this.updateValue(structure_id, 12L, row.toString(), action.getAction_id());
					actionLog(structure_id, parent_id, 5L, action.getAction_id());
		        } else {
				    if (!row.equals(position.getRow()))
					    this.updateValue(id, 12L, row.toString(), action.getAction_id());
			    }
			row = row + 1;
		}
	}
	
	@Override
	public ResultSet search(String name, Long actiontype_id) {
	    try {
			PreparedStatement statement = 
				((HibernateEntityManager)this.entityManager).getSession().connection().prepareStatement(
				"select cv.value, al1.parent_id as id, al2.parent_id as parent from USE_ActionLog al1, USE_ActionLog al2, USE_ColumnValue cv " +
				"where cv.value=? and cv.columnvalue_id=al1.structure_id and al1.actiontype_id=4 and al1.active=true and al1.parent_id=al2.structure_id " +
				"and al2.actiontype_id=? and al2.active=true");
			statement.setString(1, name);
			statement.setLong(2, actiontype_id);
			return statement.executeQuery();
	    } catch (Exception e) {
	    	e.printStackTrace();
	    }
	    return null;
	}

	@Override
	public String firstValue(Long id) {
	    ResultSet rs = this.query(
	        new StringBuilder("select cv.columnstyle_id,cv.value from USE_ActionLog al,USE_ColumnValue cv,USE_ColumnStyle cs where al.parent_id=").append(id)
	        .append(" and al.actiontype_id=4 and al.active=true and ")
	        .append("al.structure_id=cv.columnvalue_id and cv.columnstyle_id=cs.columnstyle_id and ")
	        .append("cs.active=true and cs.pos_y=1")
	        .toString());
	    if (rs == null) {
	    	return "";
	    }
	    try {
		    boolean active = true;
		    while (rs.next()) {
		    	Long columnstyle_id = rs.getLong("columnstyle_id");
	        	String value = rs.getString("value");
		    	// Row order matters: a type-15 row with value "0" blocks only the values that come
		    	// after it, and type-14 rows are never returned.
		    	if (columnstyle_id == 14L) { // skipped
		    	} else if (columnstyle_id == 15L) { // active
		    		if (value.equals("0")) active = false;
		    		continue;
		        } else if (active) {
		    	    return value;
		    	}
		    }
            // Gives "" when there are no rows or no active value. A null value in a type-15 row
            // throws, and the catch also gives "".
            return "";
	    } catch(Exception e) {
	    	e.printStackTrace();
	    }
	    return "";
	}
	
	@Override
	@Transactional
	public Type addType(Long division_id, Long type_parent, String value, int holder, User user) {
		Action action = new Action();
		action.setUser_id(user.getUser_id());
		action.setActionname_id(2L);
		this.getEntityManager().persist(action);

		Structure structure = this.newStructure(division_id, 2L, 2L, action.getAction_id());
		this.addValue(structure.getStructure_id(), 4L, value, action.getAction_id());
		this.addValue(structure.getStructure_id(), 5L, Integer.toString(holder), action.getAction_id());
		this.addValue(structure.getStructure_id(), 6L, Integer.toString(1), action.getAction_id());
		// The type-20 parent link is logged only for a positive parent. A null type_parent throws
		// on unboxing.
		if (type_parent > 0)
		    this.actionLog(structure.getStructure_id(), type_parent, 20L, action.getAction_id());

		Type type = new Type();
		type.setType_id(structure.getStructure_id());
		type.setType_parent(type_parent);
		type.setName(value);
		type.setIsholder(holder != 0);
		type.setIsactive(true);
		return type;
	}

	@Override
	@Transactional
	public void typeParentEdit(Long type_id, Long type_parent, User user) {
		Action action = new Action();
		action.setUser_id(user.getUser_id());
		action.setActionname_id(38L); // type_parent_edit
		this.getEntityManager().persist(action);
		
		// Unlike addType, a link is logged here even when type_parent is 0 or less.
		Query query = this.entityManager.createNativeQuery("update USE_ActionLog set active=false, action_off_id=:action_id where structure_id=:structure_id and actiontype_id=20 and active=true");
		query.setParameter("action_id", action.getAction_id());
		query.setParameter("structure_id", type_id);
		query.executeUpdate();
		this.actionLog(type_id, type_parent, 20L, action.getAction_id());

	}

	
	/**
	 * Stores name, maxrow and maxcol in columns 7 to 9, sets column 10 to 1, and ties the style to
	 * its type with a type-6 link.
	 */
	private Style setStyle(Long division_id, Long type_id, String value, Long maxrow, Long maxcol, Action action) {
		Structure structure = this.newStructure(division_id, 2L, 3L, action.getAction_id());
		this.addValue(structure.getStructure_id(), 7L, value, action.getAction_id());
		this.addValue(structure.getStructure_id(), 8L, Long.toString(maxrow), action.getAction_id());
		this.addValue(structure.getStructure_id(), 9L, Long.toString(maxcol), action.getAction_id());
		this.addValue(structure.getStructure_id(), 10L, Integer.toString(1), action.getAction_id());
		this.actionLog(structure.getStructure_id(), type_id, 6L, action.getAction_id());

		Style style = new Style();
		style.setStyle_id(structure.getStructure_id());
		style.setName(value);
		style.setMaxrow(maxrow);
		style.setMaxcol(maxcol);
		style.setType_id(type_id);
		return style;
	}

	@Override
	@Transactional
	public Style styleAdd(Long division_id, Long type_id, String value, Long maxrow, Long maxcol, User user) {

		Action action = new Action();
		action.setUser_id(user.getUser_id());
		action.setActionname_id(39L); // style_add
		this.getEntityManager().persist(action);

		return this.setStyle(division_id, type_id, value, maxrow, maxcol, action);
	}
	
	
	private void chemicalProperty(Long division_id, Long id, Long user_id) {
		String str = "";
		// Keeps one USE_ChemicalProperty row per division and user: an existing row is updated,
		// otherwise one is inserted.
		if (this.getCountI(
				new StringBuilder("select count(*) from USE_ChemicalProperty where division_id=").append(division_id).append(" and user_id=").append(user_id)
				.toString()) > 0L) {
			str = new StringBuilder("update USE_ChemicalProperty set chemicalexperiment_id=").append(id)
					.append(" where division_id=").append(division_id)
					.append(" and user_id=").append(user_id)
					.toString();
		} else {
			str = new StringBuilder("insert into USE_ChemicalProperty (division_id,user_id,chemicalexperiment_id) values(")
					.append(division_id)
					.append(",")
					.append(user_id)
					.append(",")
					.append(id)
					.append(")")
					.toString();
		}
		Query query = this.entityManager.createNativeQuery(str);
		query.executeUpdate();
	}

	@Override
	@Transactional
	public Long editChemicalExperiment(ChemicalExperiment chemicalExperiment, User user) {
		Action action = new Action();
		action.setUser_id(user.getUser_id());
		action.setActionname_id(50L); // chemical experiment edit
		this.getEntityManager().persist(action);

		chemicalExperiment.setAction_id(action.getAction_id());
		// The generated id is read right after persist, so it must be assigned by then for the
		// user grant and the property row to point at this experiment.
		this.getEntityManager().persist(chemicalExperiment);
		
		ChemicalExperimentUser chemicalExperimentUser = new ChemicalExperimentUser();
		chemicalExperimentUser.setUser_id(user.getUser_id());
		chemicalExperimentUser.setChemicalexperiment_id(chemicalExperiment.getChemicalexperiment_id());
		chemicalExperimentUser.setAction_id(action.getAction_id());
		this.getEntityManager().persist(chemicalExperimentUser);
		
        this.chemicalProperty(chemicalExperiment.getDivision_id(), chemicalExperiment.getChemicalexperiment_id(), user.getUser_id());

		return chemicalExperiment.getChemicalexperiment_id();
	}

	@Override
	@Transactional
	public void editChemicalExperiment(ChemicalExperiment chemicalExperiment) {
		this.getEntityManager().merge(chemicalExperiment);
	}

	@Override
	@Transactional
	public void setChemicalProperty(Long division_id, Long chemicalExperiment_id, User user) {
		this.chemicalProperty(division_id, chemicalExperiment_id, user.getUser_id());
	}
	
	@Override
	@Transactional
	public void suppressChemicalExperiment(ChemicalExperiment chemicalExperiment, User user) {
		Action action = new Action();
		action.setUser_id(user.getUser_id());
		action.setActionname_id(51L); // chemical experiment suppress
		this.getEntityManager().persist(action);

		chemicalExperiment.setAction_off_id(action.getAction_id());
		this.getEntityManager().merge(chemicalExperiment);
	}

	@Override
	@Transactional
	public Long grantChemicalExperimentUsers(Long chemicalexperiment_id, List<Long> users, User user) {
		Action action = new Action();
		action.setUser_id(user.getUser_id());
		action.setActionname_id(52L); // chemical experiment users grant
		this.getEntityManager().persist(action);

		// All grants share one action. An empty list still persists the action, and repeated ids
		// give repeated rows.
		for(Long id : users) {
			ChemicalExperimentUser chemicalExperimentUser = new ChemicalExperimentUser();
			chemicalExperimentUser.setUser_id(id);
			chemicalExperimentUser.setChemicalexperiment_id(chemicalexperiment_id);
			chemicalExperimentUser.setAction_id(action.getAction_id());
			this.getEntityManager().persist(chemicalExperimentUser);
		}

		// Always returns 0.
		return 0L;
	}

	@Override
	@Transactional
	public void revokeChemicalExperimentUser(ChemicalExperimentUser chemicalExperimentUser, User user) {
		Action action = new Action();
		action.setUser_id(user.getUser_id());
		action.setActionname_id(53L); // chemical experiment users revoke
		this.getEntityManager().persist(action);

		chemicalExperimentUser.setAction_off_id(action.getAction_id());
		this.getEntityManager().merge(chemicalExperimentUser);
	}
	
	@Override
	@Transactional
	public void addChemicals(Long division_id, Long num, User user) {
		Action action = new Action();
		action.setUser_id(user.getUser_id());
		action.setActionname_id(54L); // chemical add num
		this.getEntityManager().persist(action);
		Random generator = new Random();

		// Item ids run from 1 to num on every call, so they repeat across calls. Names draw a
		// random 0 to 99999 and may collide. A num below 1 persists only the action.
		for (Long i = 1L; i <= num; i++) {
		    Chemical chemical = new Chemical();
		    chemical.setAction_id(action.getAction_id());
		    chemical.setItem("Chemical Name " + generator.nextInt(100000));
		    chemical.setItem_id(i);
		    entityManager.persist(chemical);
		}
		
	}

	@Override
	@Transactional
	public void addChemicalSamples(Long group_id, Long num, User user) {
		Action action = new Action();
		action.setUser_id(user.getUser_id());
		action.setActionname_id(55L); // chemical sample add num
		this.getEntityManager().persist(action);
		Random generator = new Random();

		for (Long i = 1L; i <= num; i++) {
		    ChemicalSample chemicalSample = new ChemicalSample();
		    chemicalSample.setAction_id(action.getAction_id());
		    chemicalSample.setItem("Chemical Sample " + generator.nextInt(100000));
		    chemicalSample.setItem_id(i);
		    // The group id is stored as the sample's chemical id.
		    chemicalSample.setChemical_id(group_id);
		    this.entityManager.persist(chemicalSample);
		}
	}

	@Override
	@Transactional
	public void uploadMeasurements(
			Long division_id, Long experiment, Long id, 
			UploadInfo uploadInfo, Note note, CSVReader reader, User user) throws Exception {
		Action action = new Action();
		action.setUser_id(user.getUser_id());
		action.setActionname_id(56L); // upload measurements
		this.getEntityManager().persist(action);
		
		Measurement measurement = new Measurement();

		measurement.setExperiment_id(experiment);
		measurement.setParent_id(id);
		measurement.setPtype(Constants.MEASUREMENT_CHEMICAL_SAMPLE);
		measurement.setAction_id(action.getAction_id());
		this.getEntityManager().persist(measurement);
		
		note.setAction_id(action.getAction_id());
		note.setParent_id(id);
		note.setPtype(Constants.NOTE_CHEMICAL_SAMPLE);
		this.getEntityManager().persist(note);
		
		String[] nextLine;
		// Counts from 1 so messages match the line numbers users see. An empty file leaves a
		// measurement and a note with no curves.
		int row = 1;
		while ((nextLine = reader.readNext()) != null) {
			// Each line needs exactly two fields: field 1 becomes Y and field 2 becomes X.
			if (nextLine.length != 2) {
				uploadInfo.setCode("The file should have two columns");
				// The unchecked exception rolls back the measurement, the note and any curves
				// already persisted. uploadInfo keeps the message for the caller.
				throw new RuntimeException();
			}
			Curve curve = new Curve();
			try {
				curve.setY(new BigDecimal(nextLine[0]));
			} catch (Exception ex) {
				uploadInfo.setCode("Incorrect value in row " + row + " column 1, should be namber");
				throw new RuntimeException();
			}
			try {
				curve.setX(new BigDecimal(nextLine[1]));
			} catch (Exception ex) {
				uploadInfo.setCode("Incorrect value in row " + row + " column 2, should be namber");
				throw new RuntimeException();
			}
			curve.setMeasurement_id(measurement.getMeasurement_id());
			this.getEntityManager().persist(curve);
			row = row + 1;
	    }
	}

	@Override
	@Transactional
	public void selectChemicalMeasurement(SelectedChemicalMeasurement measurement) {
	    this.getEntityManager().persist(measurement);
	}

	@Override
	public String rootName() {
		return this.rootName;
	}

	@Override
	public String containerPath(Long id) {
		StringBuilder path = new StringBuilder("");
		
		ResultSet rs = this.procedure("ContainerPathName", id);
		if (rs == null) {
			return path.toString();
		}
		try {
			while (rs.next()) {
				// Names are joined in procedure order, e.g. rows A, B, C give "A->B->C"; no rows
				// give "".
				if (path.length() != 0)
					path.append("->");
				// Each row overwrites root_id and rootName, so after the loop they hold the last
				// row returned by ContainerPathName.
				this.root_id = rs.getLong("structure_id");
				this.rootName = rs.getString("name");
				path.append(this.rootName);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return path.toString();
	}

	@Override
	public String containerPathCount(Long id) {
		BigInteger count = this.getValue(
				"select count(al9.parent_id) from USE_ActionLog al8,USE_ActionLog al9 where al8.parent_id=" + id +
				" and al8.actiontype_id=8 and al8.active=true and al8.structure_id=al9.parent_id and al9.actiontype_id=9 and al9.active=true");
		return " ( " + count + " ) ";
	}

	@Override
	public long rootContainer(Long id) {
		// Resets root_id first, so the result is 0 when the path procedure gives no rows or fails.
		this.root_id = 0L;
		this.containerPath(id);
		return this.root_id;
	}

	
	/**
	 * Creates a type-4 location with row in column 12 and col in column 13, links it to the plate
	 * (type 8) and to the root container (type 34).
	 */
	private Structure vialLocationAdd(Long division_id, Long parent_id, int row, int col, Action action) {

		Structure structure = this.newStructure(division_id, 2L, 4L, action.getAction_id());
		this.addValue(structure.getStructure_id(), 12L, Long.toString(row), action.getAction_id());
		this.addValue(structure.getStructure_id(), 13L, Long.toString(col), action.getAction_id());
		this.actionLog(structure.getStructure_id(), parent_id, 8L, action.getAction_id());
		
		// The path is looked up only while root_id is still 0; otherwise the root left by an
		// earlier containerPath call on this instance is used for the type-34 link.
		if (this.root_id == 0L)
			this.containerPath(parent_id);
	    this.actionLog(structure.getStructure_id(), this.root_id, 34L, action.getAction_id());

		return structure;
	}
	
	@Override
	@Transactional
	public void setRootLocation() {
		
		// Selects active type-8 links whose structure has no active type-34 link; nothing is
		// written when all are already rooted.
		List<ActionLog> actionLogs = this.get(
				"from ActionLog al8 where al8.actiontype_id=8 and al8.active=true and al8.structure_id not in (select al34.structure_id from ActionLog al34 where al34.actiontype_id=34 and al34.active=true)");
		if (actionLogs.size() > 0) {
		    Action action = new Action();
		    action.setUser_id(1L);
		    this.getEntityManager().persist(action);
		
		    for (ActionLog actionLog : actionLogs) {
		    	// Recomputes root_id for each entry, so every unrooted location is linked to the
		    	// root of its own parent.
		    	this.containerPath(actionLog.getParent_id());
		    	this.actionLog(actionLog.getStructure_id(), this.root_id, 34L, action.getAction_id());
		    }
		}
	}

	@Override
	public List<Long> getRootLocation() {
		return this.get(
				"select al8.structure_id from ActionLog al8 where al8.actiontype_id=8 and al8.active=true and al8.structure_id not in (select al34.structure_id from ActionLog al34 where al34.actiontype_id=34 and al34.active=true)");
	}
	
	private List<?> locationList(Long actiontype_id, Long parent_id, Long row, Long col) {
		return this.entityManager.createNativeQuery(
				"select structure_id from V_Position where actiontype_id=:actiontype_id and parent_id=:parent_id and row=:row and col=:col")
				.setParameter("actiontype_id", actiontype_id)
				.setParameter("parent_id", parent_id)
				.setParameter("row", Long.toString(row))
				.setParameter("col", Long.toString(col))
				.getResultList();
	}
	
	private List<?> vialLocationList(Long parent_id, int row, int col) {
		return this.entityManager.createNativeQuery(
				"select vial_id from V_VialPosition where plate_id=:plate_id and row=:row and col=:col")
				.setParameter("plate_id", parent_id)
				.setParameter("row", row)
				.setParameter("col", col)
				.getResultList();
	}

	private List<?> sampleLocationList(Long parent_id, int row, int col) {
		return this.entityManager.createNativeQuery(
				"select al.structure_id from V_VialPosition vp, USE_ActionLog al where vp.plate_id=:plate_id and vp.row=:row and vp.col=:col and vp.vial_id=al.parent_id and al.actiontype_id=9 and al.active=true")
				.setParameter("plate_id", parent_id)
				.setParameter("row", row)
				.setParameter("col", col)
				.getResultList();
	}

    private Structure vialLocation(Long division_id, Long parent_id, int row, int col, Action action) {
		List<?> list = this.vialLocationList(parent_id, row, col);
		if (list.isEmpty()) {
			return this.vialLocationAdd(division_id, parent_id, row, col, action);
		}
		// Reuses the first vial already at this plate position and creates one only when none
		// exists. The cast expects the native query to return the id as BigInteger.
		return this.getEntityManager().find(Structure.class, ((BigInteger) list.get(0)).longValue());
    }

	/**
	 * Closes every active link of this type for the structure and records the closing action.
	 */
	private void inactivateStructure(Long structure_id, Long actiontype_id, Long action_id) {
		Query query = this.entityManager.createNativeQuery("update USE_ActionLog set active=false, action_off_id=:action_id where structure_id=:structure_id and actiontype_id=:actiontype_id and active=true");
		query.setParameter("structure_id", structure_id);
		query.setParameter("actiontype_id", actiontype_id);
		query.setParameter("action_id", action_id);
		query.executeUpdate();
	}
	
	/**
	 * Closes only the structure's active links of this type that point to the given parent.
	 */
	private void inactivateParentStructure(Long structure_id, Long parent_id, Long actiontype_id, Long action_id) {
		Query query = this.entityManager.createNativeQuery("update USE_ActionLog set active=false, action_off_id=:action_id where parent_id=:parent_id and structure_id=:structure_id and actiontype_id=:actiontype_id and active=true");
		query.setParameter("structure_id", structure_id);
		query.setParameter("parent_id", parent_id);
		query.setParameter("actiontype_id", actiontype_id);
		query.setParameter("action_id", action_id);
		query.executeUpdate();
	}
	
}
