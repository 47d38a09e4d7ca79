/*
 * Carries one set of summary figures as bean properties: a total amount, the average, minimum and
 * maximum item counts, a day count and items per day. Whole counts use Long, while the average,
 * days and items per day use BigDecimal, so fractional values keep exact decimal precision.
 */
package com.talnoro.jqGrid;

import java.math.BigDecimal;

public class Statistics {
	private Long total_amount;
    private BigDecimal average_items;
    private Long minimum_items;
    private Long maximum_items;
    private BigDecimal days;
    private BigDecimal items_day;
	public Long getTotal_amount() {
		return total_amount;
	}
	public void setTotal_amount(Long total_amount) {
		this.total_amount = total_amount;
	}
	public BigDecimal getAverage_items() {
		return average_items;
	}
	public void setAverage_items(BigDecimal average_items) {
		this.average_items = average_items;
	}
	public Long getMinimum_items() {
		return minimum_items;
	}
	public void setMinimum_items(Long minimum_items) {
		this.minimum_items = minimum_items;
	}
	public Long getMaximum_items() {
		return maximum_items;
	}
	public void setMaximum_items(Long maximum_items) {
		this.maximum_items = maximum_items;
	}
	public BigDecimal getDays() {
		return days;
	}
	public void setDays(BigDecimal days) {
		this.days = days;
	}
	public BigDecimal getItems_day() {
		return items_day;
	}
	public void setItems_day(BigDecimal items_day) {
		this.items_day = items_day;
	}
}
