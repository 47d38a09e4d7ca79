/*
 * Bean describing a style: name, ids for the style, its type and an assay, and a grid size given
 * as max rows and columns. Numeric fields are boxed and start as null.
 */
package com.talnoro.use.mapping.container;

public class Style {
	private String name;
	private Long style_id;
	private Long type_id;
	private Long maxrow;
	private Long maxcol;
	/**
	 * Starts true, so a new style counts as active unless setIsactive(false) is called.
	 */
	private boolean isactive = true;
	private Long assay_id;
	
	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public Long getStyle_id() {
		return style_id;
	}
	public void setStyle_id(Long style_id) {
		this.style_id = style_id;
	}
	public Long getType_id() {
		return type_id;
	}
	public void setType_id(Long type_id) {
		this.type_id = type_id;
	}
	public Long getMaxrow() {
		return maxrow;
	}
	public void setMaxrow(Long maxrow) {
		this.maxrow = maxrow;
	}
	public Long getMaxcol() {
		return maxcol;
	}
	public void setMaxcol(Long maxcol) {
		this.maxcol = maxcol;
	}
	/**
	 * The doubled "Is" comes from the bean rule for a boolean property named isactive: getter
	 * prefix is plus the capitalized name.
	 */
	public boolean isIsactive() {
		return isactive;
	}
	public void setIsactive(boolean isactive) {
		this.isactive = isactive;
	}
	public Long getAssay_id() {
		return assay_id;
	}
	public void setAssay_id(Long assay_id) {
		this.assay_id = assay_id;
	}
}
