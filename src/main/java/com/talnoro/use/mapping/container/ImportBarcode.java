package com.talnoro.use.mapping.container;

/** A barcode at a zero-based row and column of a box, with the sample id it resolves to. */
public class ImportBarcode {
	private int row;
	private int col;
	private String barcode;
	private Long sample_id;

	public int getRow() {
		return row;
	}
	public void setRow(int row) {
		this.row = row;
	}
	public int getCol() {
		return col;
	}
	public void setCol(int col) {
		this.col = col;
	}
	public String getBarcode() {
		return barcode;
	}
	public void setBarcode(String barcode) {
		this.barcode = barcode;
	}
	public Long getSample_id() {
		return sample_id;
	}
	public void setSample_id(Long sample_id) {
		this.sample_id = sample_id;
	}
}
