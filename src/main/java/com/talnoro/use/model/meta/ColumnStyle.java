/*
 * Maps one row of USE_ColumnStyle, linking a column type id and a column view id with active and
 * required flags and a grid position. For active, required, pos_x and pos_y, the SQL default in
 * columnDefinition equals the Java initialiser. The same values therefore result whether a row is
 * written through this class or inserted without those columns. columnview_id starts at 1, but
 * only in Java.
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
@Table(name = "USE_ColumnStyle")
public class ColumnStyle {

	/**
	 * This is the only reference with no default value, so it must be set before saving, or the
	 * non-null column rejects the row.
	 */
	@Column(name="columntype_id", nullable=false)
	@Index(name = "IDX_ColumnStyle_columntype")
	private Long columntype_id;
	
	@Index(name = "IDX_ColumnStyle_columntype")
	private Long columnview_id = 1L;
	
	@Column(columnDefinition="boolean default true", nullable=false)
	@Index(name = "IDX_ColumnStyle_active")
	private boolean active = true;
	
	@Column(columnDefinition="boolean default false", nullable=false)
	private boolean required = false;
	
	/**
	 * pos_x and pos_y are primitive ints, so they cannot be null and read 0 until set, matching
	 * the SQL default of 0.
	 */
	@Column(columnDefinition="int default 0", nullable=false)
	@Index(name = "IDX_ColumnStyle_pos_x")
	private int pos_x = 0;
	
	@Column(columnDefinition="int default 0", nullable=false)
	@Index(name = "IDX_ColumnStyle_pos_y")
	private int pos_y = 0; 
	
	@Id @GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long columnstyle_id;

	public Long getColumntype_id() {
		return columntype_id;
	}

	public void setColumntype_id(Long columntype_id) {
		this.columntype_id = columntype_id;
	}

	public Long getColumnview_id() {
		return columnview_id;
	}

	public void setColumnview_id(Long columnview_id) {
		this.columnview_id = columnview_id;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public boolean isRequired() {
		return required;
	}

	public void setRequired(boolean required) {
		this.required = required;
	}

	public int getPos_x() {
		return pos_x;
	}

	public void setPos_x(int pos_x) {
		this.pos_x = pos_x;
	}

	public int getPos_y() {
		return pos_y;
	}

	public void setPos_y(int pos_y) {
		this.pos_y = pos_y;
	}

	public Long getColumnstyle_id() {
		return columnstyle_id;
	}

	public void setColumnstyle_id(Long columnstyle_id) {
		this.columnstyle_id = columnstyle_id;
	}	
}
