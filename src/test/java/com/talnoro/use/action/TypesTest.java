/*
 * Drives the ManageType actions end to end through the ActionTestCase harness. Each test logs in,
 * builds its own sample types, columns, records, images, documents, container types or freezers
 * through action requests or direct SQL, then checks the fields the executed action exposes and
 * the rows the database holds. The private helpers wrap proxy creation: act returns the executed
 * action, upload attaches a temporary text file before execution, and id reads a numeric scalar.
 * Names that tests search by carry the suffix u, so lookups by name find only this test's rows.
 * Shared settings and directly inserted rows are put back in finally blocks or in tearDown.
 */
package com.talnoro.use.action;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;


import com.opensymphony.xwork2.ActionProxy;
import com.talnoro.base.ActionTestCase;
import com.talnoro.jqGrid.GridInfo;
import com.talnoro.use.mapping.Column;
import com.talnoro.use.mapping.TypeName;
import com.talnoro.use.mapping.container.Capacity;
import com.talnoro.use.mapping.container.Path;
import com.talnoro.use.mapping.Position;
import com.talnoro.use.mapping.container.Style;
import com.talnoro.use.mapping.container.Type;

/** Sample types, their columns and records, images, documents, container types and freezers (ManageType, part 1). */
public class TypesTest extends ActionTestCase {

	/**
	 * Suffix that makes this instance's names distinct, written in base 36 to keep it short; for
	 * example a nanoTime of 1000000 gives "lfls". It is final and computed once, so every name
	 * built from it within one test matches.
	 */
	private final String u = Long.toString(System.nanoTime(), 36);
	/**
	 * Division that was preset before site() switched away; it stays null when site() is not
	 * called, and tearDown uses that to skip the restore.
	 */
	private Object preset;

	/** A new site, chosen as a user does (editProject, selectSite); tearDown closes it and gives back the preset site. */
	private void site() throws Exception {
		// Read before the switch, because selectSite changes which division is preset and tearDown
		// needs the old one back.
		preset = value("select division_id from USE_UserCategoryDivision where user_id=1 and preset and action_off_id is null");
		// The add operation of editProject leaves the new division's id in the action's row_id,
		// which is then passed to selectSite as division_id.
		run("/selectSite", "division_id", "" + ((Administration) action("/editProject", "oper", "add", "name", "Site " + u, "description", "test")).row_id);
	}

	@Override
	protected void tearDown() throws Exception {
		// Only tests that called site() have rows to undo.
		if (preset != null) {
			// Memberships and the division are found by the site name, which contains u, so only
			// this instance's site is switched off.
			update("update USE_UserCategoryDivision set action_off_id=1 where division_id in (select division_id from USE_Division where name='Site " + u + "')");
			update("update USE_Division set action_off_id=1 where name='Site " + u + "'");
			// The boolean comparison sets preset true on the saved division alone and false on
			// every other active membership of user 1, undoing selectSite.
			update("update USE_UserCategoryDivision set preset=(division_id=" + preset + ") where user_id=1 and action_off_id is null");
		}
		// The superclass teardown runs last, after the SQL above.
		super.tearDown();
	}

	/**
	 * The result string of execute is ignored; callers read the fields the action filled in.
	 */
	private ManageType act(String uri, String... params) throws Exception {
		ActionProxy proxy = proxy(uri, params);
		proxy.execute();
		return (ManageType) proxy.getAction();
	}

	/**
	 * The action instance exists only once the proxy is built, so the file fields must be set
	 * between proxy() and execute(). The content is written as UTF-8 into a fresh temporary file.
	 */
	private ManageType upload(String uri, String name, String content, String... params) throws Exception {
		File file = File.createTempFile("types", ".txt");
		Files.write(file.toPath(), content.getBytes("UTF-8"));
		ActionProxy proxy = proxy(uri, params);
		ManageType action = (ManageType) proxy.getAction();
		action.upload = file;
		action.uploadFileName = name;
		action.uploadContentType = "text/plain";
		proxy.execute();
		return action;
	}

	/**
	 * Expects a numeric scalar; a null result makes the cast yield null and longValue() then
	 * throws a NullPointerException.
	 */
	private long id(String sql) throws Exception {
		return ((Number) value(sql)).longValue();
	}

	/** A new sample type (group 12) and its id. */
	private long newType(String name) throws Exception {
		// The action does not return the new id, so it is found through the active action-log row
		// of type 2 whose name value (column style 1) equals the name. The name is unique only
		// when it contains u.
		run("/addTable", "structuregroup_id", "12", "value", name);
		return id("select al.parent_id from USE_ActionLog al join USE_ColumnValue cv on cv.columnvalue_id=al.structure_id "
				+ "where al.actiontype_id=2 and al.active and cv.columnstyle_id=1 and cv.value='" + name + "'");
	}

