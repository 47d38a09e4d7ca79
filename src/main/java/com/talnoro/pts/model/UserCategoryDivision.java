/*
 * Maps one row of USE_UserCategoryDivision, which ties a user id to a category id and an optional
 * division id, along with two action ids and a preset flag. It also carries nullable project,
 * experiment, batch and container ids and a free-text lastVisited string. Every reference is a raw
 * Long column, so joins to other tables are left to queries. The mapping is taken from the field
 * annotations; the accessors are for callers.
 */
package com.talnoro.pts.model;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name="USE_UserCategoryDivision")
public class UserCategoryDivision {
	
	
	public Long getUser_id() {
		return user_id;
	}


	public void setUser_id(Long user_id) {
		this.user_id = user_id;
	}


	public Long getCategory_id() {
		return category_id;
	}


	public void setCategory_id(Long category_id) {
		this.category_id = category_id;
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


	public boolean isPreset() {
		return preset;
	}


	public void setPreset(boolean preset) {
		this.preset = preset;
	}

	

	public Long getBatch_id() {
		return batch_id;
	}


	public void setBatch_id(Long batch_id) {
		this.batch_id = batch_id;
	}


	public Long getProject_id() {
		return project_id;
	}


	public void setProject_id(Long project_id) {
		this.project_id = project_id;
	}


	public Long getExperiment_id() {
		return experiment_id;
	}


	public void setExperiment_id(Long experiment_id) {
		this.experiment_id = experiment_id;
	}


	public Long getContainer_id() {
		return container_id;
	}


	public void setContainer_id(Long container_id) {
		this.container_id = container_id;
	}
	


	public String getLastVisited() {
		return lastVisited;
	}


	public void setLastVisited(String lastVisited) {
		this.lastVisited = lastVisited;
	}
	
	

	public Long getUsercategorydivision_id() {
		return usercategorydivision_id;
	}


	public void setUsercategorydivision_id(Long usercategorydivision_id) {
		this.usercategorydivision_id = usercategorydivision_id;
	}


	/**
	 * No-argument constructor that JPA uses to create loaded instances.
	 */
	public UserCategoryDivision() {
		
	}

	
	/**
	 * user_id and category_id must both be set before persisting, since both columns are NOT NULL.
	 */
	@Column(name="user_id", nullable=false)
	@org.hibernate.annotations.Index(name="IDX_UserCategoryDivision_user")
	private Long user_id;
	
	@Column(name="category_id", nullable=false)
	@org.hibernate.annotations.Index(name="IDX_UserCategoryDivision_category")
	private Long category_id;
	
	@org.hibernate.annotations.Index(name="IDX_UserCategoryDivision_division")
	private Long division_id;
	
	@Column(name="action_id", nullable=false)
	@org.hibernate.annotations.Index(name="IDX_UserCategoryDivision_action")
	private Long action_id;	
	
	@Column(name="action_off_id", nullable=true)
	@org.hibernate.annotations.Index(name="IDX_UserCategoryDivision_action_off")
	private Long action_off_id;
	
	/**
	 * False by default in Java and in SQL; the index on it is named
	 * IDX_UserCategoryDivision_current, not after the field.
	 */
	@Column(columnDefinition= "boolean default false", nullable=false)
	@org.hibernate.annotations.Index(name="IDX_UserCategoryDivision_current")
	private boolean preset = false;
	
	
	/**
	 * The four context ids below are optional and carry no index, so lookups on them scan the
	 * table.
	 */
	@Column(name="project_id", nullable=true)
	private Long project_id;
	
	@Column(name="experiment_id", nullable=true)
	private Long experiment_id;
	
	@Column(name="batch_id", nullable=true)
	private Long batch_id;
	
	@Column(name="container_id", nullable=true)
	private Long container_id;
	
	/**
	 * Stored as an unparsed string; nothing here checks its format.
	 */
	@Column(name="lastVisited", nullable=true)
	private String lastVisited;
	
	/**
	 * Filled in by the database when the row is inserted.
	 */
	@Id @GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long usercategorydivision_id;
	
}
