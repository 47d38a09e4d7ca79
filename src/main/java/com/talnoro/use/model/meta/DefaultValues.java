/*
 * Stores a bare default value text as a row of USE_DefaultValues, with no reference to a column,
 * style or action; it keeps only the indexed, non-null value and a generated key.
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
@Table(name = "USE_DefaultValues")
public class DefaultValues {
	@Column(name="value", nullable=false)
	@Index(name = "IDX_DefaultValues_value")
	private String value;
	
	/**
	 * Assigned by the database on insert.
	 */
	@Id @GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long defaultvalues_id;

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public Long getDefaultvalues_id() {
		return defaultvalues_id;
	}

	public void setDefaultvalues_id(Long defaultvalues_id) {
		this.defaultvalues_id = defaultvalues_id;
	}	
}
