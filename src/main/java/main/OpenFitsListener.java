package main;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * A convenient inner class that serves as our
 * "Open FITS File" menu item's action listener.
 */
final class OpenFitsListener implements ActionListener
{
	private FitsImagePanel fp;

	OpenFitsListener(FitsImagePanel fp)
	{
		this.fp = fp;
	}

	public final void actionPerformed(ActionEvent e)
	{
		fp.openFitsFiles();
	}
}
