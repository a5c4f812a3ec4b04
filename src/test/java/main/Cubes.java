package main;

import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics2D;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

import nom.tam.fits.BasicHDU;
import nom.tam.fits.Fits;
import nom.tam.fits.Header;

/**
 * Writes the small FITS files the tests load, and reaches the program's
 * controls as a user does: popup items, mouse events and paints.
 */
final class Cubes
{
	static final double REST_FREQUENCY = 230.538e9;

	/**
	 * Writes data (float[][], [][][] or [][][][]) with the cards every load reads
	 * (channel 1 at the rest frequency, 0.5 MHz per channel downwards), then the
	 * extra key, value pairs.
	 */
	static String write(Path dir, String name, Object data, Object... extra) throws Exception
	{
		BasicHDU<?> hdu = Fits.makeHDU(data);
		add(hdu.getHeader(), new Object[] {"TELESCOP", "ALMA", "OBJECT", "DISK",
			"CTYPE1", "RA---SIN", "CRVAL1", 83.8221, "CDELT1", -1.0/3600, "CRPIX1", 3.0,
			"CTYPE2", "DEC--SIN", "CRVAL2", -5.3911, "CDELT2", 1.0/3600, "CRPIX2", 2.0, "LONPOLE", 180.0,
			"CTYPE3", "FREQ", "CRVAL3", REST_FREQUENCY, "CDELT3", -0.5e6, "CRPIX3", 1.0});
		add(hdu.getHeader(), extra);
		File file = dir.resolve(name).toFile();
		try (Fits fits = new Fits())
		{
			fits.addHDU(hdu);
			fits.write(file);
		}
		return file.getPath();
	}

	private static void add(Header header, Object[] cards) throws Exception
	{
		for (int i = 0; i < cards.length; i += 2)
		{
			if (cards[i + 1] instanceof String) header.addValue((String)cards[i], (String)cards[i + 1], "");
			else header.addValue((String)cards[i], (Number)cards[i + 1], "");
		}
	}

	/**
	 * A 1200 x 800 window whose one panel has opened the file.
	 */
	static FitsImagePanel open(String path)
	{
		AppFrame frame = new AppFrame();
		frame.setSize(1200, 800);
		frame.doLayout();
		FitsImagePanel fp = (FitsImagePanel)frame.getComponent(0);
		fp.loadFitsFile(path);
		return fp;
	}

	static ImagePanel view(FitsImagePanel fp, int index)
	{
		return (ImagePanel)fp.session.panels.get(index);
	}

	/**
	 * The popup item with this text, looked for through the submenus; null when absent.
	 */
	static JMenuItem item(Container menu, String text)
	{
		final Component[] items = menu instanceof JMenu? ((JMenu)menu).getMenuComponents():menu.getComponents();
		for (int i = 0; i < items.length; i++)
		{
			if (items[i] instanceof JMenuItem && text.equals(((JMenuItem)items[i]).getText())) return (JMenuItem)items[i];
			if (items[i] instanceof JMenu && item((JMenu)items[i], text) != null) return item((JMenu)items[i], text);
		}
		return null;
	}

	static void choose(FitsImagePanel fp, String text)
	{
		item(fp.popupMenu, text).doClick(0);
	}

	/**
	 * The text of the panel's label that begins with "<html>" and start.
	 */
	static String label(FitsImagePanel fp, String start)
	{
		final Component[] parts = fp.getComponents();
		for (int i = 0; i < parts.length; i++)
		{
			if (parts[i] instanceof JLabel && ((JLabel)parts[i]).getText().startsWith("<html>" + start)) return ((JLabel)parts[i]).getText();
		}
		return null;
	}

	/**
	 * Paints a component as Swing does and returns the picture.
	 */
	static BufferedImage paint(JComponent component)
	{
		BufferedImage picture = new BufferedImage(component.getWidth(), component.getHeight(), BufferedImage.TYPE_INT_RGB);
		Graphics2D g = picture.createGraphics();
		component.paint(g);
		g.dispose();
		return picture;
	}

	/**
	 * Sends a mouse event with the given button to the component's listeners.
	 */
	static void mouse(Component component, int id, int x, int y, int button, int clicks)
	{
		final int modifiers = button == MouseEvent.BUTTON1? InputEvent.BUTTON1_DOWN_MASK:InputEvent.BUTTON3_DOWN_MASK;
		component.dispatchEvent(new MouseEvent(component, id, 0L, modifiers, x, y, clicks, false, button));
	}
}
