/*
 * Exercises the administration actions (sites, users and categories, top-level access, ownership
 * transfer, barcode prefixes, procedures, note types, notifications, lookups and root links) as
 * the logged-in administrator. setUp takes a prefix for every name made in the run and records the
 * administrator's preset site, which tearDown restores. Many tests insert raw rows with SQL
 * through n(), which returns the first column as a long, and link them through USE_ActionLog rows
 * whose actiontype_id chooses the kind of link. clear() empties the entity manager of the current
 * transaction, so that actions run after direct SQL updates read the changed rows.
 */
package com.talnoro.use.action;

import com.talnoro.base.ActionTestCase;
import com.talnoro.jqGrid.GridInfo;
import com.talnoro.use.model.Division;
import com.opensymphony.xwork2.ActionProxy;

/**
 * The administration jobs through struts.xml and Spring. Every name made here starts with a prefix of its own;
 * tearDown suppresses the users and sites so made, closes their links and gives the administrator back his preset site.
 */
public class AdministrationTest extends ActionTestCase {

	/**
	 * Per-run name prefix that tearDown uses in its like patterns.
	 */
	private String u;
	private Object preset;

	@Override
	protected void setUp() throws Exception {
		super.setUp();
		// nanoTime in base 36 gives a short prefix that differs between runs.
		u = "adm" + Long.toString(System.nanoTime(), 36);
		// Read before login: the division flagged as the administrator's preset, kept as returned
		// for tearDown to restore.
		preset = value("select division_id from USE_UserCategoryDivision where user_id=1 and preset and action_off_id is null");
		assertEquals("success", login());
	}

	@Override
	protected void tearDown() throws Exception {
		// Users go first, then their links by user and the links of the made sites, then the
		// sites; action_off_id=1 marks each row as switched off.
		update("update USE_User set action_off_id=1 where name like '" + u + "%' and action_off_id is null");
		update("update USE_UserCategoryDivision set action_off_id=1 where action_off_id is null and user_id in "
				+ "(select user_id from USE_User where name like '" + u + "%')");
		update("update USE_UserCategoryDivision set action_off_id=1 where action_off_id is null and division_id in "
				+ "(select division_id from USE_Division where name like '" + u + "%')");
		update("update USE_Division set action_off_id=1 where name like '" + u + "%' and action_off_id is null");
		// Sets preset to true only on the link to the remembered division and false on the
		// administrator's others.
		update("update USE_UserCategoryDivision set preset=(division_id=" + preset + ") where user_id=1 and action_off_id is null");
		// Procedures made by the test are deactivated, since they cannot be switched off through
		// action_off_id.
		update("update CCT_ActionType set active=false where name like '" + u + "%'");
		super.tearDown();
	}

	private Administration act(String uri, String... params) throws Exception {
		// Casts whatever action the harness ran to Administration, so each uri used here must map
		// to that class.
		return action(uri, params);
	}

	/** Posts the ids as the repeated parameter sort. */
	private void sort(String uri, String... ids) throws Exception {
		ActionProxy proxy = proxy(uri);
		// Puts a String array straight into the parameter map, so sort arrives as repeated values
		// in the given order.
		proxy.getInvocation().getInvocationContext().getParameters().put("sort", ids);
		assertEquals("success", proxy.execute());
	}

	/** Forgets the entities read so far, as a new request would. */
	private void clear() {
		javax.persistence.EntityManagerFactory emf = applicationContext.getBean(javax.persistence.EntityManagerFactory.class);
		((org.springframework.orm.jpa.EntityManagerHolder) org.springframework.transaction.support.TransactionSynchronizationManager.getResource(emf)).getEntityManager().clear();
	}

	private long n(String sql) throws Exception {
		// Throws NullPointerException when the query returns no value.
		return ((Number) value(sql)).longValue();
	}

	private String cells(Iterable<?> rows) {
		StringBuilder text = new StringBuilder();
		// Each row's cell list is rendered by its toString, with brackets and ", " separators, one
		// row per line; tests search this text.
		for (Object row : rows) text.append(((GridInfo) row).getCell()).append('\n');
		return text.toString();
	}

