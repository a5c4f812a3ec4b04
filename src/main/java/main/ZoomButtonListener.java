/*
 * Handles clicks on a panel's + and - buttons: each click clears the frame's selection, then zooms
 * in or out by a factor of 2, on every view through the parent or on this panel alone.
 */
package main;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * A convenient inner class to serve as the image
 * panel's zoom in/out button's mouse listener
 */
final class ZoomButtonListener extends MouseAdapter
{
	private ImagePanel panel;

	ZoomButtonListener(ImagePanel owner)
	{
		super();
		panel = owner;
	}

	public final void mouseEntered(MouseEvent e)
	{
    }

	public final void mouseExited(MouseEvent e)
	{
    }

	public final void mouseClicked(MouseEvent e)
	{
		final FitsImagePanel fp = (FitsImagePanel)panel.getParent();
		final AppFrame frame = (AppFrame)fp.getParent();
		frame.clearSelection();
		if (e.getSource() == panel.zoomInButton)
		{
			// The showLabels setting decides whether the zoom reaches all views.
			if (fp.session.showLabels)
			{
				fp.zoomAllBy(2.0, true);
			}
			else
			{
				panel.zoomBy(2.0, true);
			}
		}
		else if (e.getSource() == panel.zoomOutButton)
		{
			if (fp.session.showLabels)
			{
				fp.zoomAllBy(2.0, false);
			}
			else
			{
				panel.zoomBy(2.0, false);
			}
		}
    }
}
