/*
 * Displays a FITS image or spectral cube in a Swing panel made of one or more ImagePanel views
 * held in a PlotLayout session, and turns the cube into moment maps, a flipbook, a channel map or
 * a position-velocity (P-V) slice. loadFitsFile reads the header and the primary array into
 * data4d, data3d or data2d and sums it into image. Each later load method rebuilds the session
 * with resetViews, sets the layout mode, fills image, cubeData or channelImages, updates
 * minValue/maxValue and gives each view a BufferedImage from renderImage. For P-V work a parent
 * panel creates a linked child with createPvChild and collects up to three clicks in image
 * coordinates; computePvSlice and computePvMoment rotate the chosen line to horizontal and write
 * their results into the child. Helper methods convert between screen points, 0-based image pixels
 * and sky RA/Dec, and the *All methods pass zoom, pan and drag gestures to every view in the
 * session.
 */
package main;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.event.ActionListener;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JSlider;
import javax.swing.SwingConstants;
import javax.swing.filechooser.FileNameExtensionFilter;

import nom.tam.fits.Fits;
import nom.tam.fits.Header;

final class FitsImagePanel extends JPanel {
   /**
    * Counts constructed panels; the constructor increments it.
    */
   private static int instanceCount = 0;
   /**
    * originX, originY, width and height form the rectangle tested by contains, copied to the Swing
    * bounds by applyBounds, and used by paintComponent to place the resize handles.
    */
   int originX;      // top-left corner in pixels
   int originY;
   int width;        // width in pixels
   int height;
   /**
    * The constructor sets column and row to -1 and both spans to 1 before the panel is placed
    * anywhere.
    */
   int column;      // position in the image grid
   int row;
   int columnSpan;
   int rowSpan;
   boolean dirty;
   private JLabel infoLabel;   // file and object information
   private JLabel positionLabel;   // cursor position in the image
   JLabel statusLabel;

   /**
    * Holds the views, the optional P-V view, grid size, margins and layout mode. resetViews
    * discards it and builds a new one, so any reference to an older session or its views is stale
    * after a load.
    */
   PlotLayout session;

   // Image data given by FITS file
   boolean loaded;      // whether a FITS file is loaded
   /**
    * Set by loadFitsFile; each load method reopens this path to reread NAXIS.
    */
   private String filePath;   // FITS file path
   /**
    * Indexed [stokes][channel][row][column], as the loops below read it. createPvChild gives the
    * child the same array object, not a copy.
    */
   private float[][][][] data4d;   // 4D FITS data
   /**
    * Indexed [channel][row][column].
    */
   private float[][][] data3d;
   private float[][] data2d;
   private int naxis;
   /**
    * Indexed [row][column] with imageHeight rows. loadFitsFile fills it with the sum over every
    * channel and Stokes plane, fillMomentMap writes a moment into it in place, and showCubeChannel
    * points it at a plane of cubeData.
    */
   float[][] image;      // Processed image
   /**
    * One summed image per channel-map view, indexed by the view's position in session.panels.
    */
   float[][][] channelImages;
   /**
    * Stokes-summed cube [channel][row][column] for the flipbook; each load method sets it to null
    * before rebuilding.
    */
   private float[][][] cubeData;
   /**
    * Filled on a P-V child by computePvMoment as [0][position][channel], with its own range in
    * pvMinValue and pvMaxValue.
    */
   float[][][] pvImages;
   /**
    * createSession resets both sizes to 1; the loaders then take them from the data arrays.
    */
   private int imageWidth;    // Image size
   private int imageHeight;
   private int channelCount = 1;
   /**
    * Range of the non-NaN values last scanned. The shorter renderImage overloads use it as the
    * colour window, so it must be updated before a view is redrawn.
    */
   float minValue;      // Min data value
   float maxValue;      // Max data value
   float pvMinValue;
   float pvMaxValue;
   private String ctype1;
   private String ctype3;
   /**
    * CRVAL1 and CRVAL2 in degrees, the sky position of the reference pixel.
    */
   double refRa;   // Reference RA
   private double cdelt1;   // Pixel scale along axis 1
   private double crpix1;   // Reference pixel along axis 1
   double refDec;   // Reference Dec
   private double cdelt2;
   private double crpix2;
   private double crval3;
   private double cdelt3;
   private double crpix3;
   /**
    * CD matrix in degrees per pixel. The constructor sets all four to NaN; loadFitsFile fills them
    * from CD keywords, PC keywords times CDELT, CROTA2 with CDELT, or CDELT alone.
    */
   private double cd11;
   private double cd12;
   private double cd21;
   private double cd22;
   /**
    * LONPOLE in degrees; pixelToSky rotates the native offsets by it.
    */
   private double lonPole;
   /**
    * Half of hypot(NAXIS1 * CDELT1, NAXIS2 * CDELT2), in the units of CDELT.
    */
   double fieldRadius;
   /**
    * RESTFRQ when CTYPE3 is FREQ and the keyword exists, otherwise 0. The channel-map captions use
    * a velocity only when it is positive.
    */
   private double restFrequency;
   /**
    * Last '-'-separated piece of CTYPE1 in lower case: "RA---TAN" splits into "ra", "", "", "tan"
    * and gives "tan". pixelToSky handles sin, stg and tan and falls back to a linear mapping for
    * anything else.
    */
   private String projection;
   /**
    * Part of FRAMEID before the first underscore, or empty when the header lacks it. An empty
    * value disables the two search items in the popup menu.
    */
   String frameId = "";

   // Popup menu
   JPopupMenu popupMenu;

   // Resize handles (thin lines on edges)
   private int handleSize = 5;
   /**
    * Eight strips along the edges and corners; paintComponent sizes and places them from
    * handleSize and the width and height fields.
    */
   private ResizeHandle handleNW, handleN, handleNE;
   private ResizeHandle handleW, handleE;
   private ResizeHandle handleSW, handleS, handleSE;

   // Sliders
   JSlider rangeStartSlider;
   /**
    * The channel sliders are 1-based and range from 1 to the channel count (setupSliders).
    * thresholdSlider runs -500..500 for moment 0 and 0..500 for moments 1 and 2, in hundredths of
    * the multiplier (setSliderRange).
    */
   JSlider rangeEndSlider;
   JSlider channelStepSlider;
   JSlider thresholdSlider;
   JSlider flipbookSlider;
   
   /**
    * Captions beside the sliders; updateVisibility shows only those that the current layout mode
    * uses.
    */
   private JLabel labelFrom;
   private JLabel labelTo;
   private JLabel labelInto;
   private JLabel labelThreshold;
   private JLabel labelChannel;
   
   /**
    * Right-aligned readouts placed to the right of each slider by layoutLabels.
    */
   JLabel rangeStartValue;
   JLabel rangeEndValue;
   JLabel stepValue;
   JLabel thresholdValue;
   JLabel flipbookValue;
   
   /**
    * updateVisibility hides it on every call.
    */
   JButton updateButton;

   // PV diagram
   private FitsImagePanel pvChild = null;
   /**
    * A parent keeps its P-V child in pvChild and the child points back through pvParent.
    * createPvChild links the pair; resetViews on the child calls reset on the parent and clears
    * this link.
    */
   FitsImagePanel pvParent = null;
   /**
    * Set true by createPvChild. The first computePvSlice and the first computePvMoment afterwards
    * each copy the main view's zoom to the P-V view once and then clear their flag.
    */
   private boolean firstMomentRun = true;
   private boolean firstChannelRun = true;

   /**
    * Turned on by createPvChild and off by reset.
    */
   boolean spaceSelectEnabled = false;
   boolean isPvChild = false;
   boolean spaceDown = false;
   /**
    * Up to three Point2D.Double clicks in 0-based image coordinates of the view at selectedIndex;
    * addClickPoint clears it on a fourth click or on a click in another view.
    */
   private ArrayList clickPoints;
   /**
    * Read by drawPvRegion on the child as the third point while the parent has only two clicks.
    */
   Point2D.Double cursorWorld;
   Point cursorPoint;
   /**
    * Four integer image-pixel corners of the band from bandPoints, stored in polygon order.
    */
   private ArrayList boundaryPoints;
   /**
    * Two integer points where the chosen line meets the image borders, from edgePoints.
    * computePvMoment reads whatever value was stored last.
    */
   private ArrayList lineEnds;
   /**
    * Index in session.panels of the view that received the current clicks.
    */
   private int selectedIndex;
   /**
    * Rotation in radians that takes the chosen line onto the x axis; the slope handling keeps it
    * in [0, pi).
    */
   private double pvAngle;
   // PV flags
   String pvMode = "none";   // three modes
   /**
    * updatePvFlags sets pvMode and these four flags together from the click count: pvMode is
    * "none" with no clicks, "thin" with one or two, and "regular" with three.
    */
   boolean sliceShown = false;
   boolean momentPending = false;
   boolean selectingSlice = false;
   boolean selectingLine = false;
   
   /**
    * Chooses the channel-map caption unit: GHz, or km/s when CTYPE3 is FREQ with RESTFRQ or starts
    * with VELO.
    */
   private String spectralUnit = "frequency.ghz";   // frequency.ghz, velocity.km/s

    /**
     * Both instance overloads add to the popupMenu field, not to a menu passed in. buildMenu must
     * therefore be called with this.popupMenu, as the constructor and rebuildPopupMenu do.
     */
    private void addMenuItem(String text, ActionListener listener) {
        addMenuItem(text, this.popupMenu, listener, true);
    }
    private void addMenuItem(String text, ActionListener listener, boolean enabled) {
        addMenuItem(text, this.popupMenu, listener, enabled);
    }
    /**
     * Attaches the listener and the enabled state before adding, so a disabled item still carries
     * its listener.
     */
    private static void addMenuItem(String text, JComponent menu, ActionListener listener, boolean enabled) {
        JMenuItem item = new JMenuItem(text);
        item.addActionListener(listener);
        item.setEnabled(enabled);
        menu.add(item);
    }

   private void addRadioItem(String text, JComponent menu, ButtonGroup group, boolean selected, ActionListener listener) {
      this.addRadioItem(text, menu, group, selected, listener, true);
   }

   /**
    * Adding the item to the ButtonGroup makes the radio items in that group mutually exclusive;
    * selected marks the current mode, colour or scale.
    */
   private static void addRadioItem(String text, JComponent menu, ButtonGroup group, boolean selected, ActionListener listener, boolean enabled) {
      JRadioButtonMenuItem item = new JRadioButtonMenuItem(text, selected);
      item.addActionListener(listener);
      item.setEnabled(enabled);
      menu.add(item);
      group.add(item);
   }

   /**
    * Adds the mode, colour, scale and search items only when a file is loaded, then always appends
    * the file and grid items. The current choices come from session.layoutMode and from the first
    * view's palette name and scale mode, so the session needs at least one view.
    */
   private void buildMenu(JPopupMenu popup) {
      if (this.loaded) {
         ButtonGroup modeGroup = new ButtonGroup();
         JMenu momentMenu = new JMenu("Moment Map");
         String currentMode = this.session.layoutMode;
         this.addRadioItem("Integrated Intensity (0th)", momentMenu, modeGroup, currentMode.equals("momentmap-0"), new MomentZeroListener(this));
         this.addRadioItem("Weighted Mean Velocity (1st)", momentMenu, modeGroup, currentMode.equals("momentmap-1"), new MomentOneListener(this));
         this.addRadioItem("Weighted Velocity Dispersion (sqrt 2nd)", momentMenu, modeGroup, currentMode.equals("momentmap-2"), new MomentTwoListener(this));
         popup.add(momentMenu);
         this.addRadioItem("Flipbook", popup, modeGroup, currentMode.equals("flipbook"), new FlipbookListener(this));
         this.addRadioItem("Channel Map", popup, modeGroup, currentMode.equals("channelmap"), new ChannelMapListener(this));
         // Disabled while this panel is in a pv- mode and has a pvParent, and for files that are
         // not 4-axis cubes, as the P-V code reads data4d.
         this.addRadioItem("P-V Diagram", popup, modeGroup, currentMode.startsWith("pv-"), new PvDiagramListener(this), !this.hasPvParent() && this.naxis == 4);
         popup.addSeparator();

         ButtonGroup colorGroup = new ButtonGroup();
         JMenu colorMenu = new JMenu("Color");
         // The colour and scale marks come from the first view; setColormap and setScale apply one
         // value to every view, so the first view stands for all of them.
         String currentColor = ((ImagePanel)this.session.panels.get(0)).colormap.palette.name;
         this.addRadioItem("(Default)", colorMenu, colorGroup, currentColor.equals("default"), new DefaultColorListener(this));
         JMenu saoMenu = new JMenu("SAOImage Colours");
         this.addRadioItem("Black Body", saoMenu, colorGroup, currentColor.equals("bb"), new BlackBodyColorListener(this));
         this.addRadioItem("HEA", saoMenu, colorGroup, currentColor.equals("he"), new HeaColorListener(this));
         this.addRadioItem("IMP 8", saoMenu, colorGroup, currentColor.equals("i8"), new Imp8ColorListener(this));
         this.addRadioItem("Cool", saoMenu, colorGroup, currentColor.equals("cool"), new CoolColorListener(this));
         this.addRadioItem("A", saoMenu, colorGroup, currentColor.equals("a"), new AColorListener(this));
         this.addRadioItem("B", saoMenu, colorGroup, currentColor.equals("b"), new BColorListener(this));
         colorMenu.add(saoMenu);
         JMenu pgplotMenu = new JMenu("PGPLOT Colours");
         this.addRadioItem("Rainbow", pgplotMenu, colorGroup, currentColor.equals("rainbow"), new RainbowColorListener(this));
         this.addRadioItem("Pmroy", pgplotMenu, colorGroup, currentColor.equals("pmroy"), new PmroyColorListener(this));
         colorMenu.add(pgplotMenu);
         JMenu monoMenu = new JMenu("Monochromatic");
         this.addRadioItem("Gray", monoMenu, colorGroup, currentColor.equals("gray"), new GrayColorListener(this));
         this.addRadioItem("Red", monoMenu, colorGroup, currentColor.equals("red"), new RedColorListener(this));
         this.addRadioItem("Orange", monoMenu, colorGroup, currentColor.equals("orange"), new OrangeColorListener(this));
         this.addRadioItem("Yellow", monoMenu, colorGroup, currentColor.equals("yellow"), new YellowColorListener(this));
         this.addRadioItem("Chartreuse", monoMenu, colorGroup, currentColor.equals("chartreuse"), new ChartreuseColorListener(this));
         this.addRadioItem("Green", monoMenu, colorGroup, currentColor.equals("green"), new GreenColorListener(this));
         this.addRadioItem("Turquoise", monoMenu, colorGroup, currentColor.equals("turquoise"), new TurquoiseColorListener(this));
         this.addRadioItem("Cyan", monoMenu, colorGroup, currentColor.equals("cyan"), new CyanColorListener(this));
         this.addRadioItem("Sky Blue", monoMenu, colorGroup, currentColor.equals("skyblue"), new SkyBlueColorListener(this));
         this.addRadioItem("Blue", monoMenu, colorGroup, currentColor.equals("blue"), new BlueColorListener(this));
         this.addRadioItem("Violet", monoMenu, colorGroup, currentColor.equals("violet"), new VioletColorListener(this));
         this.addRadioItem("Magenta", monoMenu, colorGroup, currentColor.equals("magenta"), new MagentaColorListener(this));
         this.addRadioItem("Crimson", monoMenu, colorGroup, currentColor.equals("crimson"), new CrimsonColorListener(this));
         colorMenu.add(monoMenu);
         popup.add(colorMenu);

         ButtonGroup scaleGroup = new ButtonGroup();
         JMenu scaleMenu = new JMenu("Scale");
         String currentScale = ((ImagePanel)this.session.panels.get(0)).scaleMode;
         this.addRadioItem("Linear", scaleMenu, scaleGroup, currentScale.equals("linear"), new LinearScaleListener(this));
         this.addRadioItem("Squared", scaleMenu, scaleGroup, currentScale.equals("squared"), new SquaredScaleListener(this));
         this.addRadioItem("Square Root", scaleMenu, scaleGroup, currentScale.equals("sqrt"), new SqrtScaleListener(this));
         this.addRadioItem("Log", scaleMenu, scaleGroup, currentScale.equals("log"), new LogScaleListener(this));
         popup.add(scaleMenu);
         popup.addSeparator();
         // Both search items are enabled only when the header gave a FRAMEID.
         this.addMenuItem("Search This Data in JVO", new SearchJvoListener(this), this.hasFrameId());
         this.addMenuItem("Launch JVO ALMA Web Quick Look Service", new LaunchJvoListener(this), this.hasFrameId());
         popup.addSeparator();
      }

      // These items appear whether or not a file is loaded, so an empty panel can still open files
      // and edit the grid.
      this.addMenuItem("Open FITS File", new OpenFitsListener(this));
      popup.addSeparator();
      this.addMenuItem("Add View Panel", new AddViewListener(this));
      this.addMenuItem("Remove View Panel", new RemoveViewListener(this));
      popup.addSeparator();
      this.addMenuItem("Add Empty Column", new AddColumnListener(this));
      this.addMenuItem("Add Empty Row", new AddRowListener(this));
      this.addMenuItem("Remove Empty Column", new RemoveColumnListener(this));
      this.addMenuItem("Remove Empty Row", new RemoveRowListener(this));
   }

