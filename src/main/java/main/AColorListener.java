package main;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * A convenient inner class that serves as our
 * "A" menu item's action listener.
 */
final class AColorListener implements ActionListener
{
	private FitsImagePanel fp;

	AColorListener(FitsImagePanel fp)
	{
		this.fp = fp;
	}

	public final void actionPerformed(ActionEvent e)
	{
		fp.setColormap("a");
	}
}
