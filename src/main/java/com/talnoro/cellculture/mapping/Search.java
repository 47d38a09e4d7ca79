/*
 * Holds one autocomplete suggestion: an id, the label shown in the list and the value inserted.
 * Here the id is a String, unlike the Long ids in the other beans.
 */
package com.talnoro.cellculture.mapping;

/** An autocomplete entry. */
public class Search {

	private String id;
	private String label;
	private String value;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
