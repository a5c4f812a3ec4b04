package main;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * A convenient inner class that serves as our
 * Update button's mouse listener: it reruns the
 * current display mode with the slider values.
 */
final class UpdateClickListener extends MouseAdapter
{
	private FitsImagePanel fp;

	UpdateClickListener(FitsImagePanel owner)
	{
		super();
		fp = owner;
	}

	public final void mouseClicked(MouseEvent e)
	{
		// Sliders hold 1-based channel numbers and the loaders take 0-based ones; the threshold
		// slider holds the multiplier times 100.
		final int start = fp.rangeStartSlider.getValue() - 1;
		final int end = fp.rangeEndSlider.getValue() - 1;
		final double threshold = fp.thresholdSlider.getValue()/100.0;
		final String mode = fp.session.layoutMode;
		if (mode.equals("momentmap-0")) fp.loadMomentZeroRange(start, end, threshold);
		else if (mode.equals("momentmap-1")) fp.loadMomentOneRange(start, end, threshold);
		else if (mode.equals("momentmap-2")) fp.loadMomentTwoRange(start, end, threshold);
		else if (mode.equals("channelmap")) fp.loadChannelRange(fp.channelStepSlider.getValue(), start, end);
	}
}
