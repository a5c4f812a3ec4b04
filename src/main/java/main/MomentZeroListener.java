package main;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * A convenient inner class that serves as our
 * "Integrated Intensity (0th)" menu item's action listener.
 */
final class MomentZeroListener implements ActionListener
{
	private FitsImagePanel fp;

	MomentZeroListener(FitsImagePanel fp)
	{
		this.fp = fp;
	}

	public final void actionPerformed(ActionEvent e)
	{
		fp.loadMomentZero();
	}
}
