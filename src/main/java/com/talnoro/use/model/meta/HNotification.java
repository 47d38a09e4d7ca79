/*
 * Keeps a copy of a Notification's fields as a row of USE_HNotification, linked back through
 * notification_id and stamped with an action_id. The copy constructor fills everything except
 * action_id and the key. The caller then sets action_id, which is non-null in the table, before
 * saving. actiondate is written as a String, parsed with the datetime pattern, and read back as a
 * Date.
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

@Entity
@Table(name = "USE_HNotification")
public class HNotification {
	
	@Column(name = "name", nullable=true)
	@Index(name = "IDX_HNotification_name")
	private String name;
	
	@Column(name="notification", columnDefinition="varchar(4096)", nullable=true)
	@Index(name = "IDX_HNotification_notification")
	private String notification;
	
	@Column(name = "actiondate", columnDefinition="TIMESTAMP", nullable=true)
	@Index(name = "IDX_HNotification_actiondate")
	private Date actiondate;
	
	@Column(name = "count", nullable=true)
	@Index(name = "IDX_HNotification_count")
	private Long count;
	
	/**
	 * A primitive with true as its default in both Java and SQL; the copy constructor overwrites
	 * it with orig's flag.
	 */
	@Column(columnDefinition="boolean default true", nullable=false)
	@Index(name = "IDX_HNotification_isprivate")
	private boolean isprivate = true;
	
	@Column(name = "type_id", nullable=true)
	@Index(name = "IDX_HNotification_type")
	private Long type_id;
	
	/**
	 * Starts at 0L for objects built by the no-argument constructor; the copy constructor replaces
	 * it with orig's division id.
	 */
	@Index(name = "IDX_HNotification_division")
	private Long division_id = 0L;
	
	@Column(name = "action_id", nullable=false)
	@Index(name = "IDX_HNotification_action")
	private Long action_id;
	
	@Column(name = "notification_id", nullable=false)
	@Index(name = "IDX_HNotification_notification_id")
	private Long notification_id;
	
	@Id @GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long hnotification_id;
	
	public HNotification() {
		super();
	}

	/**
	 * Copies eight fields from orig, leaving action_id and hnotification_id null.
	 */
	public HNotification(Notification orig) {
		this.name = orig.getName();
		this.notification = orig.getNotification();
		this.actiondate = orig.getActiondate();
		this.count = orig.getCount();
		this.isprivate = orig.isIsprivate();
		this.type_id = orig.getType_id();
		this.division_id = orig.getDivision_id();
		this.notification_id = orig.getNotification_id();
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Returns a Date while the setter takes a String, so passing a value from one to the other
	 * needs formatting with the datetime pattern.
	 */
	public Date getActiondate() {
		return actiondate;
	}

	/**
	 * On a null or unparsable string, the exception is printed and actiondate keeps its previous
	 * value, which is null on an object from the no-argument constructor.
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

	public void setAction_id(Long action_id) {
		this.action_id = action_id;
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

	public void setNotification_id(Long notification_id) {
		this.notification_id = notification_id;
	}

	public Long getHnotification_id() {
		return hnotification_id;
	}

	public void setHnotification_id(Long hnotification_id) {
		this.hnotification_id = hnotification_id;
	}
}
