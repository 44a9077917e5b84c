// Stand-in for the achartengine chart library: draws what line and bar charts share, plainly with
// Canvas: margins, title, grid, axis labels and titles, axes and legend; the series are drawn by
// the subclass, clipped to the plot area and scaled to the renderer's axis ranges.
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import java.util.Map;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public abstract class XYChart {
	protected final XYMultipleSeriesDataset dataset;
	protected final XYMultipleSeriesRenderer renderer;
	protected final RectF plot = new RectF();
	protected double minX, maxX, minY, maxY;

	protected XYChart(XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
		this.dataset = dataset;
		this.renderer = renderer;
	}

	/**
	 * A null dataset or renderer reaches this point only through this stub's ChartFactory, which
	 * checks nothing; achartengine's ChartFactory throws IllegalArgumentException for a null
	 * dataset or renderer, and also when their series counts differ.
	 */
	public void draw(Canvas canvas, int width, int height) {
		// The app hands over null when its settings do not fit together: nothing to draw then.
		if (dataset == null || renderer == null) {
			return;
		}
		XYSeries[] series = dataset.getSeries();
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		float labelSize = renderer.getLabelsTextSize();
		int[] m = renderer.getMargins();
		float legend = renderer.isShowLegend() ? labelSize * 2 : 0;
		plot.set(m[1], m[0], width - m[3], height - m[2] - legend);
		fitRanges(series);

		paint.setColor(renderer.getMarginsColor());
		canvas.drawRect(0, 0, width, plot.top, paint);
		canvas.drawRect(0, plot.bottom, width, height, paint);
		canvas.drawRect(0, plot.top, plot.left, plot.bottom, paint);
		canvas.drawRect(plot.right, plot.top, width, plot.bottom, paint);

		if (renderer.getChartTitle() != null) {
			text(canvas, paint, renderer.getChartTitle(), width / 2f, renderer.getChartTitleTextSize(),
					renderer.getChartTitleTextSize(), renderer.getLabelsColor(), Paint.Align.CENTER);
		}
		float xLabelY = plot.bottom + labelSize + 2;
		for (Map.Entry<Double, String> label : renderer.getXTextLabels().entrySet()) {
			xLabel(canvas, paint, label.getKey(), label.getValue(), xLabelY);
		}
		for (int i = 0; i <= renderer.getXLabels() && renderer.getXLabels() > 0; i++) {
			double x = minX + i * (maxX - minX) / renderer.getXLabels();
			xLabel(canvas, paint, x, number(x), xLabelY);
		}
		Paint.Align yAlign = renderer.getYLabelsAlign();
		float yLabelX = yAlign == Paint.Align.LEFT ? 2 : yAlign == Paint.Align.RIGHT ? plot.left - 4 : plot.left / 2;
		for (int i = 0; i <= renderer.getYLabels() && renderer.getYLabels() > 0; i++) {
			double y = minY + i * (maxY - minY) / renderer.getYLabels();
			float py = toY(y);
			if (renderer.isShowGridY()) {
				line(canvas, paint, plot.left, py, plot.right, py, renderer.getGridColor());
			}
			text(canvas, paint, number(y), yLabelX, py + labelSize / 3, labelSize, renderer.getYLabelsColor(), yAlign);
		}
		float titleSize = renderer.getAxisTitleTextSize();
		if (renderer.getXTitle() != null) {
			text(canvas, paint, renderer.getXTitle(), plot.centerX(), xLabelY + titleSize + 2, titleSize,
					renderer.getLabelsColor(), Paint.Align.CENTER);
		}
		if (renderer.getYTitle() != null) {
			canvas.save();
			canvas.rotate(-90, titleSize, plot.centerY());
			text(canvas, paint, renderer.getYTitle(), titleSize, plot.centerY(), titleSize,
					renderer.getLabelsColor(), Paint.Align.CENTER);
			canvas.restore();
		}

		canvas.save();
		canvas.clipRect(plot);
		for (int i = 0; i < series.length && renderer.getSeriesRendererCount() > 0; i++) {
			// More series than renderers reuse the last renderer.
			int r = Math.min(i, renderer.getSeriesRendererCount() - 1);
			// Because achartengine's ChartFactory throws when the series and renderer counts
			// differ, only this stub reuses the last renderer here and drops legend entries past
			// the renderer count.
			drawSeries(canvas, paint, series[i], renderer.getSeriesRendererAt(r), i, series.length);
		}
		canvas.restore();

		if (renderer.isShowAxes()) {
			line(canvas, paint, plot.left, plot.top, plot.left, plot.bottom, renderer.getAxesColor());
			line(canvas, paint, plot.left, plot.bottom, plot.right, plot.bottom, renderer.getAxesColor());
		}
		if (legend > 0) {
			float x = plot.left;
			float y = height - legend / 2;
			for (int i = 0; i < series.length && i < renderer.getSeriesRendererCount(); i++) {
				paint.setColor(renderer.getSeriesRendererAt(i).getColor());
				canvas.drawRect(x, y - labelSize / 2, x + labelSize, y + labelSize / 2, paint);
				text(canvas, paint, series[i].getTitle(), x + labelSize * 1.5f, y + labelSize / 3, labelSize,
						renderer.getLabelsColor(), Paint.Align.LEFT);
				x += labelSize * 3 + paint.measureText(series[i].getTitle());
			}
		}
	}

	/** Draws one series; index of count series. */
	protected abstract void drawSeries(Canvas canvas, Paint paint, XYSeries series, SimpleSeriesRenderer seriesRenderer,
			int index, int count);

	/** Unset bounds fit the data; an empty range widens to one unit. */
	private void fitRanges(XYSeries[] series) {
		double dataMinX = Double.MAX_VALUE, dataMaxX = -Double.MAX_VALUE;
		double dataMinY = Double.MAX_VALUE, dataMaxY = -Double.MAX_VALUE;
		for (XYSeries s : series) {
			for (int i = 0; i < s.getItemCount(); i++) {
				dataMinX = Math.min(dataMinX, s.getX(i));
				dataMaxX = Math.max(dataMaxX, s.getX(i));
				dataMinY = Math.min(dataMinY, s.getY(i));
				dataMaxY = Math.max(dataMaxY, s.getY(i));
			}
		}
		minX = pick(renderer.getXAxisMin(), Double.MAX_VALUE, dataMinX, 0);
		maxX = pick(renderer.getXAxisMax(), -Double.MAX_VALUE, dataMaxX, minX + 1);
		minY = pick(renderer.getYAxisMin(), Double.MAX_VALUE, dataMinY, 0);
		maxY = pick(renderer.getYAxisMax(), -Double.MAX_VALUE, dataMaxY, minY + 1);
		if (maxX <= minX) {
			maxX = minX + 1;
		}
		if (maxY <= minY) {
			maxY = minY + 1;
		}
	}

	private static double pick(double set, double unset, double data, double none) {
		return set != unset ? set : data != unset ? data : none;
	}

	protected float toX(double x) {
		return (float) (plot.left + (x - minX) / (maxX - minX) * plot.width());
	}

	protected float toY(double y) {
		return (float) (plot.bottom - (y - minY) / (maxY - minY) * plot.height());
	}

	private void xLabel(Canvas canvas, Paint paint, double x, String label, float y) {
		if (x < minX || x > maxX) {
			return;
		}
		float px = toX(x);
		if (renderer.isShowGridX()) {
			line(canvas, paint, px, plot.top, px, plot.bottom, renderer.getGridColor());
		}
		text(canvas, paint, label, px, y, renderer.getLabelsTextSize(), renderer.getXLabelsColor(),
				renderer.getXLabelsAlign());
	}

	protected static void line(Canvas canvas, Paint paint, float x1, float y1, float x2, float y2, int color) {
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(1);
		paint.setColor(color);
		canvas.drawLine(x1, y1, x2, y2, paint);
		paint.setStyle(Paint.Style.FILL);
	}

	protected static void text(Canvas canvas, Paint paint, String text, float x, float y, float size, int color,
			Paint.Align align) {
		paint.setStyle(Paint.Style.FILL);
		paint.setTextSize(size);
		paint.setColor(color);
		paint.setTextAlign(align);
		canvas.drawText(text, x, y, paint);
	}

	/** 3 for 3.0, 2.5 for 2.5. */
	protected static String number(double value) {
		return value == Math.rint(value) ? String.valueOf((long) value) : String.valueOf(Math.round(value * 100) / 100.0);
	}
}
