/*
 * Struts action that serves the administration screens. It answers grid and form requests about
 * users, sites (divisions), user–category–site links, barcode prefixes, procedure types and their
 * parameters, note types and notifications. Each public method reads request values that the
 * framework has set on the public fields, runs SQL or entity calls through the injected
 * structureService, and leaves its result in fields such as infoList, gridRows, jqGrid, row_id or
 * uploadInfo for the result to render; every method returns SUCCESS. The current user, current
 * site and long-lived session maps come from Base, and selectSite is the method here that replaces
 * the current site in the session.
 */
package com.talnoro.use.action;

import com.talnoro.base.Base;
import com.talnoro.base.Constants;
import com.talnoro.base.Util;
import com.talnoro.cellculture.mapping.Parameter;
import com.talnoro.cellculture.mapping.Search;
import com.talnoro.cellculture.model.ProcedureName;
import com.talnoro.cellculture.model.ProcedureType;
import com.talnoro.jqGrid.ColModel;
import com.talnoro.jqGrid.Editoptions;
import com.talnoro.jqGrid.Editrules;
import com.talnoro.jqGrid.Formoptions;
import com.talnoro.jqGrid.Grid;
import com.talnoro.jqGrid.GridInfo;
import com.talnoro.jqGrid.GridRows;
import com.talnoro.jqGrid.JqGrid;
import com.talnoro.jqGrid.JsonReader;
import com.talnoro.jqGrid.Select;
import com.talnoro.pts.model.Category;
import com.talnoro.pts.model.User;
import com.talnoro.pts.model.UserCategoryDivision;
import com.talnoro.pts.model.history.HUser;
import com.talnoro.pts.model.mapping.Account;
import com.talnoro.rnd.model.Level;
import com.talnoro.use.jpa.StructureInterface;
import com.talnoro.use.mapping.Count;
import com.talnoro.use.mapping.NameValue;
import com.talnoro.use.mapping.Prefix;
import com.talnoro.use.mapping.Relation;
import com.talnoro.use.mapping.TypeName;
import com.talnoro.use.mapping.UploadInfo;
import com.talnoro.use.model.Division;
import com.talnoro.use.model.history.HDivision;
import com.talnoro.use.model.meta.HNotification;
import com.talnoro.use.model.meta.NoteType;
import com.talnoro.use.model.meta.Notification;
import com.opensymphony.xwork2.Action;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.persistence.NoResultException;

/**
 * Every handler returns SUCCESS, even when it fails. Failures show up as message, uploadInfo's
 * code or a row_id of 0 or -1, so client code has to check those fields and not the result name.
 */
public class Administration extends Base implements Action {

	/**
	 * grid is never assigned here. importUsers, importPrefixes and importProcedure each build a
	 * local Grid that hides this field.
	 */
	public Grid grid;
	/**
	 * rows and page are the page size and page number that jqGrid sends. The paging helpers
	 * compute total pages as records/rows+1, so rows must be set before they run.
	 */
	public Long rows, page;
		
	@Override
	public String execute() {
		return SUCCESS;
	}
	
	public String admin() {
		return SUCCESS;
	}
	
	/**
	 * With no account_id, login records for all users are listed, grouped by user and newest
	 * first. Otherwise only that account's logins are listed, newest first.
	 */
	public String logged() {
		infoList = new ArrayList<GridInfo>();
		if(account_id == null) structureService.gridInfo("select us.screenname,ul.host,to_char(ul.cdate,'YYYY-MM-DD HH24:MI') as cdate from " +
				"USE_UserLogged ul,USE_User us where ul.user_id=us.user_id order by ul.user_id,userlogged_id desc",infoList);
		
		else structureService.gridInfo("select us.screenname,ul.host,to_char(ul.cdate,'YYYY-MM-DD HH24:MI') as cdate " +
				"from USE_UserLogged ul,USE_User us where ul.user_id=" + account_id + " and ul.user_id=us.user_id " +
				"order by userlogged_id desc",infoList);
		
		return SUCCESS;
	}
	
	public String currentCategory() {
		
		category_id = getUserCategory();
		
		return SUCCESS;
	}
	
	/**
	 * name is left empty, not null, when the current user has no division, so the view always has
	 * a string.
	 */
	public String currentSite() {
		
		Division division = structureService.getDivision(getUser().getUser_id());
		
		if(division == null) name = "";
		else name = division.getName();
		
		return SUCCESS;
	}
	
	/**
	 * sites() runs first and fills infoList with the user's active sites, so this page gets the
	 * site list as well as the analytics data.
	 */
	public String analytics() {
		
		sites();
		
		reportusers = structureService.reportusers(getResearchId());
		
		// Defaults the report to the signed-in user when the request names no report user.
		if(reportuser == null) reportuser = getUser().getUser_id();
		
		typenames = new ArrayList<TypeName>();
		
		// The result set from the group-12 query is turned into typenames by shortTypeNames.
		ResultSet rs = structureService.query(shortGroup(12L));
		
		shortTypeNames(rs,typenames);
		
		return SUCCESS;
	}
	
	public String sites() {
		
		infoList = new ArrayList<GridInfo>();
		
		// Only links with no action_off_id count, so a site the user was removed from drops out of
		// the list.
		structureService.gridInfo("select di.division_id,di.name from USE_UserCategoryDivision ucd, USE_Division di where " +
				"ucd.user_id=" + getUser().getUser_id() + " and ucd.action_off_id is null and ucd.division_id=di.division_id " +
				"order by di.name",infoList);
		
		return SUCCESS;
	}
	
	/**
	 * Switches the current site. Cached sample and cell state is cleared first, the division goes
	 * into the division session, and the user's category and last-visited container for that site
	 * are stored in the long session.
	 */
	public String selectSite() {
		
		uploadInfo = new UploadInfo();
		
		try {
			// selectDivision returns null when the user cannot select this division. The method
			// then returns before any session state is touched, and uploadInfo's code stays unset.
			Division division = structureService.selectDivision(getUser().getUser_id(), division_id);
			if(division == null) return SUCCESS;
			
			// Both cached entries belong to the previous site, so they are removed before the new
			// division is stored.
			getLongSession().remove(Constants.Sample);
			getLongSession().remove(Constants.Cell);

			getDivisionSession().put(Constants.Research, division);
			
			// This lookup runs after the put above and uses getResearchId(). If it throws, the
			// session already holds the new division and its message goes into uploadInfo's code.
			UserCategoryDivision userCategoryDivision = structureService.find("from UserCategoryDivision where " +
					"user_id=" + getUser().getUser_id() + " and division_id=" + getResearchId() + 
					" and action_off_id is null");

			getLongSession().put(Constants.UserCategory,userCategoryDivision.getCategory_id());
			getLongSession().put(Constants.LastVisited,userCategoryDivision.getContainer_id());
		}
		catch(Exception e) {
			uploadInfo.setCode(e.getMessage());
		}
		return SUCCESS;
	}
	
	/**
	 * Lists the user's other active sites, leaving out the one that is current now, with each
	 * site's category name.
	 */
	public String openProject() {
		
		infoList = new ArrayList<GridInfo>();
		
		structureService.gridInfo("select di.division_id,di.name,di.description,di.action_off_id,ca.name as category from " +
				"USE_UserCategoryDivision ucd, USE_Division di, USE_Category ca where " +
				"ucd.user_id=" + getUser().getUser_id() + " and ucd.action_off_id is null and ucd.division_id=di.division_id " +
				"and di.division_id!=" + getResearchId() + " and ucd.category_id=ca.category_id",infoList);
		
		return SUCCESS;
	}
	
	/**
	 * id is parsed as a user id. Only active links that are not preset and point to active
	 * divisions are returned.
	 */
	public String availableProjects() {
		
		infoList = new ArrayList<GridInfo>();
		
		structureService.gridInfo("select di.division_id,di.name,di.description,ca.name as category from " +
				"USE_UserCategoryDivision ucd, USE_Division di, USE_Category ca where " +
				"ucd.user_id=" + Long.valueOf(id) + " and ucd.action_off_id is null and ucd.preset=false and ucd.division_id=di.division_id " +
				"and di.action_off_id is null and ucd.category_id=ca.category_id",infoList);
		
		return SUCCESS;
	}
	
	/**
	 * Moves the signed-in user to the division in id and then loads that Division entity as the
	 * current research.
	 */
	public String setDivision() {
		
		structureService.setDivision(Long.valueOf(id),getUser().getUser_id());
		setResearch(structureService.getEntityManager().find(Division.class,Long.valueOf(id)));

		return SUCCESS;
	}
	
	public String division() {
		
		// Unlike setDivision, this targets the user in row_id and does not change the caller's
		// current research.
		structureService.setDivision(Long.valueOf(id),row_id);

		return SUCCESS;
	}
	
	public String setVisitedExperiment() {
		structureService.setVisitedExperiment(getResearchId(), getUser().getUser_id(),Long.valueOf(id));
		return SUCCESS;
	}
	
	/**
	 * Returns the last visited experiment for the current user and site in relation.structure_id,
	 * 0 when none is recorded (the coalesce). Its parent comes from the active type-36 action-log
	 * row.
	 */
	public String getVisitedExperiment() {
		
		relation = new Relation();
		
		relation.setStructure_id(structureService.getValue("select coalesce(ucd.experiment_id,0) from " +
		"USE_UserCategoryDivision ucd where ucd.division_id=" + getResearchId() + " and ucd.user_id=" + getUser().getUser_id() + " and " +
		"ucd.action_off_id is null ").longValue());
		
		java.math.BigInteger parent_id = structureService.getValue("select al36.parent_id from USE_ActionLog al36 where " +
		"al36.structure_id=" + relation.getStructure_id() + " and al36.actiontype_id=36 and al36.active=true");
		// getValue returns null when no active type-36 row exists, so the parent then falls back
		// to 0.
		relation.setParent_id(parent_id == null ? 0L : parent_id.longValue());
		
		return SUCCESS;
	}
	
