package com.renlenix.draw;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.geometry.Rectangle;

/** the outline shown where a dragged component will be put */
public class RectDragFigure extends Figure {
	protected void paintFigure(Graphics g) {
		Rectangle r = getBounds();
		g.setForegroundColor(ColorConstants.darkGray);
		g.setLineStyle(Graphics.LINE_DASH);
		// Width and height minus 1 keep the right and bottom lines inside the bounds.
		g.drawRectangle(r.x, r.y, r.width - 1, r.height - 1);
	}
}
