package main;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * A convenient inner class that serves as our
 * "Squared" menu item's action listener.
 */
final class SquaredScaleListener implements ActionListener
{
	private FitsImagePanel fp;

	SquaredScaleListener(FitsImagePanel fp)
	{
		this.fp = fp;
	}

	public final void actionPerformed(ActionEvent e)
	{
		fp.setScaleMode("squared");
	}
}
