/*
 * JPA entity for table USE_StructureGroup, linking one structure to one group name by id. Both
 * link columns are required and indexed, and the row id comes from the database.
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
@Table(name="USE_StructureGroup")
public class StructureGroup {

	/**
	 * Required, so each group row names exactly one structure.
	 */
	@Column(name = "structure_id", nullable = false)
	@Index(name="IDX_StructureGroup_structure")
	private Long structure_id;
	
	/**
	 * Refers by id to a StructureGroupName row; no JPA relationship is declared, so nothing checks
	 * that the id exists.
	 */
	@Column(name = "structuregroupname_id", nullable = false)
	@Index(name="IDX_StructureGroup_structuregroupname")
	private Long structuregroupname_id;
	
	/**
	 * Generated by the database on insert; null until persisted.
	 */
	@Id 
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long structuregroup_id;
	

	public Long getStructure_id() {
		return structure_id;
	}

	public void setStructure_id(Long structure_id) {
		this.structure_id = structure_id;
	}

	public Long getStructuregroupname_id() {
		return structuregroupname_id;
	}

	public void setStructuregroupname_id(Long structuregroupname_id) {
		this.structuregroupname_id = structuregroupname_id;
	}

	public Long getStructuregroup_id() {
		return structuregroup_id;
	}

	public void setStructuregroup_id(Long structuregroup_id) {
		this.structuregroup_id = structuregroup_id;
	}
	

	
}
