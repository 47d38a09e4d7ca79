/*
 * Holds a flask entry for the report: its id, its name and two related ids. Unlike the LineInfo,
 * CellInfo and ActionInfo chain, it holds no nested list.
 */
package com.talnoro.cellculture.mapping.report;

/** A flask of the flask report. */
public class FlaskInfo {

	private Long id;
	private String name;
	/**
	 * action_id and used_id are bare Longs, and either one can be null.
	 */
	private Long action_id;
	private Long used_id;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Long getAction_id() {
		return action_id;
	}

	public void setAction_id(Long action_id) {
		this.action_id = action_id;
	}

	public Long getUsed_id() {
		return used_id;
	}

	public void setUsed_id(Long used_id) {
		this.used_id = used_id;
	}
}