	/**
	 * Default choices become numbered parameters: "Human", "Mouse" is sent as value_add_0=Human
	 * and value_add_1=Mouse. Columns are always added with required set to "No". The result is the
	 * new column's id taken from row_id.
	 */
	private long addColumn(long type, String name, String columnType, String view, String... defaults) throws Exception {
		List<String> params = new ArrayList<String>(Arrays.asList("structuregroup_id", "12", "structure_id", "" + type, "oper", "add",
				"name", name, "type_id", columnType, "view_id", view, "required", "No"));
		for (int i = 0; i < defaults.length; i++) params.addAll(Arrays.asList("value_add_" + i, defaults[i]));
		return act("/editType", params.toArray(new String[0])).row_id;
	}

	private long addRecord(long type, long column, String value) throws Exception {
		// A record's value is keyed by its column id, as value_add_<column>.
		return act("/editRow", "structure_id", "" + type, "oper", "add", "value_add_" + column, value).row_id;
	}

	private long records(String uri, long type) throws Exception {
		// Returns the total count reported by the listing's tableRows, not the number of rows on
		// the current page.
		return act(uri, "id", "" + type, "structuregroup_id", "12").tableRows.getRecords();
	}

	public void testSampleTypeColumnsDefaultsOrderAndCopy() throws Exception {
		login();
		long type = newType("Type " + u);
		List<TypeName> types = act("/listTypes", "structuregroup_id", "12").typenames;
		// The listing starts with the "Add Sample Type" entry, ahead of the real types.
		assertEquals("Add Sample Type", types.get(0).getName());
		assertTrue(types.stream().anyMatch(t -> t.getType_id() == type && t.getName().equals("Type " + u)));
		assertEquals("json/listColumns?id=" + type, act("/importType", "id", "" + type, "pager", "1").jqGrid.getGrid().getUrl());
		// Without a chosen image, a type shows the first active image of division 1 in name order.
		assertEquals("the new type shows the site's first image",
				id("select image_id from USE_Image where division_id=1 and action_off_id is null order by name limit 1"),
				act("/structureImage", "structure_id", "" + type).row_id.longValue());

		// Passage uses column type 2 and view 1; Origin uses type 1 and view 2 and has two default
		// choices.
		long passage = addColumn(type, "Passage", "2", "1");
		long origin = addColumn(type, "Origin", "1", "2", "Human", "Mouse");
		String columns = output("/json/listColumns", "id", "" + type);
		// Before sorting, columns are listed in the order they were added.
		assertTrue(columns.indexOf("Passage") < columns.indexOf("Origin"));
		ActionProxy sort = proxy("/sortColumns");
		((ManageType) sort.getAction()).sort = Arrays.asList(origin, passage);
		sort.execute();
		// Style 1 sets the column's name, so Origin becomes Species; the check below shows both
		// the rename and the new order.
		run("/setColumn", "id", "" + origin, "style", "1", "value", "Species");
		columns = output("/json/listColumns", "id", "" + type);
		assertTrue(columns.indexOf("Species") < columns.indexOf("Passage"));
		// get() throws if the column is missing, which fails the test.
		Column species = act("/columnsInfo", "type_id", "" + type).columnsInfo.stream().filter(c -> c.getColumn_id() == origin).findFirst().get();
		assertEquals(Arrays.asList("Human", "Mouse"), species.getDefaults());
		// Index 1 is the second default given when the column was added.
		assertEquals("Mouse", act("/columnStyleDefaults", "style_id", "" + origin).columnStyleDefaults.get(1).getValue());

		run("/copyGroup", "type_id", "" + type, "structuregroup_id", "12", "value", "Copy " + u);
		// Unlike newType, this lookup does not require an active log row; max() picks the newest
		// copy carrying this name.
		long copy = id("select max(al.parent_id) from USE_ActionLog al join USE_ColumnValue cv on cv.columnvalue_id=al.structure_id "
				+ "where al.actiontype_id=2 and cv.columnstyle_id=1 and cv.value='Copy " + u + "'");
		String copied = output("/allColumns", "id", "" + copy);
		assertTrue(copied.contains("Species") && copied.contains("Passage"));

		// A non-numeric id makes the edit fail. execute() then returns null and the action carries
		// an error message.
		ActionProxy wrong = proxy("/editType", "structure_id", "" + type, "oper", "edit", "id", "x", "name", "y");
		assertNull("a failed edit renders no result", wrong.execute());
		assertNotNull(((ManageType) wrong.getAction()).message);
	}

