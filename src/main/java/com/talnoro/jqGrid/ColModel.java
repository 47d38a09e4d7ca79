/*
 * Describes one jqGrid column. The name is required and the rest are optional settings. Settings
 * that are left unset stay false or null, apart from editable and search, which start as true. The
 * nested Formoptions, Editrules, Editoptions and Searchoptions objects carry that column's form,
 * validation, editor and search settings.
 */
package com.talnoro.jqGrid;

/** jqGrid colModel entry of one column. */
public class ColModel {
	private String name;
	private boolean key;
	/**
	 * Starts as true, so a new column is editable unless setEditable(false) is called.
	 */
	private boolean editable = true;
	/**
	 * key and hidden start as false, so no column is the row key or hidden unless it is set that
	 * way.
	 */
	private boolean hidden;
	private String edittype;
	private String formatter;
	private String align;
	/**
	 * A boxed Long, so width stays null when it is not set, rather than 0.
	 */
	private Long width;
	private String sorttype;
	/**
	 * Starts as true, so every column can be searched until this is switched off.
	 */
	private boolean search = true;
	private String stype;
	/**
	 * These nested option objects stay null unless they are assigned.
	 */
	private Formoptions formoptions;
	private Editrules editrules;
	private Editoptions editoptions;
	private Searchoptions searchoptions;
	/**
	 * The name is the only required value, and there is no no-argument constructor. Code that
	 * needs an empty instance must use this constructor.
	 */
	public ColModel(String name) {
		this.name = name;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public boolean isKey() {
		return key;
	}
	public void setKey(boolean key) {
		this.key = key;
	}
	public boolean isEditable() {
		return editable;
	}
	public void setEditable(boolean editable) {
		this.editable = editable;
	}
	public boolean isHidden() {
		return hidden;
	}
	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}
	public String getEdittype() {
		return edittype;
	}
	public void setEdittype(String edittype) {
		this.edittype = edittype;
	}
	public String getFormatter() {
		return formatter;
	}
	public void setFormatter(String formatter) {
		this.formatter = formatter;
	}
	public String getAlign() {
		return align;
	}
	public void setAlign(String align) {
		this.align = align;
	}
	public Long getWidth() {
		return width;
	}
	public void setWidth(Long width) {
		this.width = width;
	}
	public String getSorttype() {
		return sorttype;
	}
	public void setSorttype(String sorttype) {
		this.sorttype = sorttype;
	}
	public boolean isSearch() {
		return search;
	}
	public void setSearch(boolean search) {
		this.search = search;
	}
	public String getStype() {
		return stype;
	}
	public void setStype(String stype) {
		this.stype = stype;
	}
	public Formoptions getFormoptions() {
		return formoptions;
	}
	public void setFormoptions(Formoptions formoptions) {
		this.formoptions = formoptions;
	}
	public Editrules getEditrules() {
		return editrules;
	}
	public void setEditrules(Editrules editrules) {
		this.editrules = editrules;
	}
	public Editoptions getEditoptions() {
		return editoptions;
	}
	public void setEditoptions(Editoptions editoptions) {
		this.editoptions = editoptions;
	}
	public Searchoptions getSearchoptions() {
		return searchoptions;
	}
	public void setSearchoptions(Searchoptions searchoptions) {
		this.searchoptions = searchoptions;
	}
}
