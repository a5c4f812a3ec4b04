package main;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * A convenient inner class that serves as our
 * "Turquoise" menu item's action listener.
 */
final class TurquoiseColorListener implements ActionListener
{
	private FitsImagePanel fp;

	TurquoiseColorListener(FitsImagePanel fp)
	{
		this.fp = fp;
	}

	public final void actionPerformed(ActionEvent e)
	{
		fp.setColormap("turquoise");
	}
}
