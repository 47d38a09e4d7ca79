// Stand-in for the unserved curve-fitting library (edu.scripps.fl.curves), written from its callers.
package edu.scripps.fl.curves;

/** The 4-parameter Hill model y = YZero + (YInflection - YZero) / (1 + 10^(HillSlope * (logEC50 - log10 x))). */
public class NCGCFitFunction {

	public double getResponse(Curve curve, double concentration) {
		return value(Math.log10(concentration), curve.getLogEC50(), curve.getYZero(), curve.getYInflection(), curve.getHillSlope());
	}

	static double fraction(double t, double logEC50, double hillSlope) {
		return 1 / (1 + Math.pow(10, hillSlope * (logEC50 - t)));
	}

	static double value(double t, double logEC50, double yZero, double yInflection, double hillSlope) {
		return yZero + (yInflection - yZero) * fraction(t, logEC50, hillSlope);
	}
}
