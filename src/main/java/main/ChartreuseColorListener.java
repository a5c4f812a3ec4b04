package main;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * A convenient inner class that serves as our
 * "Chartreuse" menu item's action listener.
 */
final class ChartreuseColorListener implements ActionListener
{
	private FitsImagePanel fp;

	ChartreuseColorListener(FitsImagePanel fp)
	{
		this.fp = fp;
	}

	public final void actionPerformed(ActionEvent e)
	{
		fp.setColormap("chartreuse");
	}
}
