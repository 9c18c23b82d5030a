/*
 * Recomputes the bend points of PathFigure connections on the drawing background. route rescales a
 * figure's stored grid points into screen points when the figure is flagged as wheeling or
 * zooming, pinning the ends to the current anchors. route1 runs on a worker thread and visits each
 * path in the container. It tries the orthogonal detour from simpleroute and switches to an AStar
 * grid search when a segment crosses a ComponentFigure, passing every figure update to the SWT
 * display thread. Grid and screen coordinates are linked by a step of lineInterval times the zoom
 * rate, offset by the background's bounds origin.
 */
package com.renlenix.draw;

import com.renlenix.data.SedonaToolConstants;
import com.renlenix.xcpt.AppMain;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.draw2d.AbstractRouter;
import org.eclipse.draw2d.Connection;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.PointList;
import org.eclipse.draw2d.geometry.Rectangle;

public class ConnectionRouter extends AbstractRouter {

	/**
	 * Draws a path directly when route1 finds that its simple detour crosses no component.
	 */
	private SimpleConnectionRouter mcr;
	private Thread thread = null;
	private ConnectionRouter self;

	/**
	 * Shared by all routers. A route1 worker checks and sets isComputingRoute under this lock and
	 * quits if the flag is already set. The flag is cleared after each path and by the UI task of
	 * a simple route.
	 */
	public static Object lock = new Object();
	public static boolean isComputingRoute = false;

	public ConnectionRouter() {
		mcr = new SimpleConnectionRouter();
		self = this;
	}

