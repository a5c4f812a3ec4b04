package main;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * A convenient inner class that serves as our
 * "Flipbook" menu item's action listener.
 */
final class FlipbookListener implements ActionListener
{
	private FitsImagePanel fp;

	FlipbookListener(FitsImagePanel fp)
	{
		this.fp = fp;
	}

	public final void actionPerformed(ActionEvent e)
	{
		fp.loadFlipbook();
	}
}
