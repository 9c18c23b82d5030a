/*
 * Hosts a wiresheet canvas that draws component figures, link paths and link stub figures inside a
 * draw2d scroll pane, and routes the link paths on background threads. Adding or revalidating a
 * path sets the interrupt flag and releases semp. The first routing thread then, on the UI thread,
 * takes a snapshot of the path list, rebuilds a 255 by 255 obstacle grid from the component
 * bounds, and routes each path. A path keeps the orthogonal route from simpleroute unless it would
 * cross a component, or its target lies at or left of the sheet's left edge; then AStar searches
 * the grid, and a failed search hides the path and puts small from/to stub figures at its anchors.
 * The mouse wheel scrolls the sheet, or zooms it while CTRL is held.
 */
package com.renlenix.draw;

import com.renlenix.data.SedonaToolConstants;
import com.renlenix.dialog.LoadingDialog;
import com.renlenix.model.SedonaDeviceConnection;
import com.renlenix.xcpt.AppMain;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;

import org.eclipse.draw2d.Connection;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.LightweightSystem;
import org.eclipse.draw2d.ScrollPane;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.PointList;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseWheelListener;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

import sedona.Link;

/**
 * The routing threads read pathList, back's children and map while the UI thread changes them, so
 * each pass of startPathComputeThread copies what it needs inside a syncExec before it routes
 * anything.
 */
public class EditControl extends Canvas {
	private LightweightSystem lws;
	private BackgroudFigure back;
	private LineFigure line;
	private SelectionRectangleFigure selection;
	/**
	 * Maps an Integer component id to its figure. addComponentFigure fills it, and
	 * getComponentFigure and removeComponentFigure look figures up in it.
	 */
	private Hashtable nameFigures = new Hashtable();
	private Dnd dnd;
	/**
	 * Every link path on the sheet, each also a child of back. Each routing pass copies this list
	 * into pathList_slice1, so adding to it during a pass does not disturb the loop over the copy.
	 */
	private List pathList = new ArrayList();
	/**
	 * Stub figures made by drawLinkFromTo for paths that could not be routed. linkToList holds
	 * their partners at the target end; both lists are pruned through removeLinkFroms,
	 * removeLinkTos and removeComponentFigure.
	 */
	private List linkFromList = new ArrayList();
	private List linkToList = new ArrayList();
	private SedonaDeviceConnection ownSdc;
	private CTabItem item;
	private int rootId;
	/**
	 * Index into zoomRates, starting at 5, which gives a rate of 1.0. The wheel handler keeps it
	 * between 3 and 11, which is a rate of 0.5 to 2.0.
	 */
	private int zoom = 5;
	/**
	 * Set by the key listener while CTRL is down. It switches the wheel handler from scrolling to
	 * zooming.
	 */
	private boolean zooming = false;
	private float zoomRates[] = { 0.2f, 0.3f, 0.3f, 0.5f, 0.75f, 1.0f, 1.2f,
			1.25f, 1.3f, 1.5f, 1.75f, 2.0f };
	/**
	 * Obstacle grid, indexed as map[row][column], where the row comes from y and the column from
	 * x. updateMap sets each cell to 1 and computeMap sets cells under a component to 0. AStar is
	 * handed this same array through getMap.
	 */
	private int map[][] = new int[255][255];// 栅格地图
	private ScrollPane flowchart;
	private boolean updatingMap = false;
	private boolean isWheeling = false;
	private long startTime = 0;

	/**
	 * One grid cell is lineInterval times this rate in pixels, and every pixel-to-cell conversion
	 * below divides by that product. setZoom does not check its argument, so an index outside
	 * 0..11 makes this throw ArrayIndexOutOfBoundsException.
	 */
	public float getZoomRate() {
		return zoomRates[zoom];
	}

	public int getZoom() {
		return zoom;
	}

	public void setZoom(int zoom) {
		this.zoom = zoom;
	}

	public boolean isZooming() {
		return zooming;
	}

	public void setZooming(boolean zooming) {
		this.zooming = zooming;
	}

	public float[] getZoomRates() {
		return zoomRates;
	}

	public void setZoomRates(float[] zoomRates) {
		this.zoomRates = zoomRates;
	}

	public int[][] getMap() {
		return map;
	}

	public void setMap(int[][] map) {
		this.map = map;
	}

