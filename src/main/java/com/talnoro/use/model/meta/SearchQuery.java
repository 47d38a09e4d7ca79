/*
 * Maps a row of USE_SearchQuery: a name of up to 4096 characters, a group of optional filter
 * fields (location_id, batch_id, cellline, catalognumber, value, reportuser, type_id and shipping
 * ids), and start and end pairs for dates, barcodes, samples and removal, all kept as plain
 * strings. The list of SearchValue objects is transient, so it is neither saved nor loaded with
 * the row and must be filled by other code. division_id starts at 0, and the key is generated on
 * insert.
 */
package com.talnoro.use.model.meta;

import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.hibernate.annotations.Index;

@Entity @Table(name="USE_SearchQuery")
public class SearchQuery {
	@Column(name="name",columnDefinition="varchar(4096)",nullable=false)
	@Index(name="IDX_SearchQuery_name")
	private String name;
	private Long location_id;
	private String batch_id;
	private String cellline;
	/**
	 * Kept as text exactly as given, with no parsing and no check that the start comes before the
	 * end, unlike Notification, which parses its date.
	 */
	private String startdate;
	private String enddate;
	private String catalognumber;
	private String value;
	private Long reportuser;
	private String barcodestart;
	private String barcodeend;
	private String shipped_id;
	private Long shippintype;
	private Long shippinreason;
	private String samplesstart;
	private String samplesend;
	private String removalstart;
	private String removalend;
	private Long type_id;
	@Index(name="IDX_SearchQuery_division")
	private Long division_id=0L;
	@Column(name="action_id",nullable=false)
  	@Index(name="IDX_SearchQuery_action")
  	private Long action_id;
	@Column(name="action_off_id",nullable=true)
	@Index(name="IDX_SearchQuery_action_off")
    private Long action_off_id;
	@Id
    @GeneratedValue(strategy=GenerationType.IDENTITY)
	private Long searchquery_id;
	@Transient
	private List<SearchValue> searchValues;

	
	public SearchQuery() {
		super();
	}


	public String getName() {
		return name;
	}


	public void setName(String name) {
		this.name = name;
	}


	public Long getLocation_id() {
		return location_id;
	}


	public void setLocation_id(Long location_id) {
		this.location_id = location_id;
	}


	public String getBatch_id() {
		return batch_id;
	}


	public void setBatch_id(String batch_id) {
		this.batch_id = batch_id;
	}


	public String getCellline() {
		return cellline;
	}


	public void setCellline(String cellline) {
		this.cellline = cellline;
	}


	public String getStartdate() {
		return startdate;
	}


	public void setStartdate(String startdate) {
		this.startdate = startdate;
	}


	public String getEnddate() {
		return enddate;
	}


	public void setEnddate(String enddate) {
		this.enddate = enddate;
	}


	public String getCatalognumber() {
		return catalognumber;
	}


	public void setCatalognumber(String catalognumber) {
		this.catalognumber = catalognumber;
	}


	public String getValue() {
		return value;
	}


	public void setValue(String value) {
		this.value = value;
	}


	public Long getReportuser() {
		return reportuser;
	}


	public void setReportuser(Long reportuser) {
		this.reportuser = reportuser;
	}


	public String getBarcodestart() {
		return barcodestart;
	}


	public void setBarcodestart(String barcodestart) {
		this.barcodestart = barcodestart;
	}


	public String getBarcodeend() {
		return barcodeend;
	}


	public void setBarcodeend(String barcodeend) {
		this.barcodeend = barcodeend;
	}


	public String getShipped_id() {
		return shipped_id;
	}


	public void setShipped_id(String shipped_id) {
		this.shipped_id = shipped_id;
	}


	public Long getShippintype() {
		return shippintype;
	}


	public void setShippintype(Long shippintype) {
		this.shippintype = shippintype;
	}


	public Long getShippinreason() {
		return shippinreason;
	}


	public void setShippinreason(Long shippinreason) {
		this.shippinreason = shippinreason;
	}


	public String getSamplesstart() {
		return samplesstart;
	}


	public void setSamplesstart(String samplesstart) {
		this.samplesstart = samplesstart;
	}


	public String getSamplesend() {
		return samplesend;
	}


	public void setSamplesend(String samplesend) {
		this.samplesend = samplesend;
	}


	public String getRemovalstart() {
		return removalstart;
	}


	public void setRemovalstart(String removalstart) {
		this.removalstart = removalstart;
	}


	public String getRemovalend() {
		return removalend;
	}


	public void setRemovalend(String removalend) {
		this.removalend = removalend;
	}


	public Long getType_id() {
		return type_id;
	}


	public void setType_id(Long type_id) {
		this.type_id = type_id;
	}


	public Long getDivision_id() {
		return division_id;
	}


	public void setDivision_id(Long division_id) {
		this.division_id = division_id;
	}


	public Long getAction_id() {
		return action_id;
	}


	public void setAction_id(Long action_id) {
		this.action_id = action_id;
	}


	public Long getAction_off_id() {
		return action_off_id;
	}


	public void setAction_off_id(Long action_off_id) {
		this.action_off_id = action_off_id;
	}


	public Long getSearchquery_id() {
		return searchquery_id;
	}


	public void setSearchquery_id(Long searchquery_id) {
		this.searchquery_id = searchquery_id;
	}


	/**
	 * Returns the list reference itself, so a caller that adds to it changes this query's list.
	 */
	public List<SearchValue> getSearchValues() {
		return searchValues;
	}


	public void setSearchValues(List<SearchValue> searchValues) {
		this.searchValues = searchValues;
	}

	
}
