package main;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * A convenient inner class that serves as our
 * "Gray" menu item's action listener.
 */
final class GrayColorListener implements ActionListener
{
	private FitsImagePanel fp;

	GrayColorListener(FitsImagePanel fp)
	{
		this.fp = fp;
	}

	public final void actionPerformed(ActionEvent e)
	{
		fp.setColormap("gray");
	}
}
