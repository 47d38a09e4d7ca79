package com.talnoro.jqGrid;

/** Wrapper of a jqGrid definition. */
public class JqGrid {
	private Grid grid;
	public Grid getGrid() {
		return grid;
	}
	public void setGrid(Grid grid) {
		this.grid = grid;
	}
}
