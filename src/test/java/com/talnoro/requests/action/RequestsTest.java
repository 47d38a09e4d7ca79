/*
 * Tests the request, status and QC actions on data made by SampleData, a fresh instance of which
 * setUp creates for each test. request() posts /addRequest for the test box with a ship-to name,
 * the Line project and 2 vials, and returns the upload code. requestId() reads the stored row back
 * by its ship-to name. settings() stores request mail settings on the test box through the
 * service, and qcBatch() makes a one-sample batch flagged as needing QC. Every name carries d.tag,
 * so filters and lookups match only this test's rows.
 */
package com.talnoro.requests.action;

import java.util.Arrays;
import java.util.List;

import javax.mail.internet.MimeMessage;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.talnoro.base.Util;
import com.talnoro.fwa.action.SampleData;
import com.talnoro.fwa.action.SamplesTestCase;
import com.talnoro.fwa.model.Batch;
import com.talnoro.fwa.model.HBatch;
import com.talnoro.mail.model.MailSettings;

public class RequestsTest extends SamplesTestCase {

	/**
	 * Default paging parameters; grid() appends a test's own parameters after them.
	 */
	private static final String[] GRID = {"rows", "50", "page", "1", "sidx", "id", "sord", "asc"};

	private SampleData d;

	private String[] grid(String... params) {
		String[] all = Arrays.copyOf(GRID, GRID.length + params.length);
		System.arraycopy(params, 0, all, GRID.length, params.length);
		return all;
	}

	/** Request mail settings of the test's box as a top location, sent through the given SMTP port. */
	private MailSettings settings(int port) {
		MailSettings settings = new MailSettings();
		settings.setHostname("127.0.0.1");
		settings.setMtpport(Integer.toString(port));
		settings.setSender("lab@localhost");
		settings.setUsername("lab");
		// Stored encrypted, as the save action does with posted passwords.
		settings.setPassword(Util.encrypt("secret"));
		settings.setSubject("Request " + d.tag);
		settings.setTo1("contact1@localhost");
		// Only to1 and to3 are set, so a request mail goes to exactly those two contacts.
		settings.setTo3("contact3@localhost");
		settings.setStructure_id(d.boxId);
		settings.setType_id(1L);
		// Saving through the service fills the settings id, which the caller later uses to
		// suppress them.
		d.service.mailSave(settings, d.user);
		return settings;
	}

	private String request(String shipto, String... more) throws Exception {
		String[] params = {"shipto", shipto + d.tag, "batchRequest.root_id", "" + d.boxId, "batchRequest.cellline", "Line" + d.tag, "batchRequest.vials", "2"};
		params = Arrays.copyOf(params, params.length + more.length);
		// Extras go in at index 8, right after the eight base entries, so a repeated key such as
		// batchRequest.cellline follows its default.
		System.arraycopy(more, 0, params, 8, more.length);
		return ((Requests) action("/addRequest", params)).uploadInfo.getCode();
	}

	private long requestId(String shipto) throws Exception {
		// Fails with a NullPointerException if no request was stored under that ship-to name.
		return ((Number) value("select request_id from FWA_Request where shipto='" + shipto + d.tag + "'")).longValue();
	}

	private Batch qcBatch() throws Exception {
		Batch batch = d.batch("Q", "Line", 0, 1);
		batch.setQcrequired(true);
		// Saves the QC flag through editBatch, which also writes the history row from HBatch.
		d.service.editBatch(batch, new HBatch(batch), 16L, 1L);
		return batch;
	}

	@Override
	protected void setUp() throws Exception {
		super.setUp();
		d = new SampleData(service());
	}

	public void testRequestsPageStartsAtTypeZero() throws Exception {
		// Presets AType to 3 so the check shows the requests page resetting it to 0.
		request.getSession().setAttribute("AType", 3L);
		assertEquals("success", run("/requests"));
		assertEquals(0L, request.getSession().getAttribute("AType"));
	}

