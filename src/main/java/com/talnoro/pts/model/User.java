/*
 * Maps the USE_User table, which stores login accounts with contact details. The password is
 * stored as raw bytes and can only be set. action_id can only be set too, while action_off_id can
 * be both read and set, and the generated user_id can only be read. The name and action_id columns
 * are not-null, so both must be set before saving.
 */
package com.talnoro.pts.model;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.annotations.Index;

/**
 * Entity for USE_User: a login account; password holds the MD5 bytes of the password.
 */
@Entity @Table(name="USE_User")
public class User {
	/**
	 * Not-null column, so a user must have a name before it can be saved.
	 */
	@Column(name="name",nullable=false)
	private String name;
	private String screenname;
	private String email;
	private String phone;
	private String location;
	/**
	 * The password is raw bytes with no getter, so Java code here can write the stored value but
	 * cannot read it back.
	 */
	private byte[] password;
	/**
	 * Not-null column with a named index, so every saved user must have an action_id.
	 */
	@Column(name="action_id",nullable=false)
	@Index(name="IDX_User_action")
	private Long action_id;
	/**
	 * Nullable column with its own index. It can be read back through getAction_off_id and may be
	 * null.
	 */
	@Column(name="action_off_id",nullable=true)
	@Index(name="IDX_User_action_off")
	private Long action_off_id;
	/**
	 * IDENTITY generation leaves user_id null until the database assigns it on insert.
	 */
	@Id
	@GeneratedValue(strategy=GenerationType.IDENTITY)
	private Long user_id;

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getScreenname() {
		return screenname;
	}
	public void setScreenname(String screenname) {
		this.screenname = screenname;
	}
	public String getEmail() {
		return email;
	}
	public void setEmail(String email) {
		this.email = email;
	}
	public String getPhone() {
		return phone;
	}
	public void setPhone(String phone) {
		this.phone = phone;
	}
	public String getLocation() {
		return location;
	}
	public void setLocation(String location) {
		this.location = location;
	}
	public void setPassword(byte[] password) {
		this.password = password;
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
	public Long getUser_id() {
		return user_id;
	}
}
