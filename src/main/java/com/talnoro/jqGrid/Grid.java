/*
 * Collects the jqGrid options for one grid. Data can come from a URL in JSON, read through the
 * JsonReader, or from rows set directly in data. colNames and colModel describe the columns, and
 * the other fields tune paging, sizing, sorting and selection. Unset boxed fields stay null, while
 * the primitive flags default to false, apart from pgbuttons.
 */
package com.talnoro.jqGrid;

import java.util.List;

/** jqGrid options of one grid. */
public class Grid {
	private String url;
	/**
	 * Defaults to "json", so rows are loaded from url unless the type is changed.
	 */
	private String datatype = "json";
	/**
	 * Rows given inline. The wildcard type accepts a list of any row type.
	 */
	private List<?> data;
	private String pager;
	/**
	 * jqGrid pairs colNames with colModel by position, so the two lists must be the same length
	 * and in the same order.
	 */
	private List<String> colNames;
	private List<ColModel> colModel;
	private String sortname;
	private String caption;
	/**
	 * Null until set. Assign a JsonReader when the rows come in the rootElement layout it
	 * describes.
	 */
	private JsonReader jsonReader;
	private String editurl;
	/**
	 * height is a String, while width is a Long.
	 */
	private String height;
	private Long width;
	private Long rowNum;
	private Long scroll;
	/**
	 * A boxed Boolean, so it can stay null and be left unset, unlike the primitive flags below.
	 */
	private Boolean loadonce;
	private String pgtext;
	/**
	 * Starts as true, so the pager shows its page buttons unless they are turned off.
	 */
	private boolean pgbuttons = true;
	/**
	 * multiselect and multiboxonly start as false.
	 */
	private boolean multiselect;
	private boolean multiboxonly;
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	public String getDatatype() {
		return datatype;
	}
	public void setDatatype(String datatype) {
		this.datatype = datatype;
	}
	public List<?> getData() {
		return data;
	}
	public void setData(List<?> data) {
		this.data = data;
	}
	public String getPager() {
		return pager;
	}
	public void setPager(String pager) {
		this.pager = pager;
	}
	public List<String> getColNames() {
		return colNames;
	}
	public void setColNames(List<String> colNames) {
		this.colNames = colNames;
	}
	public List<ColModel> getColModel() {
		return colModel;
	}
	public void setColModel(List<ColModel> colModel) {
		this.colModel = colModel;
	}
	public String getSortname() {
		return sortname;
	}
	public void setSortname(String sortname) {
		this.sortname = sortname;
	}
	public String getCaption() {
		return caption;
	}
	public void setCaption(String caption) {
		this.caption = caption;
	}
	public JsonReader getJsonReader() {
		return jsonReader;
	}
	public void setJsonReader(JsonReader jsonReader) {
		this.jsonReader = jsonReader;
	}
	public String getEditurl() {
		return editurl;
	}
	public void setEditurl(String editurl) {
		this.editurl = editurl;
	}
	public String getHeight() {
		return height;
	}
	public void setHeight(String height) {
		this.height = height;
	}
	public Long getWidth() {
		return width;
	}
	public void setWidth(Long width) {
		this.width = width;
	}
	public Long getRowNum() {
		return rowNum;
	}
	public void setRowNum(Long rowNum) {
		this.rowNum = rowNum;
	}
	public Long getScroll() {
		return scroll;
	}
	public void setScroll(Long scroll) {
		this.scroll = scroll;
	}
	public Boolean getLoadonce() {
		return loadonce;
	}
	public void setLoadonce(Boolean loadonce) {
		this.loadonce = loadonce;
	}
	public String getPgtext() {
		return pgtext;
	}
	public void setPgtext(String pgtext) {
		this.pgtext = pgtext;
	}
	public boolean isPgbuttons() {
		return pgbuttons;
	}
	public void setPgbuttons(boolean pgbuttons) {
		this.pgbuttons = pgbuttons;
	}
	public boolean isMultiselect() {
		return multiselect;
	}
	public void setMultiselect(boolean multiselect) {
		this.multiselect = multiselect;
	}
	public boolean isMultiboxonly() {
		return multiboxonly;
	}
	public void setMultiboxonly(boolean multiboxonly) {
		this.multiboxonly = multiboxonly;
	}
}
