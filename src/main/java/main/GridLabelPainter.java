/*
 * Draws sky-coordinate labels around an image panel: right-ascension ticks below the image,
 * declination ticks along its left side, and a title for each axis. The panel's corners are mapped
 * through the parent FitsImagePanel from screen to image to world coordinates, and these give the
 * RA and Dec spans in view. For each axis, a step is chosen from fixed coarse-to-fine candidate
 * lists so that more than two steps fit across the view. The code then walks from one edge to the
 * other, holding the tick position in degrees alongside integer sexagesimal counters, and maps
 * each tick back to the screen. Each label mixes a 12-point font for digits with an 8-point font
 * for unit letters.
 */
package main;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.font.TextAttribute;
import java.awt.font.TextMeasurer;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;

/**
 * Holds only the margin and spacing values. paintGridLabels works on locals plus margin, so one
 * instance can serve every repaint.
 */
final class GridLabelPainter
{
	// Functional Enclosure for Boundary Labels
	private int margin=20;
	private int spacing=10;

	GridLabelPainter()	// class constructor
	{
		@SuppressWarnings("unused")
		boolean[] decAngInFlag={true,true,true,true};
		String decAngIn[]={"hms","s","",""};
	
		@SuppressWarnings("unused")
		String decAngOut[]={"1h","1s","0.5s","0.1s",};
		@SuppressWarnings("unused")
		int labelOffset[]={margin,margin,margin,spacing};
	}
	
