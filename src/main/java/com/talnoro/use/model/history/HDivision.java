/*
 * Records a snapshot of a Division's name, description and id as a row of USE_HDivision, tied to
 * an action through an indexed action_id. The copy constructor takes the three values from a
 * Division, and the no-argument constructor leaves every field to be filled by setters or by JPA.
 */
package com.talnoro.use.model.history;

import com.talnoro.use.model.Division;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.annotations.Index;

@Entity
@Table(name = "USE_HDivision")
public class HDivision {
	
	private String name;
	
	@Column(name = "description", columnDefinition="varchar(4096)")
	private String description;
	
	/**
	 * The column is non-null, but neither constructor fills this field, so the caller must call
	 * setAction_id before the row is inserted.
	 */
	@Column(name = "action_id", nullable = false)
	@Index(name = "IDX_HDivision_action")
	private Long action_id;
	
	private Long division_id;
	
	@Id @GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long hdivision_id;

	/**
	 * Reads orig's current values once, so later changes made through orig's setters do not reach
	 * this snapshot.
	 */
	public HDivision(Division orig) {
		this.name = orig.getName();
		this.description = orig.getDescription();
		this.division_id = orig.getDivision_id();
	}
	
	public HDivision() {
	}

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

	public Long getDivision_id() {
		return division_id;
	}

	public void setDivision_id(Long division_id) {
		this.division_id = division_id;
	}

	public Long getHdivision_id() {
		return hdivision_id;
	}

	public void setHdivision_id(Long hdivision_id) {
		this.hdivision_id = hdivision_id;
	}
}
