/*
 * Bean grouping two lists, container types and assays, each kept as the list passed to its setter.
 */
package com.talnoro.use.mapping.container;

import java.util.List;

/** The container types and the assays listed together. */
public class AssayType {
	private List<Type> types;
	private List<Assay> assay;

	public List<Type> getTypes() {
		return types;
	}
	public void setTypes(List<Type> types) {
		this.types = types;
	}
	public List<Assay> getAssay() {
		return assay;
	}
	public void setAssay(List<Assay> assay) {
		this.assay = assay;
	}
}
