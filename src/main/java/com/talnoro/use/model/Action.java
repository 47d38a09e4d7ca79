/*
 * JPA entity for table USE_Action, recording one action by a user with its timestamp, a system
 * flag and an action name id. Other entities in this package store action ids in their action_id
 * and action_off_id columns, so a row here marks when and by whom a change was made. The Hibernate
 * @Index annotations ask schema generation to index each tagged column.
 */
package com.talnoro.use.model;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.annotations.Index;

@Entity
@Table(name="USE_Action")
public class Action {

	/**
	 * Not insertable and not updatable, so a date set through setActiondate is never written. The
	 * column default now() fills it on insert, and the entity sees that value only when it is read
	 * back from the database.
	 */
	@Column(name = "actiondate", nullable = false, insertable = false, updatable=false, columnDefinition = "TIMESTAMP default now()")
	@Index(name="IDX_Action_actiondate")
	private Date actiondate;

	@Column(name = "user_id", nullable = false)
	@Index(name="IDX_Action_user")
	private Long user_id;

	/**
	 * Defaults to false both in Java and in the column definition, so rows inserted outside JPA
	 * also get false.
	 */
	@Column(nullable = false, columnDefinition = "boolean default false")
	@Index(name="IDX_Action_active")
	private boolean system = false;

	@Index(name="IDX_Action_actionname")
	private Long actionname_id = 1L;
	
	/**
	 * IDENTITY lets the database assign the id on insert, so it stays null on a new object until
	 * it has been persisted.
	 */
	@Id 
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long action_id;

	public Date getActiondate() {
		return actiondate;
	}
	public void setActiondate(Date actiondate) {
		this.actiondate = actiondate;
	}
	public Long getUser_id() {
		return user_id;
	}
	public void setUser_id(Long user_id) {
		this.user_id = user_id;
	}
	public boolean isSystem() {
		return system;
	}
	public void setSystem(boolean system) {
		this.system = system;
	}
	public Long getActionname_id() {
		return actionname_id;
	}
	public void setActionname_id(Long actionname_id) {
		this.actionname_id = actionname_id;
	}

	public Long getAction_id() {
		return action_id;
	}
	public void setAction_id(Long action_id) {
		this.action_id = action_id;
	}
	
}
