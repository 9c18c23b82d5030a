/*
 * Undo entry for one added component: undo removes it, and redo re-adds a component of the same
 * type under the same parent at the grid cell packed into its meta value.
 */
package com.renlenix.undo;

import com.renlenix.data.SedonaToolConstants;
import com.renlenix.model.SedonaDeviceConnection;
import com.renlenix.xcpt.AppMain;

import org.eclipse.draw2d.geometry.Rectangle;

import sedona.sox.SoxComponent;

public class AddComponentCommand implements Command {
	private SoxComponent parent, added;
	private SedonaDeviceConnection sdc;

	public AddComponentCommand(SoxComponent _added, SoxComponent _parent,
			SedonaDeviceConnection _sdc) {
		added = _added;
		parent = _parent;
		sdc = _sdc;
	}

	@Override
	public void undo() {
		sdc.removeComponent(added);
	}

	@Override
	public void redo() {
		int meta = added.getInt("meta");
		// The cell comes from meta: x is the top byte and y the next byte, so 0x05030000 gives x 5
		// and y 3.
		int x = meta >>> 24;
		int y = meta & 0x00ffffff;
		y = y >> 16;

		Rectangle rec = AppMain.getApp().ec.getBack().getBounds();
		int lineInterval = (int) (SedonaToolConstants.lineInterval * AppMain.getApp().ec.getZoomRate());

		// Keeping the newly created component lets a later undo remove it rather than the old one.
		added = sdc.addComponentWithNoUndo(added.type.qname, parent, x * lineInterval
				+ rec.x, y * lineInterval + rec.y);
	}
}
