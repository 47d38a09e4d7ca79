// Stand-in for the unserved curve-fitting library (edu.scripps.fl.curves), written from its callers.
package edu.scripps.fl.curves;

import java.util.ArrayList;
import java.util.List;

/** Dose-response points of one measurement and the Hill parameters CurveFit finds for them. */
public class Curve {
	private String name;
	private List<Double> responses = new ArrayList<Double>();
	private List<Double> concentrations = new ArrayList<Double>();
	private List<Boolean> mask = new ArrayList<Boolean>();
	private Double logEC50;
	private Double yZero;
	private Double yInflection;
	private Double hillSlope;
	private String curveDescription;

	public void add(double response, double concentration) {
		responses.add(response);
		concentrations.add(concentration);
		mask.add(true);
	}

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public List<Double> getResponses() {
		return responses;
	}
	public List<Double> getConcentrations() {
		return concentrations;
	}
	public List<Boolean> getMask() {
		return mask;
	}
	public Double getLogEC50() {
		return logEC50;
	}
	public void setLogEC50(Double logEC50) {
		this.logEC50 = logEC50;
	}
	public Double getYZero() {
		return yZero;
	}
	public void setYZero(Double yZero) {
		this.yZero = yZero;
	}
	public Double getYInflection() {
		return yInflection;
	}
	public void setYInflection(Double yInflection) {
		this.yInflection = yInflection;
	}
	public Double getHillSlope() {
		return hillSlope;
	}
	public void setHillSlope(Double hillSlope) {
		this.hillSlope = hillSlope;
	}
	public String getCurveDescription() {
		return curveDescription;
	}
	public void setCurveDescription(String curveDescription) {
		this.curveDescription = curveDescription;
	}
}
