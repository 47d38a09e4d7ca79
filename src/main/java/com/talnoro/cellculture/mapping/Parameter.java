/*
 * Maps one row of the procedure-parameter grid as a plain bean. The flags are kept as strings
 * rather than booleans, so their values pass through to the grid exactly as set.
 */
package com.talnoro.cellculture.mapping;

/** A procedure parameter row of the procedure parameters grid. */
public class Parameter {

	/**
	 * Key of the procedure this parameter belongs to. It is null until set.
	 */
	private Long actionname_id;
	private String name;
	private String script;
	private Long viewid;
	private String note;
	/**
	 * required, active and readonly are String flags, so no true/false conversion happens here.
	 * Comparisons must match whatever text the data source stores.
	 */
	private String required;
	private String active;
	private String readonly;
	/**
	 * A primitive int, so an unset position reads as 0 and sorts before any positive position.
	 */
	private int position;

	public Long getActionname_id() {
		return actionname_id;
	}

	public void setActionname_id(Long actionname_id) {
		this.actionname_id = actionname_id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getScript() {
		return script;
	}

	public void setScript(String script) {
		this.script = script;
	}

	public Long getViewid() {
		return viewid;
	}

	public void setViewid(Long viewid) {
		this.viewid = viewid;
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public String getRequired() {
		return required;
	}

	public void setRequired(String required) {
		this.required = required;
	}

	public String getActive() {
		return active;
	}

	public void setActive(String active) {
		this.active = active;
	}

	public String getReadonly() {
		return readonly;
	}

	public void setReadonly(String readonly) {
		this.readonly = readonly;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}
}
