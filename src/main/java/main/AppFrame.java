package main;

import java.awt.Color;
import java.awt.Component;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.Timer;
import javax.swing.border.LineBorder;

/**
 * The window's content: a grid of cells holding the image panels. Each
 * panel covers the cells column .. column + columnSpan - 1 by
 * row .. row + rowSpan - 1, and its pixel bounds follow from the cell size.
 */
final class AppFrame extends JPanel implements ActionListener
{
	/**
	 * One colour map for each palette, by name.
	 */
	static HashMap colorMaps = new HashMap();

	static
	{
		for (Iterator i = Palette.tables.keySet().iterator(); i.hasNext(); )
		{
			final String name = (String)i.next();
			colorMaps.put(name, new ColorMap(name, 256));
		}
	}

	int columns;
	int rows;
	boolean panelPressed;

	AppFrame()
	{
		super();
		// No layout manager: doLayout places the panels on the grid.
		setLayout(null);
		setBackground(Color.BLACK);
		columns = 1;
		rows = 1;
		panelPressed = false;
		newPanel();
	}

	public static void main(String[] args)
	{
		JFrame window = new JFrame("FITS Viewer");
		AppFrame content = new AppFrame();
		window.setContentPane(content);
		window.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		window.setSize(1200, 800);
		window.setVisible(true);
		// Repainted regularly, so a P-V selection follows the cursor and its child shows each new slice.
		new Timer(100, content).start();
	}

	public final void actionPerformed(ActionEvent e)
	{
		repaint();
	}

	/**
	 * Creates a panel in the first free cell, row by row. When none is free the
	 * grid grows as a panel's own view grid does: a square grid gains a column,
	 * any other a row.
	 */
	final FitsImagePanel newPanel()
	{
		FitsImagePanel panel = new FitsImagePanel();
		Point cell = freeCell();
		if (cell == null)
		{
			if (columns == rows) columns++;
			else rows++;
			cell = freeCell();
		}
		panel.column = cell.x;
		panel.row = cell.y;
		add(panel);
		doLayout();
		return panel;
	}

	private Point freeCell()
	{
		for (int row = 0; row < rows; row++)
		{
			for (int column = 0; column < columns; column++)
			{
				if (isFree(column, row, null)) return new Point(column, row);
			}
		}
		return null;
	}

	/**
	 * A cell is free when no panel but the given one covers it.
	 */
	private boolean isFree(int column, int row, FitsImagePanel except)
	{
		final Component[] panels = getComponents();
		for (int i = 0; i < panels.length; i++)
		{
			final FitsImagePanel panel = (FitsImagePanel)panels[i];
			if (panel != except && column >= panel.column && column < panel.column + panel.columnSpan
				&& row >= panel.row && row < panel.row + panel.rowSpan) return false;
		}
		return true;
	}

	/**
	 * Removes a panel and empties its cells; the last panel stays, since
	 * nothing else could add one back.
	 */
	final void removePanel(FitsImagePanel panel)
	{
		if (getComponentCount() <= 1) return;
		// A P-V child detaches from its source, as resetViews does.
		if (panel.hasPvParent()) panel.pvParent.reset();
		remove(panel);
		doLayout();
	}

	/**
	 * Adds a column at the right, or a row at the bottom.
	 */
	final void addEmpty(boolean column)
	{
		if (column) columns++;
		else rows++;
		doLayout();
	}

	/**
	 * Removes the rightmost column, or the bottom row, that no panel covers and
	 * moves the panels beyond it in; nothing happens when none is empty or only
	 * one is left.
	 */
	final void removeEmpty(boolean column)
	{
		final Component[] panels = getComponents();
		for (int line = (column? columns:rows) - 1; line >= 0 && (column? columns:rows) > 1; line--)
		{
			boolean empty = true;
			for (int i = 0; i < panels.length; i++)
			{
				final FitsImagePanel panel = (FitsImagePanel)panels[i];
				final int start = column? panel.column:panel.row;
				if (line >= start && line < start + (column? panel.columnSpan:panel.rowSpan)) empty = false;
			}
			if (empty)
			{
				for (int i = 0; i < panels.length; i++)
				{
					final FitsImagePanel panel = (FitsImagePanel)panels[i];
					if (column && panel.column > line) panel.column--;
					if (!column && panel.row > line) panel.row--;
				}
				if (column) columns--;
				else rows--;
				doLayout();
				return;
			}
		}
	}

	/**
	 * Snaps a resized panel to the cells under its new edges when no other panel
	 * holds them, and back to its old cells when one does.
	 */
	final void snapPanel(FitsImagePanel panel)
	{
		final int cellWidth = getWidth()/columns;
		final int cellHeight = getHeight()/rows;
		final int column = Math.max(0, Math.round((float)panel.originX/cellWidth));
		final int row = Math.max(0, Math.round((float)panel.originY/cellHeight));
		final int columnSpan = Math.max(1, Math.round((float)(panel.originX + panel.width)/cellWidth) - column);
		final int rowSpan = Math.max(1, Math.round((float)(panel.originY + panel.height)/cellHeight) - row);
		boolean free = column + columnSpan <= columns && row + rowSpan <= rows;
		for (int c = column; c < column + columnSpan; c++)
		{
			for (int r = row; r < row + rowSpan; r++) free = free && isFree(c, r, panel);
		}
		if (free)
		{
			panel.column = column;
			panel.row = row;
			panel.columnSpan = columnSpan;
			panel.rowSpan = rowSpan;
		}
		doLayout();
	}

	/**
	 * Clears the resize selection of every panel.
	 */
	final void clearSelection()
	{
		final Component[] panels = getComponents();
		for (int i = 0; i < panels.length; i++)
		{
			final FitsImagePanel panel = (FitsImagePanel)panels[i];
			panel.dirty = false;
			panel.setBorder(new LineBorder(Color.black, 0));
		}
	}

	/**
	 * Places every panel on its cells; runs again whenever the window is resized.
	 */
	public final void doLayout()
	{
		final int cellWidth = getWidth()/columns;
		final int cellHeight = getHeight()/rows;
		final Component[] panels = getComponents();
		for (int i = 0; i < panels.length; i++)
		{
			final FitsImagePanel panel = (FitsImagePanel)panels[i];
			panel.originX = panel.column*cellWidth;
			panel.originY = panel.row*cellHeight;
			panel.width = panel.columnSpan*cellWidth;
			panel.height = panel.rowSpan*cellHeight;
			panel.applyBounds();
		}
		repaint();
	}
}
