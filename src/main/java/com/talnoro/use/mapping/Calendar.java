/*
 * Bean for one calendar event with a getter and setter per field; id and start are held as
 * strings, alongside a style class name and a boxed action type id.
 */
package com.talnoro.use.mapping;

/** One calendar event. */
public class Calendar {
	private String id;
	private String title;
	private String start;
	private String className;
	/**
	 * Boxed, so it reads null for an event given no action type.
	 */
	private Long actiontype_id;
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getStart() {
		return start;
	}
	public void setStart(String start) {
		this.start = start;
	}
	public String getClassName() {
		return className;
	}
	public void setClassName(String className) {
		this.className = className;
	}
	public Long getActiontype_id() {
		return actiontype_id;
	}
	public void setActiontype_id(Long actiontype_id) {
		this.actiontype_id = actiontype_id;
	}
}
