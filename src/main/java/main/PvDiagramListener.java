package main;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * A convenient inner class that serves as our
 * "P-V Diagram" menu item's action listener.
 */
final class PvDiagramListener implements ActionListener
{
	private FitsImagePanel fp;

	PvDiagramListener(FitsImagePanel fp)
	{
		this.fp = fp;
	}

	public final void actionPerformed(ActionEvent e)
	{
		fp.createPvChild();
	}
}
