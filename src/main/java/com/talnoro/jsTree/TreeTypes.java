/*
 * Groups the node type definitions with tree-wide limits on depth and child count, plus a
 * top-level list of valid child type identifiers.
 */
package com.talnoro.jsTree;

import java.util.List;

public class TreeTypes {
	/**
	 * Both limits start at -2 and keep that value until a setter replaces it.
	 */
	private int max_depth=-2;
	private int max_children=-2;
	private List<String> valid_children;
	private List<TreeType> types;
	public int getMax_depth() {
		return max_depth;
	}
	public void setMax_depth(int max_depth) {
		this.max_depth = max_depth;
	}
	public int getMax_children() {
		return max_children;
	}
	public void setMax_children(int max_children) {
		this.max_children = max_children;
	}
	public List<String> getValid_children() {
		return valid_children;
	}
	public void setValid_children(List<String> valid_children) {
		this.valid_children = valid_children;
	}
	public List<TreeType> getTypes() {
		return types;
	}
	public void setTypes(List<TreeType> types) {
		this.types = types;
	}
}
