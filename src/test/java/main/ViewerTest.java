package main;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The start, opening a file, the read-out, zoom, pan and recentre, bias and contrast.
 */
class ViewerTest
{
	@TempDir
	static Path dir;
	static String cube;

	@BeforeAll
	static void writeCube() throws Exception
	{
		// 2 Stokes planes, 4 channels, 3 rows, 5 columns; each sample is s + z + x/4, so the sum
		// over channels and Stokes is 16 + 2x.
		float[][][][] data = new float[2][4][3][5];
		for (int s = 0; s < 2; s++) for (int z = 0; z < 4; z++) for (int y = 0; y < 3; y++) for (int x = 0; x < 5; x++) data[s][z][y][x] = s + z + x/4f;
		cube = Cubes.write(dir, "cube.fits", data);
	}

	@Test
	void startShowsOneEmptyPanelWithTheFileAndLayoutItems()
	{
		AppFrame frame = new AppFrame();
		assertEquals(1, frame.getComponentCount());
		FitsImagePanel fp = (FitsImagePanel)frame.getComponent(0);
		assertFalse(fp.loaded);
		String[] items = {"Open FITS File", "Add View Panel", "Remove View Panel", "Add Empty Column", "Add Empty Row", "Remove Empty Column", "Remove Empty Row"};
		for (int i = 0; i < items.length; i++) assertNotNull(Cubes.item(fp.popupMenu, items[i]), items[i]);
		assertNull(Cubes.item(fp.popupMenu, "Flipbook"));
	}

	@Test
	void openingSumsChannelsAndStokesAndLabelsTheFileAndAxes()
	{
		FitsImagePanel fp = Cubes.open(cube);
		assertTrue(fp.loaded);
		for (int y = 0; y < 3; y++) for (int x = 0; x < 5; x++) assertEquals(16 + 2*x, fp.image[y][x], 1e-5);
		assertEquals(16f, fp.minValue);
		assertEquals(24f, fp.maxValue);
		String info = Cubes.label(fp, "File: ");
		assertTrue(info.contains(cube) && info.contains("Object: DISK [ ALMA Band 6 ]"), info);
		assertNotNull(Cubes.item(fp.popupMenu, "Flipbook"));

		// The R.A. axis title is drawn in white under the view.
		ImagePanel view = Cubes.view(fp, 0);
		BufferedImage shot = Cubes.paint(fp);
		boolean title = false;
		for (int y = view.boundsY + view.boundsHeight + 28; y < view.boundsY + view.boundsHeight + 41; y++)
		{
			for (int x = view.boundsX + view.boundsWidth/2 - 40; x < view.boundsX + view.boundsWidth/2 + 40; x++) title |= (shot.getRGB(x, y) & 0xffffff) == 0xffffff;
		}
		assertTrue(title);
	}

	@Test
	void fractionalRaSecondsCarryIntoTheNextMinute() throws Exception
	{
		// 0.01" pixels give 0.2 s ticks. Centred on 5h35m00.00s the ticks 00.2, 00.0 and 59.8 cross
		// the minute in the loop; centred on 00.27s the first tick, 00.0, is the carried one; centred
		// on 00.50s none crosses it. Alike ticks draw alike labels.
		List<int[]> crossing = raLabels(fine(83.75));
		List<int[]> first = raLabels(fine(83.75 + 0.27/240));
		List<int[]> after = raLabels(fine(83.75 + 0.5/240));
		assertEquals(4, after.size());
		assertArrayEquals(after.get(3), crossing.get(0));
		assertArrayEquals(crossing.get(1), first.get(3));
	}

	private static FitsImagePanel fine(double ra) throws Exception
	{
		return Cubes.open(Cubes.write(dir, ra + ".fits", new float[3][5], "CRVAL1", ra, "CDELT1", -0.01/3600, "CDELT2", 0.01/3600));
	}

	/**
	 * The R.A. tick labels under the first view, left to right, each cut to its columns.
	 */
	private static List<int[]> raLabels(FitsImagePanel fp)
	{
		BufferedImage shot = new BufferedImage(fp.getWidth(), fp.getHeight(), BufferedImage.TYPE_INT_RGB);
		fp.paintComponent(shot.createGraphics());
		ImagePanel view = Cubes.view(fp, 0);
		final int top = view.boundsY + view.boundsHeight - 12;
		List<int[]> labels = new ArrayList<int[]>();
		int start = -1;
		int end = -1;
		for (int x = view.boundsX; x < shot.getWidth(); x++)
		{
			boolean lit = false;
			for (int y = top; y < top + 30; y++) lit |= (shot.getRGB(x, y) & 0xffffff) != 0;
			if (lit && start < 0) start = x;
			if (lit) end = x;
			if (start >= 0 && x > end + 10)
			{
				labels.add(shot.getRGB(start, top, end - start + 1, 30, null, 0, end - start + 1));
				start = -1;
			}
		}
		return labels;
	}

	@Test
	void aMissingFileLeavesThePanelUnloaded()
	{
		FitsImagePanel fp = (FitsImagePanel)new AppFrame().getComponent(0);
		fp.loadFitsFile(dir.resolve("missing.fits").toString());
		assertFalse(fp.loaded);
		assertNull(Cubes.item(fp.popupMenu, "Flipbook"));
	}

