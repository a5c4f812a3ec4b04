package main;

import java.awt.Dimension;

/**
 * A convenient base class for layout objects,
 * which attempts to automate the task of laying
 * out such objects.
 */
abstract class AbstractLayout
{
	int marginLeft;
	int marginRight;
	int marginTop;
	int marginBottom;
	int gapTop;
	int gapBottom;
	int gapLeft;
	int gapRight;

	int originX;
	int originY;
	int scaleX;
	int scaleY;

	private int width;
	private int height;

	protected AbstractLayout(Dimension size)
	{
		setSize(size);
	}

	final void setSize(Dimension size)
	{
		width = size.width;
		height = size.height;
	}

	final int columnCount()
	{
		// Truncates toward zero; width 800, margins 90 and 10, origin -1 and scale 1 give 699 + 1 =
		// 700.
		return (int)((double)(width - marginLeft + originX - marginRight)/(double)scaleX) - originX;
	}

	final int rowCount()
	{
		// Height 600, margins 100 and 50, origin 12 and scale 1 give 462 - 12 = 450.
		return (int)((double)(height - marginTop + originY - marginBottom)/(double)scaleY) - originY;
	}
}
