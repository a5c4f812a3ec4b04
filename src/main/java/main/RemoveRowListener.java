package main;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * A convenient inner class that serves as our
 * "Remove Empty Row" menu item's action listener.
 */
final class RemoveRowListener implements ActionListener
{
	private FitsImagePanel fp;

	RemoveRowListener(FitsImagePanel fp)
	{
		this.fp = fp;
	}

	public final void actionPerformed(ActionEvent e)
	{
		((AppFrame)fp.getParent()).removeEmpty(false);
	}
}
