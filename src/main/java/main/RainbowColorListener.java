package main;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * A convenient inner class that serves as our
 * "Rainbow" menu item's action listener.
 */
final class RainbowColorListener implements ActionListener
{
	private FitsImagePanel fp;

	RainbowColorListener(FitsImagePanel fp)
	{
		this.fp = fp;
	}

	public final void actionPerformed(ActionEvent e)
	{
		fp.setColormap("rainbow");
	}
}
