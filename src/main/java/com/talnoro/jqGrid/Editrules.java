/*
 * Holds the jqGrid validation rules for one column as six independent flags. Each flag is a
 * primitive boolean, so an unset rule is false and a new instance turns no rule on.
 */
package com.talnoro.jqGrid;

/** jqGrid editrules of a column. */
public class Editrules {
	private boolean required;
	/**
	 * When edithidden is true, a hidden column can still be edited in the edit form.
	 */
	private boolean edithidden;
	private boolean integer;
	private boolean number;
	private boolean date;
	private boolean time;
	public boolean isRequired() {
		return required;
	}
	public void setRequired(boolean required) {
		this.required = required;
	}
	public boolean isEdithidden() {
		return edithidden;
	}
	public void setEdithidden(boolean edithidden) {
		this.edithidden = edithidden;
	}
	public boolean isInteger() {
		return integer;
	}
	public void setInteger(boolean integer) {
		this.integer = integer;
	}
	public boolean isNumber() {
		return number;
	}
	public void setNumber(boolean number) {
		this.number = number;
	}
	public boolean isDate() {
		return date;
	}
	public void setDate(boolean date) {
		this.date = date;
	}
	public boolean isTime() {
		return time;
	}
	public void setTime(boolean time) {
		this.time = time;
	}
}
