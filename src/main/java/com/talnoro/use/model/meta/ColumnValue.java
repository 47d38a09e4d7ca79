/*
 * Stores one cell value for a column style as text, plus a typed copy in a separate indexed column
 * when the text parses as its type. setByFormat saves the text and then, for non-empty input,
 * parses it by type code into numerical, moment or scientific. get reads the value back by the
 * same code, preferring the typed copy and falling back to the text.
 */
package com.talnoro.use.model.meta;

import com.talnoro.base.Constants;
import com.talnoro.base.Util;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.hibernate.annotations.Index;

@Entity
@Table(name = "USE_ColumnValue")
public class ColumnValue {
	
	/**
	 * These are the type codes passed as i. STRING and CURRENCY get no typed field, so their data
	 * lives only in value.
	 */
	@Transient
	public static final Long STRING = 1l, INTEGER = 2l, DATE = 3l, DECIMAL = 4l, CURRENCY = 5l, DATETIME = 6l;
	
	@Column(name="value", nullable=false)
	@Index(name = "IDX_ColumnValue_value")
	private String value;
	
	// integer
	@Column(name="numerical", nullable=true)
	@Index(name = "IDX_ColumnValue_numerical")
	private Long numerical;
	
	// date + datetime
	@Column(name="moment", nullable=true)
	@Index(name = "IDX_ColumnValue_moment")
	private Date moment;
	
	// decimal
	@Column(name="scientific", nullable=true)
	@Index(name = "IDX_ColumnValue_scientific")
	private Double scientific;
	
	@Column(name="columnstyle_id", nullable=false)
	@Index(name = "IDX_ColumnValue_columnstyle")
	private Long columnstyle_id;
	
	@Id @GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long columnvalue_id;

	public String getValue() {
		return value;
	}

	/**
	 * The text goes through Util.setStringLength with the basic varchar length, so the stored text
	 * may differ from the argument; setByFormat parses its original s, not this stored text.
	 */
	public void setValue(String value) {
		this.value = Util.setStringLength(value, Constants.BASIC_VARCHAR_LENGTH);
	}

	private Long getNumerical() {
		return numerical;
	}

	private void setNumerical(Long numerical) {
		this.numerical = numerical;
	}

	private String getMoment() {
		return Util.setSimpleDateFormat(moment);
	}

	private void setMoment(Date moment) {
		this.moment = moment;
	}

	private String getScientific() {
		return new DecimalFormat(Constants.DECIMAL_FORMAT).format(scientific);
	}

	private void setScientific(Double scientific) {
		this.scientific = scientific;
	}

	public Long getColumnstyle_id() {
		return columnstyle_id;
	}

	public void setColumnstyle_id(Long columnstyle_id) {
		this.columnstyle_id = columnstyle_id;
	}

	public Long getColumnvalue_id() {
		return columnvalue_id;
	}

	public void setColumnvalue_id(Long columnvalue_id) {
		this.columnvalue_id = columnvalue_id;
	}
	
	/**
	 * s must not be null, since s.equals runs on it. For example, setByFormat(INTEGER, "42") sets
	 * numerical to 42. With "4x", Long.valueOf throws, the message is printed and numerical stays
	 * null, so get(INTEGER) returns the stored text.
	 */
	public void setByFormat(Long i, String s) {
		this.setValue(s);
		
		if (!s.equals("")) {
			// A parse failure, or a null i once this branch is entered, throws inside this try and
			// is caught below, so only the typed field is left unset.
			try {
				if (i.equals(ColumnValue.INTEGER)) {
					this.setNumerical(Long.valueOf(s));
				} else if (i.equals(ColumnValue.DATE)) {
					this.setMoment(new SimpleDateFormat(Constants.DATE_FORMAT).parse(s));
				} else if (i.equals(ColumnValue.DECIMAL)) {
					this.setScientific(Double.parseDouble(s));
				} else if (i.equals(ColumnValue.DATETIME)) {
					// DATETIME shares moment with DATE, but get has no DATETIME branch, so
					// get(DATETIME) returns the stored text.
					this.setMoment(new SimpleDateFormat(Constants.DATETIME_FORMAT).parse(s));
				}
			} catch (Exception e) {
				// could not format so set value and be done
				System.out.println(e.getMessage());
			}
		}
	}
	
	/**
	 * i is the column's type code, as given to setByFormat. Empty text returns "" before any typed
	 * field is read, because those fields stay null for empty input; text that did not parse as
	 * its type is returned as stored.
	 */
	public String get(Long i) {
		if (this.value.equals("")) {
			return "";
		}
		
		if (i.equals(ColumnValue.STRING)) {
			return this.value;
		} else if (i.equals(ColumnValue.INTEGER) && this.numerical != null) {
			return this.numerical.toString();
		} else if (i.equals(ColumnValue.DATE) && this.moment != null) {
			return new SimpleDateFormat(Constants.DATE_FORMAT).format(this.moment);
		} else if (i.equals(ColumnValue.DECIMAL) && this.scientific != null) {
			return new DecimalFormat(Constants.DECIMAL_FORMAT).format(this.scientific);
		} else {
			return this.value;
		}
	}
}
