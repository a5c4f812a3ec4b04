package main;

import java.awt.Color;
import java.awt.Component;
import java.awt.Toolkit;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;
import javax.swing.border.LineBorder;

/**
 * A convenient inner class that serves as our image panel's mouse listener.
 */
final class ImageMouseListener extends MouseAdapter
{
	private ImagePanel panel;

	ImageMouseListener(ImagePanel owner)
	{
		super();
		panel = owner;
	}

	public final void mouseEntered(MouseEvent e)
	{
		// Posted through the system queue, so the focus event arrives after this handler returns.
		if (((FitsImagePanel)panel.getParent()).spaceSelectEnabled)
		{
			FocusEvent fe = new FocusEvent(panel, FocusEvent.FOCUS_GAINED);
			Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(fe);
		}
		// Entering over a zoom button is not treated as entering the image.
		if (!panel.isOverButtons())
		{
			if (panel.image != null) panel.showButtons();
			// Forward this event to parent window
			Component parent = panel.getParent();
			if (parent != null)
			{
				parent.dispatchEvent(e);
			}
		}
    }

	public final void mouseExited(MouseEvent e)
	{
		// Moving onto a zoom button counts as an exit but keeps the buttons shown.
		try
		{
			if (!panel.isOverButtons())
			{
				panel.hideButtons();
				panel.setBorder(new LineBorder(Color.black, 0));
				if (((FitsImagePanel)panel.getParent()).spaceSelectEnabled)
				{
					FocusEvent fe = new FocusEvent(panel, FocusEvent.FOCUS_LOST);
					Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(fe);
				}
			}
		}
		catch (Exception ex)
		{
			// Ignore here
			panel.hideButtons();
			// Any failure falls back to the full exit handling.
			panel.setBorder(new LineBorder(Color.black, 0));
			if (((FitsImagePanel)panel.getParent()).spaceSelectEnabled)
			{
				FocusEvent fe = new FocusEvent(panel, FocusEvent.FOCUS_LOST);
				Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(fe);
			}
		}
    }

	public final void mousePressed(MouseEvent e)
	{
		final FitsImagePanel fp = (FitsImagePanel)panel.getParent();
		// The panel must sit in a FitsImagePanel inside an AppFrame, otherwise these casts throw.
		final AppFrame frame = (AppFrame)fp.getParent();
		frame.clearSelection();

		// Save this click point if the spacebar flag is down
		if (fp.spaceSelectEnabled && fp.spaceDown)
		{
			// With space held, a press only records a point; panning and forwarding are skipped.
			fp.addClickPoint(e.getPoint(), fp.indexOfView(panel));
			fp.cursorWorld = fp.screenToImage(e.getPoint(), panel);
			fp.cursorPoint = e.getPoint();
			fp.updatePvFlags();
			return;
		}

		// Left button: pan, or forward this event to the
		// enclosing panel if there is no image.
		if (SwingUtilities.isLeftMouseButton(e))
		{
			if (panel.image != null)
			{
				if (fp.session.showGrid)
				{
					// The grid flag sends the pan through the parent instead of this panel alone.
					fp.startPanAll(e.getPoint());
				}
				else
				{
					panel.startPan(e.getPoint());
				}
				return;
			}
			// Forward this event to parent window
			Component parent = panel.getParent();
			if (parent != null)
			{
				parent.dispatchEvent(e);
			}
			return;
		}

		// Otherwise...
		if (SwingUtilities.isRightMouseButton(e))
		{
			if (panel.image != null)
			{
				// The PV panel always uses its own right-drag path, even when axes are shown.
				if (fp.session.showAxes && panel != fp.session.pvPanel)
				{
					fp.beginRightDragAll();
				}
				else
				{
					panel.beginRightDrag();
				}
				return;
			}

			// Forward this event to parent window
			Component parent = panel.getParent();
			if (parent != null)
			{
				parent.dispatchEvent(e);
			}
		}
    }

	public final void mouseReleased(MouseEvent e)
	{
		final FitsImagePanel fp = (FitsImagePanel)panel.getParent();
		if (fp.spaceSelectEnabled && fp.spaceDown) return; // skip mouse processing if spacebar is pressed

		// Left button: end pan, or forward this event to the
		// enclosing panel if there is no image.
		if (SwingUtilities.isLeftMouseButton(e))
		{
			if (panel.image != null)
			{
				if (fp.session.showGrid)
				{
					// Same flag test as mousePressed, so the pan ends on the path that started it.
					fp.endPanAll();
				}
				else
				{
					panel.endPan();
				}
				return;
			}
			// Forward this event to parent window
			Component parent = panel.getParent();
			if (parent != null)
			{
				parent.dispatchEvent(e);
			}
			return;
		}

		// Otherwise...
		if (SwingUtilities.isRightMouseButton(e))
		{
			if (panel.image != null)
			{
				if (fp.session.showAxes && panel != fp.session.pvPanel)
				{
					// Same test as mousePressed, so the right drag ends on the path that started
					// it.
					fp.endRightDragAll();
				}
				else
				{
					panel.endRightDrag();
				}
				return;
			}

			// Forward this event to parent window
			Component parent = panel.getParent();
			if (parent != null)
			{
				parent.dispatchEvent(e);
			}
		}
    }

	public final void mouseClicked(MouseEvent e)
	{
		final FitsImagePanel fp = (FitsImagePanel)panel.getParent();
		if (fp.spaceSelectEnabled && fp.spaceDown) return; // skip mouse processing if spacebar is pressed

		// Left button without an image: forward this event
		// to the enclosing panel.
		if (SwingUtilities.isLeftMouseButton(e))
		{
			if (panel.image == null)
			{
				// Forward this event to parent window
				Component parent = panel.getParent();
				if (parent != null)
				{
					parent.dispatchEvent(e);
				}
				return;
			}

			// A single click only starts the timer; the action runs in ClickTimerListener unless a
			// second click arrives first.
			if (e.getClickCount() == 1)
			{
				panel.doubleClick = false;
				panel.clickTimer.start();
				panel.pendingClick = e;
				return;
			}
			else if (e.getClickCount() == 2)
			{
				// Setting the flag makes the pending timer action skip the first click.
				panel.doubleClick = true;
				if (fp.session.showGrid)
				{
					fp.resetOffsetAll();
				}
				else
				{
					panel.resetOffset();
				}
				fp.showValueAt(e.getPoint(), panel);
			}

			return;
		}

		// Otherwise...
		if (SwingUtilities.isRightMouseButton(e))
		{
			Component parent = panel.getParent();
			if (parent != null)
			{
				// Right clicks use the same single/double-click timer as left clicks.
				if (e.getClickCount() == 1)
				{
					panel.doubleClick = false;
					panel.clickTimer.start();
					panel.pendingClick = e;
					return;
				}
				else if (e.getClickCount() == 2)
				{
					panel.doubleClick = true;
					if (fp.session.showAxes && panel != fp.session.pvPanel)
					{
						fp.resetRightDragAll();
					}
					else
					{
						panel.resetRightDrag();
					}
				}
			}
		}
    }
}
