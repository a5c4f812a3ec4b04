/*
 * Shows one rendered image of the parent FitsImagePanel (every cast assumes that parent) with
 * hover +/- zoom buttons and mouse-driven moves. A left drag sets shiftX/shiftY live from
 * startPan, panTo and endPan, then folds them into offsetX/offsetY; a right drag sets
 * dragDeltaX/dragDeltaY, which are passed to the parent's renderer. paintComponent re-renders only
 * while needsRender is set, scales the result by zoom, and draws it centred plus the offsets. A
 * one-shot click timer lets single and double clicks be told apart.
 */
package main;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.Timer;
import javax.swing.border.LineBorder;

/**
 * An image panel used in the image analysis layout.
 */
final class ImagePanel extends JPanel
{
	// Rectangular bounds
	int boundsX;
	int boundsY;
	int boundsWidth;
	int boundsHeight;

	// Position in the layout grid
	int originX;
	int originY;

	// Extent in the layout grid
	int columnSpan;
	int rowSpan;

	/**
	 * The zoomed copy that is drawn; sourceImage keeps the unscaled render it was made from.
	 */
	BufferedImage image;
	private BufferedImage sourceImage;
	ColorMap colormap;
	// Can be less that 1.0
	double zoom;
	JButton zoomInButton;
	JButton zoomOutButton;

	private Point dragStart;

	boolean dragging;
	boolean rightDragging;
	/**
	 * Right-drag distance from the panel centre while the drag is in progress.
	 */
	private int dragDeltaX;
	private int dragDeltaY;
	/**
	 * Right-drag distance added by endRightDrag; rendering uses panX + dragDeltaX.
	 */
	double panX;
	double panY;
	private Point panStart;
	/**
	 * Live left-drag displacement from panStart, added to offsetX when the pan ends.
	 */
	int shiftX;
	int shiftY;
	/**
	 * Image displacement in panel pixels from the centred position; it changes through zoomBy,
	 * endPan, recenterTo and resetOffset.
	 */
	double offsetX;
	double offsetY;

	String scaleMode;
	double baseScale;
	/**
	 * When set, the next paint re-renders from the parent's data and rescales by zoom.
	 */
	boolean needsRender;
	private boolean needsRepaint;
	GridLabelPainter gridLabelPainter;
	/**
	 * Fires once, after clickDelay milliseconds, so ClickTimerListener can act on a single click
	 * unless a double click has set doubleClick first.
	 */
	Timer clickTimer;
	private int clickDelay = 400;
	boolean doubleClick = false;
	MouseEvent pendingClick;

	/**
	 * Shows +, - buttons on image panel's top-left corner.
	 */
	final void showButtons()
	{
		zoomInButton.setVisible(true);
		zoomOutButton.setVisible(true);
	}

	/**
	 * Hides +, - buttons on image panel's top-left corner.
	 */
	final void hideButtons()
	{
		zoomInButton.setVisible(false);
		zoomOutButton.setVisible(false);
	}

	final boolean isOverButtons()
	{
		try
		{
			// getMousePosition returns null when the pointer is outside, so the dereference throws
			// and the catch answers false.
			Point p = getMousePosition(true);
			// The + button covers x 2..20, y 2..20 and the - button x 2..20, y 23..41; a point at
			// (10, 30) is over "-", while row 21 or 22 is over neither.
			if ((p.x >= 2 && p.x < 2+19) && ((p.y >= 2 && p.y < 2+19) || (p.y >= 2+21 && p.y < 2+21+19))) return true;
		}
		catch (Exception e)
		{
			// Ignore
			return false;
		}
		return false;
	}

