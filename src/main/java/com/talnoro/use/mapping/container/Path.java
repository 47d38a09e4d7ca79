/*
 * Holds a path string for a container, with the container's id and its parent's id, all null until
 * set.
 */
package com.talnoro.use.mapping.container;

public class Path {
	private String path;
	private Long container_id;			
	private Long parent_id;			
	
	public String getPath() {
		return path;
	}
	public void setPath(String path) {
		this.path = path;
	}
	public Long getContainer_id() {
		return container_id;
	}
	public void setContainer_id(Long container_id) {
		this.container_id = container_id;
	}
	public Long getParent_id() {
		return parent_id;
	}
	public void setParent_id(Long parent_id) {
		this.parent_id = parent_id;
	}
	
}