	@Test
	void movingTheMouseReadsOutPositionSkyAndValueOrOutside()
	{
		FitsImagePanel fp = Cubes.open(cube);
		ImagePanel view = Cubes.view(fp, 0);
		// The view's centre is image point (2.5, 0.5), in FITS pixel (4, 2): half a pixel west and
		// south of the reference point 83.8221, -5.3911.
		Cubes.mouse(view, MouseEvent.MOUSE_MOVED, view.getWidth()/2, view.getHeight()/2, MouseEvent.NOBUTTON, 0);
		String text = Cubes.label(fp, "Position: ");
		assertTrue(text.contains("Position: 4, 2 (pix)   05:35:17.2, -05:23:28.4 (J2000)<br>Value: 22.0 Jy/Beam"), text);

		Cubes.mouse(view, MouseEvent.MOUSE_MOVED, 1, 1, MouseEvent.NOBUTTON, 0);
		assertTrue(Cubes.label(fp, "Position: ").endsWith("Value: (outside the image)"));
	}

	@Test
	void plusAndMinusZoomEveryViewAndShowTheFactor()
	{
		FitsImagePanel fp = Cubes.open(cube);
		Cubes.choose(fp, "Channel Map");
		ImagePanel first = Cubes.view(fp, 0);
		Cubes.mouse(first.zoomInButton, MouseEvent.MOUSE_CLICKED, 5, 5, MouseEvent.BUTTON1, 1);
		for (int i = 0; i < fp.session.panels.size(); i++) assertEquals(2.0, Cubes.view(fp, i).zoom);
		Cubes.paint(first);
		assertEquals("2X", fp.statusLabel.getText());
		assertEquals(10, first.image.getWidth());

		Cubes.mouse(first.zoomOutButton, MouseEvent.MOUSE_CLICKED, 5, 5, MouseEvent.BUTTON1, 1);
		assertEquals(1.0, Cubes.view(fp, 8).zoom);

		// At 1/2048 the view spans more than a hemisphere, whose edges have no sky position.
		for (int i = 0; i < 11; i++) Cubes.mouse(first.zoomOutButton, MouseEvent.MOUSE_CLICKED, 5, 5, MouseEvent.BUTTON1, 1);
		BufferedImage shot = new BufferedImage(fp.getWidth(), fp.getHeight(), BufferedImage.TYPE_INT_RGB);
		assertTimeoutPreemptively(Duration.ofSeconds(10), () -> fp.paintComponent(shot.createGraphics()));
	}

	@Test
	void leftDragPansClickRecentresAndDoubleClickResets()
	{
		FitsImagePanel fp = Cubes.open(cube);
		ImagePanel view = Cubes.view(fp, 0);
		Cubes.mouse(view, MouseEvent.MOUSE_PRESSED, 100, 100, MouseEvent.BUTTON1, 1);
		Cubes.mouse(view, MouseEvent.MOUSE_DRAGGED, 130, 90, MouseEvent.BUTTON1, 1);
		assertEquals(30, view.shiftX);
		Cubes.mouse(view, MouseEvent.MOUSE_RELEASED, 130, 90, MouseEvent.BUTTON1, 1);
		assertEquals(30.0, view.offsetX);
		assertEquals(-10.0, view.offsetY);

		// A single click waits for the click timer, whose action moves the point to the centre.
		Cubes.mouse(view, MouseEvent.MOUSE_CLICKED, view.getWidth()/2 + 40, view.getHeight()/2 + 20, MouseEvent.BUTTON1, 1);
		view.clickTimer.stop();
		view.clickTimer.getActionListeners()[0].actionPerformed(null);
		assertEquals(-10.0, view.offsetX);
		assertEquals(-30.0, view.offsetY);

		Cubes.mouse(view, MouseEvent.MOUSE_CLICKED, 10, 10, MouseEvent.BUTTON1, 2);
		assertEquals(0.0, view.offsetX);
		assertEquals(0.0, view.offsetY);

		// With the vertical axis off, a drag and a recentre move the view across only.
		view.startPan(new Point(0, 0));
		view.updatePan(new Point(20, 30), true, false);
		assertEquals(0, view.shiftY);
		view.endPan();
		view.recenterTo(new Point(view.getWidth()/2 + 5, view.getHeight()/2 + 5), true, false);
		assertEquals(15.0, view.offsetX);
		assertEquals(0.0, view.offsetY);
	}

	@Test
	void rightDragShiftsTheColoursAndRightDoubleClickResetsThem()
	{
		FitsImagePanel fp = Cubes.open(cube);
		ImagePanel view = Cubes.view(fp, 0);
		Cubes.paint(view);
		final int middle = view.image.getRGB(2, 1);
		Cubes.mouse(view, MouseEvent.MOUSE_PRESSED, 10, 10, MouseEvent.BUTTON3, 1);
		Cubes.mouse(view, MouseEvent.MOUSE_DRAGGED, view.getWidth()/2 + 50, view.getHeight()/2, MouseEvent.BUTTON3, 1);
		Cubes.mouse(view, MouseEvent.MOUSE_RELEASED, view.getWidth()/2 + 50, view.getHeight()/2, MouseEvent.BUTTON3, 1);
		Cubes.paint(view);
		assertNotEquals(middle, view.image.getRGB(2, 1));

		Cubes.mouse(view, MouseEvent.MOUSE_CLICKED, 10, 10, MouseEvent.BUTTON3, 2);
		Cubes.paint(view);
		assertEquals(middle, view.image.getRGB(2, 1));
	}
}
