/*
 * Drives the sample-module actions through the action test harness as the administrator and checks
 * their grid, JSON and CSV answers against rows made with SampleData and against direct database
 * reads. Most tests start from lineage(), which builds a three-batch parent chain. Every name in
 * it carries d.tag, so the filters match only this test's rows. Several tests then ship one sample
 * of B before querying. The helpers build paging parameters, pull one column out of flattened grid
 * rows (SamplesTestCase.cells) and pick a batch's first sample id.
 */
package com.talnoro.fwa.action;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.talnoro.cellculture.mapping.Search;
import com.talnoro.fwa.model.Batch;
import com.talnoro.fwa.model.Shipping;
import com.talnoro.jqGrid.GridInfo;
import com.talnoro.use.mapping.Position;
import com.talnoro.use.mapping.UploadInfo;
import com.talnoro.use.mapping.container.Graph;

public class SamplesTest extends SamplesTestCase {

	/**
	 * Default paging of 50 rows on page 1, sorted by id ascending. grid() appends a test's own
	 * parameters after these, so a test's "sidx" is posted after the default one.
	 */
	private static final String[] GRID = {"rows", "50", "page", "1", "sidx", "id", "sord", "asc"};

	/**
	 * Set by lineage() or directly by a test; tests that skip lineage() leave a, b and c null.
	 */
	private SampleData d;
	private Batch a, b, c;

	/** Batch A (2 samples), its child B (3 samples, one shipped) and B's child C (1 sample, another project). */
	private void lineage() throws Exception {
		d = new SampleData(service());
		// Parent id 0 makes A a root; the tree test later reports A with parent 0.
		a = d.batch("A", "Line", 0, 2);
		b = d.batch("B", "Line", a.getBatch_id(), 3);
		// C belongs to project "Other", so filters on the "Line" project match only A and B.
		c = d.batch("C", "Other", b.getBatch_id(), 1);
	}

	private static String[] grid(String... params) {
		// Widens a copy of GRID by the extra count and copies the extras into the tail;
		// grid("parent", "B") yields 10 entries, with parent and B at indexes 8 and 9.
		String[] all = Arrays.copyOf(GRID, GRID.length + params.length);
		System.arraycopy(params, 0, all, GRID.length, params.length);
		return all;
	}

	private List<String> column(List<List<String>> rows, int i) {
		List<String> column = new ArrayList<String>();
		// Throws IndexOutOfBoundsException if a row has fewer than i + 1 cells.
		for (List<String> row : rows) column.add(row.get(i));
		return column;
	}

	private long sample(Batch batch) {
		// Takes the first id that SampleData lists for the batch and converts it to long, whatever
		// Number type it comes as.
		return ((Number) d.samples(batch.getBatch_id()).get(0)).longValue();
	}

	public void testComponentsOpensTheLastModulePageVisited() throws Exception {
		// Clearing lastVisited makes /components fall back to the batches page; fresh() then drops
		// cached entities so the action reads the updated row.
		update("update USE_UserCategoryDivision set lastVisited=null where user_id=1 and division_id=1 and action_off_id is null");
		fresh();
		assertEquals("success", run("/components"));
		assertEquals("/batches?type=3", response.getRedirectedUrl());
		// The servlet path set for this run is what gets recorded as the last visited page; it is
		// reset before /components, which must then redirect to /subjects.
		request.setServletPath("/subjects");
		assertEquals("success", run("/subjects"));
		request.setServletPath("");
		fresh();
		assertEquals("success", run("/components"));
		assertEquals("/subjects?", response.getRedirectedUrl());
	}

	public void testModulePagesShowTheirData() throws Exception {
		d = new SampleData(service());
		Samples batches = action("/batches", "type", "3");
		// The batches page opens with no batch (open_id 0) and stores the requested type in the
		// session as AType.
		assertEquals(Long.valueOf(0), batches.open_id);
		assertEquals(Long.valueOf(3), request.getSession().getAttribute("AType"));
		for (String page : new String[] {"/subjects", "/shipments", "/shipping", "/intransit", "/arrival"}) assertEquals(page, "success", run(page));
		Samples statistics = action("/statistics");
		// The statistics page defaults to a date range whose start lies before its end.
		assertTrue(statistics.startdate.compareTo(statistics.enddate) < 0);
		Samples reports = action("/reports", "startdate", "2024-01-01");
		assertEquals("2024-01-01", reports.startdate);
		assertEquals(Long.valueOf(1), reports.reportuser);
		List<String> locations = new ArrayList<String>();
		for (Search s : reports.reportlocations) locations.add(s.getValue());
		assertTrue(locations.contains("Box" + d.tag));
		assertEquals("Administrator", reports.reportusers.get(0).getValue());
		// Sets lastVisited to the reports page; the check after /activity proves that the activity
		// page leaves it unchanged.
		update("update USE_UserCategoryDivision set lastVisited='/reports?' where user_id=1 and division_id=1 and action_off_id is null");
		Samples activity = action("/activity");
		assertFalse(activity.reportusers.isEmpty());
		assertEquals("/reports?", value("select lastVisited from USE_UserCategoryDivision where user_id=1 and division_id=1 and action_off_id is null"));
	}

