/*
 * Persists a named structure type as one row of USE_StructureType, with a non-null name and a
 * numeric key generated by the database.
 */
package com.talnoro.use.model;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name = "USE_StructureType")
public class StructureType {
	
	@Column(name = "name", nullable=false)
	private String name;
	
	/**
	 * With IDENTITY the key stays null on a new object until the insert returns the value the
	 * database assigned.
	 */
	@Id @GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long structuretype_id;



	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Long getStructuretype_id() {
		return structuretype_id;
	}

	public void setStructuretype_id(Long structuretype_id) {
		this.structuretype_id = structuretype_id;
	}
	
}
