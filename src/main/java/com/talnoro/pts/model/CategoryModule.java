/*
 * Maps one row of USE_CategoryModule, pairing a category id with a module id, an active flag and
 * two action ids, all as raw Long keys with no entity relations. The field annotations drive the
 * mapping, and each one gets its own named index when Hibernate generates the schema.
 */
package com.talnoro.pts.model;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name="USE_CategoryModule")
public class CategoryModule {

	
	public Long getCategory_id() {
		return category_id;
	}

	public void setCategory_id(Long category_id) {
		this.category_id = category_id;
	}

	public Long getModule_id() {
		return module_id;
	}

	public void setModule_id(Long module_id) {
		this.module_id = module_id;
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

	public Long getCategorymodule_id() {
		return categorymodule_id;
	}

	public void setCategorymodule_id(Long categorymodule_id) {
		this.categorymodule_id = categorymodule_id;
	}


	/**
	 * JPA calls this no-argument constructor when it materialises rows.
	 */
	public CategoryModule() {
		
	}
	
	
	@Column(name="category_id", nullable=false)
	@org.hibernate.annotations.Index(name="IDX_CategoryModule_category")
	private Long category_id;
	
	@Column(name="module_id", nullable=false)
	@org.hibernate.annotations.Index(name="IDX_CategoryModule_module")
	private Long module_id;
	
	/**
	 * The column has no explicit name and takes the field name; the Java initializer makes new
	 * objects active, while the SQL default applies only to inserts made outside this mapping.
	 */
	@Column(columnDefinition= "boolean default true",  nullable=false)
	@org.hibernate.annotations.Index(name="IDX_CategoryModule_active")
	private boolean active = true;
	
	@Column(name="action_id", nullable=false)
	@org.hibernate.annotations.Index(name="IDX_CategoryModule_action")
	private Long action_id;	
	
	/**
	 * Nullable, unlike action_id, so a row can exist without it.
	 */
	@Column(name="action_off_id", nullable=true)
	@org.hibernate.annotations.Index(name="IDX_CategoryModule_action_off")
	private Long action_off_id;
	
	/**
	 * Identity column: the key stays null on a new object until Hibernate inserts it.
	 */
	@Id @GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long categorymodule_id;
	
}
