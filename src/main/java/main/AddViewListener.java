package main;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * A convenient inner class that serves as our
 * "Add View Panel" menu item's action listener.
 */
final class AddViewListener implements ActionListener
{
	private FitsImagePanel fp;

	AddViewListener(FitsImagePanel fp)
	{
		this.fp = fp;
	}

	public final void actionPerformed(ActionEvent e)
	{
		((AppFrame)fp.getParent()).newPanel();
	}
}
