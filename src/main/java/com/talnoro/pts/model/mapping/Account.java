/*
 * Plain holder filled only through setters, each storing its argument unchanged; user_id and total
 * are primitive longs, so an unset one reads as 0 rather than null.
 */
package com.talnoro.pts.model.mapping;

/**
 * One row of the users grid; field names are the grid's column names.
 */
public class Account {
	private long user_id;
	private String name;
	private String screenname;
	private String email;
	private String phone;
	private String location;
	private long total;
	/**
	 * Kept as text, so any conversion from dates or flags happens before the setter is called.
	 */
	private String added;
	private String date;
	private String active;

	public void setUser_id(long user_id) {
		this.user_id = user_id;
	}
	public void setName(String name) {
		this.name = name;
	}
	public void setScreenname(String screenname) {
		this.screenname = screenname;
	}
	public void setEmail(String email) {
		this.email = email;
	}
	public void setPhone(String phone) {
		this.phone = phone;
	}
	public void setLocation(String location) {
		this.location = location;
	}
	public void setTotal(long total) {
		this.total = total;
	}
	public void setAdded(String added) {
		this.added = added;
	}
	public void setDate(String date) {
		this.date = date;
	}
	public void setActive(String active) {
		this.active = active;
	}
}