	private long activeUsers() throws Exception {
		return n("select count(*) from USE_User where action_off_id is null");
	}

	private long site(String name) throws Exception {
		// Returns the new site's division id as row_id.
		return act("/editProject", "oper", "add", "name", u + name, "description", "test").row_id;
	}

	private long user(String name) throws Exception {
		return act("/editUser", "oper", "add", "name", u + name, "screenname", u + name, "email", "e", "password1", "pw").row_id;
	}

	/** A top-level container of a site, named through column style 11. */
	private long topLevel(long site, String name) throws Exception {
		// A structure of type 2 in the site, with parent_id 4.
		long id = n("insert into USE_Structure (action_id, structuretype_id, division_id, parent_id) values (1, 2, " + site + ", 4) returning structure_id");
		// Action type 5 links the structure under the site.
		update("insert into USE_ActionLog (structure_id, parent_id, actiontype_id, action_id) values (" + id + ", " + site + ", 5, 1)");
		long value = n("insert into USE_ColumnValue (columnstyle_id, value) values (11, '" + name + "') returning columnvalue_id");
		// The name is stored as a column value of style 11 and linked to the structure with action
		// type 4.
		update("insert into USE_ActionLog (structure_id, parent_id, actiontype_id, action_id) values (" + value + ", " + id + ", 4, 1)");
		return id;
	}

	public void testShellAndAdminPagesShowTheSiteAndKeepTheMenuPage() throws Exception {
		ActionProxy concept = proxy("/concept");
		assertEquals("success", concept.execute());
		assertEquals("/WEB-INF/pages/concept.jsp", response.getForwardedUrl());
		assertEquals("admin", ((Concept) concept.getAction()).getConcept_name());
		// menuPage is posted once; the later /administration call returns 7, so the menu page is
		// kept across requests.
		Administration admin = act("/admin", "menuPage", "7");
		assertEquals("/WEB-INF/pages/admin.jsp", response.getForwardedUrl());
		assertFalse(admin.getSiteName().isEmpty());
		assertTrue(admin.getDaysLeft() > 0 && admin.getDaysLeft() <= 60);
		assertEquals(7L, act("/administration").getMenuPage().longValue());
		assertFalse(admin.getProcedureTypes().isEmpty());
	}

	public void testChooseMySite() throws Exception {
		long site = site("S");
		assertTrue(cells(act("/sites").infoList).contains(u + "S"));
		assertTrue(cells(act("/availableProjects", "id", "1").infoList).contains(u + "S"));
		assertEquals("", act("/selectSite", "division_id", "" + site).uploadInfo.getCode());
		// selectSite puts the chosen Division into the session under research.
		assertEquals(site, ((Division) request.getSession().getAttribute("research")).getDivision_id().longValue());
		assertEquals(u + "S", act("/currentSite").name);
		assertEquals(1L, act("/currentCategory").category_id.longValue());
		// The selected site is left out of the open-project list.
		assertFalse(cells(act("/openProject").infoList).contains(u + "S"));
		// Switches back to the preset site so the later listings run as the administrator normally
		// does.
		act("/setDivision", "id", "" + preset);
		assertEquals(((Number) preset).longValue(), ((Division) request.getSession().getAttribute("research")).getDivision_id().longValue());
		assertTrue(cells(act("/navigationDivisions", "sidx", "division_id").gridRows.getRows()).contains(u + "S, test, Administrator, Administrator"));
		assertTrue(cells(act("/siteParameters").gridRows.getRows()).contains("[" + site + ", " + u + "S, test, 1]"));
	}

