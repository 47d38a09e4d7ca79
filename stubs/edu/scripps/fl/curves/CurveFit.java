// Stand-in for the unserved curve-fitting library (edu.scripps.fl.curves), written from its callers.
package edu.scripps.fl.curves;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.math3.analysis.ParametricUnivariateFunction;
import org.apache.commons.math3.exception.MathIllegalStateException;
import org.apache.commons.math3.fitting.SimpleCurveFitter;
import org.apache.commons.math3.fitting.WeightedObservedPoint;
import org.apache.commons.math3.fitting.WeightedObservedPoints;

/** Fits the 4-parameter Hill model in log10(concentration) (Levenberg-Marquardt) and classifies the curve; responses are read as percent of control. */
public class CurveFit {
	private static final double ACTIVE = 20;
	private static final double HIGH_EFFICACY = 80;
	private static final double GOOD_R2 = 0.9;

	private static final ParametricUnivariateFunction HILL = new ParametricUnivariateFunction() {
		public double value(double t, double... p) {
			return NCGCFitFunction.value(t, p[0], p[1], p[2], p[3]);
		}
		public double[] gradient(double t, double... p) {
			double f = NCGCFitFunction.fraction(t, p[0], p[3]);
			double d = (p[2] - p[1]) * f * (1 - f) * Math.log(10);
			return new double[] { -d * p[3], 1 - f, f, -d * (p[0] - t) };
		}
	};

	public static void fit(Curve curve) {
		WeightedObservedPoints points = new WeightedObservedPoints();
		for (int i = 0; i < curve.getConcentrations().size(); i++) {
			double x = curve.getConcentrations().get(i);
			double y = curve.getResponses().get(i);
			boolean use = x > 0 && !Double.isInfinite(x) && !Double.isNaN(y) && !Double.isInfinite(y);
			curve.getMask().set(i, use);
			if (use)
				points.add(Math.log10(x), y);
		}
		List<WeightedObservedPoint> data = points.toList();
		if (data.size() < 4) {
			curve.setCurveDescription(singlePoint(data) ? "Single Point Active" : "Inactive");
			return;
		}
		double[] t = new double[data.size()];
		WeightedObservedPoint first = data.get(0), last = data.get(0);
		double min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
		for (int i = 0; i < t.length; i++) {
			WeightedObservedPoint point = data.get(i);
			t[i] = point.getX();
			min = Math.min(min, point.getY());
			max = Math.max(max, point.getY());
			if (point.getX() < first.getX())
				first = point;
			if (point.getX() > last.getX())
				last = point;
		}
		Arrays.sort(t);
		boolean rising = last.getY() >= first.getY();
		double[] start = { t[t.length / 2], rising ? min : max, rising ? max : min, 1 };
		double[] p;
		try {
			p = SimpleCurveFitter.create(HILL, start).withMaxIterations(2000).fit(data);
		} catch (MathIllegalStateException e) {
			curve.setCurveDescription(singlePoint(data) ? "Single Point Active" : "Inactive");
			return;
		}
		curve.setLogEC50(p[0]);
		curve.setYZero(p[1]);
		curve.setYInflection(p[2]);
		curve.setHillSlope(p[3]);

		double mean = 0, ssRes = 0, ssTot = 0;
		for (WeightedObservedPoint point : data)
			mean += point.getY() / data.size();
		for (WeightedObservedPoint point : data) {
			ssRes += Math.pow(point.getY() - HILL.value(point.getX(), p), 2);
			ssTot += Math.pow(point.getY() - mean, 2);
		}
		double r2 = ssTot == 0 ? 0 : 1 - ssRes / ssTot;
		double fLow = NCGCFitFunction.fraction(t[0], p[0], p[3]);
		double fHigh = NCGCFitFunction.fraction(t[t.length - 1], p[0], p[3]);
		double low = Math.min(fLow, fHigh), high = Math.max(fLow, fHigh);
		double amplitude = Math.abs(p[2] - p[1]);
		double observed = amplitude * (high - low);

		if (observed < ACTIVE)
			curve.setCurveDescription("Inactive");
		else if (r2 >= GOOD_R2 && low <= 0.2 && high >= 0.8)
			curve.setCurveDescription(amplitude >= HIGH_EFFICACY ? "Full Curve, >80% POC" : "Full Curve, <80% POC");
		else if (r2 >= GOOD_R2)
			curve.setCurveDescription(observed >= HIGH_EFFICACY ? "Partial Curve, >80% POC" : "Partial Curve, <80% POC");
		else if (singlePoint(data))
			curve.setCurveDescription("Single Point Active");
		else
			curve.setCurveDescription("Noisy Curve");
	}

	private static boolean singlePoint(List<WeightedObservedPoint> data) {
		if (data.size() < 2)
			return false;
		WeightedObservedPoint top = data.get(0);
		for (WeightedObservedPoint point : data)
			if (point.getX() > top.getX())
				top = point;
		double mean = 0, sd = 0;
		int n = data.size() - 1;
		for (WeightedObservedPoint point : data)
			if (point != top)
				mean += point.getY() / n;
		for (WeightedObservedPoint point : data)
			if (point != top)
				sd += Math.pow(point.getY() - mean, 2) / n;
		double deviation = Math.abs(top.getY() - mean);
		return deviation >= ACTIVE && deviation > 3 * Math.sqrt(sd);
	}
}
