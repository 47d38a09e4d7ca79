/*
 * Persists a named column view as one row of USE_ColumnView, with a non-null name and a key the
 * database generates on insert.
 */
package com.talnoro.use.model.meta;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name = "USE_ColumnView")
public class ColumnView {

	@Column(name="name", nullable=false)
	private String name;
	
	/**
	 * Null on a new object until the insert fills it from the identity column.
	 */
	@Id @GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long columnview_id;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Long getColumnview_id() {
		return columnview_id;
	}

	public void setColumnview_id(Long columnview_id) {
		this.columnview_id = columnview_id;
	}
}
