/*
 * Flat row that carries two parallel sets of audit data. The first set covers a structure and its
 * parent: active flag, the action that switched it on (id, date, user screen name) and the action
 * that switched it off. The second set, prefixed with v, covers a column value under a column
 * style with the same on/off action fields. Every number is a primitive long and every flag a
 * primitive boolean, so nothing here can be null except the strings.
 */
package com.talnoro.use.mapping.audit;

public class ValueHistory {
	/**
	 * Primitive fields default to 0 and false, so an unset id or flag cannot be told apart from a
	 * stored 0 or false.
	 */
	private long parent_id;
	private long structure_id;
	private boolean active;
	private long action_id;
	private String actiondate;
	private String screenname;
	/**
	 * The off fields are filled only when a value was switched off. When they are unset they read
	 * as 0 or null, not as a distinct missing marker.
	 */
	private long action_off_id;
	private String actiondate_off;
	private String screenname_off;
	
	/**
	 * From here on the fields repeat the first group for the value itself. For example,
	 * vaction_off_id pairs with action_off_id above but describes the value, not the structure.
	 */
	private long columnstyle_id;
	private String value;
	private boolean vactive;
	private long vaction_id;
	private String vactiondate;
	private String vscreenname;
	private long vaction_off_id;
	private String vactiondate_off;
	private String vscreenname_off;
	public long getParent_id() {
		return parent_id;
	}
	public void setParent_id(long parent_id) {
		this.parent_id = parent_id;
	}
	public long getStructure_id() {
		return structure_id;
	}
	public void setStructure_id(long structure_id) {
		this.structure_id = structure_id;
	}
	public long getAction_id() {
		return action_id;
	}
	public void setAction_id(long action_id) {
		this.action_id = action_id;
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
	public long getAction_off_id() {
		return action_off_id;
	}
	public void setAction_off_id(long action_off_id) {
		this.action_off_id = action_off_id;
	}
	public String getActiondate_off() {
		return actiondate_off;
	}
	public void setActiondate_off(String actiondate_off) {
		this.actiondate_off = actiondate_off;
	}
	public String getScreenname_off() {
		return screenname_off;
	}
	public void setScreenname_off(String screenname_off) {
		this.screenname_off = screenname_off;
	}
	public boolean isActive() {
		return active;
	}
	public void setActive(boolean active) {
		this.active = active;
	}
	public long getColumnstyle_id() {
		return columnstyle_id;
	}
	public void setColumnstyle_id(long columnstyle_id) {
		this.columnstyle_id = columnstyle_id;
	}
	public String getValue() {
		return value;
	}
	public void setValue(String value) {
		this.value = value;
	}
	public boolean isVactive() {
		return vactive;
	}
	public void setVactive(boolean vactive) {
		this.vactive = vactive;
	}
	public long getVaction_id() {
		return vaction_id;
	}
	public void setVaction_id(long vaction_id) {
		this.vaction_id = vaction_id;
	}
	public String getVactiondate() {
		return vactiondate;
	}
	public void setVactiondate(String vactiondate) {
		this.vactiondate = vactiondate;
	}
	public String getVscreenname() {
		return vscreenname;
	}
	public void setVscreenname(String vscreenname) {
		this.vscreenname = vscreenname;
	}
	public long getVaction_off_id() {
		return vaction_off_id;
	}
	public void setVaction_off_id(long vaction_off_id) {
		this.vaction_off_id = vaction_off_id;
	}
	public String getVactiondate_off() {
		return vactiondate_off;
	}
	public void setVactiondate_off(String vactiondate_off) {
		this.vactiondate_off = vactiondate_off;
	}
	public String getVscreenname_off() {
		return vscreenname_off;
	}
	public void setVscreenname_off(String vscreenname_off) {
		this.vscreenname_off = vscreenname_off;
	}
}
