/*
 * Bean for one node of a container tree: children nests further Element beans, locations maps Long
 * keys to Element beans, and vials lists the vials held. Getters return the stored collections
 * themselves, so changes a caller makes through them show in this node.
 */
package com.talnoro.use.mapping.container;

import java.util.List;
import java.util.Map;

/** A container node: its type, style, size, position, child nodes and vials. */
public class Element {
	/**
	 * Own id and the parent node's id; both boxed and null until set.
	 */
	private Long id;
	private Long parent_id;
	/**
	 * Type and style are plain text here, unlike the numeric ids Initialize uses.
	 */
	private String type;
	/**
	 * Read through isIsholder; primitive, so false until set.
	 */
	private boolean isholder;
	private String style;
	/**
	 * Grid bounds as primitive longs, 0 until set; nothing here checks row and col against them.
	 */
	private long maxrow;
	private long maxcol;
	private String name;
	/**
	 * Boxed, unlike maxrow and maxcol, so an unset position reads null, not 0.
	 */
	private Long row;
	private Long col;
	/**
	 * Three independent primitive flags, each false until set.
	 */
	private boolean tactive;
	private boolean sactive;
	private boolean eactive;
	/**
	 * Kept as a Long rather than a boolean, so it can be null.
	 */
	private Long isprivate;
	private List<Element> children;
	/**
	 * Keyed by Long; the map is kept as given and is not built from children.
	 */
	private Map<Long, Element> locations;
	private List<Vial> vials;
	private Long selected;
	private Long sampleBoxPosition;

	public Long getId() {
		return id;
	}
	public void setId(Long id) {
		this.id = id;
	}
	public Long getParent_id() {
		return parent_id;
	}
	public void setParent_id(Long parent_id) {
		this.parent_id = parent_id;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public boolean isIsholder() {
		return isholder;
	}
	public void setIsholder(boolean isholder) {
		this.isholder = isholder;
	}
	public String getStyle() {
		return style;
	}
	public void setStyle(String style) {
		this.style = style;
	}
	public long getMaxrow() {
		return maxrow;
	}
	public void setMaxrow(long maxrow) {
		this.maxrow = maxrow;
	}
	public long getMaxcol() {
		return maxcol;
	}
	public void setMaxcol(long maxcol) {
		this.maxcol = maxcol;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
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
	public boolean isTactive() {
		return tactive;
	}
	public void setTactive(boolean tactive) {
		this.tactive = tactive;
	}
	public boolean isSactive() {
		return sactive;
	}
	public void setSactive(boolean sactive) {
		this.sactive = sactive;
	}
	public boolean isEactive() {
		return eactive;
	}
	public void setEactive(boolean eactive) {
		this.eactive = eactive;
	}
	public Long getIsprivate() {
		return isprivate;
	}
	public void setIsprivate(Long isprivate) {
		this.isprivate = isprivate;
	}
	public List<Element> getChildren() {
		return children;
	}
	public void setChildren(List<Element> children) {
		this.children = children;
	}
	public Map<Long, Element> getLocations() {
		return locations;
	}
	public void setLocations(Map<Long, Element> locations) {
		this.locations = locations;
	}
	public List<Vial> getVials() {
		return vials;
	}
	public void setVials(List<Vial> vials) {
		this.vials = vials;
	}
	public Long getSelected() {
		return selected;
	}
	public void setSelected(Long selected) {
		this.selected = selected;
	}
	public Long getSampleBoxPosition() {
		return sampleBoxPosition;
	}
	public void setSampleBoxPosition(Long sampleBoxPosition) {
		this.sampleBoxPosition = sampleBoxPosition;
	}
}