	/**
	 * Acts only while the figure is flagged as wheeling or zooming; otherwise its current points
	 * stay as they are.
	 */
	@Override
	public void route(Connection connection) {

		final PathFigure pathFigure = (PathFigure) connection;
		if (!pathFigure.isWheeling() && !pathFigure.isZooming()) {
			return;
		}

		// While the figure is routing, a call either returns at once when the container semaphore
		// already has a permit, or releases one permit and clears both flags without touching the
		// points.
		if (pathFigure.isRouting()) {
			if (pathFigure.getContainer().getSemp().availablePermits() >= 1) {
				System.out.println("route: more than 1 sem permit");
				return;
			}
			pathFigure.getContainer().getSemp().release();
			pathFigure.setWheeling(false);
			pathFigure.setZooming(false);
			return;
		}

		// oldPl holds the path in grid units and is used by both branches. oldPL is a list of
		// MyPoint values that only the wheeling branch scales.
		final PointList oldPl = pathFigure.getOldPl();
		final List oldPL = pathFigure.getOldPL();
		final Point startA = pathFigure.getSourceAnchor().getLocation(null);
		final Point endA = pathFigure.getTargetAnchor().getLocation(null);
		// The loop runs over oldPL but reads oldPl at the same index, so both lists must be at
		// least as long as oldPL.
		if (pathFigure.isWheeling()) {

			final PointList tempPl = new PointList();
			if (oldPl.size() > 0) {
				final Point fixStart = oldPl.getFirstPoint();
				final Point fixEnd = oldPl.getLastPoint();

				int firstDirection = getFirstDirection(oldPl); // -1 up, 1 down,
																// 0 flat
				int lastDirection = getLastDirection(oldPl); // -1 up, 1 down, 0
																// flat

				for (int i = 0; i < oldPL.size(); i++) {
					// Grid to screen: multiply by lineInterval times the app zoom rate in double
					// precision, then add the background origin. With a step of 15 and origin
					// (10,20), grid point (3,4) becomes (55,80). The Point constructor truncates
					// the doubles.
					double x0 = ((MyPoint) oldPL.get(i)).x
							* (SedonaToolConstants.lineInterval * AppMain.getApp().ec.getZoomRate());
					double y0 = ((MyPoint) oldPL.get(i)).y
							* (SedonaToolConstants.lineInterval * AppMain.getApp().ec.getZoomRate());

					x0 = x0
							+ pathFigure.getContainer().getBack().getBounds()
									.x;
					y0 = y0
							+ pathFigure.getContainer().getBack().getBounds()
									.y;
					// Points on the first point's grid row move to the source anchor's y, and
					// points on the last point's row move to the target anchor's y. If both rows
					// match, the target wins because it is assigned second.
					if (oldPl.getPoint(i).y == fixStart.y)
						y0 = startA.y;
					if (oldPl.getPoint(i).y == fixEnd.y)
						y0 = endA.y;

					// The end points take the anchors' x, so the path starts and ends exactly on
					// them.
					if (i == 0) {
						x0 = startA.x;
					}

					if (i == oldPl.size() - 1)
						x0 = endA.x;
					tempPl.addPoint(new Point(x0, y0));

				}
				// The path first leaves the start row downward. Scanning forward, points above the
				// first point are set to the start anchor's y until a point below it stops the
				// scan.
				if (firstDirection == 1) {
					Point startPoint = new Point();
					startPoint.x = (startA.x - pathFigure.getContainer()
							.getBack().getBounds().x)
							/ (int) (SedonaToolConstants.lineInterval * pathFigure.getContainer()
									.getZoomRate());
					startPoint.y = (startA.y - pathFigure.getContainer()
							.getBack().getBounds().y)
							/ (int) (SedonaToolConstants.lineInterval * pathFigure.getContainer()
									.getZoomRate());
					// PointList.getPoint returns a copy, so an edited point has to be written back
					// with setPoint.
					for (int i = 0; i < tempPl.size(); i++) {
						Point tmp = tempPl.getPoint(i);
						if (tmp.y < tempPl.getPoint(0).y) {
							tmp.y = startA.y;
							tempPl.setPoint(tmp, i);
						}
						if (tmp.y > tempPl.getPoint(0).y) {
							break;
						}
					}
				}
				// Mirror case for a path that first moves up: points below the first point take
				// the start anchor's y until one above it ends the scan.
				if (firstDirection == -1) {
					Point startPoint = new Point();
					startPoint.x = (startA.x - pathFigure.getContainer()
							.getBack().getBounds().x)
							/ (int) (SedonaToolConstants.lineInterval * pathFigure.getContainer()
									.getZoomRate());
					startPoint.y = (startA.y - pathFigure.getContainer()
							.getBack().getBounds().y)
							/ (int) (SedonaToolConstants.lineInterval * pathFigure.getContainer()
									.getZoomRate());
					for (int i = 0; i < tempPl.size(); i++) {
						Point tmp = tempPl.getPoint(i);
						if (tmp.y > tempPl.getFirstPoint().y) {
							tmp.y = startA.y;
							tempPl.setPoint(tmp, i);
						}
						if (tmp.y < tempPl.getFirstPoint().y) {
							break;
						}
					}
				}

				// Same clamping from the target end, scanning backward. A value of 1 means the
				// nearest differing point before the end lies below it.
				if (lastDirection == 1) {
					Point endPoint = new Point();
					endPoint.x = (endA.x - pathFigure.getContainer().getBack()
							.getBounds().x)
							/ (int) (SedonaToolConstants.lineInterval * pathFigure.getContainer()
									.getZoomRate());
					endPoint.y = (endA.y - pathFigure.getContainer().getBack()
							.getBounds().y)
							/ (int) (SedonaToolConstants.lineInterval * pathFigure.getContainer()
									.getZoomRate());
					for (int i = tempPl.size() - 1; i >= 0; i--) {
						Point tmp = tempPl.getPoint(i);
						if (tmp.y < tempPl.getLastPoint().y) {
							tmp.y = endA.y;
							tempPl.setPoint(tmp, i);
						}
						if (tmp.y > tempPl.getLastPoint().y) {
							break;
						}
					}
				}
				// Mirror of the case above for a path that reaches the end from above.
				if (lastDirection == -1) {
					Point endPoint = new Point();
					endPoint.x = (endA.x - pathFigure.getContainer().getBack()
							.getBounds().x)
							/ (int) (SedonaToolConstants.lineInterval * pathFigure.getContainer()
									.getZoomRate());
					endPoint.y = (endA.y - pathFigure.getContainer().getBack()
							.getBounds().y)
							/ (int) (SedonaToolConstants.lineInterval * pathFigure.getContainer()
									.getZoomRate());
					for (int i = tempPl.size() - 1; i >= 0; i--) {
						Point tmp = tempPl.getPoint(i);
						if (tmp.y > tempPl.getLastPoint().y) {
							tmp.y = endA.y;
							tempPl.setPoint(tmp, i);
						}
						if (tmp.y < tempPl.getLastPoint().y) {
							break;
						}
					}
				}

				// The new points replace the old ones and only the wheeling flag is cleared. The
				// return skips the zoom branch on this call, leaving any zooming flag set.
				pathFigure.getPoints().removeAllPoints();
				pathFigure.setPoints(tempPl);
				pathFigure.setWheeling(false);
				return;

			} else {
				// With no stored points, only the flag is cleared, and the zoom branch may still
				// run on this call.
				pathFigure.setWheeling(false);
			}

		}
		// Follows the wheeling steps but reads oldPl directly and truncates the step to int before
		// multiplying. A step of 12.5 therefore scales grid point (3,4) to (36,48) before the
		// origin offset.
		if (pathFigure.isZooming()) {
			final PointList tempPl = new PointList();
			if (oldPl.size() > 0) {
				final Point fixStart = oldPl.getFirstPoint();
				final Point fixEnd = oldPl.getLastPoint();

				int firstDirection = getFirstDirection(oldPl); // -1 up, 1 down,
																// 0 flat
				int lastDirection = getLastDirection(oldPl); // -1 up, 1 down, 0
																// flat
				for (int i = 0; i < oldPl.size(); i++) {
					int x0 = oldPl.getPoint(i).x
							* (int) (SedonaToolConstants.lineInterval * AppMain.getApp().ec.getZoomRate());
					int y0 = oldPl.getPoint(i).y
							* (int) (SedonaToolConstants.lineInterval * AppMain.getApp().ec.getZoomRate());

					x0 = x0
							+ pathFigure.getContainer().getBack().getBounds().x;
					y0 = y0
							+ pathFigure.getContainer().getBack().getBounds().y;
					if (oldPl.getPoint(i).y == fixStart.y)
						y0 = startA.y;
					if (oldPl.getPoint(i).y == fixEnd.y)
						y0 = endA.y;

					if (i == 0) {
						x0 = startA.x;
					}

					if (i == oldPl.size() - 1)
						x0 = endA.x;
					tempPl.addPoint(new Point(x0, y0));

				}
				// These four clamps repeat those of the wheeling branch on the zoomed points.
				if (firstDirection == 1) {
					Point startPoint = new Point();
					startPoint.x = (startA.x - pathFigure.getContainer()
							.getBack().getBounds().x)
							/ (int) (SedonaToolConstants.lineInterval * pathFigure.getContainer()
									.getZoomRate());
					startPoint.y = (startA.y - pathFigure.getContainer()
							.getBack().getBounds().y)
							/ (int) (SedonaToolConstants.lineInterval * pathFigure.getContainer()
									.getZoomRate());
					for (int i = 0; i < tempPl.size(); i++) {
						Point tmp = tempPl.getPoint(i);
						if (tmp.y < tempPl.getPoint(0).y) {
							tmp.y = startA.y;
							tempPl.setPoint(tmp, i);
						}
						if (tmp.y > tempPl.getPoint(0).y) {
							break;
						}
					}
				}
				if (firstDirection == -1) {
					Point startPoint = new Point();
					startPoint.x = (startA.x - pathFigure.getContainer()
							.getBack().getBounds().x)
							/ (int) (SedonaToolConstants.lineInterval * pathFigure.getContainer()
									.getZoomRate());
					startPoint.y = (startA.y - pathFigure.getContainer()
							.getBack().getBounds().y)
							/ (int) (SedonaToolConstants.lineInterval * pathFigure.getContainer()
									.getZoomRate());
					for (int i = 0; i < tempPl.size(); i++) {
						Point tmp = tempPl.getPoint(i);
						if (tmp.y > tempPl.getFirstPoint().y) {
							tmp.y = startA.y;
							tempPl.setPoint(tmp, i);
						}
						if (tmp.y < tempPl.getFirstPoint().y) {
							break;
						}
					}
				}

				if (lastDirection == 1) {
					Point endPoint = new Point();
					endPoint.x = (endA.x - pathFigure.getContainer().getBack()
							.getBounds().x)
							/ (int) (SedonaToolConstants.lineInterval * pathFigure.getContainer()
									.getZoomRate());
					endPoint.y = (endA.y - pathFigure.getContainer().getBack()
							.getBounds().y)
							/ (int) (SedonaToolConstants.lineInterval * pathFigure.getContainer()
									.getZoomRate());
					for (int i = tempPl.size() - 1; i >= 0; i--) {
						Point tmp = tempPl.getPoint(i);
						if (tmp.y < tempPl.getLastPoint().y) {
							tmp.y = endA.y;
							tempPl.setPoint(tmp, i);
						}
						if (tmp.y > tempPl.getLastPoint().y) {
							break;
						}
					}

				}
				if (lastDirection == -1) {
					Point endPoint = new Point();
					endPoint.x = (endA.x - pathFigure.getContainer().getBack()
							.getBounds().x)
							/ (int) (SedonaToolConstants.lineInterval * pathFigure.getContainer()
									.getZoomRate());
					endPoint.y = (endA.y - pathFigure.getContainer().getBack()
							.getBounds().y)
							/ (int) (SedonaToolConstants.lineInterval * pathFigure.getContainer()
									.getZoomRate());
					for (int i = tempPl.size() - 1; i >= 0; i--) {
						Point tmp = tempPl.getPoint(i);
						if (tmp.y > tempPl.getLastPoint().y) {
							tmp.y = endA.y;
							tempPl.setPoint(tmp, i);
						}
						if (tmp.y < tempPl.getLastPoint().y) {
							break;
						}
					}

				}

				// Installs the rescaled points and clears only the zooming flag.
				pathFigure.getPoints().removeAllPoints();
				pathFigure.setPoints(tempPl);
				pathFigure.setZooming(false);
				return;

			} else {
				pathFigure.setZooming(false);
			}
		}
	}