	public void testRequestIsStoredAndMailedToTheContactsOfItsLocation() throws Exception {
		GreenMail smtp = new GreenMail(new ServerSetup(0, "127.0.0.1", "smtp").dynamicPort());
		// The server accepts the login details stored by settings(), so delivery can succeed.
		smtp.setUser("lab@localhost", "lab", "secret");
		smtp.start();
		MailSettings settings = settings(smtp.getSmtp().getPort());
		try {
			assertEquals("", request("Lab", "batchRequest.notes", "urgent"));
			MimeMessage[] mails = smtp.getReceivedMessages();
			// Two messages, for to1 and to3.
			assertEquals(2, mails.length);
			assertEquals("Request " + d.tag, mails[0].getSubject());
			// Unposted catalog and batch numbers appear as the text null.
			assertEquals("Ship to  Lab" + d.tag + "\r\nProject  Line" + d.tag + "\r\nNumber of Vials  2\r\nCatalog Number  null\r\nBatch Number  null\r\nNotes  urgent", GreenMailUtil.getBody(mails[0]));
			assertEquals(Arrays.asList("contact1@localhost", "contact3@localhost"), Arrays.asList(mails[0].getHeader("To")[0].split(", ")));
			// A request with an empty project still returns an empty code.
			assertTrue(request("Nocellline", "batchRequest.cellline", "").isEmpty());
			assertTrue(request("Novials", "batchRequest.vials", "").contains("vials"));
			// A missing vial count is refused with a message naming vials, and no row is stored.
			assertNull(value("select request_id from FWA_Request where shipto='Novials" + d.tag + "'"));
		} finally {
			smtp.stop();
		}
		// With the server stopped, sending fails and the code is not empty, yet the request is
		// still stored.
		assertFalse(request("Down").isEmpty());
		assertTrue(requestId("Down") > 0);
		d.service.mailSuppress(settings.getMailsettings_id(), d.user);
		// Once the mail settings are suppressed, no mail is attempted, so the request succeeds
		// silently.
		assertEquals("", request("Quiet"));
		assertTrue(requestId("Quiet") > 0);
	}

	public void testRequestsAreListedAndFilteredWithTheirStatusHistory() throws Exception {
		request("Lab", "batchRequest.notes", "first");
		request("Other", "batchRequest.cellline", "Other" + d.tag);
		long id = requestId("Lab");
		String today = value("select to_char(now(),'YYYY-MM-DD')").toString();
		// shipto filters by the root location's id, not by name; together with today's date and 2
		// vials, only the Lab request matches.
		Requests list = action("/allRequests", grid("cellline", "Line" + d.tag, "actiondate", today, "shipto", "" + d.boxId, "vials", "2"));
		assertEquals(1, list.gridRows.getRecords());
		assertEquals(Arrays.asList("" + id, "" + d.boxId, "Lab" + d.tag, "Line" + d.tag, "2", "", "", "first", "Administrator"), cells(list.gridRows).get(0).subList(0, 9));
		// An old month matches none of today's requests.
		assertEquals(0, ((Requests) action("/allRequests", grid("cellline", d.tag, "actiondate", "1999-01"))).gridRows.getRecords());
		List<List<String>> history = cells(((Requests) action("/requestStatus", "request_id", "" + id)).infoList);
		// A new request has one history row, which shows its ship-to name in column 2.
		assertEquals(1, history.size());
		assertEquals("Lab" + d.tag, history.get(0).get(2));
	}

	public void testSettingAStatusClosesThePreviousOne() throws Exception {
		request("Lab");
		String id = "" + requestId("Lab");
		assertEquals("", ((Requests) action("/updateRequestStatus", "requestStatus.request_id", id, "requestStatus.type_id", "1", "requestStatus.note", "seen")).uploadInfo.getCode());
		assertEquals("", ((Requests) action("/updateRequestStatus", "requestStatus.request_id", id, "requestStatus.type_id", "2", "requestStatus.note", "sent")).uploadInfo.getCode());
		// Setting status 2 closed status 1, so only one status row stays open.
		assertEquals(1L, ((Number) value("select count(*) from FWA_RequestStatus where action_off_id is null and request_id=" + id)).longValue());
		List<List<String>> history = cells(((Requests) action("/requestStatus", "request_id", id)).infoList);
		// Rows 1 and 2 list the statuses newest first, with type and note.
		assertEquals(Arrays.asList(Arrays.asList("2", "sent"), Arrays.asList("1", "seen")), Arrays.asList(history.get(1).subList(0, 2), history.get(2).subList(0, 2)));
		List<List<String>> completed = cells(((Requests) action("/allRequests", grid("cellline", "Line" + d.tag, "status", "2"))).gridRows);
		// Filtering by status 2 shows it as Completed in column 10.
		assertEquals("Completed", completed.get(0).get(10));
		// Status 1 is closed, so filtering by it finds nothing.
		assertEquals(0, ((Requests) action("/allRequests", grid("cellline", "Line" + d.tag, "status", "1"))).gridRows.getRecords());
	}

