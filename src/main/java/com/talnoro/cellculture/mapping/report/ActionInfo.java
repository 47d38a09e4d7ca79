/*
 * Models one procedure in the nested flask report. It sits under a CellInfo and holds its own
 * ValueInfo entries, together with who ran it and when.
 */
package com.talnoro.cellculture.mapping.report;

import java.util.List;

/** A procedure of the flask report. */
public class ActionInfo {

	private Long id;
	private String name;
	/**
	 * type_id is a plain numeric key. It is not resolved to a type object here.
	 */
	private Long type_id;
	private String date;
	private String time;
	private String user;
	private String cellname;
	/**
	 * Child values of this procedure. The list stays null until set, so a procedure with no values
	 * may show up as null rather than as an empty list.
	 */
	private List<ValueInfo> valueInfo;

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

	public Long getType_id() {
		return type_id;
	}

	public void setType_id(Long type_id) {
		this.type_id = type_id;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getCellname() {
		return cellname;
	}

	public void setCellname(String cellname) {
		this.cellname = cellname;
	}

	public List<ValueInfo> getValueInfo() {
		return valueInfo;
	}

	public void setValueInfo(List<ValueInfo> valueInfo) {
		this.valueInfo = valueInfo;
	}
}
