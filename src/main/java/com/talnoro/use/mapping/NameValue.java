/*
 * Bean pairing a value with a name id, a name text or both; the three fields are independent and
 * may each be left null.
 */
package com.talnoro.use.mapping;

/** A value with its name or name id. */
public class NameValue {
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
