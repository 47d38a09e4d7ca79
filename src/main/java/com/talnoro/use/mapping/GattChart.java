/*
 * Bean for a Gantt chart row: a name, a description and the list of GattValues bars, kept as the
 * very list passed to setValues.
 */
package com.talnoro.use.mapping;

import java.util.List;

/** One Gantt chart row with its bars. */
public class GattChart {
	private String name;
	private String desc;
	private List<GattValues> values;
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getDesc() {
		return desc;
	}
	public void setDesc(String desc) {
		this.desc = desc;
	}
	public List<GattValues> getValues() {
		return values;
	}
	public void setValues(List<GattValues> values) {
		this.values = values;
	}
}
