package com.renlenix.draw;

import com.renlenix.data.SedonaToolConstants;

import java.util.List;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.graphics.Color;

/**
 * The wiresheet canvas (contents of the editor's ScrollPane). Its children are
 * placed by absolute bounds; the grid cell is 20 px times the editor's zoom rate.
 */
public class BackgroudFigure extends Figure {
	/**
	 * This setting is static, so it turns the grid on or off in every editor.
	 */
	public static boolean gridOn = true;

	private static final Color GRID_COLOR = new Color(225, 225, 225);

	/**
	 * This is the rubber-band rectangle. It is drawn only while both its width and height are
	 * nonzero.
	 */
	Rectangle selectRec = new Rectangle();

	private EditControl container;

	public BackgroudFigure(EditControl container) {
		this.container = container;
		setOpaque(true);
		setBackgroundColor(ColorConstants.white);
	}

	public EditControl getContainer() {
		return container;
	}

	/** passes the zoom index on to the components on this sheet; link stubs follow their slots */
	public void setZoom(int zoom) {
		// Components are laid out first, so their slot anchors are already at the new zoom when
		// the link stubs below read them.
		List children = getChildren();
		for (int i = 0; i < children.size(); i++) {
			if (children.get(i) instanceof ComponentFigure) {
				((ComponentFigure) children.get(i)).setZoom(zoom);
			}
		}
		// A 40 x 40 stub is centred vertically on its anchor, to the right of a from-anchor and to
		// the left of a to-anchor.
		for (int i = 0; i < children.size(); i++) {
			if (children.get(i) instanceof LinkFromFigure) {
				Point p = ((LinkFromFigure) children.get(i)).getFromAnchor().getLocation(null);
				((LinkFromFigure) children.get(i)).setBounds(new Rectangle(p.x, p.y - 20, 40, 40));
			} else if (children.get(i) instanceof LinkToFigure) {
				Point p = ((LinkToFigure) children.get(i)).getToAnchor().getLocation(null);
				((LinkToFigure) children.get(i)).setBounds(new Rectangle(p.x - 40, p.y - 20, 40, 40));
			}
		}
		repaint();
	}

	protected void paintFigure(Graphics g) {
		super.paintFigure(g);
		Rectangle r = getBounds();
		if (gridOn) {
			// The cell must come out at least 1 px, because the loops below divide by it.
			int cell = (int) (SedonaToolConstants.lineInterval * container.getZoomRate());
			Rectangle clip = g.getClip(new Rectangle()).intersect(r);
			g.setForegroundColor(GRID_COLOR);
			// Lines start at the last grid line at or before the clip, aligned to r.x, so partial
			// repaints match. With r.x = 0, clip.x = 45 and a 20 px cell, drawing starts at 40.
			for (int x = r.x + (clip.x - r.x) / cell * cell; x <= clip.right(); x += cell) {
				g.drawLine(x, clip.y, x, clip.bottom());
			}
			for (int y = r.y + (clip.y - r.y) / cell * cell; y <= clip.bottom(); y += cell) {
				g.drawLine(clip.x, y, clip.right(), y);
			}
		}
		if (selectRec.width != 0 && selectRec.height != 0) {
			g.setForegroundColor(ColorConstants.black);
			g.drawRectangle(new Rectangle(selectRec.getTopLeft(), selectRec.getBottomRight()));
		}
	}

	/** the editor of the sheet that holds the given figure, or null while it is on none */
	static EditControl editorOf(IFigure f) {
		while (f != null && !(f instanceof BackgroudFigure)) {
			f = f.getParent();
		}
		return f == null ? null : ((BackgroudFigure) f).container;
	}
}
