/*
 * Bean describing one column: plain getters and setters, plus three derived readers that turn the
 * stored ids and the required flag into an int type, an int view and a boolean.
 */
package com.talnoro.use.mapping;

import com.talnoro.base.Constants;

import java.util.List;

/** A column of a type: style id, name, type, view, flags, position and defaults. */
public class Column {
	private Long column_id;
	private Long name_id;
	private String name;
	private Long type_id;
	private Long view_id;
	/**
	 * Flag string that isRequired compares with Constants.Yes.
	 */
	private String required;
	private String active;
	private int pos_x;
	private int pos_y;
	private List<String> defaults;
	private String value;
	public Long getColumn_id() {
		return column_id;
	}
	public void setColumn_id(Long column_id) {
		this.column_id = column_id;
	}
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
	public Long getType_id() {
		return type_id;
	}
	public void setType_id(Long type_id) {
		this.type_id = type_id;
	}
	public Long getView_id() {
		return view_id;
	}
	public void setView_id(Long view_id) {
		this.view_id = view_id;
	}
	public String getRequired() {
		return required;
	}
	public void setRequired(String required) {
		this.required = required;
	}
	public String getActive() {
		return active;
	}
	public void setActive(String active) {
		this.active = active;
	}
	public int getPos_x() {
		return pos_x;
	}
	public void setPos_x(int pos_x) {
		this.pos_x = pos_x;
	}
	public int getPos_y() {
		return pos_y;
	}
	public void setPos_y(int pos_y) {
		this.pos_y = pos_y;
	}
	public List<String> getDefaults() {
		return defaults;
	}
	public void setDefaults(List<String> defaults) {
		this.defaults = defaults;
	}
	public String getValue() {
		return value;
	}
	public void setValue(String value) {
		this.value = value;
	}
	/**
	 * Unboxes type_id to int, so it throws NullPointerException when type_id was never set, and a
	 * value above Integer.MAX_VALUE wraps, e.g. 2147483648 becomes -2147483648.
	 */
	public int getType() {
		return type_id.intValue();
	}
	/**
	 * Same unboxing as getType for view_id, with the same null and overflow behaviour.
	 */
	public int getView() {
		return view_id.intValue();
	}
	/**
	 * True only when required equals Constants.Yes exactly; null or any other string gives false,
	 * and calling equals on the constant avoids a null dereference.
	 */
	public boolean isRequired() {
		return Constants.Yes.equals(required);
	}
}
