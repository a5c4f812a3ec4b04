package main;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * A convenient inner class that serves as our
 * "Red" menu item's action listener.
 */
final class RedColorListener implements ActionListener
{
	private FitsImagePanel fp;

	RedColorListener(FitsImagePanel fp)
	{
		this.fp = fp;
	}

	public final void actionPerformed(ActionEvent e)
	{
		fp.setColormap("red");
	}
}