	public void testSearchSelectOfASelectColumn() throws Exception {
		login();
		long type = newType("Search " + u);
		long origin = addColumn(type, "Origin", "1", "2", "Human", "Mouse");
		ActionProxy search = proxy("/sortStyleDefaults", "style_id", "" + origin);
		assertEquals("success", search.execute());
		// sortStyleDefaults renders the search page with the column's choices.
		assertEquals("/WEB-INF/pages/manageType-search.jsp", response.getForwardedUrl());
		assertEquals("Mouse", ((ManageType) search.getAction()).columnStyleDefaults.get(1).getValue());
	}

	public void testRecordsEditArchiveAndBookmark() throws Exception {
		login();
		long type = newType("Records " + u);
		long name = addColumn(type, "Name", "1", "1");
		long a = addRecord(type, name, "alpha");
		long b = addRecord(type, name, "beta");
		// Edits record b in place, so the listing must show gamma and still count two records.
		run("/editRow", "oper", "edit", "id", "" + b, "value_add_" + name, "gamma");
		assertEquals("json/cellLineRows?structuregroup_id=12&id=" + type, act("/importGroup", "id", "" + type).jqGrid.getGrid().getUrl());
		assertTrue(output("/json/cellLineRows", "id", "" + type, "structuregroup_id", "12").contains("gamma"));
		assertEquals(2, records("/json/cellLineRows", type));

		// An archived record leaves the main listing and appears in the archive listing; release
		// brings it back.
		run("/archive", "id", "" + a);
		assertEquals(1, records("/json/cellLineRows", type));
		assertEquals(1, records("/json/cellLineArchiveRows", type));
		run("/release", "id", "" + a);
		assertEquals(2, records("/json/cellLineRows", type));

		// Bookmarking a again after a batch that included it must not add a second favorite row
		// for a.
		run("/bookmark", "id", a + "," + b, "structuregroup_id", "12");
		run("/bookmark", "id", "" + a, "structuregroup_id", "12");
		assertEquals("a record is bookmarked once", 1L, id("select count(*) from USE_Favorite where structure_id=" + a));
		assertEquals(2, records("/json/cellLineBookmarkRows", type));
		run("/removeBookmark", "id", "" + a);
		assertEquals(1, records("/json/cellLineBookmarkRows", type));
		// In the bookmarks listing the first cell of a row holds the record id.
		assertTrue(act("/bookmarks").tableRows.getRows().stream().anyMatch(r -> r.getRow().get(0).getValue().equals("" + b)));
		// Removes the last bookmark so that none remain for user 1.
		run("/removeBookmark", "id", "" + b);

		// titleValue gives the type's name and the record's first value.
		ManageType title = act("/titleValue", "row_id", "" + b);
		assertEquals("Records " + u, title.search.getName());
		assertEquals("gamma", title.search.getSearch().get(0).getValue());
	}

	public void testRecordsBookmarkedByAnotherUser() throws Exception {
		login();
		long type = newType("Others " + u);
		long name = addColumn(type, "Name", "1", "1");
		long a = addRecord(type, name, "alpha");
		addRecord(type, name, "beta");
		// A separate user with an action (actionname 74) is created so that a favorite can belong
		// to someone other than user 1.
		long other = id("insert into USE_User (action_id, action_off_id, name, screenname) values (1, 1, 'Other " + u + "', 'Other') returning user_id");
		long action = id("insert into USE_Action (user_id, actionname_id) values (" + other + ", 74) returning action_id");
		update("insert into USE_Favorite (action_id, name, structure_id, structuregroup_id, type_id) values (" + action + ", '', " + a + ", 12, 1)");
		assertEquals("another user's bookmark is not this user's", 0, records("/json/cellLineBookmarkRows", type));
		// While only the other user has bookmarked a, the main listing contains no "Yes".
		assertFalse(output("/json/cellLineRows", "id", "" + type, "structuregroup_id", "12").contains("Yes"));
		run("/bookmark", "id", "" + a, "structuregroup_id", "12");
		// Two users' favorites for the same record must not make it appear twice in the main
		// listing.
		assertEquals("a record bookmarked by two users is listed once", 2, records("/json/cellLineRows", type));
		assertEquals(1, records("/json/cellLineBookmarkRows", type));
		run("/removeBookmark", "id", "" + a);
		// Removes the favorite inserted above.
		update("delete from USE_Favorite where action_id=" + action);
	}

	public void testBookmarksOfAnotherSite() throws Exception {
		login();
		site();
		long type = newType("Site records " + u);
		long name = addColumn(type, "Name", "1", "1");
		long a = addRecord(type, name, "alpha"), b = addRecord(type, name, "beta");
		// Runs inside the site chosen by site(), so bookmarks must also work outside the preset
		// division; tearDown restores the preset one.
		run("/bookmark", "id", a + "," + b, "structuregroup_id", "12");
		assertEquals(2, act("/bookmarks").tableRows.getRecords());
	}

