/*
 * Holds the lowest level of the flask report: a single value recorded for a procedure, tied to its
 * parameter name by numeric id.
 */
package com.talnoro.cellculture.mapping.report;

/** A procedure value of the flask report. */
public class ValueInfo {

	private Long id;
	/**
	 * name_id is a plain numeric key, not a NameInfo object.
	 */
	private Long name_id;
	private String value;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Long getName_id() {
		return name_id;
	}

	public void setName_id(Long name_id) {
		this.name_id = name_id;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
