/*
 * Writes one 4-column, 3-row image with a FRAMEID card and one without, opens each in its own
 * window and expects both JVO items to be enabled only for the first.
 */
package main;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The two JVO items are offered only for a file with a FRAMEID.
 */
class JvoLinkTest
{
	@TempDir
	Path dir;

	@Test
	void theJvoItemsNeedAFrameId() throws Exception
	{
		float[][] data = new float[3][4];
		FitsImagePanel with = Cubes.open(Cubes.write(dir, "with.fits", data, "FRAMEID", "ALMA01234567_00_00_00"));
		FitsImagePanel without = Cubes.open(Cubes.write(dir, "without.fits", data));
		String[] items = {"Search This Data in JVO", "Launch JVO ALMA Web Quick Look Service"};
		for (int i = 0; i < items.length; i++)
		{
			assertEquals(true, Cubes.item(with.popupMenu, items[i]).isEnabled());
			assertEquals(false, Cubes.item(without.popupMenu, items[i]).isEnabled());
		}
		// The kept id drops the card's _00_00_00 tail.
		assertEquals("ALMA01234567", with.frameId);
	}
}
