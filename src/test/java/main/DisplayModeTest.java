/*
 * Checks the moment, flipbook and channel-map modes against a tiny cube whose sums can be worked
 * by hand. Three files are written once; each test opens one in a fresh window, picks a mode from
 * the popup, moves sliders and clicks Update with dispatched mouse events, then reads the panel's
 * image or channelImages arrays. The label test instead paints the panel and compares pixels with
 * the expected text drawn alone.
 */
package main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Moment maps 0, 1 and 2, the flipbook and the channel map, with their sliders and Update.
 */
class DisplayModeTest
{
	@TempDir
	static Path dir;
	static String cube;
	static String cube3;
	static String noRest;

	/**
	 * Radio velocity in km/s of FITS channel n (1-based) of the test cube, worked out by hand.
	 */
	static double velocity(int n)
	{
		final double f = Cubes.REST_FREQUENCY - 0.5e6*(n - 1);
		final double f0 = Cubes.REST_FREQUENCY;
		// Channel n lies 0.5 MHz per step below the rest frequency; channel 2 gives about 0.650
		// km/s and channel 3 about 1.300.
		return 299792.458*(f0*f0 - f*f)/(f0*f0 + f*f);
	}

	@BeforeAll
	static void writeCubes() throws Exception
	{
		// 4 channels of 3 x 5 pixels at 0.001 Jy/beam; pixel (3, 1) holds 0.1 in channels 2 and 3 and
		// nothing in 1 and 4.
		float[][][] data = new float[4][3][5];
		for (int z = 0; z < 4; z++) for (int y = 0; y < 3; y++) for (int x = 0; x < 5; x++) data[z][y][x] = 0.001f;
		data[0][1][3] = 0f;
		data[1][1][3] = 0.1f;
		data[2][1][3] = 0.1f;
		data[3][1][3] = 0f;
		// The extra outer array adds a fourth FITS axis of length 1, and RESTFRQ lets the labels
		// give velocities.
		cube = Cubes.write(dir, "cube.fits", new float[][][][] {data}, "RESTFRQ", Cubes.REST_FREQUENCY);
		cube3 = Cubes.write(dir, "cube3.fits", data, "RESTFRQ", Cubes.REST_FREQUENCY);
		noRest = Cubes.write(dir, "norest.fits", new float[][][][] {data});
	}

	@Test
	void momentZeroSumsTheChannelsChosenWithTheSlidersOnUpdate()
	{
		FitsImagePanel fp = Cubes.open(cube);
		Cubes.choose(fp, "Integrated Intensity (0th)");
		// All four channels: 0 + 0.1 + 0.1 + 0 = 0.2 at the bright pixel and 4 x 0.001 elsewhere.
		assertEquals(0.2f, fp.image[1][3], 1e-6);
		assertEquals(0.004f, fp.image[0][0], 1e-6);

		fp.rangeStartSlider.setValue(2);
		fp.rangeEndSlider.setValue(2);
		// Setting the end onto the start's value of 2 is expected to pull the start down to 1.
		assertEquals(1, fp.rangeStartSlider.getValue());
		assertTrue(fp.updateButton.isVisible());
		fp.rangeStartSlider.setValue(3);
		fp.rangeEndSlider.setValue(4);
		Cubes.mouse(fp.updateButton, MouseEvent.MOUSE_CLICKED, 5, 5, MouseEvent.BUTTON1, 1);
		assertEquals("momentmap-0", fp.session.layoutMode);
		// Channels 3 and 4 only: 0.1 + 0 at the bright pixel and 2 x 0.001 elsewhere.
		assertEquals(0.1f, fp.image[1][3], 1e-6);
		assertEquals(0.002f, fp.image[0][0], 1e-6);
	}

	@Test
	void momentOneIsTheIntensityWeightedVelocityAndFaintPixelsAreBlank()
	{
		String[] files = {cube, cube3};
		for (int i = 0; i < files.length; i++)
		{
			FitsImagePanel fp = Cubes.open(files[i]);
			Cubes.choose(fp, "Weighted Mean Velocity (1st)");
			// Only channels 2 and 3 carry weight at this pixel, and equally, so the mean is their
			// midpoint, about 0.975 km/s.
			assertEquals((velocity(2) + velocity(3))/2, fp.image[1][3], 1e-4, files[i]);
			// The flat 0.001 pixels are expected to fall under the threshold, whose slider should
			// then read 150.
			assertTrue(Float.isNaN(fp.image[0][0]), files[i]);
			assertEquals(150, fp.thresholdSlider.getValue());
		}
	}

	@Test
	void momentTwoIsTheVelocityDispersion()
	{
		FitsImagePanel fp = Cubes.open(cube);
		Cubes.choose(fp, "Weighted Velocity Dispersion (sqrt 2nd)");
		// Two equal weights at v2 and v3 lie half their gap either side of the mean, so the
		// dispersion is about 0.325 km/s.
		assertEquals((velocity(3) - velocity(2))/2, fp.image[1][3], 1e-3);
		assertTrue(Float.isNaN(fp.image[0][0]));
	}

