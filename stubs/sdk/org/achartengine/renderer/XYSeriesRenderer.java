// Stand-in for the achartengine chart library: how one line series is drawn (point marks, fill).
package org.achartengine.renderer;

import android.graphics.Color;

import org.achartengine.chart.PointStyle;

public class XYSeriesRenderer extends SimpleSeriesRenderer {
	private PointStyle pointStyle = PointStyle.POINT;
	private boolean fillPoints;
	private boolean fillBelowLine;
	/**
	 * Left unset, this stub's fill colour is transparent, so a fill below the line shows nothing;
	 * achartengine's default is a translucent blue.
	 */
	private int fillBelowLineColor = Color.TRANSPARENT;

	public void setPointStyle(PointStyle style) {
		pointStyle = style;
	}

	public PointStyle getPointStyle() {
		return pointStyle;
	}

	public void setFillPoints(boolean fill) {
		fillPoints = fill;
	}

	public boolean isFillPoints() {
		return fillPoints;
	}

	public void setFillBelowLine(boolean fill) {
		fillBelowLine = fill;
	}

	public boolean isFillBelowLine() {
		return fillBelowLine;
	}

	public void setFillBelowLineColor(int color) {
		fillBelowLineColor = color;
	}

	public int getFillBelowLineColor() {
		return fillBelowLineColor;
	}
}
