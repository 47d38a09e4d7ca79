/*
 * JPA entity for table FWA_Shipping holding a name, a cdate text, a long description, a required
 * removal text, and reason, action and division ids, under a generated key. The reason id is
 * stored as a plain Long rather than a mapped Reason, so the link exists only by value.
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
@Table(name="FWA_Shipping")
public class Shipping {

	/**
	 * Without a nullable attribute, name and cdate map to nullable columns.
	 */
	@Column(name="name")								
	@Index(name="IDX_Shipping_name")
	private String name;	
	
	/**
	 * Stored as plain text rather than a date type, so no date format is checked and sorting on it
	 * compares strings.
	 */
	@Column(name="cdate")								
	@Index(name="IDX_Shipping_cdate")
	private String cdate;	
	
	/**
	 * The 4096 length lives only in columnDefinition, so it shapes the generated schema and is not
	 * checked on the Java side.
	 */
	@Column(name="description", columnDefinition="varchar(4096)")							
	@Index(name="IDX_Shipping_description")
	private String description;
		
	/**
	 * Required but with no Java default, so it must be set before saving, as must reason_id and
	 * action_id below.
	 */
	@Column(name="removal", nullable=false)							
	@Index(name="IDX_Shipping_removal")
	private String removal;
	
	@Column(name="reason_id", nullable=false)
	@Index(name="IDX_Shipping_reason")
	private Long reason_id;

	@Column(name="action_id", nullable=false)
	@Index(name="IDX_Shipping_action")
	private Long action_id;

	@Column(name="action_off_id",nullable=true)
	@Index(name="IDX_Shipping_action_off")
	private Long action_off_id;

	@Index(name="IDX_Shipping_division")
	private Long division_id=0L;	

	@Id @GeneratedValue(strategy=GenerationType.IDENTITY)	
	private Long shipping_id;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCdate() {
		return cdate;
	}

	public void setCdate(String cdate) {
		this.cdate = cdate;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getRemoval() {
		return removal;
	}

	public void setRemoval(String removal) {
		this.removal = removal;
	}
	
	public Long getReason_id() {
		return reason_id;
	}

	public void setReason_id(Long reason_id) {
		this.reason_id = reason_id;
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

	public Long getShipping_id() {
		return shipping_id;
	}

	public void setShipping_id(Long shipping_id) {
		this.shipping_id = shipping_id;
	}

}
