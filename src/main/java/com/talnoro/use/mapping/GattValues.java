/*
 * Bean for one bar: boxed from and to bounds, a label and description, a custom class name and a
 * data string; getters return exactly what the setters stored.
 */
package com.talnoro.use.mapping;

/** One bar of a Gantt chart row. */
public class GattValues {
	/**
	 * Boxed, so an unset bound reads as null rather than 0.
	 */
	private Long from;
	private Long to;
	private String label;
	private String desc;
	private String customClass;
	private String dataObj;
	public Long getFrom() {
		return from;
	}
	public void setFrom(Long from) {
		this.from = from;
	}
	public Long getTo() {
		return to;
	}
	public void setTo(Long to) {
		this.to = to;
	}
	public String getLabel() {
		return label;
	}
	public void setLabel(String label) {
		this.label = label;
	}
	public String getDesc() {
		return desc;
	}
	public void setDesc(String desc) {
		this.desc = desc;
	}
	public String getCustomClass() {
		return customClass;
	}
	public void setCustomClass(String customClass) {
		this.customClass = customClass;
	}
	public String getDataObj() {
		return dataObj;
	}
	public void setDataObj(String dataObj) {
		this.dataObj = dataObj;
	}
}
