/*
 * JPA entity for table USE_Structure, a typed node that may point to a parent node and belongs to
 * a division. An active flag records its state, together with the action that created it and an
 * optional action that switched it off. The id is assigned by the database, and the remaining
 * columns are indexed through Hibernate @Index.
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
@Table(name="USE_Structure")
public class Structure {
	
	/**
	 * Required type id for the node.
	 */
	@Column(name = "structuretype_id", nullable = false)
	@Index(name="IDX_Structure_structuretype")
	private Long structuretype_id;
	
	@Index(name="IDX_Structure_division")
	private Long division_id = 0L;
	
	/**
	 * Nullable, so a structure may have no parent. It is a plain number column, and no mapping
	 * links it to another entity.
	 */
	@Column(name = "parent_id", nullable = true)
	@Index(name="IDX_Structure_parent")
	private Long parent_id;
	
	/**
	 * Starts true in Java, and the column defaults to true for inserts that leave it out.
	 */
	@Column(nullable = false, columnDefinition = "boolean default true")
	@Index(name="IDX_Structure_active")
	private boolean active = true;
	
	@Column(name = "action_id", nullable = false)
	@Index(name="IDX_Structure_action")
	private Long action_id;
	
	/**
	 * Nullable, so it is null until an off action is recorded.
	 */
	@Column(name = "action_off_id", nullable = true)
	@Index(name="IDX_Structure_action_off")
	private Long action_off_id;
	
	
	/**
	 * IDENTITY generation: the database sets it on insert, and it is null on a new object.
	 */
	@Id 
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long structure_id;

	public Long getStructure_id() {
		return structure_id;
	}

	public void setStructure_id(Long structure_id) {
		this.structure_id = structure_id;
	}

	public Long getStructuretype_id() {
		return structuretype_id;
	}

	public void setStructuretype_id(Long structuretype_id) {
		this.structuretype_id = structuretype_id;
	}

	public Long getDivision_id() {
		return division_id;
	}

	public void setDivision_id(Long division_id) {
		this.division_id = division_id;
	}

	public Long getParent_id() {
		return parent_id;
	}

	public void setParent_id(Long parent_id) {
		this.parent_id = parent_id;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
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
	
	
}
