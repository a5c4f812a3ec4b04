package main;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * A convenient inner class that serves as our
 * "Cool" menu item's action listener.
 */
final class CoolColorListener implements ActionListener
{
	private FitsImagePanel fp;

	CoolColorListener(FitsImagePanel fp)
	{
		this.fp = fp;
	}

	public final void actionPerformed(ActionEvent e)
	{
		fp.setColormap("cool");
	}
}