	public void testUsersUpToFiveActiveThenRefused() throws Exception {
		long first = act("/editUserProject", "oper", "add", "name", u + "a", "screenname", "A", "email", "e", "password1", "pw",
				"division", "" + preset, "category", "2").row_id;
		assertTrue(first > 0);
		while (activeUsers() < 5) assertTrue(user("b" + activeUsers()) > 0);
		// At five active users no more accounts are allowed, so allowedUsers returns 0.
		assertEquals(0L, act("/allowedUsers").account_id.longValue());
		assertEquals(0L, user("refused"));
		// Both add actions return row_id 0 at the cap, and the count stays at five.
		assertEquals(0L, act("/editUserProject", "oper", "add", "name", u + "refused", "password1", "pw", "division", "" + preset, "category", "2").row_id.longValue());
		assertEquals(5, activeUsers());

		act("/editUser", "oper", "edit", "id", "" + first, "name", u + "a", "screenname", "Renamed", "email", "e");
		assertEquals("Renamed", value("select screenname from USE_User where user_id=" + first));
		// The edit stores the old screen name in USE_HUser.
		assertEquals(1L, n("select count(*) from USE_HUser where user_id=" + first + " and screenname='A'"));
		act("/editPassword", "id", "" + first, "password1", "new");
		// structure_id 0 means a new user: a taken name returns its owner's id, and the user's own
		// id as structure_id returns 0.
		assertEquals(first, act("/findUser", "name", u + "a", "structure_id", "0").account_id.longValue());
		assertEquals(0L, act("/findUser", "name", u + "a", "structure_id", "" + first).account_id.longValue());
		assertEquals(0L, act("/findUser", "name", u + "free", "structure_id", "0").account_id.longValue());

		act("/editUser", "oper", "del", "id", "" + first);
		// Deleting the user frees one slot.
		assertEquals(1L, act("/allowedUsers").account_id.longValue());
		assertEquals(1, act("/userHistory", "account_id", "" + first).infoList.size());
		assertTrue(cells(act("/manageUsers", "page", "1", "rows", "50").gridRows.getRows()).contains("[" + first + ", " + u + "a, Renamed, e, null, null, 1, "));
		assertTrue(cells(act("/manageUsers", "page", "1", "rows", "50").gridRows.getRows()).contains(", No]"));
		assertTrue(cells(act("/manageProject", "sidx", "user_id").gridRows.getRows()).contains(u + "a"));
		assertEquals(activeUsers(), act("/userParameters").gridRows.getRecords());
		assertEquals(activeUsers(), act("/json/users").gridRows.getRecords());
		assertEquals(1, act("/personalInformation").infoList.size());
		assertFalse(act("/logged", "account_id", "1").infoList.isEmpty());
	}

	public void testUserWithSiteLogsInButEmptyLoginIsRefused() throws Exception {
		// Skipped at the five-user cap, since the test must add a user.
		if (activeUsers() >= 5) return;
		long before = activeUsers();
		// An add without a name returns row_id 0 and adds nobody.
		assertEquals(0L, act("/editUser", "oper", "add", "screenname", "nameless", "password1", "pw").row_id.longValue());
		assertEquals(before, activeUsers());
		act("/editUserProject", "oper", "add", "name", u + "c", "screenname", "C", "password1", "pw", "division", "" + preset, "category", "2");
		// The new user, linked to the preset site, can log in through /ccl.
		assertEquals("success", run("/ccl", "username", u + "c", "password", "pw"));
	}

	public void testSitesAddEditSuppress() throws Exception {
		long site = site("T");
		// A new site is created with two FWA_Reason rows and an administrator link of category 1.
		assertEquals(2L, n("select count(*) from FWA_Reason where division_id=" + site));
		assertEquals(1L, n("select category_id from USE_UserCategoryDivision where user_id=1 and division_id=" + site));
		assertEquals(site, act("/findSite", "name", u + "T", "structure_id", "0").division_id.longValue());
		// Passing the site's own id, as when editing, makes its own name count as free.
		assertEquals(0L, act("/findSite", "name", u + "T", "structure_id", "" + site).division_id.longValue());
		act("/editProject", "oper", "edit", "id", "" + site, "name", u + "T2", "description", "d");
		// The rename keeps the old name in USE_HDivision.
		assertEquals(1L, n("select count(*) from USE_HDivision where division_id=" + site + " and name='" + u + "T'"));
		act("/editProject", "oper", "del", "id", "" + site);
		assertEquals(1, act("/siteHistory", "division_id", "" + site).infoList.size());
		assertTrue(cells(act("/manageProjects", "sidx", "division_id").gridRows.getRows()).contains(u + "T2, d, 1, Administrator"));
		assertTrue(cells(act("/listProjects", "id", "1", "sidx", "division_id", "rows", "50").gridRows.getRows()).contains(u + "T2, d, No, Administrator"));
		assertTrue(cells(act("/listDivisions", "account_id", "1", "sidx", "division_id").gridRows.getRows()).contains(u + "T2"));
		// After deletion, the site no longer appears among the divisions.
		assertTrue(act("/divisions").divisions.stream().noneMatch(d -> d.getDivision_id() == site));
	}