	public void testBatchAwaitsQcUntilAPlatformRequiresIt() throws Exception {
		Batch batch = qcBatch();
		// N is not flagged for QC, so only Q awaits.
		d.batch("N", "Line", 0, 1);
		String[] filter = grid("batch", d.tag, "actiondate", value("select to_char(now(),'YYYY-MM')").toString());
		List<List<String>> awaiting = cells(((Requests) action("/allAwaitingqc", filter)).gridRows);
		assertEquals(Arrays.asList(Arrays.asList("" + batch.getBatch_id(), "Line" + d.tag, "Cat" + d.tag, "Q" + d.tag, "", "Type" + d.tag, "Administrator")), Arrays.asList(awaiting.get(0).subList(0, 7)));
		assertEquals(1, awaiting.size());
		assertEquals(0, ((Requests) action("/allAwaitingqcHistory", filter)).gridRows.getRecords());
		// Adds a new platform for the batch with value 0; the batch still awaits QC.
		action("/updateValidationPlatform", "batch_id", "" + batch.getBatch_id(), "value_plf_1", "Plat" + d.tag, "value_new_1", "0");
		assertEquals(1, ((Requests) action("/allAwaitingqc", filter)).gridRows.getRecords());
		long platform = ((Number) value("select awaitingqc_id from FWA_AwaitingQC where name='Plat" + d.tag + "'")).longValue();
		// Setting that platform's value to 1 moves the batch from awaiting into the awaiting
		// history.
		action("/updateValidationPlatform", "batch_id", "" + batch.getBatch_id(), "value_add_" + platform, "1");
		assertEquals(0, ((Requests) action("/allAwaitingqc", filter)).gridRows.getRecords());
		assertEquals(1, ((Requests) action("/allAwaitingqcHistory", filter)).gridRows.getRecords());
		Batch child = d.batch("K", "Line", batch.getBatch_id(), 1);
		child.setQcrequired(true);
		d.service.editBatch(child, new HBatch(child), 16L, 1L);
		// Only K has a parent carrying the tag, since Q and N are roots.
		Requests byParent = action("/allAwaitingqc", grid("parent", d.tag));
		assertEquals(1, byParent.gridRows.getRecords());
		assertEquals("" + child.getBatch_id(), cells(byParent.gridRows).get(0).get(0));
	}

	public void testValidationPlatformsOfABatchAreShownSetAndNotDuplicated() throws Exception {
		Batch batch = qcBatch();
		String id = "" + batch.getBatch_id();
		// A blank second platform name does not make the save fail.
		assertEquals("", ((Requests) action("/updateValidationPlatform", "batch_id", id, "value_plf_1", "Plat" + d.tag, "value_new_1", "1", "value_plf_2", " ", "value_new_2", "1")).uploadInfo.getCode());
		List<List<String>> platforms = cells(((Requests) action("/validationPlatform", "batch_id", id)).infoList);
		List<String> mine = platforms.stream().filter(p -> p.get(1).equals("Plat" + d.tag)).findFirst().get();
		assertEquals(Arrays.asList("Plat" + d.tag, "1", "Administrator"), mine.subList(1, 4));
		long before = ((Number) value("select count(*) from FWA_BatchQC where batch_id=" + id)).longValue();
		// Adding a platform name the batch already has is refused, and no FWA_BatchQC row is
		// added.
		String json = output("/updateValidationPlatform", "batch_id", id, "value_add_" + mine.get(0), "0", "value_plf_1", "Plat" + d.tag, "value_new_1", "1");
		assertTrue(json, json.contains("Validation Platform Plat" + d.tag + " already exists"));
		assertEquals(before, ((Number) value("select count(*) from FWA_BatchQC where batch_id=" + id)).longValue());
		Batch other = qcBatch();
		// A second batch lists the same platform with value 2 and empty user fields.
		assertTrue(cells(((Requests) action("/validationPlatform", "batch_id", "" + other.getBatch_id())).infoList).contains(Arrays.asList(mine.get(0), "Plat" + d.tag, "2", "", "")));
	}
}
