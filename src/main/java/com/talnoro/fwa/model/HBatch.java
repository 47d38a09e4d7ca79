/*
 * JPA entity for table FWA_HBatch that holds a snapshot of a Batch: its text fields, parent id, QC
 * flag, action id and the source batch_id, under its own generated key. A snapshot is built with
 * the copying constructor and then saved as a new row, and nothing in the mapping limits a Batch
 * to a single HBatch.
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
@Table(name="FWA_HBatch")
public class HBatch {

	@Column(name="cellline", nullable=true)
	@Index(name="IDX_HBatch_cellline")
	private String cellline;

	@Column(name="catalognumber", nullable=true)
	@Index(name="IDX_HBatch_catalognumber")
	private String catalognumber;

	@Column(name="batch", nullable=false)
	@Index(name="IDX_HBatch_batch")
	private String batch;

	/**
	 * This default is overwritten by the constructor from a Batch, which can set it to null when
	 * the source Batch has no parent.
	 */
	@Index(name="IDX_HBatch_parent")
	private Long parent_id=0L;
	
	@Column(columnDefinition="boolean default false", nullable=false)
	@Index(name="IDX_HBatch_qcrequired")
	private boolean qcrequired=false;
	
	@Column(name="action_id", nullable=false)
	@Index(name="IDX_HBatch_action")
	private Long action_id;

	/**
	 * Holds the id of the copied Batch as a plain column, without a JPA relationship.
	 */
	@Column(name="batch_id", nullable=false)
	@Index(name="IDX_HBatch_batch_id")
	private Long batch_id;

	@Id @GeneratedValue(strategy=GenerationType.IDENTITY)
	private Long hbatch_id;

	/**
	 * No-argument constructor that JPA needs to instantiate rows loaded from the table.
	 */
	public HBatch() {
	}

	/**
	 * Copies values from tmp field by field; action_off_id and division_id are not carried over,
	 * and hbatch_id stays null so saving inserts a new row. A null tmp throws
	 * NullPointerException, and tmp should already be saved so batch_id is non-null for its
	 * required column.
	 */
	public HBatch(Batch tmp) {
		
		cellline = tmp.getCellline();
		catalognumber = tmp.getCatalognumber();
		batch = tmp.getBatch();
		parent_id = tmp.getParent_id();
		qcrequired = tmp.isQcrequired();
		action_id = tmp.getAction_id();
		batch_id = tmp.getBatch_id();
	}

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

	public Long getBatch_id() {
		return batch_id;
	}

	public void setBatch_id(Long batch_id) {
		this.batch_id = batch_id;
	}

	public Long getHbatch_id() {
		return hbatch_id;
	}

	public void setHbatch_id(Long hbatch_id) {
		this.hbatch_id = hbatch_id;
	}

	
	
	
}