   private boolean hasFrameId() {
      return !this.frameId.equals("");
   }

   final Point getOrigin() {
     return new Point(originX, originY);
   }
   
   // The rectangle covered by the panel
   @Override
   public final boolean contains(Point loc) {
      int x = loc.x;
      int y = loc.y;
      // Bounds are half-open: with originX 10 and width 100, x from 10 to 109 is inside and x =
      // 110 is not.
      return x >= this.originX && x < this.originX + this.width && y >= this.originY && y < this.originY + this.height;
   }

   /**
    * Copies the origin and size fields to the Swing bounds; changing the fields has no visible
    * effect until this runs.
    */
   public final void applyBounds() {
      this.setBounds(this.originX, this.originY, this.width, this.height);
   }

   /**
    * Returns -1 for a view that is not in the current session, as List.indexOf does.
    */
   public final int indexOfView(ImagePanel view) {
      return this.session.panels.indexOf(view);
   }

   /**
    * Runs only when this panel has no active P-V child and is not a child itself. The child comes
    * from the parent AppFrame, so this panel must already sit in one. The child shares the cube
    * array and is switched to pv-horizontal. This panel then accepts click selections, and both
    * first-run flags are set again so the next slice and moment copy the zoom.
    */
   public final void createPvChild() {
      if (!this.isPvChildActive() && !this.hasPvParent()) {
         this.pvChild = ((AppFrame)this.getParent()).newPanel();
         this.pvChild.pvParent = this;
         this.pvChild.naxis = this.naxis;
         // Only 4- and 3-axis data are passed on; other NAXIS values leave the child without a
         // cube.
         if (this.naxis == 4) {
            this.pvChild.data4d = this.data4d;
         } else if (this.naxis == 3) {
            this.pvChild.data3d = this.data3d;
         }

         this.pvChild.frameId = this.frameId;
         this.pvChild.loaded = true;
         // resetViews must precede setLayoutMode, which writes into the session that resetViews
         // creates.
         this.pvChild.resetViews("pv-horizontal", 1);
         this.pvChild.setLayoutMode("pv-horizontal");
         this.pvChild.rebuildPopupMenu();
         this.spaceSelectEnabled = true;
         this.firstMomentRun = true;
         this.firstChannelRun = true;
         this.rebuildPopupMenu();
      }
   }

   /**
    * Clears the child link and every piece of selection state. It relies on the lists created by
    * the constructor being non-null.
    */
   public final void reset() {
      this.pvChild = null;
      this.spaceSelectEnabled = false;
      this.clickPoints.clear();
      this.boundaryPoints.clear();
      this.lineEnds.clear();
      this.selectedIndex = 0;
      this.sliceShown = false;
      this.momentPending = false;
      this.selectingSlice = false;
      this.selectingLine = false;
   }

    // Convert screen (pixel) to image coordinates
    final Point2D.Double screenToImage(Point screenPoint, ImagePanel channel) {
        // offsetX and offsetY give the screen position of the rendered image's left and top edge:
        // the pan shift, the stored offset, and half of the spare space when the view is larger
        // than its image. imageToScreen uses the same formula, so the two methods invert each
        // other.
        double offsetX = channel.shiftX + channel.offsetX + 0.5 * (channel.getSize().width - channel.image.getWidth());
        double offsetY = channel.shiftY + channel.offsetY + 0.5 * (channel.getSize().height - channel.image.getHeight());
        // [screen point] [half pixel shift] [fix origin] [expand by zoom] [scale back]
        double imageX = (screenPoint.x + 0.5) / channel.zoom + 0.5 - offsetX / channel.zoom;
        // The y axis is flipped because renderImage draws row 0 at the bottom. With zoom 1, zero
        // offsets and imageHeight 100, screen (0, 0) gives 1-based (1, 100).
        double imageY = (this.imageHeight + 1) - ((screenPoint.y + 0.5) / channel.zoom + 0.5 - offsetY / channel.zoom);
        // Subtracting 1 turns the 1-based pixel centres into the 0-based indices used by
        // image[][]; the example above becomes (0, 99).
        return new Point2D.Double(imageX - 1.0, imageY - 1.0);
    }

    // Convert an image-pixel point to screen coordinates
    private Point imagePointToScreen(Point imagePoint, ImagePanel channel) {
        // Widens an integer pixel to double so edge points and band corners can go through
        // imageToScreen.
        return this.imageToScreen(new Point2D.Double(imagePoint.getX(), imagePoint.getY()), channel);
    }

    // Image coordinates to screen coordinates
    final Point imageToScreen(Point2D.Double imagePoint, ImagePanel channel) {
        double imageX = imagePoint.x;
        double imageY = imagePoint.y;
        // Back to 1-based pixels before applying the inverse of screenToImage. Image (0, 99) with
        // the settings above gives screenX = round(-0.5 + 0.5) = 0 and screenY = round(-0.5 + (101
        // - 100 - 0.5)) = 0.
        imageX++;
        imageY++;
        double offsetX = channel.shiftX + channel.offsetX + 0.5 * (channel.getSize().width - channel.image.getWidth());
        double offsetY = channel.shiftY + channel.offsetY + 0.5 * (channel.getSize().height - channel.image.getHeight());
        int screenX = (int) Math.round(offsetX - 0.5 + channel.zoom * (imageX - 0.5));
        int screenY = (int) Math.round(offsetY - 0.5 + channel.zoom * ((double) (this.imageHeight + 1) - imageY - 0.5));
        return new Point(screenX, screenY);
    }

    // Determine the line through two image points
    // The result consists of two points where the line meets the image edges
    private static double yOnLine(double xx, Point2D.Double p1, Point2D.Double p2) { return p1.y + (p2.y - p1.y) / (p2.x - p1.x) * (xx - p1.x); }   // y(xx)
    /**
     * Gives the x where the line through p1 and p2 reaches height yy; it divides by p2.y - p1.y,
     * which edgePoints rules out as zero before calling it.
     */
    private static double xOnLine(double yy, Point2D.Double p1, Point2D.Double p2) { return p1.x + (p2.x - p1.x) / (p2.y - p1.y) * (yy - p1.y); }
    /**
     * Returns the two integer points where the line through p1 and p2 crosses a pair of image
     * borders. The pair follows the slope: x = 0 and x = width when the x change is larger, y = 0
     * and y = height otherwise. Clicks (10,10) and (20,15) on a 100x80 image give (0,5) and
     * (100,55). The other coordinate is not clamped, so an end can lie beyond the image on that
     * axis.
     */
    private ArrayList edgePoints(Point2D.Double p1, Point2D.Double p2, Dimension imageDim) {
        ArrayList edges = new ArrayList(0);
        // dy holds the change in x and dx the change in y. dy == 0 is a vertical line and dx == 0
        // a horizontal one; both cases avoid the division in xOnLine and yOnLine.
        double dy = p2.x - p1.x;
        double dx = p2.y - p1.y;
        if (dy == 0) {
            edges.add(new Point((int)Math.round(p1.x), 0));
            edges.add(new Point((int)Math.round(p1.x), imageDim.height));
        } else if (dx == 0) {
            edges.add(new Point(0, (int)Math.round(p1.y)));
            edges.add(new Point(imageDim.width, (int)Math.round(p1.y)));
        // This eliminates infinity
        } else if (dx*dx < dy*dy) {
            edges.add(new Point(0, (int)Math.round(yOnLine(0, p1, p2))));
            edges.add(new Point(imageDim.width, (int)Math.round(yOnLine(imageDim.width, p1, p2))));
        } else {
            edges.add(new Point((int)Math.round(xOnLine(0, p1, p2)), 0));
            edges.add(new Point((int)Math.round(xOnLine(imageDim.height, p1, p2)), imageDim.height));
        }
        return edges;
    }

    // Determine the band from three image points
    private static double yOnBand(double xx, Point2D.Double p1, Point2D.Double p2, Point2D.Double p3) { return p3.y + (p2.y - p1.y) / (p2.x - p1.x) * (xx - p3.x); }
    /**
     * Gives the x at height yy on the line through p3 parallel to p1-p2.
     */
    private static double xOnBand(double yy, Point2D.Double p1, Point2D.Double p2, Point2D.Double p3) { return p3.x + (p2.x - p1.x) / (p2.y - p1.y) * (yy - p3.y); }
    /**
     * Returns the four corners of a band centred on the line p1-p2 whose half-width is p3's
     * distance from that line. One side is the parallel through p3 and the other is its mirror
     * about the line, 2*line - parallel, both cut at the border pair chosen as in edgePoints.
     * Clicks (10,20) and (30,20) with p3 (15,25) on a 100x80 image give (0,15), (100,15),
     * (100,25), (0,25).
     */
    private ArrayList bandPoints(Point2D.Double p1, Point2D.Double p2, Point2D.Double p3, Dimension imageDim) {
        ArrayList boundary = new ArrayList(0);
        double dy = p2.x - p1.x;
        double dx = p2.y - p1.y;
        if (dy == 0) {
            // For a vertical line, p3.x is mirrored about p1.x; p1 = (10,*) and p3.x = 14 put the
            // sides at x = 6 and x = 14.
            boundary.add(new Point((int)Math.round(2 * p1.x - p3.x), 0));
            boundary.add(new Point((int)Math.round(p3.x), 0));
            boundary.add(new Point((int)Math.round(p3.x), imageDim.height));
            boundary.add(new Point((int)Math.round(2 * p1.x - p3.x), imageDim.height));
        } else if (dx == 0) {
            boundary.add(new Point(0, (int)Math.round(2 * p1.y - p3.y)));
            boundary.add(new Point(imageDim.width, (int)Math.round(2 * p1.y - p3.y)));
            boundary.add(new Point(imageDim.width, (int)Math.round(p3.y)));
            boundary.add(new Point(0, (int)Math.round(p3.y)));
        // This eliminates the infinite
        } else if (dx*dx < dy*dy) {
            boundary.add(new Point(0, (int)Math.round( 2 * yOnLine(0, p1, p2) - yOnBand(0, p1, p2, p3))));
            boundary.add(new Point(imageDim.width, (int)Math.round(2 * yOnLine(imageDim.width, p1, p2) - yOnBand(imageDim.width, p1, p2, p3))));
            boundary.add(new Point(imageDim.width, (int)Math.round(yOnBand(imageDim.width, p1, p2, p3))));
            boundary.add(new Point(0, (int)Math.round(yOnBand(0, p1, p2, p3))));
        } else {
            boundary.add(new Point((int)Math.round(2 * xOnLine(0, p1, p2) - xOnBand(0, p1, p2, p3)), 0));
            boundary.add(new Point((int)Math.round(xOnBand(0, p1, p2, p3)), 0));
            boundary.add(new Point((int)Math.round(xOnBand(imageDim.height, p1, p2, p3)), imageDim.height));
            boundary.add(new Point((int)Math.round(2 * xOnLine(imageDim.height, p1, p2) - xOnBand(imageDim.height, p1, p2, p3)), imageDim.height));
        }
        return boundary;
    }

    // Draw the boundary of the selected line
    final void drawSelection(Graphics2D g2D, ImagePanel channel) {
      // With one click it draws a red line from the click through the live cursor to the image
      // borders. With two or three clicks it draws the line through the first two clicks plus a
      // translucent band whose width comes from the cursor (two clicks) or the third click. It
      // stores lineEnds and boundaryPoints, which the P-V code reads afterwards. The image size is
      // read from data4d, so this needs a 4-axis cube, which the P-V menu item requires.
      if (this.clickPoints.size() == 1) {
         Point2D.Double clickPoint = (Point2D.Double)this.clickPoints.get(0);
         Point2D.Double cursorImage = this.screenToImage(this.cursorPoint, channel);
         // The Dimension is (x size, y size) of the cube's image planes.
         this.lineEnds = this.edgePoints(clickPoint, cursorImage, new Dimension(this.data4d[0][0][0].length, this.data4d[0][0].length));
         Point start = this.imagePointToScreen((Point)this.lineEnds.get(0), channel);
         Point end = this.imagePointToScreen((Point)this.lineEnds.get(1), channel);
         g2D.setPaint(Color.RED);
         g2D.draw(new Line2D.Double(start.getX(), start.getY(), end.getX(), end.getY()));
      } else if (this.clickPoints.size() >= 2) {
         Point2D.Double p1 = (Point2D.Double)this.clickPoints.get(0);
         Point2D.Double p2 = (Point2D.Double)this.clickPoints.get(1);
         // p3 stays at (0,0) only for a count above three, which addClickPoint prevents.
         Point2D.Double p3 = new Point2D.Double();
         if (this.clickPoints.size() == 2) {
            p3 = this.screenToImage(this.cursorPoint, channel);
         } else if (this.clickPoints.size() == 3) {
            p3 = (Point2D.Double)this.clickPoints.get(2);
         }

         this.lineEnds = this.edgePoints(p1, p2, new Dimension(this.data4d[0][0][0].length, this.data4d[0][0].length));
         Point start = this.imagePointToScreen((Point)this.lineEnds.get(0), channel);
         Point end = this.imagePointToScreen((Point)this.lineEnds.get(1), channel);
         g2D.setPaint(Color.RED);
         g2D.draw(new Line2D.Double(start.x, start.y, end.x, end.y));
         this.boundaryPoints = this.bandPoints(p1, p2, p3, new Dimension(this.data4d[0][0][0].length, this.data4d[0][0].length));
         // Red with 0.4 alpha, so the image stays visible under the band.
         g2D.setPaint(new Color(1.0F, 0.0F, 0.0F, 0.4F));
         Polygon box = new Polygon();
         Point s1 = this.imagePointToScreen((Point)this.boundaryPoints.get(0), channel);
         Point s2 = this.imagePointToScreen((Point)this.boundaryPoints.get(1), channel);
         Point s3 = this.imagePointToScreen((Point)this.boundaryPoints.get(2), channel);
         Point s4 = this.imagePointToScreen((Point)this.boundaryPoints.get(3), channel);
         box.addPoint(s1.x, s1.y);
         box.addPoint(s2.x, s2.y);
         box.addPoint(s3.x, s3.y);
         box.addPoint(s4.x, s4.y);
         g2D.fillPolygon(box);
      }

   }

    /**
     * Runs on a P-V child and draws on its P-V view only. A red vertical line at the view's centre
     * marks the chosen line once the parent has a click. From two clicks on, a translucent band
     * around it shows the selection width: the distance from p3 to the line, scaled by the view's
     * zoom, on each side.
     */
    final void drawPvRegion(Graphics2D g2D, ImagePanel view) {
        if (view == this.session.pvPanel) {
            double screenCenterX = 0.5 * view.getSize().width;
            if (this.pvParent.clickPoints.size() > 0) {
                g2D.setPaint(Color.RED);
                g2D.draw(new Line2D.Double(screenCenterX, 0.0, screenCenterX, view.getSize().height));
            }

            if (this.pvParent.clickPoints.size() < 2) return;

            Point2D.Double p1 = (Point2D.Double) this.pvParent.clickPoints.get(0);
            Point2D.Double p2 = (Point2D.Double) this.pvParent.clickPoints.get(1);
            Point2D.Double p3 = new Point2D.Double();
            if (this.pvParent.clickPoints.size() == 2) {
                p3 = this.pvParent.cursorWorld;
            } else if (this.pvParent.clickPoints.size() == 3) {
                p3 = (Point2D.Double) this.pvParent.clickPoints.get(2);
            }

            // a*x+b*y+c=0
            double a = p2.y - p1.y;
            double b = p1.x - p2.x;
            double c = p2.x * p1.y - p1.x * p2.y;
            // Point-to-line distance is |a*x + b*y + c| / hypot(a, b). For the line through
            // (10,20) and (30,20) and p3 (15,25): a = 0, b = -20, c = 400, so the distance is
            // |-500 + 400| / 20 = 5 pixels, and 5*zoom screen pixels on each side.
            double pvBandWidth = Math.abs(a * p3.x + b * p3.y + c) / Math.hypot(a, b) * view.zoom;
            int bandLeft = (int) Math.round(screenCenterX - pvBandWidth);
            int bandRight = (int) Math.round(screenCenterX + pvBandWidth);
            Polygon bandPolygon = new Polygon();
            bandPolygon.addPoint(bandLeft, 0);
            bandPolygon.addPoint(bandRight, 0);
            bandPolygon.addPoint(bandRight, view.getSize().height);
            bandPolygon.addPoint(bandLeft, view.getSize().height);
            g2D.setPaint(new Color(1.0F, 0.0F, 0.0F, 0.4F));
            g2D.fillPolygon(bandPolygon);
        }
    }