	ImagePanel()
	{
		super();
		// No layout manager
		setLayout(null);
		originX = -1;
		originY = -1;
		columnSpan = 1;
		rowSpan = 1;

		// +, - buttons for all purposes needed
		zoomInButton = new JButton("+");
		zoomOutButton = new JButton("-");
		add(zoomInButton);
		add(zoomOutButton);
		zoomInButton.setBounds(2, 2, 19, 19);
		zoomOutButton.setBounds(2, 23, 19, 19);
		zoomInButton.setMargin(new Insets(1, 1, 1, 1));
		zoomOutButton.setMargin(new Insets(1, 1, 1, 1));
		// The buttons take no keyboard focus, so the space key stays with the view.
		zoomInButton.setFocusable(false);
		zoomOutButton.setFocusable(false);
		zoomInButton.addMouseListener(new ZoomButtonListener(this));
		zoomInButton.addMouseMotionListener(new MouseMoveForwarder(this));
		zoomOutButton.addMouseListener(new ZoomButtonListener(this));
		zoomOutButton.addMouseMotionListener(new MouseMoveForwarder(this));
		hideButtons();

		addFocusListener(new EmptyFocusListener(this));
		addKeyListener(new SpaceKeyListener(this));
		addMouseListener(new ImageMouseListener(this));
		addMouseMotionListener(new ImageMouseMotionListener(this));
		image = null;
		sourceImage = null;
		colormap = (ColorMap)AppFrame.colorMaps.get("default");
		dragStart = new Point();
		dragDeltaX = 0;
		dragDeltaY = 0;
		panX = 0.0;
		panY = 0.0;
		panStart = new Point();
		shiftX = 0;
		shiftY = 0;
		offsetX = 0.0;
		offsetY = 0.0;
		dragging = false;
		rightDragging = false;
		zoom = 1.0;
		scaleMode = "linear";
		baseScale = 1.0;
		needsRender = false;
		gridLabelPainter = new GridLabelPainter();
		needsRepaint = false;
		// No repeats, so each single click starts at most one delayed action.
		clickTimer = new Timer(clickDelay, new ClickTimerListener(this));
		clickTimer.setRepeats(false);
	}

	final void applyBounds()
	{
		needsRepaint = true;
		setBounds(boundsX, boundsY, boundsWidth, boundsHeight);
	}

	final void zoomBy(double z, boolean doZoomIn)
	{
		if (doZoomIn)
		{
			// Scaling offsets with zoom keeps the same image point at the panel centre: an offset
			// of 10 at zoom 1 becomes 20 at zoom 2.
			zoom *= z;
			offsetX  *= z;
			offsetY  *= z;
		}
		else
		{
			zoom /= z;
			offsetX  /= z;
			offsetY  /= z;
		}
		needsRender = true;
		needsRepaint = true;
		repaint();
		((FitsImagePanel)getParent()).repaint();
	}


	final void startPan(Point point)
	{
		panStart = point;
		dragging = true;
	}

	final void panTo(Point point)
	{
		updatePan(point, true, true);
	}

	final void updatePan(Point point, boolean xOn, boolean yOn)
	{
		// The flags let a caller pan along one axis only.
		if (xOn) shiftX = point.x - panStart.x;
		if (yOn) shiftY = point.y - panStart.y;
		needsRepaint = true;
		((FitsImagePanel)getParent()).repaint();
	}

	final void endPan()
	{
		// Paint adds shift + offset, so folding keeps the image where it was dropped: offset 5 and
		// shift 12 become offset 17 and shift 0.
		offsetX += shiftX;
		offsetY += shiftY;
		shiftX = 0;
		shiftY = 0;
		dragging = false;
	}

	final void recenterAt(Point point)
	{
		recenterTo(point, true, true);
	}

	final void recenterTo(Point point, boolean xOn, boolean yOn)
	{
		// Subtracting the click's distance from the centre moves that point to the centre: width
		// 400 and x 250 lower offsetX by 50.
		if (xOn) offsetX -= point.x - getSize().width/2;
		if (yOn) offsetY -= point.y - getSize().height/2;
		needsRepaint = true;
		((FitsImagePanel)getParent()).repaint();
	}

	final void resetOffset()
	{
		offsetX = 0;
		offsetY = 0;
		needsRepaint = true;
		((FitsImagePanel)getParent()).repaint();
	}

	final void beginRightDrag()
	{
		// The drag is measured from the panel centre, not from the press point.
		dragStart = new Point(getSize().width/2, getSize().height/2);
		rightDragging = true;
	}

	final void rightDragTo(Point point)
	{
		// Each move clears the stored pan, so the render uses only this drag's distance from
		// centre.
		panX = 0.0;
		panY = 0.0;
		dragDeltaX = point.x - dragStart.x;
		dragDeltaY = point.y - dragStart.y;
		needsRender = true;
		repaint();
	}

	final void endRightDrag()
	{
		panX += dragDeltaX;
		panY += dragDeltaY;
		dragDeltaX = 0;
		dragDeltaY = 0;
		rightDragging =  false;
	}

