/*
 * Maps a row of USE_Measurement that is made up only of ids: experiment_id, ptype, parent_id and
 * action_id, which are all required, and an optional action_off_id, under a generated key. No
 * measured value is held in this class. Field-level @Id means the provider fills the fields
 * directly and does not call these setters.
 */
package com.talnoro.use.model.meta;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.annotations.Index;

@Entity @Table(name="USE_Measurement")
public class Measurement {
	/**
	 * Each of the nullable=false columns is enforced by the database, not by the setters, so a
	 * null reaches the table and fails only when the row is written.
	 */
	@Column(name="experiment_id",nullable=false)
	@Index(name="IDX_Measurement_experiment")
	private Long experiment_id;
	@Column(name="ptype",nullable=false)
	@Index(name="IDX_Measurement_ptype")
	private Long ptype;
	@Column(name="parent_id",nullable=false)
	@Index(name="IDX_Measurement_parent")
	private Long parent_id;
	@Column(name="action_id",nullable=false)
	@Index(name="IDX_Measurement_action")
	private Long action_id;
	@Column(name="action_off_id",nullable=true)
	@Index(name="IDX_Measurement_action_off")
    private Long action_off_id;
	@Id
    @GeneratedValue(strategy=GenerationType.IDENTITY)
	private Long measurement_id;
	
    public Measurement() {
        super();
    }
	
	public Long getExperiment_id() {
		return experiment_id;
	}
	public void setExperiment_id(Long experiment_id) {
		this.experiment_id = experiment_id;
	}
	public Long getAction_id() {
		return action_id;
	}
	public void setAction_id(Long actionId) {
		action_id = actionId;
	}
	public Long getAction_off_id() {
		return action_off_id;
	}
	public void setAction_off_id(Long actionOffId) {
		action_off_id = actionOffId;
	}
	public Long getPtype() {
		return ptype;
	}
	public void setPtype(Long ptype) {
		this.ptype = ptype;
	}
	public Long getParent_id() {
		return parent_id;
	}
	public void setParent_id(Long parentId) {
		parent_id = parentId;
	}

	public Long getMeasurement_id() {
		return measurement_id;
	}

	public void setMeasurement_id(Long measurementId) {
		measurement_id = measurementId;
	}
	
}
