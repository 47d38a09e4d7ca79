/*
 * Holds one audit entry as display strings: who acted, when, a parent label and a small array of
 * values.
 */
package com.talnoro.use.mapping.audit;

public class Audit {
	private String parent;
	private String actiondate;
	private String screenname;
	private String [] values;
	/**
	 * Parent starts as an empty string and values as three empty strings, so a fresh entry returns
	 * no nulls from those getters. Only setParent or setValues can replace them, and setValues
	 * accepts an array of any length.
	 */
	public Audit(String actiondate, String screenname) {
		this.parent = "";
		this.values = new String[]{"", "", ""};
		this.actiondate = actiondate;
		this.screenname = screenname;
	}
	public String getParent() {
		return parent;
	}
	public void setParent(String parent) {
		this.parent = parent;
	}
	public String getActiondate() {
		return actiondate;
	}
	public void setActiondate(String actiondate) {
		this.actiondate = actiondate;
	}
	public String getScreenname() {
		return screenname;
	}
	public void setScreenname(String screenname) {
		this.screenname = screenname;
	}
	public String[] getValues() {
		return values;
	}
	public void setValues(String[] values) {
		this.values = values;
	}
	
}
