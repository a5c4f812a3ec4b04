package main;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

/**
 * A convenient inner class that implements the
 * spacebar KeyListener for our image panel.
 * This listener will change its parent panel's
 * spaceDown (spacebar down) flag.
 */
final class SpaceKeyListener extends KeyAdapter
{
	private ImagePanel panel;

	SpaceKeyListener(ImagePanel owner)
	{
		super();
		panel = owner;
	}

	public final void keyPressed(KeyEvent e)
	{
		final int keyCode = e.getKeyCode();
		// The flag lives on the parent FitsImagePanel, so all its image panels share one spacebar
		// state.
		if (keyCode == KeyEvent.VK_SPACE)
		{
			((FitsImagePanel)panel.getParent()).spaceDown = true;
		}
	}

	public final void keyReleased(KeyEvent e)
	{
		final int keyCode = e.getKeyCode();
		// Only the space key clears the flag.
		if (keyCode == KeyEvent.VK_SPACE)
		{
			((FitsImagePanel)panel.getParent()).spaceDown = false;
		}
	}
}
