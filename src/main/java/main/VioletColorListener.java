package main;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * A convenient inner class that serves as our
 * "Violet" menu item's action listener.
 */
final class VioletColorListener implements ActionListener
{
	private FitsImagePanel fp;

	VioletColorListener(FitsImagePanel fp)
	{
		this.fp = fp;
	}

	public final void actionPerformed(ActionEvent e)
	{
		fp.setColormap("violet");
	}
}
