/*
 * Drives the report actions of ManageType through action proxies and checks what they return as
 * grid rows, table rows or CSV text, using records built with the helpers of ReportsData. Each
 * test first builds its own records, named with the suffix u so that they stay apart from older
 * data in the same database. The helpers share the fields type, colour, freezer, box, batch and
 * samples, so sampleType must run before place, and freezerAndBox before any call that uses box.
 * Tests that add notifications or switch the site undo those changes in finally blocks.
 */
package com.talnoro.use.action;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import com.opensymphony.xwork2.ActionProxy;
import com.talnoro.jqGrid.GridInfo;
import com.talnoro.jqGrid.Select;
import com.talnoro.jqGrid.TableRow;
import com.talnoro.jqGrid.TableRows;
import com.talnoro.use.mapping.NameValue;
import com.talnoro.use.mapping.audit.Audit;
import com.talnoro.use.model.meta.NoteType;
import com.talnoro.use.model.meta.Notification;

/** The report jobs of ManageType (J14-J16, J18-J21) through struts-reports.xml and Spring. */
public class ReportsTest extends ReportsData {

	/** The search form as the search page posts it: every field, empty or "all". */
	private String[] search(String... extra) {
		// Names and values alternate, so a name is always at an even index with its value right
		// after it; the default batch_id is lower case while batches are named "Batch-u", so these
		// tests expect the batch filter to ignore case.
		List<String> p = new ArrayList<String>();
		Collections.addAll(p, "location_id", "0", "parent_id", "", "startdate", "", "enddate", "", "cellline", "", "catalognumber", "",
				"samplesstart", "", "samplesend", "", "value", "", "reportuser", "0", "barcodestart", "", "barcodeend", "", "shipped_id", "",
				"shippintype", "0", "shippinreason", "0", "removalstart", "", "removalend", "", "type_id", "0",
				"batch_id", "batch-" + u, "page", "1", "rows", "50", "sidx", "barcode", "sord", "asc");
		// extra must hold an even number of strings, or extra[i + 1] runs past the end of the
		// array.
		for (int i = 0; i < extra.length; i += 2) {
			int at = p.indexOf(extra[i]);
			// A known name has its value replaced, for example search("page", "0") turns the "1"
			// after "page" into "0"; an unknown name such as "value_add_7" is appended as a new
			// pair. The even-index check stops a value that happens to equal the name from being
			// taken as the key.
			if (at >= 0 && at % 2 == 0) p.set(at + 1, extra[i + 1]); else Collections.addAll(p, extra[i], extra[i + 1]);
		}
		return p.toArray(new String[0]);
	}

	/**
	 * Returns the value of the first Select with that name, or null if the row has none.
	 */
	private static String cell(TableRow row, String name) {
		for (Select s : row.getRow()) if (s.getName().equals(name)) return s.getValue();
		return null;
	}

	/**
	 * Grid rows come back as a raw list; each entry is cast to GridInfo to reach its cell strings.
	 */
	private static List<String> cells(List<?> rows, int i) {
		return ((GridInfo) rows.get(i)).getCell();
	}

	/** The row of rows whose cell at column equals value, or null. */
	private static List<String> find(List<?> rows, int column, String value) {
		// value.equals is used so that a null cell gives no match instead of an exception; value
		// itself must not be null.
		for (Object r : rows) if (value.equals(((GridInfo) r).getCell().get(column))) return ((GridInfo) r).getCell();
		return null;
	}

	// J14 batch report and history