	/**
	 * ip's parent must be a FitsImagePanel, or the cast on the first line throws
	 * ClassCastException. The session margins and the bounds of ip place every label.
	 */
	final void paintGridLabels (Graphics2D g, ImagePanel ip) {
	
		FitsImagePanel iv=(FitsImagePanel) ip.getParent();
		// (0,0) and (width-1,height-1) are the first and last pixels of the panel, so these four
		// points are the panel's corner pixels.
		Point2D.Double NW = iv.screenToImage(new Point(0,0),ip); Point2D.Double NE = iv.screenToImage(new Point(ip.getSize().width-1,0),ip);
		Point2D.Double SW = iv.screenToImage(new Point(0,ip.getSize().height-1),ip); Point2D.Double SE = iv.screenToImage(new Point(ip.getSize().width-1,ip.getSize().height-1),ip);
		Point2D.Double NW_world = iv.imageToWorld(NW);
		iv.imageToWorld(NE);
		Point2D.Double SW_world = iv.imageToWorld(SW);
		// World x is RA in degrees and y is Dec in degrees. The RA span is read along the bottom
		// edge and the Dec span along the left edge. abs makes the result independent of which way
		// each axis runs.
		Point2D.Double SE_world = iv.imageToWorld(SE);
		//Compute edge to edge span in RA, Dec
		double deltaRA = Math.abs((SW_world.x-SE_world.x));
		double deltaDEC = Math.abs((NW_world.y-SW_world.y));
		//Compute angular conversions for screen
		double RAdegsFull = deltaRA/15; //converting degrees of RA to hours
		double RAdegs = RAdegsFull;
		// Example: 0.5 degrees of RA is 0.0333 h, which is 2 minutes of time or 120 seconds of
		// time.
		double RAmin = RAdegs*60;
		double RAs = RAmin*60;
		double DECdegs = deltaDEC;
		double DECmin = DECdegs*60;
		double DECs = DECmin*60;
		// Select RA tick interval unit and step size

		String RAunit="h"; double RAstep=1;
		// Each list runs from coarse to fine, so the first step that gives more than RAresLimit
		// intervals is the coarsest that fits. A 45 degree span (3 h) takes 1h because 3/1 = 3 >
		// 2. A 30 degree span (2 h) fails every hour step, since 2/1 is not above 2, and falls to
		// minutes, where 120/30 = 4 gives 30m.
		double RAstepCandidatesH[]={12,8,6,4,3,2,1};
		double RAstepCandidatesM[]={30,20,10,5,2,1};
		double RAstepCandidatesS[]={30,20,10,5,2,1};
		int RAresLimit=2; //minimum number of steps across the view
		// The label lets a single break leave the candidate loops and the do-while together.
		search:
			do { for (double step:RAstepCandidatesH) if (RAdegsFull/step>RAresLimit) {RAstep=step; RAunit="h"; break search;}
			for (double step:RAstepCandidatesM) if (RAmin/step>RAresLimit) {RAstep=step; RAunit="m"; break search;}
			// Each pass over p divides the candidate seconds by ten more. A 0.5s span fails at p=1
			// and at p=10 takes 2/10 = 0.2s. A zero or NaN span passes no step, so the search
			// stops at once with the 1h step.
			for (double p=1 ; RAs>0 ; p*=10) //ends with a break whenever RAs is positive
			for (double step:RAstepCandidatesS) if (RAs/step*p>RAresLimit) {RAstep=step/p; RAunit="s"; break search;}
			} while (RAs>0); //search to progressively higher resolution
          				
		// Select Dec tick interval unit and step size
		String DECunit="d"; double DECstep=1;
		// Dec uses the same rule and limit. A 1.5 degree span fails every degree step and then
		// takes 30m, since 90/30 = 3.
		double DECstepCandidatesD[]={30,20,10,5,2,1};
		double DECstepCandidatesM[]={30,20,10,5,2,1};
		double DECstepCandidatesS[]={30,20,10,5,2,1};
		search2:
			do { for (double step:DECstepCandidatesD) if (DECdegs/step>RAresLimit) {DECstep=step; DECunit="d"; break search2;}
			for (double step:DECstepCandidatesM) if (DECmin/step>RAresLimit) {DECstep=step; DECunit="m"; break search2;}
			// As for RA, a zero or NaN DECs stops the search at once with 1d.
			for (double p=1 ; DECs>0 ; p*=10) //ends with a break whenever DECs is positive
			for (double step:DECstepCandidatesS) if (DECs/step*p>RAresLimit) {DECstep=step/p; DECunit="s"; break search2;}
			} while (DECs>0); //search to progressively higher resolution
                    
		// With angle 0, sr0 is 0 and cr0 is 1, so sx0 is 0 and sy0 is -(margin/2-2), which is -8
		// for margin 20.
		double sr0 = Math.sin(0.); double cr0 = Math.cos(0.); double sx0=-sr0*(margin/2-2); double sy0=-cr0*(margin/2-2);
		// AffineTransform(double[]) reads m00, m10, m01, m11, m02, m12. That makes flip0 the
		// identity plus a y translation of +8, and noflip0 the identity plus -8.
		double flip0[]={cr0,-sr0,sr0,cr0,-sx0,-sy0};
		double noflip0[]={cr0,-sr0,sr0,cr0,sx0,sy0};
		// Digits use f and unit letters use g1. Their glyph transforms are shifted vertically in
		// opposite directions, and each RA label's y also adds (int)sy0, which is -8.
		Font f=new Font("aerial", Font.PLAIN, 12).deriveFont(new AffineTransform(flip0)); Font g1=new Font("aerial", Font.PLAIN, 8).deriveFont(new AffineTransform(noflip0)); // standard & small label fonts
		String s = null; String s1=null;
		String dec = null; float c = 0; float c_center;
		float S_centerOffset;
		// leftlocation and rightlocation are the bottom and top Dec. loc and locright are the left
		// and right RA. RA ticks are walked from locright up to loc, so RA is taken to grow toward
		// the left.
		double leftlocation=SW_world.y;
		double rightlocation=NW_world.y;
		double loc=SW_world.x;
		double locright=SE_world.x;
		// if the RA at the edge is negative, shift both edges by a full turn of 360
		double full=360;
		// Example: locright -5 and loc 10 become 355 and 370. In the hour branch, ceil(355/15) is
		// 24, giving a tick at 360 degrees that is labelled 0h after the wrap.
		if (locright<0){loc=loc+full; locright=locright+full;}
        
		if (RAunit.equals("h") ) {
			// The first tick is the first multiple of RAstep hours at or above the right edge. For
			// locright 100 and step 2, 100/15/2 = 3.33 rounds up to 4, so h_tick is 8 and the tick
			// is at 120 degrees.
			int h_tick=(int) Math.round(Math.ceil(locright/15/RAstep)*RAstep); double RAtickUnrounded=(double) h_tick*15;
			while (RAtickUnrounded<loc)
			{
				// Only the label counter wraps at 24. RAtickUnrounded keeps growing past 360 so
				// that it stays on the same scale as loc in the loop test.
				if (h_tick>=24)h_tick=h_tick-24;
				s=String.format("%2dh",h_tick);
				AttributedString as=new AttributedString(s);
				// "%2dh" gives three characters for 0 to 23, so ranges 0-2 and 2-3 cover it
				// exactly.
				as.addAttribute(TextAttribute.FONT, f, 0, 2); // hours in standard font
				as.addAttribute(TextAttribute.FONT, g1, 2, 3); // "h" in small font
				AttributedCharacterIterator iterator = as.getIterator();
				// The width of the mixed-font string is measured so the label can be centred on
				// its tick.
				TextMeasurer measurer = new TextMeasurer(iterator, g.getFontRenderContext());
				float advanceWidth = measurer.getAdvanceBetween(iterator.getBeginIndex(), iterator.getEndIndex());
				c_center = advanceWidth;
				Point2D.Double pWorldPoint=new Point2D.Double(RAtickUnrounded,SW_world.y);
				// The tick sits at (RA, bottom-edge Dec) and is mapped back to panel pixels. x is
				// shifted left by half the label width, and y is a fixed offset below the image
				// area.
				Point pScreenPoint = iv.imageToScreen(iv.worldToImage(pWorldPoint),ip);
				g.setPaint(Color.WHITE);         
				// adjust y position for rotated labels
				g.drawString(iterator,iv.session.marginLeft+pScreenPoint.x-1*(int)c_center/2,iv.session.marginTop+ip.boundsHeight+15+(int)sy0);
				//Adjust right ascension value
				RAtickUnrounded+=(RAstep*15);
				// The counter and the position advance by the same step, the position in degrees
				// (hours × 15), so the text stays matched to where it is drawn.
				h_tick+=(int) Math.round(RAstep);
				if (h_tick>=24)h_tick=h_tick-24;
			}
		}
		else if (RAunit.equals("m") ) {
			// Example: locright 100 is 6.667 h, so h_tick is 6 and minUnrounded is 40. With step
			// 20, min_tick is 40 and the first tick is at 100 degrees, labelled 6h40m.
			int h_tick=(int) ((locright)/15); double minUnrounded=(locright/15-h_tick)*60; int min_tick=(int) Math.round(Math.ceil(minUnrounded/RAstep)*RAstep);
			double RAtickUnrounded=(double) (h_tick+(double) min_tick/60)*15;
			// The carry comes after the position is computed. This is harmless because, for
			// example, 6h60m and 7h00m are the same angle.
			if (min_tick>=60) {h_tick++;min_tick=min_tick-60;}
			if (h_tick>=24)h_tick=h_tick-24;
			while (RAtickUnrounded < loc)
			{
				// "%2dh%02dm" is six characters: hh 0-2, h 2, mm 3-5, m 5.
				s=String.format("%2dh%02dm",h_tick, min_tick);
				AttributedString as=new AttributedString(s);
				as.addAttribute(TextAttribute.FONT, f, 0, 2); // hours in standard font
				as.addAttribute(TextAttribute.FONT, g1, 2, 3); // "h" in small font
				as.addAttribute(TextAttribute.FONT, f, 3, 5); // minutes in standard font
				as.addAttribute(TextAttribute.FONT, g1, 5, 6); // "m" in small font            
				AttributedCharacterIterator iterator = as.getIterator();
				TextMeasurer measurer = new TextMeasurer(iterator, g.getFontRenderContext());
				float advanceWidth = measurer.getAdvanceBetween(iterator.getBeginIndex(), iterator.getEndIndex());
				c_center = advanceWidth;         
				Point2D.Double pWorldPoint=new Point2D.Double(RAtickUnrounded,SW_world.y);
				Point pScreenPoint = iv.imageToScreen(iv.worldToImage(pWorldPoint),ip);        
				g.setPaint(Color.WHITE);
				// adjust y position if rotated
				g.drawString(iterator,iv.session.marginLeft+pScreenPoint.x-1*(int)c_center/2,iv.session.marginTop+ip.boundsHeight+15+(int)sy0);
				// One minute of time is 15/60 = 0.25 degree.
				RAtickUnrounded+=(RAstep*15/60);
				min_tick+=(int) Math.round(RAstep);

				if (min_tick>=60) {h_tick++;min_tick=min_tick-60;}
				if (h_tick>=24)h_tick=h_tick-24;
			}
		}
		else if (RAunit.equals("s") ) {
			// locright is split into whole hours, whole minutes and remaining seconds. For 100.01
			// degrees (6.66733 h) this gives 6 h, 40 min and 2.4 s.
			int h_tick=(int) ((locright)/15); 
			int min_tick=(int) ((double)(locright/15-h_tick)*60);
			double secUnrounded=(double)(60*(locright/15-h_tick)-min_tick)*60;
			if (RAstep>=1) {
				// Continuing that example with step 2: 2.4/2 = 1.2 rounds up to 2, so the first
				// second tick is 4.
				int sec_tick=(int) Math.round(Math.ceil(secUnrounded/RAstep)*RAstep);
				double RAtickUnrounded=(h_tick+(min_tick+sec_tick/60.)/60)*15;
				if (sec_tick>=60) {min_tick++;sec_tick=sec_tick-60;}
				if (min_tick>=60) {h_tick++;min_tick=min_tick-60;}
				if (h_tick>=24)h_tick=h_tick-24;
				while (RAtickUnrounded<loc)
				{
					s=String.format("%2dh%02dm%02ds",h_tick, min_tick, sec_tick);
					AttributedString as=new AttributedString(s);
					as.addAttribute(TextAttribute.FONT, f, 0, 2); // hours in standard font
					as.addAttribute(TextAttribute.FONT, g1, 2, 3); // "h" in small font
					as.addAttribute(TextAttribute.FONT, f, 3, 5); // minutes in standard font
					as.addAttribute(TextAttribute.FONT, g1, 5, 6); // "m" in small font                        
					as.addAttribute(TextAttribute.FONT, f, 6, 8); // seconds in standard font            
					as.addAttribute(TextAttribute.FONT, g1, 8, 9); // "s" in small font                  
					AttributedCharacterIterator iterator = as.getIterator();
					TextMeasurer measurer = new TextMeasurer(iterator, g.getFontRenderContext());
					float advanceWidth = measurer.getAdvanceBetween(iterator.getBeginIndex(), iterator.getEndIndex());
					c_center = advanceWidth;
					Point2D.Double pWorldPoint=new Point2D.Double(RAtickUnrounded,SW_world.y);            
					Point pScreenPoint = iv.imageToScreen(iv.worldToImage(pWorldPoint),ip);        
					g.setPaint(Color.WHITE);
					// adjust y position for rotation
					g.drawString(iterator,iv.session.marginLeft+pScreenPoint.x-1*(int)c_center/2,iv.session.marginTop+ip.boundsHeight+15+(int)sy0);
					// One second of time is 15/3600 degree.
					RAtickUnrounded+=(RAstep*15/60/60);
					sec_tick+=(int) Math.round(RAstep);
					if (sec_tick>=60) {min_tick++;sec_tick=sec_tick-60;}
					if (min_tick>=60) {h_tick++;min_tick=min_tick-60;}
					if (h_tick>=24)h_tick=h_tick-24;
				}
			}
			else {
				// seconds value including the fractional part
				double secTickUnrounded=(int) Math.round(Math.ceil(secUnrounded/RAstep))*RAstep;
				double RAtickUnrounded=(h_tick+(min_tick+secTickUnrounded/60)/60)*15;
				int sec_tick=(int) secTickUnrounded;
				int decimal=1;
				// The number of fraction digits follows the step size: 0.2 gives 1 and 0.05 gives
				// 2. A step below 0.000001 matches no branch and keeps 1.
				if (RAstep>=0.1) {decimal=1;}
				else if (RAstep>=0.01) {decimal=2;}
				else if (RAstep>=0.001) {decimal=3;}
				else if (RAstep>=0.0001) {decimal=4;}
				else if (RAstep>=0.00001) {decimal=5;}
				else if (RAstep>=0.000001) {decimal=6;}
				// Continuing, 2.6 splits into sec_tick 2 and sec_tick_dec round(0.6/0.1) = 6.
				// Rounding keeps a value stored as 0.5999 from showing as 5.
				int sec_tick_dec=(int) Math.round((secTickUnrounded-sec_tick)/Math.pow(10.,-decimal));
				// Rounding can reach 10^decimal, for example 0.96 at one digit, so that overflow
				// is carried into the whole seconds.
				if (sec_tick_dec>=Math.pow(10.,decimal)) {sec_tick+=1;sec_tick_dec-=Math.pow(10.,decimal);}
				// secTickUnrounded also drops 60, so its difference from sec_tick stays the
				// fraction alone for the next recompute.
				if (sec_tick>=60) {min_tick++;sec_tick=sec_tick-60;secTickUnrounded-=60;}
				if (min_tick>=60) {h_tick++;min_tick=min_tick-60;}
				if (h_tick>=24)h_tick=h_tick-24;          
				String digitsstringto0="";
				int digitstozero;
				// The digit count of sec_tick_dec sets how many leading zeros are needed. At
				// decimal 2, a value of 5 needs one zero and prints .05. A value of 0 gets
				// decimal-1 zeros before the %d that prints 0.
				if (sec_tick_dec>0) digitstozero=decimal-1-(int) Math.floor(Math.log10(sec_tick_dec));
				else digitstozero=decimal-1;
				for (int i=0;i<digitstozero;i++) {digitsstringto0+="0";}
				while (RAtickUnrounded<loc)
				{
					// Character positions are hh 0-2, h 2, mm 3-5, m 5, ss 6-8, s 8, the dot at 9,
					// then the fraction digits. The range 9 to 10+decimal covers the dot and every
					// fraction digit.
					s=String.format("%2dh%02dm%02ds.%s%d",h_tick, min_tick, sec_tick, digitsstringto0, sec_tick_dec);
					AttributedString as=new AttributedString(s);
					as.addAttribute(TextAttribute.FONT, f, 0, 2); // hours in standard font
					as.addAttribute(TextAttribute.FONT, g1, 2, 3); // "h" in small font
					as.addAttribute(TextAttribute.FONT, f, 3, 5); // minutes in standard font
					as.addAttribute(TextAttribute.FONT, g1, 5, 6); // "m" in small font                        
					as.addAttribute(TextAttribute.FONT, f, 6, 8); // seconds in standard font            
					as.addAttribute(TextAttribute.FONT, g1, 8, 9); // "s" in small font                  
					as.addAttribute(TextAttribute.FONT, f, 9, 9+decimal+1); // "decimal places" in standard font
					AttributedCharacterIterator iterator = as.getIterator();
					TextMeasurer measurer = new TextMeasurer(iterator, g.getFontRenderContext());
					float advanceWidth = measurer.getAdvanceBetween(iterator.getBeginIndex(), iterator.getEndIndex());
					c_center = advanceWidth;
					Point2D.Double pWorldPoint=new Point2D.Double(RAtickUnrounded,SW_world.y);            
					Point pScreenPoint = iv.imageToScreen(iv.worldToImage(pWorldPoint),ip);        
					g.setPaint(Color.WHITE);
					// adjust y position for rotation
					g.drawString(iterator,iv.session.marginLeft+pScreenPoint.x-1*(int)c_center/2,iv.session.marginTop+ip.boundsHeight+15+(int)sy0);
					RAtickUnrounded+=(RAstep*15/60/60);
					// The fraction is recomputed from the running seconds value rather than
					// accumulated. Example: 12.8 + 0.2 = 13.0 gives round(1.0/0.1) = 10, which
					// carries into sec_tick 13 with fraction 0.
					secTickUnrounded+=RAstep;
					sec_tick_dec=(int) Math.round((secTickUnrounded-sec_tick)/Math.pow(10.,-decimal));
					if (sec_tick_dec>=Math.pow(10.,decimal)) {sec_tick+=1;sec_tick_dec-=Math.pow(10.,decimal);}
					if (sec_tick>=60) {min_tick++;sec_tick=sec_tick-60;secTickUnrounded-=60;}
					if (min_tick>=60) {h_tick++;min_tick=min_tick-60;}
					if (h_tick>=24)h_tick=h_tick-24;
                                        
					// The padding is rebuilt each step because the digit count can change, for
					// example from 5 to 10 at decimal 2.
					if (sec_tick_dec>0) digitstozero=decimal-1-(int) Math.floor(Math.log10(sec_tick_dec));
					else digitstozero=decimal-1;
					digitsstringto0="";
					for (int i=0;i<digitstozero;i++) {digitsstringto0+="0";}
				}
			}
		}
                                
		// In the m and s branches, isNegative true means the magnitude counters count up as Dec
		// rises. False means the tick is below zero and the magnitudes count down until they reach
		// zero.
		double deg_tick=0;
		boolean isNegative=true;			

		if (DECunit.equals("d") ){
			int deg;
			// Example: bottom -12.3 with step 5 gives ceil(-2.46) × 5 = -10, so the first label is
			// -10d.
			deg_tick=Math.ceil(leftlocation/DECstep)*DECstep;
			deg=(int) Math.round(deg_tick);
			for (deg_tick=Math.ceil(leftlocation/DECstep)*DECstep; deg_tick<rightlocation; deg_tick+=DECstep)
			{
				// The sign is kept apart from the magnitude, and zero gets a blank so the label
				// keeps its width.
				if (deg==0) dec=" ";
				else if (deg>0) dec="+";
				else dec="-";				                                 
				s=String.format("%s%2dd",dec,Math.abs(deg));
				AttributedString as=new AttributedString(s);
				// "%s%2dd" is four characters: sign and digits 0-3, unit 3-4.
				as.addAttribute(TextAttribute.FONT, f, 0, 3); // " +/- dd" in standard font
				as.addAttribute(TextAttribute.FONT, g1, 3, 4); // superscript in small font
				AttributedCharacterIterator iterator = as.getIterator();
				TextMeasurer measurer = new TextMeasurer(iterator, g.getFontRenderContext());
				float advanceWidth = measurer.getAdvanceBetween(iterator.getBeginIndex(), iterator.getEndIndex());
				S_centerOffset =advanceWidth;
				Point2D.Double pWorldPoint=new Point2D.Double(loc,deg_tick);
				// Each label is right-aligned 2 pixels left of the image margin. It is 6 pixels
				// below the tick's screen y.
				Point pScreenPoint = iv.imageToScreen(iv.worldToImage(pWorldPoint),ip);
				g.setPaint(Color.WHITE);
				// adjust x position if rotated
				g.drawString(iterator,iv.session.marginLeft-(int)S_centerOffset-2,iv.session.marginTop+pScreenPoint.y+6);
				deg+=(int)Math.round(DECstep);
			}
		}
		else if (DECunit.equals("m") ){
			int deg = 0; int arcmin = 0;
			// check for zero-crossing
			deg_tick=Math.ceil((leftlocation*60)/DECstep)*(DECstep/60);
			deg=(int) Math.floor(Math.abs(deg_tick));
			// A positive start tick counts up. Zero or below counts down, and an exact zero is
			// switched to counting up further on.
			if (deg_tick>0) isNegative=true;
			else isNegative=false;            
			if (isNegative) {
				// NOT zero-crossing
				arcmin=(int) (Math.ceil((Math.abs(leftlocation)-deg)*60/DECstep)*DECstep);
				if (arcmin >=60) {
					deg++;arcmin-=60;
				}            
			}
			else {
				// zero-crossing
				arcmin=(int) (Math.floor((Math.abs(leftlocation)-deg)*60/DECstep)*DECstep); 
				// If the minutes go negative with deg at 0, the value has passed zero: the
				// magnitude is mirrored and counting turns upward. Otherwise 60 minutes are
				// borrowed from deg.
				if (arcmin<0) {if (deg==0) {arcmin=-arcmin;isNegative=true;if (arcmin >=60) {deg++;arcmin-=60;}} //negative, zero, negative
				else {deg--;arcmin+=60;}} //zero-crossing from negative to positive   
				if ((deg==0) && (arcmin==0)) isNegative=true;         
			}        
			for (deg_tick=Math.ceil((leftlocation*60)/DECstep)*(DECstep/60); deg_tick<rightlocation;deg_tick+=(DECstep/60))
			{			                                         
				// The sign is taken from deg_tick, the real position, while deg and arcmin hold
				// only the magnitude.
				if ((deg==0) && (arcmin==0)) dec=" "; 
				else if (deg_tick>=0) dec="+";
				else dec="-";			                     
                   
				s=String.format("%s%2dd%02dm",dec,deg, arcmin);
				AttributedString as=new AttributedString(s);
				as.addAttribute(TextAttribute.FONT, f, 0, 3); // " +/- dd" in standard font
				as.addAttribute(TextAttribute.FONT, g1, 3, 4); // superscript in small font
				as.addAttribute(TextAttribute.FONT, f, 4, 6); // "mm" in standard font
				as.addAttribute(TextAttribute.FONT, g1, 6, 7); // superscript in small font
				AttributedCharacterIterator iterator = as.getIterator();
				TextMeasurer measurer = new TextMeasurer(iterator, g.getFontRenderContext());
				float advanceWidth = measurer.getAdvanceBetween(iterator.getBeginIndex(), iterator.getEndIndex());
				S_centerOffset =advanceWidth;
				Point2D.Double pWorldPoint=new Point2D.Double(loc,deg_tick);
				Point pScreenPoint = iv.imageToScreen(iv.worldToImage(pWorldPoint),ip);
				g.setPaint(Color.WHITE);
				// adjust x position if rotated
				g.drawString(iterator,iv.session.marginLeft-(int)S_centerOffset-2,iv.session.marginTop+pScreenPoint.y+6);
				// Starting from bottom -0.3 with step 10, the labels run "- 0d10m", then " 0d00m"
				// (which switches to counting up), then "+ 0d10m".
				if (isNegative) { 
					arcmin+=(int)Math.round(DECstep);
					if (arcmin >=60) {
						deg++;
						arcmin-=60;
					}  
				}          	                      	                                      
				else {
					arcmin-=(int)Math.round(DECstep); 
					if (arcmin<0) {if (deg==0) {arcmin=-arcmin;isNegative=true;if (arcmin >=60) {deg++;arcmin-=60;}} //negative, zero, negative
					else {deg--;arcmin+=60;}} //zero-crossing from negative to positive     
					if ((deg==0) && (arcmin==0)) isNegative=true;         
				}              
			}
		}
		else if (DECunit.equals("s") ){
			int deg = 0; int arcmin = 0; int arcsec = 0;
			int decimal=0;
                  
			// The same walk as the minute branch, in multiples of DECstep arcseconds.
			deg_tick=Math.ceil((leftlocation*60*60)/DECstep)*(DECstep/60/60);
			deg=(int) Math.floor(Math.abs(deg_tick));
			if (deg_tick>0) isNegative=true;
			else isNegative=false;            

			// The number of fraction digits comes from the step: 0.2 gives floor(-0.70) = -1, so 1
			// digit, and 0.05 gives 2. A step of 1 or more gets none.
			if (DECstep<1) {decimal=Math.abs((int) Math.floor(Math.log10(DECstep)));}
			int sec_tick_dec=0;
			int decimalBase=1;
			if (decimal>0) {
				// decimalBase is 10^decimal. It turns a fraction of a second into an integer
				// count, for example 0.05 × 100 = 5.
				for (int i=0;i<decimal;i++)decimalBase*=10;			
			}                  

			if (isNegative) {
				// NOT zero-crossing
				double arcsecUnrounded=Math.ceil((Math.abs(leftlocation)-deg)*60*60/DECstep)*DECstep;
				arcmin=(int) (arcsecUnrounded/60); arcsec=(int) arcsecUnrounded-arcmin*60;
				if (decimal>0) {
					// Rounded, so a fraction stored just below its value keeps its last digit.
					sec_tick_dec=(int) Math.round((arcsecUnrounded-arcmin*60-arcsec)*(decimalBase));
					if (sec_tick_dec >=Math.pow(10.,decimal)) {arcsec++;sec_tick_dec-=Math.pow(10.,decimal);}
				} 
				if (arcsec >=60) {arcmin++;arcsec-=60;}
				if (arcmin >=60) {deg++;arcmin-=60;}
			}                  
			else {
				// zero-crossing
				double arcsecUnrounded=Math.floor((Math.abs(leftlocation)-deg)*60*60/DECstep)*DECstep;
				arcmin=(int) (arcsecUnrounded/60); arcsec=(int) arcsecUnrounded-arcmin*60;
				if (decimal>0) {
					// Here the fraction digits are truncated, not rounded.
					sec_tick_dec=(int) ((arcsecUnrounded-arcmin*60-arcsec)*(decimalBase));
					if (sec_tick_dec<0) {
						// A negative fraction with every higher field at zero means the value has
						// passed zero: it is mirrored and counting turns upward. Otherwise one
						// arcsecond is borrowed.
						if ((deg==0) && (arcmin==0) && (arcsec==0)) {sec_tick_dec=-sec_tick_dec;isNegative=true;
						if (sec_tick_dec >=Math.pow(10.,decimal)) {arcsec++;sec_tick_dec-=Math.pow(10.,decimal);}}    
						else {arcsec--;sec_tick_dec+=Math.pow(10.,decimal);}
					}
				}          
				// The borrow then moves through arcsec and arcmin in the same way. A field is
				// mirrored only when every field above it is zero.
				if (arcsec<0){if ((deg==0) && (arcmin==0)) {arcsec=-arcsec;isNegative=true;if (arcsec >=60) {arcmin++;arcsec-=60;}} 
				else {arcmin--;arcsec+=60;}} //zero-crossing from negative to positive    
				if (arcmin<0){if (deg==0) {arcmin=-arcmin;isNegative=true;if (arcmin >=60) {deg++;arcmin-=60;}} 
				else {deg--;arcmin+=60;}} //zero-crossing from negative to positive           
				// An exact zero, including a zero fraction when there is one, counts up from here.
				if (decimal==0) {      
					if ((deg==0) && (arcmin==0) && (arcsec==0)) isNegative=true;
				}
				else {
					if ((deg==0) && (arcmin==0) && (arcsec==0) && (sec_tick_dec==0)) isNegative=true;
				}
			}		                                       
			for (deg_tick=Math.ceil((leftlocation*60*60)/DECstep)*(DECstep/60/60); deg_tick<rightlocation; deg_tick+=(DECstep/60/60))
			{
				// A whole-second step prints no fraction. A smaller step appends decimal
				// zero-padded digits.
				if (DECstep>=1) {
					if ((deg==0) && (arcmin==0) && (arcsec==0)) dec=" "; 
					else if (deg_tick>=0) dec="+";
					else dec="-";			
					// "%s%2dd%02dm%02ds" is ten characters: 0-3, unit 3, mm 4-6, unit 6, ss 7-9,
					// unit 9.
					s=String.format("%s%2dd%02dm%02ds",dec, deg, arcmin, arcsec);
					AttributedString as=new AttributedString(s);
					as.addAttribute(TextAttribute.FONT, f, 0, 3); // " +/- dd" in standard font
					as.addAttribute(TextAttribute.FONT, g1, 3, 4); // superscript in small font
					as.addAttribute(TextAttribute.FONT, f, 4, 6); // "mm" in standard font
					as.addAttribute(TextAttribute.FONT, g1, 6, 7); // superscript in small font
					as.addAttribute(TextAttribute.FONT, f, 7, 9); // "ss" in standard font
					as.addAttribute(TextAttribute.FONT, g1, 9, 10); // superscript in small font
					AttributedCharacterIterator iterator = as.getIterator();
					TextMeasurer measurer = new TextMeasurer(iterator, g.getFontRenderContext());
					float advanceWidth = measurer.getAdvanceBetween(iterator.getBeginIndex(), iterator.getEndIndex());
					S_centerOffset =advanceWidth;
					Point2D.Double pWorldPoint=new Point2D.Double(loc,deg_tick);
					Point pScreenPoint = iv.imageToScreen(iv.worldToImage(pWorldPoint),ip);
					g.setPaint(Color.WHITE);
					g.drawString(iterator,iv.session.marginLeft-(int)S_centerOffset-2,iv.session.marginTop+pScreenPoint.y+6);
				}
				else {
					if ((deg==0) && (arcmin==0) && (arcsec==0) && (sec_tick_dec==0)) dec=" "; 
					else if (deg_tick>=0) dec="+";
					else dec="-";			                     
					// The field width comes from decimal, so at 2 digits a fraction of 5 prints as
					// 05. The dot is at 10 and the digits run to 10+decimal.
					String tickformat="%s%2dd%02dm%02ds.%0"+decimal+"d";             
					s=String.format(tickformat,dec, deg, arcmin, arcsec, sec_tick_dec);
					AttributedString as=new AttributedString(s);
					as.addAttribute(TextAttribute.FONT, f, 0, 3); // " +/- dd" in standard font
					as.addAttribute(TextAttribute.FONT, g1, 3, 4); // superscript in small font
					as.addAttribute(TextAttribute.FONT, f, 4, 6); // "mm" in standard font
					as.addAttribute(TextAttribute.FONT, g1, 6, 7); // superscript in small font
					as.addAttribute(TextAttribute.FONT, f, 7, 9); // "ss" in standard font
					as.addAttribute(TextAttribute.FONT, g1, 9, 10); // superscript in small font
					as.addAttribute(TextAttribute.FONT, f, 10, 10+decimal+1); // "decimal places" in standard font
					AttributedCharacterIterator iterator = as.getIterator();									
					TextMeasurer measurer = new TextMeasurer(iterator, g.getFontRenderContext());
					float advanceWidth = measurer.getAdvanceBetween(iterator.getBeginIndex(), iterator.getEndIndex());
					S_centerOffset =advanceWidth;
					Point2D.Double pWorldPoint=new Point2D.Double(loc,deg_tick);
					Point pScreenPoint = iv.imageToScreen(iv.worldToImage(pWorldPoint),ip);
					g.setPaint(Color.WHITE);
					g.drawString(iterator,iv.session.marginLeft-(int)S_centerOffset-2,iv.session.marginTop+pScreenPoint.y+6);                     
				}
				// Counting up adds the step in fraction units, for example 0.05 × 100 = 5. It
				// carries through arcsec, arcmin and deg.
				if (isNegative) { 
					if (decimal==0) arcsec+=(int)Math.round(DECstep);
					else {
						sec_tick_dec+=(int)Math.round(DECstep*(decimalBase));
						if (sec_tick_dec >=Math.pow(10.,decimal)) {arcsec++;sec_tick_dec-=Math.pow(10.,decimal);}
					} 
					if (arcsec >=60) {arcmin++;arcsec-=60;}
					if (arcmin >=60) {deg++;arcmin-=60;}
				}          	                      	                                      
				else {
					// Counting down subtracts with borrow from the fraction upward. It mirrors and
					// switches to counting up when the value passes zero.
					if (decimal==0) arcsec-=(int)Math.round(DECstep);
					else {
						sec_tick_dec-=(int)Math.round(DECstep*(decimalBase));
						if (sec_tick_dec<0){
							if ((deg==0) && (arcmin==0) && (arcsec==0)) {sec_tick_dec=-sec_tick_dec;isNegative=true;
							if (sec_tick_dec >=Math.pow(10.,decimal)) {arcsec++;sec_tick_dec-=Math.pow(10.,decimal);}} 
							else {arcsec--;sec_tick_dec+=Math.pow(10.,decimal);}
						}
					}
					if (arcsec<0){
						if ((deg==0) && (arcmin==0)) {arcsec=-arcsec;isNegative=true;if (arcsec >=60) {arcmin++;arcsec-=60;}}
						else {arcmin--;arcsec+=60;}
					} 
					if (arcmin<0){
						if (deg==0) {arcmin=-arcmin;isNegative=true;if (arcmin >=60) {deg++;arcmin-=60;}} //negative, zero, negative
						else {deg--;arcmin+=60;}} //zero-crossing from negative to positive         

					if (decimal==0) {      
						if ((deg==0) && (arcmin==0) && (arcsec==0)) isNegative=true;
					}
					else {
						if ((deg==0) && (arcmin==0) && (arcsec==0) && (sec_tick_dec==0)) isNegative=true;
					}
				}              
			}
		}
               
		// The RA title is centred under the image, 40 pixels below the image area.
		s=String.format("%s","R.A. (J2000)");
		AttributedString as=new AttributedString(s);
		AttributedCharacterIterator iterator = as.getIterator();              
		TextMeasurer measurer = new TextMeasurer(iterator, g.getFontRenderContext());
		float advanceWidth = measurer.getAdvanceBetween(iterator.getBeginIndex(), iterator.getEndIndex());
		c_center = advanceWidth;
		// axis title centred below the image
		drawRotatedText(iv.session.marginLeft+ip.boundsWidth/2-(int)c_center/2,iv.session.marginTop+ip.boundsHeight+40,0,as,g);
               
		s1=String.format("%s","Dec. (J2000)");
		AttributedString bs=new AttributedString(s1);
		iterator = bs.getIterator();              
		measurer = new TextMeasurer(iterator, g.getFontRenderContext());
		advanceWidth = measurer.getAdvanceBetween(iterator.getBeginIndex(), iterator.getEndIndex());
		// At 90 degrees the text runs up the screen, so it starts half its width below the
		// vertical centre in order to be centred.
		c = advanceWidth;
		// axis title rotated by 90 degrees, centred beside the image
		drawRotatedText(15,iv.session.marginTop+ip.boundsHeight/2+(int)c/2,90,bs,g);
            
		}
             
