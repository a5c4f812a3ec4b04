package main;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

import javax.swing.SwingUtilities;

/**
 * A convenient inner class that serves as a resize
 * handle's mouse motion listener: the handle's edges
 * of its panel follow the drag.
 */
final class ResizeMotionListener extends MouseMotionAdapter
{
	private ResizeHandle handle;

	ResizeMotionListener(ResizeHandle owner)
	{
		super();
		handle = owner;
	}

	public final void mouseDragged(MouseEvent e)
	{
		final FitsImagePanel fp = (FitsImagePanel)handle.getParent();
		final Point point = SwingUtilities.convertPoint(handle, e.getPoint(), fp.getParent());
		if (handle.horizontalEdge)
		{
			if (handle.label.indexOf("E") >= 0) fp.width = point.x - fp.originX;
			else
			{
				fp.width += fp.originX - point.x;
				fp.originX = point.x;
			}
		}
		if (handle.verticalEdge)
		{
			if (handle.label.indexOf("S") >= 0) fp.height = point.y - fp.originY;
			else
			{
				fp.height += fp.originY - point.y;
				fp.originY = point.y;
			}
		}
		fp.applyBounds();
	}
}