	public void testBatchReportListsBoxPositionsAndShippedSamples() throws Exception {
		// Three samples sit at A1 to A3 with barcodes BC-u-1 to BC-u-3; the third is then shipped
		// out of its vial.
		batchInBox(3);
		ship("to partner", samples.get(2));
		ManageType grid = ran("/batchesReport", "batch_id", "" + batch, "style", "1");
		assertEquals("json/batchesReportImport?style=1&batch_id=" + batch, grid.jqGrid.getGrid().getUrl());
		assertTrue(grid.jqGrid.getGrid().getColNames().contains("Colour"));

		// With style 0 only the two samples still in the box are listed.
		List<TableRow> inBox = ran("/json/batchesReportImport", "batch_id", "" + batch, "style", "0").tableRows.getRows();
		assertEquals(2, inBox.size());
		assertEquals("" + samples.get(1), cell(inBox.get(1), "row_id"));
		assertEquals("B-" + u + "->F-" + u, cell(inBox.get(1), "plate_id"));
		assertEquals("F-" + u, cell(inBox.get(1), "root_id"));
		// Columns are 0-based in place, so the second sample, placed at col 1, is shown as column
		// 2.
		assertEquals("A2", cell(inBox.get(1), "row") + cell(inBox.get(1), "col"));
		assertEquals("red", cell(inBox.get(1), "value_add_" + colour));

		List<TableRow> shipped = ran("/json/batchesReportImport", "batch_id", "" + batch, "style", "1").tableRows.getRows();
		assertEquals(1, shipped.size());
		assertEquals("BC-" + u + "-3", cell(shipped.get(0), "value_add_16"));
		assertEquals("Shipping", cell(shipped.get(0), "removal"));
		assertEquals("2030-01-15", cell(shipped.get(0), "cdate"));

		// A batch_id that is not a number yields no table rows at all.
		assertNull(ran("/json/batchesReportImport", "batch_id", "1 or 1=1", "style", "0").tableRows);

		// The history lists only the shipped sample: box, row A, column 3 and barcode BC-u-3.
		List<?> history = ran("/batchesActivityHistory", "batch_id", "" + batch, "page", "1", "rows", "10", "sidx", "content_id", "sord", "asc").gridRows.getRows();
		assertEquals(1, history.size());
		assertEquals(Arrays.asList("B-" + u + "->F-" + u, "A", "3", "BC-" + u + "-3"), cells(history, 0).subList(2, 6));
		assertEquals("to partner", cells(history, 0).get(7));
		// A failing query (page 0 gives a negative offset) is reported, not sent as an empty grid.
		ActionProxy failed = proxy("/batchesActivityHistory", "batch_id", "" + batch, "page", "0", "rows", "10", "sidx", "content_id", "sord", "asc");
		assertNull(failed.execute());
		assertTrue(((ManageType) failed.getAction()).message.contains("OFFSET"));
	}

	/**
	 * Two samples: the first stays in the box and the second is shipped.
	 */
	public void testBatchDownloads() throws Exception {
		batchInBox(2);
		ship("to partner", samples.get(1));
		String[] batchCsv = output("/exportBatch", "batch_id", "" + batch, "name", "b").split("\n");
		assertEquals("\"Location/Shipping\",\"Box/Comment\",\"Row/Date\",\"Column/Technician\",\"Documents\",\"Barcode\",\"Colour\"", batchCsv[0]);
		// For a sample in a box the combined columns hold its location, box, row and column.
		assertEquals("\"F-" + u + "\",\"B-" + u + "->F-" + u + "\",\"A\",\"1\",\"0\",\"BC-" + u + "-1\",\"red\"", batchCsv[1]);
		// For a shipped sample the same columns hold the removal, the shipment name, the date and
		// the technician.
		assertEquals("\"Shipping\",\"Shipping\",\"2030-01-15\",\"Administrator\",\"0\",\"BC-" + u + "-2\",\"red\"", batchCsv[2]);
		assertTrue(response.getHeader("Content-Disposition").startsWith("attachment; filename=Batch_b_"));

		assertTrue(output("/exportBarcodes", "batch_id", "" + batch, "name", "b").startsWith("\"BC-" + u + "-1\"\n\"BC-" + u + "-2\"\n"));

		// A header line and one line for the one shipped sample.
		String[] activity = output("/exportBatchesActivityHistory", "batch_id", "" + batch, "name", "b").split("\n");
		assertEquals(2, activity.length);
		// The timestamp column is matched by pattern because it holds the time of the run.
		assertTrue(activity[1], activity[1].matches("\"F-" + u + "\",\"B-" + u + "->F-" + u + "\",\"A\",\"2\",\"BC-" + u
				+ "-2\",\"0\",\"to partner\",\"2030-01-15\",\"Shipping\",\"Shipping\",\"Administrator\",\"[-0-9: ]+\",\"Yes\""));
	}

	// J15 sample search and reports

