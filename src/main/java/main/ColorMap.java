package main;

import java.awt.Color;
import java.util.ArrayList;

/**
 * Creates a color map from the values
 * of the specified color palette and size.
 */
final class ColorMap
{
	Palette palette;
	ArrayList colors;
	int background; // color

	ColorMap(String palette, int colorsCount)
	{
		// The palette name is lowercased, so its case does not matter.
		this.palette = new Palette(palette.toLowerCase());

		this.palette.rangeMin = 0.0;
		this.palette.rangeMax = colorsCount;

		colors = new ArrayList(0);
		// One packed ARGB colour per integer index from 0 to colorsCount - 1, in index order.
		for (int i = 0; i < colorsCount; i++) colors.add(Integer.valueOf(this.palette.colorAt(i).getRGB()));
		background = new Color(30, 30, 60).getRGB();
	}
}
