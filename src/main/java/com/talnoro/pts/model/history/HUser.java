/*
 * JPA entity holding a copy of a user's profile fields; the copying constructor fills everything
 * except the action id, which must be set through setAction_id before persisting because that
 * column is not nullable.
 */
package com.talnoro.pts.model.history;

import com.talnoro.pts.model.User;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.annotations.Index;

/**
 * Entity for USE_HUser: a snapshot of a User written with the action that changed it.
 */
@Entity
@Table(name="USE_HUser")
public class HUser {
	private String name;
	private String screenname;
	private String email;
	private String phone;
	private String location;
	@Column(name="action_id",nullable=false)
	@Index(name="IDX_HUser_action")
	private Long action_id;
	@Index(name="IDX_HUser_user")
	private Long user_id;
	@Id
	@GeneratedValue(strategy=GenerationType.IDENTITY)
	private Long huser_id;

	public HUser() {
	}

	/**
	 * Copies name, screenname, email, phone, location and user id from orig; huser_id stays null
	 * so the identity column gives the snapshot its own key.
	 */
	public HUser(User orig) {
		this.name = orig.getName();
		this.screenname = orig.getScreenname();
		this.email = orig.getEmail();
		this.phone = orig.getPhone();
		this.location = orig.getLocation();
		this.user_id = orig.getUser_id();
	}

	public void setAction_id(Long action_id) {
		this.action_id = action_id;
	}
}
