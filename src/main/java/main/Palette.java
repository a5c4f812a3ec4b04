package main;

import java.awt.Color;
import java.util.HashMap;

/**
 * A named colour table. Each table is given as control points per colour
 * channel (position, intensity, position, intensity, ...), with positions
 * from 0 to 1 along the table and intensities from 0 to 1; colours between
 * control points are interpolated linearly.
 */
final class Palette
{
	static final HashMap tables = new HashMap();

	static
	{
		tables.put("default", new double[][] {{0, 0, 1, 1}, {0, 0, 1, 1}, {0, 0, 1, 1}});
		tables.put("gray", new double[][] {{0, 0, 1, 1}, {0, 0, 1, 1}, {0, 0, 1, 1}});
		tables.put("bb", new double[][] {{0, 0, 0.5, 1, 1, 1}, {0, 0, 0.25, 0, 0.75, 1, 1, 1}, {0, 0, 0.5, 0, 1, 1}});
		tables.put("he", new double[][] {{0, 0, 0.33, 0.55, 0.66, 1, 1, 1}, {0, 0, 0.33, 0, 0.66, 0.55, 1, 1}, {0, 0, 0.33, 0.55, 0.66, 0, 1, 1}});
		// Eight flat steps: a repeated position is a jump to the next colour.
		tables.put("i8", new double[][] {
			{0, 0, 0.5, 0, 0.5, 1, 1, 1},
			{0, 0, 0.125, 0, 0.125, 1, 0.25, 1, 0.25, 0, 0.375, 0, 0.375, 1, 0.5, 1, 0.5, 0, 0.625, 0, 0.625, 1, 0.75, 1, 0.75, 0, 0.875, 0, 0.875, 1, 1, 1},
			{0, 0, 0.25, 0, 0.25, 1, 0.5, 1, 0.5, 0, 0.75, 0, 0.75, 1, 1, 1}});
		tables.put("cool", new double[][] {{0, 0, 0.29, 0, 0.76, 0.1, 1, 1}, {0, 0, 0.22, 0, 0.96, 1, 1, 1}, {0, 0, 0.53, 1, 1, 1}});
		tables.put("a", new double[][] {{0, 0, 0.25, 0, 0.5, 1, 1, 1}, {0, 0, 0.25, 1, 0.5, 0, 0.77, 0, 1, 1}, {0, 0, 0.125, 0, 0.5, 1, 0.64, 0.5, 0.77, 0, 1, 0}});
		tables.put("b", new double[][] {{0, 0, 0.25, 0, 0.5, 1, 1, 1}, {0, 0, 0.5, 0, 0.75, 1, 1, 1}, {0, 0, 0.25, 1, 0.5, 0, 0.75, 0, 1, 1}});
		tables.put("rainbow", new double[][] {
			{-0.5, 0, 0, 0, 0.17, 0, 0.33, 0, 0.5, 0.6, 0.67, 1, 0.83, 1, 1, 1, 1.7, 1},
			{-0.5, 0, 0, 0, 0.17, 0, 0.33, 1, 0.5, 1, 0.67, 1, 0.83, 0.6, 1, 0, 1.7, 1},
			{-0.5, 0, 0, 0.3, 0.17, 0.8, 0.33, 1, 0.5, 0.3, 0.67, 0, 0.83, 0, 1, 0, 1.7, 1}});
		// Purple, magenta, red, orange, yellow at quarters.
		tables.put("pmroy", new double[][] {{0, 0.5, 0.25, 1, 1, 1}, {0, 0, 0.5, 0, 0.75, 0.65, 1, 1}, {0, 0.5, 0.25, 1, 0.5, 0, 1, 0}});
		ramp("red", 255, 0, 0);
		ramp("orange", 255, 165, 0);
		ramp("yellow", 255, 255, 0);
		ramp("chartreuse", 127, 255, 0);
		ramp("green", 0, 255, 0);
		ramp("turquoise", 64, 224, 208);
		ramp("cyan", 0, 255, 255);
		ramp("skyblue", 135, 206, 235);
		ramp("blue", 0, 0, 255);
		ramp("violet", 238, 130, 238);
		ramp("magenta", 255, 0, 255);
		ramp("crimson", 220, 20, 60);
	}

	/**
	 * A monochromatic table from black to the given colour.
	 */
	private static void ramp(String name, int red, int green, int blue)
	{
		tables.put(name, new double[][] {{0, 0, 1, red/255.0}, {0, 0, 1, green/255.0}, {0, 0, 1, blue/255.0}});
	}

	String name;
	double rangeMin;
	double rangeMax;
	private double[][] table;

	Palette(String name)
	{
		this.name = name;
		rangeMin = 0.0;
		rangeMax = 1.0;
		table = (double[][])tables.get(name);
	}

	/**
	 * Maps rangeMin..rangeMax onto the table; values beyond either end take the end colour.
	 */
	final Color colorAt(double value)
	{
		final double position = (value - rangeMin)/(rangeMax - rangeMin);
		return new Color((float)channelAt(table[0], position), (float)channelAt(table[1], position), (float)channelAt(table[2], position));
	}

	private static double channelAt(double[] points, double position)
	{
		if (position <= points[0]) return points[1];
		for (int k = 0; k + 2 < points.length; k += 2)
		{
			if (position < points[k + 2]) return points[k + 1] + (points[k + 3] - points[k + 1])*(position - points[k])/(points[k + 2] - points[k]);
		}
		return points[points.length - 1];
	}
}
