/*
 * Integration tests that run the container tree's Struts actions against real data built fresh for
 * each test. setUp logs in as the admin and saves the user's current container and the highest
 * visited-row id. It then builds the freezer with StructureInterface and reads the new ids back by
 * SQL on V_Nodes and USE_ActionLog. Each test sends requests through job(), which executes the
 * action proxy and returns the TreeStructure action for its fields to be checked. tearDown removes
 * every container listed in tops and restores the saved user state, so a test that makes a new
 * top-level container must add it to tops.
 */
package com.talnoro.use.action;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.opensymphony.xwork2.ActionProxy;
import com.talnoro.base.ActionTestCase;
import com.talnoro.fwa.model.Batch;
import com.talnoro.fwa.model.Shipping;
import com.talnoro.jqGrid.GridInfo;
import com.talnoro.jsTree.Node;
import com.talnoro.jsTree.TreeType;
import com.talnoro.pts.model.User;
import com.talnoro.use.jpa.StructureInterface;
import com.talnoro.use.mapping.NameValue;
import com.talnoro.use.mapping.UploadInfo;
import com.talnoro.use.mapping.container.Content;
import com.talnoro.use.mapping.container.Element;
import com.talnoro.use.mapping.container.ImportBarcode;
import com.talnoro.use.mapping.container.Initialize;
import com.talnoro.use.mapping.container.Vial;
import com.talnoro.use.model.Division;

/**
 * The container tree page and its jobs, on a freezer made for each test through the program's own services: two racks
 * (R1, R2) of two 3x3 boxes each (B1, B2), three samples of a new sample type in the first box, on the diagonal.
 */
public class TreeStructureTest extends ActionTestCase {

	/**
	 * Per-run prefix of "T" plus nanoTime in base 36; every title, barcode and type name starts
	 * with it, so the lookups by title in setUp and the tests find only this run's rows.
	 */
	String tag;
	/**
	 * Ids filled in by setUp; visited is the highest USE_UserVisited id before the test, and
	 * tearDown deletes every row above it.
	 */
	long division, freezer, rack1, rack2, box11, box12, box21, box22, sampleType, batch, visited;
	/**
	 * Index i matches the diagonal cell (row i, column i) that setUp fills with barcode tag+"S"+i.
	 */
	long[] samples = new long[3], vials = new long[3];
	/**
	 * Kept as the raw query result; if it is null, string concatenation in tearDown writes the SQL
	 * literal null back.
	 */
	Object lastContainer;
	StructureInterface service;
	User user;
	/**
	 * Top-level containers tearDown removes, freezer first; tests append the top containers they
	 * create.
	 */
	List<Long> tops = new ArrayList<Long>();

