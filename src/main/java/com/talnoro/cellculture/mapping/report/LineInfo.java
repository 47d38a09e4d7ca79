/*
 * Top level of the nested flask report. Each cell line holds its passages as CellInfo, each
 * passage holds ActionInfo, and each of those holds ValueInfo.
 */
package com.talnoro.cellculture.mapping.report;

import java.util.List;

/** A cell line of the flask report. */
public class LineInfo {

	private Long id;
	private String name;
	/**
	 * The list stays null until setCellInfo is called.
	 */
	private List<CellInfo> cellInfo;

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

	public List<CellInfo> getCellInfo() {
		return cellInfo;
	}

	public void setCellInfo(List<CellInfo> cellInfo) {
		this.cellInfo = cellInfo;
	}
}
