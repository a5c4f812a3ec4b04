package main;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

/**
 * A convenient inner class that serves as our image panel's
 * mouse motion listener.
 */
final class ImageMouseMotionListener extends MouseMotionAdapter
{
	private ImagePanel panel;

	ImageMouseMotionListener(ImagePanel owner)
	{
		super();
		panel = owner;
	}

	public final void mouseMoved(MouseEvent e)
	{
		FitsImagePanel fp = (FitsImagePanel)panel.getParent();

		// Update value readout
		if (panel.image != null)
		{
			fp.showValueAt(e.getPoint(), panel);
		}

		// Show thin cursor
		if (fp.pvMode.equals("thin"))
		{
			// The cursor position follows every move, with or without an image.
			fp.cursorWorld = fp.screenToImage(e.getPoint(), panel);
			fp.cursorPoint = e.getPoint();
		}
	}

	public final void mouseDragged(MouseEvent e)
	{
		FitsImagePanel fp = (FitsImagePanel)panel.getParent();

		// Track thin cursor while the spacebar is down
		if (fp.pvMode.equals("thin") && fp.spaceDown)
		{
			// While space is held, a drag only moves the cursor, matching the press handler that
			// skips panning.
			fp.cursorWorld = fp.screenToImage(e.getPoint(), panel);
			fp.cursorPoint = e.getPoint();
			return;
		}

		if (panel.image != null)
		{
			// Set by startPan on a left press over an image.
			if (panel.dragging) // left mouse button
			{
				if (fp.session.showGrid)
				{
					fp.panAllTo(e.getPoint());
				}
				else
				{
					panel.panTo(e.getPoint());
				}
				return;
			}
			else if (panel.rightDragging)
			{
				if (fp.session.showAxes && panel != fp.session.pvPanel)
				{
					fp.rightDragAllTo(e.getPoint());
				}
				else
				{
					// Recomputes the delta from the panel centre on every motion.
					panel.rightDragTo(e.getPoint());
				}
				return;
			}
		}
		else
		{
			// Forward this event to parent window
			Component parent = panel.getParent();
			if (parent != null)
			{
				parent.dispatchEvent(e);
				return;
			}
		}
	}
}
