package com.talnoro.jqGrid;

import java.util.List;

/** One grid row as a list of column name and value pairs. */
public class TableRow {
	private List<Select> row;
	public List<Select> getRow() {
		return row;
	}
	public void setRow(List<Select> row) {
		this.row = row;
	}
}