	/**
	 * Builds the jqGrid definition for the user-account grid: column names, column models, sort
	 * key and edit URL. editUser handles the form posts through editurl.
	 */
	public String importUsers() {
		
		jqGrid = new JqGrid();
		Grid grid = new Grid();
		
		grid.setUrl("json/users");
		
		grid.setPager("#pagerUsers");
		
		List<String> colNames = new ArrayList<String>();
		
		// colNames must stay in the same order as the ColModel entries added below, because jqGrid
		// pairs them by position.
		colNames.add("user_id");
		colNames.add("Login");
		colNames.add("Screen name");
		colNames.add("Email");
		colNames.add("Phone");
		colNames.add("Location");
		colNames.add("Projects");
		colNames.add("Added");
		colNames.add("Date");
		colNames.add("Active");
		
		colNames.add("Password");
		colNames.add("Re-enter password");
		
		grid.setColNames(colNames);
		
		List<ColModel> colModel = new ArrayList<ColModel>();
		
		// Key
		
		ColModel tmp = new ColModel("user_id");
		// The key column carries the id that jqGrid posts back as id on edit and delete.
		tmp.setKey(true);
		tmp.setEditable(false);
		tmp.setHidden(true);
		colModel.add(tmp);
		
		// Login
		
		tmp = new ColModel("name");
		tmp.setEdittype("text");
		Formoptions formoptions = new Formoptions();
		// The " (*)" suffix and the required rule mark Login as mandatory in the edit form.
		formoptions.setElmsuffix(" (*)");
		tmp.setFormoptions(formoptions);
		
		Editrules editrules = new Editrules();
		editrules.setRequired(true);
		tmp.setEditrules(editrules);
		
		colModel.add(tmp);

		// Screen name
		
		tmp = new ColModel("screenname");
		tmp.setEdittype("text");
		formoptions = new Formoptions();
		formoptions.setElmsuffix(" (*)");
		tmp.setFormoptions(formoptions);
		
		editrules = new Editrules();
		editrules.setRequired(true);
		tmp.setEditrules(editrules);
		
		colModel.add(tmp);

		// Email
		
		tmp = new ColModel("email");
		tmp.setEdittype("text");
		
		formoptions = new Formoptions();
		formoptions.setElmsuffix(" (*)");
		tmp.setFormoptions(formoptions);
		
		editrules = new Editrules();
		editrules.setRequired(true);
		tmp.setEditrules(editrules);
		
		colModel.add(tmp);

		// Tel Phone
		
		tmp = new ColModel("phone");
		tmp.setEdittype("text");
		colModel.add(tmp);
		
		// Location
		
		tmp = new ColModel("location");
		tmp.setEdittype("text");
		colModel.add(tmp);

		// Projects
		
		tmp = new ColModel("total");
		tmp.setAlign("center");
		tmp.setEdittype("text");
		tmp.setEditable(false);
		colModel.add(tmp);
		
		// Added
		
		tmp = new ColModel("added");
		tmp.setAlign("center");
		tmp.setEdittype("text");
		tmp.setEditable(false);
		colModel.add(tmp);
		
		// Date
		
		tmp = new ColModel("date");
		tmp.setAlign("center");
		tmp.setEdittype("text");
		tmp.setEditable(false);
		colModel.add(tmp);
		
		// Active
		
		tmp = new ColModel("active");
		tmp.setAlign("center");
		tmp.setEdittype("checkbox");
		// The checkbox maps "1" to Yes and "0" to No.
		List<Select> value = new ArrayList<Select>();
		value.add(new Select("1",Constants.Yes));
		value.add(new Select("0",Constants.No));
		
		Editoptions editoptions = new Editoptions(1);
		editoptions.setValue(value);
		tmp.setEditoptions(editoptions);
		
		colModel.add(tmp);
		
		// Password 1
		
		tmp = new ColModel("password1");
		tmp.setEdittype("password");
		// The password columns are hidden in the table, but edithidden makes them appear in the
		// edit form.
		tmp.setHidden(true);
		formoptions = new Formoptions();
		formoptions.setElmsuffix(" (*)");
		tmp.setFormoptions(formoptions);
		
		editrules = new Editrules();
		editrules.setRequired(true);
		editrules.setEdithidden(true);
		tmp.setEditrules(editrules);
		colModel.add(tmp);
		
		// Password 2
		
		tmp = new ColModel("password2");
		tmp.setEdittype("password");
		tmp.setHidden(true);
		formoptions = new Formoptions();
		formoptions.setElmsuffix(" (*)");
		tmp.setFormoptions(formoptions);
		
		editrules = new Editrules();
		editrules.setRequired(true);
		editrules.setEdithidden(true);
		tmp.setEditrules(editrules);
		colModel.add(tmp);
		
		grid.setColModel(colModel);
		
		grid.setSortname("user_id");
		
		grid.setCaption("Manage User accounts and Administrative groups");
		
		grid.setJsonReader(new JsonReader());
		
		grid.setEditurl("editUser");
		
		jqGrid.setGrid(grid);
		
		return SUCCESS;
	}
	
	public String personalInformation() {
		
		infoList = new ArrayList<GridInfo>();
		
		// Returns the signed-in user's own record as one grid row.
		structureService.gridInfo("select us.user_id, us.name, us.screenname, us.email, us.phone, us.location from " +
				"USE_User us where us.user_id=" + getUser().getUser_id(),infoList);
		
		return SUCCESS;
	}
	
	/**
	 * Builds Account rows for every active user, with the number of active site links as total,
	 * plus who added the user and when.
	 */
	public String users() {
		
		ResultSet rs = structureService.query("select us.user_id, us.name, us.screenname, us.email, us.location, us.phone, " +
				"(select count(ucd.user_id) from USE_UserCategoryDivision ucd where ucd.user_id=us.user_id and ucd.action_off_id " +
				"is null) as total, us.action_off_id as active, " +
				"to_char(an.actiondate,'YYYY-MM-DD HH24:MI') as actiondate, us1.screenname as added " +
				"from USE_User us, USE_Action an, USE_User us1 where us.action_off_id is null and " +
				"us.action_id=an.action_id and an.user_id=us1.user_id");
		
		List<Account> accounts = new ArrayList<Account>();
		
		if(rs != null) {
			
			try {
				while(rs.next()) {
					Account account = new Account();
					
					account.setUser_id(rs.getLong("user_id"));
					account.setName(rs.getString("name"));
					
					account.setScreenname(rs.getString("screenname"));
					account.setEmail(rs.getString("email"));
					account.setLocation(rs.getString("location"));
					account.setPhone(rs.getString("phone"));
					
					// JDBC getBoolean gives false for a null action_off_id, so active users show
					// Yes. A set action_off_id read as true shows No.
					account.setActive(rs.getBoolean("active") ? Constants.No : Constants.Yes);
					
					account.setAdded(rs.getString("added"));
					account.setDate(rs.getString("actiondate"));
					
					account.setTotal(rs.getLong("total"));
					
					accounts.add(account);
				}
			} catch (Exception e) {
				e.printStackTrace();
				message = e.getMessage();
			}
		}

		gridRows = new GridRows();
		
		gridRows.setRows(accounts);
		
		// All rows are sent at once; only the record count is set, with no page or total.
		gridRows.setRecords(accounts.size());
		
		return SUCCESS;
	}
	
	public String availableExperimentUsers() {
		
		infoList = new ArrayList<GridInfo>();
		
		// Users on the current site who are not yet members of a chemical experiment owned by the
		// signed-in user on this site, each with the category name of their link.
		structureService.gridInfo("select us.user_id,us.screenname,us.email,us.phone,ca.name from USE_User us, " +
				"USE_UserCategoryDivision ucd, USE_Category ca where ucd.division_id=" + getResearchId() + " and " +
				"ucd.action_off_id is null and ucd.category_id=ca.category_id and ucd.user_id=us.user_id and " +
				"us.action_off_id is null and us.user_id not in " +
				"(select eu.user_id from  USE_ChemicalProperty cp, USE_ChemicalExperimentUser eu " +
				"where cp.division_id=" + getResearchId() + " and cp.user_id=" + getUser().getUser_id() + " and " +
				"cp.chemicalexperiment_id=eu.chemicalexperiment_id and eu.action_off_id is null)",infoList);
		
		return SUCCESS;
	}
	
	/**
	 * Handles jqGrid form posts for users. oper "add" creates a user, "edit" updates profile
	 * fields, and "del" switches the user off. row_id returns the affected user id, or 0 when the
	 * cap blocks an add.
	 */
	public String editUser() {

		try {
			if(oper.equals("add")) {

				// Adds are capped at five active users. With 5 already active, row_id is 0 and
				// nothing is created; with 4, the add goes ahead.
				long records = structureService.getValue("select count(*) from USE_User us where us.action_off_id is null").longValue();

				if(records >= 5) {
					row_id = 0L;
					return SUCCESS;
				}

				User user = new User();

				user.setName(name);
				user.setScreenname(screenname);
				user.setEmail(email);
				user.setPhone(phone);
				user.setLocation(location);
				// The password is stored only after Util.incode. password2 is not read here.
				user.setPassword(Util.incode(password1));
				
				row_id = structureService.addUser(user,getResearchId(),getUser().getUser_id());
			}

			else if(oper.equals("edit")) {

				User user = structureService.getEntityManager().find(User.class,Long.valueOf(id));
				// The history copy is built before the setters run, so it is made from the stored
				// values. Edit does not change the password.
				HUser huser = new HUser(user);

				user.setName(name);
				user.setScreenname(screenname);
				user.setEmail(email);
				user.setPhone(phone);
				user.setLocation(location);
				
				structureService.editUser(user,huser,getUser().getUser_id());
				
				row_id = Long.valueOf(id);
			}

			else if(oper.equals("del")) {
				
				User user = structureService.getEntityManager().find(User.class,Long.valueOf(id));
				// A user already switched off is left alone, and row_id is still set so the grid
				// can refresh the row.
				if(user.getAction_off_id() == null) structureService.supressUser(user,getUser().getUser_id());
				
				row_id = Long.valueOf(id);
			}

		} catch(Exception e) {
			message = e.getMessage();
		}

		return SUCCESS;
	}
	