	final void resetRightDrag()
	{
		panX = 0.0;
		panY = 0.0;
		dragDeltaX = 0;
		dragDeltaY = 0;
		needsRender = true;
		repaint();
	}

	final void setImage(BufferedImage newImage)
	{
		// Both are set here; paintComponent then replaces image with a zoomed copy of sourceImage.
		image = newImage;
		sourceImage = newImage;
	}

	public final void paintComponent(Graphics g)
	{
		super.paintComponent(g);
		Graphics2D g2d = (Graphics2D)g;
		g2d.setBackground(new Color(30, 30, 60));
		g2d.clearRect(0, 0, getSize().width, getSize().height);
		FitsImagePanel ifp = (FitsImagePanel)getParent();
		if (image != null)
		{
			if (ifp.isPvChildActive())
			{
				// Work for a P-V child runs before rendering so that this paint can draw
				// selections.
				if (ifp.selectingSlice || ifp.sliceShown) ifp.computePvSlice(this);
				if (ifp.selectingLine || ifp.momentPending) ifp.computePvMoment(this);
			}
			if (needsRender)
			{
				float[][] img = null;
				float minValue = 0.0F;
				float maxValue = 0.0F;
				// A view with a P-V parent renders from the parent's data with an explicit value
				// range; otherwise the parent renders its own data.
				if (ifp.hasPvParent())
				{
					img = ifp.image;
					minValue = ifp.minValue;
					maxValue = ifp.maxValue;
					final int index = ifp.indexOfView(this);
					if (index < 0)
					{
						if (ifp.session.pvPanel == this)
						{
							img = ifp.image;
							minValue = ifp.minValue;
							maxValue = ifp.maxValue;
						}
					}
					else
					{
						// Every listed view renders the first P-V image with the PV value range.
						img = ifp.pvImages[0];
						minValue = ifp.pvMinValue;
						maxValue = ifp.pvMaxValue;
					}
					// Width comes from the row length and height from the row count of the chosen
					// array.
					setImage(FitsImagePanel.renderImage((int)panX + dragDeltaX, (int)panY + dragDeltaY, img[0].length, img.length, this, img, minValue, maxValue));
				}
				else
				{
					final int index = ifp.indexOfView(this);
					// With at most one panel the whole image is used, otherwise the channel image
					// at this view's index.
					img = ifp.session.panels.size() <= 1? ifp.image:ifp.channelImages[index];
					setImage(ifp.renderImage((int)panX + dragDeltaX, (int)panY + dragDeltaY, img[0].length, img.length, this, img));
				}
				// Scaling always starts from the unscaled render, so repeated zoom changes do not
				// compound resampling.
				image = new AffineTransformOp(AffineTransform.getScaleInstance(zoom, zoom), null).filter(sourceImage, null);
				needsRender = false;
			}

			// Centred with integer division, then moved: panel 400, image 200, offset 10 and shift
			// 5 give x = 115.
			final double x = shiftX + offsetX + (getSize().width - image.getWidth())/2;
			final double y = shiftY + offsetY + (getSize().height - image.getHeight())/2;
			g2d.drawImage(image, (int)x, (int)y, null);

			// Draw selection rect of slice
			if (ifp.isPvChildActive() && (ifp.selectingSlice || ifp.sliceShown))
			{
				// A P-V child draws its slice selection; failing that, a view with a P-V parent
				// draws the parent's region.
				ifp.drawSelection(g2d, this);
			}
			// Draw selection rect of PV selection
			else if (ifp.hasPvParent() && (ifp.pvParent.selectingSlice || ifp.pvParent.sliceShown))
			{
				ifp.drawPvRegion(g2d, this);
			}

			// Reset repaint flag
			if (needsRepaint) needsRepaint = false;

			// Show zoom factor in the status label
			final String zoomString = zoom < 1.0? Double.toString(zoom):Integer.toString((int)zoom);
			((FitsImagePanel)getParent()).statusLabel.setText(zoomString + "X");
			// Only after an image is drawn does the status show zoom (below 1 as a decimal such as
			// 0.5X, else its whole part such as 2X) and the border turn white; mouseExited resets
			// the border.
			setBorder(new LineBorder(Color.WHITE, 1));
		}
	}
}