	public void testFindVialsAndSearchFilters() throws Exception {
		batchInBox(3);
		ship("to partner", samples.get(2));
		// The blank lines in the pasted list are dropped, and the keys keep the order of the list.
		Map<String, List<List<String>>> found = ran("/findVials", "name", "BC-" + u + "-1\nBC-" + u + "-3\n\n").mappedProperties;
		assertEquals(Arrays.asList("BC-" + u + "-1", "BC-" + u + "-3"), new ArrayList<String>(found.keySet()));
		List<String> first = found.get("BC-" + u + "-1").get(0);
		assertEquals("" + samples.get(0), first.get(0));
		assertEquals(Arrays.asList("BC-" + u + "-1", "F-" + u, "B-" + u + "->F-" + u, "A", "1"), first.subList(2, 7));
		// The shipped sample has no vial any more, so its barcode maps to an empty list.
		assertTrue(found.get("BC-" + u + "-3").isEmpty());

		// A sample of another batch in another freezer, listed between two of the first box: each row shows its own freezer.
		freezerAndBox("2");
		// The barcode prefix "BC-u-1" plus the number 1 gives "BC-u-11", which sorts as text
		// between BC-u-1 and BC-u-2.
		place("Batch-" + u + "-2", 1, "BC-" + u + "-1");
		assertTrue(ran("/searchReport", search()).jqGrid.getGrid().getUrl().startsWith("json/searchReportImport?location_id=0&batch_id=batch-" + u + "&"));
		List<TableRow> all = ran("/json/searchReportImport", search()).tableRows.getRows();
		// The filter "batch-u" matches both "Batch-u" and "Batch-u-2", so all four samples are
		// found.
		assertEquals(4, all.size());
		assertEquals(Arrays.asList("BC-" + u + "-1", "F-" + u, "A", "No", "Batch-" + u, "Line-" + u, "T-" + u),
				Arrays.asList(cell(all.get(0), "barcode"), cell(all.get(0), "root_id"), cell(all.get(0), "row"), cell(all.get(0), "shipped_id"),
						cell(all.get(0), "batch"), cell(all.get(0), "cellline"), cell(all.get(0), "content")));
		assertEquals(Arrays.asList("BC-" + u + "-11", "F2-" + u, "BC-" + u + "-2", "F-" + u), Arrays.asList(cell(all.get(1), "barcode"),
				cell(all.get(1), "root_id"), cell(all.get(2), "barcode"), cell(all.get(2), "root_id")));
		assertEquals(Arrays.asList("", "Yes"), Arrays.asList(cell(all.get(3), "plate_id"), cell(all.get(3), "shipped_id")));

		// Of the four samples one is shipped, and the value 1 here selects the other three.
		assertEquals(3, ran("/json/searchReportImport", search("shipped_id", "1")).tableRows.getRecords());
		// The shipment in ship uses a reason of type 2, and only the one shipped sample matches.
		assertEquals(1, ran("/json/searchReportImport", search("shippintype", "2")).tableRows.getRecords());
		// "RE" matches "red" in all four rows, so this value filter matches part of the text and
		// ignores case.
		assertEquals(4, ran("/json/searchReportImport", search("value_add_" + colour, "RE")).tableRows.getRecords());
		assertEquals(0, ran("/json/searchReportImport", search("value_add_" + colour, "blue")).tableRows.getRecords());
		// As text, only BC-u-2 and BC-u-3 are at or after BC-u-2; BC-u-1 and BC-u-11 fall before
		// it.
		assertEquals(2, ran("/json/searchReportImport", search("barcodestart", "BC-" + u + "-2")).tableRows.getRecords());
		// Neither batch holds five or more samples; they hold 3 and 1.
		assertEquals(0, ran("/json/searchReportImport", search("samplesstart", "5")).tableRows.getRecords());
		assertEquals(0, ran("/json/searchReportImport", search("enddate", "2000-01-01")).tableRows.getRecords());
		// Only the second batch matches both its name and at most 2 samples, and it holds one
		// sample.
		assertEquals(1, ran("/json/searchReportImport", search("batch_id", "batch-" + u + "-2", "samplesend", "2")).tableRows.getRecords());
		ActionProxy failed = proxy("/json/searchReportImport", search("page", "0"));
		assertNull(failed.execute());
		assertTrue(((ManageType) failed.getAction()).message.contains("OFFSET"));

		String[] csv = output("/reportImport", search()).split("\n");
		// A header line plus one line for each of the four samples.
		assertEquals(5, csv.length);
		// The last line is the shipped sample, whose location, box, row and column are empty.
		assertTrue(csv[4], csv[4].startsWith("\"\",\"\",\"\",\"\",\"0\",\"BC-" + u + "-3\",\"Line-" + u + "\",\"Cat-" + u + "\",\"Batch-" + u + "\","));
		assertTrue(csv[4], csv[4].endsWith(",\"Yes\""));
	}