	public void testReasonsAreAddedEditedListedAndSuppressed() throws Exception {
		// nanoTime makes the reason name unique, so the contains checks on the shared table cannot
		// match an older row.
		String name = "Courier" + System.nanoTime();
		Samples added = action("/editReason", "oper", "add", "type_id", "2", "name", name, "description", "by courier", "intransit", "Yes", "sendmail", "No");
		String id = added.row_id.toString();
		String json = output("/allReasons", grid("type_id", "2", "sidx", "name"));
		// The JSON grid shows the posted intransit flag as the quoted text "Yes".
		assertTrue(json, json.contains(name) && json.contains("\"Yes\""));
		action("/editReason", "oper", "edit", "id", id, "name", name + "x", "description", "d", "intransit", "No");
		Samples list = action("/reasonRemove", "type_id", "2");
		// After the edit, the reason listed by /reasonRemove for type 2 has state_id 0.
		assertEquals(Long.valueOf(0), list.reasons.stream().filter(r -> r.getReason_id().toString().equals(id)).findFirst().get().getState_id());
		action("/editReason", "oper", "del", "id", id);
		// Deleting only sets action_off_id, so the row stays in the table but drops out of
		// /allReasons.
		assertNotNull(value("select action_off_id from FWA_Reason where reason_id=" + id));
		assertFalse(output("/allReasons", grid("type_id", "2")).contains(name));
		// Editing id 0 matches no reason and comes back with a non-empty message.
		assertFalse(((Samples) action("/editReason", "oper", "edit", "id", "0", "name", "x")).message.isEmpty());
	}

	public void testBatchesAreFilteredCountedAndEdited() throws Exception {
		lineage();
		// Ships one of B's three samples, so B's counts differ from A's.
		d.ship(sample(b), "Ship" + d.tag);
		List<List<String>> rows = cells(((Samples) action("/allBatches", grid("cellline", "Line" + d.tag))).gridRows);
		// Column 3 holds the batch name; only A and B match the "Line" project.
		assertEquals(Arrays.asList("A" + d.tag, "B" + d.tag), column(rows, 3));
		assertEquals(Arrays.asList("A" + d.tag, "No", "Type" + d.tag, "Administrator"), rows.get(1).subList(4, 8));
		assertEquals(Arrays.asList("0", "3", "2", "1"), rows.get(1).subList(9, 13));
		// An actiondate that is not a real date leaves the filter off, so both Line batches still
		// come back.
		assertEquals(2, ((Samples) action("/allBatches", grid("cellline", "Line" + d.tag, "actiondate", "2024-13-45"))).gridRows.getRecords());
		// The parent filter matches on the parent's name: only C has B as its parent.
		assertEquals(1, ((Samples) action("/allBatches", grid("parent", "B" + d.tag))).gridRows.getRecords());
		// A partial parent name matches B and C, whose parents both carry the tag.
		assertEquals(2, ((Samples) action("/allBatches", grid("parent", d.tag))).gridRows.getRecords());
		assertEquals(1, ((Samples) action("/allBatches", grid("open_id", a.getBatch_id().toString()))).gridRows.getRecords());
		// None of the lineage batches is QC-required, so the qcrequired filter returns nothing.
		assertEquals(0, ((Samples) action("/allBatches", grid("batchname", d.tag, "qcrequired", "1"))).gridRows.getRecords());
		// Filtering by C returns its whole ancestry, root first: A, B, C.
		assertEquals(Arrays.asList("A" + d.tag, "B" + d.tag, "C" + d.tag), column(cells(((Samples) action("/allBatches", grid("batch", "C" + d.tag))).gridRows), 3));
		Samples edit = action("/editBatch", "oper", "edit", "id", c.getBatch_id().toString(), "batch", "C" + d.tag, "cellline", "Line" + d.tag, "catalognumber", "New" + d.tag);
		assertEquals(c.getBatch_id(), edit.row_id);
		// The edit writes the new catalog number to FWA_Batch, while FWA_HBatch keeps the previous
		// value.
		assertEquals("New" + d.tag, value("select catalognumber from FWA_Batch where batch_id=" + c.getBatch_id()));
		assertEquals("Cat" + d.tag, value("select catalognumber from FWA_HBatch where batch_id=" + c.getBatch_id()));
		// Id 0 matches no batch, so the edit returns a message instead of a row id.
		assertFalse(((Samples) action("/editBatch", "oper", "edit", "id", "0")).message.isEmpty());
	}

