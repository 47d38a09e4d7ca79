/*
 * Result bean whose code starts as the empty string rather than null, so it can be compared
 * without a null check; data is a wildcard list, so rows of any element type fit, and columns
 * holds Column beans alongside them.
 */
package com.talnoro.use.mapping;

import java.util.List;

/** Result of an upload or an edit: file name, type, size, data and the error code ("" = none). */
public class UploadInfo {
	private String code = "";
	private Long id;
	private String name;
	private String type;
	/**
	 * Primitive, so the size reads 0 until set.
	 */
	private long size;
	private List<?> data;
	private List<Column> columns;
	public String getCode() {
		return code;
	}
	public void setCode(String code) {
		this.code = code;
	}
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
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public long getSize() {
		return size;
	}
	public void setSize(long size) {
		this.size = size;
	}
	public List<?> getData() {
		return data;
	}
	public void setData(List<?> data) {
		this.data = data;
	}
	public List<Column> getColumns() {
		return columns;
	}
	public void setColumns(List<Column> columns) {
		this.columns = columns;
	}
}
