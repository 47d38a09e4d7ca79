package com.talnoro.chemical.model;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.annotations.Index;

/**
 * 
 * A variable place holder to be used by a specific experiment or a users version of
 * an experiment in order to transfer specific values of information from one action 
 * to another one in an experiment.
 *
 */
@Entity
@Table(name = "USE_ChemicalProperty")
public class ChemicalProperty {
	/**
	 * Both owner links are nullable, so a property can belong to an experiment, to a user, or to
	 * both; only name is required.
	 */
	@Column(name = "chemicalexperiment_id", nullable = true)
	@Index(name = "IDX_ChemicalProperty_chemicalexperiment")
	private Long chemicalexperiment_id;
	@Column (name = "user_id", nullable = true)
	@Index(name = "IDX_ChemicalProperty_user")
	private Long user_id;
	@Index(name = "IDX_ChemicalProperty_division")
	private Long division_id = 0L;
	@Column(name = "name", nullable = false)
	@Index(name = "IDX_ChemicalProperty_name")
	private String name;
	/**
	 * Filled in by the database on insert.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long chemicalproperty_id;
	public Long getChemicalexperiment_id() {
		return chemicalexperiment_id;
	}
	public void setChemicalexperiment_id(Long chemicalexperiment_id) {
		this.chemicalexperiment_id = chemicalexperiment_id;
	}
	public Long getUser_id() {
		return user_id;
	}
	public void setUser_id(Long user_id) {
		this.user_id = user_id;
	}
	public Long getDivision_id() {
		return division_id;
	}
	public void setDivision_id(Long division_id) {
		this.division_id = division_id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public Long getChemicalproperty_id() {
		return chemicalproperty_id;
	}
	public void setChemicalproperty_id(Long chemicalproperty_id) {
		this.chemicalproperty_id = chemicalproperty_id;
	}
	
}
