/*
 * Holds a named form value, made of value text plus a name, scoped by a division and two optional
 * action references, with a generated id. Both texts are non-null in their column definitions, and
 * every field except the id carries an index annotation.
 */
package com.talnoro.use.model.meta;

import javax.persistence.Column;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

import org.hibernate.annotations.Index;

public class FormValues {
	@Column(name="value", nullable=false)
	@Index(name = "IDX_FormValues_value")
	private String value;
	
	@Column(name="name", nullable=false)
	@Index(name = "IDX_FormValues_name")
	private String name;
	
	/**
	 * Starts at 0L, so a form value whose division is never set is stored with 0 rather than null.
	 */
	@Index(name = "IDX_FormValues_division")
	private Long division_id = 0L;
	
	/**
	 * In BoxColor, ColumnStyleDefaults and HNotification, action_id is non-null, but here it may
	 * be null, so a form value can carry neither action reference.
	 */
	@Column(name = "action_id", nullable=true)
	@Index(name = "IDX_FormValues_action")
	private Long action_id;

	@Column(name = "action_off_id", nullable=true)
	@Index(name = "IDX_FormValues_action_off")
	private Long action_off_id;

	@Id @GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long formvalues_id;

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Long getDivision_id() {
		return division_id;
	}

	public void setDivision_id(Long division_id) {
		this.division_id = division_id;
	}

	public Long getAction_id() {
		return action_id;
	}

	public void setAction_id(Long action_id) {
		this.action_id = action_id;
	}

	public Long getAction_off_id() {
		return action_off_id;
	}

	public void setAction_off_id(Long action_off_id) {
		this.action_off_id = action_off_id;
	}

	public Long getFormvalues_id() {
		return formvalues_id;
	}

	public void setFormvalues_id(Long formvalues_id) {
		this.formvalues_id = formvalues_id;
	}
}
