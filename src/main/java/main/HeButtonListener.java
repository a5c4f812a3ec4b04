package main;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * A convenient inner class that implements a command
 * button's action listener.
 */
final class HeButtonListener implements ActionListener
{
	private FitsImagePanel fp;

	HeButtonListener(FitsImagePanel owner)
	{
		fp = owner;
	}

	public final void actionPerformed(ActionEvent e)
	{
		// Every click runs the owning panel's command with the fixed "he" name.
		fp.setColormap("he");
	}
}
