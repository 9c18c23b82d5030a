/*
 * Holds two corner points that the caller sets while the mouse is dragged, and paints a dashed
 * blue outline between them.
 */
package com.renlenix.draw;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;

/** the rubber-band rectangle spanned by start and end while selecting on the sheet */
public class SelectionRectangleFigure extends Figure {
	private Point start;
	private Point end;

	public Point getStart() {
		return start;
	}

	public void setStart(Point start) {
		this.start = start;
	}

	public Point getEnd() {
		return end;
	}

	public void setEnd(Point end) {
		this.end = end;
	}

	protected void paintFigure(Graphics g) {
		// Nothing is drawn until both corners exist.
		if (start == null || end == null)
			return;
		g.setForegroundColor(ColorConstants.blue);
		g.setLineStyle(Graphics.LINE_DASH);
		// The two-point Rectangle constructor orders the corners itself, so dragging up or to the
		// left works too.
		g.drawRectangle(new Rectangle(start, end));
	}
}
