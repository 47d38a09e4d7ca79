/*
 * Web actions that view, save, remove and test the general MailSettings record and a per-reason
 * ReasonMail record, and that send a reason mail. Request data arrives in the public fields, and
 * storage and sending go to the injected structureService. Every action returns SUCCESS, so
 * outcomes are reported only through uploadInfo's code or the message field. The save and test
 * actions validate first, and they encrypt the password field into the entity before calling the
 * service.
 */
package com.talnoro.mail.action;

import com.talnoro.base.Base;
import com.talnoro.base.Util;
import com.talnoro.mail.model.MailSettings;
import com.talnoro.mail.model.ReasonMail;
import com.talnoro.use.jpa.StructureInterface;
import com.talnoro.use.mapping.NameValue;
import com.talnoro.use.mapping.UploadInfo;
import com.opensymphony.xwork2.Action;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.mail.DefaultAuthenticator;
import org.apache.commons.mail.Email;
import org.apache.commons.mail.SimpleEmail;

public class Mail extends Base implements Action {
	
	public String execute() {
		return SUCCESS;
	}

	public Long mailsettings_id;
	
	/**
	 * Rejects the settings if the hostname, port, sender, username, subject or first recipient is
	 * empty. The port must then parse as an integer: "587" passes and "58a" fails. Only parsing is
	 * checked, so "-1" or "99999" still pass.
	 */
	private boolean validateParameters(MailSettings mail) {
		if (mail.getHostname().equals("") || mail.getMtpport().equals("") || mail.getSender().equals("") || mail.getUsername().equals("") || mail.getSubject().equals("") || mail.getTo1().equals("")) {
			uploadInfo.setCode("Incorrect or incomplete parametrs");
			return false;
		} else {
			try {
				Integer.valueOf(mail.getMtpport());
			}catch(Exception e) {
				uploadInfo.setCode("Incorrect SMTP Port");
				return false;
			}
		}
		return true;
	}
	
