/*
 * Holds the search options for one column: a dataUrl and a value string, both stored as given.
 */
package com.talnoro.jqGrid;

/** jqGrid searchoptions of a column. */
public class Searchoptions {
	private String dataUrl;
	private String value;
	public String getDataUrl() {
		return dataUrl;
	}
	public void setDataUrl(String dataUrl) {
		this.dataUrl = dataUrl;
	}
	public String getValue() {
		return value;
	}
	public void setValue(String value) {
		this.value = value;
	}
}