	public void testParentBatchCriterion() throws Exception {
		batchInBox(2);
		// child keeps the first batch, because place below overwrites the batch field.
		long child = batch;
		freezerAndBox("2");
		place("Batch-" + u + "-P", 1, "BC-" + u + "-P");
		// Sets the parent link directly in the database, so the search by the parent's name should
		// return the child's two samples.
		update("update FWA_Batch set parent_id=" + batch + " where batch_id=" + child);
		TableRows found = ran("/json/searchReportImport", search("parent_id", "Batch-" + u + "-P")).tableRows;
		assertEquals(2, found.getRecords());
		assertEquals(Arrays.asList("BC-" + u + "-1", "BC-" + u + "-2"), Arrays.asList(cell(found.getRows().get(0), "barcode"), cell(found.getRows().get(1), "barcode")));
	}

	public void testSavedSearchesAreListedRunAndSuppressed() throws Exception {
		sampleType();
		// An empty code means the action reported no error; the search keeps the default batch
		// filter along with the type and colour.
		assertEquals("", ran("/saveSearchQuery", search("name", "Q-" + u, "type_id", "" + type, "value_add_" + colour, "red",
				"search_add_" + colour, "on")).uploadInfo.getCode());
		List<String> saved = find(ran("/searchManager", "sidx", "name", "sord", "asc").gridRows.getRows(), 1, "Q-" + u);
		// Column 2 of the saved search holds the batch filter and column 5 holds the type.
		assertEquals(Arrays.asList("batch-" + u, "" + type), Arrays.asList(saved.get(2), saved.get(5)));

		ManageType run = ran("/savedSearchQuery", "structure_id", saved.get(0));
		assertEquals("batch-" + u, run.searchQuery.getBatch_id());
		assertEquals("red", run.searchQuery.getSearchValues().get(0).getValue());
		// The run blanks the ids of the entity it found; a request would not keep it.
		svc.getEntityManager().clear();

		// After it is suppressed the saved search no longer appears in the manager's list.
		assertEquals("", ran("/supressSearchQuery", "structure_id", saved.get(0)).uploadInfo.getCode());
		assertNull(find(ran("/searchManager", "sidx", "name", "sord", "asc").gridRows.getRows(), 1, "Q-" + u));
	}

	public void testBoxListSamplesReportAndPivot() throws Exception {
		batchInBox(3);
		ship("to partner", samples.get(2));
		// The box list shows only the two samples still in the box.
		List<?> box = ran("/listView", "box_id", "" + this.box, "sidx", "barcode", "sord", "asc").gridRows.getRows();
		assertEquals(2, box.size());
		assertEquals(Arrays.asList("B-" + u + "->F-" + u, "A", "2", "0", "BC-" + u + "-2"), cells(box, 1).subList(2, 7));

		assertEquals(Arrays.asList("ID", "Barcode", "Colour", "Technician", "Date", "Shipped"),
				ran("/samplesReport", "type_id", "" + type).jqGrid.getGrid().getColNames());
		// report[7] is the value of sidx, which the test blanks below.
		String[] report = {"type_id", "" + type, "page", "1", "rows", "50", "sidx", "value_add_16", "sord", "asc"};
		List<TableRow> rows = ran("/json/samplesReportImport", report).tableRows.getRows();
		assertEquals(3, rows.size());
		assertEquals(Arrays.asList("BC-" + u + "-3", "red", "Yes"), Arrays.asList(cell(rows.get(2), "value_add_16"), cell(rows.get(2), "value_add_" + colour), cell(rows.get(2), "shipping")));
		List<String> filtered = new ArrayList<String>(Arrays.asList(report));
		// "20" is part of the action date, and shipping "No" keeps out the one shipped sample,
		// which leaves 2 of 3.
		Collections.addAll(filtered, "technician", "Administrator", "actiondate", "20", "shipping", "No");
		assertEquals(2, ran("/json/samplesReportImport", filtered.toArray(new String[0])).tableRows.getRecords());
		// Without a sort column the rows come in barcode order.
		report[7] = "";
		assertEquals("BC-" + u + "-3", cell(ran("/json/samplesReportImport", report).tableRows.getRows().get(2), "value_add_16"));

		// The lower-case "line-u" is expected to match "Line-u"; two rows come back for the three
		// samples of the type, one of which is shipped.
		List<TableRow> pivot = ran("/loadPivot", "type_id", "" + type, "cellline", "line-" + u, "catalognumber", "", "batch_id", "", "reportuser", "0").table;
		assertEquals(2, pivot.size());
		assertEquals("red", cell(pivot.get(0), "Colour"));
		// Filters left out of the request filter nothing.
		assertEquals(2, ran("/loadPivot", "type_id", "" + type, "cellline", "line-" + u).table.size());
	}

