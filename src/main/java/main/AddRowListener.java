package main;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * A convenient inner class that serves as our
 * "Add Empty Row" menu item's action listener.
 */
final class AddRowListener implements ActionListener
{
	private FitsImagePanel fp;

	AddRowListener(FitsImagePanel fp)
	{
		this.fp = fp;
	}

	public final void actionPerformed(ActionEvent e)
	{
		((AppFrame)fp.getParent()).addEmpty(false);
	}
}
