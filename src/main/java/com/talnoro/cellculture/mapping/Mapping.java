package com.talnoro.cellculture.mapping;

/** Marks whether a flask has been used. */
public class Mapping {

	private boolean used;

	public boolean isUsed() {
		return used;
	}

	public void setUsed(boolean used) {
		this.used = used;
	}
}
