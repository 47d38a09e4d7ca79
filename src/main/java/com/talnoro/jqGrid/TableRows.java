/*
 * Holds one page of TableRow rows together with the page number, page count and record count
 * jqGrid uses for paging.
 */
package com.talnoro.jqGrid;

import java.util.List;

/** Rows of TableRow for a jqGrid page: page, total, records, rows. */
public class TableRows {
	private Long page;
	private Long total;
	/**
	 * A primitive long, so an unset record count reads as 0. page and total stay null.
	 */
	private long records;
	private List<TableRow> rows;
	public Long getPage() {
		return page;
	}
	public void setPage(Long page) {
		this.page = page;
	}
	public Long getTotal() {
		return total;
	}
	public void setTotal(Long total) {
		this.total = total;
	}
	public long getRecords() {
		return records;
	}
	public void setRecords(long records) {
		this.records = records;
	}
	public List<TableRow> getRows() {
		return rows;
	}
	public void setRows(List<TableRow> rows) {
		this.rows = rows;
	}
}
