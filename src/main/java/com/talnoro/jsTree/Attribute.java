package com.talnoro.jsTree;

/** Attributes of a jsTree node: id and rel (node type). */
public class Attribute {
	private String id;
	private String rel;
	public Attribute(String id, String rel) {
		this.id = id;
		this.rel = rel;
	}
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getRel() {
		return rel;
	}
	public void setRel(String rel) {
		this.rel = rel;
	}
}