	public void testSiteMembersAndCategories() throws Exception {
		// Skipped at the five-user cap, since the test adds a user.
		if (activeUsers() >= 5) return;
		long site = site("M"), user = user("m");
		assertTrue(cells(act("/manageDivisionUser", "division_id", "" + site, "sidx", "user_id").gridRows.getRows()).contains("[" + user + ","));
		// The jqg_manageUsers_<id> parameter set to "on" selects that user for the site.
		act("/addDivisionUser", "division_id", "" + site, "category_id", "2", "jqg_manageUsers_" + user, "on");
		assertTrue(cells(act("/listDivisionUser", "division_id", "" + site, "sidx", "user_id").gridRows.getRows()).contains(u + "m, e, , , User"));
		assertEquals(2L, act("/listUsers", "division_id", "" + site, "sidx", "user_id").gridRows.getRecords());
		// Setting category 1 for the user on the site makes that link the user's preset.
		assertEquals(2L, act("/setCategoryDivision", "division_id", "" + site, "id", "" + user, "category", "1").row_id.longValue());
		assertTrue(n("select count(*) from USE_UserCategoryDivision where user_id=" + user + " and preset and category_id=1 and action_off_id is null") == 1);
		act("/division", "id", "" + site, "row_id", "" + user);
		// Category 0 is refused and returns row_id 0.
		assertEquals(0L, act("/setCategoryUser", "id", "" + site, "account_id", "" + user, "category", "0").row_id.longValue());
		act("/addDivisionUser", "division_id", "" + site, "category_id", "2", "jqg_manageUsers_" + user, "on");
		act("/disconnectDivisionUser", "division_id", "" + site, "jqg_manageUsers_" + user, "on");
		// Disconnecting leaves only the administrator as member.
		assertEquals(1L, act("/listDivisionUser", "division_id", "" + site, "sidx", "user_id").gridRows.getRecords());
		assertEquals(n("select count(*) from USE_Category"), act("/categories").categories.size());
	}

	public void testDenyAndAllowTopLevels() throws Exception {
		long site = site("L"), top = topLevel(site, u + "freezer");
		// A fresh top level lists as allowed, with 0 in the last field.
		assertTrue(cells(act("/topLevels", "user_id", "1", "site_id", "" + site).infoList).contains("[" + top + ", " + u + "freezer, 0]"));
		// level_<id> set to 1 denies access; the row then ends with the top level's id.
		act("/denyLevelAccess", "user_id", "1", "site_id", "" + site, "level_" + top, "1");
		assertTrue(cells(act("/topLevels", "user_id", "1", "site_id", "" + site).infoList).contains(", " + top + "]"));
		assertTrue(cells(act("/listDivisions", "account_id", "1", "sidx", "division_id").gridRows.getRows()).contains(u + "L, test, Administrator, 1, 1, 0"));
		act("/selectSite", "division_id", "" + site);
		// With the only top level denied, the site has no locations for the administrator.
		assertTrue(act("/locationsId").categories.isEmpty());
		assertEquals(1, act("/checkFreezers").infoList.size());
		// Posting no level parameters lifts the denial, and the location is listed again.
		act("/denyLevelAccess", "user_id", "1", "site_id", "" + site);
		assertEquals(1, act("/locations").categories.size());
	}

