/*
 * JPA entity in table USE_ReasonMail that holds the mail settings for one reason: SMTP host, port,
 * sender, login, subject, TLS flag and five recipients, laid out as in MailSettings. The row is
 * keyed by an identity mailreason_id and linked to a reason and a division. The Mail action reads
 * it with a query on reason_id and division_id that keeps only rows whose action_off_id is null.
 * On save, the action passes it to the structure service together with the research id and the
 * reason id.
 */
package com.talnoro.mail.model;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name="USE_ReasonMail")
public class ReasonMail {
	/**
	 * Non-null text columns default to empty strings; the Mail action's validation rejects an
	 * empty value for every field except to2 through to5.
	 */
	@Column(name = "hostname", nullable = false)
	private String hostname = "";
	/**
	 * The port is stored as text, and the Mail action checks that it parses as an integer.
	 */
	@Column(name = "mtpport", nullable = false)
	private String mtpport = "";
	@Column(name = "sender", nullable = false)
	private String sender = "";
	@Column(name = "username", nullable = false)
	private String username = "";
	private byte[] password;
	@Column(name = "subject", nullable = false)
	private String subject = "";
	/**
	 * The database default of true mirrors the Java default for new rows.
	 */
	@Column(columnDefinition = "boolean default true", nullable = false)
	private boolean tls=true;
	@Column(name = "to1", nullable = false)
	private String to1 = "";
	@Column(name = "to2", nullable = false)
	private String to2 = "";
	@Column(name = "to3", nullable = false)
	private String to3 = "";
	@Column(name = "to4", nullable = false)
	private String to4 = "";
	@Column(name = "to5", nullable = false)
	private String to5 = "";

	@Column(name = "action_id", nullable = false)
	@org.hibernate.annotations.Index(name = "IDX_ReasonMail_action")
	private Long action_id;
	/**
	 * Nullable; reasonEmail in Mail matches only rows where this is null.
	 */
	@Column(name = "action_off_id", nullable = true)
	@org.hibernate.annotations.Index(name = "IDX_ReasonMail_action_off")
	private Long action_off_id;
	
	@Column(name = "reason_id", nullable = false)
	@org.hibernate.annotations.Index(name = "IDX_ReasonMail_reason")
	private Long reason_id;

	@org.hibernate.annotations.Index(name = "IDX_ReasonMail_division")
	private Long division_id = 0L;
	// PRIMARY KEY
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long mailreason_id;
	// GETTERS/SETTERS
	public String getHostname() {
		return hostname;
	}
	public void setHostname(String hostname) {
		this.hostname = hostname;
	}
	public String getMtpport() {
		return mtpport;
	}
	public void setMtpport(String mtpport) {
		this.mtpport = mtpport;
	}
	public String getSender() {
		return sender;
	}
	public void setSender(String sender) {
		this.sender = sender;
	}
	public String getUsername() {
		return username;
	}
	public void setUsername(String username) {
		this.username = username;
	}
	public byte[] getPassword() {
		return password;
	}
	public void setPassword(byte[] password) {
		this.password = password;
	}
	public String getSubject() {
		return subject;
	}
	public void setSubject(String subject) {
		this.subject = subject;
	}
	public boolean isTls() {
		return tls;
	}
	public void setTls(boolean tls) {
		this.tls = tls;
	}
	public String getTo1() {
		return to1;
	}
	public void setTo1(String to1) {
		this.to1 = to1;
	}
	public String getTo2() {
		return to2;
	}
	public void setTo2(String to2) {
		this.to2 = to2;
	}
	public String getTo3() {
		return to3;
	}
	public void setTo3(String to3) {
		this.to3 = to3;
	}
	public String getTo4() {
		return to4;
	}
	public void setTo4(String to4) {
		this.to4 = to4;
	}
	public String getTo5() {
		return to5;
	}
	public void setTo5(String to5) {
		this.to5 = to5;
	}
	public Long getAction_id() {
		return action_id;
	}
	public void setAction_id(Long action_id) {
		this.action_id = action_id;
	}
	public Long getAction_off_id() {
		return action_off_id;
	}
	public void setAction_off_id(Long action_off_id) {
		this.action_off_id = action_off_id;
	}
	public Long getReason_id() {
		return reason_id;
	}
	public void setReason_id(Long reason_id) {
		this.reason_id = reason_id;
	}
	public Long getDivision_id() {
		return division_id;
	}
	public void setDivision_id(Long division_id) {
		this.division_id = division_id;
	}
	public Long getMailreason_id() {
		return mailreason_id;
	}
	public void setMailreason_id(Long mailreason_id) {
		this.mailreason_id = mailreason_id;
	}
}