	/**
	 * Replaces the password of the user in id with the incode'd password1 and records the change
	 * under the signed-in user.
	 */
	public String editPassword() {
		
		User user = structureService.getEntityManager().find(User.class,Long.valueOf(id));
		user.setPassword(Util.incode(password1));
		structureService.editUserPassword(user,getUser().getUser_id());
		
		return SUCCESS;
	}
	
	/**
	 * Same add/edit/del flow and five-user cap as editUser. Here the name is trimmed and the
	 * division and category fields are passed, so the user's site link is written with the record.
	 * Edit builds no history snapshot.
	 */
	public String editUserProject() {
		
		try {
			if(oper.equals("add")) {

				long records = structureService.getValue("select count(*) from USE_User us where us.action_off_id is null").longValue();

				if(records >= 5) {
					row_id = 0L;
					return SUCCESS;
				}

				User user = new User();

				user.setName(name.trim());
				user.setScreenname(screenname);
				user.setEmail(email);
				user.setPhone(phone);
				user.setLocation(location);
				user.setPassword(Util.incode(password1));
				
				row_id = structureService.addUserProject(division,user,category,getUser().getUser_id());
			}

			else if(oper.equals("edit")) {

				User user = structureService.getEntityManager().find(User.class,Long.valueOf(id));

				user.setName(name.trim());
				user.setScreenname(screenname);
				user.setEmail(email);
				user.setPhone(phone);
				user.setLocation(location);
				
				structureService.editUserProject(division,user,category,getUser().getUser_id());
				row_id = Long.valueOf(id);
			}

			else if(oper.equals("del")) {

				User user = structureService.getEntityManager().find(User.class,Long.valueOf(id));
				if(user.getAction_off_id() == null) structureService.supressUser(user,getUser().getUser_id());
				
				row_id = Long.valueOf(id);
			}
			
		} catch(Exception e) {
			message = e.getMessage();
		}

		return SUCCESS;
	}
	
	/**
	 * Checks whether a site name is taken. division_id becomes the id of the match, 0 when there
	 * is no match or the match is the record being edited (structure_id), and -1 on any other
	 * exception.
	 */
	public String findSite() {
		
		try {
			// Single quotes are doubled before the name goes into the query string.
			Division division = structureService.find("from Division where name='" + name.trim().replace("'", "''") + "'");
			
			if(structure_id != 0 && structure_id.equals(division.getDivision_id()))
					division_id = 0L;
			else division_id = division.getDivision_id();
		}
		catch(NoResultException e) {
			division_id = 0L;
		} catch (Exception e) {
			division_id = -1L;
		}
		
		return SUCCESS;
	}
	
	/**
	 * Same name check as findSite, but on users, with the answer in account_id.
	 */
	public String findUser() {

		try {
			User user = structureService.find("from User where name='" + name.trim().replace("'", "''") + "'");
			
			if(structure_id != 0 && structure_id.equals(user.getUser_id()))
					account_id = 0L;
			else account_id = user.getUser_id();
		}
		
		catch(NoResultException e) {
			account_id = 0L;
		} catch (Exception e) {
			account_id = -1L;
		}
		
		return SUCCESS;
	}
	
	/**
	 * account_id is 1 while fewer than five users are active and 0 once five or more are. Add
	 * forms can use it to hide the add action.
	 */
	public String allowedUsers() {
		
		account_id = 1L;
		long records = structureService.getValue("select count(*) from USE_User us where us.action_off_id is null").longValue();

		if(records >= 5) account_id = 0L;

		return SUCCESS;
	}
	
	/**
	 * Shared reader for user grids. Each row becomes a GridInfo whose id is user_id and whose
	 * cells follow a fixed order ending with division, added, date and active. The query must
	 * return all eleven named columns.
	 */
	private void manageUsers(String query) {

		gridRows = new GridRows();
		
		List<GridInfo> users = new ArrayList<GridInfo>();
		
		ResultSet rs = structureService.query(query);
		
		if(rs != null) {
			
			try {
				while(rs.next()) {
					GridInfo gridInfo = new GridInfo();
					
					gridInfo.setId(rs.getLong("user_id"));
					
					gridInfo.setCell(new ArrayList<String>());

					gridInfo.getCell().add(rs.getString("user_id"));
					gridInfo.getCell().add(rs.getString("name"));
					gridInfo.getCell().add(rs.getString("screenname"));
					gridInfo.getCell().add(rs.getString("email"));
					gridInfo.getCell().add(rs.getString("phone"));
					gridInfo.getCell().add(rs.getString("location"));
					
					gridInfo.getCell().add(rs.getString("total"));
					gridInfo.getCell().add(rs.getString("division"));
					
					gridInfo.getCell().add(rs.getString("added"));
					gridInfo.getCell().add(rs.getString("actiondate"));
					
					// A null action_off_id means the user is active, so Yes. Any value means No.
					gridInfo.getCell().add(rs.getObject("active") != null ? Constants.No : Constants.Yes);
					
					users.add(gridInfo);
				}
			} catch (Exception e) {
				e.printStackTrace();
				message = e.getMessage();
			}
		}

		// Total pages is records/rows+1. For example, 25 records with rows=10 gives 3.
		Long records = (long) users.size();

		gridRows.setPage(page);
		gridRows.setTotal(records/rows+1);
		gridRows.setRows(users);
		gridRows.setRecords(records);
	}
	
	/**
	 * Lists every user, switched-off ones included. The division is the name of the user's preset
	 * active site, or an empty string via coalesce when there is none.
	 */
	public String manageUsers() {
		
		manageUsers("select us.user_id, us.name, us.screenname, us.email, us.location, us.phone, " +
				"(select count(ucd.user_id) from USE_UserCategoryDivision ucd " +
				"where ucd.user_id=us.user_id and ucd.action_off_id is null) as total, " +
				"coalesce((select di.name from USE_Division di,USE_UserCategoryDivision ucd where us.user_id=ucd.user_id and " +
				"ucd.preset=true and ucd.action_off_id is null and ucd.division_id=di.division_id),'') as division, " +
				"to_char(an.actiondate,'YYYY-MM-DD HH24:MI') as actiondate, us1.screenname as added, us.action_off_id as active " +
				"from USE_User us, USE_Action an, USE_User us1 " +
				"where us.action_id=an.action_id and an.user_id=us1.user_id order by us.user_id,active");		

		return SUCCESS;
	}
	
	/**
	 * Members of division_id with their category, the count of group-12 structures each created
	 * there, who linked them and when. Sorting comes from sidx and sord.
	 */
	public String listUsers() {

		gridRows = new GridRows();
		
		infoList = new ArrayList<GridInfo>();
		
		structureService.gridInfo("select us.user_id, us.name, us.screenname, us.email, us.phone, us.location, " +
				"ca.name, (select count(st.structure_id) from USE_Structure st,USE_Action an,USE_StructureGroup sg " +
				"where st.division_id=" + division_id + " and an.action_id=st.action_id and an.user_id=us.user_id " +
				"and st.parent_id=sg.structure_id and sg.structuregroupname_id=12) as vails, " +
				"us1.screenname, " +
				"to_char(an.actiondate,'YYYY-MM-DD HH24:MI') " +
				"from USE_UserCategoryDivision ucd,USE_User us,USE_Category ca,USE_Action an,USE_User us1 " +
				"where ucd.division_id=" + division_id + " and ucd.action_off_id is null and " +
				"us.user_id=ucd.user_id and ucd.action_id=an.action_id and an.user_id=us1.user_id and " +
				"ucd.category_id=ca.category_id " +
				"order by " + Util.formatOrder(sidx) + " " + Util.formatOrderDir(sord),infoList);
		
		// These list handlers return every row as a single page, so page and total are fixed at 1.
		gridRows.setPage(1L);
		
		gridRows.setTotal(1L);
		
		gridRows.setRows(infoList);
		
		gridRows.setRecords(infoList.size());

		return SUCCESS;
	}
	
	/**
	 * The left joins keep users who have no preset active site, so every user appears, with null
	 * division and category for those without one.
	 */
	public String manageProject() {

		gridRows = new GridRows();
		
		infoList = new ArrayList<GridInfo>();
		
		structureService.gridInfo("select us.user_id as user_id,us.name as name,us.screenname as screenname," +
				"us.email as email,us.phone as phone,us.location as location,di.name as division, " +
				"ca.name as category, " +
				"(select count(ucd.division_id) from USE_UserCategoryDivision ucd " +
				"where us.user_id=ucd.user_id and ucd.action_off_id is null) as sites," +
				"us1.screenname as added,to_char(an.actiondate,'YYYY-MM-DD HH24:MI') as actiondate," +
				"case when us.action_off_id is null then 'Yes' else 'No' end as active " +
				"from USE_User us " +
				"left join USE_UserCategoryDivision ucd on us.user_id=ucd.user_id and ucd.action_off_id is null and ucd.preset=true " +
				"left join USE_Division di on ucd.division_id=di.division_id " + 
				"left join USE_Category ca on ucd.category_id=ca.category_id,USE_Action an,USE_User us1 " +
				"where us.action_id=an.action_id and an.user_id=us1.user_id order by " + Util.formatOrder(sidx) + " " + Util.formatOrderDir(sord),infoList);
		
		gridRows.setPage(1L);
		
		gridRows.setTotal(1L);
		
		gridRows.setRows(infoList);
		
		gridRows.setRecords(infoList.size());

		return SUCCESS;
	}
	
