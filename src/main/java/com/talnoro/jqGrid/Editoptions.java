/*
 * Holds the jqGrid edit options for one column. setValue turns a list of Select pairs into the
 * option string, and the format depends on the checkbox mode fixed at construction. The other
 * options are plain strings stored as given.
 */
package com.talnoro.jqGrid;

import java.util.List;

/** jqGrid editoptions of a column; value is written as "1:Yes;0:No", or "Yes:No" for a checkbox (1). */
public class Editoptions {
	/**
	 * Set only by the one-argument constructor. Declaring it transient keeps it out of Java
	 * serialization, and 0 is the default when the no-argument constructor is used.
	 */
	private transient int checkbox;
	private String value;
	private String custom_element;
	private String custom_value;
	private String dataInit;
	private String dataUrl;
	public Editoptions() {
	}
	public Editoptions(int checkbox) {
		this.checkbox = checkbox;
	}
	public String getValue() {
		return value;
	}
	/**
	 * Builds the string once, when it is called. With checkbox 1 it joins only the values with
	 * ":", so values Yes and No give "Yes:No". Otherwise it joins name:value pairs with ";", so
	 * (1,Yes) and (0,No) give "1:Yes;0:No". An empty list gives "", and a null list throws
	 * NullPointerException.
	 */
	public void setValue(List<Select> value) {
		StringBuilder text = new StringBuilder();
		for (Select select : value) {
			// The separator goes before every entry except the first, which is why no separator
			// ever leads or trails the string.
			if (text.length() > 0)
				text.append(checkbox == 1 ? ":" : ";");
			if (checkbox != 1)
				text.append(select.getName()).append(":");
			text.append(select.getValue());
		}
		this.value = text.toString();
	}
	public String getCustom_element() {
		return custom_element;
	}
	public void setCustom_element(String custom_element) {
		this.custom_element = custom_element;
	}
	public String getCustom_value() {
		return custom_value;
	}
	public void setCustom_value(String custom_value) {
		this.custom_value = custom_value;
	}
	public String getDataInit() {
		return dataInit;
	}
	public void setDataInit(String dataInit) {
		this.dataInit = dataInit;
	}
	public String getDataUrl() {
		return dataUrl;
	}
	public void setDataUrl(String dataUrl) {
		this.dataUrl = dataUrl;
	}
}
