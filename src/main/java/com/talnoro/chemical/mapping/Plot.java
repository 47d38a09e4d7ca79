package com.talnoro.chemical.mapping;

import java.math.BigDecimal;

/** One measured point: concentration x and response y. */
public class Plot {
	private BigDecimal x;
	private BigDecimal y;

	public BigDecimal getX() {
		return x;
	}
	public void setX(BigDecimal x) {
		this.x = x;
	}
	public BigDecimal getY() {
		return y;
	}
	public void setY(BigDecimal y) {
		this.y = y;
	}
}
