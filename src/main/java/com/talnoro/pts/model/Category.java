/*
 * Maps the USE_Category table. Only setters are exposed, so Java callers can write name and id but
 * cannot read them back through this class.
 */
package com.talnoro.pts.model;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * Entity for USE_Category: a user's role within a division.
 */
@Entity
@Table(name="USE_Category")
public class Category {
	private String name;
	@Id
	@GeneratedValue(strategy=GenerationType.IDENTITY)
	private Long category_id;

	public void setName(String name) {
		this.name = name;
	}
	public void setCategory_id(Long category_id) {
		this.category_id = category_id;
	}
}
