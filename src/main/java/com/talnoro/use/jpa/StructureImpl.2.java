package com.talnoro.use.jpa;

import au.com.bytecode.opencsv.CSVReader;
import com.talnoro.fwa.model.Reason;
import com.talnoro.pts.model.User;
import com.talnoro.pts.model.UserCategoryDivision;
import com.talnoro.pts.model.history.HUser;
import com.talnoro.use.mapping.Column;
import com.talnoro.use.mapping.NameValue;
import com.talnoro.use.mapping.Prefix;
import com.talnoro.use.mapping.UploadInfo;
import com.talnoro.use.model.Action;
import com.talnoro.use.model.Division;
import com.talnoro.use.model.Favorite;
import com.talnoro.use.model.Structure;
import com.talnoro.use.model.history.HDivision;
import com.talnoro.use.model.meta.ColumnStyle;
import com.talnoro.use.model.meta.ColumnValue;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.Query;
import org.springframework.transaction.annotation.Transactional;

/**
 * The Implementation of the Structure Interface.
 */
public class StructureImpl implements StructureInterface {

	//JPA Entity manager to manage the JPA persistence methods
	private EntityManager entityManager;

	/**
	 * Values 1 and 2 both start as the table name, and value 3 holds the structure's own id as
	 * text.
	 */
	@Override
	@Transactional
	public void addTable(Long division_id, Long structuregroup_id, String name, Long prefix_id, User user) {
		// The action is persisted before any record that stores its id.
		Action action = new Action();
		action.setUser_id(user.getUser_id());
		action.setActionname_id(5L);//Add Table
		getEntityManager().persist(action);

		Structure table = newStructure(division_id, 1L, action.getAction_id());
		setStructureGroup(table, structuregroup_id);
		//Store values
		addValue(table.getStructure_id(), 1L, name, 2L, action.getAction_id());
		addValue(table.getStructure_id(), 2L, name, 2L, action.getAction_id());
		addValue(table.getStructure_id(), 3L, table.getStructure_id().toString(), 2L, action.getAction_id());
		//Track prefix
		if(prefix_id!=null) actionLog(table.getStructure_id(), prefix_id, 25L, action.getAction_id());//Assigned Prefix to a Sample Group
		//Track image
		List<Long> images = get("select image_id from Image where division_id="+division_id+" and action_off_id is null order by name");
		// Only the first active image of the division, ordered by name, is linked; with no images
		// nothing is linked.
		if (images.size()>0) actionLog(table.getStructure_id(), images.get(0), 23L, action.getAction_id());//Assigned Image to a Sample Group
	}

	/**
	 * Works like addTable but adds the given columns and their defaults, and links no image.
	 */
	@Override
	@Transactional
	public void copyGroup(Long division_id, Long structuregroup_id, String name, Long prefix_id, List<Column> columns, User user) {
		Action action = new Action();
		action.setUser_id(user.getUser_id());
		action.setActionname_id(31L);//Copy Sample Group
		getEntityManager().persist(action);

		Structure table = newStructure(division_id, 1L, action.getAction_id());
		setStructureGroup(table, structuregroup_id);
		//Store values
		addValue(table.getStructure_id(), 1L, name, 2L, action.getAction_id());
		addValue(table.getStructure_id(), 2L, name, 2L, action.getAction_id());
		addValue(table.getStructure_id(), 3L, table.getStructure_id().toString(), 2L, action.getAction_id());
		//Track prefix
		if(prefix_id!=null) actionLog(table.getStructure_id(), prefix_id, 25L, action.getAction_id());//Assigned Prefix to a Sample Group

		//Add columns
		int pos = 1;
		// When the max query throws, for example because its null result cannot be unboxed into an
		// int when no column rows exist yet, pos stays at 1 and the new columns are numbered from
		// 1.
		try {
			pos = (Integer)entityManager.createNativeQuery(
				"select max(cs.pos_y) from USE_ActionLog al,USE_ColumnStyle cs "+
				"where al.actiontype_id=1 and al.structure_id=cs.columnstyle_id and al.parent_id="+table.getStructure_id()
			).getSingleResult();
			pos++;
		} catch (Exception ignore) {}
		// Columns are appended in list order with consecutive positions after the current maximum,
		// for example a max of 4 and three columns gives 5, 6 and 7.
		for(Column column: columns) {
			ColumnStyle columnStyle = newColumnStyle(column.getName(), table.getStructure_id(), column.getType_id(), column.getView_id(), Long.valueOf(column.getRequired()), action.getAction_id(), pos);
			//Add defaults if they are defined
			pos++;
			for(String defaultValue: column.getDefaults()) addColumnStyleDefaults(columnStyle.getColumnstyle_id(), defaultValue, 1, action.getAction_id());
		}
	}

