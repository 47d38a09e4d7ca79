/*
 * Bean carrying one content entry. It holds batch and cell line details, a QC flag, shipping and
 * removal details with a reason, and ids for the vial, the content, its type and an image. It also
 * holds a barcode and a list of column values. Every field starts as null. The getters and setters
 * pass values through unchanged, so null-handling is left to the caller.
 */
package com.talnoro.use.mapping.container;

import java.util.List;

public class Content {
	private String batch;
	private String cellline;
	private String catalognumber;
	/**
	 * Boxed Boolean, so three states are possible: true, false or null when unset. Unboxing
	 * getQcrequired() into a boolean throws NullPointerException when it is null.
	 */
	private Boolean qcrequired;
	private String pbatch;
	private String technician;

	private String actiondate;
	private String shipping;
	private String description;
	private String shipped;
	private String removal;
	private String reason;
	private String shippedby;
	/**
	 * The id fields are boxed Longs, so null means not yet set, which is distinct from 0.
	 */
	private Long vial_id;

	private Long content_id;
	private Long type_id;
	private String content;
	private Long image_id;
	
	/**
	 * Package-private, unlike the other fields, so classes in this package can reach the list
	 * directly without the accessors. No list is created, so getRows returns null until setRows is
	 * called.
	 */
	List<ColumnValue> rows;
	private String barcode; 
	
	public String getBatch() {
		return batch;
	}
	public void setBatch(String batch) {
		this.batch = batch;
	}
	public String getCellline() {
		return cellline;
	}
	public void setCellline(String cellline) {
		this.cellline = cellline;
	}
	public String getCatalognumber() {
		return catalognumber;
	}
	public void setCatalognumber(String catalognumber) {
		this.catalognumber = catalognumber;
	}
	public Boolean getQcrequired() {
		return qcrequired;
	}
	public void setQcrequired(Boolean qcrequired) {
		this.qcrequired = qcrequired;
	}
	public String getPbatch() {
		return pbatch;
	}
	public void setPbatch(String pbatch) {
		this.pbatch = pbatch;
	}
	public String getTechnician() {
		return technician;
	}
	public void setTechnician(String technician) {
		this.technician = technician;
	}
	public String getActiondate() {
		return actiondate;
	}
	public void setActiondate(String actiondate) {
		this.actiondate = actiondate;
	}
	public String getShipping() {
		return shipping;
	}
	public void setShipping(String shipping) {
		this.shipping = shipping;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public String getShipped() {
		return shipped;
	}
	public void setShipped(String shipped) {
		this.shipped = shipped;
	}
	public String getRemoval() {
		return removal;
	}
	public void setRemoval(String removal) {
		this.removal = removal;
	}
	public String getReason() {
		return reason;
	}
	public void setReason(String reason) {
		this.reason = reason;
	}
	public String getShippedby() {
		return shippedby;
	}
	public void setShippedby(String shippedby) {
		this.shippedby = shippedby;
	}
	public Long getVial_id() {
		return vial_id;
	}
	public void setVial_id(Long vial_id) {
		this.vial_id = vial_id;
	}
	public Long getContent_id() {
		return content_id;
	}
	public void setContent_id(Long content_id) {
		this.content_id = content_id;
	}
	public Long getType_id() {
		return type_id;
	}
	public void setType_id(Long type_id) {
		this.type_id = type_id;
	}
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
	public Long getImage_id() {
		return image_id;
	}
	public void setImage_id(Long image_id) {
		this.image_id = image_id;
	}
	public List<ColumnValue> getRows() {
		return rows;
	}
	/**
	 * Stores the caller's list reference itself, so changes the caller makes later to that list
	 * show through getRows.
	 */
	public void setRows(List<ColumnValue> rows) {
		this.rows = rows;
	}
	public String getBarcode() {
		return barcode;
	}
	public void setBarcode(String barcode) {
		this.barcode = barcode;
	}
	

	
}
