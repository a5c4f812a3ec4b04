package main;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * A convenient inner class that serves as our
 * "Weighted Mean Velocity (1st)" menu item's action listener.
 */
final class MomentOneListener implements ActionListener
{
	private FitsImagePanel fp;

	MomentOneListener(FitsImagePanel fp)
	{
		this.fp = fp;
	}

	public final void actionPerformed(ActionEvent e)
	{
		fp.loadMomentOne();
	}
}
