/*
 * Checks the mail-settings actions and reason notifications against a GreenMail SMTP server that
 * each test starts on a free port and stops afterwards. settings() builds the form parameters
 * pointed at that port, and code() runs an action through its proxy and returns the upload code,
 * an empty code meaning accepted. received() waits for a number of delivered messages and returns
 * the last one. The database is read through value() to check that saves add rows, that a new save
 * closes the old row via action_off_id and that suppression closes the open one.
 */
package com.talnoro.mail.action;

import java.util.Arrays;

import javax.mail.internet.MimeMessage;


import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.opensymphony.xwork2.ActionProxy;
import com.talnoro.base.ActionTestCase;
import com.talnoro.base.Util;

/** Mail settings and notifications, delivered to a GreenMail server on 127.0.0.1 at a free port. */
public class MailTest extends ActionTestCase {

	private GreenMail greenMail;
	private String port;

	@Override
	protected void setUp() throws Exception {
		super.setUp();
		// Port 0 with dynamicPort lets the system choose a free port, and disabled authentication
		// lets the posted login details pass unchecked.
		greenMail = new GreenMail(new ServerSetup(0, "127.0.0.1", "smtp").dynamicPort())
				.withConfiguration(GreenMailConfiguration.aConfig().withDisabledAuthentication());
		greenMail.start();
		// The port is only known after start, so it must be read here, before any settings are
		// built.
		port = String.valueOf(greenMail.getSmtp().getPort());
		assertEquals("success", login());
	}


	@Override
	protected void tearDown() throws Exception {
		greenMail.stop();
		super.tearDown();
	}

	/** The settings form's parameters under prefix (mail or reasonMail), pointing at the local GreenMail. */
	private String[] settings(String prefix, String subject, String... more) {
		// password and tls carry no prefix, unlike the other keys. Extra parameters are appended,
		// and the tests rely on a repeated key taking the later value, for example an empty
		// hostname.
		String[] base = { prefix + ".hostname", "127.0.0.1", prefix + ".mtpport", port, prefix + ".username", "lab", "password", "secret",
				"tls", "1", prefix + ".sender", "lab@lab.test", prefix + ".subject", subject, prefix + ".to1", "first@lab.test", prefix + ".to2", "second@lab.test" };
		String[] all = new String[base.length + more.length];
		System.arraycopy(base, 0, all, 0, base.length);
		System.arraycopy(more, 0, all, base.length, more.length);
		return all;
	}

	private MimeMessage received(int count) throws Exception {
		// Waits up to 5 seconds for count messages; each recipient gets its own copy, so two
		// addresses mean received(2).
		assertTrue(greenMail.waitForIncomingEmail(5000, count));
		MimeMessage[] messages = greenMail.getReceivedMessages();
		return messages[messages.length - 1];
	}

	/** What the action's result wrote; a new response follows, as the JSON result commits the old one. */
	private String json(String uri, String... params) throws Exception {
		// output runs the action and returns the text its result wrote.
		String text = output(uri, params);
		return text;
	}

	private String code(String uri, String... params) throws Exception {
		ActionProxy proxy = proxy(uri, params);
		// The action returns success even when it rejects the input; the outcome is only in
		// uploadInfo's code.
		assertEquals("success", proxy.execute());
		return ((Mail) proxy.getAction()).uploadInfo.getCode();
	}