	@Test
	void flipbookShowsTheChannelOfTheSliderAtTheViewsZoom()
	{
		FitsImagePanel fp = Cubes.open(cube);
		Cubes.choose(fp, "Flipbook");
		assertEquals(0f, fp.image[1][3]);
		ImagePanel view = Cubes.view(fp, 0);
		view.zoom = 2.0;
		fp.flipbookSlider.setValue(2);
		assertEquals(0.1f, fp.image[1][3]);
		Cubes.paint(view);
		// Painting rebuilds the view's picture at zoom 2, so 5 columns become 10 pixels.
		assertEquals(10, view.image.getWidth());
	}

	@Test
	void channelMapGivesNineViewsAndUpdateFollowsTheIntoSlider()
	{
		FitsImagePanel fp = Cubes.open(cube);
		Cubes.choose(fp, "Channel Map");
		assertEquals(9, fp.session.panels.size());
		// 4 channels into 9 views go to views 0, 2, 4 and 6.
		assertEquals(0.1f, fp.channelImages[2][1][3]);
		assertEquals(0f, fp.channelImages[1][1][3]);
		// A view's own cell is free for it and taken for the others.
		ImagePanel view = Cubes.view(fp, 4);
		assertTrue(fp.session.isFree(view.originX, view.originY, view));
		assertFalse(fp.session.isFree(view.originX, view.originY, Cubes.view(fp, 0)));

		fp.channelStepSlider.setValue(2);
		Cubes.mouse(fp.updateButton, MouseEvent.MOUSE_CLICKED, 5, 5, MouseEvent.BUTTON1, 1);
		assertEquals(2, fp.session.panels.size());
		// Step 2 gives two views, of channels 1-2 and 3-4; the second sums 0.1 + 0 at the bright
		// pixel.
		assertEquals(0.1f, fp.channelImages[1][1][3]);
		assertEquals(0.002f, fp.channelImages[1][0][0], 1e-6);
	}

	@Test
	void theChannelRangeIsClampedAndSplitInOrder()
	{
		FitsImagePanel fp = Cubes.open(cube);
		fp.loadChannelRange(3, -5, 99);
		// Channels 1-4 into 3 views: 1 and 2, then 3, then 4.
		assertEquals(0.1f, fp.channelImages[0][1][3]);
		assertEquals(0.002f, fp.channelImages[0][0][0], 1e-6);
		assertEquals(0.1f, fp.channelImages[1][1][3]);
		assertEquals(0f, fp.channelImages[2][1][3]);

		fp.loadChannelRange(2, 2, 3);
		assertEquals(0.1f, fp.channelImages[0][1][3]);
		assertEquals(0f, fp.channelImages[1][1][3]);
	}

	@Test
	void channelLabelsGiveVelocityWithARestFrequencyAndFrequencyWithout()
	{
		// Channels 1-4 into 2 views: the second spans channel edges 2.5 to 4.5.
		assertLabel(Cubes.open(cube), "+0.9 - +2.2 km/s");
		// Without RESTFRQ the same edges are frequencies: edge 2.5 is 230.53725 GHz and edge 4.5
		// is 230.53625 GHz, shown to three decimals.
		assertLabel(Cubes.open(noRest), "230.537 - 230.536 GHz");
	}

	/**
	 * Compares the text drawn above the second view with the expected label drawn alone.
	 */
	private static void assertLabel(FitsImagePanel fp, String expected)
	{
		Cubes.choose(fp, "Channel Map");
		// Step 2 with Update leaves two views, so view 1 is the second.
		fp.channelStepSlider.setValue(2);
		Cubes.mouse(fp.updateButton, MouseEvent.MOUSE_CLICKED, 5, 5, MouseEvent.BUTTON1, 1);
		BufferedImage drawn = new BufferedImage(fp.getWidth(), fp.getHeight(), BufferedImage.TYPE_INT_RGB);
		Graphics2D g = drawn.createGraphics();
		fp.paintComponent(g);
		BufferedImage alone = new BufferedImage(fp.getWidth(), fp.getHeight(), BufferedImage.TYPE_INT_RGB);
		Graphics2D h = alone.createGraphics();
		h.setPaint(Color.WHITE);
		h.setFont(new Font("aerial", 0, 11));
		ImagePanel view = Cubes.view(fp, 1);
		// The label is expected in white at size 11, right-aligned to the view's right edge, with
		// its baseline one pixel above the view.
		h.drawString(expected, view.boundsX + view.boundsWidth - h.getFontMetrics().stringWidth(expected), view.boundsY - 1);
		// Both images start black, so across these 16 rows any extra or missing label pixel fails.
		for (int y = view.boundsY - 16; y < view.boundsY; y++)
		{
			for (int x = view.boundsX; x < view.boundsX + view.boundsWidth; x++) assertEquals(alone.getRGB(x, y), drawn.getRGB(x, y), expected);
		}
	}
}