	/**
	 * Only value 1 is updated; value 2 keeps the name given when the table was created.
	 */
	@Override
	@Transactional
	public void editTable(Long row_id, String value, Long prefix_id, User user) {
		Action action = new Action();
		action.setUser_id(user.getUser_id());
		action.setActionname_id(6L);//Edit Table
		getEntityManager().persist(action);
		//Update values
		updateValue(row_id, 1L, value, 2L, action.getAction_id());
		//Track prefix
		if(prefix_id!=null) {
			// The current prefix link (type 25) is closed before the new one is logged, so a
			// sample group keeps a single active prefix.
			inactivateStructure(row_id, 25L, action.getAction_id());
			actionLog(row_id, prefix_id, 25L, action.getAction_id());//Assigned Prefix to a Sample Group
		}
	}

	@Override
	@Transactional
	public void editValue(Long row_id, Long columnstyle_id, String value, Long actiontype_id, User user) {
		Action action = new Action();
		action.setUser_id(user.getUser_id());
		action.setActionname_id(8L);//Edit Value
		getEntityManager().persist(action);
		updateValue(row_id, columnstyle_id, value, actiontype_id, action.getAction_id());
	}

	/**
	 * Helper Method to import a single row and dynamic columns.
	 *
	 * @param division_id The ID of the current logged in Division.
	 * @param type_id	The ID of the current Structuretype.
	 * @param values	All Values that should be uploaded this row.
	 * @param action	The current action to be used.
	 * @return			The Row ID or sequence ID that was just added to the system.
	 */
	private Long importRow(boolean first, Long division_id, Long type_id, List<NameValue> values, Action action) {
		//Create a new Sample
		Structure structure = newStructure(division_id, 2L, type_id, action.getAction_id());
		//Save each value given in the import
		for(NameValue nv: values) {
			ColumnValue columnValue = new ColumnValue();
			// nv.getName_id() must be an existing column style id, because find returns null for
			// an unknown id and the next line would then fail.
			ColumnStyle columnStyle = getEntityManager().find(ColumnStyle.class, nv.getName_id());
			columnValue.setColumnstyle_id(columnStyle.getColumnstyle_id());
			// The trimmed value is used both for the stored value and for autoIncrement, so
			// surrounding spaces are never saved.
			columnValue.setByFormat(columnStyle.getColumntype_id(), nv.getValue().trim());
			autoIncrement(first, columnStyle, nv.getValue().trim(), columnValue);
			getEntityManager().persist(columnValue);

			// Each value is linked to its new structure with action type 4, the value id first and
			// the structure id second.
			actionLog(columnValue.getColumnvalue_id(), structure.getStructure_id(), 4L, action.getAction_id());//Import
		}
		//Add External ID
		addValue(structure.getStructure_id(), 14L, Integer.toString(0), action.getAction_id());
		//Add Status - Blank
		addValue(structure.getStructure_id(), 15L, Integer.toString(1), action.getAction_id());

		return structure.getStructure_id();//Return the newly generated value
	}

	@Override
	@Transactional
	public Long addValues(Long division_id, Long parent_id, Long type_id, Long actiontype_id, List<NameValue> values, User user) {
		Action action = new Action();
		action.setUser_id(user.getUser_id());
		action.setActionname_id(7L);//AddValue
		getEntityManager().persist(action);

		boolean first = true;
		Long structure_id = importRow(first, division_id, type_id, values, action);
		first = false;
		//Log parent
		if (parent_id!=0L) actionLog(structure_id, parent_id, actiontype_id, action.getAction_id());
		return structure_id;
	}

