/*
 * Maps the USE_Module table: a named module with a required position and a key generated by the
 * database. The class has no accessors, so JPA accesses the fields directly.
 */
package com.talnoro.pts.model;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * Entity for USE_Module: an application module, listed by position.
 */
@Entity
@Table(name="USE_Module")
public class Module {
	private String name;
	/**
	 * A primitive int in a not-null column, so an unset position is stored as 0.
	 */
	@Column(name="position",nullable=false)
	private int position;
	@Id
	@GeneratedValue(strategy=GenerationType.IDENTITY)
	private Long module_id;
}
