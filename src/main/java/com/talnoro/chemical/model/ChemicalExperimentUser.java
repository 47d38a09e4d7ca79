/*
 * Maps one row of USE_ChemicalExperimentUser, a link record that ties an experiment id to a user
 * id, together with its own pair of action ids. Both ids are plain Longs, each indexed separately
 * and with no declared uniqueness, so the mapping allows several rows for the same experiment and
 * user. Unlike the other entities shown, it has no division field.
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
 * Class that creates a link between an experiment and a user
 *
 */
@Entity
@Table(name = "USE_ChemicalExperimentUser")
public class ChemicalExperimentUser {
	/**
	 * Holds a ChemicalExperiment's chemicalexperiment_id by value. No foreign key or relationship
	 * is declared, so the experiment is not loaded with this row.
	 */
	@Column(name = "chemicalexperiment_id", nullable = false)
	@Index(name = "IDX_ChemicalExperimentUser_chemicalexperiment")
	private Long chemicalexperiment_id;
	@Column(name = "user_id", nullable = false)
	@Index(name = "IDX_ChemicalExperimentUser_user")
	private Long user_id;
	/**
	 * Required for every link, while action_off_id below may stay null.
	 */
	@Column(name = "action_id", nullable = false)
	@Index(name = "IDX_ChemicalExperimentUser_action")
	private Long action_id;
	@Column(name = "action_off_id", nullable = true)
	@Index(name = "IDX_ChemicalExperimentUser_action_off")
	private Long action_off_id;
	/**
	 * Generated by the database on insert, so it is null for a link that has not been persisted.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long chemicalexperimentuser_id;
	
	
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
	public Long getChemicalexperimentuser_id() {
		return chemicalexperimentuser_id;
	}
	public void setChemicalexperimentuser_id(Long chemicalexperimentuser_id) {
		this.chemicalexperimentuser_id = chemicalexperimentuser_id;
	}
}
