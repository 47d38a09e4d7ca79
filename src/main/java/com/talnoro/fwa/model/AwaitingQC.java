/*
 * JPA entity mapped to table FWA_AwaitingQC that stores a required name and a division id, each
 * backed by a Hibernate index, under a database-generated key.
 */
package com.talnoro.fwa.model;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.annotations.Index;

@Entity
@Table(name="FWA_AwaitingQC")
public class AwaitingQC {

	@Column(name="name", nullable=false)
	@Index(name="IDX_AwaitingQC_name")
	private String name;	
	
	/**
	 * Starts at 0L so a new instance meets the non-null constraint even if the division is never
	 * set.
	 */
	@Column(name="division_id", nullable=false)
	@Index(name="IDX_AwaitingQC_division")	
	private Long division_id=0L;	
	
	/**
	 * IDENTITY leaves this null until the insert, when the database assigns it.
	 */
	@Id @GeneratedValue(strategy=GenerationType.IDENTITY)	
	private Long awaitingqc_id;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Long getDivision_id() {
		return division_id;
	}

	public void setDivision_id(Long division_id) {
		this.division_id = division_id;
	}

	public Long getAwaitingqc_id() {
		return awaitingqc_id;
	}

	public void setAwaitingqc_id(Long awaitingqc_id) {
		this.awaitingqc_id = awaitingqc_id;
	}


}