    /**
     * Builds a P-V slice of the 2D image and hands it to the child. The image is resampled on a
     * grid rotated so the chosen line runs along x, centred on the midpoint of lineEnds. Along x
     * the grid spans the projected line or band; across it spans ± the farthest image corner. Each
     * cell is bilinearly interpolated from image, and cells off the image become NaN. The slice,
     * its range and the rendered picture go to pvChild, so createPvChild must have run first.
     */
    final void computePvSlice(ImagePanel channel)
    {
        // Coordinates of the first click
        Point2D.Double firstPoint = (Point2D.Double) this.clickPoints.get(0);

        // Coordinates of the second click
        Point2D.Double secondPoint = new Point2D.Double();

        // Place holder for the third click
        Point2D.Double thirdPoint = new Point2D.Double();

        // Thin
        if (this.clickPoints.size() < 2) {
            // With fewer than two clicks, the live cursor takes the place of the second point.
            Point2D.Double cursorImage = this.screenToImage(this.cursorPoint, channel);
            secondPoint.x = cursorImage.x;
            secondPoint.y = cursorImage.y;
        }
        // Regular
        else {
            secondPoint = (Point2D.Double) this.clickPoints.get(1);
            if (this.clickPoints.size() == 2) {
                thirdPoint = this.screenToImage(this.cursorPoint, channel);
            } else if (this.clickPoints.size() == 3) {
                thirdPoint = (Point2D.Double) this.clickPoints.get(2);
            }
            // With two clicks the cursor sets the band width and with three the stored third click
            // does; the band corners are then refreshed for the regular mode below.
            this.boundaryPoints = this.bandPoints(firstPoint, secondPoint, thirdPoint, new Dimension(this.data4d[0][0][0].length, this.data4d[0][0].length));
        }

        // Edge points of the line, used to compute the PV diagram image size
        this.lineEnds = this.edgePoints(firstPoint,  secondPoint, new Dimension(this.data4d[0][0][0].length, this.data4d[0][0].length));

        // Compute the angle needed to rotate the selected line to horizontal
        if (secondPoint.getX() == firstPoint.getX()) this.pvAngle = Math.toRadians(90.0);
        else {
            // atan returns a value in (-pi/2, pi/2); adding pi to negative slopes keeps pvAngle in
            // [0, pi). Slope 1 gives pi/4, slope -1 gives 3pi/4, and a vertical line gives pi/2.
            double slope = (secondPoint.y-firstPoint.y) / (secondPoint.x-firstPoint.x);
            this.pvAngle = Math.atan(slope);
            // Slope < 0
            if (slope < 0) this.pvAngle = this.pvAngle + Math.toRadians(180.0);
        }

        // Line ends and its center
        Point2D.Double start = new Point2D.Double(((Point)this.lineEnds.get(0)).getX(), ((Point)this.lineEnds.get(0)).getY());
        Point2D.Double end = new Point2D.Double(((Point)this.lineEnds.get(1)).getX(), ((Point)this.lineEnds.get(1)).getY());
        // The rotation centre is the midpoint of the two edge points, not of the clicks, so the
        // slice is centred on the line's crossing of the chosen borders.
        double centerX = 0.5 * (start.x + end.x);
        double centerY = 0.5 * (start.y + end.y);
        Point2D.Double center = new Point2D.Double(centerX, centerY);

        Point2D.Double bandP1 = new Point2D.Double();
        Point2D.Double bandP2 = new Point2D.Double();
        Point2D.Double bandP3 = new Point2D.Double();
        Point2D.Double bandP4 = new Point2D.Double();
        // bandSizeX is the largest rotated x and bandStartX the smallest; the int casts truncate
        // toward zero. If pvMode is neither mode both stay 0 and the slice is one column wide.
        int bandSizeX = 0;
        int bandStartX = 0;
        // Regular
        if (this.pvMode.equals("regular")) {
            // Regular mode takes its x extent from the four band corners after rotation into the
            // line frame.
            bandP1 = new Point2D.Double(((Point)this.boundaryPoints.get(0)).getX(), ((Point)this.boundaryPoints.get(0)).getY());
            bandP2 = new Point2D.Double(((Point)this.boundaryPoints.get(1)).getX(), ((Point)this.boundaryPoints.get(1)).getY());
            bandP3 = new Point2D.Double(((Point)this.boundaryPoints.get(2)).getX(), ((Point)this.boundaryPoints.get(2)).getY());
            bandP4 = new Point2D.Double(((Point)this.boundaryPoints.get(3)).getX(), ((Point)this.boundaryPoints.get(3)).getY());
            bandP1 = this.toPvFrame(bandP1, center);
            bandP2 = this.toPvFrame(bandP2, center);
            bandP3 = this.toPvFrame(bandP3, center);
            bandP4 = this.toPvFrame(bandP4, center);
            bandSizeX = (int)Math.max(Math.max(bandP1.x, bandP2.x), Math.max(bandP3.x, bandP4.x));
            bandStartX = (int)Math.min(Math.min(bandP1.x, bandP2.x), Math.min(bandP3.x, bandP4.x));
        }
        // Thin
        else if (this.pvMode.equals("thin")) {
            // Thin mode takes its x extent from the rotated edge points alone.
            bandP1 = this.toPvFrame(start, center);
            bandP2 = this.toPvFrame(end, center);
            bandSizeX = (int)Math.max(bandP1.x, bandP2.x);
            bandStartX = (int)Math.min(bandP1.x, bandP2.x);
        }

        // Every PV diagram needs height either side of the line center
        Point2D.Double pt1 = new Point2D.Double(0.0, 0.0);
        // The four image corners are rotated and the larger of |max y| and |min y| is used on both
        // sides, so the line falls on the middle row. A 100x80 image with a horizontal line
        // through (50,40) gives corner offsets -40 and 39, so topY is 40 and the slice has 81
        // rows.
        Point2D.Double pt2 = new Point2D.Double(0.0, this.image.length - 1);
        Point2D.Double pt3 = new Point2D.Double(this.image[0].length - 1, 0.0);
        Point2D.Double pt4 = new Point2D.Double(this.image[0].length - 1, this.image.length - 1);
        pt1 = this.toPvFrame(pt1, center);
        pt2 = this.toPvFrame(pt2, center);
        pt3 = this.toPvFrame(pt3, center);
        pt4 = this.toPvFrame(pt4, center);
        int topY = (int)Math.max(Math.max(pt1.y, pt2.y), Math.max(pt3.y, pt4.y));
        int bottomY = (int)Math.min(Math.min(pt1.y, pt2.y), Math.min(pt3.y, pt4.y));
        topY = Math.max(Math.abs(topY), Math.abs(bottomY));
        bottomY = -topY;
        // Determine the image size
        int imageWidth_ = bandSizeX + -bandStartX + 1;
        int imageHeight_ = topY + -bottomY + 1;
        // Indexed [position along the line][offset across it], the transpose of image's
        // [row][column] layout.
        float[][] pvSlice = new float[imageWidth_][imageHeight_];
        for(int x_=bandStartX; x_<=bandSizeX;++x_) {
            for(int y_=bottomY;y_<=topY;++y_) {
                // Pick the pixel from the original image
                Point imagePoint = new Point(x_, y_);
                // Each grid point is rotated back into image coordinates, so samples follow the
                // rotated grid rather than the image pixels.
                Point2D.Double originCoord = this.fromPvFrame(imagePoint, center);
                // Points on the last row or column, off the image, or next to a NaN pixel come
                // back NaN.
                double interpolatedValue = bilinearInterpolation(this.image, originCoord.x, originCoord.y);
                if (Double.isNaN(interpolatedValue)) interpolatedValue = Float.NaN;
                // topY - y_ puts the largest offset at index 0.
                pvSlice[x_-bandStartX][topY-y_] = (float)interpolatedValue;
            }
        }

        // Get PV max and min values
        float maxValue = pvSlice[0][0];
        // These locals hide the fields of the same names. The range starts from the first cell and
        // is seeded again from the first non-NaN value when that cell is NaN; an all-NaN slice
        // leaves both NaN.
        float minValue = pvSlice[0][0];
        for(int x = 0; x < imageWidth_; ++x) {
            for(int y = 0; y < imageHeight_; ++y) {
                if (!Float.isNaN(pvSlice[x][y])) {
                    if (!Float.isNaN(maxValue) && !Float.isNaN(minValue)) {
                        // Max
                        if (maxValue < pvSlice[x][y]) maxValue = pvSlice[x][y];
                        // Min
                        if (pvSlice[x][y] < minValue) minValue = pvSlice[x][y];
                    } else {
                        maxValue = pvSlice[x][y];
                        minValue = pvSlice[x][y];
                    }
                }
            }
        }
        // The child receives the slice and its own range, which the renderImage call below uses.
        this.pvChild.image = pvSlice;
        this.pvChild.maxValue = maxValue;
        this.pvChild.minValue = minValue;
        // Show the flipped image in the PV panel
        ImagePanel pvPanel = this.pvChild.session.pvPanel;
        // Width and height are swapped because pvSlice is [position][offset]. renderImage reads
        // pvSlice[i][j] as row i, so position runs vertically with index 0 at the bottom, and the
        // offset runs across.
        pvPanel.setImage(this.pvChild.renderImage(0, 0, imageHeight_, imageWidth_, pvPanel, this.pvChild.image));
        // The P-V view copies the main view's zoom only on the first slice after createPvChild, so
        // later zoom changes on the P-V view are kept.
        if (this.firstMomentRun) {
            pvPanel.zoom = channel.zoom;
            this.firstMomentRun = false;
        }
        pvPanel.needsRender = true;
    }

    // Rotate image coordinates about the center so that the selected line lies along the x-axis
    private Point2D.Double toPvFrame(Point2D.Double imagePoint, Point2D.Double center) {
        // Translates to the centre, then rotates by -pvAngle. With pvAngle pi/4, the point (c.x +
        // 0.7071, c.y + 0.7071), one pixel along the line, maps to (1, 0).
        double shiftedX = imagePoint.getX() - center.x;
        double shiftedY = imagePoint.getY() - center.y;
        double sinAngle = Math.sin(this.pvAngle);
        double cosAngle = Math.cos(this.pvAngle);
        double rotatedX = cosAngle*shiftedX + sinAngle*shiftedY;
        double rotatedY = -sinAngle*shiftedX + cosAngle*shiftedY;
        return new Point2D.Double(rotatedX, rotatedY);
    }

    /**
     * Inverse of toPvFrame: it rotates by +pvAngle and adds the centre back, so fromPvFrame undoes
     * toPvFrame for integer points up to floating rounding.
     */
    private Point2D.Double fromPvFrame(Point imagePoint, Point2D.Double center) {
        double sinAngle = Math.sin(this.pvAngle);
        double cosAngle = Math.cos(this.pvAngle);
        double originalX = cosAngle*imagePoint.getX() - sinAngle*imagePoint.getY() + center.x;
        double originalY = sinAngle*imagePoint.getX() + cosAngle*imagePoint.getY() + center.y;
        return new Point2D.Double(originalX, originalY);
    }

    // Bilinear interpolation of a 2D image; NaN outside the image or next to a NaN pixel
    private static double bilinearInterpolation(float[][] data, double x, double y) {
        int ix = (int) Math.floor(x);
        int iy = (int) Math.floor(y);
        // ix must stay below length - 1 so that ix + 1 exists. A point on the last row or column
        // or at negative coordinates returns NaN, as does a NaN among the four neighbours.
        if (ix >= 0 && ix < data[0].length - 1 && iy >= 0 && iy < data.length - 1) {
            if (!Float.isNaN(data[iy][ix]) && !Float.isNaN(data[iy][ix + 1]) && !Float.isNaN(data[iy + 1][ix])
                    && !Float.isNaN(data[iy + 1][ix + 1])) {
                double fracX = x - Math.floor(x);
                double restX = 1.0 - fracX;
                double lower;
                double upper;
                // A fraction within 1e-6 of 0 reads only the left column and one within 1e-6 of 1
                // reads only the right, so x = 3.0 uses column 3 alone.
                if (fracX < 1e-06 && fracX > -1e-06) {
                    lower = restX * data[iy][ix];
                    upper = restX * data[iy + 1][ix];
                } else if (restX < 1e-06 && restX > -1e-06) {
                    lower = fracX * data[iy][ix + 1];
                    upper = fracX * data[iy + 1][ix + 1];
                } else {
                    lower = fracX * data[iy][ix + 1] + restX * data[iy][ix];
                    upper = fracX * data[iy + 1][ix + 1] + restX * data[iy + 1][ix];
                }
                double fracY = y - Math.floor(y);
                double restY = 1.0 - fracY;
                if (fracY < 1e-06 && fracY > -1e-06) {
                    return restY * lower;
                } else if (restY < 1e-06 && restY > -1e-06) {
                    return fracY * upper;
                }
                // For x = 2.25 and y = 5.5: lower = 0.25*d[5][3] + 0.75*d[5][2], upper is the same
                // on row 6, and the result is 0.5*upper + 0.5*lower.
                return fracY * upper + restY * lower;
            }
            return Double.NaN;
        }
        return Double.NaN;
    }

    // Bilinear interpolation in one stokes/channel plane of a 4D cube
    private static double bilinearInterpolation(float[][][][] data, double x, double y, int stokes, int channelIndex) {
        // Same scheme as the 2D version, applied to plane data[stokes][channelIndex]; the bounds
        // come from the first plane's sizes.
        int ix = (int) Math.floor(x);
        int iy = (int) Math.floor(y);
        if (ix >= 0 && ix < data[0][0][0].length - 1 && iy >= 0 && iy < data[0][0].length - 1) {
            float[][] plane = data[stokes][channelIndex];
            if (!Float.isNaN(plane[iy][ix]) && !Float.isNaN(plane[iy][ix + 1]) && !Float.isNaN(plane[iy + 1][ix])
                    && !Float.isNaN(plane[iy + 1][ix + 1])) {
                double fracX = x - Math.floor(x);
                double restX = 1.0 - fracX;
                double lower;
                double upper;
                if (fracX < 1e-06 && fracX > -1e-06) {
                    lower = restX * plane[iy][ix];
                    upper = restX * plane[iy + 1][ix];
                } else if (restX < 1e-06 && restX > -1e-06) {
                    lower = fracX * plane[iy][ix + 1];
                    upper = fracX * plane[iy + 1][ix + 1];
                } else {
                    lower = fracX * plane[iy][ix + 1] + restX * plane[iy][ix];
                    upper = fracX * plane[iy + 1][ix + 1] + restX * plane[iy + 1][ix];
                }
                double fracY = y - Math.floor(y);
                double restY = 1.0 - fracY;
                if (fracY < 1e-06 && fracY > -1e-06) {
                    return restY * lower;
                } else if (restY < 1e-06 && restY > -1e-06) {
                    return fracY * upper;
                }
                return fracY * upper + restY * lower;
            }
            return Double.NaN;
        }
        return Double.NaN;
    }

