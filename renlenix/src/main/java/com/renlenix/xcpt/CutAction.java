/*
 * Menu action on Ctrl+X that cuts the current selection. The work is queued on the SWT display
 * thread. It copies the selected components into the shared copy list and hands that list to the
 * connection's addComponentList. Then it removes each selected component from the device. Finally
 * it walks every edit control of the connection, unlinks each selected path, link-from and link-to
 * figure, and refreshes the property list.
 */
package com.renlenix.xcpt;

import com.renlenix.draw.EditControl;
import com.renlenix.draw.LinkFromFigure;
import com.renlenix.draw.LinkToFigure;
import com.renlenix.draw.PathFigure;
import com.renlenix.model.SedonaDeviceConnection;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;

import sedona.Link;
import sedona.sox.SoxComponent;

/**
 * Cut Action to cut a component or components
 * 
 *
 */
public class CutAction extends Action{
	public CutAction(){
		super();
		this.setText("Cut");
		this.setAccelerator(SWT.CTRL | 'X');
		this.setToolTipText("Cut");
		this.setImageDescriptor(ImageDescriptor.createFromFile(
				CutAction.class, "icons/cut.png"));
	}
	
	public void run() {
		final AppMain app = AppMain.getApp();
		// asyncExec returns at once; the cut runs later on the UI thread, so the caller of run
		// sees no change yet.
		app.getShell().getDisplay().asyncExec(new Runnable(){
			public void run(){
				// Copy actions
				AppMain app = AppMain.getApp();
				List copylist = app.getCopyList();
				copylist.clear();
				ArrayList selectedList = (ArrayList)app.getSdcTocurrentSelectedComponentList().get(app.sdc);
				// The copy has to happen before the selection list is cleared further down,
				// because both steps read the same list from the map.
				copylist.addAll(selectedList);
				
				app.sdc.addComponentList(copylist);
			
				// delete the selected component	
				SedonaDeviceConnection sdc = AppMain.getApp().sdc;
				List  list= (ArrayList)AppMain.getApp().getSdcTocurrentSelectedComponentList().get(sdc);

				// Only SoxComponent entries are removed; other selected items are skipped, and the
				// whole selection list is then cleared.
				for (int i=0; i<list.size(); i++)
					if(list.get(i) instanceof SoxComponent)
						sdc.removeComponent((SoxComponent)list.get(i));
				list.clear();
				// delete the selected conn
				List eclist = (ArrayList)AppMain.getApp().getSdcToEcList().get(sdc);
				for(int i=0; i<eclist.size(); i++){
					EditControl ec = (EditControl)eclist.get(i);
					List pflist = ec.getPathList();
					List linkFromlist = ec.getLinkFromList();
					List linkTolist = ec.getLinkToList();
					// An unlink failure is logged for that link and does not stop the remaining
					// links.
					for(int j=0; j<pflist.size(); j++){
						PathFigure pf = (PathFigure)pflist.get(j);
						if(pf.isSelected()){
							try {
								sdc.getC().unlink(new Link(pf.getFromComId(), pf.getFromSlotId(), pf.getToComId(), pf.getToSlotId()));
								AppMain.logger.info("unlink "+pf.getFromComId()+"."+pf.getFromSlotId()+"->"+pf.getToComId()+"."+pf.getToSlotId());
							} catch (Exception e) {
								e.printStackTrace();
								AppMain.logger.error("unlink "+pf.getFromComId()+"."+pf.getFromSlotId()+"->"+pf.getToComId()+"."+pf.getToSlotId());
							}
						}
					}
					for(int j=0; j<linkFromlist.size(); j++){
						LinkFromFigure linkFrom = (LinkFromFigure)linkFromlist.get(j);
						if(linkFrom.isSelected()){
							try {
								sdc.getC().unlink(linkFrom.getLink());
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
					for(int j=0; j<linkTolist.size(); j++){
						LinkToFigure linkTo = (LinkToFigure)linkTolist.get(j);
						if(linkTo.isSelected()){
							try {
								sdc.getC().unlink(linkTo.getLink());
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
					// Runs once per edit control, after that control's links have been processed.
					AppMain.getApp().updatePropertyList();
				}
			}
		});	
	}
}
