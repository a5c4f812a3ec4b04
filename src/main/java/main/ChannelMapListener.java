package main;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * A convenient inner class that serves as our
 * "Channel Map" menu item's action listener.
 */
final class ChannelMapListener implements ActionListener
{
	private FitsImagePanel fp;

	ChannelMapListener(FitsImagePanel fp)
	{
		this.fp = fp;
	}

	public final void actionPerformed(ActionEvent e)
	{
		fp.loadChannelMap(0);
	}
}
