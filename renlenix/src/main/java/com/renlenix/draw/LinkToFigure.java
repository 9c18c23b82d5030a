package com.renlenix.draw;

import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.geometry.PointList;
import org.eclipse.draw2d.geometry.Rectangle;

import sedona.Link;

/**
 * A 40x40 stub left of a slot's outAnchor, shown for a link whose source is not
 * drawn on this sheet (or could not be routed): an arrow entering the slot.
 */
public class LinkToFigure extends Figure {
	private EditControl container;
	private Link link;
	private FixedAnchor toAnchor;
	private boolean selected = false;

	public LinkToFigure(EditControl container, Link link) {
		this.container = container;
		this.link = link;
	}

	public EditControl getContainer() {
		return container;
	}

	public Link getLink() {
		return link;
	}

	public FixedAnchor getToAnchor() {
		return toAnchor;
	}

	public void setToAnchor(FixedAnchor toAnchor) {
		this.toAnchor = toAnchor;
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
		int y = r.y + r.height / 2;
		g.setForegroundColor(selected ? UIConfiguration.highlightedConnectionColor
				: UIConfiguration.standardConnectionColor);
		// The fill colour is set to the line colour so the dot and the head are filled solid in
		// the same colour.
		g.setBackgroundColor(g.getForegroundColor());
		// An 8 px dot centred on y at the left end marks where the link comes from.
		g.fillOval(r.x + 2, y - 4, 8, 8);
		// For a box at x 0 that is 40 wide: the dot covers 2..10, the shaft runs 10..29 and the
		// head 29..39, all in fixed pixels.
		g.drawLine(r.x + 10, y, r.right() - 11, y);
		PointList head = new PointList();
		head.addPoint(r.right() - 11, y - 6);
		head.addPoint(r.right() - 1, y);
		head.addPoint(r.right() - 11, y + 6);
		g.fillPolygon(head);
	}
}
