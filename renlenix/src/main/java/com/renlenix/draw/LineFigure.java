package com.renlenix.draw;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.geometry.Point;

/** the rubber-band line from a slot to the mouse while a link is drawn */
public class LineFigure extends Figure {
	private Point start;
	private Point end;

	public void setStart(Point start) {
		this.start = start;
	}

	/**
	 * Setting a point does not repaint; the caller has to.
	 */
	public void setEnd(Point end) {
		this.end = end;
	}

	protected void paintFigure(Graphics g) {
		// Nothing is drawn until both setStart and setEnd have been given non-null points.
		if (start == null || end == null)
			return;
		g.setForegroundColor(ColorConstants.black);
		g.drawLine(start, end);
	}
}
