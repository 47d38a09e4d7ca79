package com.talnoro.jqGrid;

/** jqGrid formoptions of a column. */
public class Formoptions {
	private String elmsuffix;
	public String getElmsuffix() {
		return elmsuffix;
	}
	public void setElmsuffix(String elmsuffix) {
		this.elmsuffix = elmsuffix;
	}
}
