/*
 * JPA entity whose rows are built from a user id and a host, the only two fields with setters; its
 * key comes from an identity column on insert.
 */
package com.talnoro.pts.model;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.annotations.Index;

/**
 * Entity for USE_UserLogged: one row per successful login; cdate is filled by the database.
 */
@Entity
@Table(name="USE_UserLogged")
public class UserLogged {
	@Index(name="IDX_UserLogged_user")
	private Long user_id;
	private String host;
	/**
	 * Insertable and updatable are both false, so the column is left out of every insert and
	 * update and the database fills it from the now() default.
	 */
	@Column(name="cdate",insertable=false, updatable=false, columnDefinition = "TIMESTAMP default now()")
	private java.util.Date cdate;
	@Id
	@GeneratedValue(strategy=GenerationType.IDENTITY)
	private Long userlogged_id;

	public void setUser_id(Long user_id) {
		this.user_id = user_id;
	}
	public void setHost(String host) {
		this.host = host;
	}
}
