/*
 * Pairs a structure id with its parent id; both stay null until set.
 */
package com.talnoro.use.mapping;

public class Relation {
	private Long structure_id;
	private Long parent_id;
	

	public Long getStructure_id() {
		return structure_id;
	}

	public void setStructure_id(Long structure_id) {
		this.structure_id = structure_id;
	}

	public Long getParent_id() {
		return parent_id;
	}

	public void setParent_id(Long parent_id) {
		this.parent_id = parent_id;
	}

}
