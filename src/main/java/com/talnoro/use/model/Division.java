/*
 * JPA entity for table USE_Division: a named division with an optional long description. It
 * records the action that created it and, optionally, the action that switched it off. The id
 * comes from the database, and only the two action columns are indexed.
 */
package com.talnoro.use.model;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.annotations.Index;

@Entity
@Table(name="USE_Division")
public class Division {

	/**
	 * Required, with default column length since no columnDefinition is given.
	 */
	@Column(name = "name", nullable = false)
	private String name;
	
	/**
	 * Declared as varchar(4096) and nullable by default, so text up to that length can be stored
	 * or the field left empty.
	 */
	@Column(name = "description", columnDefinition = "varchar(4096)")
	private String description;
	
	@Column(name = "action_id", nullable = false)
	@Index(name="IDX_Division_action")
	private Long action_id;
	
	/**
	 * Nullable, so a division that was never switched off keeps null here.
	 */
	@Column(name = "action_off_id", nullable = true)
	@Index(name="IDX_Division_action_off")
	private Long action_off_id;
	
	

	/**
	 * Generated by the database on insert; null until the entity is persisted.
	 */
	@Id 
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long division_id;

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

	public Long getDivision_id() {
		return division_id;
	}

	public void setDivision_id(Long division_id) {
		this.division_id = division_id;
	}
	
}
