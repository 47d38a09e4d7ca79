/*
 * Exercises the batch, sample placement, import, export and shipment actions end to end, and
 * checks each result two ways: by the code the action leaves in its UploadInfo and by SQL against
 * tables and views. setUp logs in and takes the user and research division from the session. It
 * then builds a fresh sample type with one text column and a freezer of two boxes through the
 * structure service, and recovers their ids with SQL lookups by name. Every created name ends in
 * the per-run uniq suffix, so those lookups match only this run's rows. The mail tests add a
 * GreenMail server and a mailing reason, which tearDown stops and suppresses after removing the
 * freezer.
 */
package com.talnoro.use.action;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

import javax.mail.internet.MimeMessage;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.opensymphony.xwork2.ActionProxy;
import com.talnoro.base.ActionTestCase;
import com.talnoro.base.Util;
import com.talnoro.cellculture.model.Cell;
import com.talnoro.fwa.model.Reason;
import com.talnoro.mail.model.ReasonMail;
import com.talnoro.pts.model.User;
import com.talnoro.use.jpa.StructureInterface;
import com.talnoro.use.mapping.UploadInfo;
import com.talnoro.use.mapping.container.Initialize;
import com.talnoro.use.model.Division;
import com.talnoro.use.model.meta.Image;

/**
 * The batches area: batches, samples placed in and taken out of boxes, rack and box imports and
 * shipments. Each test makes its own sample type (one text column) and freezer of two 3 x 4 boxes
 * through the service, and takes the freezer out of the tree again at the end.
 */
public class BatchesTest extends ActionTestCase {

	/**
	 * Structure service bean from the application context; it builds the fixtures in setUp and
	 * undoes them in tearDown.
	 */
	private StructureInterface service;
	private User user;
	/**
	 * Suffix from System.nanoTime() added to every name a test creates, so name-based SQL lookups
	 * such as the freezer or type lookup find exactly this run's rows even when older runs left
	 * theirs behind.
	 */
	private String uniq;
	/**
	 * Ids resolved in setUp: site is the research division, type the new sample type, column the
	 * id addTypeRow returns, freezer the new freezer and box1/box2 its children at rows 0 and 1.
	 * freezer stays 0 if setUp fails before its lookup, which tearDown checks.
	 */
	private long site, type, column, freezer, box1, box2;
	/**
	 * Both stay null unless a test calls mailingReason, so tearDown only stops or suppresses what
	 * was actually created.
	 */
	private GreenMail mail;
	private Reason reason;

	/**
	 * The order is fixed: login fills the session with user and research, the type must exist
	 * before its column is added, and the freezer must exist before its boxes can be looked up.
	 */
	@Override
	protected void setUp() throws Exception {
		super.setUp();
		service = applicationContext.getBean(StructureInterface.class);
		assertEquals("success", login());
		user = (User) request.getSession().getAttribute("user");
		site = ((Division) request.getSession().getAttribute("research")).getDivision_id();
		uniq = "i6-" + System.nanoTime();
		// Adds a one-byte image only when the site has none with a null action_off_id, so repeated
		// runs do not pile up images.
		if (id("select count(*) from USE_Image where division_id=" + site + " and action_off_id is null") == 0) {
			Image image = new Image();
			image.setDivision_id(site);
			image.setName("plate");
			image.setType("image/png");
			image.setContent(new byte[] {1});
			service.uploadImages(image, user);
		}
		// The return value of addTable is not used; the type id is recovered on the next line from
		// the action log by matching the unique type name.
		service.addTable(site, 12L, "Type " + uniq, null, user);
		type = id("select al.parent_id from USE_ActionLog al join USE_ColumnValue cv on cv.columnvalue_id=al.structure_id"
				+ " where al.actiontype_id=2 and cv.columnstyle_id=1 and cv.value='Type " + uniq + "'");
		// The returned column id becomes the key of value_add_<column> and c_g_<column>_1
		// parameters and the style passed to text().
		column = service.addTypeRow(site, type, 1L, 1L, "No", "Note", new ArrayList<>(), user);
		// TreeMap keeps the levels in key order: level 0 is the freezer (2 rows, 1 column), level
		// 1 the boxes (3 rows, widened to 4 columns), which is where the "this box is 3 x 4"
		// messages come from.
		Map<Long, Initialize> levels = new TreeMap<>();
		levels.put(0L, level("Freezer " + uniq, null, 2));
		levels.put(1L, level("Box", 1L, 3));
		levels.get(1L).setMaxcol(4);
		// The third argument is the count of nodes currently under parent -site, the negated site
		// id.
		service.quickSetup(site, levels, id("select count(*) from V_Nodes where parent=" + -site), user, new UploadInfo());
		freezer = id("select parent_id from V_Value where columnstyle_id=11 and value='Freezer " + uniq + "'");
		box1 = id("select node from V_Nodes where parent=" + freezer + " and row=0");
		box2 = id("select node from V_Nodes where parent=" + freezer + " and row=1");
	}

