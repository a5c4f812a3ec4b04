package main;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * A convenient inner class that serves as our
 * "HEA" menu item's action listener.
 */
final class HeaColorListener implements ActionListener
{
	private FitsImagePanel fp;

	HeaColorListener(FitsImagePanel owner)
	{
		fp = owner;
	}

	public final void actionPerformed(ActionEvent e)
	{
		// Every click sets the owning panel's colour map to the fixed "he" name.
		fp.setColormap("he");
	}
}
