/*
 * Maps one row of the USE_Image table: a name, a type string and raw bytes, with a required
 * action_id and an optional action_off_id. Because @Id sits on a field, the JPA provider reads and
 * writes the fields directly when it saves or loads a row, so the accessors below serve
 * application code only.
 */
package com.talnoro.use.model.meta;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.annotations.Index;

@Entity @Table(name="USE_Image")
public class Image {
	private String name;
	private String type;
	private byte[] content;
	@Column(name="action_id",nullable=false)
	@Index(name="IDX_Image_action")
	private Long action_id;
	@Column(name="action_off_id",nullable=true)
	@Index(name="IDX_Image_action_off")
    private Long action_off_id;
	@Index(name="IDX_Image_division")
	private Long division_id=0L;
	@Id
    @GeneratedValue(strategy=GenerationType.IDENTITY)
	private Long image_id;
	
	public Image() {
		super();
	}
	
	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public byte[] getContent() {
		return content;
	}
	/**
	 * Keeps the caller's array itself, so later writes to that array show up in this entity.
	 */
	public void setContent(byte[] content) {
		this.content = content;
	}


	public Long getAction_id() {
		return action_id;
	}


	public void setAction_id(Long actionId) {
		action_id = actionId;
	}


	public Long getAction_off_id() {
		return action_off_id;
	}


	public void setAction_off_id(Long actionOffId) {
		action_off_id = actionOffId;
	}


	public Long getDivision_id() {
		return division_id;
	}


	public void setDivision_id(Long division_id) {
		this.division_id = division_id;
	}


	public Long getImage_id() {
		return image_id;
	}


	public void setImage_id(Long imageId) {
		image_id = imageId;
	}

	

}