	@Override
	protected void setUp() throws Exception {
		super.setUp();
		// The session attributes read next exist only after a successful login.
		assertEquals("success", login());
		user = (User) request.getSession().getAttribute("user");
		division = ((Division) request.getSession().getAttribute("research")).getDivision_id();
		// Read before any test runs, because opening a box with /vials overwrites this column
		// (checked in testBoxAndPlateView).
		lastContainer = value("select container_id from USE_UserCategoryDivision where user_id=1 and action_off_id is null");
		// coalesce yields 0 on an empty table, so tearDown's "greater than" delete still removes
		// every row this test adds.
		visited = num("select coalesce(max(uservisited_id), 0) from USE_UserVisited");
		service = applicationContext.getBean(StructureInterface.class);
		tag = "T" + Long.toString(System.nanoTime(), 36);
		// Keys 0, 1, 2 order the levels as freezer (1x2), racks (2x1) and boxes (3x3); postfix 1
		// numbers the racks and boxes from 1, giving the R1/R2 and B1/B2 titles the tests expect,
		// while the freezer without a postfix is just tag+"F".
		Map<Long, Initialize> levels = new TreeMap<Long, Initialize>();
		levels.put(0L, level(tag + "F", null, 1, 2));
		levels.put(1L, level(tag + "R", 1L, 2, 1));
		levels.put(2L, level(tag + "B", 1L, 3, 3));
		service.quickSetup(division, levels, 0, user, new UploadInfo());
		freezer = num("select node from V_Nodes where title='" + tag + "F'");
		tops.add(freezer);
		// The freezer has one row of two columns, so the racks sit at columns 0 and 1; each rack
		// has two rows of one column, so its boxes sit at rows 0 and 1, column 0.
		rack1 = child(freezer, 0, 0);
		rack2 = child(freezer, 0, 1);
		box11 = child(rack1, 0, 0);
		box12 = child(rack1, 1, 0);
		box21 = child(rack2, 0, 0);
		box22 = child(rack2, 1, 0);
		service.addType(division, 12L, tag + "Type", Arrays.asList(1L), Arrays.asList(1L), Arrays.asList(0L), Arrays.asList("Color"), user);
		// The new type's id is the parent of the active type-2 log row whose column value (style
		// 1) is the type's name.
		sampleType = num("select al.parent_id from USE_ActionLog al join USE_ColumnValue cv on cv.columnvalue_id=al.structure_id"
				+ " where al.actiontype_id=2 and al.active and cv.columnstyle_id=1 and cv.value='" + tag + "Type'");
		NameValue red = new NameValue();
		// The value is keyed on the structure of the type-1 log row under the new type, which
		// later reads back as the "Color" row of each sample.
		red.setName_id(num("select structure_id from USE_ActionLog where actiontype_id=1 and parent_id=" + sampleType));
		red.setValue("red");
		List<ImportBarcode> cells = new ArrayList<ImportBarcode>();
		// Three cells on the diagonal: (0,0), (1,1) and (2,2).
		for (int i = 0; i < 3; i++) {
			ImportBarcode cell = new ImportBarcode();
			cell.setRow(i);
			cell.setCol(i);
			cell.setBarcode(tag + "S" + i);
			cells.add(cell);
		}
		service.rootContainer(box11); // new vial locations are linked (34) to the root the service computed last
		// Every sample gets the same "red" value, and the returned batch id is kept for the batch
		// queries.
		batch = service.addBatchBarcodes(division, sampleType, batch(tag + "Batch"), box11, cells, Arrays.asList(red), null, user, new UploadInfo());
		for (int i = 0; i < 3; i++) {
			// The sample is found through its barcode value (column style 16), and its vial is the
			// parent of the active type-9 log row on that sample.
			samples[i] = num("select parent_id from V_Value where columnstyle_id=16 and value='" + tag + "S" + i + "'");
			vials[i] = num("select parent_id from USE_ActionLog where actiontype_id=9 and active and structure_id=" + samples[i]);
		}
	}

	@Override
	protected void tearDown() throws Exception {
		// Removed before the user's container is restored.
		for (Long top : tops)
			service.removeContainer(top, user);
		update("update USE_UserCategoryDivision set container_id=" + lastContainer + " where user_id=1 and action_off_id is null");
		update("delete from USE_UserVisited where uservisited_id>" + visited);
		super.tearDown();
	}

	/**
	 * Builds one level of quickSetup: name prefix, first number of the postfix (null for none),
	 * and the grid size in rows and columns.
	 */
	Initialize level(String name, Long postfix, long rows, long cols) {
		Initialize level = new Initialize();
		level.setName(name);
		level.setPostfix(postfix);
		level.setMaxrow(rows);
		level.setMaxcol(cols);
		return level;
	}

	Batch batch(String name) {
		Batch b = new Batch();
		b.setBatch(name);
		// The cell line is the batch name plus "Cell", as testSampleAndBatchDetails expects.
		b.setCellline(name + "Cell");
		return b;
	}

	long num(String sql) throws Exception {
		// A null result (no row) fails here with a NullPointerException on unboxing.
		return ((Number) value(sql)).longValue();
	}

	long child(long parent, int row, int col) throws Exception {
		// Finds a container by its parent and grid place.
		return num("select node from V_Nodes where parent=" + parent + " and row=" + row + " and col=" + col);
	}

	long style(long container) throws Exception {
		// The container's style is the parent of its active type-7 log row; tests pass it as
		// createNode's "style" so new nodes copy an existing container's kind.
		return num("select parent_id from USE_ActionLog where actiontype_id=7 and active and structure_id=" + container);
	}

