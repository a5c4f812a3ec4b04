package main;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * A convenient inner class that serves as our
 * "(Default)" menu item's action listener.
 */
final class DefaultColorListener implements ActionListener
{
	private FitsImagePanel fp;

	DefaultColorListener(FitsImagePanel fp)
	{
		this.fp = fp;
	}

	public final void actionPerformed(ActionEvent e)
	{
		fp.setColormap("default");
	}
}