	public void testImportRecordsFromTabSeparatedFile() throws Exception {
		login();
		long type = newType("Import " + u);
		addColumn(type, "Name", "1", "1");
		addColumn(type, "Count", "2", "1");
		// A success code is the empty string. Each line is one record with tab-separated values in
		// column order.
		assertEquals("", upload("/uploadCellLines", "ok.txt", "x\t1\ny\t2\n", "type_id", "" + type).uploadInfo.getCode());
		assertEquals(2, records("/json/cellLineRows", type));
		// The second line carries three values for two columns, so the message names 3, 2 and row
		// 2.
		assertEquals("The number of columns is incorrect: 3, should be: 2, row: 2",
				upload("/uploadCellLines", "bad.txt", "z\t3\nw\t4\textra\n", "type_id", "" + type).uploadInfo.getCode());
		// The count stays at 2 even though the first line of the bad file, "z 3", was valid, so a
		// failing file imports none of its rows.
		assertEquals("a wrong file imports nothing", 2, records("/json/cellLineRows", type));
	}

	public void testCellNamesFlaskHistoryAndProcedures() throws Exception {
		login();
		long type = newType("Lines " + u);
		long line = addRecord(type, addColumn(type, "Line", "1", "1"), "HeLa");
		// The cell, actions and flask are inserted with SQL because the check needs an exact
		// history: a cell of the HeLa record, a thaw (action type 1) and a split (action type 2).
		long cell = id("insert into CCT_Cell (cellline, cellline_id, name, division_id) values ('HeLa', " + line + ", 'Cell " + u + "', 1) returning cell_id");
		try {
			long thaw = id("insert into CCT_Action (actiontype_id, cell_id, user_id) values (1, " + cell + ", 1) returning action_id");
			long split = id("insert into CCT_Action (actiontype_id, cell_id, user_id) values (2, " + cell + ", 1) returning action_id");
			update("insert into CCT_ActionValue (action_id, actionname_id, value) values (" + thaw + ", 2, 'P1')");
			// The flask is created by the thaw and used by the split, which the history reports as
			// actionname and uactionname.
			update("insert into CCT_Flask (action_id, name, division_id, used_id) values (" + thaw + ", 'Flask " + u + "', 1, " + split + ")");
			assertEquals("Cell " + u, act("/cellnames", "id", "" + line).cellNames.get(0).getName());
			ManageType history = act("/flaskshistory", "name", "Flask " + u);
			assertEquals("Thaw", history.flaskshistory.getActionname());
			assertEquals(5, history.flaskshistory.getActiontime().length());
			assertEquals("Split", history.flaskshistory.getUactionname());
			assertEquals("Lines " + u, history.flaskshistory.getSearch().getName());
			// An unknown flask still yields a history object, with a null flask id.
			assertNull(act("/flaskshistory", "name", "No flask " + u).flaskshistory.getFlask_id());
			List<TypeName> procedures = act("/manageProcedures").typenames;
			assertEquals("Add new Procedure", procedures.get(0).getName());
			assertTrue(procedures.stream().anyMatch(p -> p.getName().equals("Thaw") && p.getCount() > 0));
		} finally {
			// Rows that refer to others are deleted first: flasks and action values, then actions,
			// then the cell.
			update("delete from CCT_Flask where name='Flask " + u + "'");
			update("delete from CCT_ActionValue where action_id in (select action_id from CCT_Action where cell_id=" + cell + ")");
			update("delete from CCT_Action where cell_id=" + cell);
			update("delete from CCT_Cell where cell_id=" + cell);
		}
	}

	public void testFlaskHistoryInAnotherSite() throws Exception {
		login();
		site();
		long type = newType("Site lines " + u);
		long line = addRecord(type, addColumn(type, "Line", "1", "1"), "HeLa");
		// Here the flask comes from the addThaw action, inside the site chosen by site().
		run("/addThaw", "containers", "Site flask " + u, "procedure", "1", "cellline_id", "" + line, "cellline", "HeLa", "cellname", "Site cell " + u,
				"thawdate", "2024-05-01", "passage", "1", "flasks", "1", "removevial", "0", "alert_id", "");
		assertEquals("Thaw", act("/flaskshistory", "name", "Site flask " + u).flaskshistory.getActionname());
	}

