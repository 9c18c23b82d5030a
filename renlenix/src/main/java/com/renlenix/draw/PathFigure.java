package com.renlenix.draw;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.draw2d.PolylineConnection;
import org.eclipse.draw2d.geometry.PointList;

/**
 * A link on the wiresheet from a slot's inAnchor to a slot's outAnchor. The
 * editor's routing thread sets its points and keeps them in grid cells (oldPl,
 * oldPL); the project's ConnectionRouter rebuilds them from there after a scroll
 * or zoom.
 */
public class PathFigure extends PolylineConnection {
	private EditControl container;
	private int fromComId;
	private int fromSlotId;
	private int toComId;
	private int toSlotId;
	private boolean selected = false;
	/**
	 * These flags are volatile because the routing thread and the UI thread both read and set
	 * them.
	 */
	private volatile boolean routing = false;
	private volatile boolean wheeling = false;
	private volatile boolean zooming = false;
	/**
	 * Both route lists start empty and are never null; the getters return them live, not copies.
	 */
	private PointList oldPl = new PointList();
	private List<MyPoint> oldPL = new ArrayList<MyPoint>();
	private LinkFromFigure lf;
	private LinkToFigure tf;

	public PathFigure(EditControl container, int fromComId, int fromSlotId, int toComId, int toSlotId) {
		this.container = container;
		this.fromComId = fromComId;
		this.fromSlotId = fromSlotId;
		this.toComId = toComId;
		this.toSlotId = toSlotId;
		// Each link gets its own ConnectionRouter, which rebuilds the points from the stored grid
		// cells.
		setConnectionRouter(new ConnectionRouter());
		// This applies only once the colour has been loaded; otherwise the connection's default
		// foreground stays.
		if (UIConfiguration.standardConnectionColor != null)
			setForegroundColor(UIConfiguration.standardConnectionColor);
	}

	public EditControl getContainer() {
		return container;
	}

	public int getFromComId() {
		return fromComId;
	}

	public int getFromSlotId() {
		return fromSlotId;
	}

	public int getToComId() {
		return toComId;
	}

	public int getToSlotId() {
		return toSlotId;
	}

	public boolean isSelected() {
		return selected;
	}

	/**
	 * Unlike the stub figures, this does not repaint.
	 */
	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	/** brings the link in front of the other links (still behind the components) */
	public void setForeground() {
		// A link not yet added to a parent has nothing to reorder.
		if (getParent() == null)
			return;
		List children = getParent().getChildren();
		// This figure is itself among the children, so last ends at least at its own index.
		int last = -1;
		for (int i = 0; i < children.size(); i++) {
			if (children.get(i) instanceof PathFigure)
				last = i;
		}
		// After removal the later indices shift down by one, so adding at last puts this after
		// every other link. [A, this, B, Comp] becomes [A, B, this, Comp].
		children.remove(this);
		children.add(last, this);
		repaint();
	}

	public boolean isRouting() {
		return routing;
	}

	public void setRouting(boolean routing) {
		this.routing = routing;
	}

	public boolean isWheeling() {
		return wheeling;
	}

	public void setWheeling(boolean wheeling) {
		this.wheeling = wheeling;
	}

	public boolean isZooming() {
		return zooming;
	}

	public void setZooming(boolean zooming) {
		this.zooming = zooming;
	}

	/** the route in whole grid cells */
	public PointList getOldPl() {
		return oldPl;
	}

	/** the route in grid cells with fractions */
	public List<MyPoint> getOldPL() {
		return oldPL;
	}

	public LinkFromFigure getLf() {
		return lf;
	}

	public void setLf(LinkFromFigure lf) {
		this.lf = lf;
	}

	public LinkToFigure getTf() {
		return tf;
	}

	public void setTf(LinkToFigure tf) {
		this.tf = tf;
	}
}
