package main;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * A convenient inner class that serves as our
 * "Magenta" menu item's action listener.
 */
final class MagentaColorListener implements ActionListener
{
	private FitsImagePanel fp;

	MagentaColorListener(FitsImagePanel fp)
	{
		this.fp = fp;
	}

	public final void actionPerformed(ActionEvent e)
	{
		fp.setColormap("magenta");
	}
}