	public void testImagesUploadSetSuppressAndDownload() throws Exception {
		login();
		long before = id("select count(*) from USE_Image");
		// Type 0 gives no upload info and, as the count shows, no stored image.
		assertNull("no type, no upload", upload("/uploadImages", "zz.png", "x", "type_id", "0").uploadInfo);
		assertEquals(before, id("select count(*) from USE_Image"));
		assertEquals("", upload("/uploadImages", "zz-" + u + ".png", "image " + u, "type_id", "1").uploadInfo.getCode());
		long image = id("select image_id from USE_Image where name='zz-" + u + ".png'");
		assertTrue(act("/images").images.contains(image));
		assertTrue(output("/activeImages").contains("zz-" + u + ".png"));
		long type = newType("Imaged " + u);
		// An explicitly set image replaces the default shown for the type.
		run("/setStructureImage", "id", "" + type, "image_id", "" + image);
		assertEquals(image, act("/structureImage", "structure_id", "" + type).row_id.longValue());
		// The image action returns the stored bytes, here the uploaded text.
		assertEquals("image " + u, output("/image", "image_id", "" + image));
		// A suppressed image leaves the images list and appears in the suppressed grid, whose rows
		// are GridInfo objects.
		run("/supressImage", "image_id", "" + image);
		assertFalse(act("/images").images.contains(image));
		assertTrue(act("/supressedImages").gridRows.getRows().stream().anyMatch(r -> ((GridInfo) r).getId() == image));
	}

	public void testDocumentsOfASampleIncludeItsBatch() throws Exception {
		login();
		long type = newType("Documents " + u);
		long sample = addRecord(type, addColumn(type, "Name", "1", "1"), "s");
		// Style 30 attaches a document to the sample record.
		upload("/uploadDocument", "sample " + u + ".txt", "sample doc", "style", "30", "row_id", "" + sample, "type_id", "1");
		assertEquals(1, act("/documents", "style", "30", "id", "" + sample).row_id.longValue());
		// Links the sample to a batch whose id is the sample id negated, using action type 21, the
		// type place() uses for batches.
		update("insert into USE_ActionLog (structure_id, parent_id, actiontype_id, action_id) values (" + sample + ", " + -sample + ", 21, 1)");
		try {
			// Style 29 attaches a document to the batch.
			upload("/uploadDocument", "batch " + u + ".txt", "batch doc", "style", "29", "row_id", "" + -sample, "type_id", "1");
			// Once linked, the sample's count includes the batch document, giving 2, while the
			// batch still counts only its own 1.
			assertEquals(2, act("/documents", "style", "30", "id", "" + sample).row_id.longValue());
			assertEquals(1, act("/documents", "style", "29", "id", "" + -sample).row_id.longValue());
			List<GridInfo> listed = act("/listDocuments", "style", "30", "row_id", "" + sample).infoList;
			// The batch document is listed first; cell 0 holds the document id and cell 1 the file
			// name.
			assertEquals("batch " + u + ".txt", listed.get(0).getCell().get(1));
			assertEquals("sample " + u + ".txt", listed.get(1).getCell().get(1));
			assertEquals("batch doc", output("/document", "document_id", listed.get(0).getCell().get(0)));
		} finally {
			// Deletes the batch link inserted above.
			update("delete from USE_ActionLog where actiontype_id=21 and structure_id=" + sample);
		}
	}

	public void testContainerTypesAndStyles() throws Exception {
		login();
		// An empty name creates no type, so containertype stays null.
		assertNull("no name, no type", act("/typeAdd", "name", "").containertype);
		// Rack is added with holder 0 and Box with holder 1; typeParentEdit then makes Box a child
		// of Rack.
		long rack = act("/typeAdd", "name", "Rack " + u, "type_parent", "0", "holder", "0").containertype.getType_id();
		long box = act("/typeAdd", "name", "Box " + u, "type_parent", "0", "holder", "1").containertype.getType_id();
		run("/typeParentEdit", "type_id", "" + box, "type_parent", "" + rack);
		long rackStyle = act("/styleAdd", "type_id", "" + rack, "name", "Rack 4", "maxrow", "4", "maxcol", "1").containerstyle.getStyle_id();
		long boxStyle = act("/styleAdd", "type_id", "" + box, "name", "Box 9", "maxrow", "9", "maxcol", "9").containerstyle.getStyle_id();
		assertTrue(act("/styleList").containerstyles.stream().anyMatch(s -> s.getStyle_id() == rackStyle));
		// styleList returns only styles of top types, so the child's style is absent.
		assertFalse("a child type's style is not a top style", act("/styleList").containerstyles.stream().anyMatch(s -> s.getStyle_id() == boxStyle));
		// For the rack, styleListNode and styleListNodeParent return entries of its child type,
		// Box.
		assertEquals(boxStyle, act("/styleListNode", "type_id", "" + rack).containerstyles.get(0).getStyle_id().longValue());
		assertEquals(box, act("/styleListNodeParent", "type_id", "" + rack).containerstyles.get(0).getType_id().longValue());

		run("/typeEdit", "type_id", "" + rack, "name", "Shelf " + u);
		// plateSwitch turns the rack, added with holder 0, into a holder.
		assertTrue(act("/plateSwitch", "type_id", "" + rack).containertype.isIsholder());
		// typeState on the box reports it inactive afterwards.
		assertFalse(act("/typeState", "type_id", "" + box).containertype.isIsactive());
		run("/styleEdit", "style_id", "" + boxStyle, "name", "Box 10");
		// The name parameter picks the field, maxrow, and id carries its new value, 10.
		run("/styleMax", "style_id", "" + boxStyle, "name", "maxrow", "id", "10");
		assertFalse(act("/styleSwitch", "style_id", "" + boxStyle).containerstyle.isIsactive());
		Type listed = act("/typeList").containers.getTypes().stream().filter(t -> t.getType_id() == box).findFirst().get();
		assertEquals(rack, listed.getType_parent().longValue());
		Style style = listed.getStyles().get(0);
		// Expected: the renamed style, 10 rows from styleMax, the original 9 columns, and inactive
		// from styleSwitch.
		assertEquals(Arrays.asList("Box 10", 10L, 9L, false), Arrays.asList(style.getName(), style.getMaxrow(), style.getMaxcol(), style.isIsactive()));
		run("/typeState", "type_id", "" + rack);
	}

