/*
 * Holds one notification for display: its note, the technician, when it was made and the passage
 * it is linked to. The only logic is getDateTime, which joins the separately stored date and time.
 */
package com.talnoro.cellculture.mapping;

/** An open notification with its linked passage. */
public class Notification {

	private Long id;
	private String name;
	private String note;
	private String technician;
	private String date;
	private String time;
	/**
	 * The passage link is given three ways: cell_id, cellline_id and the readable cellname. All of
	 * them are null when the notification has no linked passage.
	 */
	private Long cell_id;
	private Long cellline_id;
	private String cellname;
	/**
	 * A Long set from outside. No method in this class reads it.
	 */
	private Long all;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public String getTechnician() {
		return technician;
	}

	public void setTechnician(String technician) {
		this.technician = technician;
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

	public Long getAll() {
		return all;
	}

	public void setAll(Long all) {
		this.all = all;
	}

	/**
	 * Joins the two strings with one space, for example "2" and "14:05" give "2 14:05". Java
	 * string concatenation turns a null part into the text "null", so an unset time gives "2
	 * null".
	 */
	public String getDateTime() {
		return date + " " + time;
	}
}