	/**
	 * Reset to true for each path in route1 and set to false by the first segment of the detour
	 * that hits a component's bounds.
	 */
	private boolean useSimpleRoute = true;

	/**
	 * Reroutes every path in the given connection's container, not just the given one. oldPl is
	 * local to this call and is filled by the UI task of a searched route.
	 */
	public void route1(final Connection connection) {
		final PathFigure pathFigure = (PathFigure) connection;
		final PointList oldPl = new PointList();

		thread = new Thread() {
			public void run() {
				// Check and set happen together under the shared lock, so a worker that finds a
				// computation in progress returns without routing anything.
				synchronized (lock) {
					if (isComputingRoute) {
						return;
					}
					isComputingRoute = true;
				}

				// 1. create obstacles
				System.out.println("1");
				// Refreshes the container's obstacle map before any search reads it.
				pathFigure.getContainer().updateMap();
				for (int kk = 0; kk < pathFigure.getContainer().getPathList()
						.size(); kk++) {
					final PathFigure loopFigure = (PathFigure) pathFigure
							.getContainer().getPathList().get(kk);
					PointList tempPl = new PointList();
					useSimpleRoute = true;
					PointList pl1 = simpleroute(loopFigure);
					Point s = pl1.getFirstPoint();
					Point e = pl1.getLastPoint();
					for (int i = 0; i < pl1.size() - 1; i++) {
						Point start = pl1.getPoint(i);
						Point end = pl1.getPoint(i + 1);

						// Segment ends that are the route's own endpoints are pulled one grid step
						// inward, the start to the right and the end to the left. The test then
						// begins and ends one step away from the anchors.
						if (start.x == s.x && start.y == s.y) {
							start = new Point(
									start.x
											+ (int) (SedonaToolConstants.lineInterval * loopFigure
													.getContainer()
													.getZoomRate()), start.y);
						}
						if (end.x == e.x && end.y == e.y) {
							end = new Point(end.x
									- (int) (SedonaToolConstants.lineInterval * loopFigure.getContainer()
											.getZoomRate()), end.y);
						}
						List children = loopFigure.getContainer().getBack()
								.getChildren();
						// Only ComponentFigure children count as obstacles. The first hit ends
						// both loops and sends this path to the grid search.
						for (int j = 0; j < children.size(); j++) {
							if (!(children.get(j) instanceof ComponentFigure)) {
								continue;
							}
							if (IsLineIntersectRect(start, end,
									((ComponentFigure) children.get(j))
											.getBounds())) {
								useSimpleRoute = false;
								break;
							}
						}
						if (!useSimpleRoute) {
							break;
						}
					}
					// Clear detour: on the display thread the figure is shown, its link-from and
					// link-to figures are removed and cleared, and the simple router draws it. The
					// worker then moves straight to the next path.
					if (useSimpleRoute) {
						AppMain.getApp().getShell().getDisplay()
								.asyncExec(new Runnable() {
									@Override
									public void run() {
										PathFigure pf = loopFigure;
										pf.setVisible(true);
										if (pf.getLf() != null) {
											List list = new ArrayList();
											list.add(pf.getLf());
											loopFigure.getContainer()
													.removeLinkFroms(list);
										}
										if (pf.getTf() != null) {
											List list = new ArrayList();
											list.add(pf.getTf());
											loopFigure.getContainer()
													.removeLinkTos(list);
										}
										pf.setLf(null);
										pf.setTf(null);
										mcr.route(loopFigure);
										isComputingRoute = false;
									}
								});

						continue;
					}

					final Point startA = loopFigure.getSourceAnchor()
							.getLocation(null);
					final Point endA = loopFigure.getTargetAnchor()
							.getLocation(null);
					PointList initial = new PointList();
					initial.addPoint(startA);

					initial.addPoint(endA);
					PointList pl = initial;

					if (pl.size() == 0)
						return;

					Point start = pl.getFirstPoint();
					tempPl.addPoint(start);

					Point end = pl.getLastPoint();

					// AStar searches the container map, with 255 passed for both of its size
					// arguments.
					AStar aStar = new AStar(loopFigure.getContainer().getMap(),
							255, 255);

					// Anchors become grid cells by subtracting the background origin and dividing
					// by the int step. With origin (10,20), step 15 and start (100,95), the cell
					// is (6,5).
					int sx = (start.x - loopFigure.getContainer().getBack()
							.getBounds().x)
							/ (int) (SedonaToolConstants.lineInterval * loopFigure.getContainer()
									.getZoomRate());
					int sy = (start.y - loopFigure.getContainer().getBack()
							.getBounds().y)
							/ (int) (SedonaToolConstants.lineInterval * loopFigure.getContainer()
									.getZoomRate());
					int ex = (end.x - loopFigure.getContainer().getBack()
							.getBounds().x)
							/ (int) (SedonaToolConstants.lineInterval * loopFigure.getContainer()
									.getZoomRate());
					int ey = (end.y - loopFigure.getContainer().getBack()
							.getBounds().y)
							/ (int) (SedonaToolConstants.lineInterval * loopFigure.getContainer()
									.getZoomRate());
					// Arguments go row first, then column. The start column is shifted one to the
					// right and the end column two to the left. tempPl already holds the screen
					// start point when it is passed in.
					int flag = aStar.search(sy, sx + 1, ey, ex - 2, tempPl);

					// Results -1 and 0 are handled the same way. The figure is hidden and, if it
					// has no link-from figure yet, a link is drawn between its anchors using the
					// stored component and slot ids. Both anchors must be FixedAnchor for the
					// casts.
					if (flag == -1) {

						AppMain.getApp().getShell().getDisplay()
								.asyncExec(new Runnable() {
									@Override
									public void run() {
										loopFigure.setVisible(false);
										PathFigure pf = loopFigure;
										if (pf.getLf() == null) {
											FixedAnchor fsa = (FixedAnchor) pf
													.getSourceAnchor();
											FixedAnchor fta = (FixedAnchor) pf
													.getTargetAnchor();
											loopFigure
													.getContainer()
													.drawLinkFromTo(
															pf,
															fsa,
															fta,
															pf.getFromComId(),
															pf.getFromSlotId(),
															pf.getToComId(),
															pf.getToSlotId());
										}
									}
								});
					} else if (flag == 0) {

						AppMain.getApp().getShell().getDisplay()
								.asyncExec(new Runnable() {
									@Override
									public void run() {
										loopFigure.setVisible(false);
										PathFigure pf = loopFigure;
										if (pf.getLf() == null) {
											FixedAnchor fsa = (FixedAnchor) pf
													.getSourceAnchor();
											FixedAnchor fta = (FixedAnchor) pf
													.getTargetAnchor();
											loopFigure
													.getContainer()
													.drawLinkFromTo(
															pf,
															fsa,
															fta,
															pf.getFromComId(),
															pf.getFromSlotId(),
															pf.getToComId(),
															pf.getToSlotId());
										}

									}
								});
					} else {
						// Any other result shows the figure, drops its link figures and rebuilds
						// its points from tempPl.
						AppMain.getApp().getShell().getDisplay()
								.asyncExec(new Runnable() {
									@Override
									public void run() {
										PathFigure pf = loopFigure;
										pf.setVisible(true);

										if (pf.getLf() != null) {
											List list = new ArrayList();
											list.add(pf.getLf());
											loopFigure.getContainer()
													.removeLinkFroms(list);
										}
										if (pf.getTf() != null) {
											List list = new ArrayList();
											list.add(pf.getTf());
											loopFigure.getContainer()
													.removeLinkTos(list);
										}
										pf.setLf(null);
										pf.setTf(null);
										// startfix is the second point because the first is the
										// screen start added before the search, so tempPl needs at
										// least two points. Points on the last point's row take
										// the end's y, then points on startfix's row take the
										// start's y.
										Point endfix = tempPl.getLastPoint();
										Point startfix = tempPl.getPoint(1);
										PointList fixPl = new PointList();
										oldPl.removeAllPoints();
										for (int i = 0; i < tempPl.size(); i++) {
											Point pt = tempPl.getPoint(i);
											if (pt.y == endfix.y) {
												pt.y = end.y;
											}
											if (pt.y == startfix.y) {
												pt.y = start.y;
											}
											fixPl.addPoint(pt);

											// Each adjusted point is also converted back to a grid
											// cell in oldPl, using the same origin and int step.
											Point oldPoint = new Point();
											oldPoint.x = (pt.x - loopFigure
													.getContainer().getBack()
													.getBounds().x)
													/ (int) (SedonaToolConstants.lineInterval * loopFigure
															.getContainer()
															.getZoomRate());
											oldPoint.y = (pt.y - loopFigure
													.getContainer().getBack()
													.getBounds().y)
													/ (int) (SedonaToolConstants.lineInterval * loopFigure
															.getContainer()
															.getZoomRate());
											oldPl.addPoint(oldPoint);

										}

										// Appends the end anchor after the searched points so the
										// path finishes on it, and records its grid cell as well.
										fixPl.addPoint(end);
										Point oldPoint = new Point();
										oldPoint.x = (end.x - loopFigure
												.getContainer().getBack()
												.getBounds().x)
												/ (int) (SedonaToolConstants.lineInterval * loopFigure
														.getContainer()
														.getZoomRate());
										oldPoint.y = (end.y - loopFigure
												.getContainer().getBack()
												.getBounds().y)
												/ (int) (SedonaToolConstants.lineInterval * loopFigure
														.getContainer()
														.getZoomRate());
										oldPl.addPoint(oldPoint);

										loopFigure.getPoints().removeAllPoints();
										loopFigure.setPoints(fixPl);

									}
								});
					}
					// Cleared at the end of each path iteration, which lets a new route1 worker
					// pass the check.
					isComputingRoute = false;
				}
			}
		};
		thread.start();
	}