	/**
	 * Sites linked to account_id. total counts active type-5 log rows under each site, denied
	 * counts those among them with an open type-43 row for that account, and vails counts its
	 * group-12 structures there.
	 */
	public String listDivisions() {

		gridRows = new GridRows();
		
		infoList = new ArrayList<GridInfo>();
		
		structureService.gridInfo("select di.division_id,di.name as name,di.description,ca.name," +
				"(select count(al5.structure_id) from USE_ActionLog al5 where al5.parent_id=di.division_id and al5.actiontype_id=5 and al5.active=true) as total, " +
				"(select count(al43.structure_id) from USE_ActionLog al5,USE_ActionLog al43 where al5.parent_id=di.division_id and al5.actiontype_id=5 and " +
				"al5.active=true and al43.structure_id=al5.structure_id and al43.parent_id=" + account_id + " and al43.actiontype_id=43 and " +
				"al43.action_off_id is null) as denied, " +
				"(select count(st.structure_id) from USE_Structure st,USE_Action an,USE_StructureGroup sg " +
				"where st.division_id=di.division_id and an.action_id=st.action_id and an.user_id=" + account_id + " " +
				"and st.parent_id=sg.structure_id and sg.structuregroupname_id=12) as vails, " +
				"us.screenname," +
				"to_char(an.actiondate,'YYYY-MM-DD HH24:MI') as actiondate " +
				"from USE_UserCategoryDivision ucd,USE_Division di,USE_Category ca,USE_Action an,USE_User us " +
				"where ucd.user_id=" + account_id + " and ucd.action_off_id is null and " +
				"ucd.division_id=di.division_id and ucd.category_id=ca.category_id and ucd.action_id=an.action_id and an.user_id=us.user_id " +
				"order by " + Util.formatOrder(sidx) + " " + Util.formatOrderDir(sord),infoList);
		
		gridRows.setPage(1L);
		
		gridRows.setTotal(1L);
		
		gridRows.setRows(infoList);
		
		gridRows.setRecords(infoList.size());

		return SUCCESS;
	}
	
	/**
	 * The signed-in user's active sites with their category and who linked them. This is the
	 * navigation version of listDivisions, without the counts.
	 */
	public String navigationDivisions() {

		gridRows = new GridRows();
		
		infoList = new ArrayList<GridInfo>();
		
		structureService.gridInfo("select di.division_id,di.name as name,di.description,ca.name,us.screenname," +
				"to_char(an.actiondate,'YYYY-MM-DD HH24:MI') as actiondate " + 
				"from USE_UserCategoryDivision ucd,USE_Division di,USE_Category ca,USE_Action an,USE_User us " +
				"where ucd.user_id=" + getUser().getUser_id() + " and ucd.action_off_id is null and " +
				"ucd.division_id=di.division_id and ucd.category_id=ca.category_id and ucd.action_id=an.action_id and an.user_id=us.user_id " +
				"order by " + Util.formatOrder(sidx) + " " + Util.formatOrderDir(sord),infoList);
		
		gridRows.setPage(1L);
		
		gridRows.setTotal(1L);
		
		gridRows.setRows(infoList);
		
		gridRows.setRecords(infoList.size());

		return SUCCESS;
	}
	
	/**
	 * Shared reader for the project user grids. The cells are id, screen name, email, phone,
	 * location and a sixth column aliased name, which each caller fills with a category or level
	 * name.
	 */
	private void projectUsers(String query) {

		gridRows = new GridRows();
		
		List<GridInfo> users = new ArrayList<GridInfo>();
		
		ResultSet rs = structureService.query(query);
		
		if(rs != null) {
			
			try {
				while(rs.next()) {
					GridInfo gridInfo = new GridInfo();
					
					gridInfo.setId(rs.getLong("user_id"));
					
					gridInfo.setCell(new ArrayList<String>());

					gridInfo.getCell().add(rs.getString("user_id"));
					
					gridInfo.getCell().add(rs.getString("screenname"));
					gridInfo.getCell().add(rs.getString("email"));
					gridInfo.getCell().add(rs.getString("phone"));
					gridInfo.getCell().add(rs.getString("location"));
					gridInfo.getCell().add(rs.getString("name"));
					
					users.add(gridInfo);
				}
			} catch (Exception e) {
				e.printStackTrace();
				message = e.getMessage();
			}
		}

		// records is the count of all active users in the table, not the number of rows read
		// above, so the pager total follows that count.
		Long records = structureService.getValue("select count(*) from USE_User us where us.action_off_id is null").longValue();

		gridRows.setPage(page);
		gridRows.setTotal(records/rows+1);
		gridRows.setRows(users);
		gridRows.setRecords(records);
	}
	
	/**
	 * Active users not yet on project structure_id and not its creator (the user whose action
	 * created the structure). Each user's category on the current site fills the name column.
	 */
	public String manageProjectUsers() {
		
		projectUsers("select us.user_id as user_id,us.screenname as screenname," +
				"us.email as email,us.phone as phone,us.location as location," +
				"coalesce((select ca.name from USE_UserCategoryDivision ucd,USE_Category ca " +
				"where us.user_id=ucd.user_id and ucd.action_off_id is null and ucd.division_id=" + getResearchId() + " " +
				"and ucd.category_id=ca.category_id),'') as name " +
				"from USE_User us " +
				"where us.action_off_id is null and " +
				"us.user_id not in ( select rd.user_id from RND_ProjectUserLevel rd where rd.project_id=" + structure_id + " and " +
				"rd.action_off_id is null) and " +
				"us.user_id!=(select an.user_id from USE_Structure st,USE_Action an where st.structure_id=" + structure_id + " and " +
				"st.action_id=an.action_id) " +
				"order by " + Util.formatOrder(sidx));
		
		return SUCCESS;
	}
	
	/**
	 * Active users on project structure_id, with their level name in the name column.
	 */
	public String listProjectUsers() {
		
		projectUsers("select us.user_id as user_id,us.screenname as screenname," +
				"us.email as email,us.phone as phone,us.location as location,ll.name as name from USE_User us,RND_ProjectUserLevel rd,RND_Level ll "+ 
				"where us.action_off_id is null and us.user_id=rd.user_id and " +
				"rd.project_id=" + structure_id + " and " +
				"rd.action_off_id is null and " +
				"rd.level_id=ll.level_id " +
				"order by " + Util.formatOrder(sidx));
		
		return SUCCESS;
	}
	
	
	
	/**
	 * All active users, each with their category on the current site or an empty string.
	 */
	public String listUserProjects() {
		
		projectUsers("select us.user_id as user_id,us.screenname as screenname," +
				"us.email as email,us.phone as phone,us.location as location," +
				"coalesce((select ca.name from USE_UserCategoryDivision ucd,USE_Category ca where us.user_id=ucd.user_id and " +
				"ucd.action_off_id is null and ucd.division_id=" + getResearchId() + " and " +
				"ucd.category_id=ca.category_id),'') as name " +
				"from USE_User us " +
				"where us.action_off_id is null " +
				"order by " + Util.formatOrder(sidx));
		
		return SUCCESS;
	}
	
	/**
	 * Every division, active or not, with its count of active member links, creator, creation date
	 * and a Yes/No active flag.
	 */
	public String manageProjects() {
		
		gridRows = new GridRows();
		
		infoList = new ArrayList<GridInfo>();
		
		structureService.gridInfo("select di.division_id, di.name as name, di.description, " +
				"(select count(ucd.division_id) from USE_UserCategoryDivision ucd where ucd.division_id=di.division_id " +
				"and ucd.action_off_id is null) as total, " +
				"us.screenname,to_char(an.actiondate,'YYYY-MM-DD HH24:MI') as actiondate,case when di.action_off_id is null then 'Yes' else 'No' end as active " +
				"from USE_Division di, USE_Action an, USE_User us where " +
				"di.action_id=an.action_id and an.user_id=us.user_id " +
				"order by " + Util.formatOrder(sidx) + " " + Util.formatOrderDir(sord),infoList);
		
		gridRows.setPage(1L);
		
		gridRows.setTotal(1L);
		
		gridRows.setRows(infoList);
		
		gridRows.setRecords(infoList.size());

		return SUCCESS;
	}
	