	/**
	 * Gives the whole of as a 12-point font rotated by deg degrees, then draws it at (x,y). as is
	 * changed in place.
	 */
	private static void drawRotatedText(int x, int y, double deg,AttributedString as,Graphics2D g){
		// sx_v1 and sy_v1 are both zero, so the matrix is a pure rotation. At 90 degrees m00 = 0,
		// m10 = -1, m01 = 1, m11 = 0, which turns the baseline direction (1,0) into (0,-1),
		// pointing up the screen.
		double sr_v1 = Math.sin(deg*Math.PI/180); double cr_v1 = Math.cos(deg*Math.PI/180);double sx_v1=-sr_v1*(0); double sy_v1=-cr_v1*(0);
		double flip_v1[]={cr_v1,-sr_v1,sr_v1,cr_v1,-sx_v1,-sy_v1};
		Font f_v1=new Font("aerial", Font.PLAIN, 12).deriveFont(new AffineTransform(flip_v1));
		AttributedCharacterIterator iterator = as.getIterator();			
		// getEndIndex is the string length, so this font covers every character and replaces any
		// earlier FONT attribute.
		as.addAttribute(TextAttribute.FONT, f_v1, 0, iterator.getEndIndex());
		g.drawString(iterator, x, y);                                             
	}
}