	public void testAutocompletesOfBatchProjectCatalogAndColumnValues() throws Exception {
		lineage();
		// A lower-case "b" still finds B, so the batch lookup ignores case.
		String json = output("/batch", "term", "b" + d.tag);
		assertTrue(json, json.contains("\"id\": \"" + b.getBatch_id() + "\"") && json.contains("\"label\": \"B" + d.tag + "\""));
		List<String> values = new ArrayList<String>();
		// The upper-cased tag matches both projects, which come back in name order.
		for (Search s : ((Samples) action("/cellline", "term", d.tag.toUpperCase())).search) values.add(s.getValue());
		assertEquals(Arrays.asList("Line" + d.tag, "Other" + d.tag), values);
		assertEquals("Cat" + d.tag, ((Samples) action("/catalognumber", "term", "cat" + d.tag)).search.get(0).getValue());
		// Matches the "first" value that SampleData stored under its column.
		assertEquals("first", ((Samples) action("/columnValue", "term", "FIR", "id", "" + d.columnId)).search.get(0).getValue());
	}

	public void testLineageShowsPathAndTreeAndRefusesACycle() throws Exception {
		lineage();
		List<String> names = new ArrayList<String>();
		// Each graph node is rendered as name<parent_id; asking for B yields the whole chain from
		// root A down to leaf C.
		for (Graph g : ((Samples) action("/batchTree", "batch_id", b.getBatch_id().toString())).graphs) names.add(g.getName() + "<" + g.getParent_id());
		assertEquals(Arrays.asList("A" + d.tag + "<0", "B" + d.tag + "<" + a.getBatch_id(), "C" + d.tag + "<" + b.getBatch_id()), names);
		// Making C the parent of its own ancestor A would close a loop, so the action refuses.
		assertEquals("Closed Path is not allowed, Parent Batch: C" + d.tag, ((Samples) action("/findBatchTree", "batch_id", a.getBatch_id().toString(), "parent_id", "C" + d.tag)).uploadInfo.getCode());
		// A batch as its own parent counts as a closed path too.
		assertEquals("Closed Path is not allowed, Parent Batch: A" + d.tag, ((Samples) action("/findBatchTree", "batch_id", a.getBatch_id().toString(), "parent_id", "A" + d.tag)).uploadInfo.getCode());
		// A, already an ancestor of C, is accepted as C's parent and returns an empty code.
		assertEquals("", ((Samples) action("/findBatchTree", "batch_id", c.getBatch_id().toString(), "parent_id", "A" + d.tag)).uploadInfo.getCode());
		String json = output("/findBatchTree", "batch_id", c.getBatch_id().toString(), "parent_id", "None" + d.tag);
		// An unknown parent name is reported in the JSON answer.
		assertTrue(json, json.contains("Incorrect Parent Batch: None" + d.tag));
	}

	public void testSummariesPerProject() throws Exception {
		lineage();
		d.ship(sample(b), "Ship" + d.tag);
		List<List<String>> rows = cells(((Samples) action("/allSubjects", grid("sidx", "cellline", "cellline", d.tag))).gridRows);
		// Line has 2 batches and 5 samples (A's 2 plus B's 3); the last two columns sum to the
		// sample column (4 + 1 for Line, 1 + 0 for Other), with one of B's samples shipped.
		assertEquals(Arrays.asList(Arrays.asList("Line" + d.tag, "Line" + d.tag, "2", "5", "4", "1"), Arrays.asList("Other" + d.tag, "Other" + d.tag, "1", "1", "1", "0")), rows);
		List<List<String>> lines = cells(((Samples) action("/allCellLines", GRID)).gridRows);
		assertTrue(lines.contains(Arrays.asList("Line" + d.tag, "Line" + d.tag, "4")));
	}

	public void testShipmentHistoryAndShipmentsInTransit() throws Exception {
		lineage();
		Shipping shipping = d.ship(sample(b), "Ship" + d.tag);
		String id = shipping.getShipping_id().toString();
		// Filters history by the shipment description, removal reason text and shipping month
		// together.
		List<List<String>> history = cells(((Samples) action("/allShipments", grid("description", "Ship" + d.tag, "removal", "Ship", "shipping", "2024-01"))).gridRows);
		assertEquals(Arrays.asList(id, "Ship" + d.tag, "2024-01-02", "Shipping", "Shipping", "Administrator"), history.get(0).subList(0, 6));
		assertEquals(Arrays.asList("1", "", ""), history.get(0).subList(8, 11));
		// While in transit, the shipment is listed under reason 1.
		assertTrue(column(cells(((Samples) action("/allShipments", grid("reason_id", "1"))).gridRows), 0).contains(id));
		Position p = new Position();
		p.setNode(d.boxId);
		p.setRow(8);
		p.setCol(8);
		// Records the shipped sample's arrival into the test box at row 8, column 8; after this,
		// reason 1 no longer lists the shipment.
		d.service.newArrival(1L, shipping.getShipping_id(), Arrays.asList(p), 1L, Arrays.asList(sample(b)), d.user, new UploadInfo());
		assertFalse(column(cells(((Samples) action("/allShipments", grid("reason_id", "1"))).gridRows), 0).contains(id));
		history = cells(((Samples) action("/allShipments", grid("description", "Ship" + d.tag, "sactiondate", "2024-01-01"))).gridRows);
		// After arrival, columns 8 and 9 hold 1 and the arriving user, where before the arrival
		// they were 1 and two empty cells.
		assertEquals(Arrays.asList("1", "Administrator"), history.get(0).subList(8, 10));
	}

