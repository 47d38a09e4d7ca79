/*
 * Exercises the cell-culture tracking actions end to end: setUp logs the administrator in, most
 * tests build a fresh lineage with passages(), then call actions through act, output or run and
 * check the Tracking action's fields or rows read back with SQL. The fields name, table, line,
 * cells, actions and flasks are filled by passages() and read by the checks after it. Rows a test
 * adds to shared tables such as CCT_ActionName, CCT_ActionType, USE_Notification or the
 * administrator's category are deleted, switched off or restored in finally blocks.
 */
package com.talnoro.cellculture.action;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.persistence.EntityManagerFactory;

import org.springframework.orm.jpa.EntityManagerHolder;
import org.springframework.transaction.support.TransactionSynchronizationManager;

import com.opensymphony.xwork2.ActionProxy;
import com.talnoro.base.ActionTestCase;
import com.talnoro.cellculture.mapping.NameValue;
import com.talnoro.cellculture.mapping.report.ActionInfo;
import com.talnoro.cellculture.mapping.report.LineInfo;
import com.talnoro.use.mapping.GattChart;

/**
 * The cell-culture jobs: each test makes its own cell line (a sample with a unique barcode) and records on it a thaw,
 * two splits and a freeze through the actions; rows are then found by the line's unique name.
 */
public class TrackingTest extends ActionTestCase {

	/**
	 * Set by passages() or by the test itself; every lookup by name below relies on it being new
	 * for each call.
	 */
	private String name;
	/**
	 * Structure ids of the table node and of the cell line created under it.
	 */
	private long table, line;
	/**
	 * cells holds passages P1 to P3, actions the thaw, both splits and the freeze in action_id
	 * order, flasks the thaw's A1 and A2.
	 */
	private long[] cells, actions, flasks;

	@Override
	protected void setUp() throws Exception {
		super.setUp();
		// Every test starts logged in, so the session already holds the administrator before any
		// tracking action runs.
		assertEquals("success", login());
	}

	/**
	 * Reads the first column of the first row as a number; a query with no row makes value return
	 * null, and the cast then throws NullPointerException.
	 */
	private long id(String sql) throws Exception {
		return ((Number) value(sql)).longValue();
	}

	/**
	 * Prefixes "select count(*) from ", so sql is a table name optionally followed by a where
	 * clause, e.g. count("CCT_Action").
	 */
	private long count(String sql) throws Exception {
		return id("select count(*) from " + sql);
	}

	/** Links a new column value of style cs to the structure row. */
	private void columnValue(long row, long cs, String v) throws Exception {
		// Inserts the value, then links it to row through an action-log entry of type 4 by action
		// 1; v is put between single quotes as is, so it must not contain one.
		long cv = id("insert into USE_ColumnValue (value, columnstyle_id) values ('" + v + "', " + cs + ") returning columnvalue_id");
		update("insert into USE_ActionLog (structure_id, parent_id, actiontype_id, action_id) values (" + cv + ", " + row + ", 4, 1)");
	}

	/**
	 * Builds the proxy from the plain name, value pairs, then, when multi is given, puts values as
	 * the whole array for that parameter in the invocation's parameter map, which the
	 * single-valued pairs cannot express.
	 */
	private ActionProxy proxy(String uri, String multi, String[] values, String... params) throws Exception {
		ActionProxy proxy = proxy(uri, params);
		if (multi != null) proxy.getInvocation().getInvocationContext().getParameters().put(multi, values);
		return proxy;
	}

	/** Runs uri (one parameter may carry several values) and returns its action. */
	private Tracking act(String uri, String multi, String[] values, String... params) throws Exception {
		ActionProxy proxy = proxy(uri, multi, values, params);
		// Any result other than success fails the test here, before the action is returned.
		assertEquals("success", proxy.execute());
		return (Tracking) proxy.getAction();
	}

	/**
	 * Same as above with no multi-valued parameter.
	 */
	private Tracking act(String uri, String... params) throws Exception {
		return act(uri, null, null, params);
	}