	/** A freezer of two shelves with two 3x3 boxes each, built by the quick set-up: root, shelves, boxes. */
	private long[] freezer() throws Exception {
		// Levels are numbered 1 to 3: one freezer, two shelves per freezer and two boxes per
		// shelf, numbered from postfix 1, each box 3 by 3.
		run("/quickSetup", "container_name_1", "Freezer " + u, "container_number_1", "1", "container_name_2", "Shelf", "container_number_2", "2",
				"container_postfix_2", "1", "container_name_3", "Box", "container_number_3", "2", "container_postfix_3", "1",
				"container_style_x", "3", "container_style_y", "3");
		// Array layout: [0] root, [1] and [2] shelves, [3] and [4] boxes of shelf 1, [5] and [6]
		// boxes of shelf 2; rows are 0-based.
		long root = id("select node from V_Freezer_Navigate where division=1 and parent=1 and title='Freezer " + u + "'");
		String child = "select node from V_Nodes where parent=%d and row=%d";
		long shelf1 = id(String.format(child, root, 0)), shelf2 = id(String.format(child, root, 1));
		return new long[] {root, shelf1, shelf2, id(String.format(child, shelf1, 0)), id(String.format(child, shelf1, 1)),
				id(String.format(child, shelf2, 0)), id(String.format(child, shelf2, 1))};
	}

	/** Takes the freezer out of the site and switches its container types off. */
	private void remove(long[] freezer) throws Exception {
		// Acts on every node under the root returned by ContainerNodes, so boxes added later by a
		// test are covered too.
		update("update USE_ColumnValue set value='0' where columnvalue_id in (select v.columnvalue_id from V_Value v join V_Nodes n on n.style=v.parent_id "
				+ "where v.columnstyle_id=6 and n.node in (select structure_id from ContainerNodes(" + freezer[0] + ")))");
		update("update USE_ActionLog set active=false where actiontype_id=5 and structure_id in (select structure_id from ContainerNodes(" + freezer[0] + "))");
	}

	/** A sample at (row, col) of a box, in a batch: a vial location (type 8) holding it (type 9). */
	private long place(long box, int row, int col, long batch) throws Exception {
		long location = id("insert into USE_Structure (action_id, structuretype_id, parent_id, division_id) values (1, 2, 4, 1) returning structure_id");
		long sample = id("insert into USE_Structure (action_id, structuretype_id, parent_id, division_id) values (1, 2, 0, 1) returning structure_id");
		// Row and column are stored as two values (column styles 12 and 13), each as text and as a
		// number and linked to the location by action type 4; row 0, column 2 gives '0' and '2'.
		for (int[] v : new int[][] {{12, row}, {13, col}})
			update("with v as (insert into USE_ColumnValue (columnstyle_id, value, numerical) values (" + v[0] + ", '" + v[1] + "', " + v[1]
					+ ") returning columnvalue_id) insert into USE_ActionLog (structure_id, parent_id, actiontype_id, action_id) select columnvalue_id, "
					+ location + ", 4, 1 from v");
		// Besides the two placement links, the third row puts the sample in the batch with action
		// type 21.
		update("insert into USE_ActionLog (structure_id, parent_id, actiontype_id, action_id) values (" + location + ", " + box + ", 8, 1), ("
				+ sample + ", " + location + ", 9, 1), (" + sample + ", " + batch + ", 21, 1)");
		return sample;
	}

