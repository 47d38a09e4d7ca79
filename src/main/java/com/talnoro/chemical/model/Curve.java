package com.talnoro.chemical.model;

import java.math.BigDecimal;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.annotations.Index;

/**
 * The class holding the formatted data points of measurements so that calculation curve
 * can be done.
 * Note that x and y are not required and default to null.
 *
 */
@Entity
@Table(name = "USE_Curve")
public class Curve {
	/**
	 * numeric(38, 18) keeps 18 digits after the point and 20 before it. For example,
	 * 12345678901234567890.5 fits, but a 21-digit whole part does not.
	 */
	@Column(columnDefinition = "numeric(38, 18)")
	private BigDecimal x = null;
	@Column(columnDefinition = "numeric(38, 18)")
	private BigDecimal y = null;
	/**
	 * Every point must belong to a measurement, while x and y may stay null.
	 */
	@Column(name = "measurement_id", nullable = false)
	@Index(name = "IDX_Curve_measurement")
	private Long measurement_id;
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long curve_id;
	
	public BigDecimal getX() {
		return x;
	}
	public void setX(BigDecimal x) {
		this.x = x;
	}
	public BigDecimal getY() {
		return y;
	}
	public void setY(BigDecimal y) {
		this.y = y;
	}
	public Long getMeasurement_id() {
		return measurement_id;
	}
	public void setMeasurement_id(Long measurement_id) {
		this.measurement_id = measurement_id;
	}
	public Long getCurve_id() {
		return curve_id;
	}
	public void setCurve_id(Long curve_id) {
		this.curve_id = curve_id;
	}

}