	/**
	 * Stores the connection, tab item and root id, builds the figure tree and scroll pane, then
	 * starts the five routing threads.
	 */
	public EditControl(Composite parent, int style, SedonaDeviceConnection sdc,
			CTabItem item, int rootId) {
		super(parent, style);
		this.ownSdc = sdc;
		this.item = item;
		this.rootId = rootId;

		// Has to come before the threads start. semp begins with one permit, so the first thread
		// starts a pass at once and touches back inside its first syncExec.
		initDrawFrame();

		// Each thread blocks on its own semaphore. Every semaphore starts with one permit, so each
		// thread runs one pass as soon as it starts.
		startPathComputeThread();
		startPathComputeThread2();
		startPathComputeThread3();
		startPathComputeThread4();
		startPathComputeThread5();
		// the routing threads end when the sheet's tab closes
		item.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				thread.interrupt();
				thread2.interrupt();
				thread3.interrupt();
				thread4.interrupt();
				thread5.interrupt();
			}
		});
	}

	/**
	 * Rebuilds the grid from scratch: every cell is set to free, then each ComponentFigure that is
	 * a direct child of back marks its cells as blocked. The first routing thread calls this at
	 * the start of every pass, so the grid matches that pass's zoom rate and component positions.
	 */
	public void updateMap() {
		setUpdatingMap(false);
		for (int i = 0; i < 255; i++)
			for (int j = 0; j < 255; j++) {
				map[i][j] = 1;
			}
		for (int i = 0; i < back.getChildren().size(); i++) {
			Figure f = (Figure) back.getChildren().get(i);
			if (f instanceof ComponentFigure) {
				computeMap(f);
			}
		}
	}

	/**
	 * Builds the two stubs shown in place of an unroutable path. Both share one sedona Link made
	 * from the four ids. The from-stub sits to the right of the source anchor and the to-stub to
	 * the left of the target anchor.
	 */
	public void drawLinkFromTo(PathFigure pf, FixedAnchor fromAnchor,
			FixedAnchor toAnchor, int fromComId, int fromSlotId, int toComId,
			int toSlotId) {
		Link link = new Link(fromComId, fromSlotId, toComId, toSlotId);
		LinkFromFigure linkFromFigure = new LinkFromFigure(this, link);
		linkFromFigure.setFromAnchor(fromAnchor);
		// The stubs are 40 by 40 and centred on the anchor's height. For a source anchor at
		// (200,100) the from-stub covers (200,80,40,40); for a target anchor at (400,300) the
		// to-stub covers (360,280,40,40).
		linkFromFigure
				.setBounds(new Rectangle(fromAnchor.getLocation(null).x,
						fromAnchor.getLocation(null).y - 20, 40, 40));
		addLinkFromFigure(linkFromFigure);

		LinkToFigure linkToFigure = new LinkToFigure(this, link);
		linkToFigure.setToAnchor(toAnchor);
		linkToFigure.setBounds(new Rectangle(toAnchor.getLocation(null).x - 40,
				toAnchor.getLocation(null).y - 20, 40, 40));
		addLinkToFigure(linkToFigure);
		// Attaching the stubs to the path lets a later successful route find them through getLf
		// and getTf and remove them again.
		pf.setLf(linkFromFigure);
		pf.setTf(linkToFigure);

	}

	/**
	 * Turns a figure's pixel bounds into an inclusive block of grid cells and marks it as blocked.
	 * Example: back at (0,0), a cell of 20 px and bounds (130,50,60,40) give x=6, y=2, ex=6+3=9
	 * and ey=2+2=4, so rows 2..4 and columns 6..9 become 0.
	 */
	private void computeMap(Figure f) {
		Rectangle bounds = f.getBounds();
		// simplify map by use rect
		int x = bounds.x;
		int y = bounds.y;
		x = (x - back.getBounds().x) / (int) (SedonaToolConstants.lineInterval * getZoomRate()); // 获取对应栅格坐标
		y = (y - back.getBounds().y) / (int) (SedonaToolConstants.lineInterval * getZoomRate());
		int ex = x + bounds.width / (int) (SedonaToolConstants.lineInterval * getZoomRate());
		int ey = y + bounds.height / (int) (SedonaToolConstants.lineInterval * getZoomRate());
		// Clamps the end cell to the grid's last index. A start cell past 254 then leaves the
		// loops below with nothing to do, because i starts above ex+1.
		if (ex > 254)
			ex = 254;
		if (ey > 254)
			ey = 254;
		// A figure whose top-left lies above or left of back's origin is skipped entirely and
		// blocks no cells.
		if (x < 0 || y < 0 || ex < 0 || ey < 0)
			return;
		for (int i = x; i < ex + 1; i++)
			for (int j = y; j < ey + 1; j++) {
				// The row is the y cell and the column is the x cell, which matches the order of
				// the sy and sx arguments passed to AStar.search.
				map[j][i] = 0;
			}
	}

	/**
	 * Held so the tab's dispose listener can interrupt each thread. An interrupt while a thread
	 * waits in acquire ends that thread's loop.
	 */
	private Thread thread = null;
	private Thread thread2 = null;
	private Thread thread3 = null;
	private Thread thread4 = null;
	private Thread thread5 = null;
	/**
	 * Each semaphore starts with one permit. Its thread takes a permit at the top of every pass.
	 * updatePathFigure and addPathFigure release semp only when it has no permit left, so signals
	 * that arrive during a pass add up to at most one more pass.
	 */
	private Semaphore semp = new Semaphore(1);
	private Semaphore semp2 = new Semaphore(1);
	private Semaphore semp3 = new Semaphore(1);
	private Semaphore semp4 = new Semaphore(1);
	private Semaphore semp5 = new Semaphore(1);
	/**
	 * Per-thread work lists. The first thread clears all five at the start of a pass and fills
	 * pathList_slice1 with the whole pathList; each other thread walks only its own slice.
	 */
	private List pathList_slice1 = new ArrayList();
	private List pathList_slice2 = new ArrayList();
	private List pathList_slice3 = new ArrayList();
	private List pathList_slice4 = new ArrayList();
	private List pathList_slice5 = new ArrayList();
	private List backChildren = new ArrayList(); // the sheet's figures when routing began
	private int pathNumPerThread = 15;
	/**
	 * The flags are volatile so that a value set on the UI thread is seen by the routing thread at
	 * its next path. Each thread checks its flag before every path and resets it after each
	 * acquire.
	 */
	private volatile boolean interrupt = false; // 中断
	private volatile boolean interrupt2 = false;
	private volatile boolean interrupt3 = false;
	private volatile boolean interrupt4 = false;
	private volatile boolean interrupt5 = false;
	/**
	 * Ten-thread pool that runs the AStar tasks of startPathComputeThreadBackup. Those tasks all
	 * read the one shared map array.
	 */
	private ExecutorService exec = Executors.newFixedThreadPool(10);

	/**
	 * Starts the main routing thread. Each pass waits for a permit, takes a snapshot on the UI
	 * thread, resets the slot numbering of the source components, and then routes every path in
	 * pathList_slice1. The simple route is applied asynchronously and the AStar result
	 * synchronously. At the end of every pass, whether it finished or was cut short, the dialog is
	 * closed and the cursor is set back to the arrow.
	 */
	public void startPathComputeThread() {
		thread = new Thread() {
			public void run() {
				SimpleConnectionRouter mcr = new SimpleConnectionRouter();
				while (true) {
					try {
						// interrupt is cleared only after the permit is taken. A signal that came
						// in before this point therefore does not cut short the pass that is about
						// to cover it.
						semp.acquire();
						interrupt = false;
					} catch (InterruptedException e) {
						return; // the sheet's tab is closed
					}
					// the map and the paths to route are taken on the UI thread, which changes them
					AppMain.getApp().getShell().getDisplay()
							.syncExec(new Runnable() {
								public void run() {
									back.repaint();
									updateMap();
									int count = pathList.size();
									pathList_slice1.clear();
									pathList_slice2.clear();
									pathList_slice3.clear();
									pathList_slice4.clear();
									pathList_slice5.clear();
									// A copy, so paths added on the UI thread during the pass do
									// not change the list being walked; they are caught by the
									// next pass that their signal starts.
									pathList_slice1.addAll(pathList);
									backChildren.clear();
									// Snapshot of the sheet's figures that the collision check
									// below uses instead of the live child list.
									backChildren.addAll(back.getChildren());
								}
							});

					if (pathList_slice1.size() > 0) {
						AppMain.updateCnt++;
					}

					// Closed by the asyncExec at the end of the pass together with the cursor
					// reset; nothing between here and there refers to it.
					LoadingDialog ld = new LoadingDialog(AppMain.getApp()
							.getShell());

					for (int index = 0; index < pathList_slice1.size(); index++) {
						PathFigure path = (PathFigure) pathList_slice1
								.get(index);
						// simpleroute raises the source component's slot draw index once per path.
						// Clearing every index before any path is routed makes the numbering start
						// again each pass, so the stagger offsets do not keep growing.
						path.setRouting(true);
						((ComponentFigure) path.getSourceAnchor().getOwner()
								.getParent()).clearSlotDrawIndex();
					}

					for (int index = 0; index < pathList_slice1.size(); index++) {
						// Stops this pass at a path boundary and raises the flags of the other
						// four threads so they stop as well. Control then falls through to the
						// end-of-pass steps, and the pending permit starts a fresh pass.
						if (interrupt) {
							interrupt = false;
							interrupt2 = true;
							interrupt3 = true;
							interrupt4 = true;
							interrupt5 = true;
							if (AppMain.updateCnt > 0)
								AppMain.updateCnt--;
							break;
						}
						final PathFigure path = (PathFigure) pathList_slice1
								.get(index);
						path.setRouting(true);
						boolean useSimpleRoute = true;

						// The path's grid-unit point lists are emptied here and refilled from the
						// route once it is applied on the UI thread.
						List oldPL = path.getOldPL();
						oldPL.clear();
						PointList oldPl = path.getOldPl();
						oldPl.removeAllPoints();
						Point endA = path.getTargetAnchor().getLocation(null);
						// A target anchor at or left of back's left edge always goes to AStar, and
						// the collision check is skipped for it.
						if (endA.x <= path.getContainer().getBack().getBounds().x) {
							useSimpleRoute = false;
						}
						// Called even for paths that will use AStar. It raises the slot draw index
						// for every path, so paths from the same component get the same offsets
						// whichever way their neighbours are routed.
						PointList simplePl = simpleroute(path);
						if (useSimpleRoute) {

							// check whether passing components
							Point s = simplePl.getFirstPoint();
							Point e = simplePl.getLastPoint();
							// Tests each segment of the simple route against each component in the
							// snapshot; one hit sends the path to AStar.
							for (int i = 0; i < simplePl.size() - 1; i++) {
								Point start = simplePl.getPoint(i);
								Point end = simplePl.getPoint(i + 1);
								// The first segment's start is moved one cell to the right and the
								// last segment's end one cell to the left. This keeps the path's
								// own source and target components, which the anchors sit on, from
								// counting as hits. With a 20 px cell, a start at (100,50) is
								// tested from (120,50).
								if (start.x == s.x && start.y == s.y)
									start = new Point(start.x
											+ (int) (SedonaToolConstants.lineInterval * path.getContainer()
													.getZoomRate()), start.y);
								if (end.x == e.x && end.y == e.y)
									end = new Point(end.x
											- (int) (SedonaToolConstants.lineInterval * path.getContainer()
													.getZoomRate()), end.y);
								for (int j = 0; j < backChildren.size(); j++) {
									if (backChildren.get(j) instanceof ComponentFigure) {
										ComponentFigure componentFigure = (ComponentFigure) backChildren
												.get(j);
										if (IsLineIntersectRect(start, end,
												componentFigure.getBounds())) {
											useSimpleRoute = false;
											break;
										}

									}
								}
								if (!useSimpleRoute)
									break;
							}
						}
						// asyncExec does not wait, so this thread goes on to the next path while
						// the UI applies this one. setRouting(false) is therefore called inside
						// the runnable, after the points are set.
						if (useSimpleRoute) {
							AppMain.getApp().getShell().getDisplay()
									.asyncExec(new Runnable() {
										public void run() {
											PathFigure pf = path;
											pf.setVisible(true);
											// A path that now routes cleanly drops any stubs left
											// from an earlier failed pass, both from the sheet and
											// from the stub lists.
											if (pf.getLf() != null) {
												List list = new ArrayList();
												list.add(pf.getLf());
												path.getContainer()
														.removeLinkFroms(list);
											}
											if (pf.getTf() != null) {
												List list = new ArrayList();
												list.add(pf.getTf());
												path.getContainer()
														.removeLinkTos(list);
											}
											pf.setLf(null);
											pf.setTf(null);
											path.setPoints(simplePl);
											// update oldPl
											for (int i = 0; i < simplePl.size(); i++) {
												Point pt = simplePl.getPoint(i);
												// Stores each route point in grid units, measured
												// from back's origin. Example: pt (255,110), back at
												// (10,10) and a 20 px cell give (12.25, 5.0).
												// MyPoint keeps the fraction, while the draw2d Point
												// built from the same doubles truncates it to
												// (12,5).
												MyPoint mp = new MyPoint(
														((double) pt.x - path
																.getContainer()
																.getBack()
																.getBounds()
																.x)
																/ (SedonaToolConstants.lineInterval * path
																		.getContainer()
																		.getZoomRate()),
														((double) pt.y - path
																.getContainer()
																.getBack()
																.getBounds()
																.y)
																/ (SedonaToolConstants.lineInterval * path
																		.getContainer()
																		.getZoomRate()));
												Point p = new Point(
														((double) pt.x - path
																.getContainer()
																.getBack()
																.getBounds()
																.x)
																/ (SedonaToolConstants.lineInterval * path
																		.getContainer()
																		.getZoomRate()),
														((double) pt.y - path
																.getContainer()
																.getBack()
																.getBounds()
																.y)
																/ (SedonaToolConstants.lineInterval * path
																		.getContainer()
																		.getZoomRate()));
												oldPl.addPoint(p);
												oldPL.add(mp);
											}
											path.setRouting(false);
										}
									});

						} else {
							/************* AStar operation **********************/
							PointList tempPl = new PointList();
							// AStar branch: the search runs on this thread, and only the figure
							// updates go to the UI thread.
							Point startA = path.getSourceAnchor()
									.getLocation(null);
							Point endA1 = path.getTargetAnchor()
									.getLocation(null);
							// astar routing
							PointList initial = new PointList();
							initial.addPoint(startA);
							initial.addPoint(endA1);
							if (initial.size() == 0)
								return;
							path.setRouting(true);
							Point start = initial.getFirstPoint();
							tempPl.addPoint(start);
							Point end = initial.getLastPoint();
							// AStar gets the live grid array from the container together with the
							// grid's width and height of 255.
							AStar aStar = new AStar(path.getContainer()
									.getMap(), 255, 255);
							// Anchor pixels become cell indexes. Example: back at (0,0), a 20 px
							// cell, a source at (205,105) and a target at (405,305) give sx=10,
							// sy=5, ex=20 and ey=15.
							int sx = (start.x - path.getContainer()
									.getBack().getBounds().x)
									/ (int) (SedonaToolConstants.lineInterval * getZoomRate());
							int sy = (start.y - path.getContainer()
									.getBack().getBounds().y)
									/ (int) (SedonaToolConstants.lineInterval * getZoomRate());
							int ex = (end.x - path.getContainer()
									.getBack().getBounds().x)
									/ (int) (SedonaToolConstants.lineInterval * getZoomRate());
							int ey = (end.y - path.getContainer()
									.getBack().getBounds().y)
									/ (int) (SedonaToolConstants.lineInterval * getZoomRate());
							// Arguments go row first. The search starts one column right of the
							// source cell and ends two columns left of the target cell, since
							// those cells lie inside the components' blocked areas. With the
							// numbers above the call is search(5, 11, 15, 18, tempPl).
							int flag = aStar.search(sy, sx + 1, ey,
									ex - 2, tempPl);

							// A result of -1 or 0 is handled the same way: the path is hidden and
							// the stubs are drawn in its place.
							if (flag == -1) {
								// line failed
								// a line figure needs to be re-drawn
								AppMain.getApp().getShell()
										.getDisplay()
										.syncExec(new Runnable() {
											public void run() {
												path.setVisible(false);// hide
																		// the
																		// line
												PathFigure pf = path;
												// Stubs are drawn only when the path has none yet,
												// so a path that fails in pass after pass keeps a
												// single pair.
												if (pf.getLf() == null) {
													path.getContainer()
															.drawLinkFromTo(
																	pf,
																	(FixedAnchor) pf
																			.getSourceAnchor(),
																	(FixedAnchor) pf
																			.getTargetAnchor(),
																	pf.getFromComId(),
																	pf.getFromSlotId(),
																	pf.getToComId(),
																	pf.getToSlotId());
												}
											}
										});
							} else if (flag == 0) {
								// line could not be routed, hide it
								// a line figure needs to be re-drawn
								AppMain.getApp().getShell()
										.getDisplay()
										.syncExec(new Runnable() {
											public void run() {
												path.setVisible(false);// hide
																		// the
																		// line
												PathFigure pf = path;
												if (pf.getLf() == null) {
													path.getContainer()
															.drawLinkFromTo(
																	pf,
																	(FixedAnchor) pf
																			.getSourceAnchor(),
																	(FixedAnchor) pf
																			.getTargetAnchor(),
																	pf.getFromComId(),
																	pf.getFromSlotId(),
																	pf.getToComId(),
																	pf.getToSlotId());
												}
											}
										});
							} else {
								// line successfully routed
								AppMain.getApp().getShell()
										.getDisplay()
										.syncExec(new Runnable() {
											// Any other result counts as success. The path is
											// shown again and any stubs are removed before its
											// points are replaced.
											public void run() {
												PathFigure pf = path;
												pf.setVisible(true);// show
																	// the
																	// line
												if (pf.getLf() != null) {
													List list = new ArrayList();
													list.add(pf.getLf());
													path.getContainer()
															.removeLinkFroms(
																	list);
													;
												}
												if (pf.getTf() != null) {
													List list = new ArrayList();
													list.add(pf.getTf());
													path.getContainer()
															.removeLinkTos(
																	list);
													;
												}
												pf.setLf(null);
												pf.setTf(null);

												// snap the first and last rows of the route to the anchor heights
												Point endfix = tempPl
														.getLastPoint();
												// Point 0 of tempPl is the source anchor added
												// before the search, so point 1 is the first point
												// the search appended.
												Point startfix = tempPl
														.getPoint(1);
												PointList fixPl = new PointList();
												oldPl.removeAllPoints();
												oldPL.clear();
												// Points on the first row of the search result are
												// moved to the source anchor's height, and points on
												// the last row to the target anchor's height, so the
												// end segments line up with the anchors. Example: if
												// point 1 has y=100, the last point y=300, and the
												// anchors lie at y=105 and y=305, then every y of
												// 100 becomes 105 and every y of 300 becomes 305.
												for (int i = 0; i < tempPl
														.size(); i++) {
													Point pt = tempPl.getPoint(i);
													// The end row is checked first and the start row
													// second, so a point that lies on both rows ends up
													// at the source height.
													if (pt.y == endfix.y)
														pt.y = end.y;
													if (pt.y == startfix.y)
														pt.y = start.y;
													fixPl.addPoint(pt);
													MyPoint oldPoint2 = new MyPoint(
															((double) pt.x - path
																	.getContainer()
																	.getBack()
																	.getBounds()
																	.x)
																	/ (SedonaToolConstants.lineInterval * path
																			.getContainer()
																			.getZoomRate()),
															((double) pt.y - path
																	.getContainer()
																	.getBack()
																	.getBounds()
																	.y)
																	/ (SedonaToolConstants.lineInterval * path
																			.getContainer()
																			.getZoomRate()));
													Point oldPoint = new Point(
															((double) pt.x - path
																	.getContainer()
																	.getBack()
																	.getBounds()
																	.x)
																	/ (SedonaToolConstants.lineInterval * path
																			.getContainer()
																			.getZoomRate()),
															((double) pt.y - path
																	.getContainer()
																	.getBack()
																	.getBounds()
																	.y)
																	/ (SedonaToolConstants.lineInterval * path
																			.getContainer()
																			.getZoomRate()));
													oldPl.addPoint(oldPoint);
													oldPL.add(oldPoint2);
												}
												// The search stopped two cells short of the target,
												// so the exact target anchor is appended to close
												// the route. Its grid-unit copy is added to oldPl
												// and oldPL like the other points.
												fixPl.addPoint(end);
												MyPoint oldPoint2 = new MyPoint(
														((double) end.x - path
																.getContainer()
																.getBack()
																.getBounds()
																.x)
																/ (SedonaToolConstants.lineInterval * path
																		.getContainer()
																		.getZoomRate()),
														((double) end.y - path
																.getContainer()
																.getBack()
																.getBounds()
																.y)
																/ (SedonaToolConstants.lineInterval * path
																		.getContainer()
																		.getZoomRate()));
												Point oldPoint = new Point(
														((double) end.x - path
																.getContainer()
																.getBack()
																.getBounds()
																.x)
																/ (SedonaToolConstants.lineInterval * path
																		.getContainer()
																		.getZoomRate()),
														((double) end.y - path
																.getContainer()
																.getBack()
																.getBounds()
																.y)
																/ (SedonaToolConstants.lineInterval * path
																		.getContainer()
																		.getZoomRate()));
												oldPl.addPoint(oldPoint);
												oldPL.add(oldPoint2);
												// The current points are emptied before the new list
												// is set.
												path.getPoints()
														.removeAllPoints();
												path.setPoints(fixPl);
											}
										});
							}
							// Reached only after the syncExec has returned, so the path's routing
							// flag clears after its figure has been updated.
							path.setRouting(false);
						}
					} // for
					// Runs after the loop whether it ran to its end or broke on an interrupt. It
					// closes the dialog and puts the arrow cursor back.
					AppMain.getApp().getShell().getDisplay()
							.asyncExec(new Runnable() {
								public void run() {
									ld.close();
									AppMain.getApp().getShell()
											.setCursor(
													Display.getDefault()
															.getSystemCursor(
																	SWT.CURSOR_ARROW));
								}
							});
					// AppMain.lastUpdate is set to 1 only when updateCnt is still above zero at
					// the end of the pass.
					if (AppMain.updateCnt > 0)
						AppMain.lastUpdate = 1;
				}
			}
		};
		thread.start();
	}

	/**
	 * A variant of the main routing loop that assigns the same thread field. It rebuilds the grid
	 * on its own thread, applies simple routes through SimpleConnectionRouter, converts points
	 * with integer division, and hands each AStar search to the exec pool instead of running it in
	 * line.
	 */
	private void startPathComputeThreadBackup() {
		thread = new Thread() {
			public void run() {
				SimpleConnectionRouter mcr = new SimpleConnectionRouter();
				while (true) {
					try {
						semp.acquire();
						interrupt = false;
					} catch (InterruptedException e) {
						// An interrupted acquire is printed and the loop goes on without a permit,
						// so this variant keeps running after an interrupt.
						e.printStackTrace();
					}
					System.out.println("startPathComputeThreadBackup 1");
					AppMain.getApp().getShell().getDisplay()
							.syncExec(new Runnable() {
								public void run() {
									back.repaint();
								}
							});
					// Here updateMap runs on the routing thread and not inside the syncExec.
					updateMap();

					int count = pathList.size();
					pathList_slice1.clear();
					pathList_slice2.clear();
					pathList_slice3.clear();
					pathList_slice4.clear();
					pathList_slice5.clear();
					pathList_slice1.addAll(pathList);
					for (int index = 0; index < pathList_slice1.size(); index++) {
						if (interrupt) {
							interrupt = false;
							interrupt2 = true;
							interrupt3 = true;
							interrupt4 = true;
							interrupt5 = true;
							break;
						}
						final PathFigure path = (PathFigure) pathList_slice1
								.get(index);
						path.setRouting(true);
						boolean useSimpleRoute = true;
						PointList oldPl = path.getOldPl();
						oldPl.removeAllPoints();
						Point endA = path.getTargetAnchor().getLocation(null);
						if (endA.x <= path.getContainer().getBack().getBounds().x) {
							useSimpleRoute = false;
						}
						if (useSimpleRoute) {
							PointList simplePl = simpleroute(path);

							// check whether passing components
							Point s = simplePl.getFirstPoint();
							Point e = simplePl.getLastPoint();
							for (int i = 0; i < simplePl.size() - 1; i++) {
								Point start = simplePl.getPoint(i);
								Point end = simplePl.getPoint(i + 1);
								if (start.x == s.x && start.y == s.y)
									start = new Point(start.x
											+ (int) (SedonaToolConstants.lineInterval * path.getContainer()
													.getZoomRate()), start.y);
								if (end.x == e.x && end.y == e.y)
									end = new Point(end.x
											- (int) (SedonaToolConstants.lineInterval * path.getContainer()
													.getZoomRate()), end.y);
								// Reads back's live child list, not a snapshot.
								List children = path.getContainer().getBack()
										.getChildren();
								for (int j = 0; j < children.size(); j++) {
									if (children.get(j) instanceof ComponentFigure) {
										ComponentFigure componentFigure = (ComponentFigure) children
												.get(j);
										if (IsLineIntersectRect(start, end,
												componentFigure.getBounds())) {
											useSimpleRoute = false;
											break;
										}

									}
								}
								if (!useSimpleRoute)
									break;
							}
						}
						if (useSimpleRoute) {

							AppMain.getApp().getShell().getDisplay()
									.asyncExec(new Runnable() {
										public void run() {
											PathFigure pf = path;
											pf.setVisible(true);
											if (pf.getLf() != null) {
												List list = new ArrayList();
												list.add(pf.getLf());
												path.getContainer()
														.removeLinkFroms(list);
											}
											if (pf.getTf() != null) {
												List list = new ArrayList();
												list.add(pf.getTf());
												path.getContainer()
														.removeLinkTos(list);
											}
											pf.setLf(null);
											pf.setTf(null);
											// SimpleConnectionRouter sets the path's points
											// itself; the loop below reads them back to build
											// oldPl.
											mcr.route(path);
											// update oldPl
											PointList routedPl = path.getPoints();
											for (int i = 0; i < routedPl.size(); i++) {
												Point pt = routedPl.getPoint(i);
												Point p = new Point();
												// The cell size is truncated to an int before the
												// division, and the division is integer division.
												// With a 20 px cell and back at x=10, a point at
												// x=255 becomes (245/20)=12.
												p.x = (pt.x - path
														.getContainer()
														.getBack().getBounds().x)
														/ (int) (SedonaToolConstants.lineInterval * path
																.getContainer()
																.getZoomRate());
												p.y = (pt.y - path
														.getContainer()
														.getBack().getBounds().y)
														/ (int) (SedonaToolConstants.lineInterval * path
																.getContainer()
																.getZoomRate());
												oldPl.addPoint(p);
											}
											path.setRouting(false);
										}
									});

						} else {
							/************* AStar operation **********************/
							Thread tmpThread = new Thread() {
								public void run() {
									PointList tempPl = new PointList();
									Point startA = path.getSourceAnchor()
											.getLocation(null);
									Point endA = path.getTargetAnchor()
											.getLocation(null);
									// astar routing
									PointList initial = new PointList();
									initial.addPoint(startA);
									initial.addPoint(endA);
									if (initial.size() == 0)
										return;
									path.setRouting(true);
									Point start = initial.getFirstPoint();
									tempPl.addPoint(start);
									Point end = initial.getLastPoint();
									AStar aStar = new AStar(path.getContainer()
											.getMap(), 255, 255);
									int sx = (start.x - path.getContainer()
											.getBack().getBounds().x)
											/ (int) (SedonaToolConstants.lineInterval * getZoomRate());
									int sy = (start.y - path.getContainer()
											.getBack().getBounds().y)
											/ (int) (SedonaToolConstants.lineInterval * getZoomRate());
									int ex = (end.x - path.getContainer()
											.getBack().getBounds().x)
											/ (int) (SedonaToolConstants.lineInterval * getZoomRate());
									int ey = (end.y - path.getContainer()
											.getBack().getBounds().y)
											/ (int) (SedonaToolConstants.lineInterval * getZoomRate());
									int flag = aStar.search(sy, sx + 1, ey,
											ex - 2, tempPl);

									if (flag == -1) {
										// line failed
										// a line figure needs to be re-drawn
										AppMain.getApp().getShell()
												.getDisplay()
												.syncExec(new Runnable() {
													public void run() {
														path.setVisible(false);// hide
																				// the
																				// line
														PathFigure pf = path;
														if (pf.getLf() == null) {
															path.getContainer()
																	.drawLinkFromTo(
																			pf,
																			(FixedAnchor) pf
																					.getSourceAnchor(),
																			(FixedAnchor) pf
																					.getTargetAnchor(),
																			pf.getFromComId(),
																			pf.getFromSlotId(),
																			pf.getToComId(),
																			pf.getToSlotId());
														}
													}
												});
									} else if (flag == 0) {
										// line could not be routed, hide it
										// a line figure needs to be re-drawn
										AppMain.getApp().getShell()
												.getDisplay()
												.syncExec(new Runnable() {
													public void run() {
														path.setVisible(false);// hide
																				// the
																				// line
														PathFigure pf = path;
														if (pf.getLf() == null) {
															path.getContainer()
																	.drawLinkFromTo(
																			pf,
																			(FixedAnchor) pf
																					.getSourceAnchor(),
																			(FixedAnchor) pf
																					.getTargetAnchor(),
																			pf.getFromComId(),
																			pf.getFromSlotId(),
																			pf.getToComId(),
																			pf.getToSlotId());
														}
													}
												});
									} else {
										// line successfully routed
										AppMain.getApp().getShell()
												.getDisplay()
												.syncExec(new Runnable() {
													public void run() {
														PathFigure pf = path;
														pf.setVisible(true);// show
																			// the
																			// line
														if (pf.getLf() != null) {
															List list = new ArrayList();
															list.add(pf.getLf());
															path.getContainer()
																	.removeLinkFroms(
																			list);
															;
														}
														if (pf.getTf() != null) {
															List list = new ArrayList();
															list.add(pf.getTf());
															path.getContainer()
																	.removeLinkTos(
																			list);
															;
														}
														pf.setLf(null);
														pf.setTf(null);

														// snap the first and last rows of the route to the anchor heights
														Point endfix = tempPl
																.getLastPoint();
														Point startfix = tempPl
																.getPoint(1);
														PointList fixPl = new PointList();
														oldPl.removeAllPoints();
														for (int i = 0; i < tempPl
																.size(); i++) {
															Point pt = tempPl.getPoint(i);
															if (pt.y == endfix.y)
																pt.y = end.y;
															if (pt.y == startfix.y)
																pt.y = start.y;
															fixPl.addPoint(pt);
															Point oldPoint = new Point();
															oldPoint.x = (pt.x - path
																	.getContainer()
																	.getBack()
																	.getBounds().x)
																	/ (int) (SedonaToolConstants.lineInterval * path
																			.getContainer()
																			.getZoomRate());
															oldPoint.y = (pt.y - path
																	.getContainer()
																	.getBack()
																	.getBounds().y)
																	/ (int) (SedonaToolConstants.lineInterval * path
																			.getContainer()
																			.getZoomRate());
															oldPl.addPoint(oldPoint);
														}
														fixPl.addPoint(end);
														Point oldPoint = new Point();
														oldPoint.x = (end.x - path
																.getContainer()
																.getBack()
																.getBounds().x)
																/ (int) (SedonaToolConstants.lineInterval * path
																		.getContainer()
																		.getZoomRate());
														oldPoint.y = (end.y - path
																.getContainer()
																.getBack()
																.getBounds().y)
																/ (int) (SedonaToolConstants.lineInterval * path
																		.getContainer()
																		.getZoomRate());
														oldPl.addPoint(oldPoint);
														path.getPoints()
																.removeAllPoints();
														path.setPoints(fixPl);
													}
												});
									}
									path.setRouting(false);
								}
							};
							exec.execute(tmpThread);
						}
					} // for

				}
			}
		};
		thread.start();
	}

	public class PathComputeThread implements Runnable {

		public void run() {

		}
	}

	/**
	 * Starts the second routing thread. It has the same per-path steps as the main one but works
	 * on pathList_slice2, waits on semp2 and stops on interrupt2. It takes no snapshot, uses no
	 * dialog, routes simple paths with SimpleConnectionRouter inside a syncExec, and checks
	 * collisions against back's live children.
	 */
	public void startPathComputeThread2() {
		thread2 = new Thread() {
			public void run() {
				SimpleConnectionRouter mcr = new SimpleConnectionRouter();
				// One grid-unit point list for this thread, emptied and refilled for every path
				// that AStar routes. It is not the path's own oldPl.
				PointList oldPl = new PointList();
				while (true) {
					try {
						semp2.acquire();
						interrupt2 = false;
					} catch (InterruptedException e) {
						return; // the sheet's tab is closed
					}

					// interrupt2 is raised by the main thread when its pass is cut short. Checking
					// it before every path ends this slice early.
					for (int index = 0; index < pathList_slice2.size(); index++) {
						if (interrupt2) {
							interrupt2 = false;
							break;
						}
						final PathFigure path = (PathFigure) pathList_slice2
								.get(index);
						PointList tempPl = new PointList();
						boolean useSimpleRoute = true;

						PointList simplePl = simpleroute(path);

						// check whether passing components
						Point s = simplePl.getFirstPoint();
						Point e = simplePl.getLastPoint();
						for (int i = 0; i < simplePl.size() - 1; i++) {
							Point start = simplePl.getPoint(i);
							Point end = simplePl.getPoint(i + 1);
							if (start.x == s.x && start.y == s.y)
								start = new Point(start.x
										+ (int) (SedonaToolConstants.lineInterval * path.getContainer()
												.getZoomRate()), start.y);
							if (end.x == e.x && end.y == e.y)
								end = new Point(end.x
										- (int) (SedonaToolConstants.lineInterval * path.getContainer()
												.getZoomRate()), end.y);
							List children = path.getContainer().getBack()
									.getChildren();
							for (int j = 0; j < children.size(); j++) {
								if (children.get(j) instanceof ComponentFigure) {
									ComponentFigure componentFigure = (ComponentFigure) children
											.get(j);
									if (IsLineIntersectRect(start, end,
											componentFigure.getBounds())) {
										useSimpleRoute = false;
										break;
									}

								}
							}
							if (!useSimpleRoute)
								break;
						}
						// syncExec blocks this thread until the UI has applied the route, so the
						// next path is only checked after this one is drawn.
						if (useSimpleRoute) {
							AppMain.getApp().getShell().getDisplay()
									.syncExec(new Runnable() {
										public void run() {
											PathFigure pf = path;
											pf.setVisible(true);
											if (pf.getLf() != null) {
												List list = new ArrayList();
												list.add(pf.getLf());
												path.getContainer()
														.removeLinkFroms(list);
											}
											if (pf.getTf() != null) {
												List list = new ArrayList();
												list.add(pf.getTf());
												path.getContainer()
														.removeLinkTos(list);
											}
											pf.setLf(null);
											pf.setTf(null);
											mcr.route(path);
										}
									});

						} else {
							/************* AStar operation **********************/
							Point startA = path.getSourceAnchor().getLocation(
									null);
							Point endA = path.getTargetAnchor().getLocation(
									null);
							// astar routing
							PointList initial = new PointList();
							initial.addPoint(startA);
							initial.addPoint(endA);
							// Skips just this path and goes on with the slice.
							if (initial.size() == 0)
								continue;
							Point start = initial.getFirstPoint();
							tempPl.addPoint(start);
							Point end = initial.getLastPoint();
							AStar aStar = new AStar(path.getContainer()
									.getMap(), 255, 255);
							int sx = (start.x - path.getContainer().getBack()
									.getBounds().x)
									/ (int) (SedonaToolConstants.lineInterval * getZoomRate());
							int sy = (start.y - path.getContainer().getBack()
									.getBounds().y)
									/ (int) (SedonaToolConstants.lineInterval * getZoomRate());
							int ex = (end.x - path.getContainer().getBack()
									.getBounds().x)
									/ (int) (SedonaToolConstants.lineInterval * getZoomRate());
							int ey = (end.y - path.getContainer().getBack()
									.getBounds().y)
									/ (int) (SedonaToolConstants.lineInterval * getZoomRate());
							int flag = aStar.search(sy, sx + 1, ey, ex - 2,
									tempPl);

							if (flag == -1) {
								// line failed
								// a line figure needs to be re-drawn
								AppMain.getApp().getShell().getDisplay()
										.syncExec(new Runnable() {
											public void run() {
												path.setVisible(false);// hide
																		// the
																		// line
												PathFigure pf = path;
												if (pf.getLf() == null) {
													path.getContainer()
															.drawLinkFromTo(
																	pf,
																	(FixedAnchor) pf
																			.getSourceAnchor(),
																	(FixedAnchor) pf
																			.getTargetAnchor(),
																	pf.getFromComId(),
																	pf.getFromSlotId(),
																	pf.getToComId(),
																	pf.getToSlotId());
												}
											}
										});
							} else if (flag == 0) {
								// line could not be routed, hide it
								// a line figure needs to be re-drawn
								AppMain.getApp().getShell().getDisplay()
										.syncExec(new Runnable() {
											public void run() {
												path.setVisible(false);// hide
																		// the
																		// line
												PathFigure pf = path;
												if (pf.getLf() == null) {
													path.getContainer()
															.drawLinkFromTo(
																	pf,
																	(FixedAnchor) pf
																			.getSourceAnchor(),
																	(FixedAnchor) pf
																			.getTargetAnchor(),
																	pf.getFromComId(),
																	pf.getFromSlotId(),
																	pf.getToComId(),
																	pf.getToSlotId());
												}
											}
										});
							} else {
								// line successfully routed
								AppMain.getApp().getShell().getDisplay()
										.syncExec(new Runnable() {
											public void run() {
												PathFigure pf = path;
												pf.setVisible(true);// show
																	// the
																	// line
												if (pf.getLf() != null) {
													List list = new ArrayList();
													list.add(pf.getLf());
													path.getContainer()
															.removeLinkFroms(
																	list);
													;
												}
												if (pf.getTf() != null) {
													List list = new ArrayList();
													list.add(pf.getTf());
													path.getContainer()
															.removeLinkTos(
																	list);
													;
												}
												pf.setLf(null);
												pf.setTf(null);

												// snap the first and last rows of the route to the anchor heights
												Point endfix = tempPl
														.getLastPoint();
												Point startfix = tempPl
														.getPoint(1);
												PointList fixPl = new PointList();
												// The thread-local list keeps only the grid points
												// of the most recently routed path.
												oldPl.removeAllPoints();
												for (int i = 0; i < tempPl
														.size(); i++) {
													Point pt = tempPl.getPoint(i);
													if (pt.y == endfix.y)
														pt.y = end.y;
													if (pt.y == startfix.y)
														pt.y = start.y;
													fixPl.addPoint(pt);
													Point oldPoint = new Point();
													oldPoint.x = (pt.x - path
															.getContainer()
															.getBack()
															.getBounds().x)
															/ (int) (SedonaToolConstants.lineInterval * path
																	.getContainer()
																	.getZoomRate());
													oldPoint.y = (pt.y - path
															.getContainer()
															.getBack()
															.getBounds().y)
															/ (int) (SedonaToolConstants.lineInterval * path
																	.getContainer()
																	.getZoomRate());
													oldPl.addPoint(oldPoint);
												}
												fixPl.addPoint(end);
												Point oldPoint = new Point();
												oldPoint.x = (end.x - path
														.getContainer()
														.getBack().getBounds().x)
														/ (int) (SedonaToolConstants.lineInterval * path
																.getContainer()
																.getZoomRate());
												oldPoint.y = (end.y - path
														.getContainer()
														.getBack().getBounds().y)
														/ (int) (SedonaToolConstants.lineInterval * path
																.getContainer()
																.getZoomRate());
												oldPl.addPoint(oldPoint);
												path.getPoints()
														.removeAllPoints();
												path.setPoints(fixPl);
											}
										});
							}
						}
					} // for

				}
			}
		};
		thread2.start();
	}

	/**
	 * Starts the third routing thread, with the same steps as startPathComputeThread2 but on
	 * pathList_slice3, semp3 and interrupt3. It has its own SimpleConnectionRouter and its own
	 * grid-unit list.
	 */
	public void startPathComputeThread3() {
		thread3 = new Thread() {
			public void run() {
				SimpleConnectionRouter mcr = new SimpleConnectionRouter();
				PointList oldPl = new PointList();
				while (true) {
					try {
						semp3.acquire();
						interrupt3 = false;
					} catch (InterruptedException e) {
						return; // the sheet's tab is closed
					}

					// interrupt3 is raised by the main thread's interrupt handling and cleared
					// here when it ends the slice.
					for (int index = 0; index < pathList_slice3.size(); index++) {
						if (interrupt3) {
							interrupt3 = false;
							break;
						}
						final PathFigure path = (PathFigure) pathList_slice3
								.get(index);
						PointList tempPl = new PointList();
						boolean useSimpleRoute = true;
						PointList simplePl = simpleroute(path);

						// check whether passing components
						Point s = simplePl.getFirstPoint();
						Point e = simplePl.getLastPoint();
						for (int i = 0; i < simplePl.size() - 1; i++) {
							Point start = simplePl.getPoint(i);
							Point end = simplePl.getPoint(i + 1);
							if (start.x == s.x && start.y == s.y)
								start = new Point(start.x
										+ (int) (SedonaToolConstants.lineInterval * path.getContainer()
												.getZoomRate()), start.y);
							if (end.x == e.x && end.y == e.y)
								end = new Point(end.x
										- (int) (SedonaToolConstants.lineInterval * path.getContainer()
												.getZoomRate()), end.y);
							List children = path.getContainer().getBack()
									.getChildren();
							for (int j = 0; j < children.size(); j++) {
								if (children.get(j) instanceof ComponentFigure) {
									ComponentFigure componentFigure = (ComponentFigure) children
											.get(j);
									if (IsLineIntersectRect(start, end,
											componentFigure.getBounds())) {
										useSimpleRoute = false;
										break;
									}

								}
							}
							if (!useSimpleRoute)
								break;
						}
						if (useSimpleRoute) {
							AppMain.getApp().getShell().getDisplay()
									.syncExec(new Runnable() {
										public void run() {
											PathFigure pf = path;
											pf.setVisible(true);
											if (pf.getLf() != null) {
												List list = new ArrayList();
												list.add(pf.getLf());
												path.getContainer()
														.removeLinkFroms(list);
											}
											if (pf.getTf() != null) {
												List list = new ArrayList();
												list.add(pf.getTf());
												path.getContainer()
														.removeLinkTos(list);
											}
											pf.setLf(null);
											pf.setTf(null);
											mcr.route(path);
										}
									});

						} else {
							/************* AStar operation **********************/
							Point startA = path.getSourceAnchor().getLocation(
									null);
							Point endA = path.getTargetAnchor().getLocation(
									null);
							// astar routing
							PointList initial = new PointList();
							initial.addPoint(startA);
							initial.addPoint(endA);
							if (initial.size() == 0)
								continue;
							Point start = initial.getFirstPoint();
							tempPl.addPoint(start);
							Point end = initial.getLastPoint();
							AStar aStar = new AStar(path.getContainer()
									.getMap(), 255, 255);
							int sx = (start.x - path.getContainer().getBack()
									.getBounds().x)
									/ (int) (SedonaToolConstants.lineInterval * getZoomRate());
							int sy = (start.y - path.getContainer().getBack()
									.getBounds().y)
									/ (int) (SedonaToolConstants.lineInterval * getZoomRate());
							int ex = (end.x - path.getContainer().getBack()
									.getBounds().x)
									/ (int) (SedonaToolConstants.lineInterval * getZoomRate());
							int ey = (end.y - path.getContainer().getBack()
									.getBounds().y)
									/ (int) (SedonaToolConstants.lineInterval * getZoomRate());
							int flag = aStar.search(sy, sx + 1, ey, ex - 2,
									tempPl);

							if (flag == -1) {
								// line failed
								// a line figure needs to be re-drawn
								AppMain.getApp().getShell().getDisplay()
										.syncExec(new Runnable() {
											public void run() {
												path.setVisible(false);// hide
																		// the
																		// line
												PathFigure pf = path;
												if (pf.getLf() == null) {
													path.getContainer()
															.drawLinkFromTo(
																	pf,
																	(FixedAnchor) pf
																			.getSourceAnchor(),
																	(FixedAnchor) pf
																			.getTargetAnchor(),
																	pf.getFromComId(),
																	pf.getFromSlotId(),
																	pf.getToComId(),
																	pf.getToSlotId());
												}
											}
										});
							} else if (flag == 0) {
								// line could not be routed, hide it
								// a line figure needs to be re-drawn
								AppMain.getApp().getShell().getDisplay()
										.syncExec(new Runnable() {
											public void run() {
												path.setVisible(false);// hide
																		// the
																		// line
												PathFigure pf = path;
												if (pf.getLf() == null) {
													path.getContainer()
															.drawLinkFromTo(
																	pf,
																	(FixedAnchor) pf
																			.getSourceAnchor(),
																	(FixedAnchor) pf
																			.getTargetAnchor(),
																	pf.getFromComId(),
																	pf.getFromSlotId(),
																	pf.getToComId(),
																	pf.getToSlotId());
												}
											}
										});
							} else {
								// line successfully routed
								AppMain.getApp().getShell().getDisplay()
										.syncExec(new Runnable() {
											public void run() {
												PathFigure pf = path;
												pf.setVisible(true);// show
																	// the
																	// line
												if (pf.getLf() != null) {
													List list = new ArrayList();
													list.add(pf.getLf());
													path.getContainer()
															.removeLinkFroms(
																	list);
													;
												}
												if (pf.getTf() != null) {
													List list = new ArrayList();
													list.add(pf.getTf());
													path.getContainer()
															.removeLinkTos(
																	list);
													;
												}
												pf.setLf(null);
												pf.setTf(null);

												// snap the first and last rows of the route to the anchor heights
												Point endfix = tempPl
														.getLastPoint();
												Point startfix = tempPl
														.getPoint(1);
												PointList fixPl = new PointList();
												oldPl.removeAllPoints();
												for (int i = 0; i < tempPl
														.size(); i++) {
													Point pt = tempPl.getPoint(i);
													if (pt.y == endfix.y)
														pt.y = end.y;
													if (pt.y == startfix.y)
														pt.y = start.y;
													fixPl.addPoint(pt);
													Point oldPoint = new Point();
													oldPoint.x = (pt.x - path
															.getContainer()
															.getBack()
															.getBounds().x)
															/ (int) (SedonaToolConstants.lineInterval * path
																	.getContainer()
																	.getZoomRate());
													oldPoint.y = (pt.y - path
															.getContainer()
															.getBack()
															.getBounds().y)
															/ (int) (SedonaToolConstants.lineInterval * path
																	.getContainer()
																	.getZoomRate());
													oldPl.addPoint(oldPoint);
												}
												fixPl.addPoint(end);
												Point oldPoint = new Point();
												oldPoint.x = (end.x - path
														.getContainer()
														.getBack().getBounds().x)
														/ (int) (SedonaToolConstants.lineInterval * path
																.getContainer()
																.getZoomRate());
												oldPoint.y = (end.y - path
														.getContainer()
														.getBack().getBounds().y)
														/ (int) (SedonaToolConstants.lineInterval * path
																.getContainer()
																.getZoomRate());
												oldPl.addPoint(oldPoint);
												path.getPoints()
														.removeAllPoints();
												path.setPoints(fixPl);
											}
										});
							}
						}
					} // for

				}
			}
		};
		thread3.start();
	}

	/**
	 * Starts the fourth routing thread, with the same steps as startPathComputeThread2 but on
	 * pathList_slice4, semp4 and interrupt4.
	 */
	public void startPathComputeThread4() {
		thread4 = new Thread() {
			public void run() {
				SimpleConnectionRouter mcr = new SimpleConnectionRouter();
				PointList oldPl = new PointList();
				while (true) {
					try {
						semp4.acquire();
						interrupt4 = false;
					} catch (InterruptedException e) {
						return; // the sheet's tab is closed
					}

					// The slice is walked in order; the break leaves the thread waiting on semp4
					// for its next pass.
					for (int index = 0; index < pathList_slice4.size(); index++) {
						if (interrupt4) {
							interrupt4 = false;
							break;
						}
						final PathFigure path = (PathFigure) pathList_slice4
								.get(index);
						PointList tempPl = new PointList();
						boolean useSimpleRoute = true;
						PointList simplePl = simpleroute(path);

						// check whether passing components
						Point s = simplePl.getFirstPoint();
						Point e = simplePl.getLastPoint();
						for (int i = 0; i < simplePl.size() - 1; i++) {
							Point start = simplePl.getPoint(i);
							Point end = simplePl.getPoint(i + 1);
							if (start.x == s.x && start.y == s.y)
								start = new Point(start.x
										+ (int) (SedonaToolConstants.lineInterval * path.getContainer()
												.getZoomRate()), start.y);
							if (end.x == e.x && end.y == e.y)
								end = new Point(end.x
										- (int) (SedonaToolConstants.lineInterval * path.getContainer()
												.getZoomRate()), end.y);
							List children = path.getContainer().getBack()
									.getChildren();
							for (int j = 0; j < children.size(); j++) {
								if (children.get(j) instanceof ComponentFigure) {
									ComponentFigure componentFigure = (ComponentFigure) children
											.get(j);
									if (IsLineIntersectRect(start, end,
											componentFigure.getBounds())) {
										useSimpleRoute = false;
										break;
									}

								}
							}
							if (!useSimpleRoute)
								break;
						}
						if (useSimpleRoute) {
							AppMain.getApp().getShell().getDisplay()
									.syncExec(new Runnable() {
										public void run() {
											PathFigure pf = path;
											pf.setVisible(true);
											if (pf.getLf() != null) {
												List list = new ArrayList();
												list.add(pf.getLf());
												path.getContainer()
														.removeLinkFroms(list);
											}
											if (pf.getTf() != null) {
												List list = new ArrayList();
												list.add(pf.getTf());
												path.getContainer()
														.removeLinkTos(list);
											}
											pf.setLf(null);
											pf.setTf(null);
											mcr.route(path);
										}
									});

						} else {
							/************* AStar operation **********************/
							Point startA = path.getSourceAnchor().getLocation(
									null);
							Point endA = path.getTargetAnchor().getLocation(
									null);
							// astar routing
							PointList initial = new PointList();
							initial.addPoint(startA);
							initial.addPoint(endA);
							if (initial.size() == 0)
								continue;
							Point start = initial.getFirstPoint();
							tempPl.addPoint(start);
							Point end = initial.getLastPoint();
							AStar aStar = new AStar(path.getContainer()
									.getMap(), 255, 255);
							int sx = (start.x - path.getContainer().getBack()
									.getBounds().x)
									/ (int) (SedonaToolConstants.lineInterval * getZoomRate());
							int sy = (start.y - path.getContainer().getBack()
									.getBounds().y)
									/ (int) (SedonaToolConstants.lineInterval * getZoomRate());
							int ex = (end.x - path.getContainer().getBack()
									.getBounds().x)
									/ (int) (SedonaToolConstants.lineInterval * getZoomRate());
							int ey = (end.y - path.getContainer().getBack()
									.getBounds().y)
									/ (int) (SedonaToolConstants.lineInterval * getZoomRate());
							int flag = aStar.search(sy, sx + 1, ey, ex - 2,
									tempPl);

							if (flag == -1) {
								// line failed
								// a line figure needs to be re-drawn
								AppMain.getApp().getShell().getDisplay()
										.syncExec(new Runnable() {
											public void run() {
												path.setVisible(false);// hide
																		// the
																		// line
												PathFigure pf = path;
												if (pf.getLf() == null) {
													path.getContainer()
															.drawLinkFromTo(
																	pf,
																	(FixedAnchor) pf
																			.getSourceAnchor(),
																	(FixedAnchor) pf
																			.getTargetAnchor(),
																	pf.getFromComId(),
																	pf.getFromSlotId(),
																	pf.getToComId(),
																	pf.getToSlotId());
												}
											}
										});
							} else if (flag == 0) {
								// line could not be routed, hide it
								// a line figure needs to be re-drawn
								AppMain.getApp().getShell().getDisplay()
										.syncExec(new Runnable() {
											public void run() {
												path.setVisible(false);// hide
																		// the
																		// line
												PathFigure pf = path;
												if (pf.getLf() == null) {
													path.getContainer()
															.drawLinkFromTo(
																	pf,
																	(FixedAnchor) pf
																			.getSourceAnchor(),
																	(FixedAnchor) pf
																			.getTargetAnchor(),
																	pf.getFromComId(),
																	pf.getFromSlotId(),
																	pf.getToComId(),
																	pf.getToSlotId());
												}
											}
										});
							} else {
								// line successfully routed
								AppMain.getApp().getShell().getDisplay()
										.syncExec(new Runnable() {
											public void run() {
												PathFigure pf = path;
												pf.setVisible(true);// show
																	// the
																	// line
												if (pf.getLf() != null) {
													List list = new ArrayList();
													list.add(pf.getLf());
													path.getContainer()
															.removeLinkFroms(
																	list);
													;
												}
												if (pf.getTf() != null) {
													List list = new ArrayList();
													list.add(pf.getTf());
													path.getContainer()
															.removeLinkTos(
																	list);
													;
												}
												pf.setLf(null);
												pf.setTf(null);

												// snap the first and last rows of the route to the anchor heights
												Point endfix = tempPl
														.getLastPoint();
												Point startfix = tempPl
														.getPoint(1);
												PointList fixPl = new PointList();
												oldPl.removeAllPoints();
												for (int i = 0; i < tempPl
														.size(); i++) {
													Point pt = tempPl.getPoint(i);
													if (pt.y == endfix.y)
														pt.y = end.y;
													if (pt.y == startfix.y)
														pt.y = start.y;
													fixPl.addPoint(pt);
													Point oldPoint = new Point();
													oldPoint.x = (pt.x - path
															.getContainer()
															.getBack()
															.getBounds().x)
															/ (int) (SedonaToolConstants.lineInterval * path
																	.getContainer()
																	.getZoomRate());
													oldPoint.y = (pt.y - path
															.getContainer()
															.getBack()
															.getBounds().y)
															/ (int) (SedonaToolConstants.lineInterval * path
																	.getContainer()
																	.getZoomRate());
													oldPl.addPoint(oldPoint);
												}
												fixPl.addPoint(end);
												Point oldPoint = new Point();
												oldPoint.x = (end.x - path
														.getContainer()
														.getBack().getBounds().x)
														/ (int) (SedonaToolConstants.lineInterval * path
																.getContainer()
																.getZoomRate());
												oldPoint.y = (end.y - path
														.getContainer()
														.getBack().getBounds().y)
														/ (int) (SedonaToolConstants.lineInterval * path
																.getContainer()
																.getZoomRate());
												oldPl.addPoint(oldPoint);
												path.getPoints()
														.removeAllPoints();
												path.setPoints(fixPl);
											}
										});
							}
						}
					} // for

				}
			}
		};
		thread4.start();
	}

	/**
	 * Starts the fifth routing thread, with the same steps as startPathComputeThread2 but on
	 * pathList_slice5, semp5 and interrupt5.
	 */
	public void startPathComputeThread5() {
		thread5 = new Thread() {
			public void run() {
				SimpleConnectionRouter mcr = new SimpleConnectionRouter();
				PointList oldPl = new PointList();
				while (true) {
					try {
						semp5.acquire();
						interrupt5 = false;
					} catch (InterruptedException e) {
						return; // the sheet's tab is closed
					}

					// The loop stops early on interrupt5 and otherwise finishes the slice before
					// waiting on semp5 again.
					for (int index = 0; index < pathList_slice5.size(); index++) {
						if (interrupt5) {
							interrupt5 = false;
							break;
						}
						final PathFigure path = (PathFigure) pathList_slice5
								.get(index);
						PointList tempPl = new PointList();
						boolean useSimpleRoute = true;
						PointList simplePl = simpleroute(path);

						// check whether passing components
						Point s = simplePl.getFirstPoint();
						Point e = simplePl.getLastPoint();
						for (int i = 0; i < simplePl.size() - 1; i++) {
							Point start = simplePl.getPoint(i);
							Point end = simplePl.getPoint(i + 1);
							if (start.x == s.x && start.y == s.y)
								start = new Point(start.x
										+ (int) (SedonaToolConstants.lineInterval * path.getContainer()
												.getZoomRate()), start.y);
							if (end.x == e.x && end.y == e.y)
								end = new Point(end.x
										- (int) (SedonaToolConstants.lineInterval * path.getContainer()
												.getZoomRate()), end.y);
							List children = path.getContainer().getBack()
									.getChildren();
							for (int j = 0; j < children.size(); j++) {
								if (children.get(j) instanceof ComponentFigure) {
									ComponentFigure componentFigure = (ComponentFigure) children
											.get(j);
									if (IsLineIntersectRect(start, end,
											componentFigure.getBounds())) {
										useSimpleRoute = false;
										break;
									}

								}
							}
							if (!useSimpleRoute)
								break;
						}
						if (useSimpleRoute) {
							AppMain.getApp().getShell().getDisplay()
									.syncExec(new Runnable() {
										public void run() {
											PathFigure pf = path;
											pf.setVisible(true);
											if (pf.getLf() != null) {
												List list = new ArrayList();
												list.add(pf.getLf());
												path.getContainer()
														.removeLinkFroms(list);
												;
											}
											if (pf.getTf() != null) {
												List list = new ArrayList();
												list.add(pf.getTf());
												path.getContainer()
														.removeLinkTos(list);
												;
											}
											pf.setLf(null);
											pf.setTf(null);
											mcr.route(path);

										}
									});

						} else {
							/************* AStar operation **********************/
							Point startA = path.getSourceAnchor().getLocation(
									null);
							Point endA = path.getTargetAnchor().getLocation(
									null);
							// astar routing
							PointList initial = new PointList();
							initial.addPoint(startA);
							initial.addPoint(endA);
							if (initial.size() == 0)
								continue;
							Point start = initial.getFirstPoint();
							tempPl.addPoint(start);
							Point end = initial.getLastPoint();
							AStar aStar = new AStar(path.getContainer()
									.getMap(), 255, 255);
							int sx = (start.x - path.getContainer().getBack()
									.getBounds().x)
									/ (int) (SedonaToolConstants.lineInterval * getZoomRate());
							int sy = (start.y - path.getContainer().getBack()
									.getBounds().y)
									/ (int) (SedonaToolConstants.lineInterval * getZoomRate());
							int ex = (end.x - path.getContainer().getBack()
									.getBounds().x)
									/ (int) (SedonaToolConstants.lineInterval * getZoomRate());
							int ey = (end.y - path.getContainer().getBack()
									.getBounds().y)
									/ (int) (SedonaToolConstants.lineInterval * getZoomRate());
							int flag = aStar.search(sy, sx + 1, ey, ex - 2,
									tempPl);

							if (flag == -1) {
								// line failed
								// a line figure needs to be re-drawn
								AppMain.getApp().getShell().getDisplay()
										.syncExec(new Runnable() {
											public void run() {
												path.setVisible(false);// hide
																		// the
																		// line
												PathFigure pf = path;
												if (pf.getLf() == null) {
													path.getContainer()
															.drawLinkFromTo(
																	pf,
																	(FixedAnchor) pf
																			.getSourceAnchor(),
																	(FixedAnchor) pf
																			.getTargetAnchor(),
																	pf.getFromComId(),
																	pf.getFromSlotId(),
																	pf.getToComId(),
																	pf.getToSlotId());
												}
											}
										});
							} else if (flag == 0) {
								// line could not be routed, hide it
								// a line figure needs to be re-drawn
								AppMain.getApp().getShell().getDisplay()
										.syncExec(new Runnable() {
											public void run() {
												path.setVisible(false);// hide
																		// the
																		// line
												PathFigure pf = path;
												if (pf.getLf() == null) {
													path.getContainer()
															.drawLinkFromTo(
																	pf,
																	(FixedAnchor) pf
																			.getSourceAnchor(),
																	(FixedAnchor) pf
																			.getTargetAnchor(),
																	pf.getFromComId(),
																	pf.getFromSlotId(),
																	pf.getToComId(),
																	pf.getToSlotId());
												}
											}
										});
							} else {
								// line successfully routed
								AppMain.getApp().getShell().getDisplay()
										.syncExec(new Runnable() {
											public void run() {
												PathFigure pf = path;
												pf.setVisible(true);// show
																	// the
																	// line
												if (pf.getLf() != null) {
													List list = new ArrayList();
													list.add(pf.getLf());
													path.getContainer()
															.removeLinkFroms(
																	list);
													;
												}
												if (pf.getTf() != null) {
													List list = new ArrayList();
													list.add(pf.getTf());
													path.getContainer()
															.removeLinkTos(
																	list);
													;
												}
												pf.setLf(null);
												pf.setTf(null);

												// snap the first and last rows of the route to the anchor heights
												Point endfix = tempPl
														.getLastPoint();
												Point startfix = tempPl
														.getPoint(1);
												PointList fixPl = new PointList();
												oldPl.removeAllPoints();
												for (int i = 0; i < tempPl
														.size(); i++) {
													Point pt = tempPl.getPoint(i);
													if (pt.y == endfix.y)
														pt.y = end.y;
													if (pt.y == startfix.y)
														pt.y = start.y;
													fixPl.addPoint(pt);
													Point oldPoint = new Point();
													oldPoint.x = (pt.x - path
															.getContainer()
															.getBack()
															.getBounds().x)
															/ (int) (SedonaToolConstants.lineInterval * path
																	.getContainer()
																	.getZoomRate());
													oldPoint.y = (pt.y - path
															.getContainer()
															.getBack()
															.getBounds().y)
															/ (int) (SedonaToolConstants.lineInterval * path
																	.getContainer()
																	.getZoomRate());
													oldPl.addPoint(oldPoint);
												}
												fixPl.addPoint(end);
												Point oldPoint = new Point();
												oldPoint.x = (end.x - path
														.getContainer()
														.getBack().getBounds().x)
														/ (int) (SedonaToolConstants.lineInterval * path
																.getContainer()
																.getZoomRate());
												oldPoint.y = (end.y - path
														.getContainer()
														.getBack().getBounds().y)
														/ (int) (SedonaToolConstants.lineInterval * path
																.getContainer()
																.getZoomRate());
												oldPl.addPoint(oldPoint);
												path.getPoints()
														.removeAllPoints();
												path.setPoints(fixPl);
											}
										});
							}
						}
					} // for

				}
			}
		};
		thread5.start();
	}

	/**
	 * Asks each path figure to revalidate, then requests a new routing pass. Setting interrupt
	 * first makes a pass that is already running stop at its next path.
	 */
	public void updatePathFigure() {
		for (int i = 0; i < pathList.size(); i++) {
			PathFigure pf = (PathFigure) pathList.get(i);
			pf.revalidate();
		}
		interrupt = true;
		// The permit is released only when none is free, so semp never holds more than one. Three
		// calls during one pass lead to a single extra pass, not three.
		if (semp.availablePermits() == 0)
			semp.release();
	}

	/**
	 * Registers a path and requests a routing pass for it, the same way updatePathFigure does. A
	 * null path is ignored and triggers nothing.
	 */
	public void addPathFigure(Figure path) {
		if (path == null) {
			return;
		}
		pathList.add(path);
		// Index 0 places the path first among back's children, so it is painted beneath the
		// component figures that come after it.
		back.add(path, 0);
		path.addMouseListener(dnd);
		path.addMouseMotionListener(dnd);
		interrupt = true;
		if (semp.availablePermits() == 0)
			semp.release();
	}

	/**
	 * Registers a stub and inserts it at index 0 of back so it paints under the components. It is
	 * given the shared Dnd listener for mouse input.
	 */
	public void addLinkFromFigure(LinkFromFigure linkFrom) {
		if (linkFrom == null)
			return;
		linkFromList.add(linkFrom);
		back.add(linkFrom, 0);
		linkFrom.addMouseListener(dnd);
		linkFrom.addMouseMotionListener(dnd);
	}

	/**
	 * Each element of the list must be a LinkFromFigure, or the cast throws. The figures are taken
	 * off the sheet first and then out of linkFromList.
	 */
	public void removeLinkFroms(List list) {
		if (list == null)
			return;
		for (int i = 0; i < list.size(); i++)
			back.remove((LinkFromFigure) list.get(i));
		linkFromList.removeAll(list);
	}

	public void addLinkToFigure(LinkToFigure linkTo) {
		if (linkTo == null)
			return;
		linkToList.add(linkTo);
		back.add(linkTo, 0);
		linkTo.addMouseListener(dnd);
		linkTo.addMouseMotionListener(dnd);
	}

	/**
	 * Same as removeLinkFroms, but for the to-stubs in linkToList.
	 */
	public void removeLinkTos(List list) {
		if (list == null)
			return;
		for (int i = 0; i < list.size(); i++)
			back.remove((LinkToFigure) list.get(i));
		linkToList.removeAll(list);
	}

	/**
	 * Removes the given paths from the sheet and from pathList without requesting a routing pass.
	 */
	public void removeLinks(List list) {
		if (list == null)
			return;
		for (int i = 0; i < list.size(); i++)
			back.remove((PathFigure) list.get(i));
		pathList.removeAll(list);
	}

	/**
	 * Removes the component with this id, every path whose from or to id matches, the from-stubs
	 * whose link starts at it and the to-stubs whose link ends at it. An unknown id returns at
	 * once and changes nothing.
	 */
	public void removeComponentFigure(int id) {
		Figure componentFigure = (Figure) nameFigures.get(new Integer(id));
		if (componentFigure == null) {
			return;
		}

		back.remove(componentFigure);
		nameFigures.remove(new Integer(id));

		List toBeRemoved = new ArrayList();
		// Paths are only collected inside the loop and taken out of pathList at the end. Removing
		// them during the loop would shift the indexes and skip the path that follows each removed
		// one.
		for (int i = 0; i < pathList.size(); i++) {
			if (((PathFigure) pathList.get(i)).getFromComId() == id
					|| ((PathFigure) pathList.get(i)).getToComId() == id) {
				toBeRemoved.add(pathList.get(i));
				back.remove((PathFigure) pathList.get(i));
			}
		}
		List toBeRemovedLinkFromList = new ArrayList();
		for (int i = 0; i < linkFromList.size(); i++) {
			if (((LinkFromFigure) linkFromList.get(i)).getLink().fromCompId == id) {
				toBeRemovedLinkFromList.add(linkFromList
						.get(i));
				back.remove((LinkFromFigure) linkFromList.get(i));
			}
		}
		linkFromList.removeAll(toBeRemovedLinkFromList);
		List toBeRemovedLinkToList = new ArrayList();
		for (int i = 0; i < linkToList.size(); i++) {
			if (((LinkToFigure) linkToList.get(i)).getLink().toCompId == id) {
				toBeRemovedLinkToList.add(linkToList.get(i));
				back.remove((LinkToFigure) linkToList.get(i));
			}
		}
		linkToList.removeAll(toBeRemovedLinkToList);
		pathList.removeAll(toBeRemoved);
	}

	/**
	 * Appends the component to back, so it paints above the paths and stubs that were inserted at
	 * index 0. It gives the shared Dnd listener to the component and to each of its PropertyFigure
	 * children.
	 */
	public void addComponentFigure(Figure componentFigure, int id) {
		if (componentFigure == null)
			return;
		back.add(componentFigure);
		componentFigure.addMouseListener(dnd);
		componentFigure.addMouseMotionListener(dnd);

		Object[] child = componentFigure.getChildren().toArray();
		for (int i = 0; i < child.length; i++) {
			if (child[i] instanceof PropertyFigure) {
				((PropertyFigure) child[i]).addMouseListener(dnd);
				((PropertyFigure) child[i]).addMouseMotionListener(dnd);
			}
		}
		// Hashtable.put replaces any figure already stored under this id. Only the newest figure
		// can then be found by id, while an earlier one stays a child of back.
		nameFigures.put(new Integer(id), componentFigure);
	}

	public Figure getComponentFigure(int id) {
		return (Figure) nameFigures.get(new Integer(id));
	}

	/**
	 * The guide line covers the whole wiresheet and is appended last, so it paints above
	 * everything already on back.
	 */
	public void addLineFigure(LineFigure line) {
		this.line = line;
		line.setBounds(new Rectangle(0, 0, SedonaToolConstants.wiresheetWidth, SedonaToolConstants.wiresheetHeight));
		back.add(line);
	}

	/**
	 * Repaints after the removal so the area the line covered is redrawn. Calling it when no line
	 * is set does nothing.
	 */
	public void removeLineFigure() {
		if (line == null) {
			return;
		}
		back.remove(line);
		line = null;
		back.repaint();
	}

	/**
	 * Like addLineFigure, the selection rectangle spans the whole sheet and is appended on top.
	 */
	public void addSelectionFigure(SelectionRectangleFigure sf) {
		selection = sf;
		sf.setBounds(new Rectangle(0, 0, SedonaToolConstants.wiresheetWidth, SedonaToolConstants.wiresheetHeight));
		back.add(sf);
	}

	public void removeSelectionFigure() {
		if (selection == null) {
			return;
		}
		back.remove(selection);
		selection = null;
		back.repaint();
	}

	public LineFigure getLineFigure() {
		return line;
	}

	/**
	 * Builds the lightweight system on this canvas, with back as the contents of a scroll pane. It
	 * also wires the context menu, wheel, key and scroll bar listeners.
	 */
	private void initDrawFrame() {
		final EditControl that = this;
		lws = new LightweightSystem(this);
		back = new BackgroudFigure(this);
		back.setBounds(new Rectangle(0, 0, SedonaToolConstants.wiresheetWidth, SedonaToolConstants.wiresheetHeight));
		back.setZoom(3);
		dnd = new Dnd(back);
		// GTK pops the menu up on the button press, before the sheet has seen the press and
		// takes its release: show the menu on the release, after the sheet, as Windows does
		addListener(SWT.MenuDetect, new Listener() {
			public void handleEvent(Event e) {
				// Only menus raised by the mouse are cancelled. Menus raised from the keyboard
				// still open in the usual way.
				e.doit = e.detail != SWT.MENU_MOUSE;
			}
		});
		addListener(SWT.MouseUp, new Listener() {
			public void handleEvent(Event e) {
				// A release of button 3 opens the canvas menu at the release point, converted to
				// display coordinates; with no menu set, nothing happens.
				if (e.button == 3 && getMenu() != null) {
					getMenu().setLocation(toDisplay(e.x, e.y));
					getMenu().setVisible(true);
				}
			}
		});
		// While CTRL is held, the wheel steps zoom one index at a time and shifts the view so the
		// spot under the pointer stays near the pointer. Otherwise the wheel scrolls the view 30
		// px vertically. Both ways mark every path as zooming or wheeling.
		addMouseWheelListener(new MouseWheelListener() {
			public void mouseScrolled(MouseEvent e) {
				int oldZoom = zoom;
				int newZoom;
				Point b = null;

				if (startTime == -1) {
					startTime = System.currentTimeMillis();
				}
				long curTime = System.currentTimeMillis();
				startTime = System.currentTimeMillis();
				if (zooming) {
					List children = back.getChildren();
					for (int i = 0; i < pathList.size(); i++) {
						((PathFigure) pathList.get(i)).setZooming(true);
					}

					if (e.count > 0) {
						zoom++;
						// Stepping past index 11 is undone, and stepping below 3 is held at 3.
						// back.setZoom is only called when the index really changed.
						if (zoom > 11)
							zoom--;
						else {
							back.setZoom(zoom);
						}
					} else {
						zoom -= 1;
						if (zoom < 3)
							zoom = 3;
						else {
							back.setZoom(zoom);
						}
					}
					newZoom = zoom;
					// The view shifts by the pointer position times the change in rate. Going from
					// index 5 (1.0) to 6 (1.2) with the pointer at (300,200) moves the view by
					// (60,40). At a limit the change is 0 and the view stays put.
					float zoomRateChange = zoomRates[newZoom]
							- zoomRates[oldZoom];
					int offsetX = (int) (e.x * zoomRateChange);
					int offsetY = (int) (e.y * zoomRateChange);
					b = flowchart.getViewport().getViewLocation();
					flowchart.getViewport().setViewLocation(b.x + offsetX,
							b.y + offsetY);
				} else {
					for (int i = 0; i < pathList.size(); i++) {
						((PathFigure) pathList.get(i)).setWheeling(true);
					}
					isWheeling = true;
					b = flowchart.getViewport().getViewLocation();
					// A positive count moves the view up by 30 px and any other count moves it
					// down.
					if (e.count > 0) {
						flowchart.getViewport().setViewLocation(b.x,
								b.y - 30);
					} else {
						flowchart.getViewport().setViewLocation(b.x,
								b.y + 30);
					}
				}
			}
		});
		addKeyListener(new KeyListener() {

			// CTRL turns zoom mode on and any other key turns it off, so zoom mode only lasts
			// while CTRL is the most recent key down.
			public void keyPressed(KeyEvent e) {
				System.out.printf("key press event\n");
				if (e.keyCode == SWT.CTRL) {
					zooming = true;
				} else
					zooming = false;
			}

			public void keyReleased(KeyEvent e) {
				if (e.keyCode == SWT.CTRL) {
					zooming = false;
				}
			}
		});
		// The viewport tracks the contents' width and height, and both scroll bars always show.
		flowchart = new ScrollPane();
		flowchart.setContents(back);
		flowchart.getViewport().setContentsTracksWidth(true);
		flowchart.getViewport().setContentsTracksHeight(true);
		// Any property change on either scroll bar marks every PathFigure among back's children as
		// wheeling.
		flowchart.getHorizontalScrollBar().addPropertyChangeListener(
				new PropertyChangeListener() {
					public void propertyChange(PropertyChangeEvent arg0) {

						List children = back.getChildren();
						for (int i = 0; i < children.size(); i++) {
							Figure child = (Figure) children.get(i);
							if (child instanceof PathFigure) {
								((PathFigure) child).setWheeling(true);
							}
						}
					}
				});
		flowchart.getVerticalScrollBar().addPropertyChangeListener(
				new PropertyChangeListener() {
					public void propertyChange(PropertyChangeEvent arg0) {

						List children = back.getChildren();
						for (int i = 0; i < children.size(); i++) {
							Figure child = (Figure) children.get(i);
							if (child instanceof PathFigure) {
								((PathFigure) child).setWheeling(true);
							}
						}
					}
				});
		flowchart.setOpaque(true);
		flowchart.setScrollBarVisibility(ScrollPane.ALWAYS);
		flowchart.getViewport().setIgnoreScroll(false);
		// The scroll pane becomes the root of the canvas's lightweight system.
		lws.setContents(flowchart);
	}

	/*************** get & set function **********************/
	public Hashtable getNameFigures() {
		return nameFigures;
	}

	/**
	 * Returns the live list. Routing passes copy it, but removeComponentFigure and removeLinks
	 * change it in place.
	 */
	public List getPathList() {
		return pathList;
	}

	/**
	 * The main routing thread reads this field at the start of each pass, so a new list takes
	 * effect from the next pass.
	 */
	public void setPathList(List pathList) {
		this.pathList = pathList;
	}

	public LightweightSystem getLws() {
		return lws;
	}

	public void setLws(LightweightSystem lws) {
		this.lws = lws;
	}

	public BackgroudFigure getBack() {
		return back;
	}

	public void setBack(BackgroudFigure back) {
		this.back = back;
	}

	public Dnd getDnd() {
		return dnd;
	}

	public void setDnd(Dnd dnd) {
		this.dnd = dnd;
	}

	public SedonaDeviceConnection getOwnSdc() {
		return ownSdc;
	}

	public void setOwnSdc(SedonaDeviceConnection ownSdc) {
		this.ownSdc = ownSdc;
	}

	public CTabItem getItem() {
		return item;
	}

	public void setItem(CTabItem item) {
		this.item = item;
	}

	public void setNameFigures(Hashtable nameFigures) {
		this.nameFigures = nameFigures;
	}

	public int getRootId() {
		return rootId;
	}

	public void setRootId(int rootId) {
		this.rootId = rootId;
	}

	public SelectionRectangleFigure getSelection() {
		return selection;
	}

	public void setSelection(SelectionRectangleFigure selection) {
		this.selection = selection;
	}

	public List getLinkFromList() {
		return linkFromList;
	}

	public void setLinkFromList(List linkFromList) {
		this.linkFromList = linkFromList;
	}

	public List getLinkToList() {
		return linkToList;
	}

	public void setLinkToList(List linkToList) {
		this.linkToList = linkToList;
	}

	public ScrollPane getFlowchart() {
		return flowchart;
	}

	public void setFlowchart(ScrollPane flowchart) {
		this.flowchart = flowchart;
	}

	public boolean isUpdatingMap() {
		return updatingMap;
	}

	public void setUpdatingMap(boolean updatingMap) {
		this.updatingMap = updatingMap;
	}

	public boolean isWheeling() {
		return isWheeling;
	}

	public void setWheeling(boolean isWheeling) {
		this.isWheeling = isWheeling;
	}

	/*************** private function *******************/
	private int PointAtLineLeftRight(Point ptStart, Point ptEnd, Point ptTest) {
		// Sign of the cross product of (start − test) and (end − test): 1, -1 or 0 when the test
		// point is on the line. Example: start (0,0), end (10,0), test (5,5) gives (−5)(−5) −
		// (−5)(5) = 50, so 1; test (5,−5) gives −25 − 25 = −50, so −1.
		int nRet = (ptStart.x - ptTest.x) * (ptEnd.y - ptTest.y)
				- (ptStart.y - ptTest.y) * (ptEnd.x - ptTest.x); // 计算叉积
		if (nRet == 0) {
			return 0;
		} else if (nRet > 0) {
			return 1;
		} else if (nRet < 0) {
			return -1;
		}
		return 0;
	}

	/* 判断两条线段是否相交 */
	private boolean IsTwoLineIntersect(Point ptLine1Start, Point ptLine1End,
			Point ptLine2Start, Point ptLine2End) {
		{
			/* 进行C跨立实验：代入线段1端点入直线2，进行相关运算 */
			int nLine1Start = PointAtLineLeftRight(ptLine2Start, ptLine2End,
					ptLine1Start);
			// Straddle test both ways. If both ends of one segment fall strictly on the same side
			// of the other's line, the product is positive and the segments cannot cross. A zero
			// means an end touches the line, which counts as crossing.
			int nLine1End = PointAtLineLeftRight(ptLine2Start, ptLine2End,
					ptLine1End);
			if ((nLine1Start * nLine1End) > 0) {
				return false;
			}

			/* 进行C跨立实验：代入线段2端点入直线1，进行相关运算 */
			int nLine2Start = PointAtLineLeftRight(ptLine1Start, ptLine1End,
					ptLine2Start);
			int nLine2End = PointAtLineLeftRight(ptLine1Start, ptLine1End,
					ptLine2End);
			if ((nLine2Start * nLine2End) > 0) {
				return false;
			}

			return true;
		}
	}

	/**
	 * A segment with either end inside the rectangle counts as a hit. Otherwise it is tested
	 * against the left, bottom, right and top edges in turn, and any crossing or touching edge
	 * counts. The main routing loop uses this to reject simple routes that pass through a
	 * component.
	 */
	private boolean IsLineIntersectRect(Point ptStart, Point ptEnd,
			Rectangle rect) {
		/* 直线与矩形相交，需要4次直线相交判断 */
		/*
		 * 1. 相交或包含或在范围内 { 1) 直线完全在范围内 2) 直线1端点在区域内 }
		 */
		if (rect.contains(ptStart) && rect.contains(ptEnd)) {
			return true;
		} else if (rect.contains(ptStart) && !rect.contains(ptEnd)) {
			return true;
		} else if (!rect.contains(ptStart) && rect.contains(ptEnd)) {
			return true;
		}
		/* 线段相交 */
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
	 * Builds an orthogonal route whose vertical leg is shifted by half a cell for each earlier
	 * link from the same source component. Targets to the right get three segments, and other
	 * targets get a five-segment detour around both ends.
	 */
	private PointList simpleroute(Connection connection) {
		ComponentFigure cfParent = (ComponentFigure) connection
				.getSourceAnchor().getOwner().getParent();
		// The index is raised before it is read, so the first path after clearSlotDrawIndex gets
		// 1, the next 2, and so on.
		cfParent.incrementSlotDrawIndex();
		Point startA = connection.getSourceAnchor().getLocation(null);
		Point endA = connection.getTargetAnchor().getLocation(null);
		PointList initial = new PointList();
		initial.addPoint(startA);
		int ran = (int) (SedonaToolConstants.lineInterval * getZoomRate() / 2.0);
		if (startA.x < endA.x) {
			// The vertical leg sits a quarter of the way across plus the stagger. Example: start
			// (100,50), end (300,150), ran 10 and index 2 give p1 (170,50) and p2 (170,150), then
			// the end point.
			Point p1 = new Point(startA.x + (endA.x - startA.x) / 4 + ran
					* cfParent.getSlotDrawIndex(), startA.y);
			Point p2 = new Point(p1.x, endA.y);
			initial.addPoint(p1);
			initial.addPoint(p2);
			initial.addPoint(endA);
			return initial;
		}
		// target lies left of the source: detour around both ends
		int z = (int) (SedonaToolConstants.lineInterval * ((PathFigure) connection).getContainer()
				.getZoomRate());
		// The route leaves the source z px to the right, runs to half the height difference,
		// crosses to z px left of the target, then drops to the target's height. Example: start
		// (300,100), end (100,200), z 20, ran 10 and index 1 give (330,100), (330,150), (70,150),
		// (70,200) and then the end.
		Point p1 = new Point(startA.x + z + ran * cfParent.getSlotDrawIndex(),
				startA.y);
		Point p2 = new Point(p1.x, p1.y + (endA.y - startA.y) / 2);
		Point p3 = new Point(endA.x - z - ran * cfParent.getSlotDrawIndex(),
				p2.y);
		Point p4 = new Point(p3.x, endA.y);
		initial.addPoint(p1);
		initial.addPoint(p2);
		initial.addPoint(p3);
		initial.addPoint(p4);
		initial.addPoint(endA);
		return initial;
	}

	/**
	 * Returns the semaphore that starts passes of the main routing thread. Releasing a permit on
	 * it starts a pass without touching the interrupt flag.
	 */
	public Semaphore getSemp() {
		return semp;
	}

	/**
	 * The main routing thread reads this field at each acquire, so a replacement takes effect at
	 * its next wait. updatePathFigure and addPathFigure release the new one.
	 */
	public void setSemp(Semaphore semp) {
		this.semp = semp;
	}

}