	@Override
	@Transactional
	public void importValues(CSVReader reader, List<Long> columnstyles, UploadInfo uploadInfo, Long division_id, Long type_id, User user) throws Exception {
		Action action = new Action();
		action.setUser_id(user.getUser_id());
		action.setActionname_id(9L);//AddValues
		getEntityManager().persist(action);

		List<NameValue> values = new ArrayList<NameValue>();
		// Row is the 1-based count of lines read by this loop, used only in the error message.
		int row = 1;
		int columns = columnstyles.size();
		// Only the first imported row is passed first=true to autoIncrement; every later row gets
		// false.
		boolean first = true;
		for (String[] nextLine; (nextLine = reader.readNext()) != null; row++) {
			//The number of columns must be valid
			if (columns != nextLine.length) {
				// The code is stored on uploadInfo before throwing so the caller can report it;
				// the unchecked exception rolls back every row imported so far in this
				// transaction, and the action with them.
				uploadInfo.setCode("The number of columns is incorrect: "+nextLine.length+", should be: "+columns+", row: "+row);
				throw new RuntimeException();
			}
			//Add the current row values
			values.clear();
			int col = 0;
			for(String cell: nextLine) {
				NameValue nv = new NameValue();
				// The length check above keeps col within the bounds of columnstyles.
				nv.setName_id(columnstyles.get(col++));
				nv.setValue(cell);
				values.add(nv);
			}
			//Import this Row
			importRow(first, division_id, type_id, values, action);
			first = false;
		}
	}

	@Override
	@Transactional
	public Long editValues(Long structure_id, List<NameValue> values, User user) {
		Action action = new Action();
		action.setUser_id(user.getUser_id());
		action.setActionname_id(8L);//Update Value
		getEntityManager().persist(action);

		//Save each value given in the import
		for(NameValue nv: values) {
			updateValue(structure_id, nv.getName_id(), nv.getValue(), 4L, action.getAction_id());//Update
		}
		return structure_id;
	}

	@Override
	@Transactional
	public void sortColumns(List<Long> sort) {
		// Positions are 1-based in list order; column styles left out of the list keep their
		// pos_y.
		int position = 1;
		for(Long id : sort) {
			Query query = entityManager.createNativeQuery(
				"update USE_ColumnStyle "+
				"set pos_y=:pos_y "+
				"where columnstyle_id=:columnstyle_id"
			);
			query.setParameter("pos_y", position);
			query.setParameter("columnstyle_id", id);
			query.executeUpdate();
			//Increment the position
			position++;
		}
	}

	@Override
	@Transactional
	public void archive(String value, String[] ids, User user) {
		Action action = new Action();
		action.setUser_id(user.getUser_id());
		action.setActionname_id(20L);//Archived
		getEntityManager().persist(action);
		//Check each row
		for(String row_id: ids) {
			//Update the status
			updateValue(Long.valueOf(row_id), 15L, value, action.getAction_id());
		}
	}

	@Override
	@Transactional
	public void bookmark(String[] ids, Long structuregroup_id, User user) {
		Action action = new Action();
		action.setUser_id(user.getUser_id());
		action.setActionname_id(74L);//Bookmarked
		getEntityManager().persist(action);
		//Check each row
		for(String row_id: ids) {
			// A non-numeric id throws here and rolls back the whole call.
			Long id = Long.valueOf(row_id);
			//Verify if this Sample was already book marked.
			Query query = getEntityManager().createQuery(
				"from Favorite where structure_id=:structure_id and user_id=:user_id"
			);
			query.setParameter("structure_id", id);
			query.setParameter("user_id", user.getUser_id());
			//If the bookmark for the user was not previously set then set it.
			if(query.getResultList().isEmpty()){
				Favorite favorite = new Favorite();
				favorite.setStructure_id(id);
				favorite.setStructuregroup_id(structuregroup_id);
				favorite.setAction_id(action.getAction_id());
				favorite.setType_id(1L);//Bookmark
				getEntityManager().persist(favorite);
			}
		}

	}

	@Override
	@Transactional
	public void removeBookmark(String[] ids, User user) {
		//Check each row
		for(String row_id: ids) {
			//Remove the bookmark
			Query query = entityManager.createNativeQuery(
				"delete from USE_Favorite "+
				"where structure_id=:structure_id and user_id=:user_id"
			);
			// Removes every favorite of this user for the structure, whatever its type.
			query.setParameter("structure_id", Long.valueOf(row_id));
			query.setParameter("user_id", user.getUser_id());
			query.executeUpdate();
		}
	}

	/**
	 * Active is stored as "1" only when getActive() is exactly "Yes", so "yes" or any other text
	 * stores "0".
	 */
	@Override
	@Transactional
	public Long addPrefixes(Long division_id, Prefix prefix, User user) {
		Action action = new Action();
		action.setUser_id(user.getUser_id());
		action.setActionname_id(21L);//Add Prefix
		getEntityManager().persist(action);

		Structure structure = newStructure(division_id, 2L, 5L, action.getAction_id());
		//Prefix
		addValue(structure.getStructure_id(), 16L, prefix.getPrefix(), action.getAction_id());
		//Description
		addValue(structure.getStructure_id(), 17L, prefix.getDescription(), action.getAction_id());
		//Start
		addValue(structure.getStructure_id(), 18L, Long.toString(prefix.getStart()), action.getAction_id());
		//Postfix
		addValue(structure.getStructure_id(), 19L, prefix.getPostfix(), action.getAction_id());
		//Active
		addValue(structure.getStructure_id(), 20L, (prefix.getActive().equals("Yes"))?"1":"0", action.getAction_id());
		return structure.getStructure_id();
	}

