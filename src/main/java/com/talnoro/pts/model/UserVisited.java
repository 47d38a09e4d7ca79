/*
 * Maps one row of USE_UserVisited, recording a structure id and a user id, plus a division id and
 * a type id, along with a creation timestamp. New objects start with division 0 and type 1, and
 * the timestamp is never written from Java. Hibernate takes the mapping from the field
 * annotations.
 */
package com.talnoro.pts.model;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name="USE_UserVisited")
public class UserVisited {
	
	
	public Long getStructure_id() {
		return structure_id;
	}

	public void setStructure_id(Long structure_id) {
		this.structure_id = structure_id;
	}

	public Long getUser_id() {
		return user_id;
	}

	public void setUser_id(Long user_id) {
		this.user_id = user_id;
	}

	public Long getDivision_id() {
		return division_id;
	}

	public void setDivision_id(Long division_id) {
		this.division_id = division_id;
	}	
	
	/**
	 * Null on an object that was just persisted, because the database fills the column; the value
	 * appears only after the row is loaded or refreshed.
	 */
	public Date getCdate() {
		return cdate;
	}

	public void setCdate(Date cdate) {
		this.cdate = cdate;
	}

	public Long getType_id() {
		return type_id;
	}

	public void setType_id(Long type_id) {
		this.type_id = type_id;
	}
	
	

	public Long getUservisited_id() {
		return uservisited_id;
	}

	public void setUservisited_id(Long uservisited_id) {
		this.uservisited_id = uservisited_id;
	}

	public UserVisited(){
		
	}

	@Column(name="structure_id", nullable=false)
	@org.hibernate.annotations.Index(name="IDX_UserVisited_structure")
	private Long structure_id;	
	
	@Column(name="user_id", nullable=false)
	@org.hibernate.annotations.Index(name="IDX_UserVisited_user")
	private Long user_id;	
	
	@org.hibernate.annotations.Index(name="IDX_UserVisited_division")
	private Long division_id = 0L;	
	
	/**
	 * Excluded from INSERT and UPDATE, so setCdate has no effect on the stored value and now()
	 * sets it once at insert.
	 */
	@Column(name="cdate",insertable=false, updatable=false, columnDefinition = "TIMESTAMP default now()", nullable = false)
	private Date cdate;

	/**
	 * New rows get type 1 unless the caller sets another value.
	 */
	@org.hibernate.annotations.Index(name="IDX_UserVisited_type")
	private Long type_id = 1L;
	
	@Id @GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long uservisited_id;	
}
