/*
 * Maps a row of USE_SearchValue: one value string with a required columnstyle_id and structure_id,
 * under a generated searchvalue_id. No field here refers back to a SearchQuery, and SearchQuery
 * keeps its list of these as transient, so any link between the two is made outside these classes.
 */
package com.talnoro.use.model.meta;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.annotations.Index;

@Entity @Table(name="USE_SearchValue")
public class SearchValue {
	private String value;
	@Column(name="columnstyle_id",nullable=false)
  	@Index(name="IDX_SearchValue_columnstyle")
	private Long columnstyle_id;
	@Column(name="structure_id",nullable=false)
  	@Index(name="IDX_SearchValue_structure")
	private Long structure_id;
	@Id
    @GeneratedValue(strategy=GenerationType.IDENTITY)
	private Long searchvalue_id;
	
	public SearchValue() {
		super();
	}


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


	public Long getStructure_id() {
		return structure_id;
	}


	public void setStructure_id(Long structure_id) {
		this.structure_id = structure_id;
	}


	public Long getSearchvalue_id() {
		return searchvalue_id;
	}


	public void setSearchvalue_id(Long searchvalue_id) {
		this.searchvalue_id = searchvalue_id;
	}
}
