package com.renlenix.draw;

import com.renlenix.data.SedonaToolConstants;
import com.renlenix.xcpt.AppMain;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.PriorityQueue;

import org.eclipse.draw2d.geometry.PointList;
import org.eclipse.draw2d.geometry.Rectangle;

/**
 * A* search for a link route on an editor's grid map (map[row][col], 1 = free,
 * 0 = covered by a component). Steps go to the four neighbour cells; a turn costs
 * extra, so routes have few bends. The map is only read.
 */
public class AStar {
	private static final int TURN_COST = 2;

	private int[][] map;
	private int rows;
	private int cols;

	public AStar(int[][] map, int rows, int cols) {
		this.map = map;
		this.rows = rows;
		this.cols = cols;
	}

	/**
	 * Searches a route from cell (startRow, startCol) to cell (endRow, endCol)
	 * and appends its corner points to out, as absolute pixels (cell centres
	 * of the editor's sheet). Returns -1 when the start or end cell is off the
	 * map or not free, 0 when no route exists, else the number of points
	 * appended.
	 */
	public int search(int startRow, int startCol, int endRow, int endCol, PointList out) {
		if (!isFree(startRow, startCol) || !isFree(endRow, endCol))
			return -1;
		int[] dr = { -1, 1, 0, 0 };
		int[] dc = { 0, 0, -1, 1 };
		// state = (row * cols + col) * 4 + direction of the step that entered the cell
		int states = rows * cols * 4;
		// Example: a 10 x 20 map gives 800 states, and each of cost, from and closed holds one
		// entry per state.
		int[] cost = new int[states];
		int[] from = new int[states];
		boolean[] closed = new boolean[states];
		Arrays.fill(cost, Integer.MAX_VALUE);
		// The open list is ordered by estimated total cost, with ties going to the lower cost so
		// far.
		PriorityQueue<int[]> open = new PriorityQueue<int[]>(64, new Comparator<int[]>() {
			public int compare(int[] a, int[] b) {
				return a[0] != b[0] ? a[0] - b[0] : a[1] - b[1];
			}
		});
		// The start is entered in all four directions with from = -1, so the first step is never
		// charged a turn.
		for (int d = 0; d < 4; d++) {
			int s = (startRow * cols + startCol) * 4 + d;
			cost[s] = 0;
			from[s] = -1;
			open.add(new int[] { h(startRow, startCol, endRow, endCol), 0, s });
		}
		int found = -1;
		while (!open.isEmpty()) {
			int[] e = open.poll();
			int s = e[2];
			// A state can be queued more than once. Entries polled after the state is closed are
			// stale and skipped.
			if (closed[s])
				continue;
			closed[s] = true;
			int cell = s / 4;
			int r = cell / cols;
			int c = cell % cols;
			// Every step costs at least 1, so the Manhattan estimate never overshoots and the
			// first end state polled has minimal cost.
			if (r == endRow && c == endCol) {
				found = s;
				break;
			}
			int dir = s % 4;
			for (int d = 0; d < 4; d++) {
				int nr = r + dr[d];
				int nc = c + dc[d];
				if (!isFree(nr, nc))
					continue;
				int ns = (nr * cols + nc) * 4 + d;
				// A straight step costs 1 and a turning step costs 1 + TURN_COST = 3.
				int ncost = cost[s] + 1 + (d != dir && from[s] != -1 ? TURN_COST : 0);
				if (!closed[ns] && ncost < cost[ns]) {
					cost[ns] = ncost;
					from[ns] = s;
					open.add(new int[] { ncost + h(nr, nc, endRow, endCol), ncost, ns });
				}
			}
		}
		// No route was found, so out is left unchanged.
		if (found == -1)
			return 0;

		// walk back, keeping the first cell, the corners and the last cell
		List<Integer> cells = new ArrayList<Integer>();
		int after = -1;
		for (int s = found; s != -1; after = s, s = from[s]) {
			// A cell is kept if it is the end (after == -1), the start (from == -1), or a corner
			// where the entering and leaving steps differ in direction. When start equals end, one
			// point results.
			if (after == -1 || from[s] == -1 || after % 4 != s % 4)
				cells.add(0, s / 4);
		}
		EditControl ec = editorOf(map);
		// The cell size follows the zoom rate and must match the grid that BackgroudFigure draws.
		int size = (int) (SedonaToolConstants.lineInterval * ec.getZoomRate());
		Rectangle origin = ec.getBack().getBounds();
		int count = 0;
		Iterator<Integer> it = cells.iterator();
		while (it.hasNext()) {
			int cell = it.next().intValue();
			// The point is the cell centre. With 20 px cells, column 3 lies at origin.x + 70.
			out.addPoint(origin.x + (cell % cols) * size + size / 2, origin.y + (cell / cols) * size + size / 2);
			count++;
		}
		return count;
	}

	private boolean isFree(int r, int c) {
		return r >= 0 && r < rows && c >= 0 && c < cols && map[r][c] == 1;
	}

	private int h(int r, int c, int er, int ec) {
		return Math.abs(r - er) + Math.abs(c - ec);
	}

	// the editor whose grid map this is
	private static EditControl editorOf(int[][] map) {
		Iterator lists = AppMain.getApp().sdcToEcList.values().iterator();
		while (lists.hasNext()) {
			List eclist = (List) lists.next();
			for (int i = 0; i < eclist.size(); i++) {
				if (((EditControl) eclist.get(i)).getMap() == map)
					return (EditControl) eclist.get(i);
			}
		}
		return AppMain.getApp().ec;
	}
}