	public void testTransferOwnership() throws Exception {
		// An action owned by user 0 gives the samples a starting owner other than the
		// administrator.
		long site = site("O"), action = n("insert into USE_Action (user_id) values (0) returning action_id");
		long type = n("insert into USE_Structure (action_id, structuretype_id, division_id, parent_id) values (1, 1, " + site + ", 0) returning structure_id");
		// The type structure is placed in structure group 12.
		update("insert into USE_StructureGroup (structure_id, structuregroupname_id) values (" + type + ", 12)");
		String sample = "insert into USE_Structure (action_id, structuretype_id, division_id, parent_id) values (" + action + ", 2, " + site + ", " + type + ") returning structure_id";
		long a = n(sample), b = n(sample), c = n(sample);
		long batch = n("insert into FWA_Batch (action_id, batch, division_id) values (" + action + ", '" + u + "', " + site + ") returning batch_id");
		// Action type 21 links sample b to the batch, so the batch transfer moves only b.
		update("insert into USE_ActionLog (structure_id, parent_id, actiontype_id, action_id) values (" + b + ", " + batch + ", 21, 1)");
		String owner = "select an.user_id from USE_Structure st join USE_Action an on an.action_id=st.action_id where st.structure_id=";

		// value_add_<id> selects single samples; only a changes owner.
		act("/transferOwnership", "user_id", "1", "value_add_" + a, "" + a);
		assertEquals(1L, n(owner + a));
		assertEquals(0L, n(owner + b));
		act("/transferBatchOwnership", "user_id", "1", "batch_id", "" + batch);
		assertEquals(1L, n(owner + b));
		assertEquals(1L, n("select an.user_id from FWA_Batch ba join USE_Action an on an.action_id=ba.action_id where batch_id=" + batch));
		// Moves everything that old user 0 still owns in the site, which leaves only c.
		assertEquals("", act("/transferuUserOwnership", "user_id", "1", "site_id", "" + site, "old_id", "0").uploadInfo.getCode());
		assertEquals(1L, n(owner + c));
		// Each of the three transfers wrote one log row of type 44.
		assertEquals(3L, n("select count(*) from USE_ActionLog where actiontype_id=44 and structure_id in (" + a + "," + b + "," + c + ")"));
		assertFalse(act("/activeUsers").infoList.isEmpty());
		assertEquals(1, act("/activeSiteUsers", "site_id", "" + site).infoList.size());
	}

	public void testBarcodePrefixes() throws Exception {
		long id = act("/editPrefix", "oper", "add", "prefix", u, "description", "d", "start", "7", "postfix", "-", "active", "Yes").row_id;
		// The import page points its grid at the prefixes JSON.
		assertTrue(act("/importPrefixes").jqGrid.getGrid().getUrl().equals("json/prefixes"));
		act("/editPrefix", "oper", "edit", "id", "" + id, "prefix", u, "description", "d", "start", "9", "postfix", "-", "active", "Yes");
		assertTrue(act("/json/prefixes").gridRows.getRows().stream().anyMatch(p -> ((com.talnoro.use.mapping.Prefix) p).getStart() == 9 && u.equals(((com.talnoro.use.mapping.Prefix) p).getPrefix())));
		assertTrue(act("/admin").getPrefixes().stream().anyMatch(p -> p.getPrefix_id() == id));
		act("/editPrefix", "oper", "edit", "id", "" + id, "prefix", u, "description", "d", "start", "9", "postfix", "-", "active", "No");
		// Setting active to No drops the prefix from the admin page's list.
		assertTrue(act("/admin").getPrefixes().stream().noneMatch(p -> p.getPrefix_id() == id));
	}

