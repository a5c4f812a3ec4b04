package main;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * A convenient inner class that serves as our
 * "Square Root" menu item's action listener.
 */
final class SqrtScaleListener implements ActionListener
{
	private FitsImagePanel fp;

	SqrtScaleListener(FitsImagePanel fp)
	{
		this.fp = fp;
	}

	public final void actionPerformed(ActionEvent e)
	{
		fp.setScaleMode("sqrt");
	}
}
