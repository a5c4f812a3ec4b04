package main;

import java.awt.Desktop;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URI;

/**
 * A convenient inner class that serves as our
 * "Launch JVO ALMA Web Quick Look Service" menu item's action listener:
 * the web browser opens the page to open this data in the JVO ALMA Web Quick Look service.
 */
final class LaunchJvoListener implements ActionListener
{
	static final String ADDRESS = "https://jvo.nao.ac.jp/portal/alma/quicklook.do?frameId=";

	private FitsImagePanel fp;

	LaunchJvoListener(FitsImagePanel owner)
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
