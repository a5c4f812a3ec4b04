package main;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * A convenient inner class that serves as our
 * "Remove View Panel" menu item's action listener.
 */
final class RemoveViewListener implements ActionListener
{
	private FitsImagePanel fp;

	RemoveViewListener(FitsImagePanel fp)
	{
		this.fp = fp;
	}

	public final void actionPerformed(ActionEvent e)
	{
		((AppFrame)fp.getParent()).removePanel(fp);
	}
}
