package main;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * A convenient inner class that serves as our
 * "B" menu item's action listener.
 */
final class BColorListener implements ActionListener
{
	private FitsImagePanel fp;

	BColorListener(FitsImagePanel fp)
	{
		this.fp = fp;
	}

	public final void actionPerformed(ActionEvent e)
	{
		fp.setColormap("b");
	}
}
