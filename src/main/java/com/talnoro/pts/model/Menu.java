/*
 * Maps the USE_Menu table: a named menu entry that belongs to one module and has a position. The
 * class has no accessors, so JPA reads and writes the fields directly.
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
 * Entity for USE_Menu: a menu entry of a module, listed by position.
 */
@Entity
@Table(name="USE_Menu")
public class Menu {
	private String name;
	/**
	 * Not-null column with a named index, so every menu entry must refer to a module.
	 */
	@Column(name="module_id",nullable=false)
	@Index(name="IDX_Menu_module")
	private Long module_id;
	/**
	 * A primitive int, so an entry that never gets a position is saved as 0, never as null.
	 */
	@Column(name="position",nullable=false)
	private int position;
	@Id
	@GeneratedValue(strategy=GenerationType.IDENTITY)
	private Long menu_id;
}
