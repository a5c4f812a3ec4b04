package main;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;
import javax.swing.border.LineBorder;

/**
 * A convenient inner class that implements our image panel's
 * mouse listener.
 */
final class PopupMouseListener extends MouseAdapter
{
	private FitsImagePanel fp;

	PopupMouseListener(FitsImagePanel owner)
	{
		super();
		fp = owner;
	}

	public final void mouseEntered(MouseEvent e)
	{
		// While the panel is dirty its border is left as is, so hovering does not replace it.
		if (!fp.dirty) fp.setBorder(new LineBorder(new Color(50, 50, 128), 1));
	}

	public final void mouseExited(MouseEvent e)
	{
		if (!fp.dirty) fp.setBorder(new LineBorder(Color.black, 0));
	}

	public final void mousePressed(MouseEvent e)
	{
		// Forward this event to parent window
		final Component parent = fp.getParent();
		if (parent != null)
		{
			// The parent must be an AppFrame, otherwise this cast throws.
			AppFrame frame = ((AppFrame)parent);
			// Selection is cleared and the flag set before dispatch, so both are in place when the
			// frame handles the event.
			frame.clearSelection();
			frame.panelPressed = true;
			parent.dispatchEvent(e);
		}
	}

	public final void mouseReleased(MouseEvent e)
	{
		// Forward this event to parent window
		final Component parent = fp.getParent();
		if (parent != null)
		{
			parent.dispatchEvent(e);
		}
	}

	public final void mouseClicked(MouseEvent e)
	{
		// If the left button is clicked, forward this event
		// to the enclosing frame.
		if (SwingUtilities.isLeftMouseButton(e))
		{
			// Forward this event to parent window
			final Component parent = fp.getParent();
			if (parent != null)
			{
				parent.dispatchEvent(e);
			}
			// Left clicks never reach the popup menu.
			return;
		}

		// Otherwise...
		if (SwingUtilities.isRightMouseButton(e))
		{
			// Show our popup menu dynamically
			fp.popupMenu.show(e.getComponent(), e.getX(), e.getY());
		}
	}
}
