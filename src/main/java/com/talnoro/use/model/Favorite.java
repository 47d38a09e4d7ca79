/*
 * JPA entity for table USE_Favorite: a named favorite with an optional description, pointing at a
 * structure and a structure group. It also carries a type id and a division id with Java defaults,
 * plus the create and off action ids. Each column is indexed through Hibernate @Index, including
 * the two 4096-character text columns.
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
@Table(name="USE_Favorite")
public class Favorite {

	/**
	 * Required and declared as varchar(4096). The index on a column this wide may hit the
	 * database's index size limits.
	 */
	@Column(name = "name", columnDefinition = "varchar(4096)", nullable = false)
	@Index(name="IDX_Favorite_name")
	private String name;
	
	@Column(name = "description", columnDefinition = "varchar(4096)", nullable = true)
	@Index(name="IDX_Favorite_description")
	private String description;
	
	@Column(name = "structure_id", nullable = false)
	@Index(name="IDX_Favorite_structure")
	private Long structure_id;
	
	/**
	 * Required, so every favorite must name a structure group as well as a structure.
	 */
	@Column(name = "structuregroup_id", nullable = false)
	@Index(name="IDX_Favorite_structuregroup")
	private Long structuregroup_id;
	
	@Index(name="IDX_Favorite_type")
	private Long type_id = 1L;
	
	/**
	 * Starts at 0 in Java, so a favorite saved without a division stores 0 rather than null.
	 */
	@Index(name="IDX_Favorite_division")
	private Long division_id = 0L;
	
	@Column(name = "action_id", nullable = false)
	@Index(name="IDX_Favorite_action")
	private Long action_id;
	
	/**
	 * Nullable, so a favorite that has not been switched off keeps null here.
	 */
	@Column(name = "action_off_id", nullable = true)
	@Index(name="IDX_Favorite_action_off")
	private Long action_off_id;

	/**
	 * Database-assigned through IDENTITY; null until persisted.
	 */
	@Id 
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long favorite_id;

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

	public Long getStructure_id() {
		return structure_id;
	}

	public void setStructure_id(Long structure_id) {
		this.structure_id = structure_id;
	}

	public Long getStructuregroup_id() {
		return structuregroup_id;
	}

	public void setStructuregroup_id(Long structuregroup_id) {
		this.structuregroup_id = structuregroup_id;
	}

	public Long getType_id() {
		return type_id;
	}

	public void setType_id(Long type_id) {
		this.type_id = type_id;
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

	public Long getFavorite_id() {
		return favorite_id;
	}

	public void setFavorite_id(Long favorite_id) {
		this.favorite_id = favorite_id;
	}
	
}