	/**
	 * The caller gives the query without an order clause; sidx and sord are appended here. Columns
	 * must include division_id, name, description, active, category, screenname and actiondate.
	 */
	private void listProjects(String query) {


		gridRows = new GridRows();
		
		List<GridInfo> projects = new ArrayList<GridInfo>();
		
		ResultSet rs = structureService.query(query + " order by " + Util.formatOrder(sidx) + " " + Util.formatOrderDir(sord));
		
		if(rs != null) {

			try {
				while(rs.next()) {
					GridInfo gridInfo = new GridInfo();

					gridInfo.setId(rs.getLong("division_id"));

					gridInfo.setCell(new ArrayList<String>());

					gridInfo.getCell().add(rs.getString("division_id"));
					gridInfo.getCell().add(rs.getString("name"));
					gridInfo.getCell().add(rs.getString("description"));

					// The active column holds action_off_id: null means Yes, any value means No.
					gridInfo.getCell().add(rs.getObject("active") != null ? Constants.No : Constants.Yes);

					gridInfo.getCell().add(rs.getString("category"));

					gridInfo.getCell().add(rs.getString("screenname"));

					gridInfo.getCell().add(rs.getString("actiondate"));

					projects.add(gridInfo);

				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		Long records = (long) projects.size();

		gridRows.setPage(page);
		gridRows.setTotal(records/rows+1);
		gridRows.setRows(projects);
		gridRows.setRecords(records);
	}
	
	/**
	 * Lists every division, with the category, linker and link date for user id filled in through
	 * coalesce subqueries. Divisions the user has no active link to show empty strings in those
	 * columns.
	 */
	public String listProjects() {

		listProjects("select di.division_id, di.name, di.description, di.action_off_id as active," +
				"coalesce((select ca.name from USE_UserCategoryDivision ucd, USE_Category ca " +
				"where di.division_id=ucd.division_id and ucd.action_off_id is null and ucd.user_id=" + Long.valueOf(id) + " " +
				"and ucd.category_id=ca.category_id),'') as category, " +
				"coalesce" +
				"((select us1.screenname from USE_UserCategoryDivision ucd, USE_Action an, USE_User us1 " +
				"where di.division_id=ucd.division_id and ucd.action_off_id is null and ucd.user_id=" + Long.valueOf(id) + " " +
				"and ucd.action_id=an.action_id and an.user_id=us1.user_id ),'') as screenname, " +
				"coalesce" +
				"((select to_char(an.actiondate,'YYYY-MM-DD HH24:MI') from " +
				"USE_UserCategoryDivision ucd, USE_Action an where di.division_id=ucd.division_id " +
				"and ucd.action_off_id is null and ucd.user_id=" + Long.valueOf(id) + " " +
				"and ucd.action_id=an.action_id ),'') as actiondate " +
				"from USE_Division di");
		
		return SUCCESS;
	}
	
	public String divisions() {
		
		divisions = structureService.get("from Division where action_off_id is null order by name");
		
		return SUCCESS;
	}
	
	public String categories() {
		
		categories = structureService.get("from Category order by name");
		
		return SUCCESS;
	}
	
	public String levels() {
		
		levels = structureService.get("from Level");
		
		return SUCCESS;
	}
	
	public String activeUsers() {
		
		infoList = new ArrayList<GridInfo>();
		
		structureService.gridInfo("select us.user_id,us.screenname from " +
				"USE_UserCategoryDivision ucd,USE_User us where ucd.division_id=" + getResearchId() + " and " +
				"ucd.action_off_id is null and us.user_id=ucd.user_id " +
				"and us.action_off_id is null " +
				"order by us.screenname",infoList);
		
		return SUCCESS;
	}
	
	public String activeSiteUsers() {
		
		infoList = new ArrayList<GridInfo>();
		
		structureService.gridInfo("select us.user_id,us.screenname from " +
				"USE_UserCategoryDivision ucd,USE_User us where ucd.division_id=" + site_id + " and " +
				"ucd.action_off_id is null and us.user_id=ucd.user_id " +
				"and us.action_off_id is null " +
				"order by us.screenname",infoList);
		
		return SUCCESS;
	}
	
	/**
	 * Category objects are reused as id/name pairs here: category_id holds the user id and name
	 * holds the screen name.
	 */
	public String screenNames() {
		
		infoList = new ArrayList<GridInfo>();
		
		structureService.gridInfo("select us.user_id,us.screenname from " +
				"USE_UserCategoryDivision ucd,USE_User us where ucd.division_id=" + getResearchId() + " and " +
				"ucd.action_off_id is null and us.user_id=ucd.user_id",infoList);
		
		categories = new ArrayList<Category>();
		
		for(GridInfo gridInfo : infoList) {
			
			Category category = new Category();

			category.setCategory_id(Long.valueOf(gridInfo.getCell().get(0)));
			category.setName(gridInfo.getCell().get(1));
			
			categories.add(category);
		}
		
		return SUCCESS;
	}
	
	/**
	 * Only the name (the second cell) of each location is kept. locationsId keeps the id as well.
	 */
	public String locations() {
		
		infoList = new ArrayList<GridInfo>();
		
		structureService.gridInfo(locationsQuery(),infoList);
		
		categories = new ArrayList<Category>();
		
		for(GridInfo gridInfo : infoList) {
			
			Category category = new Category();

			category.setName(gridInfo.getCell().get(1));
			
			categories.add(category);
		}
		return SUCCESS;
	}
	
	public String locationsId() {
		
		infoList = new ArrayList<GridInfo>();
		
		structureService.gridInfo(locationsQuery(),infoList);
		
		categories = new ArrayList<Category>();
		
		for(GridInfo gridInfo : infoList) {
			
			Category category = new Category();

			category.setCategory_id(Long.valueOf(gridInfo.getCell().get(0)));
			category.setName(gridInfo.getCell().get(1));
			
			categories.add(category);
		}

		return SUCCESS;
	}
	
	/**
	 * Lists the locations of the current site with their latest mail settings. The join can return
	 * several settings rows per location, so two passes keep only the row with the highest mail_id
	 * for each root_id.
	 */
	public String locationRequest() {

		gridRows = new GridRows();
		
		infoList = new ArrayList<GridInfo>();
		
		List<GridInfo> tmp = new ArrayList<GridInfo>();
		
		structureService.gridInfo("select vv1.parent_id as root_id,vv1.value as name, " +
				"coalesce(ms.mailsettings_id,0) as mail_id,coalesce(ms.screenname,'') as technician,coalesce(ms.actiondate,'') as actiondate, " +
				"coalesce(ms.screenname_off,'') as technician_off, coalesce(ms.actiondate_off,'') as actiondate_off from " +
				"USE_ActionLog al5,V_Value vv1 " +
				"left join V_MailSettings ms on vv1.parent_id=ms.structure_id and ms.type_id=1 " +

				"where al5.parent_id=" + getResearchId() + " and " +
				"al5.actiontype_id=5 and al5.active=true and " + 
				"al5.structure_id=vv1.parent_id and vv1.columnstyle_id=11 " +
				"order by " + Util.formatOrder(sidx) + " " + Util.formatOrderDir(sord),tmp);
		
		
		// The first pass records the largest mail_id per root_id. For example, rows (7,0), (7,12),
		// (9,0) leave 7→12 and 9→0.
		Map<Long,Count> distinct = new TreeMap<Long,Count>();
		
		// Find max mail_id for each location
		
		for(GridInfo gridInfo : tmp) {
			
			Long root_id = Long.valueOf(gridInfo.getCell().get(0));
			Long mail_id = Long.valueOf(gridInfo.getCell().get(2));
			
			Count count = distinct.get(root_id);
			if(count == null) distinct.put(root_id, new Count(mail_id));
			else {
				if(count.getCount() < mail_id) count.setCount(mail_id);
			}
		}
		
		// The second pass keeps the rows whose mail_id equals that maximum, so the example keeps
		// (7,12) and (9,0). Two rows that tie at the maximum are both kept.
		for(GridInfo gridInfo : tmp) {
			
			Long root_id = Long.valueOf(gridInfo.getCell().get(0));
			Long mail_id = Long.valueOf(gridInfo.getCell().get(2));
			
			Count count = distinct.get(root_id);
			if(count == null) System.out.println("Error: root_id not found");
			else if(count.getCount().equals(mail_id)) infoList.add(gridInfo);
		}
		
		Long records = (long) infoList.size();

		gridRows.setPage(page);
		gridRows.setTotal(records/rows+1);
		gridRows.setRows(infoList);
		gridRows.setRecords(records);

		return SUCCESS;
	}
	
	/**
	 * In structureService.category the first argument is the division, taken here from id, and the
	 * third is the user, account_id. With no category only the count is refreshed. row_id returns
	 * the number of the user's active links.
	 */
	public String setCategoryUser() {
		
		if(category != null) structureService.category(Long.valueOf(id),category,account_id,getUser().getUser_id());
		
		row_id = structureService.getValue("select count(*) from USE_UserCategoryDivision where " +
				"user_id=" + account_id + " and action_off_id is null").longValue();
		
		return SUCCESS;
	}
	
	/**
	 * Same call with the division from division_id and the user from id. row_id returns the number
	 * of the division's active members.
	 */
	public String setCategoryDivision() {
		
		structureService.category(division_id,category,Long.valueOf(id),getUser().getUser_id());
		
		row_id = structureService.getValue("select count(*) from USE_UserCategoryDivision where " +
				"division_id=" + division_id + " and action_off_id is null").longValue();
		
		return SUCCESS;
	}
	
	/**
	 * Joins on di.action_off_id, so the row shows who switched the site off and when. An active
	 * site returns no rows.
	 */
	public String siteHistory() {
		
		infoList = new ArrayList<GridInfo>();

		structureService.gridInfo("select di.name,to_char(an.actiondate,'YYYY-MM-DD HH24:MI'),us1.screenname from " +
				"USE_Division di, USE_Action an, USE_User us1 where di.division_id=" + division_id + " and di.action_off_id=an.action_id and " +
				"an.user_id=us1.user_id",infoList);
		
		return SUCCESS;
	}
	
	/**
	 * Same as siteHistory for a user switched off through action_off_id.
	 */
	public String userHistory() {
		
		infoList = new ArrayList<GridInfo>();

		structureService.gridInfo("select us.screenname,to_char(an.actiondate,'YYYY-MM-DD HH24:MI'),us1.screenname from " +
				"USE_User us, USE_Action an, USE_User us1 where us.user_id=" + account_id + " and us.action_off_id=an.action_id and " +
				"an.user_id=us1.user_id",infoList);
		
		return SUCCESS;
	}
	

	/**
	 * jqGrid add/edit/del for sites. Names are trimmed, the history copy is taken before the edit,
	 * and only a site that is still active is switched off.
	 */
	public String editProject() {
		
		try {
			if(oper.equals("add")) {

				Division division = new Division();
				division.setName(name.trim());
				division.setDescription(description);
				row_id = structureService.addDivision(division,getUser().getUser_id());
			}

			else if(oper.equals("edit")) {

				Division division = structureService.getEntityManager().find(Division.class,Long.valueOf(id));
				
				HDivision hdivision = new HDivision(division);
				
				division.setName(name.trim());
				division.setDescription(description);
				
				structureService.editDivision(division,hdivision,getUser().getUser_id());
				row_id = Long.valueOf(id);
			}

			else if(oper.equals("del")) {

				Division division = structureService.getEntityManager().find(Division.class,Long.valueOf(id));
				if(division.getAction_off_id() == null) structureService.supressDivision(division,getUser().getUser_id());
				
				row_id = Long.valueOf(id);
			}
			
		} catch(Exception e) {
			message = e.getMessage();
		}

		return SUCCESS;
	}
	
	/**
	 * Active users not yet linked to division_id, the candidates for addDivisionUser.
	 */
	public String manageDivisionUser() {

		gridRows = new GridRows();
		
		infoList = new ArrayList<GridInfo>();
		
		structureService.gridInfo("select us.user_id as user_id,us.screenname as screenname,us.email as email,us.phone as phone," +
				"us.location as location from USE_User us where " +
				"us.user_id not in ( select ucd.user_id from USE_UserCategoryDivision ucd where " + 
				"ucd.division_id=" + division_id + " and " +
				"ucd.action_off_id is null) and " +
				"us.action_off_id is null " +
				"order by " + Util.formatOrder(sidx) + " " + Util.formatOrderDir(sord),infoList);
		
		gridRows.setPage(1L);
		
		gridRows.setTotal(1L);
		
		gridRows.setRows(infoList);
		
		gridRows.setRecords(infoList.size());

		return SUCCESS;
	}
	
	/**
	 * Adds the ticked users to division_id with category_id. jqGrid names its multiselect boxes
	 * jqg_<grid id>_<row id>, and makeLocations gathers those for the manageUsers grid. If nothing
	 * is ticked, uploadInfo is returned without a code.
	 */
	public String addDivisionUser() {
		
		uploadInfo = new UploadInfo();
		
		List<NameValue> users = new ArrayList<NameValue>();
		makeLocations(users,"jqg_manageUsers_");
		
		if(users.size() == 0) return SUCCESS;

		try {
			structureService.addDivisionUser(division_id, category_id, users, getUser());
		}
		catch(Exception e) {
			uploadInfo.setCode(e.getMessage());
		}
		
		return SUCCESS;
	}
	
	/**
	 * Users actively linked to division_id with their category names.
	 */
	public String listDivisionUser() {

		gridRows = new GridRows();
		
		infoList = new ArrayList<GridInfo>();
		
		structureService.gridInfo("select us.user_id as user_id,us.screenname as screenname,us.email as email," +
				"us.phone as phone,us.location as location, ca.name from USE_User us, USE_UserCategoryDivision ucd, USE_Category ca " +
				"where ucd.division_id=" + division_id + " and " +
				"ucd.action_off_id is null and ucd.category_id=ca.category_id and us.user_id=ucd.user_id " +
				"order by " + Util.formatOrder(sidx) + " " + Util.formatOrderDir(sord),infoList);
		
		gridRows.setPage(1L);
		
		gridRows.setTotal(1L);
		
		gridRows.setRows(infoList);
		
		gridRows.setRecords(infoList.size());

		return SUCCESS;
	}
	
	/**
	 * Reverse of addDivisionUser: removes the ticked users' links to division_id, with errors
	 * reported in uploadInfo's code.
	 */
	public String disconnectDivisionUser() {
		
		uploadInfo = new UploadInfo();
		
		List<NameValue> users = new ArrayList<NameValue>();
		makeLocations(users,"jqg_manageUsers_");
		
		if(users.size() == 0) return SUCCESS;

		try {
			structureService.disconnectDivisionUser(division_id, users, getUser());
		}
		catch(Exception e) {
			uploadInfo.setCode(e.getMessage());
		}
		
		return SUCCESS;
	}
	
	/**
	 * Grid definition for barcode prefixes, with editPrefix as the edit URL. The start column must
	 * be a required integer.
	 */
	public String importPrefixes() {
		
		jqGrid = new JqGrid();
		Grid grid = new Grid();
		
		grid.setUrl("json/prefixes");
		
		grid.setPager("#pagerPrefix");
		
		List<String> colNames = new ArrayList<String>();
		
		colNames.add("prefix_id");
		colNames.add("Prefix");
		colNames.add("Description");
		colNames.add("Next Number in Sequence");
		colNames.add("Postfix");
		colNames.add("Active");
		
		grid.setColNames(colNames);
		
		List<ColModel> colModel = new ArrayList<ColModel>();
		
		// Key
		
		ColModel tmp = new ColModel("prefix_id");
		tmp.setKey(true);
		tmp.setEditable(false);
		tmp.setHidden(true);
		colModel.add(tmp);
		
		// Prefix
		
		tmp = new ColModel("prefix");
		tmp.setEdittype("text");
		Formoptions formoptions = new Formoptions();
		formoptions.setElmsuffix(" (*)");
		tmp.setFormoptions(formoptions);
		
		Editrules editrules = new Editrules();
		editrules.setRequired(true);
		tmp.setEditrules(editrules);
		
		colModel.add(tmp);

		// Description
		
		tmp = new ColModel("description");
		tmp.setEdittype("text");
		colModel.add(tmp);
		
		// Sequence
		
		tmp = new ColModel("start");
		tmp.setEdittype("text");
		formoptions = new Formoptions();
		formoptions.setElmsuffix(" (*)");
		tmp.setFormoptions(formoptions);
		
		editrules = new Editrules();
		editrules.setInteger(true);
		editrules.setRequired(true);
		tmp.setEditrules(editrules);
		
		colModel.add(tmp);
		
		// Postfix
		
		tmp = new ColModel("postfix");
		tmp.setEdittype("text");
		colModel.add(tmp);

		// Active
		
		tmp = new ColModel("active");
		tmp.setAlign("center");
		tmp.setEdittype("checkbox");
		List<Select> value = new ArrayList<Select>();
		value.add(new Select("1",Constants.Yes));
		value.add(new Select("0",Constants.No));
		
		Editoptions editoptions = new Editoptions(1);
		editoptions.setValue(value);
		tmp.setEditoptions(editoptions);
		
		colModel.add(tmp);
		
		grid.setColModel(colModel);
		
		grid.setSortname("prefix_id");
		
		grid.setCaption("Manage Barcode Settings. Select a row, type values, press Enter.");
		
		grid.setJsonReader(new JsonReader());
		
		grid.setEditurl("editPrefix");
		grid.setHeight(Constants.GridHeight);
		
		jqGrid.setGrid(grid);
		
		return SUCCESS;
	}
	
	/**
	 * Lists all prefixes, inactive ones included. getPrefixes returns only active ones.
	 */
	public String prefixes() {
		
		List<Prefix> prefixes = new ArrayList<Prefix>();
		setPrefixes(prefixes,"select * from V_Prefixes order by prefix");
		
		gridRows = new GridRows();
		gridRows.setRows(prefixes);
		gridRows.setRecords(prefixes.size());
		
		return SUCCESS;
	}
	
	/**
	 * Builds a Prefix from the form fields. "add" returns the new id in row_id. "edit" keeps
	 * row_id at its request value. Any other oper is ignored.
	 */
	public String editPrefix() {
		
		Prefix tmp = new Prefix();
		
		tmp.setPrefix(prefix);
		tmp.setDescription(description);
		tmp.setStart(start);
		tmp.setPostfix(postfix);
		
		tmp.setActive(active);
		
		try {
			if(oper.equals("add")) {
				row_id = structureService.addPrefixes(getResearchId(),tmp,getUser());
			}
			
			// This is a separate if, not an else-if, but oper can match only one of the two
			// strings.
			if(oper.equals("edit")) {
				
				tmp.setPrefix_id(Long.valueOf(id));
				
				structureService.editPrefixes(tmp,getUser());
			}
			
		} catch (Exception e) {
			message = e.getMessage();
		}
		
		return SUCCESS;
	}
	
	/**
	 * Grid definition for the parameters of procedure type id. id is put into the data URL, the
	 * pager element id and the edit URL, so several such grids can exist on one page. Without an
	 * id, jqGrid stays null.
	 */
	public String importProcedure() {
		
		if(id == null) return SUCCESS;
		
		jqGrid = new JqGrid();
		Grid grid = new Grid();
		
		grid.setUrl("json/listProcedureNames?id=" + id);
		
		grid.setPager("#pagergridProcedure_" + id);
		
		List<String> colNames = new ArrayList<String>();
		
		colNames.add("actionname_id");
		colNames.add("Parameter Name");
		colNames.add("Task\\Validation");
		colNames.add("Parameter View");
		
		colNames.add("Note");
		colNames.add("Required");
		colNames.add("Active");
		colNames.add("Read Only");
		colNames.add("position");
		
		grid.setColNames(colNames);
		
		List<ColModel> colModel = new ArrayList<ColModel>();
		
		// Key
		
		ColModel tmp = new ColModel("actionname_id");
		tmp.setKey(true);
		tmp.setEditable(false);
		tmp.setHidden(true);
		colModel.add(tmp);
		
		// Name
		
		tmp = new ColModel("name");
		tmp.setEdittype("text");
		Formoptions formoptions = new Formoptions();
		formoptions.setElmsuffix(" (*)");
		tmp.setFormoptions(formoptions);
		
		Editrules editrules = new Editrules();
		editrules.setRequired(true);
		tmp.setEditrules(editrules);
		
		colModel.add(tmp);
		
		// Task\Validation script
		
		tmp = new ColModel("script");
		tmp.setAlign("center");
		tmp.setEdittype("select");
		tmp.setFormatter("select");
		
		// The script values are stored strings; the labels are only what the select shows.
		List<Select> value = new ArrayList<Select>();
		value.add(new Select("text","Text"));
		value.add(new Select("digits","Integer"));
		value.add(new Select("scientific","Scientific"));
		value.add(new Select("date","Date"));
		value.add(new Select("time","Time"));
		value.add(new Select("flasks","# of Flasks"));
		value.add(new Select("media","Media type"));

		Editoptions editoptions = new Editoptions();
		editoptions.setValue(value);
		tmp.setEditoptions(editoptions);
		
		colModel.add(tmp);
		
		// Parameter View
		
		tmp = new ColModel("viewid");
		tmp.setAlign("center");
		tmp.setEdittype("select");
		tmp.setFormatter("select");
		
		value = new ArrayList<Select>();
		value.add(new Select("1","Text"));
		value.add(new Select("2","Select"));
		
		editoptions = new Editoptions();
		editoptions.setValue(value);
		tmp.setEditoptions(editoptions);
		
		colModel.add(tmp);
		
		// Note
		
		tmp = new ColModel("note");
		tmp.setEdittype("textarea");
		colModel.add(tmp);
		
		// Required
		
		tmp = new ColModel("required");
		tmp.setAlign("center");
		tmp.setEdittype("checkbox");
		
		value = new ArrayList<Select>();
		value.add(new Select("1",Constants.Yes));
		value.add(new Select("0",Constants.No));

		editoptions = new Editoptions(1);
		editoptions.setValue(value);
		tmp.setEditoptions(editoptions);
		
		colModel.add(tmp);
		
		// Active
		
		tmp = new ColModel("active");
		tmp.setAlign("center");
		tmp.setEdittype("checkbox");
		
		value = new ArrayList<Select>();
		value.add(new Select("1",Constants.Yes));
		value.add(new Select("0",Constants.No));

		editoptions = new Editoptions(1);
		editoptions.setValue(value);
		tmp.setEditoptions(editoptions);
		
		colModel.add(tmp);
		
		// Read Only
		
		tmp = new ColModel("readonly");
		tmp.setAlign("center");
		tmp.setEdittype("checkbox");
		
		value = new ArrayList<Select>();
		value.add(new Select("1",Constants.Yes));
		value.add(new Select("0",Constants.No));

		editoptions = new Editoptions(1);
		editoptions.setValue(value);
		tmp.setEditoptions(editoptions);
		
		colModel.add(tmp);
		
		// Position
		
		tmp = new ColModel("position");
		// position is hidden and not editable. The order is changed only through
		// sortProcedureName.
		tmp.setEditable(false);
		tmp.setHidden(true);
		colModel.add(tmp);
		
		grid.setColModel(colModel);
		
		grid.setSortname("actionname_id");
		
		grid.setJsonReader(new JsonReader());
		
		grid.setEditurl("editProcedureName?structure_id=" + id);
		
		jqGrid.setGrid(grid);
		
		return SUCCESS;
	}
	
	/**
	 * Turns the ProcedureName rows of type id, in position order, into Parameter rows. The flags
	 * become Yes/No text for the checkbox columns.
	 */
	public String listProcedureNames() {
		
		if(id == null) return SUCCESS;
		
		List<Parameter> tmp = new ArrayList<Parameter>();
		
		List<ProcedureName> names = structureService.get("from ProcedureName where actiontype_id=" + Long.valueOf(id) + " order by position");
		
		for(ProcedureName name : names) {
			
			Parameter nv = new Parameter();
			
			nv.setActionname_id(name.getActionname_id());
			nv.setName(name.getName());
			
			String script = name.getScript();
			// A missing script is sent as "text" so the select column always has a matching
			// option.
			if(script == null) script = "text";
			nv.setScript(script);
			
			nv.setNote(name.getNote());
			nv.setViewid(name.getView_id());
			nv.setRequired(name.isRequired() ? Constants.Yes : Constants.No);
			nv.setActive(name.isActive() ? Constants.Yes : Constants.No);
			nv.setReadonly(name.isReadonly() ? Constants.Yes : Constants.No);
			nv.setPosition(name.getPosition());
			
			tmp.add(nv);
		}
		
		gridRows = new GridRows();
		gridRows.setRows(tmp);
		gridRows.setRecords(tmp.size());
		
		return SUCCESS;
	}
	
	/**
	 * Creates a procedure type on the current site. The prefix string must parse as a Long, and
	 * the position is one more than the highest existing position.
	 */
	public String addProcedure() {
		
		ProcedureType procedureType = new ProcedureType();
		
		procedureType.setName(name);
		procedureType.setDescription(description);
		procedureType.setPrefix_id(Long.valueOf(prefix));
		
		procedureType.setDivision_id(getResearchId());
		
		procedureType.setPosition((Integer)structureService.getEntityManager().createQuery("select max(position)+1 from ProcedureType").getSingleResult());
		
		try {
			structureService.addProcedure(procedureType);
		} catch(Exception e) {
			System.out.println(e.getMessage());
		}
		
		return SUCCESS;
	}
	
	public String setProcedure() {
		
		ProcedureType procedureType = structureService.find("from ProcedureType where actiontype_id=" + Long.valueOf(id));
		
		procedureType.setName(name);
		procedureType.setDescription(description);
		procedureType.setPrefix_id(Long.valueOf(prefix));
		
		// The type is active only when the posted value is exactly "Active"; any other value
		// switches it off.
		procedureType.setActive(active.equals("Active"));
		
		structureService.editProcedure(procedureType);
		
		return SUCCESS;
	}
	
	public String sortProcedure() {
		
		structureService.sortProcedure(sort);

		return SUCCESS;
	}
	
	/**
	 * jqGrid add/edit for procedure parameters, with structure_id as the procedure type. Adds
	 * always take the form's required flag.
	 */
	public String editProcedureName() {

		try {
			if(oper.equals("add")) {
				
				ProcedureName procedureName = new ProcedureName();

				procedureName.setName(name);
				procedureName.setScript(script);
				procedureName.setNote(note);
				procedureName.setView_id(viewid);
				
				procedureName.setActiontype_id(structure_id);
				
				procedureName.setRequired(required.equals(Constants.Yes));
				
				row_id = structureService.addProcedureName(procedureName);
			}

			else if(oper.equals("edit")) {
				
				ProcedureName procedureName = structureService.find("from ProcedureName where actionname_id=" + Long.valueOf(id));

				// A read-only parameter keeps its definition: only its note column is updated
				// directly, and the name, script, view, required and active values are ignored.
				if(procedureName.isReadonly()) structureService.update("CCT_ActionName","note",note,"actionname_id",Long.valueOf(id));
				else {
					procedureName.setName(name);
					procedureName.setScript(script);
					procedureName.setNote(note);
					procedureName.setView_id(viewid);
					
					procedureName.setRequired(required.equals(Constants.Yes));
					
					procedureName.setActive(active.equals(Constants.Yes));
					
					structureService.editProcedureName(procedureName);
				}
			}
			
		} catch(Exception e) {
			message = e.getMessage();
		}

		return SUCCESS;
	}
	
	public String sortProcedureName() {
		
		structureService.sortProcedureName(sort);

		return SUCCESS;
	}
	
	/**
	 * On add, the incoming row_id is used as the new note type's parent before being replaced by
	 * the new id. Deletion only switches off a note type that is still active.
	 */
	public String editNoteTypeRND() {

		try {
			if(oper.equals("add")) {
				
				NoteType noteType = new NoteType();

				noteType.setName(name);
				noteType.setParent_id(row_id);
				
				row_id = structureService.addNoteType(noteType,getUser().getUser_id());
			}

			else if(oper.equals("edit")) {
				
				NoteType noteType = structureService.getEntityManager().find(NoteType.class,Long.valueOf(id));

				noteType.setName(name);
				
				structureService.editNoteType(noteType);

				row_id = Long.valueOf(id);
			}

			else if(oper.equals("del")) {
				
				NoteType noteType = structureService.getEntityManager().find(NoteType.class,Long.valueOf(id));
				
				if(noteType.getAction_off_id() == null) structureService.supressNoteType(noteType,getUser().getUser_id());
				
				row_id = Long.valueOf(id);
			}
			
		} catch(Exception e) {
			message = e.getMessage();
		}

		return SUCCESS;
	}
	
	/**
	 * Lists the structure ids under the current site through active type-5 action-log rows.
	 */
	public String checkFreezers() {

		infoList = new ArrayList<GridInfo>();

		structureService.gridInfo("select al5.structure_id as node from USE_ActionLog al5 where " +
				"al5.parent_id=" + getResearchId() + " and " +
				"al5.actiontype_id=5 and al5.active=true",infoList);

		return SUCCESS;
	}
	
	/**
	 * The signed-in user's active sites that are themselves active, each with its number of active
	 * member links.
	 */
	public String siteParameters() {

		gridRows = new GridRows();
		
		infoList = new ArrayList<GridInfo>();
		
		structureService.gridInfo("select di.division_id,di.name as name,di.description, " +
				"(select count(ucd.division_id) from USE_UserCategoryDivision ucd where ucd.division_id=di.division_id and " +
				"ucd.action_off_id is null) as accounts from " +
				"USE_UserCategoryDivision ucd,USE_Division di where ucd.user_id=" + getUser().getUser_id() + " and ucd.action_off_id is null " +
				"and di.division_id=ucd.division_id and di.action_off_id is null " +
				"order by di.name",infoList);
		
		gridRows.setPage(1L);
		
		gridRows.setTotal(1L);
		
		gridRows.setRows(infoList);
		
		gridRows.setRecords(infoList.size());

		return SUCCESS;
	}
	
	/**
	 * Top-level locations of site_id. The third column is the structure id of an open type-43 row
	 * for user_id, or 0 when there is none. denyLevelAccess consumes the ticked boxes.
	 */
	public String topLevels() {
		
		infoList = new ArrayList<GridInfo>();
		
		structureService.gridInfo("select vv1.parent_id as id,vv1.value as title," +
				"coalesce(al43.structure_id,0) from USE_ActionLog al5 " +
				"left join USE_ActionLog al43 on al43.structure_id=al5.structure_id and al43.parent_id=" + user_id + " " +
				"and al43.actiontype_id=43 and al43.action_off_id is null," +
				"V_Value vv1 " +
				"where al5.parent_id=" + site_id + " and " +
				"al5.actiontype_id=5 and al5.active=true and " + 
				"al5.structure_id=vv1.parent_id and vv1.columnstyle_id=11 " +
				"order by vv1.value",infoList);

		return SUCCESS;
	}
	
	public String denyLevelAccess() {
		
		uploadInfo = new UploadInfo();
		
		try {
			List<NameValue> values = new ArrayList<NameValue>();
			
			// Values are gathered from request parameters prefixed "level_".
			makeValuesMap(values,"level_");
			
			structureService.denyLevelAccess(user_id,site_id,values,getUser());

		} catch (Exception e) {
			uploadInfo.setCode(e.getMessage());
		}
		
		return SUCCESS;
	}
	
	/**
	 * Merges the samples already selected in the session (or an empty map) with those ticked under
	 * "value_add_", then moves them to user_id.
	 */
	public String transferOwnership() {
		
		uploadInfo = new UploadInfo();
		
		Map<Long,Long> values = getSelectedSamples();
		if(values == null) values = new TreeMap<Long,Long>();
		
		makeValuesSelected(values,"value_add_");
		
		try {
			structureService.transferOwnership(user_id,values,getUser());
			
		} catch (Exception e) {
			uploadInfo.setCode(e.getMessage());
		}

		return SUCCESS;
	}
	
	public String transferBatchOwnership() {
		
		uploadInfo = new UploadInfo();
		
		try {
			structureService.transferBatchOwnership(user_id,batch_id,getUser());
		
		} catch (Exception e) {
			uploadInfo.setCode(e.getMessage());
		}

		return SUCCESS;
	}
	
	/**
	 * Moves what old_id owns on site_id to user_id.
	 */
	public String transferuUserOwnership() {
		
		uploadInfo = new UploadInfo();
		
		try {
			structureService.transferuUserOwnership(user_id,site_id,old_id,getUser());
		
		} catch (Exception e) {
			uploadInfo.setCode(e.getMessage());
		}

		return SUCCESS;
	}
	
	/**
	 * All active users by screen name, as a single page.
	 */
	public String userParameters() {

		gridRows = new GridRows();
		
		infoList = new ArrayList<GridInfo>();
		
		structureService.gridInfo("select us.user_id, us.screenname, us.email, us.phone, us.location from " +
				"USE_User us where us.action_off_id is null order by us.screenname",infoList);
		
		gridRows.setPage(1L);
		
		gridRows.setTotal(1L);
		
		gridRows.setRows(infoList);
		
		gridRows.setRecords(infoList.size());

		return SUCCESS;
	}
	
	// Grid Parameters
	
	public String sidx = "item_id";
	/**
	 * Default sort settings used when jqGrid sends no sidx or sord.
	 */
	public String sord = "asc";
	public GridRows gridRows;
	public JqGrid jqGrid;
	
	/**
	 * oper is the jqGrid edit operation ("add", "edit" or "del") and id is the row key, parsed as
	 * a Long where needed.
	 */
	public String oper;
	public String id;
	public String name;
	public String screenname;
	
	/**
	 * category and division are Long ids posted with the user-project form.
	 */
	public Long category;
	public Long division;
	
	public String preset;
	public String email;
	public String phone;
	public String location;
	public String password1;
	public String password2;
	
	public String prefix;
	public String description;
	public Long start;
	public String postfix;
	public String required;
	public String active;
	
	public String script;
	public String note;
		
	/**
	 * row_id is both an input (the target user or parent) and the output (new id or count) of
	 * several handlers. viewid defaults to 0 when the form sends none.
	 */
	public Long row_id = 0L,  viewid = 0L;
	
	public Long structure_id;
	
	public List<Long> sort;
	
	public List<Category> categories;
	public List<Division> divisions;
	public List<Level> levels;
	
	/**
	 * account_id is an input filter for some handlers and the output answer for findUser and
	 * allowedUsers.
	 */
	public Long account_id;
	
	public Long division_id;
	public Long category_id;
	public List<GridInfo> infoList;
	public Relation relation;
	public UploadInfo uploadInfo;
	
	/**
	 * Every procedure type in position order, read lazily by the view.
	 */
	public List<ProcedureType> getProcedureTypes() {
		return structureService.get("from ProcedureType order by position");
	}
	
	public List<Prefix> getPrefixes() {
		
		List<Prefix> prefixes = new ArrayList<Prefix>();
		
		setPrefixes(prefixes,"select * from V_Prefixes where isactive='1' order by prefix");
		
		return prefixes;
	}
	
	/**
	 * Fills prefixes from the query and returns the same list, or null when the query gave no
	 * result set or reading failed. Rows read before a failure stay in the list.
	 */
	private List<Prefix> setPrefixes(List<Prefix> prefixes,String query) {
		
		ResultSet rs = structureService.query(query);
		
		if(rs == null) return null;
		
		try {
			while(rs.next()) {
				Prefix prefix = new Prefix();
				
				prefix.setPrefix_id(rs.getLong("prefix_id"));
				prefix.setPrefix(rs.getString("prefix"));
				prefix.setDescription(rs.getString("description"));
				prefix.setStart(rs.getLong("start"));
				prefix.setPostfix(rs.getString("postfix"));
				
				// isactive "1" maps to Yes; any other value maps to No.
				prefix.setActive(rs.getString("isactive").equals("1") ? Constants.Yes : Constants.No);

				prefixes.add(prefix);
			}
			
			return prefixes;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}
	
	/**
	 * alert_type 0 means nothing to add. Type 1 is date-based (date and time joined by a space);
	 * any other type uses alert_count. The new notification id is returned in row_id.
	 */
	public String addNotification() {
		
		if(alert_type != 0) {
			Notification notification = new Notification();
			
			notification.setName(alert_name);
			notification.setNotification(alert_note);
			
			if(alert_type == 1) notification.setActiondate(alert_date + " " + alert_time);
			else notification.setCount(alert_count);
			
			// alert_private is 1 for private; any other value makes it public.
			notification.setIsprivate(alert_private == 1);
			
			notification.setDivision_id(getResearchId());
			notification.setType_id(1L);
			
			row_id = structureService.addNotification(getResearchId(),notification,getUser());
		}
		
		return SUCCESS;
	}
	
	/**
	 * alert_id 0 skips the edit. The history copy is made before the fields change. The type is
	 * not changed, only which field is filled.
	 */
	public String editNotification() {
		
		if(alert_id != 0) {
			
			Notification notification = structureService.getEntityManager().find(Notification.class, alert_id);
			
			HNotification hnotification = new HNotification(notification);
			
			notification.setName(alert_name);
			notification.setNotification(alert_note);
			
			if(alert_type == 1) notification.setActiondate(alert_date + " " + alert_time);
			else notification.setCount(alert_count);

			notification.setIsprivate(alert_private == 1);
			
			structureService.editNotification(notification,hnotification,getUser());
			
		}
		
		return SUCCESS;
	}
	
	/**
	 * An unknown alert_id finds no notification and returns with no code set. Errors from stopping
	 * are reported in uploadInfo.
	 */
	public String stopNotification() {
		
		uploadInfo = new UploadInfo();

		Notification notification = structureService.getEntityManager().find(Notification.class, alert_id);

		if(notification != null) {
			
			try {
				structureService.stopNotification(notification,getUser());
			} catch (Exception e) {
				uploadInfo.setCode(e.getMessage());
			}
		}

		return SUCCESS;
	}
	
	/**
	 * Name and note are cut to BASIC_VARCHAR_LONG_LENGTH before storing. The notification is
	 * date-based, type 2, and attached to box_id with action type 40.
	 */
	public String boxNotification() {
		
		uploadInfo = new UploadInfo();

		Notification notification = new Notification();

		alert_name = Util.setStringLength(alert_name,Constants.BASIC_VARCHAR_LONG_LENGTH);
		notification.setName(alert_name);

		alert_note = Util.setStringLength(alert_note,Constants.BASIC_VARCHAR_LONG_LENGTH);
		notification.setNotification(alert_note);

		notification.setActiondate(alert_date + " " + alert_time);

		notification.setIsprivate(alert_private == 1);

		notification.setDivision_id(getResearchId());
		notification.setType_id(2L);
		
		try {
			structureService.setNotification(box_id,notification,40L,getUser());
		} catch (Exception e) {
			uploadInfo.setCode(e.getMessage());
		}

		return SUCCESS;
	}
	
	/**
	 * Count-based type-3 alert attached to batch_id with action type 41.
	 */
	public String setBatchAlert() {
		
		uploadInfo = new UploadInfo();

		Notification notification = new Notification();

		alert_name = Util.setStringLength(alert_name,Constants.BASIC_VARCHAR_LONG_LENGTH);
		notification.setName(alert_name);

		alert_note = Util.setStringLength(alert_note,Constants.BASIC_VARCHAR_LONG_LENGTH);
		notification.setNotification(alert_note);
		
		notification.setCount(alert_count);

		notification.setIsprivate(alert_private == 1);

		notification.setDivision_id(getResearchId());
		notification.setType_id(3L);

		try {
			structureService.setAlert(batch_id,notification,41L,getUser());
		} catch (Exception e) {
			uploadInfo.setCode(e.getMessage());
		}
		
		return SUCCESS;
	}
	
	/**
	 * Date-based type-3 notification attached to batch_id with action type 42, in the same form as
	 * setBatchAlert.
	 */
	public String setBatchNotification() {
		
		uploadInfo = new UploadInfo();
		
		Notification notification = new Notification();
		
		alert_name = Util.setStringLength(alert_name,Constants.BASIC_VARCHAR_LONG_LENGTH);
		notification.setName(alert_name);
			
		alert_note = Util.setStringLength(alert_note,Constants.BASIC_VARCHAR_LONG_LENGTH);
		notification.setNotification(alert_note);
			
		notification.setActiondate(alert_date + " " + alert_time);
		
		notification.setIsprivate(alert_private == 1);
		
		notification.setDivision_id(getResearchId());
		notification.setType_id(3L);
			
		try {
			structureService.setAlert(batch_id,notification,42L,getUser());
		} catch (Exception e) {
			uploadInfo.setCode(e.getMessage());
		}

		return SUCCESS;
	}
	
	/**
	 * Defaults of 0 let the handlers test for a missing parameter without a null check.
	 */
	public Long 
	
	batch_id = 0L,
	box_id = 0L,
	alert_id = 0L;
	
	public String alert_name = "";
	public String alert_note = "";
	
	public String alert_date = "";
	public String alert_time = "";
	
	/**
	 * alert_type selects date (1) or count (other) handling; alert_private is 1 for a private
	 * alert.
	 */
	public Long

	alert_count = 0L,
	alert_private = 0L,
	alert_type = 0L,
	container_dnd = 0L;
	
	public Long user_id;
	public Long old_id;

	public Long site_id;
	
	public List<Search> reportusers;
	public Long reportuser;
	
	public List<TypeName> typenames;
	
	/**
	 * Holds the number of empty root locations after getRootLocation or setRootLocation.
	 */
	public int emptyRootLocations;
	
	/**
	 * Set by the framework through setStructureService before any handler runs; every data access
	 * in this class goes through it.
	 */
	private StructureInterface structureService;
	
	/**
	 * Runs the root-location update and then re-reads the list so the count reflects the change.
	 */
	public String setRootLocation() {
		
		structureService.setRootLocation();
		emptyRootLocations = structureService.getRootLocation().size();
		
		return SUCCESS;
	}
	
	public String getRootLocation() {
		
		emptyRootLocations = structureService.getRootLocation().size();
		
		return SUCCESS;
	}

	public StructureInterface getStructureService() {
		return structureService;
	}

	public void setStructureService(StructureInterface structureService) {
		this.structureService = structureService;
	}

}
