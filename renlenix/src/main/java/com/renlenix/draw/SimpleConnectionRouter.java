package com.renlenix.draw;

import com.renlenix.data.SedonaToolConstants;

import org.eclipse.draw2d.AbstractRouter;
import org.eclipse.draw2d.Connection;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.PointList;

/**
 * Routes a link with horizontal and vertical segments only: through the middle
 * when the target lies right of the source, else around both ends one grid cell
 * away from the slots.
 */
public class SimpleConnectionRouter extends AbstractRouter {

	public void route(Connection connection) {
		// A null reference point is passed; FixedAnchor does not use it.
		Point startA = connection.getSourceAnchor().getLocation(null);
		Point endA = connection.getTargetAnchor().getLocation(null);
		PointList pl = new PointList();
		pl.addPoint(startA);
		// Forward case: start (100,50) and end (200,80) bend at (150,50) and (150,80).
		if (startA.x < endA.x) {
			Point p1 = new Point(startA.x + (endA.x - startA.x) / 2, startA.y);
			pl.addPoint(p1);
			pl.addPoint(new Point(p1.x, endA.y));
		} else {
			// This branch casts to PathFigure, so it needs a PathFigure connection. z is one grid
			// cell at the current zoom.
			int z = (int) (SedonaToolConstants.lineInterval * ((PathFigure) connection).getContainer().getZoomRate());
			Point p1 = new Point(startA.x + z, startA.y);
			// Backward case, also taken for equal x: start (200,50), end (100,90) and z 10 give
			// (210,50), (210,70), (90,70), (90,90).
			Point p2 = new Point(p1.x, p1.y + (endA.y - startA.y) / 2);
			Point p3 = new Point(endA.x - z, p2.y);
			pl.addPoint(p1);
			pl.addPoint(p2);
			pl.addPoint(p3);
			pl.addPoint(new Point(p3.x, endA.y));
		}
		pl.addPoint(endA);
		connection.setPoints(pl);
	}
}
