package main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.HashSet;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Color and Scale menus, and the colour table rule.
 */
class ColorScaleTest
{
	@TempDir
	static Path dir;
	static String image;

	@BeforeAll
	static void writeImage() throws Exception
	{
		// One channel of 5 x 3 pixels holding 0 to 14.
		float[][][] data = new float[1][3][5];
		for (int y = 0; y < 3; y++) for (int x = 0; x < 5; x++) data[0][y][x] = x + 5*y;
		image = Cubes.write(dir, "image.fits", data);
	}

	private static BufferedImage render(FitsImagePanel fp)
	{
		return FitsImagePanel.renderImage(0, 0, 5, 3, Cubes.view(fp, 0), fp.image, fp.minValue, fp.maxValue);
	}

	@Test
	void aColourItemRendersEveryViewInItsTableAndStaysMarked()
	{
		FitsImagePanel fp = Cubes.open(image);
		Cubes.choose(fp, "Red");
		ColorMap red = (ColorMap)AppFrame.colorMaps.get("red");
		assertSame(red, Cubes.view(fp, 0).colormap);
		BufferedImage picture = render(fp);
		for (int y = 0; y < 3; y++) for (int x = 0; x < 5; x++) assertEquals(0, picture.getRGB(x, y) & 0xffff);
		// The brightest pixel, 14 at (4, 2), is drawn in the top row with the table's last colour.
		assertEquals(red.colors.get(red.colors.size() - 1), picture.getRGB(4, 0));

		// The menu, rebuilt by a mode change, marks the table in use.
		Cubes.choose(fp, "Flipbook");
		assertTrue(Cubes.item(fp.popupMenu, "Red").isSelected());
	}

	@Test
	void logScaleLiftsTheMiddleValuesAboveLinear()
	{
		FitsImagePanel fp = Cubes.open(image);
		final int linear = new Color(render(fp).getRGB(2, 1)).getRed();
		Cubes.choose(fp, "Log");
		assertEquals("log", Cubes.view(fp, 0).scaleMode);
		BufferedImage picture = render(fp);
		assertTrue(new Color(picture.getRGB(2, 1)).getRed() > linear);
		HashSet colours = new HashSet();
		for (int y = 0; y < 3; y++) for (int x = 0; x < 5; x++) colours.add(Integer.valueOf(picture.getRGB(x, y)));
		assertTrue(colours.size() > 10);
	}

	@Test
	void tablesInterpolateBetweenControlPointsAndHoldTheirEnds()
	{
		Palette bb = new Palette("bb");
		assertEquals(new Color(255, 128, 0), bb.colorAt(0.5));
		assertEquals(new Color(128, 0, 0), bb.colorAt(0.25));
		assertEquals(Color.BLACK, bb.colorAt(-1.0));
		assertEquals(Color.WHITE, bb.colorAt(2.0));
		// A repeated position is a step: IMP 8 turns from cyan to red at the middle.
		Palette steps = new Palette("i8");
		assertEquals(Color.CYAN, steps.colorAt(0.49));
		assertEquals(Color.RED, steps.colorAt(0.5));
	}
}
