/*
 * Holds the grid layout state for image panels: margins, origin, scales and spacing are set in the
 * constructor, and the mode string chooses between a P-V layout with its own panel and a
 * moment-map layout.
 */
package main;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Provides layout container for image panels.
 */
final class PlotLayout  extends AbstractLayout
{
	ArrayList panels;
	ImagePanel pvPanel;
	int spacingX;
	int spacingY;
	int pvGap;
	int pvPercent;
	String mode;
	boolean isNonPvMode;
	boolean showLabels;
	boolean showGrid;
	boolean showAxes;
	String layoutMode;

	PlotLayout(Dimension size, String mode)
	{
		super(size);

		// Set reasonable defaults...
		marginLeft = 90;
		marginRight = 10;
		marginTop = 100;
		marginBottom = 50;
		gapTop = 0;
		gapBottom = 0;
		gapLeft = 0;
		gapRight = 0;
		originX = -1;
		originY = 12;

		scaleX = 1;
		scaleY = 1;
		spacingX = 30;
		spacingY = 10;
		pvGap = 20;
		pvPercent = 50;

		this.mode = mode.toLowerCase();
		// Modes are compared in lower case, so "PV-x" counts as a P-V mode.
		isNonPvMode = !this.mode.startsWith("pv-");

		if (this.mode.startsWith("pv-"))
			layoutMode = "pv-horizontal";
		else
			layoutMode = "momentmap-0";

		// Initialize arrays
		panels = new ArrayList(0);

		new ImagePanel();
		new ImagePanel();

		if (this.mode.startsWith("pv-"))
		{
			pvPanel = new ImagePanel(); // for dedicated PV Map panel
		}

		// default is true
		showLabels = true;
		showGrid = true;
		showAxes = true;
	}

	/**
	 * Reports whether cell (x, y) is covered by any listed panel other than the given one; a panel
	 * at origin (1, 0) spanning 2 columns covers (1, 0) and (2, 0) but not (3, 0). An empty list
	 * gives true.
	 */
	final boolean isFree(int x, int y, ImagePanel panel)
	{
		for (Iterator i = panels.iterator(); i.hasNext(); )
		{
			ImagePanel other = (ImagePanel)i.next();
			if (!other.equals(panel))
			{
				if (x >= other.originX && x < other.originX + other.columnSpan)
				{
					if (y >= other.originY && y < other.originY + other.rowSpan) return false;
				}
			}
		}
		return true;
	}
}
