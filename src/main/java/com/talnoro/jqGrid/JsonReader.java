/*
 * Points jqGrid at the paging fields and rows inside a response whose content sits under
 * rootElement. It matches the page, total, records and rows of GridRows or TableRows.
 */
package com.talnoro.jqGrid;

/** jqGrid jsonReader for rows of named fields under the rootElement alias. */
public class JsonReader {
	/**
	 * Each path has the form "rootElement.<field>", for example rootElement.rows for the row list.
	 * Change all four paths together if the response root changes.
	 */
	private String root = "rootElement.rows";
	private String page = "rootElement.page";
	private String total = "rootElement.total";
	private String records = "rootElement.records";
	/**
	 * false means jqGrid reads each row by its field names rather than as a cell array, which
	 * suits rows made of named fields rather than the GridInfo cell form.
	 */
	private boolean repeatitems = false;
	public String getRoot() {
		return root;
	}
	public void setRoot(String root) {
		this.root = root;
	}
	public String getPage() {
		return page;
	}
	public void setPage(String page) {
		this.page = page;
	}
	public String getTotal() {
		return total;
	}
	public void setTotal(String total) {
		this.total = total;
	}
	public String getRecords() {
		return records;
	}
	public void setRecords(String records) {
		this.records = records;
	}
	public boolean isRepeatitems() {
		return repeatitems;
	}
	public void setRepeatitems(boolean repeatitems) {
		this.repeatitems = repeatitems;
	}
}
