package main;

import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

/**
 * A convenient inner class that will forward
 * mouse motions over a zoom button onto its
 * image panel.
 */
final class MouseMoveForwarder extends MouseMotionAdapter
{
	private ImagePanel panel;

	MouseMoveForwarder(ImagePanel owner)
	{
		super();
		panel = owner;
	}

	public final void mouseMoved(MouseEvent e)
	{
		// The event is redispatched as it is, so its coordinates stay relative to the button.
		panel.dispatchEvent(e);
	}
}
