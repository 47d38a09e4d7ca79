/*
 * Stores a pair of colour strings, for text and for background, as a row of USE_BoxColor. Each row
 * carries a required action_id, an optional action_off_id and a division_id. All three are
 * indexed, and division_id starts at 0 unless it is set.
 */
package com.talnoro.use.model.meta;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.annotations.Index;

@Entity
@Table(name = "USE_BoxColor")
public class BoxColor {

	private String text;
	private String background;
	
	@Column(name = "action_id", nullable=false)
	@Index(name = "IDX_BoxColor_action")
	private Long action_id;
	
	/**
	 * This is the only action reference allowed to be null; on a fresh object it holds null until
	 * setAction_off_id is called.
	 */
	@Column(name = "action_off_id", nullable=true)
	@Index(name = "IDX_BoxColor_action_off")
	private Long action_off_id;
	
	/**
	 * Starts at 0L rather than null, so a row saved without calling setDivision_id stores 0 in
	 * this column.
	 */
	@Index(name = "IDX_BoxColor_division")
	private Long division_id = 0L;
	
	@Id @GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long boxcolor_id;

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getBackground() {
		return background;
	}

	public void setBackground(String background) {
		this.background = background;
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

	public Long getBoxcolor_id() {
		return boxcolor_id;
	}

	public void setBoxcolor_id(Long boxcolor_id) {
		this.boxcolor_id = boxcolor_id;
	}
	
}
