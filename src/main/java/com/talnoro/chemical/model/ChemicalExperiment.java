/*
 * Maps one row of USE_ChemicalExperiment as a JPA entity holding an experiment's name,
 * description, two action ids and a division. Other records can refer to an experiment only
 * through its generated chemicalexperiment_id as a plain Long, since no relationship mappings are
 * declared. The accessors just expose the fields.
 */
package com.talnoro.chemical.model;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.annotations.Index;

/**
 * Class holding the actions and properties of a chemical experiment
 *
 */@Entity
 @Table(name = "USE_ChemicalExperiment")
 public class ChemicalExperiment {
 	/**
 	 * Required and indexed, but not declared unique, so two experiments may share a name.
 	 */
 	@Column(name = "name", nullable = false)
 	@Index(name = "IDX_ChemicalExperiment_name")
 	private String name;
 	/**
 	 * columnDefinition replaces the generated column type with varchar(4096). Because nullable
 	 * keeps its JPA default of true, an experiment may have no description.
 	 */
 	@Column(name = "description", columnDefinition = "varchar(4096)")
 	@Index(name = "IDX_ChemicalExperiment_description")
 	private String description;
 	@Column(name = "action_id", nullable = false)
 	@Index(name = "IDX_ChemicalExperiment_action")
 	private Long action_id;	//Id of the 'onCreate' action
 	/**
 	 * May stay null, while action_id above is required.
 	 */
 	@Column(name = "action_off_id", nullable = true)
 	@Index(name = "IDX_ChemicalExperiment_action_off")
 	private Long action_off_id;	//Id of the 'onDestroy' action.
 	@Index(name = "IDX_ChemicalExperiment_division")
 	private Long division_id = 0L;
 	/**
 	 * Null until the row is inserted, when the database generates it under the IDENTITY strategy.
 	 */
 	@Id
 	@GeneratedValue(strategy = GenerationType.IDENTITY)
 	private Long chemicalexperiment_id;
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
	public Long getChemicalexperiment_id() {
		return chemicalexperiment_id;
	}
	public void setChemicalexperiment_id(Long chemicalexperiment_id) {
		this.chemicalexperiment_id = chemicalexperiment_id;
	}
 	
 	
}