	@Override
	protected void tearDown() throws Exception {
		// Skipped when setUp never reached the freezer lookup; the reason is reloaded through the
		// entity manager before suppressing, since the test's own instance may be detached or
		// altered.
		if (freezer != 0) service.removeContainer(freezer, user);
		if (reason != null) service.supressReason(service.getEntityManager().find(Reason.class, reason.getReason_id()), user.getUser_id());
		if (mail != null) mail.stop();
		super.tearDown();
	}

	/**
	 * One level for quickSetup with a single column; the box level widens it afterwards with
	 * setMaxcol.
	 */
	private static Initialize level(String name, Long postfix, long rows) {
		Initialize level = new Initialize();
		level.setName(name);
		level.setPostfix(postfix);
		level.setMaxrow(rows);
		level.setMaxcol(1);
		return level;
	}


	/**
	 * Runs the action at uri with alternating name/value parameters and hands back the action
	 * object so tests can read its public fields.
	 */
	private ManageType act(String uri, String... params) throws Exception {
		return action(uri, params);
	}

	/** The code the action answered with ("" when it went through). */
	private String code(String uri, String... params) throws Exception {
		return act(uri, params).uploadInfo.getCode();
	}

	/**
	 * Any numeric result (count or id) is widened to long; a null result, for example no matching
	 * row, ends in a NullPointerException.
	 */
	private long id(String sql) throws Exception {
		return ((Number) value(sql)).longValue();
	}

	private long samples(long box) throws Exception {
		return id("select count(*) from V_VialsSample where plate_id=" + box);
	}

	/**
	 * Row and column are zero-based: sampleAt(box, 1, 2) is well B03, as the CSV import test
	 * shows.
	 */
	private long sampleAt(long box, int row, int col) throws Exception {
		return id("select sample_id from V_VialsSample where plate_id=" + box + " and row=" + row + " and col=" + col);
	}

	/**
	 * Value of one column style for a sample, or null when the query finds nothing.
	 */
	private String text(long sample, long style) throws Exception {
		return (String) value("select value from V_Value where parent_id=" + sample + " and columnstyle_id=" + style);
	}

	/** A reason the site was given when it was made. */
	private String seededReason(String name) throws Exception {
		// min() picks the lowest id when the name repeats; the id is returned as a String because
		// it is sent as a request parameter.
		return "" + id("select min(reason_id) from FWA_Reason where division_id=" + site + " and name='" + name + "'");
	}

	/**
	 * The batch a sample belongs to, read from its active action-log link of type 21.
	 */
	private long batchOf(long sample) throws Exception {
		return id("select parent_id from USE_ActionLog where actiontype_id=21 and active and structure_id=" + sample);
	}

	/** A batch of vials samples from position x_0_0 of box1; returns its id. */
	private long batch(String name, String cellline, String vials) throws Exception {
		return batch(name, cellline, vials, "x_0_0");
	}

	/**
	 * The location is x_<row>_<col>; the note column gets "n-" + name and the catalog number "C-"
	 * + name, which the export tests look for. Any error code fails the test here.
	 */
	private long batch(String name, String cellline, String vials, String location) throws Exception {
		UploadInfo info = act("/addBatch", "box_id", "" + box1, "type_id", "" + type, "batch_id", name, "parent_id", "", "cellline", cellline,
				"catalognumber", "C-" + name, "vials", vials, "location", location, "setBarcodes", "0", "value_add_" + column, "n-" + name).uploadInfo;
		assertEquals("", info.getCode());
		return info.getId();
	}

	/** GreenMail on 127.0.0.1 and a reason that asks for an e-mail, with its mail settings pointing there. */
	private void mailingReason() throws Exception {
		// Binds port 0 to get a free port and closes it at once, so GreenMail can bind the same
		// port.
		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		// The GreenMail login matches the username and password stored in the reason's mail
		// settings below.
		mail = new GreenMail(new ServerSetup(port, "127.0.0.1", "smtp"));
		mail.setUser("ship@localhost", "i6", "pw");
		mail.start();
		reason = new Reason();
		reason.setName("Reason " + uniq);
		reason.setType_id(2L);
		reason.setState_id(1L);
		reason.setSendmail(true);
		service.addReason(reason, site, user.getUser_id());
		ReasonMail settings = new ReasonMail();
		settings.setHostname("127.0.0.1");
		settings.setMtpport("" + port);
		settings.setUsername("i6");
		// The settings hold the password through Util.encrypt, while GreenMail is given the plain
		// text it must match.
		settings.setPassword(Util.encrypt("pw"));
		settings.setSender("lab@localhost");
		settings.setSubject("Shipment " + uniq);
		settings.setTo1("ship@localhost");
		// Saved only after addReason, because it needs the reason id that addReason assigns.
		service.reasonEmailSave(site, reason.getReason_id(), settings, user);
	}

	/**
	 * Body of the newest received message, or null when none arrived, which is how tests check
	 * that no mail went out.
	 */
	private String lastMail() {
		MimeMessage[] messages = mail.getReceivedMessages();
		return messages.length == 0 ? null : GreenMailUtil.getBody(messages[messages.length - 1]);
	}

	/**
	 * The screen action returns success and forwards to its JSP rather than rendering directly.
	 */
	public void testScreenForwardsToItsPage() throws Exception {
		assertEquals("success", run("/batchesBox"));
		assertEquals("/WEB-INF/pages/batches-box.jsp", response.getForwardedUrl());
	}

