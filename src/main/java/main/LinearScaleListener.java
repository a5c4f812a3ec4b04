package main;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * A convenient inner class that serves as our
 * "Linear" menu item's action listener.
 */
final class LinearScaleListener implements ActionListener
{
	private FitsImagePanel fp;

	LinearScaleListener(FitsImagePanel fp)
	{
		this.fp = fp;
	}

	public final void actionPerformed(ActionEvent e)
	{
		fp.setScaleMode("linear");
	}
}
