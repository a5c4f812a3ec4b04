/*
 * Keeps the range, step, threshold and flipbook sliders' value labels in step with their sliders
 * and keeps range start below range end, showing a channel when in flipbook layout.
 */
package main;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A convenient inner class that serves as our
 * range start/end, step, threshold and flipbook sliders' ChangeListener.
 */
final class SliderChangeListener implements ChangeListener
{
	private FitsImagePanel fp;

	SliderChangeListener(FitsImagePanel owner)
	{
		fp = owner;
	}

	public final void stateChanged(ChangeEvent e)
	{
		if (e.getSource() == fp.rangeStartSlider)
		{
			final int start = fp.rangeStartSlider.getValue();
			if (start <= fp.rangeEndSlider.getMaximum() - 1)
			{
				fp.rangeStartValue.setText(Integer.valueOf(start).toString()+" ch");
				// Pushes the end up so start stays below it: with end at 10, moving start to 10
				// sets end to 11, whose own event then changes nothing.
				if (start >= fp.rangeEndSlider.getValue()) fp.rangeEndSlider.setValue(start + 1);
			}
		}
		else if (e.getSource() == fp.rangeEndSlider)
		{
			final int end =  fp.rangeEndSlider.getValue();
			if (end >= fp.rangeStartSlider.getMinimum() + 1)
			{
				fp.rangeEndValue.setText(Integer.valueOf(end).toString()+" ch");
				if (end <= fp.rangeStartSlider.getValue()) fp.rangeStartSlider.setValue(end - 1);
			}
		}
		else if (e.getSource() == fp.channelStepSlider)
		{
			fp.stepValue.setText(Integer.valueOf(fp.channelStepSlider.getValue()).toString()+" maps");
		}
		else if (e.getSource() == fp.thresholdSlider)
		{
			double threshold = (double)fp.thresholdSlider.getValue()/100.0;
			// Truncates toward zero to one decimal: 157 gives +1.5 and -157 gives -1.5; zero shows
			// no sign.
			threshold = (double)(int)(threshold*10.0)/10.0;
			fp.thresholdValue.setText((threshold > 0? "+":"")+threshold+" \u03C3");
		}
		else if (e.getSource() == fp.flipbookSlider)
		{
			final int index = fp.flipbookSlider.getValue();
			fp.flipbookValue.setText(Integer.valueOf(index).toString());
			// The slider is one-based, the channel index zero-based.
			if (fp.session.layoutMode.equals("flipbook"))  fp.showChannel(index - 1);
		}
		// Runs after every source, so the update button follows the range slider's visibility.
		fp.updateButton.setVisible(fp.rangeStartSlider.isVisible());
	}
}
