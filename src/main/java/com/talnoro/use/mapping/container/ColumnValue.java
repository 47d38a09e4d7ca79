package com.talnoro.use.mapping.container;

/** One column value of a content entry: column style id, column name and value. */
public class ColumnValue {
	private Long name_id;
	private String name;
	private String value;

	public Long getName_id() {
		return name_id;
	}
	public void setName_id(Long name_id) {
		this.name_id = name_id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getValue() {
		return value;
	}
	public void setValue(String value) {
		this.value = value;
	}
}
