/*
 * JPA entity for table FWA_BatchQC that pairs a batch id with an awaitingqc id plus a QC value and
 * an action id, under a generated key. The ids are plain Long columns with no JPA association, so
 * loading a row never fetches the referenced records and the mapping declares no foreign key.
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
@Table(name="FWA_BatchQC")
public class BatchQC {

	
	@Column(name="batch_id", nullable=false)
	@Index(name="IDX_BatchQC_batch")
	private Long batch_id;
	
	@Column(name="awaitingqc_id", nullable=false)
	@Index(name="IDX_BatchQC_awaitingqc")
	private Long awaitingqc_id;
		
	/**
	 * Unlike the boolean qcrequired on Batch and HBatch this is an int, and being primitive it is
	 * 0 rather than null when unset, so the non-null constraint always holds.
	 */
	@Column(name="qcrequired", nullable=false)
	@Index(name="IDX_BatchQC_qcrequired")
	private int qcrequired;
	
	@Column(name="action_id", nullable=false)
	@Index(name="IDX_BatchQC_action")
	private Long action_id;
	
	@Id @GeneratedValue(strategy=GenerationType.IDENTITY)	
	private Long batchqc_id;
	
	public Long getBatch_id() {
		return batch_id;
	}

	public void setBatch_id(Long batch_id) {
		this.batch_id = batch_id;
	}

	public Long getAwaitingqc_id() {
		return awaitingqc_id;
	}

	public void setAwaitingqc_id(Long awaitingqc_id) {
		this.awaitingqc_id = awaitingqc_id;
	}

	public int getQcrequired() {
		return qcrequired;
	}

	public void setQcrequired(int qcrequired) {
		this.qcrequired = qcrequired;
	}

	public Long getAction_id() {
		return action_id;
	}

	public void setAction_id(Long action_id) {
		this.action_id = action_id;
	}

	public Long getBatchqc_id() {
		return batchqc_id;
	}

	public void setBatchqc_id(Long batchqc_id) {
		this.batchqc_id = batchqc_id;
	}




}
