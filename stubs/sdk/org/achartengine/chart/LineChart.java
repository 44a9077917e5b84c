// Stand-in for the achartengine chart library: a line chart, a polyline through each series'
// points in the order added, with a mark at each point and the area below filled if asked.
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class LineChart extends XYChart {
	private static final float MARK = 4;

	public LineChart(XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
		super(dataset, renderer);
	}

	@Override
	protected void drawSeries(Canvas canvas, Paint paint, XYSeries series, SimpleSeriesRenderer seriesRenderer,
			int index, int count) {
		int n = series.getItemCount();
		if (n == 0) {
			return;
		}
		XYSeriesRenderer xyRenderer = seriesRenderer instanceof XYSeriesRenderer ? (XYSeriesRenderer) seriesRenderer : null;
		Path line = new Path();
		for (int i = 0; i < n; i++) {
			if (i == 0) {
				line.moveTo(toX(series.getX(i)), toY(series.getY(i)));
			} else {
				line.lineTo(toX(series.getX(i)), toY(series.getY(i)));
			}
		}
		if (xyRenderer != null && xyRenderer.isFillBelowLine()) {
			Path area = new Path(line);
			area.lineTo(toX(series.getX(n - 1)), plot.bottom);
			area.lineTo(toX(series.getX(0)), plot.bottom);
			area.close();
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(xyRenderer.getFillBelowLineColor());
			canvas.drawPath(area, paint);
		}
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(2);
		paint.setColor(seriesRenderer.getColor());
		canvas.drawPath(line, paint);
		for (int i = 0; i < n; i++) {
			float x = toX(series.getX(i));
			float y = toY(series.getY(i));
			if (xyRenderer != null) {
				paint.setStyle(xyRenderer.isFillPoints() ? Paint.Style.FILL : Paint.Style.STROKE);
				paint.setColor(seriesRenderer.getColor());
				mark(canvas, paint, xyRenderer.getPointStyle(), x, y);
			}
			if (seriesRenderer.isDisplayChartValues()) {
				text(canvas, paint, number(series.getY(i)), x, y - MARK - 2, renderer.getLabelsTextSize(),
						seriesRenderer.getColor(), Paint.Align.CENTER);
			}
		}
	}

	private static void mark(Canvas canvas, Paint paint, PointStyle style, float x, float y) {
		Path path = new Path();
		switch (style) {
		case X:
			canvas.drawLine(x - MARK, y - MARK, x + MARK, y + MARK, paint);
			canvas.drawLine(x - MARK, y + MARK, x + MARK, y - MARK, paint);
			return;
		case CIRCLE:
			canvas.drawCircle(x, y, MARK, paint);
			return;
		case SQUARE:
			canvas.drawRect(x - MARK, y - MARK, x + MARK, y + MARK, paint);
			return;
		case TRIANGLE:
			path.moveTo(x, y - MARK);
			path.lineTo(x + MARK, y + MARK);
			path.lineTo(x - MARK, y + MARK);
			break;
		case DIAMOND:
			path.moveTo(x, y - MARK);
			path.lineTo(x + MARK, y);
			path.lineTo(x, y + MARK);
			path.lineTo(x - MARK, y);
			break;
		default:
			canvas.drawPoint(x, y, paint);
			return;
		}
		path.close();
		canvas.drawPath(path, paint);
	}
}
