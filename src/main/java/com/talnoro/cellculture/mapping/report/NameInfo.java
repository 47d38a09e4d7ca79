package com.talnoro.cellculture.mapping.report;

/** A procedure parameter name of the flask report. */
public class NameInfo {

	private String name;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
