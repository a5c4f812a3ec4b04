package main;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * A convenient inner class that serves as our
 * "Log" menu item's action listener.
 */
final class LogScaleListener implements ActionListener
{
	private FitsImagePanel fp;

	LogScaleListener(FitsImagePanel fp)
	{
		this.fp = fp;
	}

	public final void actionPerformed(ActionEvent e)
	{
		fp.setScale("log", 100.0);
	}
}
