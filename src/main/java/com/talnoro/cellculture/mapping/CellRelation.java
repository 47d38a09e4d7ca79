/*
 * Bean for one procedure node in a cell lineage view. It holds the action and cell ids, cell line
 * and name, type, a date in both text and numeric form, flask name sets and a list of child nodes
 * of the same class, so nodes nest into a tree. It has no logic: each setter stores the reference
 * it is given, so collections are shared with the caller rather than copied.
 */
package com.talnoro.cellculture.mapping;

import java.util.List;
import java.util.Set;

public class CellRelation {

	private Long action_id;
	private Long cell_id;
	private Long cellline_id;
	private String cellline;
	private String name;
	private Long actiontype_id;
	private String type;
	private String date;
	/**
	 * Numeric companion to the text date; the two are set independently and nothing keeps them
	 * consistent.
	 */
	private Long actiondate;
	/**
	 * Both flask fields are Sets, so repeated names collapse to one entry.
	 */
	private Set<String> uflask;
	private Set<String> flask;
	/**
	 * Unlike the flask sets, this is a List and keeps order and duplicates.
	 */
	private List<String> available;
	/**
	 * Recursive link that forms the tree; null until set, which callers should treat as a leaf.
	 */
	private List<CellRelation> children;

	public Long getAction_id() {
		return action_id;
	}

	public void setAction_id(Long action_id) {
		this.action_id = action_id;
	}

	public Long getCell_id() {
		return cell_id;
	}

	public void setCell_id(Long cell_id) {
		this.cell_id = cell_id;
	}

	public Long getCellline_id() {
		return cellline_id;
	}

	public void setCellline_id(Long cellline_id) {
		this.cellline_id = cellline_id;
	}

	public String getCellline() {
		return cellline;
	}

	public void setCellline(String cellline) {
		this.cellline = cellline;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Long getActiontype_id() {
		return actiontype_id;
	}

	public void setActiontype_id(Long actiontype_id) {
		this.actiontype_id = actiontype_id;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public Long getActiondate() {
		return actiondate;
	}

	public void setActiondate(Long actiondate) {
		this.actiondate = actiondate;
	}

	public Set<String> getUflask() {
		return uflask;
	}

	public void setUflask(Set<String> uflask) {
		this.uflask = uflask;
	}

	public Set<String> getFlask() {
		return flask;
	}

	public void setFlask(Set<String> flask) {
		this.flask = flask;
	}

	public List<String> getAvailable() {
		return available;
	}

	public void setAvailable(List<String> available) {
		this.available = available;
	}

	public List<CellRelation> getChildren() {
		return children;
	}

	public void setChildren(List<CellRelation> children) {
		this.children = children;
	}
}
