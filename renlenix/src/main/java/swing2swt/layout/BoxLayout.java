// The project's own copy of the WindowBuilder-generated swing2swt helper that its dialogs use.
package swing2swt.layout;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Layout;

/**
 * Puts the children in a row (X_AXIS) or a column (Y_AXIS) at their preferred
 * lengths along the axis, stretched across it to the composite's client area.
 */
public class BoxLayout extends Layout {
	/**
	 * Any axis value other than X_AXIS lays out as a column, since only X_AXIS is tested for.
	 */
	public static final int X_AXIS = 0;
	public static final int Y_AXIS = 1;

	private int axis;

	public BoxLayout(int axis) {
		this.axis = axis;
	}

	/**
	 * Preferred lengths are summed along the axis and the widest is taken across; for example
	 * children of 40x20 and 60x30 on X_AXIS give 100x30. A hint replaces its dimension outright.
	 */
	protected Point computeSize(Composite composite, int wHint, int hHint, boolean flushCache) {
		Control[] children = composite.getChildren();
		int along = 0, across = 0;
		for (int i = 0; i < children.length; i++) {
			Point size = children[i].computeSize(SWT.DEFAULT, SWT.DEFAULT, flushCache);
			along += axis == X_AXIS ? size.x : size.y;
			across = Math.max(across, axis == X_AXIS ? size.y : size.x);
		}
		Point result = axis == X_AXIS ? new Point(along, across) : new Point(across, along);
		if (wHint != SWT.DEFAULT)
			result.x = wHint;
		if (hHint != SWT.DEFAULT)
			result.y = hHint;
		return result;
	}

	/**
	 * Children go back to back from the client area's origin, with no spacing and at their
	 * preferred length; nothing shrinks them when the total exceeds the area.
	 */
	protected void layout(Composite composite, boolean flushCache) {
		Rectangle area = composite.getClientArea();
		Control[] children = composite.getChildren();
		int pos = axis == X_AXIS ? area.x : area.y;
		for (int i = 0; i < children.length; i++) {
			Point size = children[i].computeSize(SWT.DEFAULT, SWT.DEFAULT, flushCache);
			if (axis == X_AXIS) {
				// Across the axis each child gets the full client height (or width, for a column),
				// not its preferred size.
				children[i].setBounds(pos, area.y, size.x, area.height);
				pos += size.x;
			} else {
				children[i].setBounds(area.x, pos, area.width, size.y);
				pos += size.y;
			}
		}
	}
}