	// J16 statistics and inventory

	public void testBoxAndSiteReportsQuickInventoryAndTechnicians() throws Exception {
		batchInBox(3);
		ship("to partner", samples.get(2));
		List<?> report = ran("/boxReport", "id", "" + box).infoList;
		assertEquals(Arrays.asList("Technician", "T-" + u, "Total"), cells(report, 0));
		// Two samples of the type remain in the box, so the technician's count and total are both
		// 2.
		assertEquals(Arrays.asList("Administrator", "2", "2"), cells(report, 1));

		String site = (String) value("select name from USE_Division where division_id=1");
		// Each pair is the siteStatType and the expected count; null means the type should not
		// appear in that statistic at all.
		String[][] expected = {{"all", "3"}, {"inBox", "2"}, {"shipping", "1"}, {"inHouse", null}};
		for (String[] e : expected) {
			// One block per site: its name, a header of technician and sample types, a row per technician, the totals.
			List<?> rows = ran("/siteReport", "siteStatType", e[0]).infoList;
			int header = 0;
			while (header < rows.size() && !cells(rows, header).contains("T-" + u)) header++;
			// If no header row names the type, the loop ran to the end of the list.
			if (e[1] == null) {
				assertEquals(rows.size(), header);
				continue;
			}
			// The row above the header holds the site's name.
			assertEquals(site, cells(rows, header - 1).get(0));
			// The count is taken from the Administrator row, in the column where the header names
			// the type.
			assertEquals(e[0], e[1], find(rows.subList(header, rows.size()), 0, "Administrator").get(cells(rows, header).indexOf("T-" + u)));
		}

		String[] csv = output("/quickInventory", "batch_id", "batch-" + u, "cellline", "", "catalognumber", "").split("\n");
		// Three vials were made and two remain; the last line holds the totals.
		assertEquals(Arrays.asList("\"Catalog Number\",\"Project\",\"Batch\",\"Vials\",\"Remaining Vials\"",
				"\"Cat-" + u + "\",\"Line-" + u + "\",\"Batch-" + u + "\",\"3\",\"2\"", "\"\",\"\",\"\",\"3\",\"2\""), Arrays.asList(csv));

		assertNotNull(find(ran("/usersDivision").infoList, 1, "Administrator"));
	}

	// J18 box bookmarks

	public void testBoxBookmarks() throws Exception {
		freezerAndBox("");
		String[] list = {"structuregroup_id", "4", "type_id", "2", "sidx", "name", "sord", "asc"};
		// The bookmark is created on the box, and the empty code means the action reported no
		// error.
		assertEquals("", ran("/bookmarkBox", "box_id", "" + box, "name", "BM-" + u, "description", "spare box").uploadInfo.getCode());
		// Bookmarks are looked up by their name in column 4; column 0 holds the id that is later
		// used to suppress it.
		List<String> mark = find(ran("/allBookmarks", list).gridRows.getRows(), 4, "BM-" + u);
		assertEquals(Arrays.asList("" + box, "F-" + u, "B-" + u + "->F-" + u, "BM-" + u, "spare box"), mark.subList(1, 6));
		assertEquals("", ran("/supressBookmarkBox", "box_id", mark.get(0)).uploadInfo.getCode());
		assertNull(find(ran("/allBookmarks", list).gridRows.getRows(), 4, "BM-" + u));
	}

	// J19 notifications, batch alerts and the calendar feed

	private Notification notification(String name, long type, String date, Long count) {
		// Leaves the action date unset when date is null; count is only given for batch alerts.
		Notification n = new Notification();
		n.setName(name);
		n.setNotification("note " + name);
		if (date != null) n.setActiondate(date);
		n.setCount(count);
		n.setIsprivate(false);
		n.setDivision_id(1L);
		n.setType_id(type);
		return n;
	}

