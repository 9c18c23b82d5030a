package com.renlenix.draw;

import com.renlenix.data.SedonaToolConstants;

import java.util.List;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.FigureUtilities;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.LineBorder;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.widgets.Display;
import org.eclipse.wb.swt.SWTResourceManager;

/**
 * A component box on the wiresheet: a 40 px header with the component's name and
 * type, one 17 px PropertyFigure row per shown slot and a 17 px foot (sizes at
 * zoom 1). It sits at the grid cell (metaX, metaY) of the sheet and is scaled by
 * the editor's zoom rate.
 */
public class ComponentFigure extends Figure {
	private int id;
	private String name;
	private String type;
	private Color headColor;
	private Color textColor;
	private Rectangle originalBound = new Rectangle();
	private int metaX;
	private int metaY;
	/**
	 * zoom is an index into the editor's getZoomRates(), not a rate.
	 */
	private int zoom = 5;
	/**
	 * The rate from the last layout is kept so that paintFigure uses the same scale as the bounds.
	 */
	private float rate = 1.0f;
	private boolean selected = false;
	private boolean moving = false;
	private RectDragFigure rd;
	private int slotDrawIndex = 0;

	public ComponentFigure(int id, String name, String type) {
		this.id = id;
		this.name = name;
		this.type = type;
		setBorder(new LineBorder(ColorConstants.black, 1));
	}

	/** the text font at a zoom rate (9 pt at zoom 1) */
	static Font font(float rate, int style) {
		FontData fd = Display.getCurrent().getSystemFont().getFontData()[0];
		// The point size is 9 times the rate, rounded and at least 1. At rate 0.5 this gives 5 pt.
		return SWTResourceManager.getFont(fd.getName(), Math.max(1, Math.round(9 * rate)), style);
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
		repaint();
	}

	public String getType() {
		return type;
	}

	public void setHeadColor(Color headColor) {
		this.headColor = headColor;
	}

	public void setTextColor(Color textColor) {
		this.textColor = textColor;
	}

	/** width the header needs at zoom 1 */
	public int getPrefersize() {
		int w = FigureUtilities.getTextWidth(name, font(1.0f, SWT.BOLD));
		int tw = FigureUtilities.getTextWidth(type, font(1.0f, SWT.NORMAL));
		// The 10 px covers the 5 px left inset used in paintFigure and an equal margin on the
		// right.
		return Math.max(w, tw) + 10;
	}

	/**
	 * Sets the zoom-1 size (r.width, r.height) of the box. The place comes from
	 * metaX/metaY, so r.x/r.y are not used; the rows are the PropertyFigure
	 * children (rowCount of them).
	 */
	public void buildShape(Rectangle r, int rowCount) {
		// The rectangle is copied, so later changes to r do not move the box.
		originalBound = new Rectangle(r);
		layoutShape();
	}

	public Rectangle getOriginalBound() {
		return originalBound;
	}

	public int getMetaX() {
		return metaX;
	}

	public void setMetaX(int metaX) {
		this.metaX = metaX;
	}

	public int getMetaY() {
		return metaY;
	}

	public void setMetaY(int metaY) {
		this.metaY = metaY;
	}

	public void setZoom(int zoom) {
		this.zoom = zoom;
		layoutShape();
	}

	/**
	 * Bounds depend on the sheet's origin and zoom, so they are computed once the figure has a
	 * parent.
	 */
	public void setParent(IFigure parent) {
		super.setParent(parent);
		if (parent != null)
			layoutShape();
	}

	// bounds = sheet origin + meta cell, size and rows scaled by the zoom rate;
	// waits until the figure is on a sheet
	private void layoutShape() {
		EditControl ec = BackgroudFigure.editorOf(getParent());
		// When the figure is on no sheet, its bounds are left as they were.
		if (ec == null)
			return;
		rate = ec.getZoomRates()[zoom];
		// With 20 px cells at rate 1.5, each meta step moves the box 30 px.
		int cell = (int) (SedonaToolConstants.lineInterval * rate);
		Rectangle origin = getParent().getBounds();
		Rectangle b = new Rectangle(origin.x + metaX * cell, origin.y + metaY * cell,
				(int) (originalBound.width * rate), (int) (originalBound.height * rate));
		setBounds(b);
		int row = 0;
		List children = getChildren();
		for (int i = 0; i < children.size(); i++) {
			if (children.get(i) instanceof PropertyFigure) {
				PropertyFigure pf = (PropertyFigure) children.get(i);
				// Both edges are scaled separately, so rows share edges without gaps. At rate 1.5,
				// row 0 spans 60 to 85 and row 1 spans 85 to 111.
				int top = (int) ((40 + 17 * row) * rate);
				int bottom = (int) ((40 + 17 * (row + 1)) * rate);
				pf.setBounds(new Rectangle(b.x, b.y + top, b.width, bottom - top));
				pf.setZoom(zoom);
				row++;
			}
		}
		repaint();
	}

	protected void paintFigure(Graphics g) {
		Rectangle r = getBounds();
		// The whole box is filled with the header colour, and the PropertyFigure rows are painted
		// over it as children.
		g.setBackgroundColor(headColor);
		g.fillRectangle(r);
		g.setForegroundColor(textColor);
		g.setFont(font(rate, SWT.BOLD));
		g.drawText(name, r.x + (int) (5 * rate), r.y + (int) (3 * rate));
		g.setFont(font(rate, SWT.NORMAL));
		g.drawText(type, r.x + (int) (5 * rate), r.y + (int) (21 * rate));
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
		if (selected)
			setBorder(new LineBorder(ColorConstants.blue, 2));
		else
			setBorder(new LineBorder(ColorConstants.black, 1));
	}

	public boolean isMoving() {
		return moving;
	}

	public void setMoving(boolean moving) {
		this.moving = moving;
	}

	public RectDragFigure getRd() {
		return rd;
	}

	public void setRd(RectDragFigure rd) {
		this.rd = rd;
	}

	/** counts the routed links leaving this component, so that they get apart */
	public void incrementSlotDrawIndex() {
		// The count is only reset by clearSlotDrawIndex.
		slotDrawIndex++;
	}

	public int getSlotDrawIndex() {
		return slotDrawIndex;
	}

	public void clearSlotDrawIndex() {
		slotDrawIndex = 0;
	}
}
