package main;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * A convenient inner class that serves as our
 * "Cyan" menu item's action listener.
 */
final class CyanColorListener implements ActionListener
{
	private FitsImagePanel fp;

	CyanColorListener(FitsImagePanel fp)
	{
		this.fp = fp;
	}

	public final void actionPerformed(ActionEvent e)
	{
		fp.setColormap("cyan");
	}
}
