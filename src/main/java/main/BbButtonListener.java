package main;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * A convenient inner class that serves as our
 * "bb" command button's action listener.
 */
final class BbButtonListener implements ActionListener
{
	private FitsImagePanel fp;

	BbButtonListener(FitsImagePanel fp)
	{
		this.fp = fp;
	}

	public final void actionPerformed(ActionEvent e)
	{
		// Every click runs the owning panel's command with the fixed "bb" name.
		fp.setColormap("bb");
	}
}
