package main;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * A convenient inner class that serves as our
 * "Orange" menu item's action listener.
 */
final class OrangeColorListener implements ActionListener
{
	private FitsImagePanel fp;

	OrangeColorListener(FitsImagePanel fp)
	{
		this.fp = fp;
	}

	public final void actionPerformed(ActionEvent e)
	{
		fp.setColormap("orange");
	}
}
