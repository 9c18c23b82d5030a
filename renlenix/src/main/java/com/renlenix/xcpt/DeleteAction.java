/*
 * Deletes the current device's selection on the UI thread. Each selected component is removed from
 * the device connection. Each link touching it is gathered, with any selected links, into one list
 * for a single undoable DeleteComponentCommand. After the selection is cleared, each edit control
 * of that device is scanned, and each selected path, link-from or link-to figure is unlinked
 * through the sox client; a failure is printed and the loop goes on.
 */
package com.renlenix.xcpt;

import com.renlenix.draw.EditControl;
import com.renlenix.draw.LinkFromFigure;
import com.renlenix.draw.LinkToFigure;
import com.renlenix.draw.PathFigure;
import com.renlenix.model.SedonaDeviceConnection;
import com.renlenix.undo.DeleteComponentCommand;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.resource.ImageDescriptor;

import sedona.Link;
import sedona.sox.SoxComponent;

/**
 * This class implements the action for delete component(s) and link(s)
 * 
 */
public class DeleteAction extends Action {
	public DeleteAction() {
		setText("Delete");
		setToolTipText("Delete");
		setImageDescriptor(ImageDescriptor.createFromFile(DeleteAction.class,
				"icons/delete.png"));
	}

	/**
	 * delete the selected component(s) and link(s)
	 */
	public void run() {
		// Runs later on the display thread, so the selection is read when the runnable executes,
		// not when the action fires.
		AppMain.getApp().getShell().getDisplay().asyncExec(new Runnable() {

			public void run() {

				SedonaDeviceConnection sdc = AppMain.getApp().sdc;
				List list = (ArrayList) AppMain.getApp()
						.getSdcTocurrentSelectedComponentList().get(sdc);
				List deleted = new ArrayList();
				// Copied before the list is cleared below, so the undo command keeps the deleted
				// items.
				deleted.addAll(list);

				int rootId = AppMain.getApp().ec.getRootId();
				SoxComponent parent = sdc.getComponentFromId(rootId);

				for (int i = 0; i < list.size(); i++) {
					if (list.get(i) instanceof SoxComponent) {
						// A deleted component must not stay marked as the pending source of a new
						// connection.
						if (AppMain.getApp().getLinkMarkComponent() == list
								.get(i)) {
							AppMain.getApp().setLinkMarkComponent(null);
						}
						Link[] links = ((SoxComponent) (list.get(i))).links();
						if (links != null) {
							for (int j = 0; j < links.length; j++) {
								int k = 0;
								// Linear search for an equal Link already in deleted; k equal to
								// the size means none matched. Example: with A and B both selected
								// and linked, the link read from A is added, and when B is
								// processed the same link matches and is skipped.
								for (; (k < deleted.size())
										&& (!(deleted.get(k) instanceof Link) || (!((Link) deleted
												.get(k)).equals(links[j])));) {
									k++;
								}
								if (k == deleted.size())
									deleted.add(new Link(links[j].fromCompId,
											links[j].fromSlotId,
											links[j].toCompId,
											links[j].toSlotId));
							}
						}
						// The component's links are read before this removal so the undo list
						// holds them.
						sdc.removeComponent((SoxComponent) (list.get(i)));
					}
				}

				// add the delete undo/redo
				DeleteComponentCommand dcc = new DeleteComponentCommand(deleted,
						parent, sdc);
				sdc.addCommandToUndoFramework(dcc);
				// Clears the device's shared selection list itself, not a copy.
				list.clear();

				List eclist = (ArrayList) AppMain.getApp().getSdcToEcList()
						.get(sdc);
				for (int i = 0; i < eclist.size(); i++) {
					EditControl ec = (EditControl) eclist.get(i);
					List pflist = ec.getPathList();
					List linkFromlist = ec.getLinkFromList();
					List linkTolist = ec.getLinkToList();

					for (int j = 0; j < pflist.size(); j++) {
						PathFigure pf = (PathFigure) pflist.get(j);
						if (pf.isSelected() == true) {
							try {
								sdc.getC().unlink(
										new Link(pf.getFromComId(), pf
												.getFromSlotId(), pf
												.getToComId(), pf.getToSlotId()));
								AppMain.logger.info("unlink "
										+ pf.getFromComId() + "."
										+ pf.getFromSlotId() + "->"
										+ pf.getToComId() + "."
										+ pf.getToSlotId());
							} catch (Exception e) {
								e.printStackTrace();
								AppMain.logger.error("unlink "
										+ pf.getFromComId() + "."
										+ pf.getFromSlotId() + "->"
										+ pf.getToComId() + "."
										+ pf.getToSlotId());
							}
						}
					}

					for (int j = 0; j < linkFromlist.size(); j++) {
						LinkFromFigure linkFrom = (LinkFromFigure) linkFromlist
								.get(j);
						if (linkFrom.isSelected() == true) {
							try {
								sdc.getC().unlink(linkFrom.getLink());
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}

					for (int j = 0; j < linkTolist.size(); j++) {
						LinkToFigure linkTo = (LinkToFigure) linkTolist.get(j);
						if (linkTo.isSelected() == true) {
							try {
								sdc.getC().unlink(linkTo.getLink());
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
					// Called once per edit control of the device, after its figures are unlinked.
					AppMain.getApp().updatePropertyList();

				}

			}

		});
	}
}
