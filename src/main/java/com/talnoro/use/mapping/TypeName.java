/*
 * Bean with a getter and setter per field; every field is boxed, so any of them, including the
 * Boolean active flag, reads as null until set.
 */
package com.talnoro.use.mapping;

/** A type or procedure as listed on the configuration pages. */
public class TypeName {
	private Long type_id;
	private Long name_id;
	private String name;
	private String description;
	/**
	 * Boxed like prefix, so a missing count stays null instead of becoming 0.
	 */
	private Long count;
	private Long prefix;
	/**
	 * Boxed Boolean: unboxing it in a condition while it is still null throws
	 * NullPointerException.
	 */
	private Boolean active;
	public Long getType_id() {
		return type_id;
	}
	public void setType_id(Long type_id) {
		this.type_id = type_id;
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
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public Long getCount() {
		return count;
	}
	public void setCount(Long count) {
		this.count = count;
	}
	public Long getPrefix() {
		return prefix;
	}
	public void setPrefix(Long prefix) {
		this.prefix = prefix;
	}
	public Boolean getActive() {
		return active;
	}
	public void setActive(Boolean active) {
		this.active = active;
	}
}
