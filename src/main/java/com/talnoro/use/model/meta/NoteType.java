/*
 * Maps a row of USE_NoteType: a name with a required parent_id and action_id, an optional
 * action_off_id, and a database-generated notetype_id. Unlike Note it has no ptype, and its name
 * has no default, so the name must be set before saving to meet the non-null column.
 */
package com.talnoro.use.model.meta;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.annotations.Index;

@Entity @Table(name="USE_NoteType")
public class NoteType {
	@Column(name="name",nullable=false)
	@Index(name="IDX_NoteType_name")
	private String name;
	@Column(name="action_id",nullable=false)
	@Index(name="IDX_NoteType_action")
	private Long action_id;
	@Column(name="action_off_id",nullable=true)
	@Index(name="IDX_NoteType_action_off")
    private Long action_off_id;
	@Column(name="parent_id",nullable=false)
	@Index(name="IDX_NoteType_parent_id")
	private Long parent_id;
	@Id
    @GeneratedValue(strategy=GenerationType.IDENTITY)
	private Long notetype_id;

	
    public NoteType() {
        super();
    }
	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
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

	public Long getParent_id() {
		return parent_id;
	}

	public void setParent_id(Long parentId) {
		parent_id = parentId;
	}

	public Long getNotetype_id() {
		return notetype_id;
	}

	public void setNotetype_id(Long notetype_id) {
		this.notetype_id = notetype_id;
	}

}
