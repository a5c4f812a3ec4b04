package main;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * A convenient inner class that serves as our
 * "Blue" menu item's action listener.
 */
final class BlueColorListener implements ActionListener
{
	private FitsImagePanel fp;

	BlueColorListener(FitsImagePanel fp)
	{
		this.fp = fp;
	}

	public final void actionPerformed(ActionEvent e)
	{
		fp.setColormap("blue");
	}
}
