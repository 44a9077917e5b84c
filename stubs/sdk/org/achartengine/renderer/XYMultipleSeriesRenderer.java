// Stand-in for the achartengine chart library: the settings of one XY chart and the renderers of
// its series. An axis bound left unset makes the chart fit that bound to the data. Pan and zoom
// settings are only kept: the host chart takes no touches.
package org.achartengine.renderer;

import android.graphics.Color;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class XYMultipleSeriesRenderer {
	private final List<SimpleSeriesRenderer> renderers = new ArrayList<SimpleSeriesRenderer>();
	// Unset bounds lie beyond any value, so any bound compared with them wins.
	private double xMin = Double.MAX_VALUE;
	private double xMax = -Double.MAX_VALUE;
	private double yMin = Double.MAX_VALUE;
	private double yMax = -Double.MAX_VALUE;
	private String chartTitle;
	private float chartTitleTextSize = 15;
	private float axisTitleTextSize = 12;
	private String xTitle;
	private String yTitle;
	/** top, left, bottom, right */
	private int[] margins = { 20, 30, 20, 20 };
	private int marginsColor = Color.TRANSPARENT;
	private double barSpacing;
	private boolean panX = true, panY = true;
	private boolean zoomX = true, zoomY = true;
	private float zoomRate = 1.5f;
	private double[] panLimits;
	private boolean showGrid, showGridX, showGridY;
	private int gridColor = Color.GRAY;
	private int xLabels = 5;
	private int yLabels = 5;
	private final Map<Double, String> xTextLabels = new TreeMap<Double, String>();
	private int xLabelsColor = Color.LTGRAY;
	private int yLabelsColor = Color.LTGRAY;
	private Paint.Align xLabelsAlign = Paint.Align.CENTER;
	private Paint.Align yLabelsAlign = Paint.Align.CENTER;
	private boolean showAxes = true;
	private int axesColor = Color.LTGRAY;
	private float labelsTextSize = 10;
	private int labelsColor = Color.LTGRAY;
	private boolean showLegend = true;
	private boolean fitLegend;

	public void addSeriesRenderer(SimpleSeriesRenderer renderer) {
		renderers.add(renderer);
	}

	public int getSeriesRendererCount() {
		return renderers.size();
	}

	public SimpleSeriesRenderer getSeriesRendererAt(int index) {
		return renderers.get(index);
	}

	public void setXAxisMin(double min) {
		xMin = min;
	}

	public double getXAxisMin() {
		return xMin;
	}

	public void setXAxisMax(double max) {
		xMax = max;
	}

	public double getXAxisMax() {
		return xMax;
	}

	public void setYAxisMin(double min) {
		yMin = min;
	}

	public double getYAxisMin() {
		return yMin;
	}

	public void setYAxisMax(double max) {
		yMax = max;
	}

	public double getYAxisMax() {
		return yMax;
	}

	public void setChartTitle(String title) {
		chartTitle = title;
	}

	public String getChartTitle() {
		return chartTitle;
	}

	public void setChartTitleTextSize(float size) {
		chartTitleTextSize = size;
	}

	public float getChartTitleTextSize() {
		return chartTitleTextSize;
	}

	public void setAxisTitleTextSize(float size) {
		axisTitleTextSize = size;
	}

	public float getAxisTitleTextSize() {
		return axisTitleTextSize;
	}

	public void setXTitle(String title) {
		xTitle = title;
	}

	public String getXTitle() {
		return xTitle;
	}

	public void setYTitle(String title) {
		yTitle = title;
	}

	public String getYTitle() {
		return yTitle;
	}

	public void setMargins(int[] margins) {
		this.margins = margins;
	}

	public int[] getMargins() {
		return margins;
	}

	public void setMarginsColor(int color) {
		marginsColor = color;
	}

	public int getMarginsColor() {
		return marginsColor;
	}

	/** The gap between bar groups, as a share of a group's width. */
	public void setBarSpacing(double spacing) {
		barSpacing = spacing;
	}

	public double getBarSpacing() {
		return barSpacing;
	}

	public void setPanEnabled(boolean x, boolean y) {
		panX = x;
		panY = y;
	}

	public void setZoomEnabled(boolean x, boolean y) {
		zoomX = x;
		zoomY = y;
	}

	public void setZoomRate(float rate) {
		zoomRate = rate;
	}

	public void setPanLimits(double[] limits) {
		panLimits = limits;
	}

	/** Grid lines at the labels of both axes. */
	public void setShowGrid(boolean show) {
		showGrid = show;
	}

	/** Grid lines at the X labels. */
	public void setShowGridX(boolean show) {
		showGridX = show;
	}

	public boolean isShowGridX() {
		return showGrid || showGridX;
	}

	/** Grid lines at the Y labels. */
	public void setShowGridY(boolean show) {
		showGridY = show;
	}

	public boolean isShowGridY() {
		return showGrid || showGridY;
	}

	public void setGridColor(int color) {
		gridColor = color;
	}

	public int getGridColor() {
		return gridColor;
	}

	/** How many numeric X labels to draw; text labels are drawn either way. */
	public void setXLabels(int count) {
		xLabels = count;
	}

	public int getXLabels() {
		return xLabels;
	}

	public void setYLabels(int count) {
		yLabels = count;
	}

	public int getYLabels() {
		return yLabels;
	}

	public void addXTextLabel(double x, String text) {
		xTextLabels.put(x, text);
	}

	public void clearXTextLabels() {
		xTextLabels.clear();
	}

	public Map<Double, String> getXTextLabels() {
		return xTextLabels;
	}

	public void setXLabelsColor(int color) {
		xLabelsColor = color;
	}

	public int getXLabelsColor() {
		return xLabelsColor;
	}

	/** One Y scale here, so scale is not used. */
	public void setYLabelsColor(int scale, int color) {
		yLabelsColor = color;
	}

	public int getYLabelsColor() {
		return yLabelsColor;
	}

	public void setXLabelsAlign(Paint.Align align) {
		xLabelsAlign = align;
	}

	public Paint.Align getXLabelsAlign() {
		return xLabelsAlign;
	}

	public void setYLabelsAlign(Paint.Align align) {
		yLabelsAlign = align;
	}

	public Paint.Align getYLabelsAlign() {
		return yLabelsAlign;
	}

	public void setShowAxes(boolean show) {
		showAxes = show;
	}

	public boolean isShowAxes() {
		return showAxes;
	}

	public void setAxesColor(int color) {
		axesColor = color;
	}

	public int getAxesColor() {
		return axesColor;
	}

	public void setLabelsTextSize(float size) {
		labelsTextSize = size;
	}

	public float getLabelsTextSize() {
		return labelsTextSize;
	}

	/** The colour of the titles of the axes. */
	public void setLabelsColor(int color) {
		labelsColor = color;
	}

	public int getLabelsColor() {
		return labelsColor;
	}

	public void setShowLegend(boolean show) {
		showLegend = show;
	}

	public boolean isShowLegend() {
		return showLegend;
	}

	/** Kept only: the legend is always one row of the series titles. */
	public void setFitLegend(boolean fit) {
		fitLegend = fit;
	}
}
