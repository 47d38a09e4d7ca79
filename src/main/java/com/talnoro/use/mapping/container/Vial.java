package com.talnoro.use.mapping.container;

import java.util.List;

/** A vial at a row and column of a box, with its samples. */
public class Vial {
	private Long vial_id;
	private Long row;
	private Long col;
	private List<Content> samples;

	public Long getVial_id() {
		return vial_id;
	}
	public void setVial_id(Long vial_id) {
		this.vial_id = vial_id;
	}
	public Long getRow() {
		return row;
	}
	public void setRow(Long row) {
		this.row = row;
	}
	public Long getCol() {
		return col;
	}
	public void setCol(Long col) {
		this.col = col;
	}
	public List<Content> getSamples() {
		return samples;
	}
	public void setSamples(List<Content> samples) {
		this.samples = samples;
	}
}
