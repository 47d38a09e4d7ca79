/*
 * JPA entity for table FWA_Batch holding text identifiers, an optional parent id, a QC flag,
 * action ids and a division id, with every column indexed through Hibernate's @Index. The HBatch
 * constructor copies most of these fields, so a field added here reaches HBatch only if that
 * constructor is changed too.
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
@Table(name="FWA_Batch")
public class Batch {

	@Column(name="cellline", nullable=true)
	@Index(name="IDX_Batch_cellline")
	private String cellline;

	@Column(name="catalognumber", nullable=true)
	@Index(name="IDX_Batch_catalognumber")
	private String catalognumber;

	/**
	 * The only non-null text column; it has no Java default, so it must be set before saving.
	 */
	@Column(name="batch", nullable=false)
	@Index(name="IDX_Batch_batch")
	private String batch;

	@Index(name="IDX_Batch_parent")
	private Long parent_id;
	
	/**
	 * The SQL default covers rows inserted outside JPA, the Java initialiser covers new objects,
	 * and the column name comes from the field.
	 */
	@Column(columnDefinition="boolean default false", nullable=false)
	@Index(name="IDX_Batch_qcrequired")
	private boolean qcrequired=false;
	
	/**
	 * Must be set before saving since the column is non-null and the field starts null, whereas
	 * action_off_id below may stay null.
	 */
	@Column(name="action_id", nullable=false)
	@Index(name="IDX_Batch_action")
	private Long action_id;

	@Column(name="action_off_id", nullable=true)
	@Index(name="IDX_Batch_action_off")
	private Long action_off_id;
	
	@Index(name="IDX_Batch_division")
	private Long division_id=0L;	
		
	@Id @GeneratedValue(strategy=GenerationType.IDENTITY)	
	private Long batch_id;

	public String getCellline() {
		return cellline;
	}

	public void setCellline(String cellline) {
		this.cellline = cellline;
	}

	public String getCatalognumber() {
		return catalognumber;
	}

	public void setCatalognumber(String catalognumber) {
		this.catalognumber = catalognumber;
	}

	public String getBatch() {
		return batch;
	}

	public void setBatch(String batch) {
		this.batch = batch;
	}

	public Long getParent_id() {
		return parent_id;
	}

	public void setParent_id(Long parent_id) {
		this.parent_id = parent_id;
	}

	public boolean isQcrequired() {
		return qcrequired;
	}

	public void setQcrequired(boolean qcrequired) {
		this.qcrequired = qcrequired;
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

	public Long getDivision_id() {
		return division_id;
	}

	public void setDivision_id(Long division_id) {
		this.division_id = division_id;
	}

	public Long getBatch_id() {
		return batch_id;
	}

	public void setBatch_id(Long batch_id) {
		this.batch_id = batch_id;
	}
	
	
}