	public void testFreezerQuickSetupAndInitialize() throws Exception {
		login();
		// Counted before creation so that the new freezer's row can be predicted.
		long roots = id("select count(*) from V_Freezer_Navigate where division=1 and parent=1");
		long[] f = freezer();
		try {
			// Rows are 0-based, so with N freezers already present the new one gets row N.
			assertEquals("a new freezer goes after the others", roots, id("select row from V_Nodes where node=" + f[0]));
			// 1 root + 2 shelves + 4 boxes = 7 nodes.
			assertEquals(7L, id("select count(distinct structure_id) from ContainerNodes(" + f[0] + ")"));
			// f[6] is the second box of shelf 2, and its title is Box2, so box numbering starts
			// again on each shelf.
			assertEquals("Box2", value("select title from V_Nodes where node=" + f[6]));
			// The style value is the node's style joined with an underscore to the parent of its
			// active type-7 log row, taken from an existing box.
			String style = value("select style from V_Nodes where node=" + f[3]) + "_" + value("select parent_id from USE_ActionLog where actiontype_id=7 and active and structure_id=" + f[3]);
			String[] box = {"structure_id", "" + f[1], "name_0_" + f[1], "Extra", "postfix_0_" + f[1], "5", "style_0_" + f[1], style};
			// Cell 0_0 of shelf 1 already holds Box1, so the new box is refused there.
			assertEquals("Specified location is not empty", act("/initializeContainer", concat(box, "locat_add_1", "0_0")).uploadInfo.getCode());
			// A style of "1" lacks the expected form and is rejected before anything is placed.
			assertEquals("Incorrect Value format", act("/initializeContainer", "structure_id", "" + f[1], "locat_add_1", "2_0", "style_0_" + f[1], "1").uploadInfo.getCode());
			assertEquals("", act("/initializeContainer", concat(box, "locat_add_1", "2_0")).uploadInfo.getCode());
			// Name and postfix make the title Extra5, placed at row 2.
			assertEquals("Extra5", value("select title from V_Nodes where parent=" + f[1] + " and row=2"));
			// The shelf grows from 2 to 3 rows.
			assertEquals(3L, id("select rows from V_Nodes where node=" + f[1]));
			// The 3x3 box style gives a capacity of 9.
			assertEquals(new Long(9), value("select maxrow*maxcol from V_ContainerValues where id=" + f[3]));
		} finally {
			remove(f);
		}
	}

