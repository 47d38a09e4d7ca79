/*
 * JPA entity for RND_ProjectUserLevel, each row linking a project_id, a user_id and a level_id
 * together with the action ids, keyed by a database-generated id. All links are plain Long
 * columns, each with its own Hibernate index, and no JPA relationships are mapped.
 */
package com.talnoro.rnd.model;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.annotations.Index;

@Entity
@Table(name="RND_ProjectUserLevel")
public class ProjectUserLevel {

	/**
	 * project_id, user_id, level_id and action_id are NOT NULL, so a null in any of them makes the
	 * insert fail at the database.
	 */
	@Column(nullable=false, name="project_id")
	@Index(name="IDX_ProjectUserLevel_project")
	private Long project_id;

	@Column(nullable=false, name="user_id")
	@Index(name="IDX_ProjectUserLevel_user")
	private Long user_id;

	@Column(nullable=false, name="level_id")
	@Index(name="IDX_ProjectUserLevel_level")
	private Long level_id;

	@Column(nullable=false, name="action_id")
	@Index(name="IDX_ProjectUserLevel_action")
	private Long action_id;

	/**
	 * action_off_id is the only nullable column in this entity.
	 */
	@Column(nullable=true, name="action_off_id")
	@Index(name="IDX_ProjectUserLevel_action_off")
	private Long action_off_id;

	/**
	 * projectuserlevel_id is assigned by the identity column on insert and is null before that.
	 */
	@Id
	@GeneratedValue(strategy=GenerationType.IDENTITY)
	private Long projectuserlevel_id;

	
	public Long getProject_id() {
		return project_id;
	}

	public void setProject_id(Long project_id) {
		this.project_id = project_id;
	}

	public Long getUser_id() {
		return user_id;
	}

	public void setUser_id(Long user_id) {
		this.user_id = user_id;
	}

	public Long getLevel_id() {
		return level_id;
	}

	public void setLevel_id(Long level_id) {
		this.level_id = level_id;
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

	public Long getProjectuserlevel_id() {
		return projectuserlevel_id;
	}

	public void setProjectuserlevel_id(Long projectuserlevel_id) {
		this.projectuserlevel_id = projectuserlevel_id;
	}
}