	@Override
	@Transactional
	public void editPrefixes(Prefix prefix, User user) {
		Action action = new Action();
		action.setUser_id(user.getUser_id());
		action.setActionname_id(22L);//Edit Prefix
		getEntityManager().persist(action);

		// prefix_id must be an existing structure id, or find returns null and the updates below
		// fail.
		Structure structure = getEntityManager().find(Structure.class, prefix.getPrefix_id());
		//Prefix
		updateValue(structure.getStructure_id(), 16L, prefix.getPrefix(), action.getAction_id());
		//Description
		updateValue(structure.getStructure_id(), 17L, prefix.getDescription(), action.getAction_id());
		//Start
		updateValue(structure.getStructure_id(), 18L,  Long.toString(prefix.getStart()), action.getAction_id());
		//Postfix
		updateValue(structure.getStructure_id(), 19L, prefix.getPostfix(), action.getAction_id());
		//Active
		updateValue(structure.getStructure_id(), 20L, (prefix.getActive().equals("Yes"))?"1":"0", action.getAction_id());
	}

	@Override
	@Transactional
	public Long addUser(User user, Long division_id, Long user_id) {
		Action action = new Action();
		// The action is credited to the user_id argument, the acting user, not to the user being
		// added.
		action.setUser_id(user_id);
		action.setActionname_id(23L);//Add User
		getEntityManager().persist(action);
		//Save the user
		user.setAction_id(action.getAction_id());
		entityManager.persist(user);
		return user.getUser_id();
	}

	@Override
	@Transactional
	public void editUser(User user, HUser huser, Long user_id) {
		Action action = new Action();
		action.setUser_id(user_id);
		action.setActionname_id(81L);//Edit User
		getEntityManager().persist(action);
		//Add item to history
		huser.setAction_id(action.getAction_id());
		// The history row is written before the merge.
		entityManager.persist(huser);
		//Edit the user
		entityManager.merge(user);
	}

	@Override
	@Transactional
	public void editUserPassword(User user, Long user_id) {
		Action action = new Action();
		action.setUser_id(user_id);
		action.setActionname_id(82L);//Edit Password
		getEntityManager().persist(action);
		//Add item to history
		HUser huser = new HUser();
		huser.setAction_id(action.getAction_id());
		entityManager.persist(huser);
		//Edit the user
		entityManager.merge(user);
	}

	@Override
	@Transactional
	public void addDivisionUser(long division_id, long category_id, List<NameValue> values, User user) {
		Action action = new Action();
		action.setUser_id(user.getUser_id());
		action.setActionname_id(29L);//Add Division User
		getEntityManager().persist(action);

		// Each name_id is taken as the id of a user to connect.
		for(NameValue nv: values) addDivisionUser(nv.getName_id(), division_id, category_id, action.getAction_id());
	}

	/**
	 * Clears all preset flags on the user category division record.
	 *
	 * @param user_id	The currently logged in User ID.
	 */
	private void clearDivisionUser(long user_id) {
		// Clears the preset flag on every active link of the user, in any division.
		Query query = entityManager.createNativeQuery(
			"update USE_UserCategoryDivision "+
			"set preset=false "+
			"where user_id=:user_id and preset=true and action_off_id is null"
		);
		query.setParameter("user_id", user_id);
		query.executeUpdate();
	}

	private void addDivisionUser(long user_id, long division_id, long category_id, long action_id) {
		UserCategoryDivision userCategoryDivision = new UserCategoryDivision();
		userCategoryDivision.setAction_id(action_id);
		userCategoryDivision.setUser_id(user_id);
		userCategoryDivision.setDivision_id(division_id);
		userCategoryDivision.setCategory_id(category_id);
		entityManager.persist(userCategoryDivision);
	}

	@Override
	@Transactional
	public void disconnectDivisionUser(long division_id, List<NameValue> values, User user) {
		Action action = new Action();
		action.setUser_id(user.getUser_id());
		action.setActionname_id(80L);//Disconnect Division User
		getEntityManager().persist(action);

		for(NameValue nv: values) disconnectDivisionUser(nv.getName_id(), division_id, action.getAction_id());
	}