	public void testAddBatchAtPositionsOrBarcodesThenFindItAndItsType() throws Exception {
		// Without box_id the request is refused before anything is created.
		assertEquals("Please select Box", code("/addBatch", "batch_id", "B-" + uniq, "setBarcodes", "0"));
		long batch = batch("B-" + uniq, "P-" + uniq, "2");
		assertEquals(2, samples(box1));
		assertEquals(batch, batchOf(sampleAt(box1, 0, 1)));
		assertEquals("n-B-" + uniq, text(sampleAt(box1, 0, 0), column));
		// x_0_1 already holds the second vial of the batch made above.
		assertEquals("Please select empty locations", code("/addBatch", "box_id", "" + box1, "type_id", "" + type, "batch_id", "B-" + uniq,
				"parent_id", "", "vials", "1", "location", "x_0_1", "setBarcodes", "0"));

		// Scanned barcodes: the same batch gets two more samples; a repeated barcode, a repeated well or a place outside the box is refused.
		String[] barcodes = {"box_id", "" + box2, "type_id", "" + type, "batch_id", "B-" + uniq, "parent_id", "", "setBarcodes", "0"};
		// Both barcodes in one request collide; the second case shows the barcode is HTML-escaped
		// in the message.
		assertEquals("Please resolve conflict:<br>Duplicated barcode X-" + uniq, code("/addBatch", join(barcodes, "barc_0_0", "X-" + uniq, "barc_0_1", "X-" + uniq)));
		assertEquals("Please resolve conflict:<br>Duplicated barcode &lt;X&gt;-" + uniq, code("/addBatch", join(barcodes, "barc_0_0", "<X>-" + uniq, "barc_0_1", "<X>-" + uniq)));
		// A varargs parameter list cannot give one name two values, so the proxy's parameter map
		// is edited directly: barc_1_2 (row 1, column 2, well B03) gets two barcodes.
		ActionProxy twice = proxy("/addBatch", barcodes);
		twice.getInvocation().getInvocationContext().getParameters().put("barc_1_2", new String[] {"Y-" + uniq, "Z-" + uniq});
		twice.execute();
		assertEquals("Please resolve conflict:<br>Duplicated well B03", ((ManageType) twice.getAction()).uploadInfo.getCode());
		// barc_3_0 asks for row 3, but the box only has rows 0 to 2.
		assertEquals("Check sample location, this box is 3 x 4", code("/addBatch", join(barcodes, "barc_3_0", "W-" + uniq)));
		// None of the refused requests left a sample behind in box2.
		assertEquals(0, samples(box2));
		// The existing batch name is reused, so the response carries the same batch id instead of
		// a new one.
		assertEquals(batch, (long) act("/addBatch", join(barcodes, "barc_2_3", "S1-" + uniq, "barc_1_3", "S2-" + uniq)).uploadInfo.getId());
		assertEquals("S1-" + uniq, text(sampleAt(box2, 2, 3), 16));
		// Two vials from box1 plus the two scanned into box2 give four active links.
		assertEquals(4, id("select count(*) from USE_ActionLog where actiontype_id=21 and active and parent_id=" + batch));

		// findBatch returns the id as a string and "0" for an unknown name; findBatchType does the
		// same with row_id.
		assertEquals("" + batch, act("/findBatch", "batch_id", "B-" + uniq).batch_id);
		assertEquals("0", act("/findBatch", "batch_id", "none-" + uniq).batch_id);
		assertEquals(type, (long) act("/findBatchType", "batch_id", "B-" + uniq).row_id);
		assertEquals(0, (long) act("/findBatchType", "batch_id", "none-" + uniq).row_id);
		assertTrue(output("/findBatch", "batch_id", "B-" + uniq).contains("\"" + batch + "\""));
	}