	public void testProceduresAndTheirParameters() throws Exception {
		long max = n("select max(position) from CCT_ActionType");
		act("/addProcedure", "name", u, "description", "d", "prefix", "0");
		long type = n("select actiontype_id from CCT_ActionType where name='" + u + "'");
		// A new procedure is placed after the highest existing position.
		assertEquals(max + 1, n("select position from CCT_ActionType where actiontype_id=" + type));
		act("/setProcedure", "id", "" + type, "name", u, "description", "e", "prefix", "0", "active", "Inactive");
		assertEquals(false, value("select active from CCT_ActionType where actiontype_id=" + type));
		act("/setProcedure", "id", "" + type, "name", u, "description", "e", "prefix", "0", "active", "Active");
		assertEquals(true, value("select active from CCT_ActionType where actiontype_id=" + type));
		String others = (String) value("select string_agg(actiontype_id::text, ',' order by position, actiontype_id) from CCT_ActionType where actiontype_id<>" + type);
		// Posts every other id in its current order with the new type last.
		sort("/sortProcedure", (others + "," + type).split(","));
		// Positions follow the posted order from 1, so the last posted id takes the position equal
		// to the row count.
		assertEquals(n("select count(*) from CCT_ActionType"), n("select position from CCT_ActionType where actiontype_id=" + type));
		assertEquals("json/listProcedureNames?id=" + type, act("/importProcedure", "id", "" + type).jqGrid.getGrid().getUrl());
		long a = act("/editProcedureName", "structure_id", "" + type, "oper", "add", "name", "a", "script", "digits", "viewid", "1", "note", "", "required", "Yes").row_id;
		long b = act("/editProcedureName", "structure_id", "" + type, "oper", "add", "name", "b", "script", "text", "viewid", "2", "note", "", "required", "No").row_id;
		act("/editProcedureName", "structure_id", "" + type, "oper", "edit", "id", "" + a, "name", "a2", "script", "date", "viewid", "1", "note", "n", "required", "No", "active", "No");
		// Marks b read-only directly in SQL; clear() makes the next action read the flag.
		update("update CCT_ActionName set readonly=true where actionname_id=" + b);
		clear();
		// For the read-only b, only the note changes; name, script and active stay as before.
		act("/editProcedureName", "structure_id", "" + type, "oper", "edit", "id", "" + b, "name", "b2", "note", "only the note", "required", "No", "active", "No");
		// Puts b before a, as the listing then shows.
		sort("/sortProcedureName", "" + b, "" + a);
		clear();
		String rows = act("/json/listProcedureNames", "id", "" + type).gridRows.getRows().stream()
				.map(p -> { com.talnoro.cellculture.mapping.Parameter x = (com.talnoro.cellculture.mapping.Parameter) p;
					return x.getName() + "/" + x.getScript() + "/" + x.getNote() + "/" + x.getActive() + "/" + x.getReadonly(); })
				.reduce("", (x, y) -> x + y + ";");
		assertEquals("b/text/only the note/Yes/Yes;a2/date/n/No/No;", rows);
	}

	public void testNoteTypes() throws Exception {
		long parent = n("insert into USE_Structure (action_id, structuretype_id, parent_id) values (1, 2, 0) returning structure_id");
		long id = act("/editNoteTypeRND", "oper", "add", "name", u, "row_id", "" + parent).row_id;
		// row_id sets the note type's parent.
		assertEquals(parent, n("select parent_id from USE_NoteType where notetype_id=" + id));
		act("/editNoteTypeRND", "oper", "edit", "id", "" + id, "name", u + "2");
		act("/editNoteTypeRND", "oper", "del", "id", "" + id);
		long off = n("select action_off_id from USE_NoteType where notetype_id=" + id + " and name='" + u + "2'");
		// A second delete leaves action_off_id as it was after the first.
		act("/editNoteTypeRND", "oper", "del", "id", "" + id);
		assertEquals(off, n("select action_off_id from USE_NoteType where notetype_id=" + id));
	}

