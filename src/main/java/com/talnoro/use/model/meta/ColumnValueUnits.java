/*
 * Attaches a unit text to a stored column value as a row of USE_ColumnValueUnits. The text and the
 * columnvalue_id reference are both declared non-null and indexed, and the database generates the
 * row key.
 */
package com.talnoro.use.model.meta;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.annotations.Index;

@Entity
@Table(name = "USE_ColumnValueUnits")
public class ColumnValueUnits {
	
	@Column(name="value", nullable=false)
	@Index(name = "IDX_ColumnValueUnits_value")
	private String value;
	
	/**
	 * A plain Long id rather than a mapped relation, so the column value it names is not loaded
	 * with this row.
	 */
	@Column(name="columnvalue_id", nullable=false)
	@Index(name = "IDX_ColumnValueUnits_columnvalue")
	private Long columnvalue_id;
	
	@Id @GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long columnvalueunits_id;

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public Long getColumnvalue_id() {
		return columnvalue_id;
	}

	public void setColumnvalue_id(Long columnvalue_id) {
		this.columnvalue_id = columnvalue_id;
	}

	public Long getColumnvalueunits_id() {
		return columnvalueunits_id;
	}

	public void setColumnvalueunits_id(Long columnvalueunits_id) {
		this.columnvalueunits_id = columnvalueunits_id;
	}
}