	public void testNotificationsBatchAlertsAndCalendar() throws Exception {
		batchInBox(3);
		// Other data in the database may already have notifications due, so only the increase is
		// checked.
		int dueBefore = ran("/checkBoxNotifications").infoList.size();
		Notification[] made = {notification("due-" + u, 2, "2020-01-01 10:00", null), notification("later-" + u, 2, "2099-01-01 10:00", null),
				notification("many-" + u, 3, null, 1L), notification("few-" + u, 3, null, 4L)};
		svc.setNotification(box, made[0], 40L, admin);
		svc.setNotification(box, made[1], 40L, admin);
		try {
			String[] order = {"sidx", "name", "sord", "asc"};
			List<?> due = ran("/boxNotifications", order).gridRows.getRows();
			assertEquals(Arrays.asList("" + box, "F-" + u, "B-" + u + "->F-" + u, "due-" + u, "note due-" + u, "2020-01-01 10:00", "No"),
					find(due, 4, "due-" + u).subList(1, 8));
			// The notification dated 2099 is not due yet, so only the full list shows it.
			assertNull(find(due, 4, "later-" + u));
			assertNotNull(find(ran("/allBoxNotifications", order).gridRows.getRows(), 4, "later-" + u));
			// Of the two new notifications only the one dated 2020 is due.
			assertEquals(dueBefore + 1, ran("/checkBoxNotifications").infoList.size());

			// A count alert fires while fewer samples than its count remain: with 3 left, 1 does not and 4 does.
			svc.setAlert(batch, made[2], 41L, admin);
			assertNull(find(ran("/batchAlerts", order).gridRows.getRows(), 6, "many-" + u));
			assertNotNull(find(ran("/allBatchAlerts", order).gridRows.getRows(), 6, "many-" + u));
			assertNull(find(ran("/checkBatchAlerts").infoList, 0, "" + batch));
			// A new alert on the batch replaces the user's open one.
			svc.setAlert(batch, made[3], 41L, admin);
			// The alert row shows the batch with its count of 4 and, in the last two columns, 3
			// samples.
			assertEquals(Arrays.asList("" + batch, "Line-" + u, "Cat-" + u, "Batch-" + u, "", "few-" + u, "note few-" + u, "4", "", "No", "3", "3"),
					find(ran("/batchAlerts", order).gridRows.getRows(), 6, "few-" + u).subList(1, 13));
			// The replaced alert is gone from the full list too.
			assertNull(find(ran("/allBatchAlerts", order).gridRows.getRows(), 6, "many-" + u));
			assertNotNull(find(ran("/checkBatchAlerts").infoList, 0, "" + batch));

			assertEquals(2, ran("/notificationByParent", "parent_id", "" + box).infoList.size());
			// A parent_id that is not a number gives an empty list.
			assertTrue(ran("/notificationByParent", "parent_id", "box").infoList.isEmpty());
			assertTrue(output("/fullCalendar").contains("\"title\": \"later-" + u + "\",\n    \"start\": \"2099-01-01 10:00\""));
		} finally {
			// Only notifications that were saved have an id, so only those are stopped.
			for (Notification n : made) if (n.getNotification_id() != null) svc.stopNotification(n, admin);
		}
	}

	// J20 R&D projects

	private long table(long group, String name) throws Exception {
		// The new table's id is read back from the action log, as sampleType does.
		svc.addTable(1L, group, name, null, admin);
		return id("select al.parent_id from USE_ActionLog al join USE_ColumnValue cv on cv.columnvalue_id=al.structure_id "
				+ "where al.actiontype_id=2 and cv.columnstyle_id=1 and cv.value='" + name + "'");
	}

	/**
	 * Finds the row that holds the given value through its action log entry; the suffix u keeps
	 * the value unique.
	 */
	private long row(String value) throws Exception {
		return id("select al.parent_id from USE_ActionLog al join USE_ColumnValue cv on cv.columnvalue_id=al.structure_id "
				+ "where al.actiontype_id=4 and cv.value='" + value + "'");
	}