	/**
	 * Date days from now as yyyy-MM-dd in the default time zone; days * 86400000L is done in long,
	 * so day(-3) shifts by -259200000 ms and day(0) is today.
	 */
	private String day(int days) {
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() + days * 86400000L));
	}

	/** The report filters for this test's line, from three days ago to tomorrow. */
	private String[] filters(String... more) {
		// Twelve entries, six name, value pairs; more is appended after them, so with two extra
		// pairs all has 16 entries.
		String[] f = {"reportuser", "1", "reportaction", "0", "reportline", name, "reportpassage", "", "startdate", day(-3), "enddate", day(1)};
		String[] all = new String[f.length + more.length];
		System.arraycopy(f, 0, all, 0, f.length);
		System.arraycopy(more, 0, all, f.length, more.length);
		return all;
	}

	/** Thaw (flasks A1, A2) -> split 1 (uses A1, makes B) -> split 2 (uses B, makes C) -> freeze (uses C). */
	private void passages() throws Exception {
		// A new name for each call, so lookups by flask and cell name below hit only this
		// lineage's rows.
		name = "Line" + System.nanoTime();
		// Structure type 1 under parent 0 becomes the table, then type 2 under it the cell line,
		// both in site 1 by action 1.
		table = id("insert into USE_Structure (structuretype_id, division_id, parent_id, action_id) values (1, 1, 0, 1) returning structure_id");
		line = id("insert into USE_Structure (structuretype_id, division_id, parent_id, action_id) values (2, 1, " + table + ", 1) returning structure_id");
		// Style 16 holds the line's barcode value, name + "-BC", which the grid, search, report
		// and recent-vials checks look for.
		columnValue(line, 16, name + "-BC");
		// Thaw procedure 1 of the line into two flasks named through the multi-valued containers
		// parameter, giving passage 3 under the cell name P1; removevial 0 leaves any vial alone.
		act("/addThaw", "containers", new String[] {name + "A1", name + "A2"}, "procedure", "1", "cellline_id", "" + line, "cellline", name,
				"cellname", name + "-P1", "thawdate", "2024-05-01", "passage", "3", "flasks", "2", "removevial", "0", "alert_id", "");
		// Flask and passage ids are read back by the unique names the thaw gave them.
		long a1 = id("select flask_id from CCT_Flask where name='" + name + "A1'");
		long p1 = id("select cell_id from CCT_Cell where name='" + name + "-P1'");
		// used is sent as two values, "0" and A1's id, so split 1 consumes A1 and leaves A2
		// unused; it makes passage 4, P2, into flask B at ratio 1:2.
		act("/addSplit", "used", new String[] {"0", "" + a1}, "procedure", "2", "cell_id", "" + p1, "cellname", name + "-P2", "thawdate", "2024-05-01",
				"passage", "4", "ratio", "1:2", "flasks", "2", "result", "1", "containers", name + "B", "alert_id", "");
		long p2 = id("select cell_id from CCT_Cell where name='" + name + "-P2'");
		// Split 2 consumes flask B and makes passage 5, P3, into flask C at ratio 1:3.
		act("/addSplit", "used", new String[] {"0", "" + id("select flask_id from CCT_Flask where name='" + name + "B'")}, "procedure", "2",
				"cell_id", "" + p2, "cellname", name + "-P3", "thawdate", "2024-05-01", "passage", "5", "ratio", "1:3", "flasks", "1", "result", "1",
				"containers", name + "C", "alert_id", "");
		long p3 = id("select cell_id from CCT_Cell where name='" + name + "-P3'");
		// Procedure 3 on P3 with flask C as used; the checks below expect its action button to be
		// named Freeze.
		act("/addProcess", "used", new String[] {"0", "" + id("select flask_id from CCT_Flask where name='" + name + "C'")}, "procedure", "3",
				"cell_id", "" + p3, "alert_id", "");
		cells = new long[] {p1, p2, p3};
		// Four actions per lineage: thaw, split 1, split 2 and freeze.
		actions = new long[4];
		// One action id per offset 0 to 3 in ascending action_id order, so actions[0] is the thaw
		// and actions[3] the freeze, matching the order the calls above ran.
		for (int i = 0; i < 4; i++)
			actions[i] = id("select a.action_id from CCT_Action a join CCT_Cell c on c.cell_id=a.cell_id where c.cellline='" + name
					+ "' order by a.action_id offset " + i);
		// A1 is the flask split 1 used; A2 stays unused, which the used_id, /flasks and Gantt
		// checks rely on.
		flasks = new long[] {a1, id("select flask_id from CCT_Flask where name='" + name + "A2'")};
	}

	public void testHomeNavigationAndAdminLists() throws Exception {
		// The home action runs with servlet path /cellculture and the check below expects
		// lastVisited to read /cellculture?; the path is cleared right after so later actions do
		// not carry it, and ActionTestCase puts lastVisited back after the test.
		request.setServletPath("/cellculture");
		Tracking home = act("/cellculture");
		request.setServletPath("");
		assertEquals("/cellculture?", value("select lastVisited from USE_UserCategoryDivision where user_id=1 and division_id=1 and action_off_id is null"));
		assertEquals("thaw", home.getProcedures().get(0).getAction());
		NameValue split = null;
		// Picks procedure type 2 from the list; split stays null if it is missing, and the next
		// line then throws.
		for (NameValue type : home.getCellType()) if (type.getId() == 2L) split = type;
		assertEquals("Ratio", split.getNv().get(0).getName());
		// The first parameter of type 2 must be Ratio with background #dedede.
		assertEquals("#dedede", split.getNv().get(0).getBackground());
		assertTrue(output("/modules").contains("Cell culture"));
		// manageLines for id 2 must return JSON naming Thaw.
		assertTrue(output("/manageLines", "id", "2").contains("\"name\": \"Thaw\""));
		assertEquals("success", run("/incubators"));
		assertEquals("success", run("/incubatorlayout"));
		// Modules are listed only for an administrator (category 1) of the site.
		update("update USE_UserCategoryDivision set category_id=2 where user_id=1 and division_id=1 and action_off_id is null");
		// As a new request would, read the link afresh.
		((EntityManagerHolder) TransactionSynchronizationManager.getResource(applicationContext.getBean(EntityManagerFactory.class))).getEntityManager().clear();
		try {
			// Read after clearing the entity manager, so the category change is seen; a
			// non-administrator gets an empty modules list.
			assertTrue(act("/modules").modules.isEmpty());
		} finally {
			// Restores administrator category 1 even on failure, since other tests and the module
			// list need it.
			update("update USE_UserCategoryDivision set category_id=1 where user_id=1 and division_id=1 and action_off_id is null");
		}
	}

	public void testCellLinesGridListsTheThawedLines() throws Exception {
		passages();
		String grid = output("/celllines_rows");
		// Passing grid as the message prints the whole output when the check fails; the line's
		// quoted barcode must appear and HEK293 must not.
		assertTrue(grid, grid.contains("\"" + name + "-BC\"") && !grid.contains("HEK293"));
	}

	public void testThawSplitsAndFreezeRecordPassagesAndTheirFlasks() throws Exception {
		// Adds a procedure-3 parameter with a note, used by the freeze, grouping and note checks
		// below, and deleted in finally.
		long medium = id("insert into CCT_ActionName (actiontype_id, name, position, view_id, note) values (3, 'Medium', 1, 2, 'DMEM or RPMI') returning actionname_id");
		try {
			// The thaw page must carry notes keyed by at least 1, 2 and 3.
			assertTrue(act("/thaw", "procedure", "1").actionNotes.keySet().containsAll(Arrays.asList(1L, 2L, 3L)));
			passages();
			// The thaw's stored values joined by | in actionname_id order: thaw date, passage 3
			// and 2 flasks.
			assertEquals("2024-05-01|3|2", value("select string_agg(value, '|' order by actionname_id) from CCT_ActionValue where action_id=" + actions[0]));
			// P2 records P1 as its parent passage.
			assertEquals(cells[0], id("select parent_id from CCT_Cell where cell_id=" + cells[1]));
			// The split's "flasks" field is stored as name 7 (split) and "result" as name 8 (flasks).
			assertEquals("2024-05-01|4|1:2|2|1", value("select string_agg(value, '|' order by actionname_id) from CCT_ActionValue where action_id=" + actions[1]));
			// Flask A1 records split 1 as the action that used it, while A2 has no user.
			assertEquals(actions[1], id("select used_id from CCT_Flask where flask_id=" + flasks[0]));
			assertNull(value("select used_id from CCT_Flask where flask_id=" + flasks[1]));

			// The split page opened from P1 shows passage 4 and flasks 1, the values split 1
			// stored, along with two source flasks.
			Tracking split = act("/split", "procedure", "2", "cell_id", "" + cells[0]);
			assertEquals("4", split.passage);
			assertEquals("2024-05-01", split.thawdate);
			assertEquals("1", split.flasks);
			assertEquals(2, split.sourceFlasks.size());

			// A second procedure-3 action on P3 carries the new Medium parameter as
			// action_<id>=DMEM.
			act("/addProcess", "procedure", "3", "cell_id", "" + cells[2], "used", "0", "alert_id", "", "action_" + medium, "DMEM");
			Tracking freeze = act("/process", "procedure", "3", "cell_id", "" + cells[2]);
			assertEquals("Freeze", freeze.actionButton.getName());
			// type_id is the table node the line was made under.
			assertEquals(table, freeze.type_id.longValue());
			// The grouped values of the Medium parameter hold DMEM, and the parameter is among the
			// freeze page's names.
			assertTrue(freeze.nameValuesGrouped.get(medium).contains("DMEM"));
			assertTrue(freeze.actionNames.stream().anyMatch(n -> n.getActionname_id() == medium));
			// /getnote for the parameter returns the note stored with it.
			assertTrue(output("/getnote", "id", "" + medium).contains("DMEM or RPMI"));
			// The passage's procedures so far, values by name.
			assertEquals(3, freeze.getCellInfo().size());
			// Four levels of getNv down from the third entry reach the Medium value's name.
			assertEquals("DMEM", freeze.getCellInfo().get(2).getNv().get(0).getNv().get(0).getNv().get(0).getName());
		} finally {
			// Removes the added parameter even on failure, so later tests see only the seeded
			// ones.
			update("delete from CCT_ActionName where actionname_id=" + medium);
		}
	}

	public void testProcedureOfATypeAddedLaterKeepsMenuAndReportWhole() throws Exception {
		// A procedure type of site 1 and its one parameter are made for this test and removed in
		// finally.
		long type = id("insert into CCT_ActionType (name, position, division_id) values ('Transfect', 99, 1) returning actiontype_id");
		long plasmid = id("insert into CCT_ActionName (actiontype_id, name, position, view_id) values (" + type + ", 'Plasmid', 1, 1) returning actionname_id");
		try {
			passages();
			// The new procedure on P3 stores pGFP for the Plasmid parameter.
			act("/addProcess", "procedure", "" + type, "cell_id", "" + cells[2], "used", "0", "alert_id", "", "action_" + plasmid, "pGFP");
			NameValue added = null;
			// The home page must list the new type with its parameter.
			for (NameValue t : act("/cellculture").getCellType()) if (t.getId() == type) added = t;
			assertEquals("Plasmid", added.getNv().get(0).getName());
			List<NameValue> info = act("/process", "procedure", "" + type, "cell_id", "" + cells[2]).getCellInfo();
			// The last entry of the passage's info is the newest procedure, holding the pGFP
			// value.
			assertEquals("pGFP", info.get(info.size() - 1).getNv().get(0).getNv().get(0).getNv().get(0).getName());
		} finally {
			// The parameter row holds the type's id, so it is deleted first.
			update("delete from CCT_ActionName where actionname_id=" + plasmid);
			update("delete from CCT_ActionType where actiontype_id=" + type);
		}
	}

	public void testProcedureWithoutPassageAsksForOne() throws Exception {
		// Counted first so the end can show none of the three calls stored an action.
		long before = count("CCT_Action");
		// /addProcess without a cell_id returns the message in its output rather than in a
		// Tracking field.
		assertTrue(output("/addProcess", "procedure", "3", "alert_id", "").contains("You have to select a passage first"));
		assertEquals("You have to select a passage first", act("/split", "procedure", "2").message);
		assertEquals("You have to select a passage first", act("/process", "procedure", "3").message);
		assertEquals(before, count("CCT_Action"));
	}

	public void testThawFromAVialTakesItOutOfItsBox() throws Exception {
		name = "Vial" + System.nanoTime();
		// A sample under parent 0 and a vial under node 4, linked by an action-log entry of type
		// 9.
		long sample = id("insert into USE_Structure (structuretype_id, division_id, parent_id, action_id) values (2, 1, 0, 1) returning structure_id");
		long vial = id("insert into USE_Structure (structuretype_id, division_id, parent_id, action_id) values (2, 1, 4, 1) returning structure_id");
		update("insert into USE_ActionLog (structure_id, parent_id, actiontype_id, action_id) values (" + sample + ", " + vial + ", 9, 1)");
		// removevial 1 asks the thaw to take the sample out of its vial.
		act("/addThaw", "procedure", "1", "cellline_id", "" + sample, "cellline", name, "cellname", name, "thawdate", "2024-05-01",
				"passage", "1", "flasks", "1", "removevial", "1", "alert_id", "");
		// After the thaw the type-9 link is no longer active, a type-31 entry points at the old
		// vial, and a type-22 entry leads to a shipping row whose removal is In-House.
		assertEquals(0, count("USE_ActionLog where structure_id=" + sample + " and actiontype_id=9 and active"));
		assertEquals(1, count("USE_ActionLog where structure_id=" + sample + " and actiontype_id=31 and parent_id=" + vial));
		assertEquals("In-House", value("select sh.removal from USE_ActionLog al join FWA_Shipping sh on sh.shipping_id=al.parent_id where al.structure_id="
				+ sample + " and al.actiontype_id=22"));
		// The thaw page then preselects that sample.
		assertEquals(sample, act("/thaw", "procedure", "1").getSample().longValue());
		// Without removevial, a second thaw of the same sample still creates its passage.
		act("/addThaw", "procedure", "1", "cellline_id", "" + sample, "cellline", name, "cellname", name + "-kept", "thawdate", "2024-05-01",
				"passage", "1", "flasks", "1", "alert_id", "");
		assertEquals(1, count("CCT_Cell where name='" + name + "-kept'"));
	}

	public void testFlaskAndActivityHistoriesAndRecentLists() throws Exception {
		passages();
		// A1's history lists both the thaw that made it and the split that used it.
		String history = output("/flaskHistory", "id", "" + flasks[0]);
		assertTrue(history.contains("Thaw") && history.contains("Split"));
		// /flasks for the thaw lists every flask it made, including the unused A2.
		assertTrue(output("/flasks", "id", "" + actions[0]).contains(name + "A2"));
		assertTrue(output("/lastflasks").contains(name + "C"));
		assertTrue(output("/activitylog").contains(name + "-P3"));
		assertTrue(output("/lastpassages").contains(name + "-P3"));
		// Adds a type-35 link from the line to the freeze action before checking the recent vials.
		update("insert into USE_ActionLog (structure_id, parent_id, actiontype_id, action_id) values (" + line + ", " + actions[3] + ", 35, 1)");
		assertTrue(output("/recentvials").contains(name + "-BC"));
		// Every name a container has had, and every parent a container type has had.
		long type = id("insert into USE_Structure (structuretype_id, division_id, parent_id, action_id) values (2, 1, 2, 1) returning structure_id");
		long parent = id("insert into USE_Structure (structuretype_id, division_id, parent_id, action_id) values (2, 1, 2, 1) returning structure_id");
		columnValue(parent, 4, name + "Room");
		// The inactive type-20 link makes parent a former parent of type, which the history must
		// still list.
		update("insert into USE_ActionLog (structure_id, parent_id, actiontype_id, action_id, active) values (" + type + ", " + parent + ", 20, 1, false)");
		assertTrue(output("/typeParentHistory", "id", "" + type).contains(name + "Room"));
		// Style 11 gets an Old value, which is then made inactive, and a New one, so the history
		// holds both with the newer first.
		columnValue(line, 11, name + "Old");
		update("update USE_ActionLog set active=false where parent_id=" + line + " and actiontype_id=4 and structure_id in "
				+ "(select columnvalue_id from USE_ColumnValue where value='" + name + "Old')");
		columnValue(line, 11, name + "New");
		String names = output("/containerHistory", "id", "" + line, "style_id", "11");
		assertTrue(names.indexOf(name + "New") < names.indexOf(name + "Old"));
	}

	public void testSearches() throws Exception {
		passages();
		// Drops the four letters of Line, leaving the nanoTime digits, and lowercases, e.g.
		// Line123 gives 123; the suffixes below are lower case too.
		String term = name.substring(4).toLowerCase();
		// Passage results carry ids as the passage id, an underscore and the line id.
		assertTrue(output("/searchpassages", "term", term + "-p2").contains("\"" + cells[1] + "_" + line + "\""));
		// Flask results start with the same passage and line ids followed by a further part.
		assertTrue(output("/searchflasks", "term", term + "b").contains("\"" + cells[1] + "_" + line + "_"));
		assertTrue(output("/searchvalue", "term", term + "-bc").contains("\"" + line + "\""));
		assertTrue(output("/reportline", "term", term).contains(name));
		// A node under 4, linked by type 5 to parent 1 and named through style 11, is what the
		// node and container searches must find.
		long box = id("insert into USE_Structure (structuretype_id, division_id, parent_id, action_id) values (2, 1, 4, 1) returning structure_id");
		update("insert into USE_ActionLog (structure_id, parent_id, actiontype_id, action_id) values (" + box + ", 1, 5, 1)");
		columnValue(box, 11, name + "Incubator");
		try {
			assertTrue(output("/searchnodes", "term", term + "incubator").contains("\"" + box + "\""));
			assertTrue(output("/searchcontainers", "term", term + "incubator").contains("\"" + box + "\""));
		} finally {
			// The type-5 link is made inactive in finally, so the node stops showing in later
			// searches.
			update("update USE_ActionLog set active=false where structure_id=" + box + " and actiontype_id=5");
		}
	}

	public void testAlertsAllOpenAndDue() throws Exception {
		passages();
		// Due one hour ago, so the alarm lists it; the second is due in a day, so only the full
		// alert list shows it.
		long due = id("insert into USE_Notification (name, notification, actiondate, isprivate, type_id, division_id, action_id) values ('" + name
				+ "due', 'feed', now() - interval '1 hour', false, 1, 1, 1) returning notification_id");
		long later = id("insert into USE_Notification (name, notification, actiondate, isprivate, type_id, division_id, action_id) values ('" + name
				+ "later', 'split', now() + interval '1 day', false, 1, 1, 1) returning notification_id");
		try {
			long links = count("USE_Action where actionname_id=40");
			// alert_id is sent padded with spaces, and the count of actionname 40 links must still
			// rise by one.
			act("/addProcess", "procedure", "4", "cell_id", "" + cells[2], "used", "0", "alert_id", " " + due + " ");
			assertEquals(links + 1, count("USE_Action where actionname_id=40"));
			String all = output("/alerts");
			// The full list shows both notifications and the P3 passage the alert was linked to.
			assertTrue(all.contains(name + "due") && all.contains(name + "later") && all.contains(name + "-P3"));
			String alarm = output("/alarm");
			assertTrue(alarm.contains(name + "due") && !alarm.contains(name + "later"));
		} finally {
			// Notifications are switched off by setting action_off_id rather than deleted.
			update("update USE_Notification set action_off_id=1 where notification_id in (" + due + ", " + later + ")");
		}
	}

	public void testLineageReport() throws Exception {
		passages();
		// Type-35 link from the line to the freeze action, read by the frozen map below.
		update("insert into USE_ActionLog (structure_id, parent_id, actiontype_id, action_id) values (" + line + ", " + actions[3] + ", 35, 1)");
		// The report page defaults to user 1 and a start three days back.
		Tracking page = act("/cellreport");
		assertEquals(1L, page.reportuser.longValue());
		assertEquals(day(-3), page.startdate);
		// With filters(), exactly one line matches, this test's.
		Tracking report = act("/basicreport", filters());
		assertEquals(1, report.flaskReport.size());
		LineInfo lineInfo = report.flaskReport.get(0);
		assertEquals(name + "-BC", lineInfo.getName());
		assertEquals(3, lineInfo.getCellInfo().size());
		ActionInfo thaw = report.action_map.get(actions[0]);
		assertEquals("Thaw", thaw.getName());
		// Split 1 is among the actions that used the thaw's flasks, and the thaw made two flasks.
		assertTrue(report.action_used.get(actions[0]).contains(actions[1]));
		assertEquals(2, report.flask_action_map.get(actions[0]).size());
		// Index 1 of the frozen row's cell list holds the line's barcode value.
		assertEquals(name + "-BC", report.frozen_map.get(actions[3]).get(0).getCell().get(1));
		// The lineage of one passage reaches the procedures that made and used its flasks.
		Tracking relation = act("/relation", "cell_id", "" + cells[1]);
		// The lineage of P2 reaches the thaw that made its parent's flask and split 2 that used
		// its own flask.
		assertNotNull(relation.action_map.get(actions[0]));
		assertNotNull(relation.action_map.get(actions[2]));
		// The passages report, filtered by cell line and passage.
		long column = id("insert into USE_ColumnStyle (columntype_id, columnview_id, pos_y) values (1, 1, 1) returning columnstyle_id");
		columnValue(line, column, name + "Stock");
		Tracking passages = act("/report", "cellline_id", "" + line, "passage", "4");
		// Passage 4 is offered among the line's passages, and only P2 matches the filter.
		assertTrue(passages.passages.contains("4"));
		List<NameValue> rows = passages.getReport();
		assertEquals(1, rows.size());
		assertEquals(name + "Stock", rows.get(0).getName());
		assertEquals(name + "-P2", rows.get(0).getNv().get(0).getName());
		assertEquals("4", rows.get(0).getNv().get(0).getNv().get(0).getPassage());
	}

	public void testPassagesReportListsProceduresWithoutValues() throws Exception {
		passages();
		// Procedure 4 is added with no parameter values; the report must still list it.
		act("/addProcess", "procedure", "4", "cell_id", "" + cells[2], "used", "0", "alert_id", "");
		columnValue(line, id("insert into USE_ColumnStyle (columntype_id, columnview_id, pos_y) values (1, 1, 1) returning columnstyle_id"), name + "Stock");
		StringBuilder procedures = new StringBuilder();
		for (NameValue row : act("/report", "cellline_id", "" + line).getReport()) procedures.append(row.getNv().get(0).getNv().get(0).getName()).append(' ');
		// Names in report row order: thaw, two splits, freeze, and the procedure-4 action named
		// Seeding.
		assertEquals("Thaw Split Split Freeze Seeding ", procedures.toString());
	}

	public void testCalendar() throws Exception {
		passages();
		assertEquals("success", run("/cellcalendar"));
		// Seconds since the epoch; start and end span three days back to one day ahead.
		long day = 86400L, now = System.currentTimeMillis() / 1000;
		String events = output("/cellFullCalendar", filters("start", "" + (now - 3 * day), "end", "" + (now + day)));
		assertTrue(events.contains(name + "-P1 Thaw") && events.contains(name + "-P3 Freeze"));
		// Events carry the day they were recorded, today, not the thaw date sent with the thaw.
		assertTrue(events.contains("\"start\": \"" + day(0) + "\""));
	}

	public void testGanttChart() throws Exception {
		passages();
		// Without filters the chart page starts 30 days back.
		assertEquals(day(-30), act("/cellganttchart").startdate);
		StringBuilder colors = new StringBuilder();
		// Each row name minus the unique prefix, then its first bar's class, e.g. -P1:ganttRed.
		for (GattChart row : act("/cellGattChart", filters()).gattchart)
			colors.append(row.getName().substring(name.length())).append(':').append(row.getValues().get(0).getCustomClass()).append(' ');
		// The thaw has an unused flask (red) and a segment up to split 1; the freeze ends its branch.
		String chart = colors.toString();
		assertTrue(chart, chart.contains("-P1:ganttRed") && chart.contains("-P1:ganttGreen"));
		assertTrue(chart, chart.contains("-P2:ganttGreen") && chart.contains("-P3:ganttOrange"));
		// P2's only flask was used by split 2, so no P2 row is red.
		assertFalse(chart, chart.contains("-P2:ganttRed"));
	}

	public void testStatistics() throws Exception {
		passages();
		String stats = output("/cellStatistics", filters());
		// Flasks made per cell line and day: A1, A2, B and C.
		assertTrue(stats, stats.contains("\"value\": \"" + day(0) + "\"") && stats.contains("\"value\": \"4\""));
		// The line's name must appear quoted among the statistics.
		assertTrue(stats.contains("\"" + name + "\""));
	}

	public void testCellReportExport() throws Exception {
		passages();
		String csv = output("/cellReportExport", filters());
		// Header row in fixed column order.
		assertTrue(csv.startsWith("\"Project\",\"Cell Id\",\"Thaw Date\",\"Passage#\",\"Action\",\"Technician\",\"Action Date\""));
		// P2's row names the line, the passage, the thaw date, passage 4 and Split.
		assertTrue(csv.contains("\"" + name + "\",\"" + name + "-P2\",\"2024-05-01\",\"4\",\"Split\""));
		// Sent as a download whose file name starts with PlateReport_.
		assertTrue(response.getHeader("Content-Disposition").startsWith("attachment; filename=PlateReport_"));
	}

	public void testCellReportExportKeepsValuesOfParametersSharingAPosition() throws Exception {
		// Both new freeze parameters share position 0; the export must keep a column and value for
		// each.
		long medium = id("insert into CCT_ActionName (actiontype_id, name, position, view_id) values (3, 'Medium', 0, 1) returning actionname_id");
		long vials = id("insert into CCT_ActionName (actiontype_id, name, position, view_id) values (3, 'Cryo vials', 0, 1) returning actionname_id");
		try {
			passages();
			act("/addProcess", "procedure", "3", "cell_id", "" + cells[2], "used", "0", "alert_id", "", "action_" + medium, "DMEM", "action_" + vials, "4");
			// Columns are found by header text, so the check holds whatever order the two
			// parameters take.
			String[] lines = output("/cellReportExport", filters()).split("\n");
			List<String> head = Arrays.asList(lines[0].split(","));
			// The freeze row is the first line holding the quoted DMEM value; cells are split on
			// commas.
			List<String> freeze = Arrays.asList(Arrays.stream(lines).filter(l -> l.contains("\"DMEM\"")).findFirst().get().split(","));
			assertEquals("\"DMEM\"", freeze.get(head.indexOf("\"Medium\"")));
			assertEquals("\"4\"", freeze.get(head.indexOf("\"Cryo vials\"")));
		} finally {
			// Removes both parameters even on failure.
			update("delete from CCT_ActionName where actionname_id in (" + medium + ", " + vials + ")");
		}
	}
}
