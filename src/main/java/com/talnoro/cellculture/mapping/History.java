/*
 * Carries one history entry between the data layer and the views as a plain bean with no logic. A
 * row can name both a barcode and a passage, each as a numeric id with its text beside it, and the
 * date, time and user as text.
 */
package com.talnoro.cellculture.mapping;

/** One row of a flask, container or activity history. */
public class History {

	private Long id;
	private String actionname;
	/**
	 * Date and time are kept as two separate strings and are not parsed or checked here, so
	 * whatever text is set is handed on as is.
	 */
	private String date;
	private String time;
	private String user;
	/**
	 * barcode_id and barcode travel together: the numeric key for lookups and the text for
	 * display. The bean does not keep the two consistent.
	 */
	private Long barcode_id;
	private String barcode;
	/**
	 * cell_id and cellline_id both stay null unless set, so a row that is not linked to a passage
	 * or cell line carries neither id. cellname gives the display text for cell_id.
	 */
	private Long cell_id;
	private Long cellline_id;
	private String cellname;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getActionname() {
		return actionname;
	}

	public void setActionname(String actionname) {
		this.actionname = actionname;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public Long getBarcode_id() {
		return barcode_id;
	}

	public void setBarcode_id(Long barcode_id) {
		this.barcode_id = barcode_id;
	}

	public String getBarcode() {
		return barcode;
	}

	public void setBarcode(String barcode) {
		this.barcode = barcode;
	}

	public Long getCell_id() {
		return cell_id;
	}

	public void setCell_id(Long cell_id) {
		this.cell_id = cell_id;
	}

	public Long getCellline_id() {
		return cellline_id;
	}

	public void setCellline_id(Long cellline_id) {
		this.cellline_id = cellline_id;
	}

	public String getCellname() {
		return cellname;
	}

	public void setCellname(String cellname) {
		this.cellname = cellname;
	}
}
