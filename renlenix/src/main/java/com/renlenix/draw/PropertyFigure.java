package com.renlenix.draw;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.ConnectionAnchor;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.FigureUtilities;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;

/**
 * One slot row of a ComponentFigure: slot name on the left, value on the right.
 * Links leave a slot at inAnchor (right edge) and enter it at outAnchor (left
 * edge). The parent ComponentFigure sets the row's bounds.
 */
public class PropertyFigure extends Figure {
	public FixedAnchor inAnchor;
	public FixedAnchor outAnchor;

	private int id;
	private String name;
	private String value;
	private String type;
	private int index;
	private Color propertyColor;
	private Color textColor;
	private float rate = 1.0f;
	private int preSize;

	public PropertyFigure(int id, String name, String value, String type) {
		this.id = id;
		this.name = name;
		this.value = value;
		this.type = type;
		inAnchor = new FixedAnchor(this, true);
		outAnchor = new FixedAnchor(this, false);
	}

	public int getId() {
		return id;
	}

	public String getType() {
		return type;
	}

	/** the slot name */
	public String getProperty() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setValue(String value) {
		this.value = value;
	}

	/** index of the slot in its type's slot list */
	public void setIndex(int index) {
		this.index = index;
	}

	public void setPropertyColor(Color propertyColor) {
		this.propertyColor = propertyColor;
	}

	public void setTextColor(Color textColor) {
		this.textColor = textColor;
	}

	public void configureUI() {
		// The colours are read only here, so setPropertyColor and setTextColor must come first.
		setBackgroundColor(propertyColor);
		setForegroundColor(textColor);
		setOpaque(true);
		updateData();
	}

	/** recomputes the width the row needs and shows the current name and value */
	public void updateData() {
		Font f = ComponentFigure.font(1.0f, SWT.NORMAL);
		// This is measured at zoom 1. The 20 covers the 5 px inset on each side plus a 10 px gap,
		// e.g. 40 + 30 + 20 = 90.
		preSize = FigureUtilities.getTextWidth(name, f) + FigureUtilities.getTextWidth(value, f) + 20;
		repaint();
	}

	/** width the row needs at zoom 1 */
	public int getPreSize() {
		return preSize;
	}

	public void setZoom(int zoom) {
		// The rate changes only while the figure sits under an editor; otherwise it keeps its last
		// value, starting at 1. zoom is an index into getZoomRates.
		EditControl ec = BackgroudFigure.editorOf(this);
		if (ec != null)
			rate = ec.getZoomRates()[zoom];
		repaint();
	}

	protected void paintFigure(Graphics g) {
		// The superclass fills the opaque background in propertyColor before the text.
		super.paintFigure(g);
		Rectangle r = getBounds();
		Font f = ComponentFigure.font(rate, SWT.NORMAL);
		g.setFont(f);
		Dimension vs = FigureUtilities.getTextExtents(value, f);
		// The value is centred vertically; the name uses the same y so both sit on one line.
		int ty = r.y + (r.height - vs.height) / 2;
		// The insets scale with zoom, truncated: at rate 1.5 the 5 px inset becomes 7.
		g.drawText(name, r.x + (int) (5 * rate), ty);
		g.drawText(value, r.right() - (int) (5 * rate) - vs.width, ty);
		// A white line across the top separates this row from the one above.
		g.setForegroundColor(ColorConstants.white);
		g.drawLine(r.x, r.y, r.right(), r.y);
	}

	/**
	 * The point is ignored: every link leaves from inAnchor and enters at outAnchor.
	 */
	public ConnectionAnchor getSourceConnectionAnchorAt(Point p) {
		return inAnchor;
	}

	public ConnectionAnchor getTargetConnectionAnchorAt(Point p) {
		return outAnchor;
	}
}