	/**
	 * Helper method that will take the selected user and disconnect it with the given division.
	 *
	 * @param user_id
	 * @param division_id
	 * @param action_id
	 */
	private void disconnectDivisionUser(long user_id, long division_id, long action_id) {
		// Links are closed by stamping action_off_id rather than deleted, and rows that are
		// already closed are left alone.
		Query query = entityManager.createNativeQuery(
			"update USE_UserCategoryDivision "+
			"set action_off_id=:action_off_id "+
			"where user_id=:user_id and division_id=:division_id and action_off_id is null"
		);
		query.setParameter("user_id", user_id);
		query.setParameter("division_id", division_id);
		query.setParameter("action_off_id", action_id);
		query.executeUpdate();
	}

	@Override
	@Transactional
	public void lastVisited(String servletPath, long division_id, long user_id) {
		// Only the active link for the division is updated.
		Query query = entityManager.createNativeQuery(
			"update USE_UserCategoryDivision "+
			"set lastVisited=:lastVisited "+
			"where division_id=:division_id and user_id=:user_id and action_off_id is null"
		);
		query.setParameter("division_id", division_id);
		query.setParameter("user_id", user_id);
		query.setParameter("lastVisited", servletPath);
		query.executeUpdate();
	}

	@Override
	@Transactional
	public void samplePositionSettings(long project_id, long division_id, long user_id) {
		Query query = entityManager.createNativeQuery(
			"update USE_UserCategoryDivision "+
			"set project_id=:project_id "+
			"where division_id=:division_id and user_id=:user_id and action_off_id is null"
		);
		query.setParameter("division_id", division_id);
		query.setParameter("user_id", user_id);
		query.setParameter("project_id", project_id);
		query.executeUpdate();
	}


	@Override
	@Transactional
	public Long addUserProject(Long division_id, User user, Long category_id, Long action_user_id) {
		Action action = new Action();
		action.setUser_id(action_user_id);
		action.setActionname_id(24L);//Add User Project
		getEntityManager().persist(action);
		//Save the user
		user.setAction_id(action.getAction_id());
		entityManager.persist(user);
		//Connect the employee with this division
		UserCategoryDivision userCategoryDivision = new UserCategoryDivision();
		userCategoryDivision.setAction_id(action.getAction_id());
		userCategoryDivision.setUser_id(user.getUser_id());
		userCategoryDivision.setDivision_id(division_id);
		userCategoryDivision.setCategory_id(category_id);
		// A new user has no other links, so no presets need clearing first.
		userCategoryDivision.setPreset(true);//Make this the preset division for the user
		entityManager.persist(userCategoryDivision);
		return user.getUser_id();
	}

	private void updateCategory(Long division_id, Long user_id, Long category_id, Long action_id) {
		// The active link for this division is closed before anything else, so the new row added
		// below is not matched and closed by this update.
		Query query = entityManager.createNativeQuery(
			"update USE_UserCategoryDivision "+
			"set action_off_id=:action_off_id "+
			"where user_id=:user_id and division_id=:division_id and action_off_id is null"
		);
		query.setParameter("user_id", user_id);//The user that will receive the new role
		query.setParameter("division_id", division_id);
		query.setParameter("action_off_id", action_id);
		query.executeUpdate();
		//Clear all items flagged as the default record
		clearDivisionUser(user_id);
		//Connect the employee with this division
		UserCategoryDivision userCategoryDivision = new UserCategoryDivision();
		userCategoryDivision.setAction_id(action_id);
		userCategoryDivision.setUser_id(user_id);
		userCategoryDivision.setDivision_id(division_id);
		userCategoryDivision.setCategory_id(category_id);
		userCategoryDivision.setPreset(true);//Make this the new default division
		getEntityManager().persist(userCategoryDivision);
	}

	@Override
	@Transactional
	public void editUserProject(Long division_id, User user, Long category_id, Long action_user_id) {
		Action action = new Action();
		action.setUser_id(action_user_id);
		action.setActionname_id(25L);//Edit User Project
		getEntityManager().persist(action);
		//Save the user
		entityManager.merge(user);
		//Update role
		updateCategory(division_id, user.getUser_id(), category_id, action.getAction_id());
	}

