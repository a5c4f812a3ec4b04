package main;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * A convenient inner class that serves as our
 * "Crimson" menu item's action listener.
 */
final class CrimsonColorListener implements ActionListener
{
	private FitsImagePanel fp;

	CrimsonColorListener(FitsImagePanel fp)
	{
		this.fp = fp;
	}

	public final void actionPerformed(ActionEvent e)
	{
		fp.setColormap("crimson");
	}
}