	/**
	 * Computes the cross product of (start minus test) and (end minus test) and returns only its
	 * sign. For start (0,0), end (10,0) and test (5,5), the result is 25 + 25 = 50, so 1.
	 */
	private int PointAtLineLeftRight(Point ptStart, Point ptEnd, Point ptTest) {
		int nRet = (ptStart.x - ptTest.x) * (ptEnd.y - ptTest.y)
				- (ptStart.y - ptTest.y) * (ptEnd.x - ptTest.x);

		if (nRet == 0) {
			// Point在线上
			return 0;
		} else if (nRet > 0) {
			// Point在左侧
			return 1;
		} else if (nRet < 0) {
			// Point在右侧
			return -1;
		}
		return 0;
	}

	/**
	 * Straddle test: the segments intersect unless the ends of one lie strictly on the same side
	 * of the other's line. A zero side result breaks the same-side check, so touching at an
	 * endpoint returns true.
	 */
	private boolean IsTwoLineIntersect(Point ptLine1Start, Point ptLine1End,
			Point ptLine2Start, Point ptLine2End) {
		int nLine1Start = PointAtLineLeftRight(ptLine2Start, ptLine2End,
				ptLine1Start);
		int nLine1End = PointAtLineLeftRight(ptLine2Start, ptLine2End,
				ptLine1End);

		if (nLine1Start * nLine1End > 0) { // 线段1在直线2的同侧
			return false;
		}

		int nLine2Start = PointAtLineLeftRight(ptLine1Start, ptLine1End,
				ptLine2Start);
		int nLine2End = PointAtLineLeftRight(ptLine1Start, ptLine1End,
				ptLine2End);

		if (nLine2Start * nLine2End > 0) { // 线段2在直线1的同侧
			return false;
		}

		// 满足标准跨立试验 相交
		return true;
	}

