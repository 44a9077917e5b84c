// Stand-in for the achartengine chart library: the view that shows one chart over its whole size.
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

import org.achartengine.chart.XYChart;

public class GraphicalView extends View {
	private final XYChart chart;

	GraphicalView(Context context, XYChart chart) {
		super(context);
		this.chart = chart;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		chart.draw(canvas, getWidth(), getHeight());
	}

	/** Draws again with the data and settings as they are now; any thread. */
	public void repaint() {
		postInvalidate();
	}
}