	private boolean validateParameters(ReasonMail mail) {
		if (mail.getHostname().equals("") || mail.getMtpport().equals("") || mail.getSender().equals("") || mail.getUsername().equals("") || mail.getSubject().equals("") || mail.getTo1().equals("")) {
			uploadInfo.setCode("Incorrect or incomplete parametrs");
			return false;
		} else {
			try {
				Integer.valueOf(mail.getMtpport());
			}catch(Exception e) {
				uploadInfo.setCode("Incorrect SMTP Port");
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Loads the settings by mailsettings_id. If no row exists, it shows a new record prefilled
	 * with a default host, port 587 and TLS on.
	 */
	public String mailInfo() {
		mail = structureService.getEntityManager().find(MailSettings.class, mailsettings_id);
		if (mail==null) {
			mail = new MailSettings();
			mail.setHostname("smtp.gmail.com");
			mail.setMtpport("587");
			mail.setTls(true);
		}
		return SUCCESS;
	}

	public String mailSave() {
		uploadInfo = new UploadInfo();
		if(!validateParameters(mail))
			return SUCCESS;
		// tls arrives as an int: 1 turns TLS on, and any other value, 0 included, turns it off.
		if (tls==1)
			mail.setTls(true);
		else
			mail.setTls(false);
		try {
			// The plain password field is encrypted into the entity's byte array before saving. If
			// encrypting or saving fails, the exception message goes into uploadInfo.
			mail.setPassword(Util.encrypt(password));
			structureService.mailSave(mail, getUser());
		} catch (Exception e) {
			uploadInfo.setCode(e.getMessage());
		}
		return SUCCESS;
	}

	public String mailSuppress() {
		uploadInfo = new UploadInfo();
		// A missing or zero id does nothing and still returns SUCCESS.
		if(mailsettings_id == null || mailsettings_id == 0L)
			return SUCCESS;
		structureService.mailSuppress(mailsettings_id, getUser());
		return SUCCESS;
	}
	
	public String mailTest() {
		uploadInfo = new UploadInfo();
		if(!validateParameters(mail))
			return SUCCESS;
		StringBuilder save = new StringBuilder();
		save.append("This is a test mail\n");
		try {
			// The test mail goes out with the entity holding the encrypted password, the same form
			// the save path stores.
			mail.setPassword(Util.encrypt(password));
			structureService.mail(mail, save.toString());
		} catch (Exception e) {
			uploadInfo.setCode(e.getMessage());
		}
		return SUCCESS;
	}

	/**
	 * Queries the ReasonMail for reason_id in the division given by getResearchId, keeping only
	 * the row with a null action_off_id. If the lookup throws, the bound reasonMail keeps its
	 * fields but gets a null division, the default host, port 587 and TLS on.
	 */
	public String reasonEmail() {
		try {
			reasonMail = structureService.find("from ReasonMail where reason_id='" + reason_id + "' and division_id=" + getResearchId() + " and action_off_id is null");
		} catch(Exception e) {
			reasonMail.setDivision_id(null);
			reasonMail.setHostname("smtp.gmail.com");
			reasonMail.setMtpport("587");
			reasonMail.setTls(true);
		}
		return SUCCESS;
	}

	public String reasonEmailSave() {
		uploadInfo = new UploadInfo();
		if(!validateParameters(reasonMail))
			return SUCCESS;
		if (tls==1)
			reasonMail.setTls(true);
		else
			reasonMail.setTls(false);
		try {
			reasonMail.setPassword(Util.encrypt(password));
			structureService.reasonEmailSave(getResearchId(), reason_id, reasonMail, getUser());
		} catch (Exception e) {
			uploadInfo.setCode(e.getMessage());
		}
		return SUCCESS;
	}

	public String reasonEmailTest() {
		uploadInfo = new UploadInfo();
		if(!validateParameters(reasonMail))
			return SUCCESS;
		StringBuilder save = new StringBuilder();
		save.append("This is a test mail\n");
		try {
			reasonMail.setPassword(Util.encrypt(password));
			structureService.mail(reasonMail, save.toString());
		} catch (Exception e) {
			uploadInfo.setCode(e.getMessage());
		}
		return SUCCESS;
	}

	/**
	 * The body is a date line, a blank line, then one line for each value that makeValues puts in
	 * the list for the prefix value_add_. If the service fails, uploadInfo is left without a code.
	 */
	public String sendReasonEmail() {
		uploadInfo = new UploadInfo();
		List<NameValue> values = new ArrayList<NameValue>();
		makeValues(values, "value_add_");
		StringBuilder save = new StringBuilder();
		save.append("Date " + shippingdate + "\n");
		save.append("\n");
		for (NameValue nv: values)
			save.append(nv.getValue()+ "\n");
		try {
			structureService.reasonEmail(getResearchId(), reason_id, save.toString());
		} catch (Exception e) {
			// sending failures are ignored
		}
		return SUCCESS;
	}
	
	/**
	 * Sends one fixed message with built-in server, login and addresses. Any error is printed, and
	 * its text is stored in message.
	 */
	public String send() {
		try {
			Email email = new SimpleEmail();
			email.setCharset("utf-8");
	    	email.setDebug(false);
	      	email.setHostName("smtp.gmail.com");
	      	email.setSmtpPort(587);
	      	email.setAuthenticator(new DefaultAuthenticator("USERNAME_PLACEHOLDER", "PASSWORD_PLACEHOLDER"));
	    	email.setFrom("mailsender@mail.example");
	    	email.setSubject("TestMail");
	    	email.setMsg("This is a test mail ... :-)");
	    	email.addTo("recipient@mail.example");
	    	email.setTLS(true);
	    	email.send();
		} catch(Exception ex) {
			ex.printStackTrace();
			message = ex.getMessage();
		}
		return SUCCESS;
	}

	/**
	 * Set by injection through the setter below; every action here delegates storing and sending
	 * to it.
	 */
	private StructureInterface structureService;
	public StructureInterface getStructureService() {
		return structureService;
	}
	public void setStructureService(StructureInterface structureService) {
		this.structureService = structureService;
	}
	
	public MailSettings mail = new MailSettings();
	public Long reason_id;
	public ReasonMail reasonMail = new ReasonMail();
	public String password;
	public int tls;
	public String shippingdate;
	public UploadInfo uploadInfo;
	public String message = "";
}