	@Override
	@Transactional
	public void supressUser(User user, Long action_user_id) {
		Action action = new Action();
		action.setUser_id(action_user_id);
		action.setActionname_id(26L);//Suppress User
		getEntityManager().persist(action);
		//Add item to history
		HUser huser = new HUser();
		huser.setAction_id(action.getAction_id());
		entityManager.persist(huser);
		//Edit the user
		user.setAction_off_id(action.getAction_id());
		entityManager.merge(user);
	}

	@Override
	@Transactional
	public Long addDivision(Division division, Long action_user_id) {
		Action action = new Action();
		action.setUser_id(action_user_id);
		action.setActionname_id(27L);//Add Division
		getEntityManager().persist(action);
		//Save the new Division
		division.setAction_id(action.getAction_id());
		entityManager.persist(division);
		//Add Reason - Bad Batch
		Reason reason = new Reason();
		reason.setName("Bad Batch");
		reason.setDescription("Bad Batch");
		//Reason Actiontypes
		//1 - Reject
		//2 - Take out Stock
		reason.setType_id(1L);//Reject
		addReason(reason, division.getDivision_id(), action_user_id);
		//Add Reason - Shipping
		reason = new Reason();
		reason.setName("Shipping");
		reason.setDescription("Shipping");
		reason.setType_id(2L);//Take out Stock
		// Shipping is created in state 1 while Bad Batch keeps the default state.
		reason.setState_id(1L);//Deactivated by default
		addReason(reason, division.getDivision_id(), action_user_id);

		//Connect the user to this division - Automatically
		addDivisionUser(action_user_id, division.getDivision_id(), 1L, action.getAction_id());

		return division.getDivision_id();
	}

	@Override
	@Transactional
	public void editDivision(Division division, HDivision hdivision, Long action_user_id) {
		Action action = new Action();
		action.setUser_id(action_user_id);
		action.setActionname_id(28L);//Edit Division
		getEntityManager().persist(action);
		//Add item to History
		hdivision.setAction_id(action.getAction_id());
		entityManager.persist(hdivision);
		//Update Division
		entityManager.merge(division);
	}

	@Override
	@Transactional
	public void supressDivision(Division division, Long action_user_id) {
		Action action = new Action();
		action.setUser_id(action_user_id);
		action.setActionname_id(83L);//Suppress Division
		getEntityManager().persist(action);
		//Add item to History
		HDivision hdivision = new HDivision();
		hdivision.setAction_id(action.getAction_id());
		entityManager.persist(hdivision);
		//Update Division
		division.setAction_off_id(action.getAction_id());
		entityManager.merge(division);
	}

	@Override
	@Transactional
	public Division selectDivision(Long user_id, Long division_id) {
		//Get the Division
		Division division = getEntityManager().find(Division.class, division_id);
		//Update the user category-division to make this division the default division
		clearDivisionUser(user_id);
		Query query = entityManager.createNativeQuery(
			"update USE_UserCategoryDivision "+
			"set preset=true "+
			"where user_id=:user_id and division_id=:division_id and action_off_id is null"
		);
		query.setParameter("user_id", user_id);
		query.setParameter("division_id", division_id);
		query.executeUpdate();

		return division;
	}

	@Override
	public Division getDivision(Long user_id) {
		Division division = null;
		// Rows are sorted so a preset row comes first, and the loop stops there; with no preset
		// row the last row read is returned, and with no rows or a read failure the result is null
		// or the last row built.
		ResultSet rs = query(
			"select di.division_id,di.name,di.description,ucd.preset from USE_UserCategoryDivision ucd, USE_Division di "+
			"where ucd.user_id="+user_id+" and ucd.action_off_id is null and ucd.division_id=di.division_id "+
			"order by ucd.preset desc"
		);
		if(rs!=null) {
			try {
				while (rs.next()) {
					//Create division
					division = new Division();
					division.setDivision_id(rs.getLong("division_id"));
					division.setName(rs.getString("name"));
					division.setDescription(rs.getString("description"));
					//Stop only if the preset flag was set
					if(rs.getBoolean("preset")) break;
				}
			} catch (Exception ignore) {}
		}
		return division;
	}

	@Override
	@Transactional
	public void setDivision(Long division_id, Long user_id) {
		//Update the user category-division to make this division the default division
		clearDivisionUser(user_id);
		Query query = entityManager.createNativeQuery(
			"update USE_UserCategoryDivision "+
			"set preset=true "+
			"where user_id=:user_id and division_id=:division_id and action_off_id is null"
		);
		query.setParameter("user_id", user_id);
		query.setParameter("division_id", division_id);
		query.executeUpdate();
	}

}
