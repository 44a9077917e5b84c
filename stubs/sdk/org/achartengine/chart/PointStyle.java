// Stand-in for the achartengine chart library: the mark drawn at each point of a line.
package org.achartengine.chart;

public enum PointStyle {
	X, CIRCLE, TRIANGLE, SQUARE, DIAMOND, POINT
}
