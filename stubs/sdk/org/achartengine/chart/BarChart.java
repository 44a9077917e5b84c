// Stand-in for the achartengine chart library: a bar chart. At each x the series' bars stand side
// by side, from 0 (or the nearest Y bound) to the value.
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Paint;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public class BarChart extends XYChart {
	/** How the bars of several series share an x: DEFAULT puts them side by side. */
	public enum Type {
		DEFAULT
	}

	public BarChart(XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer, Type type) {
		super(dataset, renderer);
	}

	@Override
	protected void drawSeries(Canvas canvas, Paint paint, XYSeries series, SimpleSeriesRenderer seriesRenderer,
			int index, int count) {
		float groupWidth = (float) (plot.width() / (maxX - minX) / (1 + renderer.getBarSpacing()));
		float barWidth = groupWidth / count;
		float base = toY(Math.max(minY, Math.min(0, maxY)));
		for (int i = 0; i < series.getItemCount(); i++) {
			float left = toX(series.getX(i)) - groupWidth / 2 + index * barWidth;
			float top = toY(series.getY(i));
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(seriesRenderer.getColor());
			canvas.drawRect(left, Math.min(top, base), left + barWidth, Math.max(top, base), paint);
			if (seriesRenderer.isDisplayChartValues()) {
				text(canvas, paint, number(series.getY(i)), left + barWidth / 2, Math.min(top, base) - 2,
						renderer.getLabelsTextSize(), seriesRenderer.getColor(), Paint.Align.CENTER);
			}
		}
	}
}
