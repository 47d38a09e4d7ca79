/*
 * Persists a named column type as one row of USE_ColumnType, keyed by an id the database generates
 * on insert, with a name declared non-null.
 */
package com.talnoro.use.model.meta;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name = "USE_ColumnType")
public class ColumnType {

	@Column(name="name", nullable=false)
	private String name;
	
	/**
	 * Null on a new object until the insert returns the generated key.
	 */
	@Id @GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long columntype_id;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Long getColumntype_id() {
		return columntype_id;
	}

	public void setColumntype_id(Long columntype_id) {
		this.columntype_id = columntype_id;
	}	
}
