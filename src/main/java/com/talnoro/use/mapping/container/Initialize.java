/*
 * Bean for one level to create: a name and numeric postfix, boxed parent, type and style ids, and
 * primitive maxrow and maxcol that both default to 0.
 */
package com.talnoro.use.mapping.container;

/** One level of a container set-up: name, postfix, type, style, parent and grid size. */
public class Initialize {
	private String name;
	private Long postfix;
	private Long parent;
	private Long type;
	private Long style;
	/**
	 * Primitive, so a level whose size was never set has 0 rows and 0 columns.
	 */
	private long maxrow;
	private long maxcol;

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public Long getPostfix() {
		return postfix;
	}
	public void setPostfix(Long postfix) {
		this.postfix = postfix;
	}
	public Long getParent() {
		return parent;
	}
	public void setParent(Long parent) {
		this.parent = parent;
	}
	public Long getType() {
		return type;
	}
	public void setType(Long type) {
		this.type = type;
	}
	public Long getStyle() {
		return style;
	}
	public void setStyle(Long style) {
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
}
