package com.renlenix.draw;

import org.eclipse.draw2d.AbstractConnectionAnchor;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;

/**
 * A fixed point on its owner's right or left edge, half way down; the reference
 * point is not used.
 */
public class FixedAnchor extends AbstractConnectionAnchor {
	private boolean right;

	public FixedAnchor(IFigure owner, boolean right) {
		super(owner);
		this.right = right;
	}

	public Point getLocation(Point reference) {
		Rectangle r = getOwner().getBounds();
		// x is the owner's right edge when right, else its left edge; y is half way down. Bounds
		// (10,100) 50x40 give (60,120) or (10,120).
		return new Point(right ? r.x + r.width : r.x, r.y + r.height / 2);
	}
}
