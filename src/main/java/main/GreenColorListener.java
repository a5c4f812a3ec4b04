package main;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * A convenient inner class that serves as our
 * "Green" menu item's action listener.
 */
final class GreenColorListener implements ActionListener
{
	private FitsImagePanel fp;

	GreenColorListener(FitsImagePanel fp)
	{
		this.fp = fp;
	}

	public final void actionPerformed(ActionEvent e)
	{
		fp.setColormap("green");
	}
}
