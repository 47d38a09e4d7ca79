/*
 * JPA entity for table FWA_Reason holding an optional name and description, action and division
 * ids, a type id, a state id and a send-mail flag, under a database-generated key. Each column has
 * its own Hibernate index, and every reference is a plain Long id rather than a mapped
 * relationship.
 */
package com.talnoro.fwa.model;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.annotations.Index;

@Entity
@Table(name="FWA_Reason")
public class Reason {

	@Column(name="name", nullable=true)
	@Index(name="IDX_Reason_name")
	private String name;

	@Column(name="description", nullable=true)
	@Index(name="IDX_Reason_description")
	private String description;
	
	/**
	 * Non-null with no Java default, so it must be set before saving; action_off_id may stay null.
	 */
	@Column(name="action_id", nullable=false)
	@Index(name="IDX_Reason_action")
	private Long action_id;
	
	@Column(name="action_off_id", nullable=true)
	@Index(name="IDX_Reason_action_off")
	private Long action_off_id;
	
	@Index(name="IDX_Reason_division")
	private Long division_id=0L;	

	/**
	 * Both type_id and state_id start at 0L, so a new instance meets their non-null constraints
	 * without being set.
	 */
	@Column(name="type_id", nullable=false)
	@Index(name="IDX_Reason_type")
	private Long type_id=0L;	
	
	@Column(name="state_id", nullable=false)
	@Index(name="IDX_Reason_state")
	private Long state_id=0L;	
	
	/**
	 * Database default and Java initialiser both give false, covering rows inserted outside JPA as
	 * well as new objects.
	 */
	@Column(columnDefinition="boolean default false", nullable=false)
	@Index(name="IDX_Reason_sendmail")
	private boolean sendmail=false;	
	
	
	@Id @GeneratedValue(strategy=GenerationType.IDENTITY)
	private Long reason_id;
	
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

	public Long getType_id() {
		return type_id;
	}

	public void setType_id(Long type_id) {
		this.type_id = type_id;
	}

	public Long getState_id() {
		return state_id;
	}

	public void setState_id(Long state_id) {
		this.state_id = state_id;
	}

	public boolean isSendmail() {
		return sendmail;
	}

	public void setSendmail(boolean sendmail) {
		this.sendmail = sendmail;
	}

	public Long getReason_id() {
		return reason_id;
	}

	public void setReason_id(Long reason_id) {
		this.reason_id = reason_id;
	}
}