	public void testProjectsTheirUsersAndArchive() throws Exception {
		long projects = table(2L, "P-" + u);
		long title = svc.addTypeRow(1L, projects, 1L, 1L, "No", "Title", Collections.<NameValue>emptyList(), admin);
		assertEquals("", ran("/addProject", "structure_id", "" + projects, "value_add_" + title, "Proj-" + u).uploadInfo.getCode());
		long project = row("Proj-" + u);
		// A new project shows its table, the table's name, 0 in column 3, 1 in column 4 and the
		// Administrator.
		assertEquals(Arrays.asList("" + projects, "P-" + u, "0", "1", "Administrator"), find(ran("/allProjects").gridRows.getRows(), 0, "" + project).subList(1, 6));

		ran("/projectUserLevel", "structure_id", "" + project, "level", "1", "jqg_manageUsers_1", "on");
		// Adding a user at level 1 raises the count in column 4 from 1 to 2, and disconnecting
		// that user brings it back to 1.
		assertEquals("2", find(ran("/allProjects").gridRows.getRows(), 0, "" + project).get(4));
		ran("/disconnectUserLevel", "structure_id", "" + project, "jqg_manageUsers_1", "on");
		assertEquals("1", find(ran("/allProjects").gridRows.getRows(), 0, "" + project).get(4));

		assertEquals("", ran("/archiveProject", "structure_id", "" + project).uploadInfo.getCode());
		assertNull(find(ran("/allProjects").gridRows.getRows(), 0, "" + project));
		// An archived project leaves the active list and shows up in the archive, with its title
		// in column 9.
		assertEquals("Proj-" + u, find(ran("/allProjectsArchive").gridRows.getRows(), 0, "" + project).get(9));
	}

	public void testExperimentsSamplesMeasurementsAndNotes() throws Exception {
		long projects = table(2L, "P-" + u), entries = table(1L, "E-" + u);
		long title = svc.addTypeRow(1L, entries, 1L, 1L, "No", "Title", Collections.<NameValue>emptyList(), admin);
		long project = svc.addProject(1L, projects, Collections.<NameValue>emptyList(), admin);
		ran("/addRND", "structure_id", "" + entries, "root_id", "" + project, "type_id", "36", "value_add_" + title, "Exp-" + u);
		long experiment = row("Exp-" + u);
		assertEquals(Arrays.asList("" + experiment, "" + entries, "E-" + u, "0", "Administrator"), cells(ran("/rndExperiments", "structure_id", "" + project).gridRows.getRows(), 0).subList(0, 5));
		// The project's count in column 3 becomes 1 after one experiment is added.
		assertEquals("1", find(ran("/allProjects").gridRows.getRows(), 0, "" + project).get(3));
		ran("/addRND", "structure_id", "" + entries, "root_id", "" + experiment, "type_id", "37", "value_add_" + title, "Smp-" + u);
		long sample = row("Smp-" + u);
		assertEquals("Smp-" + u, cells(ran("/allSamples", "structure_id", "" + experiment).gridRows.getRows(), 0).get(6));

		String[] upload = {"structure_id", "" + entries, "root_id", "" + sample, "type_id", "38"};
		// Two tab-separated lines with two columns each are accepted.
		assertEquals("", measurements("1.5\t2\n3\t4\n", upload));
		assertEquals("The file should have two columns", measurements("1\t2\t3\n", upload));
		assertEquals("Incorrect parameters format", measurements(null, upload));
		List<?> measured = ran("/allMeasurements", "structure_id", "" + sample).gridRows.getRows();
		assertEquals(1, measured.size());
		// The two data lines give one measurement row, whose fourth cell reads 2.
		assertEquals("2", cells(measured, 0).get(3));

		NoteType type = new NoteType();
		type.setName("NT-" + u);
		type.setParent_id(entries);
		// addNoteType fills in the note type's id, which the calls below use.
		svc.addNoteType(type, admin.getUser_id());
		assertEquals("", ran("/noteAddRND", "note.name", "N-" + u, "note.comment", "seen", "note.ptype", "" + type.getNotetype_id(),
				"note.parent_id", "" + experiment, "credentials", "0").uploadInfo.getCode());
		List<?> types = ran("/noteTypeRND", "row_id", "" + experiment, "type_id", "" + entries).gridRows.getRows();
		// The first row is the Message type with id 0 and count 0; the new type follows with count
		// 1.
		assertEquals(Arrays.asList("0", "Message", "0"), cells(types, 0));
		assertEquals(Arrays.asList("" + type.getNotetype_id(), "NT-" + u, "1"), cells(types, 1));
		assertEquals(Arrays.asList("N-" + u, "seen", "Administrator"),
				cells(ran("/noteListRND", "row_id", "" + experiment, "type_id", "" + type.getNotetype_id()).infoList, 0).subList(1, 4));
	}

	/** Uploads content (none when null) as a tab-separated measurement file; returns the upload's code. */
	private String measurements(String content, String... params) throws Exception {
		// The action is taken from the proxy before it runs, so the upload fields can be set on
		// it.
		ActionProxy proxy = proxy("/addRNDMeasurements", params);
		ManageType action = (ManageType) proxy.getAction();
		if (content != null) {
			// The temporary file is removed when the JVM exits.
			action.upload = File.createTempFile("measurements", ".txt");
			action.upload.deleteOnExit();
			Files.write(action.upload.toPath(), content.getBytes("UTF-8"));
			action.uploadFileName = "measurements.txt";
		}
		proxy.execute();
		return action.uploadInfo.getCode();
	}