	/** Denies the admin the freezer (type 43) while the job runs. */
	void denied(Runnable job) throws Exception {
		update("insert into USE_ActionLog (structure_id, parent_id, actiontype_id, active, action_id) values (" + freezer + ", 1, 43, true, 1)");
		try {
			job.run();
		} finally {
			// Runs in finally so the denial is switched off even when an assertion inside the job
			// fails.
			update("update USE_ActionLog set active=false, action_off_id=1 where actiontype_id=43 and action_off_id is null and structure_id=" + freezer);
		}
	}

	/** Runs a job through struts.xml and hands back its action, whose fields hold what the JSON result wrote. */
	TreeStructure job(String uri, String... params) {
		// Checked exceptions are wrapped so job can be called inside the Runnable lambdas given to
		// denied.
		try {
			ActionProxy proxy = proxy(uri, params);
			assertEquals("success", proxy.execute());
			return (TreeStructure) proxy.getAction();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Node titles for one navigateNode call, in the order the action returns them.
	 */
	List<String> titles(String id) {
		List<String> titles = new ArrayList<String>();
		for (Node node : job("/navigateNode", "id", id).jstree)
			titles.add(node.getData());
		return titles;
	}

	/**
	 * Builds a found list in the "#node_<id>" form the search and lastVisited actions return,
	 * keeping the given order.
	 */
	List<String> path(long... ids) {
		List<String> path = new ArrayList<String>();
		for (long id : ids)
			path.add("#node_" + id);
		return path;
	}

	public void testBrowseTheTreeLevelByLevel() throws Exception {
		assertEquals("success", proxy("/tree").execute());
		assertEquals("/WEB-INF/pages/tree.jsp", response.getForwardedUrl());
		Node top = null;
		// Id "0" asks for the top level; only this run's freezer is picked out, since other top
		// containers may exist.
		for (Node node : job("/navigateNode", "id", "0").jstree)
			if (node.getAttr().getId().equals("node_" + freezer))
				top = node;
		assertEquals(tag + "F", top.getData());
		assertEquals("closed", top.getState());
		String freezerType = top.getAttr().getRel();
		assertEquals(Arrays.asList(tag + "R1", tag + "R2"), titles("" + freezer));
		assertEquals(Arrays.asList(tag + "B1", tag + "B2"), titles("" + rack1));
		Node box = job("/navigateNode", "id", "" + rack1).jstree.get(0);
		// A box has no "closed" state, unlike the freezer above, and navigating into it returns
		// nothing.
		assertNull(box.getState());
		assertTrue(titles("" + box11).isEmpty());
		// A non-numeric id gives an empty list, not an error.
		assertTrue(titles("x").isEmpty());
		assertTrue(output("/navigateNode", "id", "" + freezer).contains("\"id\": \"node_" + rack1 + "\""));
		assertTrue(output("/navigateFreezer", "id", "" + division).contains("\"id\": \"node_" + freezer + "\""));

		// the types: the freezer's type at the top, then racks under it, boxes under racks and nothing under boxes
		TreeStructure types = job("/treeTypes");
		assertTrue(types.treeTypes.getValid_children().contains(freezerType));
		Map<String, List<String>> children = new TreeMap<String, List<String>>();
		for (TreeType type : types.treeTypes.getTypes())
			children.put(type.getType_id(), type.getValid_children());
		// The rack type is taken as the first valid child of the freezer's type.
		String rackType = children.get(freezerType).get(0);
		assertEquals(Arrays.asList(box.getAttr().getRel()), children.get(rackType));
		assertEquals(Arrays.asList("none"), children.get(box.getAttr().getRel()));

		// a denied freezer is left out of navigateFreezer's top level
		denied(() -> {
			for (Node node : job("/navigateFreezer", "id", "" + division).jstree)
				assertFalse(node.getAttr().getId().equals("node_" + freezer));
		});
	}

	public void testLastVisitedAndSelection() throws Exception {
		// setVisitedBox answers with the box it stored, and lastVisited then gives the path from
		// the top down to it.
		assertEquals(Long.valueOf(box12), job("/setVisitedBox", "box_id", "" + box12).box_id);
		assertEquals(path(freezer, rack1, box12), job("/lastVisited").found);

		// Visiting a vial stores its box, and the next /vials call marks that vial selected.
		assertEquals(Long.valueOf(box11), job("/setVisited", "structure_id", "" + vials[1]).box_id);
		assertEquals(path(freezer, rack1, box11), job("/lastVisited").found);
		assertEquals(Long.valueOf(vials[1]), job("/vials", "id", "" + box11).container.getSelected());
		// The selection is used up: a second /vials on the same box has none.
		assertNull(job("/vials", "id", "" + box11).container.getSelected());
		// A box id is not a vial, so setVisited answers 0.
		assertEquals(Long.valueOf(0), job("/setVisited", "structure_id", "" + box11).box_id);

		ActionProxy open = proxy("/openBox", "box_id", "" + box22);
		assertEquals("success", open.execute());
		assertTrue(response.getRedirectedUrl(), response.getRedirectedUrl().matches(".*/tree(\\.action)?"));
		assertEquals(path(freezer, rack2, box22), job("/lastVisited").found);

		// setVisitedSample goes from a sample to the box holding its vial; given a box id it
		// answers 0.
		assertEquals(Long.valueOf(box11), job("/setVisitedSample", "structure_id", "" + samples[2]).box_id);
		assertEquals(Long.valueOf(vials[2]), job("/vials", "id", "" + box11).container.getSelected());
		assertEquals(Long.valueOf(0), job("/setVisitedSample", "structure_id", "" + box11).box_id);
		assertEquals(Long.valueOf(box11), request.getSession().getAttribute("ShippedVial"));

		// the vials shown are the recently visited ones, each with its own top container
		job("/sampleInfo", "id", "" + vials[1]);
		job("/sampleInfo", "id", "" + vials[0]);
		// Sorted by content_id ascending; cell 0 of each grid row is the sample id and cell 1 the
		// title of its top container.
		ActionProxy recent = proxy("/lastVisitedVial", "sidx", "content_id", "sord", "asc");
		assertEquals("success", recent.execute());
		List<String> seen = new ArrayList<String>();
		for (GridInfo row : ((ManageType) recent.getAction()).infoList)
			if (row.getCell().get(0).equals("" + samples[0]) || row.getCell().get(0).equals("" + samples[1])) seen.add(row.getCell().get(1));
		assertEquals(Arrays.asList(tag + "F", tag + "F"), seen);
	}

	public void testSearchLocationsByName() throws Exception {
		// the two boxes B2 (one in each rack): each path from the top
		assertEquals(path(freezer, rack1, box12, freezer, rack2, box22), job("/searchNode", "title", tag + "B2").found);
		// checkNodeValue gives only the matching node, not its path.
		assertEquals(path(rack1), job("/checkNodeValue", "title", tag + "R1").found);
		// The bare tag matches nothing, so the match is on the whole name.
		assertTrue(job("/checkNodeValue", "title", tag).found.isEmpty());
		// names only: the status "1", row and column values of the containers do not match
		assertFalse(job("/checkNodeValue", "title", "1").found.contains("#node_" + freezer));
		assertFalse(job("/searchNode", "title", "0").found.contains("#node_" + rack1));
	}

	public void testCreateNodes() throws Exception {
		// In a one-column rack, position 2 becomes row 2, column 0, below the two boxes.
		TreeStructure created = job("/createNode", "id", "" + rack1, "style", "" + style(box11), "title", tag + "New", "position", "2");
		assertEquals(1, created.response.getStatus());
		assertEquals(Arrays.asList(tag + "B1", tag + "B2", tag + "New"), titles("" + rack1));
		assertEquals(created.response.getId().longValue(), child(rack1, 2, 0));
		assertTrue(output("/createNode", "id", "" + rack2, "style", "" + style(box11), "title", tag + "X", "position", "3").contains("\"status\": 1"));

		// an occupied place: the reason, and nothing made
		String answer = output("/createNode", "id", "" + rack1, "style", "" + style(box11), "title", tag + "Busy", "position", "1");
		assertTrue(answer, answer.contains("\"code\": \"Specified location is not empty\""));
		assertEquals(0, num("select count(*) from V_Nodes where title='" + tag + "Busy'"));
		// Places are row_col pairs; "0_0" is taken by B1, so the call fails with status 0 and the
		// free place "5_0" is not filled either.
		TreeStructure busy = job("/createNode", "id", "" + rack2, "style", "" + style(box11), "title", tag + "Busy", "locat_add_1", "5_0", "locat_add_2", "0_0");
		assertEquals(0, busy.response.getStatus());
		assertEquals(0, num("select count(*) from V_Nodes where title like '" + tag + "Busy%'"));

		// several places at the top level, named with the postfix
		long row = 1000 + System.nanoTime() % 1000000;
		// With postfix 7, the two places are named Top7 and Top8.
		TreeStructure top = job("/createNode", "id", "0", "style", "" + style(freezer), "title", tag + "Top", "postfix", "7",
				"locat_add_1", row + "_0", "locat_add_2", (row + 1) + "_0");
		assertEquals(1, top.response.getStatus());
		tops.add(top.response.getId());
		tops.add(num("select node from V_Nodes where title='" + tag + "Top7'"));
		List<String> titles = titles("0");
		assertTrue(titles.containsAll(Arrays.asList(tag + "Top7", tag + "Top8")));
		// Top-level containers record the negated division as their parent.
		assertEquals(-division, num("select parent from V_Nodes where title='" + tag + "Top8'"));
	}

	public void testRenameMoveAndSuppress() throws Exception {
		assertEquals(1, job("/renameNode", "id", "" + box12, "title", tag + "Renamed").response.getStatus());
		assertEquals(Arrays.asList(tag + "B1", tag + "Renamed"), titles("" + rack1));
		long renames = num("select count(*) from USE_Action where actionname_id=36");
		// Renaming to the same title still reports success but writes no new USE_Action row with
		// actionname 36.
		assertEquals(1, job("/renameNode", "id", "" + box12, "title", tag + "Renamed").response.getStatus());
		assertEquals(renames, num("select count(*) from USE_Action where actionname_id=36"));

		// into the other rack after its first box: the box already there is pushed to the next place
		assertEquals(1, job("/moveContainer", "id", "" + box12, "ref", "" + rack2, "sort", box21 + "_" + box12 + "_" + box22).response.getStatus());
		assertEquals(Arrays.asList(tag + "B1", tag + "Renamed", tag + "B2"), titles("" + rack2));
		assertEquals(box22, child(rack2, 2, 0));
		// The same kind of move without a sort fails with status 0.
		assertEquals(0, job("/moveContainer", "id", "" + box12, "ref", "" + rack1).response.getStatus());

		// a box with samples under another top container: its vials follow to the new top (type 34)
		long top = job("/createNode", "id", "0", "style", "" + style(freezer), "title", tag + "Top", "position", "" + (1000 + System.nanoTime() % 1000000)).response.getId();
		tops.add(top);
		assertEquals(1, job("/moveContainer", "id", "" + box11, "ref", "" + top, "sort", "" + box11).response.getStatus());
		// After the move, V_VialsSample reports the new top as the sample's root.
		assertEquals(top, num("select root_id from V_VialsSample where sample_id=" + samples[0]));
		job("/setVisitedBox", "box_id", "" + box11);
		assertEquals(path(top, box11), job("/lastVisited").found);

		// moveNode: rows follow the order given, and the old parent's rows close up
		assertEquals(1, job("/moveNode", "id", "" + box21, "ref", "" + rack1, "sort", "" + box21).response.getStatus());
		// box21 takes row 0 in rack1 as given by sort, and box12 and box22 left in rack2 close up
		// to rows 0 and 1.
		assertEquals(box21, child(rack1, 0, 0));
		assertEquals(Arrays.asList(0L, 1L), Arrays.asList(num("select row from V_Nodes where node=" + box12), num("select row from V_Nodes where node=" + box22)));

		// removeContainer leaves the gap, removeNode closes it
		assertEquals(1, job("/removeContainer", "id", "" + box12).response.getStatus());
		assertEquals(Arrays.asList(tag + "B2"), titles("" + rack2));
		// box22 keeps row 1 after box12 at row 0 is removed.
		assertEquals(1, num("select row from V_Nodes where node=" + box22));
		// A new box is put in the gap at row 0, and removing it with removeNode moves box22 up to
		// row 0.
		long first = job("/createNode", "id", "" + rack2, "style", "" + style(box22), "title", tag + "First", "position", "0").response.getId();
		assertEquals(1, job("/removeNode", "id", "" + first).response.getStatus());
		assertEquals(Arrays.asList(tag + "B2"), titles("" + rack2));
		assertEquals(0, num("select row from V_Nodes where node=" + box22));
	}

	public void testConfigurationSubtree() throws Exception {
		// config returns a one-element list holding the asked container with its subtree.
		List<Element> tree = job("/config", "structure_id", "" + freezer).tree;
		assertEquals(1, tree.size());
		Element top = tree.get(0);
		assertEquals(tag + "F", top.getName());
		assertEquals(tag + "F", top.getType());
		// The style name is the level name followed by rows "X" columns.
		assertEquals(tag + "F 1X2", top.getStyle());
		assertEquals(2, top.getMaxcol());
		assertFalse(top.isIsholder());
		assertTrue(top.isTactive() && top.isSactive() && top.isEactive());
		assertEquals(Long.valueOf(0), top.getIsprivate());
		assertEquals(2, top.getChildren().size());
		assertEquals(tag + "R2", top.getChildren().get(1).getName());
		assertEquals(Long.valueOf(1), top.getChildren().get(1).getCol());
		Element box = job("/config", "structure_id", "" + box11).tree.get(0);
		assertTrue(box.isIsholder());
		// A box holds vials, so it has no child containers and its children are null.
		assertNull(box.getChildren());
	}

	public void testBoxAndPlateView() throws Exception {
		// containerValues gives the box's size but leaves its vials empty.
		Element size = job("/containerValues", "id", "" + box11).container;
		assertEquals(3, size.getMaxrow());
		assertTrue(size.isIsholder() && size.getVials().isEmpty());

		// /vials fills the vials and, as checked below, sets the user's current container to the
		// box and adds one visited row of type 2 for it.
		Element box = job("/vials", "id", "" + box11).container;
		assertEquals(3, box.getVials().size());
		Vial vial = box.getVials().get(1);
		assertEquals(Long.valueOf(vials[1]), vial.getVial_id());
		assertEquals(Long.valueOf(1), vial.getCol());
		assertEquals(tag + "S1", vial.getSamples().get(0).getBarcode());
		assertEquals(Long.valueOf(samples[1]), vial.getSamples().get(0).getContent_id());
		assertEquals(box11, num("select container_id from USE_UserCategoryDivision where user_id=1 and action_off_id is null"));
		assertEquals(1, num("select count(*) from USE_UserVisited where type_id=2 and structure_id=" + box11));
		assertTrue(job("/vials", "id", "" + box12).container.getVials().isEmpty());

		// /plate given a sample returns the box holding it, with that sample selected.
		Element plate = job("/plate", "id", "" + samples[2]).container;
		assertEquals(Long.valueOf(box11), plate.getId());
		assertEquals(Long.valueOf(samples[2]), plate.getSelected());
		// With access validatePlateLocation selects the box itself; under denial it answers 0 and
		// /plate returns no vials.
		assertEquals(Long.valueOf(box11), job("/validatePlateLocation", "id", "" + box11).container.getSelected());
		denied(() -> {
			assertEquals(Long.valueOf(0), job("/validatePlateLocation", "id", "" + box11).container.getSelected());
			assertNull(job("/plate", "id", "" + samples[2]).container.getVials());
		});
	}

	public void testSampleAndBatchDetails() throws Exception {
		Content sample = job("/sampleContent", "id", "" + samples[0]).content;
		assertEquals(tag + "Batch", sample.getBatch());
		assertEquals(tag + "BatchCell", sample.getCellline());
		assertEquals(tag + "Type", sample.getContent());
		assertEquals(Long.valueOf(sampleType), sample.getType_id());
		assertEquals(Long.valueOf(vials[0]), sample.getVial_id());
		assertEquals("Administrator", sample.getTechnician());
		// The sample shows two rows, its barcode first and then Color, while sampleValues gives
		// only one row and structureContent two.
		assertEquals(2, sample.getRows().size());
		assertEquals(tag + "S0", sample.getRows().get(0).getValue());
		assertEquals("Color", sample.getRows().get(1).getName());
		assertEquals("red", sample.getRows().get(1).getValue());
		assertEquals(1, job("/sampleValues", "id", "" + samples[0]).content.getRows().size());
		Content all = job("/structureContent", "id", "" + samples[0]).content;
		assertEquals(Long.valueOf(sampleType), all.getType_id());
		assertEquals(2, all.getRows().size());

		// sampleInfo, given a vial, answers with its sample and logs a visited row of type 3 for
		// the vial.
		assertEquals(Long.valueOf(samples[1]), job("/sampleInfo", "id", "" + vials[1]).content.getContent_id());
		assertEquals(1, num("select count(*) from USE_UserVisited where type_id=3 and structure_id=" + vials[1]));
		Content hover = job("/sampleHover", "id", "" + vials[1]).content;
		assertEquals(tag + "S1", hover.getBarcode());
		assertEquals(tag + "Batch", hover.getBatch());

		Content ofBatch = job("/batchContent", "id", "" + batch).content;
		assertEquals(tag + "Batch", ofBatch.getBatch());
		assertFalse(ofBatch.getQcrequired());
		// A batch made with no cells and no values still reports its name and type, but its rows
		// are null.
		long empty = service.addBatchBarcodes(division, sampleType, batch(tag + "Empty"), box12, new ArrayList<ImportBarcode>(), new ArrayList<NameValue>(), null, user, new UploadInfo());
		Content emptyBatch = job("/batchContent", "id", "" + empty).content;
		assertEquals(tag + "Empty", emptyBatch.getBatch());
		assertEquals(Long.valueOf(sampleType), emptyBatch.getType_id());
		assertNull(emptyBatch.getRows());

		// shipped out: no vial any more, the shipment with its reason
		Shipping shipping = new Shipping();
		shipping.setName(tag + "Ship");
		shipping.setCdate("2026-01-02");
		shipping.setRemoval("Shipping");
		// Uses the lowest-numbered type-2 reason of this division.
		shipping.setReason_id(num("select reason_id from FWA_Reason where division_id=" + division + " and type_id=2 order by reason_id limit 1"));
		Object reason = value("select name from FWA_Reason where reason_id=" + shipping.getReason_id());
		shipping.setAction_id(1L);
		service.persist(shipping);
		NameValue leaving = new NameValue();
		// Each leaving entry pairs a sample id (name) with its vial id written as text (value).
		leaving.setName_id(samples[0]);
		leaving.setValue("" + vials[0]);
		service.removeSample(shipping, Arrays.asList(leaving), user);
		// Once shipped, the sample no longer has a vial, and sampleBatchShipping returns the
		// shipment's name, date, reason and sender.
		assertNull(job("/sampleContent", "id", "" + samples[0]).content.getVial_id());
		Content shipped = job("/sampleBatchShipping", "id", "" + samples[0]).content;
		assertEquals(tag + "Ship", shipped.getShipping());
		assertEquals("2026-01-02", shipped.getShipped());
		assertEquals(reason, shipped.getReason());
		assertEquals("Administrator", shipped.getShippedby());
		assertEquals(tag + "Batch", job("/sampleBatch", "id", "" + samples[0]).content.getBatch());

		// With access, validateBatchLocation leaves content_id null and editSampleContent returns
		// the sample; under denial both answer 0.
		assertNull(job("/validateBatchLocation", "id", "" + batch).content.getContent_id());
		assertEquals(Long.valueOf(samples[1]), job("/editSampleContent", "id", "" + samples[1]).content.getContent_id());
		denied(() -> {
			assertEquals(Long.valueOf(0), job("/validateBatchLocation", "id", "" + batch).content.getContent_id());
			assertEquals(Long.valueOf(0), job("/editSampleContent", "id", "" + samples[1]).content.getContent_id());
		});
	}
}
