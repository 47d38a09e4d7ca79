/*
 * Bean of primitive fields only, so node, parent, row, col and count all start at 0 and never read
 * as null; setters store values unchanged with no bounds check.
 */
package com.talnoro.use.mapping;

/** A cell of a container: node, parent, row, col and a running count. */
public class Position {
	private long node;
	private long parent;
	private int row;
	private int col;
	private long count;
	public long getNode() {
		return node;
	}
	public void setNode(long node) {
		this.node = node;
	}
	public long getParent() {
		return parent;
	}
	public void setParent(long parent) {
		this.parent = parent;
	}
	public int getRow() {
		return row;
	}
	public void setRow(int row) {
		this.row = row;
	}
	public int getCol() {
		return col;
	}
	public void setCol(int col) {
		this.col = col;
	}
	public long getCount() {
		return count;
	}
	public void setCount(long count) {
		this.count = count;
	}
}
