/*
 * JPA entity for one row of the FWA_Request table, holding ship-to, root, cell line, vial count,
 * catalog number, batch, notes, action and division values as plain columns with getters and
 * setters. Every field except the key carries a Hibernate @Index, so each gets its own index when
 * Hibernate generates the schema. No relationships are mapped: root_id, action_id, action_off_id
 * and division_id are bare Long values.
 */
package com.talnoro.requests.model;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.annotations.Index;

@Entity
@Table(name = "FWA_Request")
public class BatchRequest {

	/**
	 * shipto, root_id, cellline, vials and action_id are declared NOT NULL, so flushing an
	 * instance with any of them still null fails at the database.
	 */
	@Column(nullable=false, name = "shipto")
	@Index(name = "IDX_Request_shipto")
	private String shipto;

	@Column(nullable=false, name = "root_id")
	@Index(name = "IDX_Request_root")
	private Long root_id;

	@Column(nullable=false, name = "cellline")
	@Index(name = "IDX_Request_cellline")
	private String cellline;

	@Column(nullable=false, name = "vials")
	@Index(name = "IDX_Request_vials")
	private Long vials;

	@Column(nullable=true, name = "catalognumber")
	@Index(name = "IDX_Request_catalognumber")
	private String catalognumber;

	@Column(nullable=true, name="batch")
	@Index(name="IDX_Request_batch")
	private String batch;

	/**
	 * notes overrides the default string length with columnDefinition varchar(4096).
	 */
	@Column(nullable=true, name="notes", columnDefinition="varchar(4096)")
	@Index(name="IDX_Request_notes")
	private String notes;

	@Column(nullable=false, name="action_id")
	@Index(name = "IDX_Request_action")
	private Long action_id;

	@Column(nullable=true, name="action_off_id")
	@Index(name="IDX_Request_action_off")
	private Long action_off_id;

	@Index(name="IDX_Request_division")
	private Long division_id = 0L;

	/**
	 * The database identity column assigns request_id on insert, so it is null on a new object
	 * until the entity is persisted.
	 */
	@Id
	@GeneratedValue(strategy=GenerationType.IDENTITY)
	private Long request_id;

	
	public String getShipto() {
		return shipto;
	}

	public void setShipto(String shipto) {
		this.shipto = shipto;
	}

	public Long getRoot_id() {
		return root_id;
	}

	public void setRoot_id(Long root_id) {
		this.root_id = root_id;
	}

	public String getCellline() {
		return cellline;
	}

	public void setCellline(String cellline) {
		this.cellline = cellline;
	}

	public Long getVials() {
		return vials;
	}

	public void setVials(Long vials) {
		this.vials = vials;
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

	public String getNotes() {
		return notes;
	}

	public void setNotes(String notes) {
		this.notes = notes;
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

	public Long getRequest_id() {
		return request_id;
	}

	public void setRequest_id(Long request_id) {
		this.request_id = request_id;
	}
}
