/*
 * Builds a fresh 1200 x 800 frame per test and drives its grid only through popup items and
 * dispatched mouse events on resize handles, then checks panel cells, spans and sizes and the
 * frame's column and row counts. Panels are found by component index, which follows the order of
 * adding and closes up when one is removed.
 */
package main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Point;
import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * The window's grid of panels: adding and removing panels, empty columns and rows, and resizing.
 */
class PanelGridTest
{
	private static AppFrame frame()
	{
		AppFrame frame = new AppFrame();
		frame.setSize(1200, 800);
		// Lays the grid out without showing the window, so bounds and sizes are set before any
		// check.
		frame.doLayout();
		return frame;
	}

	private static FitsImagePanel panel(AppFrame frame, int index)
	{
		return (FitsImagePanel)frame.getComponent(index);
	}

	private static void assertCell(FitsImagePanel panel, int column, int row)
	{
		// Column and row are compared as one string so a failure shows both.
		assertEquals(column + "," + row, panel.column + "," + panel.row);
	}

	@Test
	void addingFillsTheFreeCellsRowByRowAndGrowsTheGrid()
	{
		AppFrame frame = frame();
		int[][] cells = {{1, 0}, {0, 1}, {1, 1}, {2, 0}};
		for (int i = 0; i < cells.length; i++)
		{
			Cubes.choose(panel(frame, 0), "Add View Panel");
			assertCell(panel(frame, i + 1), cells[i][0], cells[i][1]);
		}
		assertEquals(3, frame.columns);
		assertEquals(2, frame.rows);
		// Three columns and two rows of 1200 x 800 make 400 x 400 cells, and column 2 starts at x
		// = 800.
		assertEquals(new java.awt.Rectangle(800, 0, 400, 400), panel(frame, 4).getBounds());
	}

	@Test
	void removingEmptiesACellAndKeepsTheLastPanel()
	{
		AppFrame frame = frame();
		Cubes.choose(panel(frame, 0), "Add View Panel");
		Cubes.choose(panel(frame, 0), "Add View Panel");
		Cubes.choose(panel(frame, 1), "Remove View Panel");
		assertEquals(2, frame.getComponentCount());
		Cubes.choose(panel(frame, 0), "Add View Panel");
		// The freed cell (1, 0) is filled before any new cell.
		assertCell(panel(frame, 2), 1, 0);

		Cubes.choose(panel(frame, 2), "Remove View Panel");
		Cubes.choose(panel(frame, 1), "Remove View Panel");
		Cubes.choose(panel(frame, 0), "Remove View Panel");
		// Removing the only panel left leaves it in place.
		assertEquals(1, frame.getComponentCount());
	}

	@Test
	void emptyColumnsAndRowsAreAddedAndTheLastEmptyOneRemoved()
	{
		AppFrame frame = frame();
		for (int i = 0; i < 4; i++) Cubes.choose(panel(frame, 0), "Add View Panel");
		// Panels at (0,0) (1,0) (0,1) (1,1) (2,0); emptying column 1 leaves (2,0) beyond it.
		Cubes.choose(panel(frame, 1), "Remove View Panel");
		// Index 2 is now the panel at (1, 1), so column 1 empties.
		Cubes.choose(panel(frame, 2), "Remove View Panel");
		Cubes.choose(panel(frame, 0), "Add Empty Column");
		assertEquals(4, frame.columns);
		// Four columns share 1200 pixels.
		assertEquals(300, panel(frame, 0).width);

		Cubes.choose(panel(frame, 0), "Remove Empty Column");
		Cubes.choose(panel(frame, 0), "Remove Empty Column");
		assertEquals(2, frame.columns);
		// Both empty columns go, and the panel that was at (2, 0) closes up to (1, 0).
		assertCell(panel(frame, 2), 1, 0);
		Cubes.choose(panel(frame, 0), "Remove Empty Column");
		assertEquals(2, frame.columns);

		Cubes.choose(panel(frame, 0), "Add Empty Row");
		assertEquals(3, frame.rows);
		// 800 / 3 is cut to 266.
		assertEquals(266, panel(frame, 0).height);
		Cubes.choose(panel(frame, 0), "Remove Empty Row");
		Cubes.choose(panel(frame, 0), "Remove Empty Row");
		assertEquals(2, frame.rows);
	}

	/**
	 * Drags a panel's edge handle to a point of the window and lets go.
	 */
	private static void drag(FitsImagePanel panel, String edge, int x, int y)
	{
		ResizeHandle handle = null;
		for (int i = 0; i < panel.getComponentCount(); i++)
		{
			if (panel.getComponent(i) instanceof ResizeHandle && ((ResizeHandle)panel.getComponent(i)).label.equals(edge)) handle = (ResizeHandle)panel.getComponent(i);
		}
		// The target is given in window coordinates and turned into the handle's own.
		Point to = SwingUtilities.convertPoint(panel.getParent(), x, y, handle);
		Cubes.mouse(handle, MouseEvent.MOUSE_PRESSED, 0, 0, MouseEvent.BUTTON1, 1);
		Cubes.mouse(handle, MouseEvent.MOUSE_DRAGGED, to.x, to.y, MouseEvent.BUTTON1, 1);
		// Converted again in case the drag has moved the handle.
		to = SwingUtilities.convertPoint(panel.getParent(), x, y, handle);
		Cubes.mouse(handle, MouseEvent.MOUSE_RELEASED, to.x, to.y, MouseEvent.BUTTON1, 1);
	}

	@Test
	void aResizedPanelSnapsToFreeCellsOrBackAndIsMarkedUntilCleared()
	{
		AppFrame frame = frame();
		Cubes.choose(panel(frame, 0), "Add View Panel");
		Cubes.choose(panel(frame, 0), "Add View Panel");
		FitsImagePanel lower = panel(frame, 2);
		// The lower panel at (0, 1) is stretched over the free cell (1, 1) to span both 600-pixel
		// columns.
		drag(lower, "E", 1150, 600);
		assertEquals(2, lower.columnSpan);
		assertEquals(1200, lower.width);
		assertTrue(lower.dirty);

		FitsImagePanel upper = panel(frame, 0);
		// Every other cell is taken, so the upper panel snaps back to one cell.
		drag(upper, "SE", 1150, 790);
		assertEquals(1, upper.columnSpan);
		assertEquals(1, upper.rowSpan);
		assertEquals(600, upper.width);
		assertFalse(lower.dirty);

		Cubes.mouse(lower, MouseEvent.MOUSE_PRESSED, 50, 50, MouseEvent.BUTTON1, 1);
		assertFalse(upper.dirty);
	}
}
