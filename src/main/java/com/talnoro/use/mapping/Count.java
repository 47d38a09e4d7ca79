/*
 * Mutable boxed counter; both increments unbox count, so a null count or a null argument throws
 * NullPointerException.
 */
package com.talnoro.use.mapping;

/** A counter. */
public class Count {
	private Long count;
	public Count(Long count) {
		this.count = count;
	}
	public Long getCount() {
		return count;
	}
	public void setCount(Long count) {
		this.count = count;
	}
	public void increment() {
		count++;
	}
	public void increment(Long value) {
		count += value;
	}
}
