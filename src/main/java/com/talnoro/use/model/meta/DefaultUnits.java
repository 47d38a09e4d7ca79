/*
 * Records a default unit text for a column style as a row of USE_DefaultUnits, linking to the
 * style through a plain columnstyle_id rather than a mapped relation.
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
@Table(name = "USE_DefaultUnits")
public class DefaultUnits {
	@Column(name="value", nullable=false)
	@Index(name = "IDX_DefaultUnits_value")
	private String value;

	/**
	 * Declared non-null, so it must be set before the insert; nothing in this class checks that
	 * the id names an existing style.
	 */
	@Column(name="columnstyle_id", nullable=false)
	@Index(name = "IDX_DefaultUnits_columnstyle")
	private Long columnstyle_id;

	@Id @GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long defaultunits_id;

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public Long getColumnstyle_id() {
		return columnstyle_id;
	}

	public void setColumnstyle_id(Long columnstyle_id) {
		this.columnstyle_id = columnstyle_id;
	}

	public Long getDefaultunits_id() {
		return defaultunits_id;
	}

	public void setDefaultunits_id(Long defaultunits_id) {
		this.defaultunits_id = defaultunits_id;
	}	
}
