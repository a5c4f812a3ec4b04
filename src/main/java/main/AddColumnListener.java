package main;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * A convenient inner class that serves as our
 * "Add Empty Column" menu item's action listener.
 */
final class AddColumnListener implements ActionListener
{
	private FitsImagePanel fp;

	AddColumnListener(FitsImagePanel fp)
	{
		this.fp = fp;
	}

	public final void actionPerformed(ActionEvent e)
	{
		((AppFrame)fp.getParent()).addEmpty(true);
	}
}
