/*
 * JPA entity for table USE_StructureGroupName, holding the required name that StructureGroup rows
 * refer to by id.
 */
package com.talnoro.use.model;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name="USE_StructureGroupName")
public class StructureGroupName {

	/**
	 * Required, with default column length; no unique constraint is declared, so two rows may
	 * share a name.
	 */
	@Column(name = "name", nullable = false)
	private String name;
	
	/**
	 * Database-assigned on insert through IDENTITY.
	 */
	@Id 
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long structuregroupname_id;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Long getStructuregroupname_id() {
		return structuregroupname_id;
	}

	public void setStructuregroupname_id(Long structuregroupname_id) {
		this.structuregroupname_id = structuregroupname_id;
	}

	
}
