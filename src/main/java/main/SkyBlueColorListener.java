package main;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * A convenient inner class that serves as our
 * "Sky Blue" menu item's action listener.
 */
final class SkyBlueColorListener implements ActionListener
{
	private FitsImagePanel fp;

	SkyBlueColorListener(FitsImagePanel fp)
	{
		this.fp = fp;
	}

	public final void actionPerformed(ActionEvent e)
	{
		fp.setColormap("skyblue");
	}
}