	public void testRequestMailSettingsAreSavedShownTestedAndSwitchedOff() throws Exception {
		// nextval yields a structure id that no settings row uses yet, so the counts start at
		// zero.
		String root = value("select nextval('use_structure_structure_id_seq')").toString();
		String settings = "from USE_MailSettings where structure_id=" + root;
		assertEquals("Incorrect or incomplete parametrs", code("/mailSave", settings("mail", "Request", "mail.structure_id", root, "mail.type_id", "1", "mail.hostname", "")));
		assertEquals("Incorrect SMTP Port", code("/mailSave", settings("mail", "Request", "mail.structure_id", root, "mail.type_id", "1", "mail.mtpport", "25x")));
		// Both rejected saves wrote nothing.
		assertEquals(0L, ((Number) value("select count(*) " + settings)).longValue());

		assertEquals("", code("/mailSave", settings("mail", "Request", "mail.structure_id", root, "mail.type_id", "1")));
		// The second save for the same structure closes the first row, leaving exactly one row
		// with action_off_id set.
		assertEquals("", code("/mailSave", settings("mail", "Request", "mail.structure_id", root, "mail.type_id", "1", "tls", "0")));
		assertEquals(1L, ((Number) value("select count(*) " + settings + " and action_off_id is not null")).longValue());
		String id = value("select mailsettings_id " + settings + " and action_off_id is null").toString();
		// The password is stored encrypted; decrypting gives back the posted value.
		assertEquals("secret", Util.decrypt((byte[]) value("select password " + settings + " and action_off_id is null")));

		String shown = json("/mailInfo", "mailsettings_id", id);
		// Shows the latest save, which posted tls 0, so tls is false.
		assertTrue(shown, shown.contains("\"mtpport\": \"" + port + "\"") && shown.contains("\"tls\": false"));
		// An unknown id 0 returns default settings instead of an error.
		assertTrue(json("/mailInfo", "mailsettings_id", "0").contains("smtp.gmail.com"));

		assertEquals("", code("/mailTest", settings("mail", "Request test")));
		// Two messages, one per recipient, both named in the To header.
		MimeMessage message = received(2);
		assertEquals("Request test", message.getSubject());
		assertEquals("[first@lab.test, second@lab.test]", Arrays.toString(message.getRecipients(MimeMessage.RecipientType.TO)));
		assertEquals("This is a test mail", GreenMailUtil.getBody(message).trim());

		assertEquals("", code("/mailSuppress", "mailsettings_id", id));
		// Suppression closes the only open row.
		assertEquals(0L, ((Number) value("select count(*) " + settings + " and action_off_id is null")).longValue());
	}

	public void testReasonMailSettingsAreSavedShownAndTested() throws Exception {
		// An unused reason id from the sequence; the finally block deletes the rows the test wrote
		// under it.
		String reason = value("select nextval('fwa_reason_reason_id_seq')").toString();
		try {
			// With no settings saved, the default settings come back.
			assertTrue(json("/reasonEmail", "reason_id", reason).contains("smtp.gmail.com"));
			assertEquals("Incorrect or incomplete parametrs", code("/reasonEmailSave", settings("reasonMail", "Shipped", "reason_id", reason, "reasonMail.to1", "")));
			assertEquals("Incorrect SMTP Port", code("/reasonEmailSave", settings("reasonMail", "Shipped", "reason_id", reason, "reasonMail.mtpport", "smtp")));
			assertEquals("", code("/reasonEmailSave", settings("reasonMail", "Old", "reason_id", reason)));
			assertEquals("", code("/reasonEmailSave", settings("reasonMail", "Shipped", "reason_id", reason)));
			// Both saves stay in the table for this reason.
			assertEquals(2L, ((Number) value("select count(*) from USE_ReasonMail where reason_id=" + reason)).longValue());
			// The latest save, subject Shipped, is the one shown.
			assertTrue(json("/reasonEmail", "reason_id", reason).contains("\"subject\": \"Shipped\""));

			assertEquals("", code("/reasonEmailTest", settings("reasonMail", "Shipped test", "reason_id", reason)));
			MimeMessage message = received(2);
			assertEquals("Shipped test", message.getSubject());
			assertEquals("This is a test mail", GreenMailUtil.getBody(message).trim());
		} finally {
			update("delete from USE_ReasonMail where reason_id=" + reason);
		}
	}

	public void testReasonNotificationSendsThePostedLines() throws Exception {
		String reason = value("select nextval('fwa_reason_reason_id_seq')").toString();
		try {
			assertEquals("", code("/sendReasonEmail", "reason_id", reason, "shippingdate", "2026-01-02", "value_add_1", "Vial A1"));
			// With no settings for the reason, the send returns an empty code and delivers
			// nothing.
			assertEquals(0, greenMail.getReceivedMessages().length);

			assertEquals("", code("/reasonEmailSave", settings("reasonMail", "Removed", "reason_id", reason)));
			assertEquals("", code("/sendReasonEmail", "reason_id", reason, "shippingdate", "2026-01-02", "value_add_1", "Vial A1", "value_add_2", "Vial B2"));
			MimeMessage message = received(2);
			assertEquals("Removed", message.getSubject());
			// Line endings are normalised so the body can be split on "\n".
			String body = GreenMailUtil.getBody(message).replace("\r\n", "\n");
			assertTrue(body, body.startsWith("Date 2026-01-02\n\n"));
			String[] lines = body.substring("Date 2026-01-02\n\n".length()).trim().split("\n");
			Arrays.sort(lines); // the action takes the lines from an unordered parameter map
			assertEquals("[Vial A1, Vial B2]", Arrays.toString(lines));
		} finally {
			update("delete from USE_ReasonMail where reason_id=" + reason);
		}
	}
}
