/*
 * Holds one page of grid data: page, total and records, plus the rows. It can also carry a line
 * chart built from TableRow points, with the keys, labels and colours of the series and an
 * optional Statistics block. Fields that are not set stay null, apart from records.
 */
package com.talnoro.jqGrid;

import java.util.List;

/** Rows for a jqGrid page (page, total, records, rows), plus the series of a line chart. */
public class GridRows {
	private Long page;
	private Long total;
	/**
	 * A primitive long, so an unset count reads as 0. page and total are boxed and stay null.
	 */
	private long records;
	/**
	 * The wildcard list accepts rows of any type.
	 */
	private List<?> rows;
	/**
	 * graph holds the chart points as TableRow objects.
	 */
	private List<TableRow> graph;
	/**
	 * ykeys, labels and lineColors describe the chart series and are usually filled to the same
	 * length, one entry per series. Nothing here checks that.
	 */
	private List<String> ykeys;
	private List<String> labels;
	private List<String> lineColors;
	private Statistics statistics;
	public Long getPage() {
		return page;
	}
	public void setPage(Long page) {
		this.page = page;
	}
	public Long getTotal() {
		return total;
	}
	public void setTotal(Long total) {
		this.total = total;
	}
	public long getRecords() {
		return records;
	}
	public void setRecords(long records) {
		this.records = records;
	}
	public List<?> getRows() {
		return rows;
	}
	public void setRows(List<?> rows) {
		this.rows = rows;
	}
	public List<TableRow> getGraph() {
		return graph;
	}
	public void setGraph(List<TableRow> graph) {
		this.graph = graph;
	}
	public List<String> getYkeys() {
		return ykeys;
	}
	public void setYkeys(List<String> ykeys) {
		this.ykeys = ykeys;
	}
	public List<String> getLabels() {
		return labels;
	}
	public void setLabels(List<String> labels) {
		this.labels = labels;
	}
	public List<String> getLineColors() {
		return lineColors;
	}
	public void setLineColors(List<String> lineColors) {
		this.lineColors = lineColors;
	}
	public Statistics getStatistics() {
		return statistics;
	}
	public void setStatistics(Statistics statistics) {
		this.statistics = statistics;
	}
}
