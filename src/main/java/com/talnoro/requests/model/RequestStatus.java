/*
 * JPA entity for the FWA_RequestStatus table, storing a note, a type_id and a request_id plus the
 * action ids, under a database-generated key. request_id is a plain Long with no mapped
 * relationship, so nothing in the mapping ties it to a BatchRequest row.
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
@Table(name="FWA_RequestStatus")
public class RequestStatus {

	@Column(nullable=true, name="note", columnDefinition="varchar(4096)")
	@Index(name="IDX_RequestStatus_note")
	private String note;

	@Index(name="IDX_RequestStatus_type")
	private Long type_id;

	@Index(name="IDX_RequestStatus_request")
	private Long request_id;

	@Column(nullable=false, name="action_id")
	@Index(name="IDX_RequestStatus_action")
	private Long action_id;

	@Column(nullable=true, name="action_off_id")
	@Index(name="IDX_RequestStatus_action_off")
	private Long action_off_id;

	/**
	 * requeststatus_id is filled by the database identity column when the row is inserted and is
	 * null before that.
	 */
	@Id
	@GeneratedValue(strategy=GenerationType.IDENTITY)
	private Long requeststatus_id;

	
	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public Long getType_id() {
		return type_id;
	}

	public void setType_id(Long type_id) {
		this.type_id = type_id;
	}

	public Long getRequest_id() {
		return request_id;
	}

	public void setRequest_id(Long request_id) {
		this.request_id = request_id;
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

	public Long getRequeststatus_id() {
		return requeststatus_id;
	}

	public void setRequeststatus_id(Long requeststatus_id) {
		this.requeststatus_id = requeststatus_id;
	}
}
