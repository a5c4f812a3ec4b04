package main;

import java.awt.Color;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.border.LineBorder;

/**
 * A convenient inner class that serves as a resize
 * handle's mouse listener: a press selects the panel,
 * a release snaps it to the grid.
 */
final class ResizeMouseListener extends MouseAdapter
{
	private ResizeHandle handle;

	ResizeMouseListener(ResizeHandle owner)
	{
		super();
		handle = owner;
	}

	public final void mousePressed(MouseEvent e)
	{
		final FitsImagePanel fp = (FitsImagePanel)handle.getParent();
		((AppFrame)fp.getParent()).clearSelection();
		fp.dirty = true;
		fp.setBorder(new LineBorder(Color.ORANGE, 2));
	}

	public final void mouseReleased(MouseEvent e)
	{
		final FitsImagePanel fp = (FitsImagePanel)handle.getParent();
		((AppFrame)fp.getParent()).snapPanel(fp);
	}
}