	/**
	 * A segment hits the rectangle if either end lies inside it or if it crosses one of the four
	 * edges. draw2d contains includes the top and left edges but not the bottom and right ones.
	 */
	private boolean IsLineIntersectRect(Point ptStart, Point ptEnd,
			Rectangle rect) {
		if (rect.contains(ptStart) && rect.contains(ptEnd)) {
			// 线在矩形内
			return true;
		} else if (rect.contains(ptStart) && !rect.contains(ptEnd)) {
			// 头在内，尾在外
			return true;
		} else if (!rect.contains(ptStart) && rect.contains(ptEnd)) {
			// 头在外，尾在内
			return true;
		}
		// 下面判断是否相交
		// 判断线是否和矩形4条边相交
		if (IsTwoLineIntersect(ptStart, ptEnd, rect.getTopLeft(),
				rect.getBottomLeft())) {
			return true;
		}
		if (IsTwoLineIntersect(ptStart, ptEnd, rect.getBottomLeft(),
				rect.getBottomRight())) {
			return true;
		}
		if (IsTwoLineIntersect(ptStart, ptEnd, rect.getBottomRight(),
				rect.getTopRight())) {
			return true;
		}
		if (IsTwoLineIntersect(ptStart, ptEnd, rect.getTopLeft(),
				rect.getTopRight())) {
			return true;
		}
		return false;
	}

