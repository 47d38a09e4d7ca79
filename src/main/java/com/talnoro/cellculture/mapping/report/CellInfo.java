/*
 * Models one passage in the flask report. It sits under a LineInfo and holds that passage's
 * procedures as a list of ActionInfo.
 */
package com.talnoro.cellculture.mapping.report;

import java.util.List;

/** A passage of the flask report. */
public class CellInfo {

	private Long id;
	private String name;
	/**
	 * The list stays null until setActionInfo is called.
	 */
	private List<ActionInfo> actionInfo;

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

	public List<ActionInfo> getActionInfo() {
		return actionInfo;
	}

	public void setActionInfo(List<ActionInfo> actionInfo) {
		this.actionInfo = actionInfo;
	}
}
