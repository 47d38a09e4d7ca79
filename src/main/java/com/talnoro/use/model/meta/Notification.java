/*
 * Maps a row of USE_Notification: a name, a text of up to 4096 characters, a timestamp, a count, a
 * private flag, type_id and division_id, a required action_id and an optional action_off_id. The
 * timestamp is set from text parsed with Constants.DATETIME_FORMAT but is read back as a Date. A
 * new notification starts private and in division 0. The provider uses field access, so no setter,
 * including the parsing one, runs when rows are loaded.
 */
package com.talnoro.use.model.meta;

import com.talnoro.base.Constants;

import java.text.SimpleDateFormat;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.annotations.Index;

@Entity @Table(name="USE_Notification")
public class Notification {
	@Column(name="name",nullable=true)
	@Index(name="IDX_Notification_name")
	private String name;
	@Column(name="notification",columnDefinition="varchar(4096)",nullable=true)
	@Index(name="IDX_Notification_notification")
	private String notification;
	/**
	 * The column definition gives the database a current-time default, but the field itself starts
	 * null.
	 */
	@Column(name="actiondate",columnDefinition="TIMESTAMP default now()",nullable=true)
    @Index(name="IDX_Notification_actiondate")
	private Date actiondate;
	@Column(name="count",nullable=true)
	@Index(name="IDX_Notification_count")
	private Long count;
	@Column(columnDefinition = "boolean default true", nullable = false)
  	@Index(name = "IDX_Notification_isprivate")
	private boolean isprivate=true;
	@Column(name="type_id",nullable=true)
	@Index(name="IDX_Notification_type")
	private Long type_id;
	@Index(name="IDX_Notification_division")
	private Long division_id=0L;
	@Column(name="action_id",nullable=false)
	@Index(name="IDX_Notification_action")
	private Long action_id;
	@Column(name="action_off_id",nullable=true)
	@Index(name="IDX_Notification_action_off")
    private Long action_off_id;
	@Id
    @GeneratedValue(strategy=GenerationType.IDENTITY)
	private Long notification_id;
	
	
	public Notification() {
		super();
	}

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}


	public Date getActiondate() {
		return actiondate;
	}

	/**
	 * Builds a new formatter on each call, so no formatter instance is shared between threads. If
	 * parsing fails, including for null or text that does not match the format, the message is
	 * printed to standard output and actiondate keeps its earlier value, which for a new object is
	 * null.
	 */
	public void setActiondate(String actiondate) {
		try {
		this.actiondate = new SimpleDateFormat(Constants.DATETIME_FORMAT).parse(actiondate);
		} catch (Exception e) {
			System.out.println(e.getMessage());
		}
	}


	public String getNotification() {
		return notification;
	}


	public void setNotification(String notification) {
		this.notification = notification;
	}


	public Long getType_id() {
		return type_id;
	}


	public void setType_id(Long type_id) {
		this.type_id = type_id;
	}


	public Long getDivision_id() {
		return division_id;
	}


	public void setDivision_id(Long division_id) {
		this.division_id = division_id;
	}


	public Long getAction_id() {
		return action_id;
	}


	public void setAction_id(Long actionId) {
		action_id = actionId;
	}


	public Long getAction_off_id() {
		return action_off_id;
	}


	public void setAction_off_id(Long actionOffId) {
		action_off_id = actionOffId;
	}


	public Long getCount() {
		return count;
	}


	public void setCount(Long count) {
		this.count = count;
	}


	public boolean isIsprivate() {
		return isprivate;
	}


	public void setIsprivate(boolean isprivate) {
		this.isprivate = isprivate;
	}


	public Long getNotification_id() {
		return notification_id;
	}


	public void setNotification_id(Long notificationId) {
		notification_id = notificationId;
	}

	

}