	public void testNotificationsAndAlerts() throws Exception {
		long site = site("N"), top = topLevel(site, u + "top");
		act("/selectSite", "division_id", "" + site);
		String notification = "select %s from USE_Notification where notification_id=";
		long date = act("/addNotification", "alert_type", "1", "alert_name", u, "alert_note", "n", "alert_date", "2030-01-02", "alert_time", "03:04").row_id;
		// A type 1 alert stores date and time as actiondate, is public unless alert_private is
		// posted, and belongs to the selected site.
		assertEquals("2030-01-02 03:04 false " + site, value(String.format(notification, "to_char(actiondate, 'YYYY-MM-DD HH24:MI')||' '||isprivate||' '||division_id") + date));
		long count = act("/addNotification", "alert_type", "2", "alert_name", u, "alert_count", "4", "alert_private", "1").row_id;
		assertEquals("4 true", value(String.format(notification, "count||' '||isprivate") + count));
		act("/editNotification", "alert_id", "" + date, "alert_type", "1", "alert_name", u + "e", "alert_note", "n", "alert_date", "2030-02-03", "alert_time", "04:05");
		// The edit keeps the old name in USE_HNotification.
		assertEquals(1L, n("select count(*) from USE_HNotification where notification_id=" + date + " and name='" + u + "'"));
		act("/stopNotification", "alert_id", "" + count);
		// Stopping sets action_off_id.
		assertNotNull(value(String.format(notification, "action_off_id") + count));

		long batch = n("insert into FWA_Batch (action_id, batch, division_id) values (1, '" + u + "', " + site + ") returning batch_id");
		String links = "select count(*) from USE_ActionLog where active and actiontype_id=%d and parent_id=%d";
		act("/boxNotification", "box_id", "" + top, "alert_name", u, "alert_date", "2030-01-01", "alert_time", "00:00");
		// Action type 40 links the box notification to the top level.
		assertEquals(1L, n(String.format(links, 40, top)));
		act("/setBatchAlert", "batch_id", "" + batch, "alert_name", u, "alert_count", "3");
		act("/setBatchAlert", "batch_id", "" + batch, "alert_name", u, "alert_count", "2");
		// A second batch alert replaces the first, so one open type 3 notification stays linked by
		// type 41.
		assertEquals(1L, n("select count(*) from USE_Notification where type_id=3 and action_off_id is null and notification_id in ("
				+ String.format(links, 41, batch).replace("count(*)", "structure_id") + ")"));
		assertEquals("", act("/setBatchNotification", "batch_id", "" + batch, "alert_name", u, "alert_date", "2030-01-01", "alert_time", "00:00").uploadInfo.getCode());
		// The batch notification is linked by type 42.
		assertEquals(1L, n(String.format(links, 42, batch)));

		// Raises the settings sequence to at least 200 before the two inserts.
		value("select setval('use_mailsettings_mailsettings_id_seq', greatest(200, (select last_value from use_mailsettings_mailsettings_id_seq)))");
		String mail = "insert into USE_MailSettings (action_id, hostname, mtpport, sender, structure_id, subject, to1, to2, to3, to4, to5, type_id, username) "
				+ "values (1, '', '', '', " + top + ", '', '', '', '', '', '', 1, '') returning mailsettings_id";
		n(mail);
		long last = n(mail);
		String rows = cells(act("/locationRequest", "sidx", "name", "rows", "20", "page", "1").gridRows.getRows());
		// Two settings rows on the same location give a single row, carrying the later id.
		assertTrue(rows, rows.startsWith("[" + top + ", " + u + "top, " + last + ", Administrator, ") && rows.split("\n").length == 1);
	}

