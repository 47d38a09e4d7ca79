/*
 * Maps one row of USE_CategoryMenu, linking a category id to a menu id, with an active flag and
 * two action ids, all kept as plain Long columns rather than entity references. @Id sits on a
 * field, so JPA reads and writes the fields directly and the accessors serve application code
 * only.
 */
package com.talnoro.pts.model;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name="USE_CategoryMenu")
public class CategoryMenu {

	
	public Long getCategory_id() {
		return category_id;
	}

	public void setCategory_id(Long category_id) {
		this.category_id = category_id;
	}

	public Long getMenu_id() {
		return menu_id;
	}

	public void setMenu_id(Long menu_id) {
		this.menu_id = menu_id;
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

	public Long getCategorymenu_id() {
		return categorymenu_id;
	}

	public void setCategorymenu_id(Long categorymenu_id) {
		this.categorymenu_id = categorymenu_id;
	}

	/**
	 * JPA needs this no-argument constructor to build instances for loaded rows.
	 */
	public CategoryMenu() {}
	
	@Column(name="category_id", nullable=false)
	@org.hibernate.annotations.Index(name="IDX_CategoryMenu_category")
	private Long category_id;
	
	@Column(name="menu_id", nullable=false)
	@org.hibernate.annotations.Index(name="IDX_CategoryMenu_menu")
	private Long menu_id;	
	
	/**
	 * Starts true in Java, so a new link is active unless it is switched off; the column default
	 * covers rows inserted by other SQL.
	 */
	@Column(columnDefinition= "boolean default true",  nullable=false)
	@org.hibernate.annotations.Index(name="IDX_CategoryMenu_active")
	private boolean active = true;

	
	@Column(name="action_id", nullable=false)
	@org.hibernate.annotations.Index(name="IDX_CategoryMenu_action")
	private Long action_id;	

	
	/**
	 * Only this action id may be null.
	 */
	@Column(name="action_off_id", nullable=true)
	@org.hibernate.annotations.Index(name="IDX_CategoryMenu_action_off")
	private Long action_off_id;
	
	/**
	 * Null until the row is inserted, when the database generates the key.
	 */
	@Id @GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long categorymenu_id;
	
}
