/*
 * Bean for a container type: its id and parent type id, a name, holder and active flags, and its
 * list of Style beans kept as the list passed to setStyles.
 */
package com.talnoro.use.mapping.container;

import java.util.List;

/** A container type with its parent, flags and styles. */
public class Type {
	private Long type_id;
	private Long type_parent;
	private String name;
	/**
	 * Primitive flags read through isIsholder and isIsactive, false until set.
	 */
	private boolean isholder;
	private boolean isactive;
	private List<Style> styles;

	public Long getType_id() {
		return type_id;
	}
	public void setType_id(Long type_id) {
		this.type_id = type_id;
	}
	public Long getType_parent() {
		return type_parent;
	}
	public void setType_parent(Long type_parent) {
		this.type_parent = type_parent;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public boolean isIsholder() {
		return isholder;
	}
	public void setIsholder(boolean isholder) {
		this.isholder = isholder;
	}
	public boolean isIsactive() {
		return isactive;
	}
	public void setIsactive(boolean isactive) {
		this.isactive = isactive;
	}
	public List<Style> getStyles() {
		return styles;
	}
	public void setStyles(List<Style> styles) {
		this.styles = styles;
	}
}
