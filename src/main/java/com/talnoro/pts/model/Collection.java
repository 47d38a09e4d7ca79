/*
 * Maps the USE_Collection table. Each row must have an action_id and may have an action_off_id,
 * and the database generates collection_id. The two action ids can only be set, while the
 * generated key can only be read.
 */
package com.talnoro.pts.model;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.annotations.Index;

/**
 * Entity for USE_Collection: a group of users.
 */
@Entity
@Table(name="USE_Collection")
public class Collection {
	/**
	 * Not-null column with a named index, so every saved collection must have an action_id.
	 */
	@Column(name="action_id",nullable=false)
	@Index(name="IDX_Collection_action")
	private Long action_id;
	/**
	 * Nullable column with its own named index, so this id can be left empty.
	 */
	@Column(name="action_off_id",nullable=true)
	@Index(name="IDX_Collection_action_off")
	private Long action_off_id;
	@Id
	@GeneratedValue(strategy=GenerationType.IDENTITY)
	private Long collection_id;

	public void setAction_id(Long action_id) {
		this.action_id = action_id;
	}
	public void setAction_off_id(Long action_off_id) {
		this.action_off_id = action_off_id;
	}
	/**
	 * The key is assigned by the database with IDENTITY generation, so it is null until the entity
	 * is saved.
	 */
	public Long getCollection_id() {
		return collection_id;
	}
}
