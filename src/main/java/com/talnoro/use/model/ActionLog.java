/*
 * JPA entity for table USE_ActionLog, linking a structure, its optional parent and an action type
 * to the action that created the entry. It can also link the action that later switched the entry
 * off. The id is generated by the database, and every foreign column is indexed through Hibernate
 * @Index.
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
@Table(name="USE_ActionLog")
public class ActionLog {

	@Column(name = "structure_id", nullable = false)
	@Index(name="IDX_ActionLog_structure")
	private Long structure_id;
	
	/**
	 * Nullable, so a log entry may have no parent.
	 */
	@Column(name = "parent_id", nullable = true)
	@Index(name="IDX_ActionLog_parent")
	private Long parent_id;
	
	@Column(name = "actiontype_id", nullable = false)
	@Index(name="IDX_ActionLog_actiontype")
	private Long actiontype_id;
	
	/**
	 * New entries start active in Java, and the column also defaults to true for inserts that omit
	 * it.
	 */
	@Column(nullable = false, columnDefinition = "boolean default true")
	@Index(name="IDX_ActionLog_active")
	private boolean active = true;
	
	@Column(name = "action_id", nullable = false)
	@Index(name="IDX_ActionLog_action")
	private Long action_id;
	
	/**
	 * Nullable while action_id is required, so an entry always has the action that created it but
	 * may lack an off action. Pairing it with active lets both state and cause be recorded.
	 */
	@Column(name = "action_off_id", nullable = true)
	@Index(name="IDX_ActionLog_action_off")
	private Long action_off_id;

	/**
	 * Assigned by the database on insert through IDENTITY; null before the entity is persisted.
	 */
	@Id 
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long actionlog_id;

	public Long getStructure_id() {
		return structure_id;
	}

	public void setStructure_id(Long structure_id) {
		this.structure_id = structure_id;
	}

	public Long getParent_id() {
		return parent_id;
	}

	public void setParent_id(Long parent_id) {
		this.parent_id = parent_id;
	}

	public Long getActiontype_id() {
		return actiontype_id;
	}

	public void setActiontype_id(Long actiontype_id) {
		this.actiontype_id = actiontype_id;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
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

	public Long getActionlog_id() {
		return actionlog_id;
	}

	public void setActionlog_id(Long actionlog_id) {
		this.actionlog_id = actionlog_id;
	}
	
}
