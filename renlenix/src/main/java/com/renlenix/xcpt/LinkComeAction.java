/*
 * Jumps from one selected Link to its source component. It first searches the current device's
 * editor tabs for a LinkFromFigure equal to the link, selects that tab, scrolls so the source
 * component sits near the viewport centre, and makes that edit control current. If no tab matches,
 * it opens a tab for the source component's parent when that parent is a folder, scrolls the same
 * way and marks the link's figure selected.
 */
package com.renlenix.xcpt;

import com.renlenix.draw.ComponentFigure;
import com.renlenix.draw.EditControl;
import com.renlenix.draw.LinkFromFigure;
import com.renlenix.model.ComponentProxyModel;

import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.custom.CTabItem;

import sedona.Link;
import sedona.sox.SoxComponent;

/**
 * This class implements the action for link a link to the compoent id, it's the
 * enter of finding a compoent id in a link.
 * 
 */
public class LinkComeAction extends Action {
	public LinkComeAction() {
		setText("From");
		setToolTipText("Go to the From Component...");
		setImageDescriptor(ImageDescriptor.createFromFile(DeployAction.class,
				"icons/arrowRefresh.png"));
		setEnabled(false);
	}

	/**
	 * from the selected link(s), link to the selected componet on the
	 * editorTabFolder();
	 */
	public void run() {

		// More than one selected item is refused and the action disables itself.
		if (AppMain.getApp().getCurrentSelectedComponentList().size() > 1) {
			MessageDialog.openError(AppMain.getApp().getShell(), "ERROR!",
					"Cannot decide where to go From!");
			setEnabled(false);
			return;
		}
		// Expects the sole selected item to be a Link.
		Link link = (Link) AppMain.getApp().getCurrentSelectedComponentList()
				.get(0);

		// Link was selected in default view,then go to the same view
		boolean found = false;

		CTabItem[] items = AppMain.getApp().getEditorTabFolder().getItems();
		for (int i = 0; i < items.length; i++) {
			// Only tabs whose data is the current device connection are searched.
			if (items[i].getData() == AppMain.getApp().sdc) {
				Object edit = items[i].getControl();
				if (edit instanceof EditControl) {
					for (int j = 0; j < ((EditControl) edit).getLinkFromList()
							.size(); j++) {
						LinkFromFigure linkFromFigure = (LinkFromFigure) ((EditControl) edit)
								.getLinkFromList().get(j);
						if (linkFromFigure.getLink().equals(link)) {
							AppMain
									.getApp()
									.getEditorTabFolder()
									.setSelection(items[i]);
							int id = link.fromCompId;
							ComponentFigure fromComponentFigure = (ComponentFigure) ((EditControl) edit)
									.getComponentFigure(id);
							Point p = fromComponentFigure.getLocation();
							// Converts the figure location into coordinates relative to the
							// background figure, which is what the viewport scrolls over.
							int x = p.x - ((EditControl) edit).getBack().getBounds().x;
							int y = p.y - ((EditControl) edit).getBack().getBounds().y;
							Rectangle bounds = ((EditControl) edit)
									.getFlowchart().getViewport().getBounds();
							Point dest = new Point(0, 0);
							// Centres the component where possible. Example: viewport width 800
							// and x 1000 give dest.x 600; x 300, not above 400, gives 0 so the
							// view stays at the left edge.
							if (x > bounds.width / 2)
								dest.x = x - bounds.width / 2;
							else
								dest.x = 0;

							if (y > bounds.height / 2)
								dest.y = y - bounds.height / 2;
							else
								dest.y = 0;

							((EditControl) edit).getFlowchart().getViewport()
									.setViewLocation(dest);
							AppMain.getApp().setEc((EditControl) edit);
							found = true;
							// Leaves only the inner loop; the remaining tabs are still scanned.
							break;
						}
					}
				}
			}
		}

		// Link was selected in other view,go to default view inculding the link
		if (found == false) {
			// Looks up the source component through the device's id-to-proxy map, then its
			// parent's proxy the same way.
			int id = link.fromCompId;
			ComponentProxyModel cpm = (ComponentProxyModel) AppMain.getApp().sdc
					.getIdTocomProxy().get(new Integer(id));
			SoxComponent sc = (SoxComponent) cpm.getContent();
			ComponentProxyModel pcpm = (ComponentProxyModel) AppMain.getApp().sdc
					.getIdTocomProxy().get(new Integer(sc.parentId()));
			// When the parent does not inherit from sys::Folder, nothing further happens.
			if (AppMain.isInheritFrom(sc.parent().type, "sys::Folder")) {
				CTabItem item = AppMain.getApp().addTabItemInEditor(pcpm);
				Object edit = item.getControl();
				id = link.fromCompId;
				ComponentFigure fromComponentFigure = (ComponentFigure) ((EditControl) edit)
						.getComponentFigure(id);
				Point p = fromComponentFigure.getLocation();
				int x = p.x - ((EditControl) edit).getBack().getBounds().x;
				int y = p.y - ((EditControl) edit).getBack().getBounds().y;

				Rectangle bounds = ((EditControl) edit).getFlowchart()
						.getViewport().getBounds();
				Point dest = new Point(0, 0);
				if (x > bounds.width / 2)
					dest.x = x - bounds.width / 2;
				else
					dest.x = 0;

				if (y > bounds.height / 2)
					dest.y = y - bounds.height / 2;
				else
					dest.y = 0;
				// Selects the matching link figure in the newly opened tab so the link is
				// highlighted there.
				for (int k = 0; k < ((EditControl) edit).getLinkFromList()
						.size(); k++) {
					LinkFromFigure linkFFigure = (LinkFromFigure) ((EditControl) edit)
							.getLinkFromList().get(k);
					if (linkFFigure.getLink().equals(link)) {
						linkFFigure.setSelected(true);
						break;
					}
				}
				((EditControl) edit).getFlowchart().getViewport()
						.setViewLocation(dest);
				AppMain.getApp().setEc((EditControl) edit);
			}

		}
	}
}
