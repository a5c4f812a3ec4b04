package main;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * A convenient inner class that serves as our
 * "Pmroy" menu item's action listener.
 */
final class PmroyColorListener implements ActionListener
{
	private FitsImagePanel fp;

	PmroyColorListener(FitsImagePanel fp)
	{
		this.fp = fp;
	}

	public final void actionPerformed(ActionEvent e)
	{
		fp.setColormap("pmroy");
	}
}
