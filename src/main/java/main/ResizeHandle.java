/*
 * A transparent edge panel whose label letters pick its resize directions: W or E marks a
 * horizontal edge, N or S a vertical one, so "ne" sets both, and its mouse listeners do the
 * dragging.
 */
package main;

import java.awt.Graphics;

import javax.swing.JPanel;

/**
 * A single window edge resizer object.
 */
final class ResizeHandle extends JPanel
{
	boolean horizontalEdge;
	boolean verticalEdge;
	String label;

	ResizeHandle(String label)
	{
		super();
		this.label = label.toUpperCase();
		horizontalEdge = this.label.indexOf("W") >= 0 || this.label.indexOf("E") >= 0;
		verticalEdge = this.label.indexOf("N") >= 0 || this.label.indexOf("S") >= 0;
		addMouseListener(new ResizeMouseListener(this));
		addMouseMotionListener(new ResizeMotionListener(this));
	}

	public final void paintComponent(Graphics g)
	{
		super.paintComponent(g);
		setOpaque(false);
	}
}
