/*
 * Holds one default value text for a column style as a row of USE_ColumnStyleDefaults, ordered by
 * an int position. The column style and the actions are referenced by id. value, columnstyle_id
 * and action_id are declared non-null, so all three must be set before the insert, while
 * action_off_id may stay null.
 */
package com.talnoro.use.model.meta;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.annotations.Index;

@Entity
@Table(name = "USE_ColumnStyleDefaults")
public class ColumnStyleDefaults {

	@Column(name="value", nullable=false)
	@Index(name = "IDX_ColumnStyleDefaults_value")
	private String value;

	/**
	 * A plain Long rather than a mapped relation, so JPA treats it as a number: no style is loaded
	 * with this row, and JPA does not check the reference.
	 */
	@Column(name="columnstyle_id", nullable=false)
	@Index(name = "IDX_ColumnStyleDefaults_columnstyle")
	private Long columnstyle_id;
	
	@Column(name = "action_id", nullable=false)
	@Index(name = "IDX_ColumnStyleDefaults_action")
	private Long action_id;

	@Column(name = "action_off_id", nullable=true)
	@Index(name = "IDX_ColumnStyleDefaults_action_off")
	private Long action_off_id;
	
	/**
	 * A primitive that starts at 0, so several defaults for one style saved without setPosition
	 * all share position 0.
	 */
	@Column(name="position", columnDefinition="int default 0", nullable=false)
	@Index(name = "IDX_ColumnStyleDefaults_position")
	private int position = 0;
	
	@Id @GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long columnstyledefaults_id;

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public Long getColumnstyle_id() {
		return columnstyle_id;
	}

	public void setColumnstyle_id(Long columnstyle_id) {
		this.columnstyle_id = columnstyle_id;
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

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public Long getColumnstyledefaults_id() {
		return columnstyledefaults_id;
	}

	public void setColumnstyledefaults_id(Long columnstyledefaults_id) {
		this.columnstyledefaults_id = columnstyledefaults_id;
	}
}
