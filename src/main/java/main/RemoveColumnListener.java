package main;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * A convenient inner class that serves as our
 * "Remove Empty Column" menu item's action listener.
 */
final class RemoveColumnListener implements ActionListener
{
	private FitsImagePanel fp;

	RemoveColumnListener(FitsImagePanel fp)
	{
		this.fp = fp;
	}

	public final void actionPerformed(ActionEvent e)
	{
		((AppFrame)fp.getParent()).removeEmpty(true);
	}
}
