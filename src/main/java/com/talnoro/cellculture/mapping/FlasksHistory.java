/*
 * Bean for one row of a flask's history. It holds the flask and its cell line, then two groups of
 * four fields: actionname, actiondate, actiontime and screenname, and the same four with a u
 * prefix for a second action. Dates and times are kept as strings exactly as supplied, with no
 * parsing or validation. A SeatchList is carried alongside in search. The class has only getters
 * and setters and no logic.
 */
package com.talnoro.cellculture.mapping;

public class FlasksHistory {

	private Long flask_id;
	private String flaskname;
	private Long cellline_id;
	private String cellname;
	private String actionname;
	private String actiondate;
	private String actiontime;
	private String screenname;
	/**
	 * These u-prefixed fields mirror the four fields above for the second action and are set
	 * separately; any of them may stay null.
	 */
	private String uactionname;
	private String uactiondate;
	private String uactiontime;
	private String uscreenname;
	/**
	 * Stored by reference as passed to setSearch.
	 */
	private SeatchList search;

	public Long getFlask_id() {
		return flask_id;
	}

	/**
	 * The parameter is spelled flaskId but is assigned directly to the flask_id field.
	 */
	public void setFlask_id(Long flaskId) {
		flask_id = flaskId;
	}

	public String getFlaskname() {
		return flaskname;
	}

	public void setFlaskname(String flaskname) {
		this.flaskname = flaskname;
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

	public String getActionname() {
		return actionname;
	}

	public void setActionname(String actionname) {
		this.actionname = actionname;
	}

	public String getActiondate() {
		return actiondate;
	}

	public void setActiondate(String actiondate) {
		this.actiondate = actiondate;
	}

	public String getActiontime() {
		return actiontime;
	}

	public void setActiontime(String actiontime) {
		this.actiontime = actiontime;
	}

	public String getScreenname() {
		return screenname;
	}

	public void setScreenname(String screenname) {
		this.screenname = screenname;
	}

	public String getUactionname() {
		return uactionname;
	}

	public void setUactionname(String uactionname) {
		this.uactionname = uactionname;
	}

	public String getUactiondate() {
		return uactiondate;
	}

	public void setUactiondate(String uactiondate) {
		this.uactiondate = uactiondate;
	}

	public String getUactiontime() {
		return uactiontime;
	}

	public void setUactiontime(String uactiontime) {
		this.uactiontime = uactiontime;
	}

	public String getUscreenname() {
		return uscreenname;
	}

	public void setUscreenname(String uscreenname) {
		this.uscreenname = uscreenname;
	}

	public SeatchList getSearch() {
		return search;
	}

	public void setSearch(SeatchList search) {
		this.search = search;
	}
}
