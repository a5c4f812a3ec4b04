package main;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

/**
 * A convenient inner class that implements our
 * image panel's FocusListener.
 */
final class EmptyFocusListener implements FocusListener
{
	EmptyFocusListener(ImagePanel owner) {}

	/**
	 * Both handlers are empty, so focus changes leave the panel unchanged.
	 */
	public final void focusGained(FocusEvent e) {}

	public final void focusLost(FocusEvent e) {}
}