	/**
	 * Builds an orthogonal route with no obstacle check. Start (0,0) to end (100,40) bends at x
	 * 50, giving (0,0),(50,0),(50,40),(100,40). With a step of 15, start (100,0) to end (20,40)
	 * gives (100,0),(115,0),(115,20),(5,20),(5,40),(20,40). That backward case needs a PathFigure
	 * for the zoom rate.
	 */
	private PointList simpleroute(Connection connection) {
		Point startA = connection.getSourceAnchor().getLocation(null);
		Point endA = connection.getTargetAnchor().getLocation(null);
		PointList initial = new PointList();
		initial.addPoint(startA);
		if (startA.x < endA.x) {

			Point p1 = new Point(startA.x + (endA.x - startA.x) / 2, startA.y);
			Point p2 = new Point(p1.x, endA.y);
			initial.addPoint(p1);
			initial.addPoint(p2);
			initial.addPoint(endA);
			return initial;
		}

		Point p1 = new Point(startA.x
				+ (int) (SedonaToolConstants.lineInterval * ((PathFigure) connection).getContainer()
						.getZoomRate()), startA.y);
		Point p2 = new Point(p1.x, p1.y + (endA.y - startA.y) / 2);
		Point p3 = new Point(endA.x
				- (int) (SedonaToolConstants.lineInterval * ((PathFigure) connection).getContainer()
						.getZoomRate()), p2.y);
		Point p4 = new Point(p3.x, endA.y);
		initial.addPoint(p1);
		initial.addPoint(p2);
		initial.addPoint(p3);
		initial.addPoint(p4);

		initial.addPoint(endA);
		return initial;
	}

	/**
	 * Scans from the first point for the first y that differs from it. Returns 1 when that point
	 * is lower on screen (larger y), -1 when it is higher, and 0 when all points share the first
	 * y. The list must not be empty.
	 */
	private int getFirstDirection(PointList pl) {
		Point first = pl.getFirstPoint();
		for (int i = 0; i < pl.size(); i++) {
			Point tmp = pl.getPoint(i);
			if (tmp.y > first.y) {
				return 1;
			}
			if (tmp.y < first.y) {
				return -1;
			}
		}
		return 0;
	}

	/**
	 * The same scan run backward from the last point. A result of 1 means the nearest differing
	 * point lies below the end.
	 */
	private int getLastDirection(PointList pl) {
		Point last = pl.getLastPoint();
		for (int i = pl.size() - 1; i >= 0; i--) {
			Point tmp = pl.getPoint(i);
			if (tmp.y > last.y) {
				return 1;
			}
			if (tmp.y < last.y) {
				return -1;
			}
		}
		return 0;
	}

}
