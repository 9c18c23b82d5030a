/*
 * Moves the editor to the target component of the single selected link. It first searches the
 * current device connection's open editor tabs for a link figure equal to the selection. On a
 * match it selects that tab and scrolls its viewport so the target component sits near the center.
 * If no open tab shows the link, it opens a tab for the target's parent when that parent is a
 * folder, scrolls the same way and marks the link figure selected. In both paths the chosen editor
 * becomes the application's current edit control.
 */
package com.renlenix.xcpt;

import com.renlenix.draw.ComponentFigure;
import com.renlenix.draw.EditControl;
import com.renlenix.draw.LinkToFigure;
import com.renlenix.model.ComponentProxyModel;

import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.custom.CTabItem;

import sedona.Link;
import sedona.sox.SoxComponent;

public class LinkToAction extends Action{
	public LinkToAction(){
		super();

		setText("To");

		setToolTipText("Go to Component...");
		
		setImageDescriptor(ImageDescriptor.createFromFile(DeployAction.class,
                "icons/arrowRefresh.png"));
		
		setEnabled(false);
	}
	
	@Override
	public void run() {
		// Exactly one selected item is required; otherwise the user sees an error and the action
		// disables itself.
		if(AppMain.getApp().getCurrentSelectedComponentList().size() != 1){
    		MessageDialog.openError(AppMain.getApp().getShell(), "ERROR!", "Cannot decide where to go To!");
    		setEnabled(false);
			return;			
		}
		// The single selection must be a Link; any other type fails this cast with a
		// ClassCastException.
		Link link = (Link)AppMain.getApp().getCurrentSelectedComponentList().get(0);
		
		CTabItem[] items = AppMain.getApp().getEditorTabFolder().getItems();
		boolean found = false;
		int id;
		for(int i=0; i<items.length; i++){
			// This is an identity comparison, so only tabs whose data is the current device
			// connection object are searched.
			if(items[i].getData() == AppMain.getApp().sdc){
				Object edit = items[i].getControl();
				
				if(edit instanceof EditControl){
					for(int j=0; j<((EditControl)edit).getLinkToList().size(); j++){
						LinkToFigure linkToFigure = (LinkToFigure)((EditControl)edit).getLinkToList().get(j);
						// Figures match by Link equality, not identity, so a figure built from an
						// equal link counts as a hit.
						if(linkToFigure.getLink().equals(link)){
							found = true;
							AppMain.getApp().getEditorTabFolder().setSelection(items[i]);
							id = link.toCompId;
							ComponentFigure toComponentFigure = (ComponentFigure)((EditControl)edit).getComponentFigure(id);
							Point p = toComponentFigure.getLocation();
							// The target's position is taken relative to the origin of the
							// background figure's bounds.
							int x = p.x-((EditControl)edit).getBack().getBounds().x;
							int y = p.y-((EditControl)edit).getBack().getBounds().y;
							Rectangle bounds = ((EditControl)edit).getFlowchart().getViewport().getBounds();
							Point dest = new Point(0,0);
							// This centers the target by scrolling it half a viewport from the
							// top-left, clamped at 0. For example, x=500 in a 400-wide viewport
							// gives dest.x=300, while x=150 is not past 200, so dest.x=0.
							if(x > bounds.width/2){
								dest.x = x-bounds.width/2;
							}else
								dest.x = 0;
							if(y > bounds.height/2){
								dest.y = y-bounds.height/2;
							}else
								dest.y = 0;
							
							((EditControl)edit).getFlowchart().getViewport().setViewLocation(dest);
							AppMain.getApp().setEc((EditControl)edit);
							// This ends only this tab's link scan; the outer loop still visits
							// later tabs, so a later matching tab would be the one left selected.
							break;
						}
					}
				}
			}
			
		}
		if(!found){
			// the link is not shown in any open tab: open the target's parent folder
			id = link.toCompId;
			// The target's proxy is looked up by its boxed id to reach its SoxComponent, then cpm
			// is replaced by the parent's proxy, keyed by sc.parentId().
			ComponentProxyModel cpm = (ComponentProxyModel)AppMain.getApp().sdc.getIdTocomProxy().get(new Integer(id));
			SoxComponent sc = (SoxComponent)cpm.getContent();
			cpm = (ComponentProxyModel)AppMain.getApp().sdc.getIdTocomProxy().get(sc.parentId());
			// A tab is opened only for a parent that inherits sys::Folder; otherwise nothing
			// happens and no view moves.
			if(AppMain.isInheritFrom(sc.parent().type,"sys::Folder")){
				CTabItem item = AppMain.getApp().addTabItemInEditor(cpm);
				Object edit = item.getControl();
				id = link.toCompId;
				ComponentFigure toComponentFigure = (ComponentFigure)((EditControl)edit).getComponentFigure(id);
				Point p = toComponentFigure.getLocation();
				int x = p.x-((EditControl)edit).getBack().getBounds().x;
				int y = p.y-((EditControl)edit).getBack().getBounds().y;
				Rectangle bounds = ((EditControl)edit).getFlowchart().getViewport().getBounds();
				Point dest = new Point(0,0);
				if(x > bounds.width/2){
					dest.x = x-bounds.width/2;
				}else
					dest.x = 0;
				if(y > bounds.height/2){
					dest.y = y-bounds.height/2;
				}else
					dest.y = 0;
				
				// In the newly opened tab the matching link figure is also marked selected, which
				// the open-tab path above does not do.
				for(int k=0; k<((EditControl)edit).getLinkToList().size(); k++){
					LinkToFigure linkTFigure = (LinkToFigure)((EditControl)edit).getLinkToList().get(k);
					if(linkTFigure.getLink().equals(link)){
						linkTFigure.setSelected(true);
						break;
					}
				}
				((EditControl)edit).getFlowchart().getViewport().setViewLocation(dest);
				
				AppMain.getApp().setEc((EditControl)edit);
			}
		}
	}
	
}
