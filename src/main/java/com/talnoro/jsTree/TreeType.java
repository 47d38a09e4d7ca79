/*
 * Describes one node type as a bean: its identifier, the list of child type identifiers it names
 * as valid, and an icon held as a TreeImage.
 */
package com.talnoro.jsTree;

import java.util.List;

public class TreeType {
	private String type_id;
	private List<String> valid_children;
	private TreeImage icon;
	public String getType_id() {
		return type_id;
	}
	public void setType_id(String type_id) {
		this.type_id = type_id;
	}
	public List<String> getValid_children() {
		return valid_children;
	}
	public void setValid_children(List<String> valid_children) {
		this.valid_children = valid_children;
	}
	public TreeImage getIcon() {
		return icon;
	}
	public void setIcon(TreeImage icon) {
		this.icon = icon;
	}
}
