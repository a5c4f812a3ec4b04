package main;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * A convenient inner class that serves as our
 * "Black Body" menu item's action listener.
 */
final class BlackBodyColorListener implements ActionListener
{
	private FitsImagePanel fp;

	BlackBodyColorListener(FitsImagePanel fp)
	{
		this.fp = fp;
	}

	public final void actionPerformed(ActionEvent e)
	{
		// Every click sets the owning panel's colour map to the fixed "bb" name.
		fp.setColormap("bb");
	}
}
