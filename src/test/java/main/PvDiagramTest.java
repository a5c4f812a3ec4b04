package main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The P-V diagram: a line chosen with the space bar in a 4-axis cube gives a child panel.
 */
class PvDiagramTest
{
	@TempDir
	static Path dir;
	static String cube;

	@BeforeAll
	static void writeCube() throws Exception
	{
		// 16 x 12 pixels, 8 channels: a source at row 6 moves from x = 4 in channel 1 to x = 11.
		float[][][][] data = new float[1][8][12][16];
		for (int z = 0; z < 8; z++) for (int y = 0; y < 12; y++) for (int x = 0; x < 16; x++)
		{
			data[0][z][y][x] = (float)(0.05*Math.exp(-((x - 4 - z)*(x - 4 - z) + (y - 6)*(y - 6))/2.0));
		}
		cube = Cubes.write(dir, "cube.fits", data);
	}

	/**
	 * A panel showing the cube whose P-V item has made its child.
	 */
	private static FitsImagePanel source()
	{
		FitsImagePanel fp = Cubes.open(cube);
		Cubes.choose(fp, "P-V Diagram");
		fp.spaceDown = true;
		return fp;
	}

	/**
	 * Clicks with the space bar down at the given image points of a view.
	 */
	private static void click(FitsImagePanel fp, int viewIndex, double... points)
	{
		ImagePanel view = Cubes.view(fp, viewIndex);
		for (int i = 0; i < points.length; i += 2)
		{
			Point p = fp.imageToScreen(new Point2D.Double(points[i], points[i + 1]), view);
			Cubes.mouse(view, MouseEvent.MOUSE_PRESSED, p.x, p.y, MouseEvent.BUTTON1, 1);
		}
	}

	private static FitsImagePanel child(FitsImagePanel fp)
	{
		return (FitsImagePanel)fp.getParent().getComponent(1);
	}

	@Test
	void aLineAlongTheMovingSourceGivesATiltedDiagram()
	{
		FitsImagePanel fp = source();
		FitsImagePanel child = child(fp);
		assertSame(fp, child.pvParent);
		assertEquals("pv-horizontal", child.session.layoutMode);
		click(fp, 0, 1, 6, 14, 6);
		ImagePanel view = Cubes.view(fp, 0);
		BufferedImage shot = Cubes.paint(view);
		Point onLine = fp.imageToScreen(new Point2D.Double(8, 6), view);
		assertEquals(0xff0000, shot.getRGB(onLine.x, onLine.y) & 0xffffff);

		// The diagram is [position along the line][channel]: the peak channel rises along the line.
		float[][] pv = child.pvImages[0];
		assertEquals(8, pv[0].length);
		assertEquals(peak(pv[5]) + 3, peak(pv[8]));
		assertEquals(1, peak(pv[5]));
	}

	private static int peak(float[] spectrum)
	{
		int best = 0;
		for (int z = 1; z < spectrum.length; z++) if (spectrum[z] > spectrum[best]) best = z;
		return best;
	}

	@Test
	void theItemIsOffForAFileWithoutAStokesAxis() throws Exception
	{
		FitsImagePanel fp = Cubes.open(Cubes.write(dir, "cube3.fits", new float[8][12][16]));
		assertFalse(Cubes.item(fp.popupMenu, "P-V Diagram").isEnabled());
	}

	@Test
	void theSliceFollowsHorizontalVerticalAndSteepLines()
	{
		// Horizontal: 17 steps from edge to edge, and the middle row is the image row.
		FitsImagePanel fp = source();
		click(fp, 0, 2, 6, 13, 6);
		Cubes.paint(Cubes.view(fp, 0));
		float[][] slice = child(fp).image;
		assertEquals(17, slice.length);
		assertEquals(fp.image[6][5], slice[5][slice[0].length/2], 1e-6);

		// Vertical near the left edge: 13 steps, and the rotated image still reaches the right edge.
		fp = source();
		click(fp, 0, 2, 1, 2, 10);
		Cubes.paint(Cubes.view(fp, 0));
		slice = child(fp).image;
		assertEquals(13, slice.length);
		int finite = 0;
		for (int i = 0; i < slice[6].length; i++) if (!Float.isNaN(slice[6][i])) finite++;
		assertEquals(15, finite);

		// Steep: cut at the top and bottom edges, not the sides.
		fp = source();
		click(fp, 0, 5, 0, 7, 11);
		Cubes.paint(Cubes.view(fp, 0));
		assertTrue(child(fp).image.length <= 14);
	}

	@Test
	void oneTwoAndThreePointsGiveThinThenRegularAndAFourthStartsAgain()
	{
		FitsImagePanel fp = source();
		click(fp, 0, 1, 6);
		assertEquals("thin", fp.pvMode);
		assertTrue(fp.selectingLine);
		click(fp, 0, 14, 6);
		assertFalse(fp.selectingLine);
		ImagePanel view = Cubes.view(fp, 0);
		Cubes.paint(view);
		final float thin = child(fp).pvImages[0][8][4];
		assertFalse(fp.momentPending);

		// A third point two rows off makes a band, which sums five rows.
		click(fp, 0, 8, 8);
		assertEquals("regular", fp.pvMode);
		assertFalse(fp.selectingSlice);
		Cubes.paint(view);
		assertTrue(child(fp).pvImages[0][8][4] > 1.5*thin);

		click(fp, 0, 3, 3);
		assertEquals("thin", fp.pvMode);
		assertTrue(fp.selectingLine);
	}

	@Test
	void aClickInAnotherViewStartsTheSelectionAgain()
	{
		FitsImagePanel fp = Cubes.open(cube);
		Cubes.choose(fp, "Channel Map");
		Cubes.choose(fp, "P-V Diagram");
		fp.spaceDown = true;
		click(fp, 0, 1, 6, 14, 6);
		assertFalse(fp.selectingLine);
		click(fp, 1, 5, 5);
		assertTrue(fp.selectingLine);
	}

	@Test
	void removingTheChildDetachesItSoANewOneCanBeMade()
	{
		FitsImagePanel fp = source();
		FitsImagePanel child = child(fp);
		click(fp, 0, 1, 6, 14, 6);
		Cubes.choose(child, "Remove View Panel");
		assertEquals(1, fp.getParent().getComponentCount());
		assertFalse(fp.spaceSelectEnabled);
		assertFalse(fp.sliceShown);
		assertFalse(fp.isPvChildActive());

		Cubes.choose(fp, "P-V Diagram");
		assertNotSame(child, child(fp));
		assertSame(fp, child(fp).pvParent);
	}
}
