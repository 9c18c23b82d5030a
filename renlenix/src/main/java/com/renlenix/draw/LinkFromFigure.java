package com.renlenix.draw;

import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.geometry.PointList;
import org.eclipse.draw2d.geometry.Rectangle;

import sedona.Link;

/**
 * A 40x40 stub right of a slot's inAnchor, shown for a link whose target is not
 * drawn on this sheet (or could not be routed): an arrow leaving the slot.
 */
public class LinkFromFigure extends Figure {
	private EditControl container;
	private Link link;
	private FixedAnchor fromAnchor;
	private boolean selected = false;

	public LinkFromFigure(EditControl container, Link link) {
		this.container = container;
		this.link = link;
	}

	public EditControl getContainer() {
		return container;
	}

	public Link getLink() {
		return link;
	}

	public FixedAnchor getFromAnchor() {
		return fromAnchor;
	}

	public void setFromAnchor(FixedAnchor fromAnchor) {
		this.fromAnchor = fromAnchor;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
		repaint();
	}

	/** used by the rubber-band selection, which repaints afterwards */
	public void setSelected2(boolean selected) {
		this.selected = selected;
	}

	protected void paintFigure(Graphics g) {
		Rectangle r = getBounds();
		// y is the vertical middle of the bounds, level with the slot's anchor.
		int y = r.y + r.height / 2;
		g.setForegroundColor(selected ? UIConfiguration.highlightedConnectionColor
				: UIConfiguration.standardConnectionColor);
		// The fill colour is set to the line colour so the arrow head is filled solid in the same
		// colour.
		g.setBackgroundColor(g.getForegroundColor());
		// Sizes are fixed pixels and do not scale with zoom. The shaft runs 28 px from the left
		// edge, and the head spans x+28 to x+38 and is 12 px high.
		g.drawLine(r.x, y, r.x + 28, y);
		PointList head = new PointList();
		head.addPoint(r.x + 28, y - 6);
		head.addPoint(r.x + 38, y);
		head.addPoint(r.x + 28, y + 6);
		g.fillPolygon(head);
	}
}
