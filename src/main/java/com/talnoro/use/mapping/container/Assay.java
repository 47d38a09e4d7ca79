package com.talnoro.use.mapping.container;

/** An assay: the id and name of a structure group 5 entry. */
public class Assay {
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
