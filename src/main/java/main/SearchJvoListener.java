package main;

import java.awt.Desktop;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URI;

/**
 * A convenient inner class that serves as our
 * "Search This Data in JVO" menu item's action listener:
 * the web browser opens the page to search for this data in the JVO ALMA archive.
 */
final class SearchJvoListener implements ActionListener
{
	static final String ADDRESS = "https://jvo.nao.ac.jp/portal/alma/archive.do?action=search&frameId=";

	private FitsImagePanel fp;

	SearchJvoListener(FitsImagePanel owner)
	{
		fp = owner;
	}

	public final void actionPerformed(ActionEvent e)
	{
		try
		{
			Desktop.getDesktop().browse(new URI(ADDRESS + fp.frameId));
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
}
