package main;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * A convenient inner class that serves as our
 * "Weighted Velocity Dispersion (sqrt 2nd)" menu item's action listener.
 */
final class MomentTwoListener implements ActionListener
{
	private FitsImagePanel fp;

	MomentTwoListener(FitsImagePanel fp)
	{
		this.fp = fp;
	}

	public final void actionPerformed(ActionEvent e)
	{
		fp.loadMomentTwo();
	}
}
