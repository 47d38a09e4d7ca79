package com.talnoro.jqGrid;

import java.util.List;

/** One jqGrid row in cell form: id and cell values. */
public class GridInfo {
	private Long id;
	private List<String> cell;
	public Long getId() {
		return id;
	}
	public void setId(Long id) {
		this.id = id;
	}
	public List<String> getCell() {
		return cell;
	}
	public void setCell(List<String> cell) {
		this.cell = cell;
	}
}