    /**
     * Fills the child's position-channel image from the 4D cube. For each position along the
     * rotated line and each channel, it adds up the interpolated samples across the band's
     * perpendicular extent and over every Stokes plane. Thin mode uses the single row on the line,
     * while regular mode uses the band's half-width from boundaryPoints. A cell with no non-NaN
     * sample becomes NaN. The result is rendered into the child's first list view.
     */
    final void computePvMoment(ImagePanel channel)
    {
        // The first click
        Point2D.Double firstPoint = (Point2D.Double) this.clickPoints.get(0);
        // Regular mode needs a stored second click; thin mode uses the live cursor as the second
        // point.
        Point2D.Double secondPoint = new Point2D.Double();
        // Regular
        if (this.pvMode.equals("regular")) {
            // The second click
            secondPoint = (Point2D.Double) this.clickPoints.get(1);
        }
        // Thin
        else if (this.pvMode.equals("thin")) {
            Point2D.Double cursorImage = this.screenToImage(this.cursorPoint, channel);
            secondPoint.x = cursorImage.x;
            secondPoint.y = cursorImage.y;
        }

        // Compute the angle needed to rotate the selected line to horizontal
        if (secondPoint.getX() == firstPoint.getX()) this.pvAngle = Math.toRadians(90.0);
        else {
            double slope = (secondPoint.y-firstPoint.y) / (secondPoint.x-firstPoint.x);
            this.pvAngle = Math.atan(slope);
            // Slope < 0
            if (slope < 0) this.pvAngle += Math.toRadians(180.0);
        }

        // lineEnds is not recomputed here; it holds what drawSelection or computePvSlice stored
        // last.
        Point2D.Double start = new Point2D.Double(((Point)this.lineEnds.get(0)).getX(), ((Point)this.lineEnds.get(0)).getY());
        Point2D.Double end = new Point2D.Double(((Point)this.lineEnds.get(1)).getX(), ((Point)this.lineEnds.get(1)).getY());
        double centerX = 0.5 * (start.x + end.x);
        double centerY = 0.5 * (start.y + end.y);
        Point2D.Double center = new Point2D.Double(centerX, centerY);

        Point2D.Double bandP1 = new Point2D.Double();
        Point2D.Double bandP2 = new Point2D.Double();
        Point2D.Double bandP3 = new Point2D.Double();
        Point2D.Double bandP4 = new Point2D.Double();
        int bandSizeX = 0;
        int bandSizeY = 0;
        int bandStartX = 0;
        int bandStartY = 0;
        // Regular
        if (this.pvMode.equals("regular")) {
            bandP1 = new Point2D.Double(((Point)this.boundaryPoints.get(0)).getX(), ((Point)this.boundaryPoints.get(0)).getY());
            bandP2 = new Point2D.Double(((Point)this.boundaryPoints.get(1)).getX(), ((Point)this.boundaryPoints.get(1)).getY());
            bandP3 = new Point2D.Double(((Point)this.boundaryPoints.get(2)).getX(), ((Point)this.boundaryPoints.get(2)).getY());
            bandP4 = new Point2D.Double(((Point)this.boundaryPoints.get(3)).getX(), ((Point)this.boundaryPoints.get(3)).getY());
            bandP1 = this.toPvFrame(bandP1, center);
            bandP2 = this.toPvFrame(bandP2, center);
            bandP3 = this.toPvFrame(bandP3, center);
            bandP4 = this.toPvFrame(bandP4, center);
            bandSizeX = (int)Math.max(Math.max(bandP1.x, bandP2.x), Math.max(bandP3.x, bandP4.x));
            bandStartX = (int)Math.min(Math.min(bandP1.x, bandP2.x), Math.min(bandP3.x, bandP4.x));
            // The half-width is |y| of the first rotated corner; the two band sides sit at ± that
            // distance, up to rounding the corners to whole pixels. The cast truncates, so 4.8
            // gives rows -4 to 4.
            bandSizeY = (int) Math.abs(bandP1.y);
            bandStartY = -bandSizeY;

        }
        // Thin
        else if (this.pvMode.equals("thin")) {
            bandP1 = this.toPvFrame(start, center);
            bandP2 = this.toPvFrame(end, center);
            bandSizeX = (int)Math.max(bandP1.x, bandP2.x);
            bandStartX = (int)Math.min(bandP1.x, bandP2.x);
            // Only a single row needed
            bandSizeY = 0;
            bandStartY = 0;
        }

        // Columns run along the line and the height is the channel count, data4d[0].length.
        int imageWidth_ = bandSizeX + -bandStartX + 1;
        int imageHeight_ = this.data4d[0].length;
        float[][] pvSlice = new float[imageWidth_][imageHeight_];

        // Start integrating the moment 0 along each middle point of the selected line
        if (this.naxis == 4) {
            for(int x_=bandStartX; x_<=bandSizeX;++x_) {
                for(int z_=0;z_<this.data4d[0].length;++z_) {
                    double value = 0.0;
                    // turnNaN stays true only if every sample for this position and channel,
                    // across the band and all Stokes planes, is NaN.
                    boolean turnNaN = true;
                    for(int y_=bandStartY;y_<=bandSizeY;++y_) {
                        // Pick the pixel from the original image
                        Point imagePoint = new Point(x_, y_);
                        Point2D.Double originCoord = this.fromPvFrame(imagePoint, center);
                        // Stokes planes are added together, as they are in the moment maps and the
                        // flipbook.
                        for(int w_=0;w_<this.data4d.length;++w_) {
                            double interpolatedValue = bilinearInterpolation(this.data4d, originCoord.x, originCoord.y, w_, z_);
                            if (!Double.isNaN(interpolatedValue)) {
                                turnNaN = false;
                                value += interpolatedValue;
                            }
                        }
                    }
                    if (turnNaN) value = Float.NaN;
                    pvSlice[x_-bandStartX][z_] = (float)value;
                }
            }
        }

        // Get PV max and min values
        float maxValue = Float.NaN;
        // Starting from NaN, the range is seeded from the first non-NaN cell; an all-NaN image
        // leaves both NaN.
        float minValue = Float.NaN;
        for(int x = 0; x < imageWidth_; ++x) {
            for(int y = 0; y < imageHeight_; ++y) {
                if (!Float.isNaN(pvSlice[x][y])) {
                    if (!Float.isNaN(maxValue) && !Float.isNaN(minValue)) {
                        // Max
                        if (maxValue < pvSlice[x][y]) maxValue = pvSlice[x][y];
                        // Min
                        if (pvSlice[x][y] < minValue) minValue = pvSlice[x][y];
                    } else {
                        maxValue = pvSlice[x][y];
                        minValue = pvSlice[x][y];
                    }
                }
            }
        }
        // The freshly allocated plane is replaced at once by pvSlice. The child's image field is
        // written only by computePvSlice.
        this.pvChild.pvImages = new float[1][imageWidth_][imageHeight_];
        this.pvChild.pvImages[0] = pvSlice;
        this.pvChild.pvMaxValue = maxValue;
        this.pvChild.pvMinValue = minValue;
        // Show the flipped image in the PV panel
        ImagePanel pvPanel = (ImagePanel)this.pvChild.session.panels.get(0);
        // The static renderImage is given the P-V range instead of the child's minValue/maxValue.
        // Width and height are swapped, so channel runs across and position runs down with index 0
        // at the bottom.
        pvPanel.setImage(renderImage(0, 0, imageHeight_, imageWidth_, pvPanel, this.pvChild.pvImages[0], this.pvChild.pvMinValue, this.pvChild.pvMaxValue));
        // The zoom is copied only on the first moment after createPvChild.
        if (this.firstChannelRun) {
            pvPanel.zoom = channel.zoom;
            this.firstChannelRun = false;
        }

        pvPanel.needsRender = true;
        // After a line with two or more clicks has been processed, the pending and line-selection
        // flags that updatePvFlags set are cleared.
        if (this.clickPoints.size() >= 2 && (this.momentPending || this.selectingLine)) {
            this.momentPending = false;
            this.selectingLine = false;
        }
    }

    private void rebuildPopupMenu() {
      // A new menu is built so the radio marks and enabled items match the new mode, colour and
      // scale. The field is assigned before buildMenu because addMenuItem writes to the field.
      this.popupMenu = new JPopupMenu();
      this.buildMenu(this.popupMenu);
   }

   public final void loadMomentZero() {
      // Covers every channel, since fillMomentMap clips the end to the last channel.
      // -Double.MAX_VALUE fills the threshold argument, which moment 0 does not use.
      this.loadMomentZeroRange(0, Integer.MAX_VALUE, -Double.MAX_VALUE);
   }