	/**
	 * Appends b to a copy of a, leaving the shared barcodes array unchanged for the next request.
	 */
	private static String[] join(String[] a, String... b) {
		String[] all = java.util.Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, all, a.length, b.length);
		return all;
	}

	public void testAddSubjectMailsTheReasonAndArrivesLater() throws Exception {
		mailingReason();
		// No box or location is given: the batch arrives through an incoming shipment whose reason
		// has mail turned on.
		UploadInfo info = act("/addSubject", "type_id", "" + type, "batch_id", "S-" + uniq, "parent_id", "", "cellline", "P-" + uniq,
				"catalognumber", "C9", "vials", "2", "setBarcodes", "0", "shippingdescription", "In " + uniq, "shippingdate", "2024-05-01",
				"shippinreason", "" + reason.getReason_id()).uploadInfo;
		assertEquals("", info.getCode());
		long shipment = id("select shipping_id from FWA_Shipping where description='In " + uniq + "'");
		// Counts active type-22 links to the shipment whose samples also hang under the new batch
		// by a type-21 link; both vials must be there.
		assertEquals(2, id("select count(*) from USE_ActionLog al join USE_ActionLog b on b.structure_id=al.structure_id and b.actiontype_id=21"
				+ " and b.parent_id=" + info.getId() + " where al.actiontype_id=22 and al.active and al.parent_id=" + shipment));
		assertTrue(lastMail(), lastMail().contains("Batch Number  S-" + uniq + "  Number of Vials  2"));
		// findReason finds the reason through the shipment description.
		assertEquals(reason.getReason_id(), act("/findReason", "name", "In " + uniq).reasonRemove.getReason_id());

		// The arrival must name exactly as many vials as the shipment holds: 3 against 2 is
		// refused.
		assertEquals("Incorect vials number", code("/newArrival", "shipment_id", "" + shipment, "vials", "3", "box_id", "" + box1, "location", "x_0_0"));
		// The accepted arrival places the vials from x_0_0, deactivates their shipment links and
		// closes the shipment with an action_off_id.
		assertEquals("", code("/newArrival", "shipment_id", "" + shipment, "vials", "2", "box_id", "" + box1, "location", "x_0_0"));
		assertEquals(info.getId(), (Long) batchOf(sampleAt(box1, 0, 1)));
		assertEquals(0, id("select count(*) from USE_ActionLog where actiontype_id=22 and active and parent_id=" + shipment));
		assertNotNull(value("select action_off_id from FWA_Shipping where shipping_id=" + shipment));
		assertEquals("Reason " + uniq, act("/getReason", "reason_id", "" + reason.getReason_id()).reasonRemove.getName());
		// An unknown id yields a reason whose id is 0 rather than a null reasonRemove.
		assertEquals(0L, (long) act("/getReason", "reason_id", "0").reasonRemove.getReason_id());
		service.getEntityManager().clear(); // getReason blanks the ids of the reason it shows; a request ends here
	}

	public void testEditParentResetBatchAndPutSamplesIntoIt() throws Exception {
		// The child goes to x_1_0 because x_0_0 is taken by the parent.
		long parent = batch("P-" + uniq, "L-" + uniq, "1");
		long child = batch("K-" + uniq, "L-" + uniq, "1", "x_1_0");
		assertEquals("", code("/editParentBatch", "batch_id", "" + child, "parent_id", "P-" + uniq));
		assertEquals(parent, id("select parent_id from FWA_Batch where batch_id=" + child));
		// A failed edit leaves the stored parent as it was, which the check two lines down
		// confirms.
		assertEquals("Incorrect Parent Batch: none-" + uniq, code("/editParentBatch", "batch_id", "" + child, "parent_id", "none-" + uniq));
		assertEquals("Incorrect Batch: 0", code("/editParentBatch", "batch_id", "0", "parent_id", ""));
		assertEquals(parent, id("select parent_id from FWA_Batch where batch_id=" + child));

		assertEquals("", code("/resetBatch", "batch_id", "" + child, "batchname", "R-" + uniq, "parent_id", "", "cellline", "M-" + uniq,
				"catalognumber", "C2", "qcrequired", "1"));
		// An empty parent_id is stored as 0 and qcrequired "1" reads back as true.
		assertEquals("R-" + uniq + " 0 M-" + uniq + " true", value("select batch||' '||parent_id||' '||cellline||' '||qcrequired from FWA_Batch where batch_id=" + child));
		assertEquals(2, id("select count(*) from FWA_HBatch where batch_id=" + child + " and batch='K-" + uniq + "'")); // parent edit, reset
		assertEquals("Incorrect Parent Batch: none", code("/resetBatch", "batch_id", "" + child, "batchname", "R", "parent_id", "none"));

		// Loose samples join a batch only with its project and sample type, and only once.
		assertEquals("", code("/newSamples", "box_id", "" + box2, "type_id", "" + type, "cellline", "M-" + uniq, "vials", "2", "location", "x_0_0", "setBarcodes", "0"));
		// Keys are value_add_<sample id> for the two loose samples at (0,0) and (0,1) of box2.
		String first = "value_add_" + sampleAt(box2, 0, 0), second = "value_add_" + sampleAt(box2, 0, 1);
		// Batch P- has project L-, the samples M-, so they are refused; R- (the reset child) has
		// M- and is accepted.
		assertEquals("These samples and the batch have different Project names", code("/batchSamples", "batch_id", "P-" + uniq, first, "1"));
		assertEquals("", code("/batchSamples", "batch_id", "R-" + uniq, first, "1", second, "1"));
		assertEquals(child, batchOf(sampleAt(box2, 0, 1)));
		assertEquals("These samples already assigned to another Batch", code("/batchSamples", "batch_id", "R-" + uniq, first, "1"));
		assertEquals("Incorrect Batch: none", code("/batchSamples", "batch_id", "none", first, "1"));
	}

	public void testNewSamplesFreezeAndOneSample() throws Exception {
		// Two vials from x_0_2 fill (0,2) and (0,3); the note column gets "new".
		assertEquals("", code("/newSamples", "box_id", "" + box1, "type_id", "" + type, "cellline", "P-" + uniq, "vials", "2",
				"location", "x_0_2", "setBarcodes", "0", "value_add_" + column, "new"));
		assertEquals("new", text(sampleAt(box1, 0, 3), column));
		assertEquals("Please select empty locations", code("/newSamples", "box_id", "" + box1, "type_id", "" + type, "cellline", "P",
				"vials", "1", "location", "x_0_3", "setBarcodes", "0"));
		// A scanned barcode at barc_2_0 places a sample at row 2, column 0 with no location or
		// vial count.
		assertEquals("", code("/newSamples", "box_id", "" + box1, "type_id", "" + type, "cellline", "P", "setBarcodes", "0", "barc_2_0", "N-" + uniq));
		assertEquals("N-" + uniq, text(sampleAt(box1, 2, 0), 16));

		Cell cell = new Cell();
		cell.setName("Cell " + uniq);
		cell.setCellline("P-" + uniq);
		// The cell's cellline_id points at the test's sample type.
		cell.setCellline_id(type);
		cell.setDivision_id(site);
		service.persist(cell);
		// Two vials from x_1_0 of box2 take (1,0) and (1,1), each linked under type 35 to the
		// procedure action made for the cell.
		assertEquals("", code("/addFreeze", "cell_id", "" + cell.getCell_id(), "procedure", "3", "box_id", "" + box2, "type_id", "" + type,
				"cellline", "P-" + uniq, "vials", "2", "location", "x_1_0", "setBarcodes", "0", "alert_id", "0", "used", "0"));
		long procedure = id("select action_id from CCT_Action where actiontype_id=3 and cell_id=" + cell.getCell_id());
		assertEquals(procedure, id("select parent_id from USE_ActionLog where actiontype_id=35 and structure_id=" + sampleAt(box2, 1, 1)));

		// Box1's (0,0) is still free here, so the batch helper's default location works.
		long batch = batch("B-" + uniq, "P-" + uniq, "1");
		assertEquals("", code("/addSample", "box_id", "" + box2, "batch_id", "B-" + uniq, "vials", "1", "location", "x_2_0", "setBarcodes", "0"));
		assertEquals(batch, batchOf(sampleAt(box2, 2, 0)));
		assertEquals("Incorrect Batch: none", code("/addSample", "box_id", "" + box2, "batch_id", "none", "vials", "1", "location", "x_2_1", "setBarcodes", "0"));
		// x_1_0 of box2 is already used by the frozen vials.
		assertEquals("Please select empty location", code("/addSample", "box_id", "" + box2, "batch_id", "", "type_id", "" + type,
				"vials", "1", "location", "x_1_0", "setBarcodes", "0"));
	}

	public void testFreezeWithBlankAlert() throws Exception {
		Cell cell = new Cell();
		cell.setName("Cell " + uniq);
		cell.setCellline("P");
		cell.setCellline_id(type);
		cell.setDivision_id(site);
		service.persist(cell);
		// An empty alert_id is accepted just like "0" in the test above.
		assertEquals("", code("/addFreeze", "cell_id", "" + cell.getCell_id(), "procedure", "3", "box_id", "" + box1, "type_id", "" + type,
				"cellline", "P", "vials", "2", "location", "x_0_0", "setBarcodes", "0", "alert_id", "", "used", "0"));
		assertEquals(2, samples(box1));
	}

	public void testPickedPositionsMovesRemovalAndReset() throws Exception {
		// locat_add_<n> lists exact places instead of a start and count.
		assertEquals("", code("/addNewSamples", "box_id", "" + box1, "type_id", "" + type, "cellline", "P", "setBarcodes", "0",
				"locat_add_1", "x_1_1", "locat_add_2", "x_2_3", "value_add_" + column, "picked"));
		assertEquals("picked", text(sampleAt(box1, 2, 3), column));
		// One listed place, x_1_1, is taken, so the whole request fails and x_0_0 stays empty: the
		// count remains 2.
		assertEquals("Specified location is not empty", code("/addNewSamples", "box_id", "" + box1, "type_id", "" + type, "cellline", "P",
				"setBarcodes", "0", "locat_add_1", "x_0_0", "locat_add_2", "x_1_1"));
		assertEquals(2, samples(box1));
		long batch = batch("B-" + uniq, "P", "1");
		assertEquals("", code("/addSamples", "box_id", "" + box2, "batch_id", "B-" + uniq, "setBarcodes", "0", "locat_add_1", "x_0_3"));
		assertEquals(batch, batchOf(sampleAt(box2, 0, 3)));
		assertEquals("Incorrect Batch: none", code("/addSamples", "box_id", "" + box2, "batch_id", "none", "setBarcodes", "0", "locat_add_1", "x_1_3"));

		// Barcodes read from a rack move known samples; an unknown barcode stops the whole move.
		assertEquals("", code("/newSamples", "box_id", "" + box1, "type_id", "" + type, "cellline", "P", "setBarcodes", "0", "barc_2_0", "M-" + uniq));
		long moved = sampleAt(box1, 2, 0);
		// barc_2_0 is shown as C1; the unknown barcode stops the move, so the known M- sample
		// stays in box1 too.
		assertEquals("Please resolve conflict:<br>Add sample C1 U-" + uniq, code("/updatePositions", "box_id", "" + box2, "barc_1_0", "M-" + uniq, "barc_2_0", "U-" + uniq));
		assertEquals("Please resolve conflict:<br>Add sample C1 &lt;U&gt;-" + uniq, code("/updatePositions", "box_id", "" + box2, "barc_2_0", "<U>-" + uniq));
		// The move takes the sample from box1 (2,0) to box2 (1,0).
		assertEquals("", code("/updatePositions", "box_id", "" + box2, "barc_1_0", "M-" + uniq));
		assertEquals(moved, sampleAt(box2, 1, 0));

		long vial = id("select vial_id from V_VialsSample where sample_id=" + moved);
		String bad = seededReason("Bad Batch");
		// The removal pairs value_add_<sample> with its vial id and logs a type-28 entry with the
		// reason id as parent.
		assertEquals("", code("/removeSample", "shippingdescription", "", "shippinreason", bad, "value_add_" + moved, "" + vial));
		assertEquals(0, id("select count(*) from V_VialsSample where sample_id=" + moved));
		assertEquals(bad, "" + id("select parent_id from USE_ActionLog where actiontype_id=28 and structure_id=" + moved));

		long sample = sampleAt(box2, 0, 3);
		// search_add_<column> selects the column to overwrite for the batch's samples, here the
		// one at box2 (0,3).
		assertEquals("", code("/resetVials", "batch_id", "" + batch, "search_add_" + column, "1", "value_add_" + column, "reset"));
		assertEquals("reset", text(sample, column));
		// A non-numeric batch_id surfaces as the number parsing message itself.
		assertEquals("For input string: \"B\"", code("/resetVials", "batch_id", "B"));
	}

	public void testSelectionIsPastedIntoEmptyPlaces() throws Exception {
		// Three vials fill (0,0), (0,1) and (0,2) of box1.
		batch("B-" + uniq, "P", "3");
		long a = sampleAt(box1, 0, 0), b = sampleAt(box1, 0, 1), c = sampleAt(box1, 0, 2);
		String vial = "select vial_id from V_VialsSample where sample_id=";
		assertEquals("Please select samples", code("/pasteSamples", "box_id", "" + box2, "location", "x_0_0", "vials", "1"));
		// The selection lasts across requests: the size grows from 2 to 3 and is emptied by
		// cancelSelected.
		assertEquals(2, (long) act("/selectSamples", "value_add_" + a, "" + id(vial + a), "value_add_" + b, "" + id(vial + b)).uploadInfo.getSize());
		assertEquals(3, (long) act("/selectSamples", "value_add_" + c, "" + id(vial + c)).uploadInfo.getSize());
		assertEquals(3, act("/showSelected").uploadInfo.getSize());
		act("/cancelSelected");
		assertEquals(0, act("/showSelected").uploadInfo.getSize());
		act("/selectSamples", "value_add_" + a, "" + id(vial + a), "value_add_" + b, "" + id(vial + b));
		// Pasting moves the two selected samples into box2 from x_1_1 on and clears the selection;
		// only c stays in box1.
		assertEquals("", code("/pasteSamples", "box_id", "" + box2, "location", "x_1_1", "vials", "2"));
		assertEquals(1, samples(box1));
		assertEquals(2, samples(box2));
		assertEquals(a, sampleAt(box2, 1, 1));
		assertEquals(0, act("/showSelected").uploadInfo.getSize());
	}

	/**
	 * UTF-8 temp file removed when the JVM exits; name is used as its suffix.
	 */
	private File file(String name, String text) throws Exception {
		File file = File.createTempFile("i6-", name);
		file.deleteOnExit();
		Files.write(file.toPath(), text.getBytes("UTF-8"));
		return file;
	}

	/** Runs an upload action on file, handed over as the upload interceptor would. */
	private ManageType upload(String uri, File file, String name, String... params) throws Exception {
		ActionProxy proxy = proxy(uri, params);
		ManageType action = (ManageType) proxy.getAction();
		action.importbarcodes = file;
		action.importbarcodesFileName = name;
		action.importbarcodesContentType = "text/csv";
		assertEquals("success", proxy.execute());
		return action;
	}

	public void testImport2DbarcodesFromCsvTxtAndXls() throws Exception {
		// "No Tube" rows are skipped, leaving two barcodes; the file content is the same for every
		// name.
		File csv = file(".csv", "Position,Barcode\nA01,R1\nA02,No Tube\nB03,R2\n");
		for (String name : new String[] {"rack.csv", "rack.TXT"}) {
			UploadInfo info = upload("/import2Dbarcodes", csv, name).uploadInfo;
			assertEquals("", info.getCode());
			assertEquals(2, info.getData().size());
		}
		// The extension alone decides the format: .TXT is accepted in any case, .doc is refused.
		assertEquals("Incorrect file extension, should be txt or xls", upload("/import2Dbarcodes", csv, "rack.doc").uploadInfo.getCode());
		File xls = File.createTempFile("i6-", ".xls");
		xls.deleteOnExit();
		// Row 2 carries a row letter, two barcodes around a "No Tube" cell and a numeric cell,
		// giving three entries.
		try (HSSFWorkbook book = new HSSFWorkbook(); FileOutputStream out = new FileOutputStream(xls)) {
			Sheet sheet = book.createSheet();
			sheet.createRow(0).createCell(1).setCellValue("1");
			Row row = sheet.createRow(2);
			row.createCell(0).setCellValue("B");
			row.createCell(1).setCellValue("X1");
			row.createCell(2).setCellValue("No Tube");
			row.createCell(3).setCellValue("X2");
			row.createCell(4).setCellValue(1234567890);
			book.write(out);
		}
		UploadInfo info = upload("/import2Dbarcodes", xls, "rack.xls").uploadInfo;
		assertEquals(3, info.getData().size());
		com.talnoro.use.mapping.container.ImportBarcode last = (com.talnoro.use.mapping.container.ImportBarcode) info.getData().get(1);
		assertEquals("1 2 X2", last.getRow() + " " + last.getCol() + " " + last.getBarcode());
		// A barcode stored as a number is read as its digits.
		assertEquals("1234567890", ((com.talnoro.use.mapping.container.ImportBarcode) info.getData().get(2)).getBarcode());
		// CSV text under an .xls name fails to parse as a workbook.
		assertEquals("Incorrect file format", upload("/import2Dbarcodes", csv, "rack.xls").uploadInfo.getCode());
	}

	public void testImportSamplesOntoAnOccupiedPlaceSaysSo() throws Exception {
		String box = "" + box1, t = "" + type;
		// A01 is row 0, column 0; the second import at the same place is refused, reported as A1.
		assertEquals("", upload("/importSamples", file(".csv", "RowCol,Barcode,CellLine,Note\nA01,O1-" + uniq + ",P,one\n"), "s.csv",
				"box_id", box, "type_id", t).uploadInfo.getCode());
		assertEquals("Specified location is not empty A1", upload("/importSamples", file(".csv", "RowCol,Barcode,CellLine,Note\nA01,O2-" + uniq + ",P,two\n"),
				"s.csv", "box_id", box, "type_id", t).uploadInfo.getCode());
		// Grid cells are c_g_<field>_<line>: field 0 row, 1 column, 2 barcode, 3 project and the
		// column id for the note.
		assertEquals("Specified location is not empty A1", code("/importSamplesValues", "box_id", box, "type_id", t, "c_g_0_1", "0", "c_g_1_1", "0",
				"c_g_2_1", "O3-" + uniq, "c_g_3_1", "P", "c_g_" + column + "_1", "three"));
		assertEquals(1, samples(box1));
	}

	public void testImportSamplesFromAFileAndFromTheGrid() throws Exception {
		String box = "" + box1, t = "" + type;
		// The "No Tube" line is skipped and B03 lands at (1,2).
		assertEquals("", upload("/importSamples", file(".csv", "RowCol,Barcode,CellLine,Note\nA01,I1-" + uniq + ",P,one\nA02,No Tube,,\nB03,I2-" + uniq + ",P,two\n"),
				"s.csv", "box_id", box, "type_id", t).uploadInfo.getCode());
		assertEquals("I2-" + uniq, text(sampleAt(box1, 1, 2), 16));
		assertEquals("Line 2. Incorrect first field A1 (A01)", upload("/importSamples", file(".csv", "h\nA1,X,P,n\n"), "s.csv", "box_id", box, "type_id", t).uploadInfo.getCode());
		assertEquals("Line 2. Should start with RowCol,Barcode,CellLine,followed by Sample Type columns",
				upload("/importSamples", file(".csv", "h\nA05,X\n"), "s.csv", "box_id", box, "type_id", t).uploadInfo.getCode());
		// Only the first file's two samples exist, so the failed files added nothing.
		assertEquals(2, samples(box1));

		// The grid: a checked file comes back as lines, the edited cells are imported.
		UploadInfo grid = upload("/importSamplesGrid", file(".csv", "RowCol,Barcode,CellLine,Note\nC4,G1-" + uniq + ",P,g\n"), "g.csv",
				"box_id", box, "type_id", t, "file_header", "1").uploadInfo;
		assertEquals("[[2, 3, G1-" + uniq + ", P, g]]", grid.getData().toString());
		// Without file_header the first line is data; row D would be index 3, beyond the three
		// rows.
		assertEquals("Line 1. Check sample location D1, this box is 3 x 4",
				upload("/importSamplesGrid", file(".csv", "D1,G,P,g\n"), "g.csv", "box_id", box, "type_id", t).uploadInfo.getCode());
		String[] cells = {"box_id", box, "type_id", t, "c_g_0_1", "2", "c_g_1_1", "3", "c_g_2_1", "G1-" + uniq, "c_g_3_1", "P", "c_g_" + column + "_1", "g"};
		assertEquals("", code("/importSamplesValues", cells));
		assertEquals("g", text(sampleAt(box1, 2, 3), column));
		// cells[5] is the row value; 3 is past the last row, index 2.
		cells[5] = "3";
		assertEquals("Check sample row , this box is 3 x 4", code("/importSamplesValues", cells));

		String vials = output("/manageVials", "box_id", box, "type_id", t);
		assertTrue(vials, vials.contains("\"B03\"") && vials.contains("\"G1-" + uniq + "\"") && vials.contains("\"value_add_" + column + "\""));
		assertTrue(output("/importSamplesReport", "type_id", t).contains("json/importSamplesReportImport?type_id=" + t));
		assertTrue(output("/json/importSamplesReportImport", "type_id", t, "page", "1", "rows", "20").contains("\"records\": 0"));
		assertTrue(output("/convertSamplesToTable", "box_id", box, "type_id", t, "c_g_0_1", "C04", "c_g_1_1", "G", "c_g_2_1", "P", "c_g_3_1", "n")
				.contains("\"C04\""));
	}

	public void testImportedSamplesKeepTheirOwnValues() throws Exception {
		assertEquals("", upload("/importSamples", file(".csv", "RowCol,Barcode,CellLine,Note\nA01,V1-" + uniq + ",P,one\nB02,V2-" + uniq + ",P,two\n"),
				"s.csv", "box_id", "" + box1, "type_id", "" + type).uploadInfo.getCode());
		assertEquals("one", text(sampleAt(box1, 0, 0), column));
		assertEquals("two", text(sampleAt(box1, 1, 1), column));
	}

	public void testBoxAndPlateDownloads() throws Exception {
		long batch = batch("B-" + uniq, "P-" + uniq, "2");
		String box = "" + box1, t = "" + type;
		String line = "\"P-" + uniq + "\",\"n-B-" + uniq + "\"\n";
		// One line per sample with an empty barcode, the project and the "n-" note set by the
		// batch helper.
		assertEquals("\"RowColumn\",\"Barcode\",\"Project\",\"Note\"\n\"A01\",\"\"," + line + "\"A02\",\"\"," + line,
				output("/exportSpreadsheetCSV", "box_id", box, "type_id", t, "file_header", "1", "name", "Box 1"));
		assertTrue(response.getHeader("Content-Disposition").startsWith("attachment; filename=Box_1_"));
		assertTrue(output("/exportPlateCSV", "box_id", box, "name", "Plate").startsWith("\"A01\",\"Type " + uniq + "\",\"B-" + uniq + "\",\"P-" + uniq + "\",\"C-B-" + uniq + "\""));
		String plate = output("/exportPlate", "box_id", box);
		// Each filled cell lists batch id, batch name and project on separate lines; empty wells
		// show their running number, so row B reads 5 to 8.
		assertTrue(plate, plate.startsWith("\"\",\"1\",\"2\",\"3\",\"4\"\n\"A\",\"\n" + batch + "\nB-" + uniq + "\nP-" + uniq));
		assertTrue(plate, plate.contains("\"3\",\"4\"\n\"B\",\"5\",\"6\",\"7\",\"8\"\n"));
		String samples = output("/exportSamples", "structure_id", "" + freezer, "type_id", t, "file_header", "1", "name", "All");
		// Samples under the freezer give their place as Box1->Freezer, row letter and two-digit
		// column.
		assertTrue(samples, samples.contains("\"Box1->Freezer " + uniq + "\",\"A\",\"02\",\"\",\"P-" + uniq + "\",\"B-" + uniq + "\""));
	}

	public void testShipmentsMailTheReasonAndDownload() throws Exception {
		mailingReason();
		long batch = batch("B-" + uniq, "P-" + uniq, "3");
		long a = sampleAt(box1, 0, 0), c = sampleAt(box1, 0, 2);
		// Two vials of the batch from the first one on.
		assertEquals("", code("/makeShipment", "shippingdescription", "Out " + uniq, "shippingdate", "2024-05-02", "shippintype", "2",
				"shippinreason", seededReason("Shipping"), "value_add_" + a, "2"));
		// Shipping type 2 is stored with removal "Shipping", and type 1 further down with
		// "In-House".
		long out = id("select shipping_id from FWA_Shipping where description='Out " + uniq + "' and removal='Shipping'");
		assertEquals(2, id("select count(*) from USE_ActionLog where actiontype_id=22 and active and parent_id=" + out));
		assertEquals(1, samples(box1));
		// The seeded reason sends no mail, so nothing has arrived yet.
		assertNull(lastMail());

		long vial = id("select vial_id from V_VialsSample where sample_id=" + c);
		assertEquals("", code("/addShipment", "shippingdescription", "House " + uniq, "shippingdate", "2024-05-03", "shippintype", "1",
				"shippinreason", "" + reason.getReason_id(), "value_add_" + c, "" + vial));
		assertEquals(0, samples(box1));
		// The mailing reason's message lists project, catalog number, batch and vial count of the
		// shipped sample.
		assertTrue(lastMail(), lastMail().contains("Project  P-" + uniq + "  Catalog Number  C-B-" + uniq + "  Batch Number  B-" + uniq + "  Number of Vials  1"));
		assertEquals("In-House", value("select removal from FWA_Shipping where description='House " + uniq + "'"));

		String rows = output("/shipmentSamples", "structure_id", "" + out);
		assertTrue(rows, rows.contains("\"records\": 2") && rows.contains("\"" + a + "\",\n        \"P-" + uniq + "\""));
		String csv = output("/exportShipment", "shipment_id", "" + out);
		assertTrue(csv, csv.contains("\"Box1->Freezer " + uniq + "\",\"A\",\"2\",\"P-" + uniq + "\",\"C-B-" + uniq + "\",\"B-" + uniq + "\",\"\",\"Type " + uniq + "\""));
		// Shipped samples leave the box but keep their batch link.
		assertEquals(batch, batchOf(a));
	}
}