	private static String[] concat(String[] a, String... b) {
		// Copies a and then appends b, keeping the order of both.
		String[] all = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, all, a.length, b.length);
		return all;
	}

	public void testBoxMapsAndFreeSpace() throws Exception {
		login();
		long[] f = freezer();
		// Saved so that the finally block can undo samplePositionSettings.
		Object setting = value("select project_id from USE_UserCategoryDivision where user_id=1 and action_off_id is null");
		try {
			// Both samples go into the first box of shelf 1, at (0,0) and (0,2), in the batch with
			// the negated box id.
			long first = place(f[3], 0, 0, -f[3]);
			long second = place(f[3], 0, 2, -f[3]);
			List<Capacity> maps = act("/capacity", "container_id", "" + f[1]).occupied;
			assertEquals(f[3], maps.get(0).container_id);
			// The first box's map runs in row order as alternating regions: taken (0,0), free
			// (0,1), taken (0,2), then free for the rest.
			assertEquals(Arrays.asList(1, 0, 1, 0), Arrays.asList(maps.get(0).regions.get(0).flag, maps.get(0).regions.get(1).flag, maps.get(0).regions.get(2).flag, maps.get(0).regions.get(3).flag));
			// The second box is empty, so it is one free region of 9 cells.
			assertEquals(9, maps.get(1).regions.get(0).length);
			// From the root the tree covers all 4 boxes.
			assertEquals(4, act("/capacityTree", "structure_id", "" + f[0]).occupied.size());

			Position run = act("/consecutiveVials", "container_id", "" + f[1], "vials", "3").position;
			// Row 0 has only one free cell, so the first run of 3 starts at row 1, column 0.
			assertEquals(Arrays.asList(f[3], 1, 0), Arrays.asList(run.getNode(), run.getRow(), run.getCol()));
			List<Position> cells = act("/consecutiveMap", "container_id", "" + f[1], "vials", "8").positions;
			// The first box has 9 - 2 = 7 free cells, so 8 vials go on into the second box, f[4].
			assertEquals("a run goes on into the next box", f[4], cells.get(cells.size() - 1).getNode());
			assertTrue("from a filled cell nothing", act("/consecutiveMapFrom", "box_id", "" + f[3], "location", "x_0_2", "vials", "2").positions.isEmpty());
			// From (1,1), two vials take (1,1) and (1,2); column 2 plus 1 is 3.
			assertEquals(3, act("/consecutiveMapFrom", "box_id", "" + f[3], "location", "x_1_1", "vials", "2").positions.get(1).getCol() + 1);
			assertEquals(2, act("/consecutiveMapFromTest", "box_id", "" + f[3], "location", "x_1_1", "vials", "2").positions.size());
			List<Path> found = act("/consecutiveReport", "structure_id", "" + f[0], "vials", "9").foundContainers;
			assertEquals(Arrays.asList(f[3], f[5], f[6]), Arrays.asList(found.get(0).getContainer_id(), found.get(1).getContainer_id(), found.get(2).getContainer_id()));
			// Paths run from the box up to the freezer, joined by "->".
			assertEquals("Box1->Shelf1->Freezer " + u, found.get(0).getPath());
			// The count in brackets is the two samples placed in the box.
			assertEquals("Box1->Shelf1->Freezer " + u + " ( 2 ) ", act("/containerPathCount", "container_id", "" + f[3]).containerPath);
			// From the first sample, two vials give the count, the second sample's id, its cell
			// (row 0, column 2, shown as A and 3), the box and its path.
			assertEquals(Arrays.asList("2", "" + second, "A", "3", "" + f[3], "Box1->Shelf1->Freezer " + u),
					act("/lastSample", "container_id", "" + first, "vials", "2").strList);
			// With 3 vials the list holds only the count.
			assertEquals(Arrays.asList("2"), act("/lastSample", "container_id", "" + first, "vials", "3").strList);

			run("/samplePositionSettings", "setting_id", "1");
			assertEquals(1L, id("select project_id from USE_UserCategoryDivision where user_id=1 and action_off_id is null"));
			// Setting 1 fills column by column, so from (1,1) the second cell is (2,1) rather than
			// (1,2).
			assertEquals("column by column", 2, act("/consecutiveMapFrom", "box_id", "" + f[3], "location", "x_1_1", "vials", "2").positions.get(1).getRow());
		} finally {
			update("update USE_UserCategoryDivision set project_id=" + setting + " where user_id=1 and action_off_id is null");
			// Switches off the placement and batch links for the box and for the locations inside
			// it, before the freezer itself is removed.
			update("update USE_ActionLog set active=false where actiontype_id in (8, 9, 21) and (parent_id in (" + f[3] + ", " + -f[3]
					+ ") or parent_id in (select structure_id from USE_ActionLog where actiontype_id=8 and parent_id=" + f[3] + "))");
			remove(f);
		}
	}

	public void testPagesAndRecentlyVisitedBoxes() throws Exception {
		login();
		Object last = value("select lastVisited from USE_UserCategoryDivision where user_id=1 and action_off_id is null");
		long[] f = freezer();
		try {
			assertEquals("success", run("/manageType"));
			// The servlet path is stored as lastVisited with "?" appended, as the checks below
			// show.
			request.setServletPath("/navigation");
			assertEquals("success", run("/navigation"));
			assertEquals("/navigation?", value("select lastVisited from USE_UserCategoryDivision where user_id=1 and action_off_id is null"));
			request.setServletPath("/calendar");
			assertEquals("success", run("/calendar"));
			assertEquals("/calendar?", value("select lastVisited from USE_UserCategoryDivision where user_id=1 and action_off_id is null"));
			// Cleared so that later requests in this test do not record a page.
			request.setServletPath("");
			// A visit row of type 2 for the second box of shelf 1.
			update("insert into USE_UserVisited (structure_id, user_id, division_id, type_id) values (" + f[4] + ", 1, 1, 2)");
			// Sorted by visit id descending, so the newest visit comes first; cells 1 to 3 hold
			// the box id, its freezer and its path.
			List<?> rows = act("/lastVisitedBox", "sidx", "uservisited_id", "sord", "desc").gridRows.getRows();
			assertEquals(Arrays.asList("" + f[4], "Freezer " + u, "Box2->Shelf1->Freezer " + u), ((GridInfo) rows.get(0)).getCell().subList(1, 4));
			assertEquals("" + f[4], act("/selectVisitedBox", "sidx", "uservisited_id", "sord", "desc").infoList.get(0).getCell().get(1));
		} finally {
			// A saved null is written back as SQL null; any other value is quoted.
			update("update USE_UserCategoryDivision set lastVisited=" + (last == null ? "null" : "'" + last + "'") + " where user_id=1 and action_off_id is null");
			update("delete from USE_UserVisited where structure_id=" + f[4]);
			remove(f);
		}
	}

	public void testColumnEditedWithoutItsChoicesSwitchesThemOff() throws Exception {
		login();
		long type = newType("Choices " + u);
		long origin = addColumn(type, "Origin", "1", "2", "Human", "Mouse");
		// The edit sends no value_add parameters, so the column's two earlier choices must all be
		// switched off.
		run("/editType", "structuregroup_id", "12", "structure_id", "" + type, "oper", "edit", "id", "" + origin, "name", "Origin",
				"type_id", "1", "view_id", "2", "required", "No", "active", "Yes");
		assertEquals(0L, id("select count(*) from USE_ColumnStyleDefaults where action_off_id is null and columnstyle_id=" + origin));
	}
}
