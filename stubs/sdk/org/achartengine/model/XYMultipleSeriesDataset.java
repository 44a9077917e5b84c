// Stand-in for the achartengine chart library: the series of one chart, in order.
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

public class XYMultipleSeriesDataset {
	private final List<XYSeries> series = new ArrayList<XYSeries>();

	public synchronized void addSeries(XYSeries s) {
		series.add(s);
	}

	public synchronized void removeSeries(int index) {
		series.remove(index);
	}

	public synchronized void removeSeries(XYSeries s) {
		series.remove(s);
	}

	public synchronized XYSeries getSeriesAt(int index) {
		return series.get(index);
	}

	public synchronized XYSeries[] getSeries() {
		return series.toArray(new XYSeries[0]);
	}
}