	public void testLookUps() throws Exception {
		long site = site("K");
		act("/selectSite", "division_id", "" + site);
		assertTrue(act("/levels").levels.size() >= 3);
		assertEquals(1, act("/screenNames").categories.size());
		assertTrue(cells(act("/availableExperimentUsers").infoList).contains("[1, Administrator, "));
		ActionProxy analytics = proxy("/analytics");
		assertEquals("success", analytics.execute());
		assertEquals(1L, ((Administration) analytics.getAction()).reportuser.longValue());
		assertEquals("1", ((Administration) analytics.getAction()).reportusers.get(0).getId());

		long action = n("insert into USE_Action (user_id) values (0) returning action_id");
		long project = n("insert into USE_Structure (action_id, structuretype_id, division_id, parent_id) values (" + action + ", 2, " + site + ", 0) returning structure_id");
		// Users not yet on the project are listed, so the administrator appears until a level row
		// is added.
		assertTrue(cells(act("/manageProjectUsers", "structure_id", "" + project, "sidx", "user_id", "rows", "20", "page", "1").gridRows.getRows()).contains("[1, Administrator"));
		update("insert into RND_ProjectUserLevel (project_id, user_id, level_id, action_id) values (" + project + ", 1, 2, 1)");
		assertFalse(cells(act("/manageProjectUsers", "structure_id", "" + project, "sidx", "user_id", "rows", "20", "page", "1").gridRows.getRows()).contains("[1, Administrator"));
		assertTrue(cells(act("/listProjectUsers", "structure_id", "" + project, "sidx", "user_id", "rows", "20", "page", "1").gridRows.getRows())
				.contains("[1, Administrator, null, null, null, " + value("select name from RND_Level where level_id=2") + "]"));
		assertTrue(cells(act("/listUserProjects", "sidx", "user_id", "rows", "20", "page", "1").gridRows.getRows()).contains("[1, Administrator, null, null, null, Administrator]"));

		long experiment = n("insert into USE_Structure (action_id, structuretype_id, division_id, parent_id) values (1, 2, " + site + ", 0) returning structure_id");
		update("insert into USE_ActionLog (structure_id, parent_id, actiontype_id, action_id) values (" + experiment + ", " + project + ", 36, 1)");
		act("/setVisitedExperiment", "id", "" + experiment);
		// An experiment linked to a project by type 36 records the project as the visited parent.
		assertEquals(project, act("/getVisitedExperiment").relation.getParent_id().longValue());
		act("/setVisitedExperiment", "id", "" + project);
		// A structure without such a link gives parent 0.
		assertEquals(0L, act("/getVisitedExperiment").relation.getParent_id().longValue());
	}

	public void testRootLinksOfLocations() throws Exception {
		long site = site("R"), top = topLevel(site, u);
		String structure = "insert into USE_Structure (action_id, structuretype_id, division_id, parent_id) values (1, 2, " + site + ", 4) returning structure_id";
		long plate = n(structure), vial = n(structure);
		// Type 5 puts the plate under the top level, and type 8 puts the vial under the plate.
		update("insert into USE_ActionLog (structure_id, parent_id, actiontype_id, action_id) values (" + plate + ", " + top + ", 5, 1), (" + vial + ", " + plate + ", 8, 1)");
		assertTrue(act("/getRootLocation").emptyRootLocations >= 1);
		// After setRootLocation, no location is left without a root link.
		assertEquals(0, act("/setRootLocation").emptyRootLocations);
		// The vial's active type 34 link points to the top level it descends from.
		assertEquals(top, n("select parent_id from USE_ActionLog where actiontype_id=34 and active and structure_id=" + vial));
	}

	public void testRootLinkOfALocationWithoutPathAfterARootedOne() throws Exception {
		long site = site("P"), top = topLevel(site, u);
		String structure = "insert into USE_Structure (action_id, structuretype_id, division_id, parent_id) values (1, 2, " + site + ", 4) returning structure_id";
		// loose has no link of its own, so stray's chain ends outside the tree.
		long plate = n(structure), vial = n(structure), loose = n(structure), stray = n(structure);
		update("insert into USE_ActionLog (structure_id, parent_id, actiontype_id, action_id) values (" + plate + ", " + top + ", 5, 1), ("
				+ vial + ", " + plate + ", 8, 1), (" + stray + ", " + loose + ", 8, 1)");
		// One run has to root the vial and also handle stray after it.
		act("/setRootLocation");
		assertEquals(top, n("select parent_id from USE_ActionLog where actiontype_id=34 and active and structure_id=" + vial));
		assertEquals("a plate outside the tree gives no root", 0L, n("select parent_id from USE_ActionLog where actiontype_id=34 and active and structure_id=" + stray));
	}
}