	public void testHistoryOfASample() throws Exception {
		lineage();
		long sample = sample(b);
		// Changes the sample's column value from "first" to "second", which the value history then
		// shows as new and old.
		d.service.editValue(sample, d.columnId, "second", 4L, d.user);
		List<List<String>> values = cells(((Samples) action("/sampleValueHistory", "id", "" + sample)).infoList);
		// The first history row has 6 cells; row 1 holds the change.
		assertEquals(6, values.get(0).size());
		assertEquals(Arrays.asList("t", "Note" + d.tag, "second", "first"), values.get(1));
		d.ship(sample, "Ship" + d.tag);
		List<GridInfo> shipments = ((Samples) action("/sampleHistory", "id", "" + sample)).infoList;
		// The shipment row starts with the sample's box and position, followed by the shipment
		// fields.
		assertEquals(Arrays.asList("Box" + d.tag, "A", "3", "Ship" + d.tag, "2024-01-02", "Shipping", "Shipping"), shipments.get(0).getCell().subList(0, 7));
	}

	public void testVialStatisticsChartAndCsv() throws Exception {
		lineage();
		d.ship(sample(b), "Ship" + d.tag);
		// The wide range covers every test row; "x" in siteParameters adds no label, leaving only
		// the site's own label.
		Samples all = action("/vialStatistics", "startdate", "2000-01-01", "enddate", "2999-01-01", "reasonType", "all", "siteParameters", "1,x");
		assertEquals(Arrays.asList("Laboratory"), all.gridRows.getLabels());
		long total = all.gridRows.getStatistics().getTotal_amount();
		// Lineage alone made 6 samples (2 + 3 + 1), so the total is at least that.
		assertTrue(total >= 6);
		assertTrue(all.gridRows.getStatistics().getDays().signum() > 0);
		// items_day must equal total / days to within 1.
		assertEquals(total / all.gridRows.getStatistics().getDays().longValue(), all.gridRows.getStatistics().getItems_day().longValue(), 1);
		// The per-user breakdown labels by login name rather than by screen name.
		Samples shipped = action("/vialStatistics", "startdate", "2000-01-01", "enddate", "2999-01-01", "reasonType", "shipping", "userParameters", "1");
		assertEquals(Arrays.asList("admin"), shipped.gridRows.getLabels());
		String csv = output("/vialStatisticsExport", "startdate", "2000-01-01", "enddate", "2999-01-01", "reasonType", "all");
		// The CSV is sent as a download whose file name starts with Statistics.
		assertTrue(response.getHeader("Content-Disposition").startsWith("attachment; filename=Statistics"));
		assertTrue(csv.startsWith("\"Site\",\"Location\",\"Box\""));
		// Expects a row for C's sample, whose parent B and project Other appear in their columns.
		assertTrue(csv, csv.contains("\"Laboratory\",\"Box" + d.tag + "\",\"Box" + d.tag + "\",\"A\",\"6\",\"\",\"Other" + d.tag + "\",\"Cat" + d.tag + "\",\"C" + d.tag + "\",\"B" + d.tag + "\",\"Type" + d.tag + "\",\"Administrator\""));
		// For this test's lines carrying "No", the second and third fields hold the same value, as
		// in C's row where both are the box name.
		for (String line : csv.split("\n")) if (line.contains(d.tag) && line.contains("\"No\"")) assertEquals(line, line.split(",")[1], line.split(",")[2]);
		String byUser = output("/vialStatisticsExport", "startdate", "2000-01-01", "enddate", "2999-01-01", "reasonType", "shipping", "userParameters", "1");
		// In the per-user shipping export the location fields are empty and the project comes
		// sixth.
		assertTrue(byUser, byUser.contains("\"Laboratory\",\"\",\"\",\"\",\"\",\"\",\"Line" + d.tag + "\""));
		assertTrue(output("/vialStatisticsExport", "startdate", "2000-01-01", "enddate", "2999-01-01", "reasonType", "all", "userParameters", "1").contains("\"C" + d.tag + "\""));
	}
}
