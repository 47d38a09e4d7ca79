/*
 * Public-field holder for a box's size, a row and column position, and a sample id.
 */
package com.talnoro.use.mapping.container;

public class CapacityValue {
	public long box_id;
	public int maxrow;
	public int maxcol;
	public int vrow;
	public int vcol;
	public long sample_id;

}
