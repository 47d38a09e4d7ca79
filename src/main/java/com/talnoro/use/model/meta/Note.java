/*
 * Maps a row of USE_Note: a name and a comment, with required parent_id, ptype and action_id and
 * an optional action_off_id. Name and comment start as empty strings, so a new note meets their
 * non-null columns even if neither is set. setComment is the only accessor that changes its input
 * before storing it.
 */
package com.talnoro.use.model.meta;

import com.talnoro.base.Constants;
import com.talnoro.base.Util;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.annotations.Index;

@Entity @Table(name="USE_Note")
public class Note {
	@Column(name="name",nullable=false)
	@Index(name="IDX_Note_name")
	private String name="";
	@Column(name="comment",columnDefinition="varchar(4096)",nullable=false)
	@Index(name="IDX_Note_comment")
	private String comment="";
	@Column(name="action_id",nullable=false)
	@Index(name="IDX_Note_action")
	private Long action_id;
	@Column(name="action_off_id",nullable=true)
	@Index(name="IDX_Note_action_off")
    private Long action_off_id;
	@Column(name="ptype",nullable=false)
	@Index(name="IDX_Note_ptype")
	private Long ptype;
	@Column(name="parent_id",nullable=false)
	@Index(name="IDX_Note_parent_id")
	private Long parent_id;
	@Id
    @GeneratedValue(strategy=GenerationType.IDENTITY)
	private Long note_id;

	
    public Note() {
        super();
    }
	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getComment() {
		return comment;
	}
	/**
	 * Passes the text through Util.setStringLength with Constants.BASIC_VARCHAR_LONG_LENGTH before
	 * storing it in a column declared as varchar(4096). Rows loaded from the database go straight
	 * into the field and skip this step.
	 */
	public void setComment(String comment) {
		this.comment = Util.setStringLength(comment, Constants.BASIC_VARCHAR_LONG_LENGTH);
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

	public Long getNote_id() {
		return note_id;
	}

	public void setNote_id(Long noteId) {
		note_id = noteId;
	}
	
}
