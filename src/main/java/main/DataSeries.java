package main;

import java.util.ArrayList;

/**
 * Holds lists of x,y coordinates.
 * Initially empty.
 */
final class DataSeries
{
	ArrayList xs;
	ArrayList ys;

	DataSeries(Palette palette)
	{
		xs = new ArrayList(0);
		ys = new ArrayList(0);
	}

	/**
	 * Adds to both lists together so xs and ys keep the same length.
	 */
	final void addPoint(double x, double y)
	{
		xs.add(Double.valueOf(x));
		ys.add(Double.valueOf(y));
	}
}
