package main;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * A convenient inner class that serves as our
 * "IMP 8" menu item's action listener.
 */
final class Imp8ColorListener implements ActionListener
{
	private FitsImagePanel fp;

	Imp8ColorListener(FitsImagePanel fp)
	{
		this.fp = fp;
	}

	public final void actionPerformed(ActionEvent e)
	{
		fp.setColormap("i8");
	}
}
