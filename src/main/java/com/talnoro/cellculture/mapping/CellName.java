package com.talnoro.cellculture.mapping;

/** A cell passage id and name for a cell line. */
public class CellName {

	private Long id;
	private String name;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
