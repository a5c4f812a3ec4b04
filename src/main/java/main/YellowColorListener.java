package main;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * A convenient inner class that serves as our
 * "Yellow" menu item's action listener.
 */
final class YellowColorListener implements ActionListener
{
	private FitsImagePanel fp;

	YellowColorListener(FitsImagePanel fp)
	{
		this.fp = fp;
	}

	public final void actionPerformed(ActionEvent e)
	{
		fp.setColormap("yellow");
	}
}