	// J21 audit trails

	public void testValueHistoryContentDeletedAndActivities() throws Exception {
		freezerAndBox("");
		svc.renameContainer(box, "B2-" + u, admin);
		// The rename adds a second audit entry after the first one, which records the box being
		// added.
		Map<Long, Audit> history = ran("/valuehistory", "id", "" + box).structurehistory.get(box);
		List<Audit> entries = new ArrayList<Audit>(history.values());
		assertEquals(2, entries.size());
		assertEquals(Arrays.asList("added", "B-" + u, "0"), Arrays.asList(entries.get(0).getValues()));
		assertEquals("F-" + u, entries.get(0).getParent());
		assertEquals(Arrays.asList("updated", "B2-" + u), Arrays.asList(entries.get(1).getValues()).subList(0, 2));

		// The freezer's content history includes the box's two entries.
		assertEquals(2, ran("/valuecontent", "id", "" + freezer).structurehistory.get(box).size());
		// The value is text: a name finds the container that held it, also after a rename.
		assertEquals(Collections.singleton(box), ran("/valuedeleted", "id", "B-" + u).structurehistory.keySet());

		// filter[5] is the enddate value, which is empty at first.
		String[] filter = {"reportuser", "1", "startdate", "2000-01-01", "enddate", "", "page", "1", "rows", "1", "sidx", "id", "sord", "desc"};
		ManageType activities = ran("/activities", filter);
		assertEquals("Rename", cells(activities.gridRows.getRows(), 0).get(1));
		assertTrue(activities.gridRows.getRecords() >= 7);
		// Between the first and the second of January 2000 the user has no activities.
		filter[5] = "2000-01-02";
		assertEquals(0, ran("/activities", filter).gridRows.getRecords());
		// Without dates every activity of the user is listed.
		assertTrue(ran("/activities", "reportuser", "1", "page", "1", "rows", "1", "sidx", "id", "sord", "desc").gridRows.getRecords() >= 7);
	}

	public void testAuditTrailsOfAnotherSite() throws Exception {
		// Keeps the user's preset site so it can be restored in finally.
		Object preset = value("select division_id from USE_UserCategoryDivision where user_id=1 and preset and action_off_id is null");
		long site = ((Administration) action("/editProject", "oper", "add", "name", "Site " + u, "description", "test")).row_id;
		try {
			run("/selectSite", "division_id", "" + site);
			freezerAndBox("");
			// Moves the freezer and box to the new site in the database, after they were created.
			update("update USE_Structure set division_id=" + site + " where structure_id in (" + freezer + ", " + box + ")");
			assertEquals(1, ran("/valuehistory", "id", "" + box).structurehistory.get(box).size());
			assertEquals(1, ran("/valuecontent", "id", "" + freezer).structurehistory.get(box).size());
			assertEquals(Collections.singleton(box), ran("/valuedeleted", "id", "B-" + u).structurehistory.keySet());
		} finally {
			// Switches the new site off again and gives back the earlier preset, in this order, so
			// later tests run on the first site.
			update("update USE_UserCategoryDivision set action_off_id=1 where division_id=" + site);
			update("update USE_Division set action_off_id=1 where division_id=" + site);
			update("update USE_UserCategoryDivision set preset=(division_id=" + preset + ") where user_id=1 and action_off_id is null");
		}
	}

	public void testBoxBookmarkedAgainKeepsWhenEarlierOnesWereSwitchedOff() throws Exception {
		freezerAndBox("A");
		for (int i = 1; i <= 3; i++)
			assertEquals("", ran("/bookmarkBox", "box_id", "" + box, "name", "BM" + i + "-" + u, "description", "again").uploadInfo.getCode());
		// The format takes a column name and a bookmark number, so one query template reads any of
		// the three bookmarks.
		String bookmark = "select %s from USE_Favorite where structure_id=" + box + " and name='BM%d-" + u + "'";
		// The second bookmark's action_id must be the action that switched the first one off.
		assertEquals("the first bookmark stays switched off by the second", id(String.format(bookmark, "action_id", 2)), id(String.format(bookmark, "action_off_id", 1)));
	}
}
