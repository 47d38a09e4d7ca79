package com.talnoro.jqGrid;

/** A name and value pair: an option of a jqGrid select or checkbox, or one cell of a TableRow. */
public class Select {
	private String name;
	private String value;
	public Select(String name, String value) {
		this.name = name;
		this.value = value;
	}
	public Select(String name, Long value) {
		this.name = name;
		this.value = String.valueOf(value);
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
