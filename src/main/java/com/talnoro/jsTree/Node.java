/*
 * Holds one jsTree node: its display text, its state and an Attribute that carries its id and rel.
 */
package com.talnoro.jsTree;

/** One jsTree node: title, state and attributes. */
public class Node {
	private String data;
	/**
	 * state is plain text, and it stays null when not set.
	 */
	private String state;
	private Attribute attr;
	public String getData() {
		return data;
	}
	public void setData(String data) {
		this.data = data;
	}
	public String getState() {
		return state;
	}
	public void setState(String state) {
		this.state = state;
	}
	public Attribute getAttr() {
		return attr;
	}
	public void setAttr(Attribute attr) {
		this.attr = attr;
	}
}
