/*
 * Toggles the static grid flag read by background figures, then repaints the background of each
 * editor tab holding an EditControl so the change shows at once.
 */
package com.renlenix.xcpt;

import com.renlenix.draw.BackgroudFigure;
import com.renlenix.draw.EditControl;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.custom.CTabItem;

public class GridTurnAction extends Action {
	public GridTurnAction() {
		setText("Turn on/off Grid");
		setToolTipText("Turn on/off Grid");
		setImageDescriptor(ImageDescriptor.createFromFile(
				GridTurnAction.class, "icons/wiresheet.png"));
	}

	public void run() {
		if (BackgroudFigure.gridOn == true)
			BackgroudFigure.gridOn = false;
		else
			BackgroudFigure.gridOn = true;
		CTabItem[] items = AppMain.getApp().editorTabFolder.getItems();

		for (int i = 0; i < items.length; i++) {
			// Tabs whose control is not an EditControl are skipped.
			if (items[i].getControl() instanceof EditControl) {
				EditControl ec = (EditControl) (items[i].getControl());
				ec.getBack().repaint();
			}
		}
	}

}
