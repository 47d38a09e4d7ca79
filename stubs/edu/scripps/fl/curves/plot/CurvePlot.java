// Stand-in for the unserved curve-fitting library (edu.scripps.fl.curves), written from its callers.
package edu.scripps.fl.curves.plot;

import java.awt.Color;
import java.awt.Paint;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.LogAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.labels.XYSeriesLabelGenerator;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

import edu.scripps.fl.curves.Curve;
import edu.scripps.fl.curves.NCGCFitFunction;

/** Draws dose-response points on a log concentration axis with their fitted Hill lines, as a PNG. */
public class CurvePlot {
	private int width;
	private int height;
	private XYSeriesCollection points = new XYSeriesCollection();
	private XYSeriesCollection lines = new XYSeriesCollection();
	private List<String> labels = new ArrayList<String>();

	public void addCurveAllPoints(Curve curve, NCGCFitFunction function, String label) {
		int index = labels.size();
		labels.add(label);
		XYSeries dots = new XYSeries(index, false);
		XYSeries line = new XYSeries(index, false);
		double min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
		for (int i = 0; i < curve.getConcentrations().size(); i++) {
			if (!curve.getMask().get(i))
				continue;
			double x = curve.getConcentrations().get(i);
			dots.add(x, curve.getResponses().get(i));
			min = Math.min(min, Math.log10(x));
			max = Math.max(max, Math.log10(x));
		}
		if (curve.getHillSlope() != null)
			for (int i = 0; i <= 100; i++) {
				double x = Math.pow(10, min + (max - min) * i / 100);
				line.add(x, function.getResponse(curve, x));
			}
		points.addSeries(dots);
		lines.addSeries(line);
	}

	public void write(OutputStream os) throws IOException {
		LogAxis concentration = new LogAxis("Concentration");
		NumberAxis response = new NumberAxis("Response");
		response.setAutoRangeIncludesZero(false);
		XYLineAndShapeRenderer dots = new XYLineAndShapeRenderer(false, true);
		XYLineAndShapeRenderer line = new XYLineAndShapeRenderer(true, false);
		line.setBaseSeriesVisibleInLegend(false);
		dots.setLegendItemLabelGenerator(new XYSeriesLabelGenerator() {
			public String generateLabel(XYDataset dataset, int series) {
				return labels.get(series);
			}
		});
		XYPlot plot = new XYPlot(points, concentration, response, dots);
		plot.setDataset(1, lines);
		plot.setRenderer(1, line);
		for (int i = 0; i < labels.size(); i++) {
			Paint paint = plot.getDrawingSupplier().getNextPaint();
			dots.setSeriesPaint(i, paint);
			line.setSeriesPaint(i, paint);
		}
		plot.setBackgroundPaint(Color.WHITE);
		plot.setDomainGridlinePaint(Color.LIGHT_GRAY);
		plot.setRangeGridlinePaint(Color.LIGHT_GRAY);
		ChartUtilities.writeChartAsPNG(os, new JFreeChart(null, JFreeChart.DEFAULT_TITLE_FONT, plot, true), width, height);
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public void setHeight(int height) {
		this.height = height;
	}
}