   /**
    * Channels are 0-based and inclusive; 0 to Integer.MAX_VALUE on a 40-channel cube covers 0..39.
    */
   public final void loadMomentZeroRange(int startChannel, int endChannel, double threshold) {
      try {
         // cubeData is dropped first so a failed load leaves no stale flipbook. resetViews
         // replaces the session, so setLayoutMode must follow it.
         this.cubeData = null;
         this.resetViews("normal", 1);
         this.setLayoutMode("momentmap-0");
         // The file is reopened only to reread NAXIS; the cube must already be in data4d or data3d
         // from loadFitsFile. Failures are printed and the panel keeps what was drawn so far.
         Fits fitsFile = new Fits(this.filePath);
         this.fillMomentMap(fitsFile, 0, startChannel, endChannel, threshold, "none");
         fitsFile.close();
         // Puts the threshold slider at -500 on its -500..500 range.
         this.setMomentThreshold(0);
         this.updateVisibility();
         this.rebuildPopupMenu();
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   public final void loadMomentOne() {
      // 1.5 is the sigma multiplier: only pixels whose moment 0 reaches at least mean + 1.5 times
      // the variance of the moment-0 map contribute, and the slider shows 150.
      this.loadMomentOneRange(0, Integer.MAX_VALUE, 1.5);
   }

   public final void loadMomentOneRange(int startChannel, int endChannel, double multiplier) {
      try {
         this.cubeData = null;
         this.resetViews("normal", 1);
         this.setLayoutMode("momentmap-1");
         Fits fitsFile = new Fits(this.filePath);
         this.fillMomentMap(fitsFile, 1, startChannel, endChannel, multiplier, "sigma");
         fitsFile.close();
         // The slider is in hundredths, so multiplier 1.5 sets 150 on the 0..500 range.
         this.setSliderRange(1, (int)(multiplier * 100.0));
         this.updateVisibility();
         this.rebuildPopupMenu();
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   public final void loadMomentTwo() {
      // Same defaults as moment 1: every channel and multiplier 1.5.
      this.loadMomentTwoRange(0, Integer.MAX_VALUE, 1.5);
   }

   /**
    * Same sequence as loadMomentOneRange with moment index 2, the velocity dispersion.
    */
   public final void loadMomentTwoRange(int startChannel, int endChannel, double multiplier) {
      try {
         this.cubeData = null;
         this.resetViews("normal", 1);
         this.setLayoutMode("momentmap-2");
         Fits fitsFile = new Fits(this.filePath);
         this.fillMomentMap(fitsFile, 2, startChannel, endChannel, multiplier, "sigma");
         fitsFile.close();
         this.setSliderRange(2, (int)(multiplier * 100.0));
         this.updateVisibility();
         this.rebuildPopupMenu();
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Rebuilds a single view, sums the cube over Stokes into cubeData and shows channel 0. The
    * colour window spans the whole cube, so every channel is drawn with the same scale.
    */
   public final void loadFlipbook() {
      try {
         this.cubeData = null;
         this.resetViews("normal", 1);
         this.setLayoutMode("flipbook");
         Fits fitsFile = new Fits(this.filePath);
         this.loadCube(fitsFile);
         fitsFile.close();
         this.showCubeChannel(0);
         this.updateVisibility();
         this.rebuildPopupMenu();
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * channelIndex is a 0-based plane of cubeData. Before loadFlipbook has filled cubeData,
    * showCubeChannel catches the failure and prints it.
    */
   public final void showChannel(int channelIndex) {
      this.showCubeChannel(channelIndex);
   }

   /**
    * columnIndex is not read; the map always has nine images covering every channel.
    */
   public final void loadChannelMap(int columnIndex) {
      this.loadChannelRange(9, 0, Integer.MAX_VALUE);
   }

   /**
    * columnCount sets both the number of views and the number of channel groups, and
    * fillChannelMap divides the clipped range evenly among them.
    */
   public final void loadChannelRange(int columnCount, int startChannel, int endChannel) {
      try {
         this.cubeData = null;
         this.resetViews("normal", columnCount);
         this.setLayoutMode("channelmap");
         Fits fitsFile = new Fits(this.filePath);
         this.fillChannelMap(fitsFile, columnCount, startChannel, endChannel);
         fitsFile.close();
         this.updateVisibility();
         this.rebuildPopupMenu();
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   public final boolean isPvChildActive() {
      return this.pvChild != null && this.pvChild.session.mode.startsWith("pv-");
   }

   /**
    * True on a P-V child whose session is still in a pv- mode.
    */
   public final boolean hasPvParent() {
      return this.session.mode.startsWith("pv-") && this.pvParent != null;
   }

   /**
    * Computes moment 0, 1 or 2 into image from the cube already held in data4d or data3d, over
    * startChannel..endChannel clipped to the cube. Moment 0 adds up every channel and Stokes value
    * per pixel. For moments 1 and 2, the threshold is sigmaMultiplier itself, or with "sigma" it
    * comes from the moment-0 map's statistics. Only pixels whose moment 0 reaches the threshold
    * contribute, and their channels are converted to radio velocities. minValue/maxValue are then
    * updated and the first view is redrawn.
    */
   private void fillMomentMap(Fits fitsFile, int momentIndex, int startChannel, int endChannel, double sigmaMultiplier, String thresholdType) {
      int width1 = 0;
      int height1 = 0;

      try {
         // Only NAXIS is reread; the data arrays and image must already match it, as loadFitsFile
         // set them up.
         this.naxis = fitsFile.getHDU(0).getHeader().getIntValue("NAXIS");
         int count = 0;
         float sumOfValues = 0.0F;
         float sumOfSquares = 0.0F;
         if (this.naxis == 4) {
            width1 = this.data4d[0][0][0].length;
            height1 = this.data4d[0][0].length;
         } else if (this.naxis == 3) {
            width1 = this.data3d[0][0].length;
            height1 = this.data3d[0].length;
         }

         this.imageWidth = width1;
         this.imageHeight = height1;
         // moment0 is kept apart because image is overwritten by the higher moments while the
         // threshold test still needs moment 0.
         float[][] moment0 = new float[this.imageHeight][this.imageWidth];
         if (this.naxis == 4) {
            int channels = this.data4d[0].length;
            int stokesCount = this.data4d.length;
            this.channelCount = channels;
            for(int y = 0; y < this.imageHeight; ++y) {
               for(int x = 0; x < this.imageWidth; ++x) {
                  // image is written in place, so it must already be imageHeight by imageWidth.
                  this.image[y][x] = 0.0F;
               }
            }

            int startChan = Math.max(startChannel, 0);
            int endChan = Math.min(endChannel, channels - 1);
            float[] sums = new float[3];

            for(int x = 0; x < width1; ++x) {
               for(int y = 0; y < height1; ++y) {
                  for(int l = 0; l < 3; ++l) {
                     sums[l] = 0.0F;
                  }

                  for(int z = startChan; z <= endChan; ++z) {
                     for(int s = 0; s < stokesCount; ++s) {
                        sums[0] += this.data4d[s][z][y][x];
                     }
                  }

                  moment0[y][x] = sums[0];
                  // The sigma statistics are collected only over non-NaN moment-0 pixels.
                  if (thresholdType.equals("sigma") && !Float.isNaN(sums[0])) {
                     sumOfValues += sums[0];
                     sumOfSquares += sums[0] * sums[0];
                     ++count;
                  }

                  this.image[y][x] = moment0[y][x];
               }
            }
         } else if (this.naxis == 3) {
            int channels = this.data3d.length;
            for(int y = 0; y < this.imageHeight; ++y) {
               for(int x = 0; x < this.imageWidth; ++x) {
                  this.image[y][x] = 0.0F;
               }
            }

            int startChan = Math.max(startChannel, 0);
            int endChan = Math.min(endChannel, channels - 1);
            float[] sums = new float[3];

            for(int x = 0; x < width1; ++x) {
               for(int y = 0; y < height1; ++y) {
                  for(int l = 0; l < 3; ++l) {
                     sums[l] = 0.0F;
                  }

                  for(int z = startChan; z <= endChan; ++z) {
                     sums[0] += this.data3d[z][y][x];
                  }

                  moment0[y][x] = sums[0];
                  if (thresholdType.equals("sigma") && !Float.isNaN(sums[0])) {
                     sumOfValues += sums[0];
                     sumOfSquares += sums[0] * sums[0];
                     ++count;
                  }

                  this.image[y][x] = moment0[y][x];
               }
            }
         }

         float threshold;
         if (thresholdType.equals("sigma")) {
            // Moment-0 values 1, 2 and 3 give mean 2 and mean square 14/3, so multiplier 1.5
            // yields 2 + 1.5*(14/3 - 4) = 3.
            float mean = sumOfValues / count;
            float meanSquare = sumOfSquares / count;
            threshold = mean + (float)sigmaMultiplier * (meanSquare - mean * mean);   // mean + n*sigma^2
         } else threshold = (float)sigmaMultiplier;   // Normal

         if (momentIndex > 0) {
            if (this.naxis == 4) {
               int channels = this.data4d[0].length;
               int stokesCount = this.data4d.length;
               this.channelCount = channels;

               for(int y = 0; y < this.imageHeight; ++y) {
                  for(int x = 0; x < this.imageWidth; ++x) {
                     this.image[y][x] = 0.0F;
                  }
               }

               int startChan = Math.max(startChannel, 0);
               int endChan = Math.min(endChannel, channels - 1);
               float[] sums = new float[3];

               for(int x = 0; x < width1; ++x) {
                  for(int y = 0; y < height1; ++y) {
                     int pixelCount = 0;

                     for(int l = 0; l < 3; ++l) {
                        sums[l] = 0.0F;
                     }

                     for(int z = startChan; z <= endChan; ++z) {
                        for(int s = 0; s < stokesCount; ++s) {
                           // In the 4-axis case only positive samples of above-threshold pixels
                           // count; the 3-axis branch below keeps every sample of such pixels.
                           if (moment0[y][x] >= threshold && this.data4d[s][z][y][x] > 0.0F) {
                              // Channel z (0-based, FITS channel z + 1) becomes a spectral value
                              // crval3 + cdelt3*(z + 1 - crpix3) and then a velocity.
                              float velocity = (float)radioVelocity(this.crval3 + this.cdelt3 * (z + 1 - this.crpix3), this.restFrequency);
                              sums[0] += this.data4d[s][z][y][x];
                              sums[1] += this.data4d[s][z][y][x] * velocity;
                              if (momentIndex >= 2) sums[2] += this.data4d[s][z][y][x] * velocity * velocity;

                              ++pixelCount;
                           }
                        }
                     }

                     // After both sums are divided by pixelCount, sums[1]/sums[0] is the
                     // intensity-weighted mean velocity. Values 1 and 3 at 10 and 20 km/s give
                     // sums 4 and 70, then 2 and 35, and 35/2 = 17.5 km/s.
                     sums[0] /= pixelCount;
                     sums[1] /= pixelCount;
                     sums[1] /= sums[0];
                     if (momentIndex >= 2) {
                        sums[2] /= pixelCount;
                        sums[2] /= sums[0];
                        // Dispersion is the square root of the weighted mean of v squared minus
                        // the squared mean. In the example, 1300/2/2 = 325 and sqrt(325 - 306.25)
                        // ≈ 4.33 km/s.
                        sums[2] = (float)Math.sqrt(sums[2] - sums[1] * sums[1]);
                     }
                     // sums[momentIndex] picks the moment that was asked for at this pixel.
                     this.image[y][x] = sums[momentIndex];
                  }
               }
            } else if (this.naxis == 3) {
               int channels = this.data3d.length;

               for(int y = 0; y < this.imageHeight; ++y) {
                  for(int x = 0; x < this.imageWidth; ++x) {
                     this.image[y][x] = 0.0F;
                  }
               }

               int startChan = Math.max(startChannel, 0);
               int endChan = Math.min(endChannel, channels - 1);
               float[] sums = new float[3];

               for(int x = 0; x < width1; ++x) {
                  for(int y = 0; y < height1; ++y) {
                     int pixelCount = 0;

                     for(int l = 0; l < 3; ++l) {
                        sums[l] = 0.0F;
                     }

                     for(int z = startChan; z <= endChan; ++z) {
                        if (moment0[y][x] >= threshold) {
                           float velocity = (float)radioVelocity(this.crval3 + this.cdelt3 * (z + 1 - this.crpix3), this.restFrequency);
                           sums[0] += this.data3d[z][y][x];
                           sums[1] += this.data3d[z][y][x] * velocity;
                           if (momentIndex >= 2) sums[2] += this.data3d[z][y][x] * velocity * velocity;

                           ++pixelCount;
                        }
                     }

                     sums[0] /= pixelCount;
                     sums[1] /= pixelCount;
                     sums[1] /= sums[0];
                     if (momentIndex >= 2) {
                        sums[2] /= pixelCount;
                        sums[2] /= sums[0];
                        sums[2] = (float)Math.sqrt(sums[2] - sums[1] * sums[1]);
                     }
                     this.image[y][x] = sums[momentIndex];
                  }
               }
            }
         }

         boolean minmaxfirstime = true;

         for(int y = 0; y < this.imageHeight; ++y) {
            for(int x = 0; x < this.imageWidth; ++x) {
               float imagevalue;
               // The scan seeds min and max from the first non-NaN pixel.
               if (!Float.isNaN(imagevalue = this.image[y][x]) && !Float.isNaN(imagevalue)) {
                  if (minmaxfirstime) {
                     this.minValue = imagevalue;
                     this.maxValue = imagevalue;
                     minmaxfirstime = false;
                  } else {
                     if (this.minValue > imagevalue) this.minValue = imagevalue;

                     if (this.maxValue < imagevalue) this.maxValue = imagevalue;
                  }
               }
            }
         }

         // Only the first view is redrawn, since a moment map has a single view.
         ImagePanel channel = (ImagePanel)this.session.panels.get(0);
         channel.setImage(this.renderImage(0, 0, channel, this.image));
         channel.repaint();
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Fills cubeData [channel][row][column]: it sums the Stokes planes of a 4-axis cube or copies a
    * 3-axis one. minValue/maxValue are taken across all channels. Any other NAXIS leaves cubeData
    * null.
    */
   private void loadCube(Fits fitsFile) {
      try {
         this.naxis = fitsFile.getHDU(0).getHeader().getIntValue("NAXIS");
         if (this.naxis == 4) {
            int width1 = this.data4d[0][0][0].length;
            int height1 = this.data4d[0][0].length;
            int channels = this.data4d[0].length;
            int stokesCount = this.data4d.length;
            this.imageWidth = width1;
            this.imageHeight = height1;
            this.channelCount = channels;
            this.cubeData = new float[this.channelCount][this.imageHeight][this.imageWidth];

            for(int x = 0; x < width1; ++x) {
               for(int y = 0; y < height1; ++y) {
                  for(int z = 0; z < this.channelCount; ++z) {
                     this.cubeData[z][y][x] = 0.0F;

                     for(int s = 0; s < stokesCount; ++s) {
                        this.cubeData[z][y][x] += this.data4d[s][z][y][x];
                     }
                  }
               }
            }
         } else if (this.naxis == 3) {
            int width1 = this.data3d[0][0].length;
            int height1 = this.data3d[0].length;
            int channels = this.data3d.length;
            this.imageWidth = width1;
            this.imageHeight = height1;
            this.channelCount = channels;
            this.cubeData = new float[this.channelCount][this.imageHeight][this.imageWidth];

            for(int x = 0; x < width1; ++x) {
               for(int y = 0; y < height1; ++y) {
                  for(int z = 0; z < this.channelCount; ++z) {
                     this.cubeData[z][y][x] = this.data3d[z][y][x];
                  }
               }
            }
         }

         boolean minmaxfirstime = true;

         for(int z = 0; z < this.channelCount; ++z) {
            for(int y = 0; y < this.imageHeight; ++y) {
               for(int x = 0; x < this.imageWidth; ++x) {
                  float value;
                  if (!Float.isNaN(value = this.cubeData[z][y][x])) {
                     if (minmaxfirstime) {
                        this.minValue = value;
                        this.maxValue = value;
                        minmaxfirstime = false;
                     } else {
                        if (this.minValue > value) this.minValue = value;

                        if (this.maxValue < value) this.maxValue = value;
                     }
                  }
               }
            }
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Points image at the cubeData plane itself rather than a copy, so a later in-place write to
    * image changes that plane.
    */
   private void showCubeChannel(int channelIndex) {
      try {
         ImagePanel channel = (ImagePanel)this.session.panels.get(0);
         this.image = this.cubeData[channelIndex];
         channel.setImage(this.renderImage(0, 0, channel, this.image));
         channel.needsRender = true;
         channel.repaint();
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Adds channels startChannel..endChannel (clipped) into columnCount images; channel z goes to
    * image (z - start)*columnCount/range. With 40 channels and 9 images, channels 0-4 go to image
    * 0 and 5-8 to image 1, so each image gets four or five. One min/max spans every image, so they
    * share a colour scale.
    */
   private void fillChannelMap(Fits fitsFile, int columnCount, int startChannel, int endChannel) {
      try {
         this.naxis = fitsFile.getHDU(0).getHeader().getIntValue("NAXIS");
         if (this.naxis == 4) {
            int width1 = this.data4d[0][0][0].length;
            int height1 = this.data4d[0][0].length;
            int channels = this.data4d[0].length;
            int stokesCount = this.data4d.length;
            this.imageWidth = width1;
            this.imageHeight = height1;
            this.channelCount = channels;
            this.channelImages = new float[columnCount][this.imageHeight][this.imageWidth];

            for(int c = 0; c < columnCount; ++c) {
               for(int y = 0; y < this.imageHeight; ++y) {
                  for(int x = 0; x < this.imageWidth; ++x) {
                     this.channelImages[c][y][x] = 0.0F;
                  }
               }
            }

            int startChan = Math.max(startChannel, 0);
            int endChan = Math.min(endChannel, channels - 1);

            // Stokes planes are added into the same images, so each image holds its channels
            // summed over Stokes.
            for(int s = 0; s < stokesCount; ++s) {
               int totalRange = endChan - startChan + 1;

               for(int z = startChan; z <= endChan; ++z) {
                  int imageIndex = (z - startChan) * columnCount / totalRange;

                  for(int y = 0; y < height1; ++y) {
                     for(int x = 0; x < width1; ++x) {
                        this.channelImages[imageIndex][y][x] += this.data4d[s][z][y][x];
                     }
                  }
               }
            }
         } else if (this.naxis == 3) {
            int width1 = this.data3d[0][0].length;
            int height1 = this.data3d[0].length;
            int channels = this.data3d.length;
            this.imageWidth = width1;
            this.imageHeight = height1;
            this.channelImages = new float[columnCount][this.imageHeight][this.imageWidth];

            for(int c = 0; c < columnCount; ++c) {
               for(int y = 0; y < this.imageHeight; ++y) {
                  for(int x = 0; x < this.imageWidth; ++x) {
                     this.channelImages[c][y][x] = 0.0F;
                  }
               }
            }

            int startChan = Math.max(startChannel, 0);
            int endChan = Math.min(endChannel, channels - 1);
            int totalRange = endChan - startChan + 1;

            for(int z = startChan; z <= endChan; ++z) {
               int imageIndex = (z - startChan) * columnCount / totalRange;

               for(int y = 0; y < height1; ++y) {
                  for(int x = 0; x < width1; ++x) {
                     this.channelImages[imageIndex][y][x] += this.data3d[z][y][x];
                  }
               }
            }
         }

         boolean minmaxfirstime = true;

         float val;
         for(int c = 0; c < columnCount; ++c) {
            for(int y = 0; y < this.imageHeight; ++y) {
               for(int x = 0; x < this.imageWidth; ++x) {
                  if (!Float.isNaN(val = this.channelImages[c][y][x])) {
                     if (minmaxfirstime) {
                        this.minValue = val;
                        this.maxValue = val;
                        minmaxfirstime = false;
                     } else {
                        if (this.minValue > val) this.minValue = val;

                        if (this.maxValue < val) this.maxValue = val;
                     }
                  }
               }
            }
         }

         // Each view shows the image at its own list index, so session.panels must hold exactly
         // columnCount views, as resetViews built them.
         Iterator<ImagePanel> panelIterator = this.session.panels.iterator();

         while(panelIterator.hasNext()) {
            ImagePanel view = panelIterator.next();
            view.setImage(this.renderImage(0, 0, view, this.channelImages[this.indexOfView(view)]));
            view.repaint();
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * The first file goes into this panel if it is still empty; any other file, or every file once
    * this panel is loaded, goes into a new panel from the parent AppFrame.
    */
   final void openFitsFiles() {
      JFileChooser fileDialog = new JFileChooser();
      fileDialog.addChoosableFileFilter(new FileNameExtensionFilter("FITS Images", "fits"));
      fileDialog.setMultiSelectionEnabled(true);
      int returnValue = fileDialog.showOpenDialog(this);
      // Cancelling leaves everything unchanged.
      if (returnValue == JFileChooser.APPROVE_OPTION) {
         File[] files = fileDialog.getSelectedFiles();
         if (this.loaded) {
            for(int i = 0; i < files.length; ++i) {
                FitsImagePanel newpanel = ((AppFrame)this.getParent()).newPanel();
                newpanel.loadFitsFile(files[i].getAbsolutePath());
            }
         } else {
            this.loadFitsFile(files[0].getAbsolutePath());

            for(int i = 1; i < files.length; ++i) {
                FitsImagePanel newpanel = ((AppFrame)this.getParent()).newPanel();
                newpanel.loadFitsFile(files[i].getAbsolutePath());
            }
         }

      }
   }

   /**
    * Reads the first HDU. Header keywords fill the info label, the fields used by the coordinate
    * conversions and the spectral axis. The data array goes to data4d, data3d or data2d by NAXIS,
    * and image becomes the sum over every channel and Stokes plane, an unthresholded moment 0.
    * Errors are printed rather than thrown; if image is still null the method stops, otherwise the
    * steps below redraw whatever image holds.
    */
   public final void loadFitsFile(String path) {
      // The mode must be set before setupSliders, which picks the threshold range from
      // session.layoutMode.
      this.resetViews("normal", 1);
      this.setLayoutMode("momentmap-0");

      try {
         Fits fitsFile = new Fits(path);
         this.filePath = path;
         Header header = fitsFile.getHDU(0).getHeader();
         this.naxis = header.getIntValue("NAXIS");
         header.getIntValue("J_BINF1");
         header.getIntValue("J_BINF2");
         header.getIntValue("J_BINF3");
         header.getIntValue("J_BINF4");
         String tel = header.getStringValue("TELESCOP").trim();
         String ins = "";
         if (header.containsKey("INSTRUME")) ins = header.getStringValue("INSTRUME").trim();

         String band = "";
         // For one telescope name, CRVAL3 in GHz picks the band label: CRVAL3 = 1.0E11 gives 100.0
         // and "Band 3". A frequency in a gap between the ranges leaves the label empty.
         if (tel.toLowerCase().equals("alma")) {
            double firstvalue;
            if (31.3 <= (firstvalue = header.getDoubleValue("CRVAL3")/1E9D) && firstvalue < 45.0)
                band = "Band 1";
            else if (84.0 <= firstvalue && firstvalue < 116.0)
                band = "Band 3";
            else if (125.0 <= firstvalue && firstvalue < 163.0)
                band = "Band 4";
            else if (163.0 <= firstvalue && firstvalue < 211.0)
                band = "Band 5";
            else if (211.0 <= firstvalue && firstvalue < 275.0)
                band = "Band 6";
            else if (275.0 <= firstvalue && firstvalue < 373.0)
                band = "Band 7";
            else if (385.0 <= firstvalue && firstvalue < 500.0)
                band = "Band 8";
            else if (602.0 <= firstvalue && firstvalue < 720.0)
                band = "Band 9";
            else if (787.0 <= firstvalue && firstvalue < 950.0)
                band = "Band 10";
         }

         // The HTML wrapper lets the JLabel break the text into lines at each br.
         String labelText = "<html>File: " + this.filePath + "<br>Object: " + header.getStringValue("OBJECT") + " [ " + tel + (ins.equals("") ? "" : "/" + ins) + " " + band + " ]<br>";
         this.infoLabel.setText(labelText);
         // A FRAMEID of "abc_01" is stored as "abc".
         if (header.containsKey("FRAMEID")) this.frameId = header.getStringValue("FRAMEID").split("_")[0];
         else this.frameId = "";

         this.crpix1 = header.getDoubleValue("CRPIX1");
         this.crpix2 = header.getDoubleValue("CRPIX2");
         this.refRa = header.getDoubleValue("CRVAL1");
         this.refDec = header.getDoubleValue("CRVAL2");
         this.cdelt1 = header.getDoubleValue("CDELT1");
         this.cdelt2 = header.getDoubleValue("CDELT2");
         // Precedence is: explicit CD keywords, then the PC matrix scaled by CDELT, then a CROTA2
         // rotation, else a diagonal of CDELT.
         if (header.containsKey("CD1_1")) {
            this.cd11 = header.getDoubleValue("CD1_1");
            this.cd12 = header.getDoubleValue("CD1_2");
            this.cd21 = header.getDoubleValue("CD2_1");
            this.cd22 = header.getDoubleValue("CD2_2");
         } else if (header.containsKey("PC001001")) {
            this.cd11 = header.getDoubleValue("PC001001") * this.cdelt1;
            this.cd12 = header.getDoubleValue("PC001002") * this.cdelt1;
            this.cd21 = header.getDoubleValue("PC002001") * this.cdelt2;
            this.cd22 = header.getDoubleValue("PC002002") * this.cdelt2;
         } else if (header.containsKey("CROTA2")) {
            // CROTA2 is in degrees; with CROTA2 = 0 the matrix reduces to the diagonal case below.
            double crota2 = header.getDoubleValue("CROTA2") * Math.PI / 180.0D;
            double sinCrota2 = Math.sin(crota2);
            double cosCrota2 = Math.cos(crota2);
            this.cd11 = cosCrota2 * this.cdelt1;
            this.cd12 = sinCrota2 * -1.0D * this.cdelt2;
            this.cd21 = sinCrota2 * this.cdelt1;
            this.cd22 = cosCrota2 * this.cdelt2;
         } else {
            this.cd11 = this.cdelt1;
            this.cd12 = 0.0D;
            this.cd21 = 0.0D;
            this.cd22 = this.cdelt2;
         }

         this.lonPole = header.getDoubleValue("LONPOLE");
         this.ctype1 = header.getStringValue("CTYPE1").trim();
         header.getStringValue("CTYPE2").trim();
         // The projection is the last '-'-separated piece of CTYPE1; pixelToSky reads it.
         String[] ctypePieces = this.ctype1.toLowerCase().split("-");
         this.projection = ctypePieces[ctypePieces.length-1];
         int n1 = header.getIntValue("NAXIS1");
         int n2 = header.getIntValue("NAXIS2");
         // Uses NAXIS1 and NAXIS2 with CDELT only, ignoring any rotation in the CD matrix.
         this.fieldRadius = Math.hypot(n1 * this.cdelt1, n2 * this.cdelt2) / 2.0D;
         if (this.naxis >= 3) {
            this.crpix3 = header.getDoubleValue("CRPIX3");
            this.crval3 = header.getDoubleValue("CRVAL3");
            this.cdelt3 = header.getDoubleValue("CDELT3");
            this.ctype3 = header.getStringValue("CTYPE3").trim();
            // A frequency axis with RESTFRQ labels channels in km/s, and without it in GHz. A VELO
            // axis uses km/s with no rest frequency. Any other CTYPE3 leaves the previous values.
            if (this.ctype3.equals("FREQ")) {
               if (header.containsKey("RESTFRQ")) {
                  this.restFrequency = header.getDoubleValue("RESTFRQ");
                  this.spectralUnit = "velocity.km/s";
               } else {
                  this.restFrequency = 0.0D;
                  this.spectralUnit = "frequency.ghz";
               }
            } else if (this.ctype3.startsWith("VELO")) {
               this.restFrequency = 0.0D;
               this.spectralUnit = "velocity.km/s";
            }
         }

         if (this.naxis == 4) {
            // getKernel returns the primary array; the cast requires float data of matching rank,
            // and otherwise the exception ends the load here.
            this.data4d = (float[][][][])fitsFile.getHDU(0).getKernel();
            int width1 = this.data4d[0][0][0].length;
            int height1 = this.data4d[0][0].length;
            int channels = this.data4d[0].length;
            int stokesCount = this.data4d.length;
            this.setupSliders(channels);
            this.imageWidth = width1;
            this.imageHeight = height1;
            this.image = new float[this.imageHeight][this.imageWidth];

            for(int y = 0; y < this.imageHeight; ++y) {
               for(int x = 0; x < this.imageWidth; ++x) {
                  this.image[y][x] = 0.0F;
               }
            }

            for(int s = 0; s < stokesCount; ++s) {
               for(int z = 0; z < channels; ++z) {
                  for(int y = 0; y < height1; ++y) {
                     for(int x = 0; x < width1; ++x) {
                        this.image[y][x] += this.data4d[s][z][y][x];
                     }
                  }
               }
            }
         } else if (this.naxis == 3) {
            this.data3d = (float[][][])fitsFile.getHDU(0).getKernel();
            int width1 = this.data3d[0][0].length;
            int height1 = this.data3d[0].length;
            int channels = this.data3d.length;
            this.setupSliders(channels);
            this.imageWidth = width1;
            this.imageHeight = height1;
            this.image = new float[this.imageHeight][this.imageWidth];

            for(int y = 0; y < this.imageHeight; ++y) {
               for(int x = 0; x < this.imageWidth; ++x) {
                  this.image[y][x] = 0.0F;
               }
            }

            for(int z = 0; z < channels; ++z) {
               for(int y = 0; y < height1; ++y) {
                  for(int x = 0; x < width1; ++x) {
                     this.image[y][x] += this.data3d[z][y][x];
                  }
               }
            }
         } else if (this.naxis == 2) {
            this.data2d = (float[][])fitsFile.getHDU(0).getKernel();
            int width1 = this.data2d[0].length;
            int height1 = this.data2d.length;
            this.imageWidth = width1;
            this.imageHeight = height1;
            this.image = new float[this.imageHeight][this.imageWidth];

            for(int y = 0; y < this.imageHeight; ++y) {
               for(int x = 0; x < this.imageWidth; ++x) {
                  this.image[y][x] = 0.0F;
               }
            }

            for(int y = 0; y < height1; ++y) {
               for(int x = 0; x < width1; ++x) {
                  this.image[y][x] += this.data2d[y][x];
               }
            }
         }

         fitsFile.close();
         // loaded is set only after the whole read succeeds; it turns on the data items in the
         // menu.
         this.loaded = true;
      } catch (Exception e) {
         e.printStackTrace();
         // A panel that never held an image has nothing to scan or redraw.
         if (this.image == null) return;
      }

      // Get image data min and max
      boolean minmaxfirstime = true;
      for(int y = 0; y < this.imageHeight; ++y) {
         for(int x = 0; x < this.imageWidth; ++x) {
            float imagevalue;
            if (!Float.isNaN(imagevalue = this.image[y][x])) {
               if (minmaxfirstime) {
                  this.minValue = imagevalue;
                  this.maxValue = imagevalue;
                  minmaxfirstime = false;
               } else {
                  if (this.minValue > imagevalue) this.minValue = imagevalue;

                  if (this.maxValue < imagevalue) this.maxValue = imagevalue;
               }
            }
         }
      }

      Iterator<ImagePanel> panelIterator = this.session.panels.iterator();
      while(panelIterator.hasNext()) {
         ImagePanel view = panelIterator.next();
         // Every view gets the same summed image and its zoom is reset to 1.
         view.setImage(this.renderImage(0, 0, view, this.image));
         view.zoom = 1.0D;
         view.repaint();
      }

      this.updateVisibility();
      this.rebuildPopupMenu();
   }

   /**
    * Renders at the panel's current image size with minValue/maxValue as the window.
    */
   private BufferedImage renderImage(int bias, int contrast, ImagePanel channel, float[][] image) {
      return this.renderImage(bias, contrast, this.imageWidth, this.imageHeight, channel, image);
   }

   /**
    * Renders at the size the caller gives, still with the panel's minValue/maxValue.
    */
   final BufferedImage renderImage(int bias, int contrast, int imageWidth, int imageHeight, ImagePanel channel, float[][] image) {
      return renderImage(bias, contrast, imageWidth, imageHeight, channel, image, this.minValue, this.maxValue);
   }

   /**
    * Maps each value to a palette colour inside a window around [minValue, maxValue]. image is
    * indexed [row][column] with imageHeight rows.
    */
   static BufferedImage renderImage(int bias, int contrast, int imageWidth, int imageHeight, ImagePanel channel, float[][] image, float minValue, float maxValue) {
      BufferedImage bufferedImage = new BufferedImage(imageWidth, imageHeight, BufferedImage.TYPE_INT_RGB);

      for(int i=0; i<imageHeight; ++i) {
         for(int j=0; j<imageWidth; ++j) {
            // Flip vertically (y)
            int flippedI = imageHeight - 1 - i;

            ColorMap colorMap = channel.colormap;
            float pixelValue = image[i][j];
            String scaleMode = channel.scaleMode;
            double baseScale = channel.baseScale;

            int pixelColor;

            if (Float.isNaN(pixelValue)) {
               pixelColor = colorMap.background;
            } else {
               // bias moves the window by bias/50 data units. contrast c narrows it by a factor
               // 10^(c/200), so c = 200 keeps a tenth of the range around its centre.
               double biasScale = bias / 50.0D;

               double contrastFactor = Math.pow(10.0D, contrast / 200.0D);
               double power = baseScale;

               // With bias and contrast 0 the window is exactly [minValue, maxValue]. min 0, max
               // 10 and contrast 200 give [4.5, 5.5].
               double lowerBound = biasScale + 0.5D * ((maxValue + minValue) - (maxValue - minValue) / contrastFactor);
               double upperBound = biasScale + 0.5D * ((maxValue + minValue) + (maxValue - minValue) / contrastFactor);

               int paletteIndex;
               // Values at or beyond the window clamp to the first or last palette colour; NaN
               // pixels take the map's background colour instead.
               if (pixelValue <= lowerBound) {
                  paletteIndex = 0;
               } else if (pixelValue >= upperBound) {
                  paletteIndex = colorMap.colors.size() - 1;
               } else {
                  double position = ((pixelValue - lowerBound) / (upperBound - lowerBound));

                  String mode = scaleMode.toLowerCase();
                  // The log scale uses baseScale as its base parameter: with baseScale 100 and
                  // position 0.5, log(50.5)/log(100) ≈ 0.85 of the palette.
                  if (mode.equals("log")) {
                     paletteIndex = (int) ((colorMap.colors.size() - 1) * Math.log((baseScale - 1.0D) * position + 1.0D) / Math.log(baseScale));
                  } else {
                     // The "linear" option
                     if (mode.equals("linear")) {
                        power = 1.0D;
                     } // The "squared" option
                     else if (mode.equals("squared")) {
                        power = 2.0D;
                     } // The "square root" option
                     else if (mode.equals("sqrt"))
                        power = 0.5D;

                     // position lies strictly between 0 and 1, so the index stays below the last
                     // colour. An unrecognised mode uses baseScale as the exponent.
                     paletteIndex = (int) ((colorMap.colors.size() - 1) * Math.pow(position, power));
                  }
               }

               pixelColor = (Integer) colorMap.colors.get(paletteIndex);
            }

            // Row i is written to flippedI so row 0 appears at the bottom, matching the y flip in
            // screenToImage.
            bufferedImage.setRGB(j, flippedI, pixelColor);
         }
      }

      return bufferedImage;
   }

   /**
    * Looks up the map by its lower-case name, gives the same map to every view, sets panX and panY
    * back to zero and marks each view for rendering again.
    */
   final void setColormap(String mapName) {
      String mapKey = mapName.toLowerCase();
      ColorMap selected = (ColorMap)AppFrame.colorMaps.get(mapKey);
      Iterator<ImagePanel> panelIterator = this.session.panels.iterator();

      while(panelIterator.hasNext()) {
         ImagePanel view = panelIterator.next();
         view.colormap = selected;
         view.panX = 0.0;
         view.panY = 0.0;
         view.needsRender = true;
         view.repaint();
      }

   }

   /**
    * Changes only the scale mode; setScale below also replaces baseScale, which the log scale and
    * any unrecognised mode read.
    */
   final void setScaleMode(String scaleMode) {
      Iterator<ImagePanel> panelIterator = this.session.panels.iterator();

      while(panelIterator.hasNext()) {
         ImagePanel view = panelIterator.next();
         view.scaleMode = scaleMode;
         view.needsRender = true;
         view.repaint();
      }

   }

   final void setScale(String scaleMode, double baseScale) {
      Iterator<ImagePanel> panelIterator = this.session.panels.iterator();

      while(panelIterator.hasNext()) {
         ImagePanel view = panelIterator.next();
         view.scaleMode = scaleMode;
         view.baseScale = baseScale;
         view.needsRender = true;
         view.repaint();
      }

   }

   /**
    * In a pv- layout the P-V view is zoomed by the same factor as well, before every list view.
    */
   final void zoomAllBy(double factor, boolean zoomIn) {
      if (this.session.layoutMode.startsWith("pv-")) {
         this.session.pvPanel.zoomBy(factor, zoomIn);
      }

      Iterator<ImagePanel> panelIterator = this.session.panels.iterator();

      while(panelIterator.hasNext()) {
         ImagePanel view = panelIterator.next();
         view.zoomBy(factor, zoomIn);
      }

   }

   final void startPanAll(Point point) {
      if (this.session.layoutMode.startsWith("pv-")) {
         this.session.pvPanel.startPan(point);
      }

      Iterator<ImagePanel> panelIterator = this.session.panels.iterator();

      while(panelIterator.hasNext()) {
         ImagePanel view = panelIterator.next();
         view.startPan(point);
      }

   }

   final void panAllTo(Point point) {
      if (this.session.layoutMode.startsWith("pv-")) {
         // The P-V view passes false where the list views pass true, so the two follow the drag
         // differently.
         this.session.pvPanel.updatePan(point, false, true);
      }

      Iterator<ImagePanel> panelIterator = this.session.panels.iterator();

      while(panelIterator.hasNext()) {
         ImagePanel view = panelIterator.next();
         view.updatePan(point, true, true);
      }

   }

   final void endPanAll() {
      if (this.session.layoutMode.startsWith("pv-")) {
         this.session.pvPanel.endPan();
      }

      Iterator<ImagePanel> panelIterator = this.session.panels.iterator();

      while(panelIterator.hasNext()) {
         ImagePanel view = panelIterator.next();
         view.endPan();
      }

   }

   final void recenterAllAt(Point point) {
      if (this.session.layoutMode.startsWith("pv-")) {
         this.session.pvPanel.recenterTo(point, false, true);
      }

      Iterator<ImagePanel> panelIterator = this.session.panels.iterator();

      while(panelIterator.hasNext()) {
         ImagePanel view = panelIterator.next();
         view.recenterTo(point, true, true);
      }

   }

   final void resetOffsetAll() {
      if (this.session.layoutMode.startsWith("pv-")) {
         this.session.pvPanel.resetOffset();
      }

      Iterator<ImagePanel> panelIterator = this.session.panels.iterator();

      while(panelIterator.hasNext()) {
         ImagePanel view = panelIterator.next();
         view.resetOffset();
      }

   }

   /**
    * Right drags go to the list views only; the P-V view does not receive them.
    */
   final void beginRightDragAll() {
      Iterator<ImagePanel> panelIterator = this.session.panels.iterator();

      while(panelIterator.hasNext()) {
         ImagePanel view = panelIterator.next();
         view.beginRightDrag();
      }

   }

   final void rightDragAllTo(Point point) {
      Iterator<ImagePanel> panelIterator = this.session.panels.iterator();

      while(panelIterator.hasNext()) {
         ImagePanel view = panelIterator.next();
         view.rightDragTo(point);
      }

   }

   final void endRightDragAll() {
      Iterator<ImagePanel> panelIterator = this.session.panels.iterator();

      while(panelIterator.hasNext()) {
         ImagePanel view = panelIterator.next();
         view.endRightDrag();
      }

   }

   final void resetRightDragAll() {
      Iterator<ImagePanel> panelIterator = this.session.panels.iterator();

      while(panelIterator.hasNext()) {
         ImagePanel view = panelIterator.next();
         view.resetRightDrag();
      }

   }

    /**
     * Projects RA/Dec in degrees about (refRa, refDec), with 57.2957... converting radians to
     * degrees. It then applies the inverse CD matrix and CRPIX to get 0-based pixels. The
     * reference position itself maps to (crpix1 - 1, crpix2 - 1).
     */
    final Point2D.Double worldToImage(Point2D.Double point) {
        double ra = point.x;
        double dec = point.y;
        ra /= 180.0D;
        ra *= Math.PI;
        dec /= 180.0D;
        dec *= Math.PI;
        double refRa_ = this.refRa / 180.0D;
        refRa_ *= Math.PI;
        double refDec_ = this.refDec / 180.0D;
        refDec_ *= Math.PI;
        double X = 57.29577951308232D * Math.cos(dec) * Math.sin(ra - refRa_);
        double Y = 57.29577951308232D * (Math.sin(dec) * Math.cos(refDec_) - Math.cos(ra - refRa_) * Math.cos(dec) * Math.sin(refDec_));
        // ratio is the determinant of the CD matrix; the next two lines apply its inverse.
        double ratio = this.cd11 * this.cd22 - this.cd12 * this.cd21;
        double x = (this.cd22 * X - this.cd12 * Y) / ratio + this.crpix1 - 1.0D;
        double y = (-this.cd21 * X + this.cd11 * Y) / ratio + this.crpix2 - 1.0D;
        return new Point2D.Double(x, y);
    }

    /**
     * Returns RA without wrapping into [0, 360).
     */
    final Point2D.Double imageToWorld(Point2D.Double point2D) {
        return this.pixelToSky(point2D, false);
    }

   /**
    * Turns 0-based pixels into RA/Dec in degrees. The CD matrix gives offsets (dx, dy) in degrees
    * and r is their length. For sin, stg and tan, sita is derived from r, and X2, Y2 are rotated
    * by LONPOLE and then about the reference point. Any other projection uses the linear CDELT
    * mapping. convertHMS wraps RA into [0, 360).
    */
   private Point2D.Double pixelToSky(Point2D.Double point2D, boolean convertHMS) {
      // Adding 1 returns to the 1-based pixels that CRPIX refers to.
      Point2D.Double p = new Point2D.Double(point2D.x+1.0, point2D.y+1.0);

      double dx = cd11 * (p.x - this.crpix1) + cd12 * (p.y - this.crpix2);  // X
      double dy = cd21 * (p.x - this.crpix1) + cd22 * (p.y - this.crpix2);
      double r = Math.hypot(dx, dy);
      // For each of the three projections X2^2 + Y2^2 = 1; for stg, (4s^2 - 1)^2 + (4s)^2 = (4s^2
      // + 1)^2. The pair therefore acts as the sine and cosine of one angle derived from r.
      double sita = 180.0/(r * Math.PI);
      double sinRefDec = Math.sin(this.refDec * Math.PI / 180.0D);
      double cosRefDec = Math.cos(this.refDec * Math.PI / 180.0D);

      double x = dx / r;
      double y = dy * -1.0/r;
      double lp = Math.sin(this.lonPole * Math.PI / 180.0D);
      double l0 = Math.cos(this.lonPole * Math.PI / 180.0D);
      double x1 = x * l0 - y * lp;
      double y1 = y * l0 + x * lp;

      double X2 =0.0;
      double Y2=0.0;
      boolean isKnownProjection = true;
      if (this.projection.equals("sin")) {
          X2 = Math.sqrt(sita*sita - 1) / sita;
          Y2 = 1 / sita;

      } else if (this.projection.equals("stg")) {
          X2 = (sita*4 * sita -1) / (sita*4 * sita +1);
          Y2 = sita * 4 / (sita*4 * sita +1);
      } else if (this.projection.equals("tan")) {
          X2 = sita / Math.hypot(sita, 1);
          Y2 = 1 / Math.hypot(sita, 1);
      } else {
         isKnownProjection = false;
      }

      double ra;
      double dec;
      if (!isKnownProjection) {
         // naive linear transform
         ra = this.refRa + this.cdelt1 * (p.x - this.crpix1);
         dec = this.refDec + this.cdelt2 * (p.y - this.crpix2);
      } else {
         double sinDec = X2 * sinRefDec + Y2 * y1 * cosRefDec;
         double cosd1 = Math.sqrt(1.0D - sinDec * sinDec);
         double sr1 = Y2 * -1.0D * x1;
         double cr1 = X2 * cosRefDec - Y2 * y1 * sinRefDec;
         ra = Math.asin(sr1 / cosd1) * 180.0D / Math.PI;
         // asin only covers -90 to 90 degrees, so a negative cosine term reflects RA to 180 - ra.
         if (cr1 < 0.0D) ra = 180.0D - ra;

         ra += this.refRa;
         dec = Math.asin(sinDec) * 180.0D/ Math.PI;
      }

       // A single step is enough as long as RA lies within one turn of the range: 365 becomes 5
       // and -10 becomes 350.
       if (convertHMS) {
           if (ra >= 360.0D) ra -= 360.0D;
           else if (ra < 0.0D) ra += 360.0D;
       }

      return new Point2D.Double(ra, dec);
   }

    /**
     * Writes the 1-based pixel, sexagesimal RA/Dec and value at the cursor into positionLabel.
     * Rounding the 0-based coordinate picks the nearest pixel. With several views the value comes
     * from channelImages at this view's index, otherwise from image. A unit is added only in the
     * three moment modes; other modes show an empty value unless the pixel is NaN.
     */
    final void showValueAt(Point point, ImagePanel channel) {
        Point2D.Double imageCoord = this.screenToImage(point, channel);
        int ix = (int)Math.round(imageCoord.x);   // integer-valued image coord
        int iy = (int)Math.round(imageCoord.y);
        int fitsix = ix + 1;
        int fitsiy = iy + 1;
        double x = imageCoord.x;
        double y = imageCoord.y;
        String value = "";
        if (ix >= 0 && ix < this.imageWidth && iy >= 0 && iy < this.imageHeight) {
            double iv;
            if (this.session.panels.size() > 1) {
                iv = this.channelImages[this.indexOfView(channel)][iy][ix];
            } else {
                iv = this.image[iy][ix];
            }

            if (Double.isNaN(iv)) {
                value = "NaN";
            } else if (this.session.layoutMode.equals("momentmap-0")) {
                // Values are truncated toward zero, not rounded, to six decimals: 0.12345678 shows
                // as 0.123456.
                value = ((double)((int)(iv*1000000D)))/1000000D + " Jy/Beam";
            } else if (this.session.layoutMode.equals("momentmap-1")) {
                value = ((double)((int)(iv*1000D)))/1000D + " km/s";
            } else if (this.session.layoutMode.equals("momentmap-2")) {
                value = ((double)((int)(iv*1000D)))/1000D + " km/s";
            }
        } else {
            value = "(outside the image)";
        }

        Point2D.Double skyPoint = this.pixelToSky(imageCoord, true);
        double ra = skyPoint.x;
        double dec = skyPoint.y;
        // Degrees divided by 15 give hours, truncated at each step. 83.6331 degrees is 5.57554 h,
        // which shows as 05:34:31.9.
        int rah = (int)(ra/15.0);   // degree to hours
        int ram = (int)(60.0*(ra/15.0 - rah));
        double ras = (int)(60.0*(60.0*(ra/15.0 - rah) - ram)*10.0)/10.0;
        // The sign is taken separately because the integer degrees of -0.5 are 0; this keeps
        // "-00:30:00.0".
        String ds = dec >= 0.0 ? "+" : "-";
        int ded = (int)Math.abs(dec);   // Integer degrees
        int dem = (int)(60.0*(Math.abs(dec) - ded));
        double des = (int)(60.0*(60.0*(Math.abs(dec) - ded) - dem)*10.0)/10.0;
        String ras2 = String.format("%02d:%02d:%04.1f", rah, ram, ras);
        String des2 = String.format("%s%02d:%02d:%04.1f", ds, ded, dem, des);
        String raAndDec = ras2 + ", " + des2;
        this.positionLabel.setText("<html>Position: " + fitsix + ", " + fitsiy + " (pix)   " + raAndDec + " (J2000)<br>Value: " + value);
    }

   /**
    * Rebuilds the session with columnCount views and carries the first view's zoom, offset, colour
    * map, scale mode and base scale to every new view.
    */
   private void resetViews(String layoutMode, int columnCount) {
      // A P-V child that rebuilds its views first clears its parent's selection and drops the
      // link, which ends the child's role.
      if (this.hasPvParent()) {
         this.pvParent.reset();
         this.pvParent = null;
      }

      // The first view's settings are read before the old session goes; the panel list must not be
      // empty here.
      double zoom = ((ImagePanel)this.session.panels.get(0)).zoom;
      double offsetX = ((ImagePanel)this.session.panels.get(0)).offsetX;
      double offsetY = ((ImagePanel)this.session.panels.get(0)).offsetY;
      ColorMap colorMap = ((ImagePanel)this.session.panels.get(0)).colormap;
      String scaleMode = ((ImagePanel)this.session.panels.get(0)).scaleMode;
      double baseScale = ((ImagePanel)this.session.panels.get(0)).baseScale;
      Iterator<ImagePanel> panelIterator = this.session.panels.iterator();

      while(panelIterator.hasNext()) {
         ImagePanel view = panelIterator.next();
         this.remove(view);
      }

      if (this.session.mode.startsWith("pv-")) {
         this.remove(this.session.pvPanel);
         this.session.pvPanel = null;
      }

      this.session.panels.clear();
      // The old layout's list is cleared before the new one is made, so anything still holding the
      // old PlotLayout sees no views.
      this.session = null;
      this.createSession(layoutMode, columnCount);
      panelIterator = this.session.panels.iterator();

      while(panelIterator.hasNext()) {
         ImagePanel view = panelIterator.next();
         view.zoom = zoom;
         view.offsetX = offsetX;
         view.offsetY = offsetY;
         view.colormap = colorMap;
         view.scaleMode = scaleMode;
         view.baseScale = baseScale;
         view.needsRender = true;
      }

   }

   /**
    * Trimmed and lower-cased so the equals and startsWith tests elsewhere match whatever case
    * callers pass.
    */
   private void setLayoutMode(String layoutMode) {
      this.session.layoutMode = layoutMode.trim().toLowerCase();
   }

   /**
    * A fourth click starts a new selection, and a click in a view other than the one holding the
    * clicks discards them. The point is stored in the 0-based image coordinates of the clicked
    * view.
    */
   final void addClickPoint(Point point, int viewIndex){
      if (this.clickPoints.size() == 3) {
         this.clickPoints.clear();
      } else if (this.clickPoints.size() > 0 && viewIndex != this.selectedIndex) {
         this.clickPoints.clear();
      }

      this.clickPoints.add(this.screenToImage(point, (ImagePanel)this.session.panels.get(viewIndex)));
      this.selectedIndex = viewIndex;
   }

    /**
     * Maps the click count to flags. 0 clears everything; 1 and 2 choose thin mode, with 1 still
     * selecting the line and 2 selecting the band width; 3 chooses regular mode with selection
     * finished. Counts above three leave the flags unchanged.
     */
    final void updatePvFlags() {
        if (this.clickPoints.size() == 0) {
            this.pvMode = "none";
            this.sliceShown = false;
            this.momentPending = false;
            this.selectingSlice = false;
            this.selectingLine = false;
        } else if (this.clickPoints.size() == 1) {
            this.pvMode = "thin";
            this.sliceShown = true;
            this.momentPending = true;
            this.selectingSlice = true;
            this.selectingLine = true;
        } else if (this.clickPoints.size() == 2) {
            this.pvMode = "thin";
            this.sliceShown = true;
            this.momentPending = true;
            this.selectingSlice = true;
            this.selectingLine = false;
        } else if (this.clickPoints.size() == 3) {
            this.pvMode = "regular";
            this.sliceShown = true;
            this.momentPending = true;
            this.selectingSlice = false;
            this.selectingLine = false;
        }
    }

   /**
    * Uses absolute positioning (null layout). It builds a one-view session, the hidden slider
    * controls with their listeners, the resize handles and the popup menu, then sets up the
    * selection state. The CD terms start as NaN and the projection as tan until a file is read.
    */
   FitsImagePanel() {
      instanceCount++;
      this.setLayout(null);
      this.column = -1;
      this.row = -1;
      this.columnSpan = 1;
      this.rowSpan = 1;
      this.infoLabel = new JLabel();
      this.infoLabel.setOpaque(true);
      this.infoLabel.setBackground(Color.WHITE);
      this.infoLabel.setForeground(Color.BLACK);
      this.infoLabel.setBounds(5, 5, 310, 50);
      this.add(this.infoLabel);
      this.positionLabel = new JLabel();
      this.positionLabel.setForeground(Color.GREEN);
      this.positionLabel.setBounds(5, 55, 310, 50);
      this.add(this.positionLabel);
      this.statusLabel = new JLabel();
      this.statusLabel.setForeground(Color.WHITE);
      this.statusLabel.setBounds(320, 5, 60, 15);
      this.add(this.statusLabel);
      // The session must exist before buildMenu and the other members that read it.
      this.createSession("normal", 1);
      this.labelFrom = new JLabel("from", SwingConstants.RIGHT);
      this.labelFrom.setOpaque(false);
      this.labelFrom.setVisible(false);
      this.labelFrom.setForeground(Color.WHITE);
      this.add(this.labelFrom);
      this.labelTo = new JLabel("to", SwingConstants.RIGHT);
      this.labelTo.setOpaque(false);
      this.labelTo.setVisible(false);
      this.labelTo.setForeground(Color.WHITE);
      this.add(this.labelTo);
      this.labelInto = new JLabel("into", SwingConstants.RIGHT);
      this.labelInto.setOpaque(false);
      this.labelInto.setVisible(false);
      this.labelInto.setForeground(Color.WHITE);
      this.add(this.labelInto);
      this.labelThreshold = new JLabel("thres.", SwingConstants.RIGHT);
      this.labelThreshold.setOpaque(false);
      this.labelThreshold.setVisible(false);
      this.labelThreshold.setForeground(Color.WHITE);
      this.add(this.labelThreshold);
      this.labelChannel = new JLabel("channel", SwingConstants.RIGHT);
      this.labelChannel.setOpaque(false);
      this.labelChannel.setVisible(false);
      this.labelChannel.setForeground(Color.WHITE);
      this.add(this.labelChannel);
      this.rangeStartSlider = new JSlider(JSlider.HORIZONTAL);
      this.rangeStartSlider.setOpaque(false);
      this.rangeStartSlider.setVisible(false);
      this.rangeStartSlider.addChangeListener(new SliderChangeListener(this));
      this.add(this.rangeStartSlider);
      this.rangeEndSlider = new JSlider(JSlider.HORIZONTAL);
      this.rangeEndSlider.setOpaque(false);
      this.rangeEndSlider.setVisible(false);
      this.rangeEndSlider.addChangeListener(new SliderChangeListener(this));
      this.add(this.rangeEndSlider);
      this.channelStepSlider = new JSlider(JSlider.HORIZONTAL);
      this.channelStepSlider.setOpaque(false);
      this.channelStepSlider.setVisible(false);
      this.channelStepSlider.addChangeListener(new SliderChangeListener(this));
      this.add(this.channelStepSlider);
      this.thresholdSlider = new JSlider(JSlider.HORIZONTAL);
      this.thresholdSlider.setOpaque(false);
      this.thresholdSlider.setVisible(false);
      this.thresholdSlider.addChangeListener(new SliderChangeListener(this));
      this.add(this.thresholdSlider);
      this.flipbookSlider = new JSlider(JSlider.HORIZONTAL);
      this.flipbookSlider.setOpaque(false);
      this.flipbookSlider.setVisible(false);
      this.flipbookSlider.addChangeListener(new SliderChangeListener(this));
      this.add(this.flipbookSlider);
      this.rangeStartValue = new JLabel("", SwingConstants.RIGHT);
      this.rangeStartValue.setOpaque(false);
      this.rangeStartValue.setVisible(false);
      this.rangeStartValue.setForeground(Color.WHITE);
      this.add(this.rangeStartValue);
      this.rangeEndValue = new JLabel("", SwingConstants.RIGHT);
      this.rangeEndValue.setOpaque(false);
      this.rangeEndValue.setVisible(false);
      this.rangeEndValue.setForeground(Color.WHITE);
      this.add(this.rangeEndValue);
      this.stepValue = new JLabel("", SwingConstants.RIGHT);
      this.stepValue.setOpaque(false);
      this.stepValue.setVisible(false);
      this.stepValue.setForeground(Color.WHITE);
      this.add(this.stepValue);
      this.thresholdValue = new JLabel("", SwingConstants.RIGHT);
      this.thresholdValue.setOpaque(false);
      this.thresholdValue.setVisible(false);
      this.thresholdValue.setForeground(Color.WHITE);
      this.add(this.thresholdValue);
      this.flipbookValue = new JLabel("", SwingConstants.RIGHT);
      this.flipbookValue.setOpaque(false);
      this.flipbookValue.setVisible(false);
      this.flipbookValue.setForeground(Color.WHITE);
      this.add(this.flipbookValue);
      this.updateButton = new JButton("Update");
      this.updateButton.setForeground(Color.BLACK);
      this.updateButton.setBackground(Color.ORANGE);
      this.updateButton.setVisible(false);
      this.updateButton.addMouseListener(new UpdateClickListener(this));
      this.add(this.updateButton);
      // getSize is still zero at this point, so these bounds are provisional; paintComponent calls
      // layoutLabels again with the real size.
      this.layoutLabels();
      this.handleNW = new ResizeHandle("NW");
      this.add(this.handleNW);
      this.handleN = new ResizeHandle("N");
      this.add(this.handleN);
      this.handleNE = new ResizeHandle("NE");
      this.add(this.handleNE);
      this.handleW = new ResizeHandle("W");
      this.add(this.handleW);
      this.handleE = new ResizeHandle("E");
      this.add(this.handleE);
      this.handleSW = new ResizeHandle("SW");
      this.add(this.handleSW);
      this.handleS = new ResizeHandle("S");
      this.add(this.handleS);
      this.handleSE = new ResizeHandle("SE");
      this.add(this.handleSE);
      this.popupMenu = new JPopupMenu();
      this.buildMenu(this.popupMenu);
      this.addMouseListener(new PopupMouseListener(this));
      this.addMouseMotionListener(new DragForwardListener(this));
      this.loaded = false;
      this.clickPoints = new ArrayList(0);
      this.pvMode = "none";
      this.sliceShown = false;
      this.momentPending = false;
      this.selectingSlice = false;
      this.selectingLine = false;
      this.boundaryPoints = new ArrayList(0);
      this.lineEnds = new ArrayList(0);
      this.cd11 = Double.NaN;
      this.cd12 = Double.NaN;
      this.cd21 = Double.NaN;
      this.cd22 = Double.NaN;
      this.projection = "tan";
   }

   /**
    * All channel sliders are 1-based. The step slider starts at 9, the number of images
    * loadChannelMap asks for; JSlider clamps that to the maximum for smaller cubes.
    */
   private void setupSliders(int channelCount) {
      this.channelCount = channelCount;
      this.flipbookSlider.setMinimum(1);
      this.flipbookSlider.setMaximum(this.channelCount);
      this.flipbookSlider.setValue(1);
      this.rangeStartSlider.setMinimum(1);
      this.rangeStartSlider.setMaximum(this.channelCount);
      this.rangeStartSlider.setValue(1);
      this.rangeEndSlider.setMinimum(1);
      this.rangeEndSlider.setMaximum(this.channelCount);
      this.rangeEndSlider.setValue(this.channelCount);
      this.channelStepSlider.setMinimum(1);
      this.channelStepSlider.setMaximum(this.channelCount);
      this.channelStepSlider.setValue(9);
      if (this.session.layoutMode.equals("momentmap-0")) {
         this.setMomentThreshold(0);
      } else if (this.session.layoutMode.equals("momentmap-1")) {
         this.setMomentThreshold(1);
      } else if (this.session.layoutMode.equals("momentmap-2")) {
         this.setMomentThreshold(2);
      }

   }

   private void setMomentThreshold(int momentIndex) {
      if (momentIndex == 0) this.setSliderRange(0, -500);
      else this.setSliderRange(momentIndex, 150);

   }

   /**
    * defaultThreshold is used only for moments 1 and 2, in hundredths of the sigma multiplier.
    */
   private void setSliderRange(int momentIndex, int defaultThreshold) {
      if (momentIndex == 0) {
         this.thresholdSlider.setMinimum(-500);
         this.thresholdSlider.setMaximum(500);
         this.thresholdSlider.setValue(-500);
      } else {
         this.thresholdSlider.setMinimum(0);
         this.thresholdSlider.setMaximum(500);
         this.thresholdSlider.setValue(defaultThreshold);
      }

   }

   /**
    * Builds right-aligned columns from the panel width: a 5 px margin, 55 px readouts, 100 px
    * sliders and 40 px captions with a gap before them. Rows at y = 5, 20 and 35 share slots
    * between modes (from/channel, into/threshold), which works because updateVisibility never
    * shows both members of a pair.
    */
   private void layoutLabels() {
      this.labelChannel.setBounds(this.getSize().width - 5 - 55 - 100 - 45, 5, 40, 15);
      this.labelFrom.setBounds(this.getSize().width - 5 - 55 - 100 - 45, 5, 40, 15);
      this.labelTo.setBounds(this.getSize().width - 5 - 55 - 100 - 45, 20, 40, 15);
      this.labelInto.setBounds(this.getSize().width - 5 - 55 - 100 - 45, 35, 40, 15);
      this.labelThreshold.setBounds(this.getSize().width - 5 - 55 - 100 - 45, 35, 40, 15);
      this.flipbookSlider.setBounds(this.getSize().width - 5 - 55 - 100, 5, 100, 15);
      this.rangeStartSlider.setBounds(this.getSize().width - 5 - 55 - 100, 5, 100, 15);
      this.rangeEndSlider.setBounds(this.getSize().width - 5 - 55 - 100, 20, 100, 15);
      this.channelStepSlider.setBounds(this.getSize().width - 5 - 55 - 100, 35, 100, 15);
      this.thresholdSlider.setBounds(this.getSize().width - 5 - 55 - 100, 35, 100, 15);
      this.flipbookValue.setBounds(this.getSize().width - 5 - 55, 5, 55, 15);
      this.rangeStartValue.setBounds(this.getSize().width - 5 - 55, 5, 55, 15);
      this.rangeEndValue.setBounds(this.getSize().width - 5 - 55, 20, 55, 15);
      this.stepValue.setBounds(this.getSize().width - 5 - 55, 35, 55, 15);
      this.thresholdValue.setBounds(this.getSize().width - 5 - 55, 35, 55, 15);
      this.updateButton.setMargin(new Insets(1, 1, 1, 1));
      this.updateButton.setBounds(this.getSize().width - 5 - 190, 60, 190, 20);
   }

   /**
    * Range sliders show for moment and channel maps, the step slider only for channel maps, the
    * threshold only for moments 1 and 2, and the channel slider only for the flipbook. P-V and
    * normal modes show none of them.
    */
   private void updateVisibility() {
      boolean isMoment = this.session.layoutMode.startsWith("momentmap-");
      boolean isMoment0 = this.session.layoutMode.equals("momentmap-0");
      boolean isThresholdVisible = isMoment && !isMoment0;
      boolean isChannelMap = this.session.layoutMode.equals("channelmap");
      boolean isRangeSlidersVisible = isMoment || isChannelMap;
      boolean isFlipbook = this.session.layoutMode.equals("flipbook");
      this.labelFrom.setVisible(isRangeSlidersVisible);
      this.rangeStartSlider.setVisible(isRangeSlidersVisible);
      this.rangeStartValue.setVisible(isRangeSlidersVisible);
      this.labelTo.setVisible(isRangeSlidersVisible);
      this.rangeEndSlider.setVisible(isRangeSlidersVisible);
      this.rangeEndValue.setVisible(isRangeSlidersVisible);
      this.labelInto.setVisible(isChannelMap);
      this.channelStepSlider.setVisible(isChannelMap);
      this.stepValue.setVisible(isChannelMap);
      this.labelThreshold.setVisible(isThresholdVisible);
      this.thresholdSlider.setVisible(isThresholdVisible);
      this.thresholdValue.setVisible(isThresholdVisible);
      this.labelChannel.setVisible(isFlipbook);
      this.flipbookSlider.setVisible(isFlipbook);
      this.flipbookValue.setVisible(isFlipbook);
      this.updateButton.setVisible(false);
      this.layoutLabels();
   }

   /**
    * Creates a PlotLayout at the panel's size and adds slotCount views one by one, growing the
    * grid whenever it is full. Each new view takes the first free cell in row-major order, except
    * when a non-P-V layout gains a column; then every view is placed again by list index. P-V
    * layouts also add the P-V view. imageWidth/imageHeight are reset to 1.
    */
   private void createSession(String layoutMode, int slotCount) {
      this.session = new PlotLayout(this.getSize(), layoutMode.toLowerCase());

      for(int i = 0; i < slotCount; ++i) {
         ImagePanel view = new ImagePanel();
         this.session.panels.add(view);
         int totalArea = this.session.scaleX * this.session.scaleY;
         int usedArea = 0;
         Iterator<ImagePanel> cellIterator = this.session.panels.iterator();

         while(cellIterator.hasNext()) {
            ImagePanel otherView;
            // The area already used leaves out the view just added, so usedArea == totalArea means
            // the new view has no free cell.
            if (!(otherView = cellIterator.next()).equals(view)) {
               usedArea += otherView.columnSpan * otherView.rowSpan;
            }
         }

         if (usedArea <= totalArea) {
            int advanceX = 0;
            // Grid is full: grow it
            if (usedArea == totalArea) {
               if (this.session.mode.equals("pv-horizontal")) {
                  ++this.session.scaleX;
               } else if (this.session.mode.equals("pv-vertical")) {
                  ++this.session.scaleY;
               } else {
                   // right is true when every earlier view spans a single cell. A full square grid
                   // then gains a column; a full grid that is not square, or not right, gains a
                   // row when it has more than one cell.
                   boolean right = usedArea == this.session.panels.size() - 1;
                   // totalArea: area of the grid
                   if (totalArea == this.session.scaleX * this.session.scaleX && right) {
                       ++this.session.scaleX;
                       if (this.session.isNonPvMode) ++advanceX;
                   } else if (totalArea > 1) {
                       ++this.session.scaleY;
                   }
               }
            }

            // Normal
            if (advanceX == 0)  {
                Point freeCell = new Point(-1, -1);
                boolean breakOuterLoop = false;

               for(int ly = 0; ly < this.session.scaleY; ++ly) {
                   for(int lx = 0; lx < this.session.scaleX; ++lx) {
                     if (this.session.isFree(lx, ly, null)) {
                        freeCell.x = lx;
                        freeCell.y = ly;
                        breakOuterLoop = true;
                        break;
                     }
                  }

                  if (breakOuterLoop) break;
               }

               view.originX = freeCell.x;
               view.originY = freeCell.y;
            } else {
               // When a column was added outside a P-V session, every view is re-placed in
               // row-major order by list index.
               cellIterator = this.session.panels.iterator();

               while(cellIterator.hasNext()) {
                  ImagePanel mview = cellIterator.next();
                  int index = this.session.panels.indexOf(mview);
                  // Index 5 in a grid three columns wide goes to column 2, row 1.
                  mview.originX = index % this.session.scaleX;
                  mview.originY = (int)Math.floor((double)index / this.session.scaleX);
               }
            }
         }

         this.add(view);
      }

      if (this.session.mode.startsWith("pv-")) {
         this.add(this.session.pvPanel);
      }

      this.layoutViews();
      this.imageWidth = 1;
      this.imageHeight = 1;
   }

   /**
    * Splits the space inside the margins into a grid of cells. The spacing is added once to the
    * total and taken off each view, so neighbouring views sit spacingX apart with no trailing gap.
    * In pv-horizontal the P-V view takes pvPercent of the width on the left, one cell high, with
    * pvGap after it; in pv-vertical it takes pvPercent of the height on top, one cell wide.
    */
   private void layoutViews() {
      int marginLeft = this.session.marginLeft;
      int marginRight = this.session.marginRight;
      int marginTop = this.session.marginTop;
      int marginBottom = this.session.marginBottom;
      int marginH = this.session.spacingX;
      int marginV = this.session.spacingY;
      int slotCountH = this.session.scaleX;
      int slotCountV = this.session.scaleY;
      int pw = 0;
      int ph = 0;
      int pvGapX = 0;
      int pvGapY = 0;
      if (this.session.mode.equals("pv-horizontal")) {
         pvGapX = this.session.pvGap;
         pw = (this.getSize().width - marginLeft - marginRight - pvGapX) * this.session.pvPercent / 100;
      } else if (this.session.mode.equals("pv-vertical")) {
         pvGapY = this.session.pvGap;
         ph = (this.getSize().height - marginTop - marginBottom - pvGapY) * this.session.pvPercent / 100;
      }

      // Width 400, margins 10 each, spacing 10 and 3 columns give cellWidth (400 - 20 + 10)/3 =
      // 130, so views are 120 wide at x = 10, 140 and 270 and the last ends at 390.
      int cellWidth = (this.getSize().width - marginLeft - marginRight - pw - pvGapX + marginH) / slotCountH;
      int cellHeight = (this.getSize().height - marginTop - marginBottom - ph - pvGapY + marginV) / slotCountV;
      if (this.session.mode.equals("pv-horizontal")) {
         this.session.pvPanel.boundsX = marginLeft;
         this.session.pvPanel.boundsY = marginTop;
         this.session.pvPanel.boundsWidth = pw;
         this.session.pvPanel.boundsHeight = cellHeight;
         this.session.pvPanel.applyBounds();
         Iterator<ImagePanel> panelIterator = this.session.panels.iterator();

         while(panelIterator.hasNext()) {
            ImagePanel view = panelIterator.next();
            view.boundsX = cellWidth * view.originX + marginLeft + pw + pvGapX;
            view.boundsY = cellHeight * view.originY + marginTop + ph + pvGapY;
            view.boundsWidth = cellWidth * view.columnSpan - marginH;
            view.boundsHeight = cellHeight * view.rowSpan - marginV;
            view.applyBounds();
         }
         return;
      }

      if (this.session.mode.equals("pv-vertical")) {
         this.session.pvPanel.boundsX = marginLeft;
         this.session.pvPanel.boundsY = marginTop;
         this.session.pvPanel.boundsWidth = cellWidth;
         this.session.pvPanel.boundsHeight = ph;
         this.session.pvPanel.applyBounds();
         Iterator<ImagePanel> panelIterator = this.session.panels.iterator();

         while(panelIterator.hasNext()) {
            ImagePanel view = panelIterator.next();
            view.boundsX = cellWidth * view.originX + marginLeft + pw + pvGapX;
            view.boundsY = cellHeight * view.originY + marginTop + ph + pvGapY;
            view.boundsWidth = cellWidth * view.columnSpan - marginH;
            view.boundsHeight = cellHeight * view.rowSpan - marginV;
            view.applyBounds();
         }
         return;
      }

      Iterator<ImagePanel> panelIterator = this.session.panels.iterator();

      while(panelIterator.hasNext()) {
         ImagePanel view = panelIterator.next();
         view.boundsX = cellWidth * view.originX + marginLeft + pw + pvGapX;
         view.boundsY = cellHeight * view.originY + marginTop + ph + pvGapY;
         view.boundsWidth = cellWidth * view.columnSpan - marginH;
         view.boundsHeight = cellHeight * view.rowSpan - marginV;
         view.applyBounds();
      }
   }

   @Override
   public final void paintComponent(Graphics g) {
      // Views, labels and handles are laid out again on every paint so they follow the current
      // size; the handles use the width and height fields rather than getSize.
      super.paintComponent(g);
      this.layoutViews();
      this.layoutLabels();
      int size = this.handleSize;
      this.handleNW.setBounds(0, 0, size, size);
      this.handleW.setBounds(0, size, size, this.height - 2 * size);
      this.handleSW.setBounds(0, this.height - size, size, size);
      this.handleN.setBounds(size, 0, this.width - 2 * size, size);
      this.handleS.setBounds(size, this.height - size, this.width - 2 * size, size);
      this.handleNE.setBounds(this.width - size, 0, size, size);
      this.handleE.setBounds(this.width - size, size, size, this.height - 2 * size);
      this.handleSE.setBounds(this.width - size, this.height - size, size, size);
      Graphics2D g2D;
      (g2D = (Graphics2D)g).setBackground(Color.BLACK);
      g2D.clearRect(0, 0, this.getSize().width, this.getSize().height);
      // Each channel-map view is captioned with its spectral range. View k covers 1-based channels
      // from - 0.5 + k*step to that plus step, converted with CRVAL3 + CDELT3*(channel - CRPIX3).
      // Channels 1..40 with the step slider at 8 give step 5, so view 0 spans 0.5 to 5.5. step
      // comes from the slider, not from the number of views.
      if (this.session.layoutMode.equals("channelmap")) {
         g2D.setPaint(Color.WHITE);
         g2D.setFont(new Font("aerial", Font.PLAIN, 11));
         FontMetrics metrics = g2D.getFontMetrics();
         double from = this.rangeStartSlider.getValue() - 0.5D;
         int range = this.rangeEndSlider.getValue() - this.rangeStartSlider.getValue() + 1;
         double step = (double)range / this.channelStepSlider.getValue();
         Iterator<ImagePanel> panelIterator = this.session.panels.iterator();

         while(panelIterator.hasNext()) {
            ImagePanel view = panelIterator.next();
            double ll = from + step * this.session.panels.indexOf(view);
            double ul = ll + step;
            double llf = this.crval3 + this.cdelt3 * (ll - this.crpix3);
            double ulf = this.crval3 + this.cdelt3 * (ul - this.crpix3);
            String label = "";
            if (this.spectralUnit.equals("frequency.ghz")) {
               // Floors to three decimals in GHz.
               double llfghz = Math.floor(llf/1E9D * 1000.0) / 1000.0;
               double ulfghz = Math.floor(ulf/1E9D * 1000.0) / 1000.0;
               label = llfghz + " - " + ulfghz + " GHz";
            } else if (this.spectralUnit.equals("velocity.km/s")) {
               double llvelo;
               double ulvelo;
               if (this.restFrequency > 0.0D) {
                  llvelo = (int)(radioVelocity(llf, this.restFrequency)*10.0D) / 10.0D;
                  ulvelo = (int)(radioVelocity(ulf, this.restFrequency)*10.0D) / 10.0D;
               } else {
                  // Without a rest frequency the axis value is divided by 1000 and floored to 0.1.
                  llvelo = Math.floor(llf/1000.0D*10.0)/10.0;
                  ulvelo = Math.floor(ulf/1000.0D*10.0)/10.0;
               }

               String lls = "";
               // Positive values get an explicit plus sign; zero and negative values get none.
               if (llvelo > 0.0D) lls = "+";

               String uls = "";
               if (ulvelo > 0.0D) uls = "+";
               label = lls + llvelo + " - " + uls + ulvelo + " km/s";
            }

            // Right-aligned above the top edge of its view, with the baseline one pixel above it.
            g2D.drawString(label, view.boundsX + view.boundsWidth - metrics.stringWidth(label), view.boundsY - 1);
         }
      }

      // Grid labels are drawn only on the first view, once it has an image and the layout is not a
      // pv- mode.
      if (((ImagePanel)this.session.panels.get(0)).image != null) {
         if (!this.session.layoutMode.startsWith("pv-")) {
            ((ImagePanel)this.session.panels.get(0)).gridLabelPainter.paintGridLabels(g2D, (ImagePanel)this.session.panels.get(0));
         }
      }

   }

   // Radio velocity in km/s from an observed and a rest frequency
   private static double radioVelocity(double freq, double ref) {
      // Converts frequency to velocity: c times (f0^2 - f^2)/(f0^2 + f^2). f equal to f0 gives 0
      // and a lower observed frequency gives a positive value; rest 100 GHz with observed 99.9 GHz
      // gives about +300 km/s.
      double freq2 = freq * freq;
      double ref2 = ref * ref;
      // 299792.458: speed of light in km/s
      return 299792.458 * (ref2 - freq2) / (ref2 + freq2);
   }
}
