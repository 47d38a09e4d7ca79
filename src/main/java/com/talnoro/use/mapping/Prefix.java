/*
 * Plain data holder for one prefix record: links to a style and an assay by id, carries the assay
 * text, the prefix and postfix strings, a description, a numeric start and an active marker.
 * Values go in and out through getters and setters, which do no checking.
 */
package com.talnoro.use.mapping;

public class Prefix {
	/**
	 * Starts at 0L rather than null, so an instance that was never assigned an id reports 0.
	 */
	private Long prefix_id = 0L;
	private Long style_id;
	private Long assay_id;
	private String assay;
	private String prefix;
	private String description;
	private Long start;
	private String postfix;
	private String active;
	
	public Long getPrefix_id() {
		return prefix_id;
	}
	public void setPrefix_id(Long prefix_id) {
		this.prefix_id = prefix_id;
	}
	public Long getStyle_id() {
		return style_id;
	}
	public void setStyle_id(Long style_id) {
		this.style_id = style_id;
	}
	public Long getAssay_id() {
		return assay_id;
	}
	public void setAssay_id(Long assay_id) {
		this.assay_id = assay_id;
	}
	public String getAssay() {
		return assay;
	}
	public void setAssay(String assay) {
		this.assay = assay;
	}
	public String getPrefix() {
		return prefix;
	}
	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public Long getStart() {
		return start;
	}
	public void setStart(Long start) {
		this.start = start;
	}
	public String getPostfix() {
		return postfix;
	}
	public void setPostfix(String postfix) {
		this.postfix = postfix;
	}
	public String getActive() {
		return active;
	}
	public void setActive(String active) {
		this.active = active;
	}
}
