package main;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

/**
 * A convenient inner class that serves as our image panel's
 * drag motion listener.
 */
final class DragForwardListener extends MouseMotionAdapter
{
	private FitsImagePanel fp;

	DragForwardListener(FitsImagePanel owner)
	{
		super();
		fp = owner;
	}

	public final void mouseDragged(MouseEvent e)
	{
		// Forward this event to parent window
		final Component parent = fp.getParent();
		// Drags go only to the parent; without a parent they are dropped.
		if (parent != null)
		{
			parent.dispatchEvent(e);
		}
	}
}
