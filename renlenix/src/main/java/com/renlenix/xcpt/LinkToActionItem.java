/*
 * Menu action bound to one fixed Link and labelled with that link's text; it jumps to the link's
 * target component. Its run scans the current connection's open editor tabs for a figure of that
 * link, selects that tab, scrolls the viewport to center the target and makes that editor current.
 * Unlike the selection-driven variant, it opens no tab when none shows the link.
 */
package com.renlenix.xcpt;

import com.renlenix.draw.ComponentFigure;
import com.renlenix.draw.EditControl;
import com.renlenix.draw.LinkToFigure;

import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.custom.CTabItem;

import sedona.Link;

public class LinkToActionItem extends Action{
	/**
	 * This is set once at construction and serves both as the label text and as the match key in
	 * run.
	 */
	private Link link;
	public LinkToActionItem(Link link){
		super();
		
		this.link = link;
		setText(link.toString());

		setToolTipText("Go to Component...");
		
		setImageDescriptor(ImageDescriptor.createFromFile(DeployAction.class,
                "icons/arrowRefresh.png"));
		
		setEnabled(false);
	}

	@Override
	public void run() {
		CTabItem[] items = AppMain.getApp().getEditorTabFolder().getItems();
		int id;
		for(int i=0; i<items.length; i++){
			if(items[i].getData() == AppMain.getApp().sdc){
				Object edit = items[i].getControl();
				
				if(edit instanceof EditControl){
					for(int j=0; j<((EditControl)edit).getLinkToList().size(); j++){
						LinkToFigure linkToFigure = (LinkToFigure)((EditControl)edit).getLinkToList().get(j);
						if(linkToFigure.getLink().equals(link)){
							AppMain.getApp().getEditorTabFolder().setSelection(items[i]);
							id = link.toCompId;
							ComponentFigure toComponentFigure = (ComponentFigure)((EditControl)edit).getComponentFigure(id);
							Point p = toComponentFigure.getLocation();
							int x = p.x-((EditControl)edit).getBack().getBounds().x;
							int y = p.y-((EditControl)edit).getBack().getBounds().y;
							Rectangle bounds = ((EditControl)edit).getFlowchart().getViewport().getBounds();
							Point dest = new Point(0,0);
							// This is the same centering as elsewhere: y=90 in a 300-high viewport
							// is not past 150, so dest.y stays 0.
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
							// This leaves only the inner loop; the remaining tabs are still
							// checked.
							break;
						}
					}
				}
			}
			
		}
	}
}
