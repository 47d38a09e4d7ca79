/*
 * Describes one node of a named-value tree. Each node carries its own id, a parent id, display
 * text and audit fields, plus a list of child nodes of the same type. Consumers can walk it
 * recursively through getNv.
 */
package com.talnoro.cellculture.mapping;

import java.util.List;

/** A named value node of the cell-culture trees and reports. */
public class NameValue {

	private Long id;
	private Long id1;
	/**
	 * parent_id only stores the parent's key. The actual nesting is held in nv, and nothing here
	 * checks that the two agree.
	 */
	private Long parent_id;
	private String name;
	private String background;
	private String date;
	private String time;
	private String user;
	/**
	 * thawDate and passage are plain text and are not parsed or validated.
	 */
	private String thawDate;
	private String passage;
	/**
	 * Child nodes use this same class, so a tree can nest to any depth. The list stays null until
	 * setNv is called, so readers must handle null as well as an empty list.
	 */
	private List<NameValue> nv;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Long getId1() {
		return id1;
	}

	public void setId1(Long id1) {
		this.id1 = id1;
	}

	public Long getParent_id() {
		return parent_id;
	}

	public void setParent_id(Long parent_id) {
		this.parent_id = parent_id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getBackground() {
		return background;
	}

	public void setBackground(String background) {
		this.background = background;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getThawDate() {
		return thawDate;
	}

	public void setThawDate(String thawDate) {
		this.thawDate = thawDate;
	}

	public String getPassage() {
		return passage;
	}

	public void setPassage(String passage) {
		this.passage = passage;
	}

	public List<NameValue> getNv() {
		return nv;
	}

	public void setNv(List<NameValue> nv) {
		this.nv = nv;
	}
}
