package main;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.SwingUtilities;

/**
 * A convenient inner class that serves as our
 * single/double click timer's ActionListener.
 */
final class ClickTimerListener implements ActionListener
{
	private ImagePanel panel;

	ClickTimerListener(ImagePanel owner)
	{
		panel = owner;
	}

	public final void actionPerformed(ActionEvent e)
	{
		// Runs once the delay passes; a second click within it has set doubleClick, which cancels
		// this action.
		if (!panel.doubleClick) // one single click already arrived
		{
			FitsImagePanel fp = (FitsImagePanel)panel.getParent();
			// Left button: recenter at the clicked point.
			if (SwingUtilities.isLeftMouseButton(panel.pendingClick))
			{
				final Point point = panel.pendingClick.getPoint();
				if (fp.session.showGrid)
				{
					fp.recenterAllAt(point);
				}
				else
				{
					panel.recenterAt(point);
				}
				fp.showValueAt(panel.pendingClick.getPoint(), panel);
				return;
			}

			// Otherwise...
			if (SwingUtilities.isRightMouseButton(panel.pendingClick))
			{
				// Right single clicks reach the parent only after the double-click window passes.
				fp.dispatchEvent(panel.pendingClick);
			}
		}
	}
}
