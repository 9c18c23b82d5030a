/*
 * Turns mouse gestures on the editor's draw2d figures into edits of a Sedona device. Clicking
 * selects components, links and link stubs, dragging a component moves it, dragging from a slot
 * draws a new link, and dragging on the background selects with a rubber band. Each gesture spans
 * three calls in order: mousePressed records the figure that was hit in fields such as f, bf or
 * startFigure, mouseDragged turns that into a ghost rectangle, a rubber line or a selection
 * rectangle, and mouseReleased commits the result and resets every flag. Commits write a
 * component's meta slot or create a link through the device's SoxClient and push an undo command.
 * Selection lives in the application's two shared lists, one of model objects (components and
 * links) and one of component figures, and the handlers keep them in step.
 */
package com.renlenix.draw;

import com.renlenix.data.SedonaToolConstants;
import com.renlenix.model.ComponentProxyModel;
import com.renlenix.model.SedonaDeviceConnection;
import com.renlenix.undo.AddLinkCommand;
import com.renlenix.undo.Command;
import com.renlenix.undo.HybridCommand;
import com.renlenix.undo.MoveComponentCommand;
import com.renlenix.xcpt.AppMain;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.draw2d.ConnectionAnchor;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.MouseEvent;
import org.eclipse.draw2d.MouseListener;
import org.eclipse.draw2d.MouseMotionListener;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.MouseWheelListener;
import org.eclipse.swt.widgets.Display;

import sedona.Bool;
import sedona.Int;
import sedona.Link;
import sedona.Slot;
import sedona.sox.SoxClient;
import sedona.sox.SoxComponent;

/**
 * One instance is attached to each figure passed to the constructor. Its instance fields hold the
 * state of the gesture in progress on that figure, while the static fields are shared by every
 * instance.
 */
public class Dnd extends MouseMotionListener.Stub implements MouseListener, MouseWheelListener {
		
		/**
		 * Location of the press, replaced by each drag point so mouseDragged moves figures only by
		 * the step since the previous event. It is null once the button is released, which makes a
		 * later single-component drag do nothing.
		 */
		private Point start;
		
		/**
		 * Anchors of the link being drawn, shared by every instance. endAnchor is taken from the
		 * slot under the release point, and both are cleared when the gesture ends.
		 */
		static ConnectionAnchor startAnchor ;
		static ConnectionAnchor endAnchor;
		
		/**
		 * The PropertyFigure that a left press landed on, kept so a following drag can start a
		 * link from it. It is static, so every instance shares it, and it is reset to null on
		 * release.
		 */
		static Object startFigure;
		
		/**
		 * Component figure hit by the press, or the parent of a right-clicked slot. While it is
		 * set, drags move its ghost rectangle instead of drawing a line or a selection.
		 */
		private ComponentFigure f;
		/**
		 * Registers this object for both press/release events and motion events on the figure.
		 */
		public Dnd(IFigure figure){
			figure.addMouseMotionListener(this);
			figure.addMouseListener(this);
		}
		/**
		 * True from the first drag off a slot until release, while a rubber line follows the
		 * pointer.
		 */
		public boolean isDrawLine = false;
		/**
		 * Becomes true only after at least one drag step has moved a ghost rectangle, so a click
		 * without motion writes no position.
		 */
		public boolean isDragging = false;
		/**
		 * True once a background drag has added the rubber-band selection rectangle.
		 */
		public boolean isSelecting=false;
		/**
		 * Background figure that was pressed on. A drag while it is set starts a rubber-band
		 * selection, and the release repaints its parent.
		 */
		private BackgroudFigure bf;
		/**
		 * Armed by a plain press on one of several selected components, so drags move every
		 * selected component together.
		 */
		public boolean isMultiDragging =false;
		/**
		 * Finishes the gesture that mousePressed and mouseDragged started, taking the first case
		 * that applies: a group move (or a background release if nothing moved), a link drop, a
		 * single-component move, then a rubber-band selection. Whatever branch runs, the tail
		 * clears the selection figure and every gesture field, so no state carries over into the
		 * next press. A null event stores (0,0) as the click position.
		 */
		public void mouseReleased(MouseEvent e) {
			if(e==null){
				lastClickPos = new Point(0,0);
			}else{
				lastClickPos = e.getLocation();
				if(lastClickPos==null)
					lastClickPos = new Point(0,0);
			}
			// Clearing start stops any late drag event from moving a component after the release.
			start=null;
			AppMain.getApp().ec.removeLineFigure();
			// Grid step in pixels at the current zoom, truncated to int. Stored positions are
			// counts of this step.
			int lineInterval =(int)(SedonaToolConstants.lineInterval*AppMain.getApp().ec.getZoomRate());
			if(isMultiDragging){
				// New positions are written only when the press was followed by at least one drag.
				// A press and release without motion moves nothing.
				if(isDragging) {
				// All moves of the group go into one HybridCommand, so a single undo restores
				// every component.
				HybridCommand hybridCMD =new HybridCommand();
				List<Command> cmdList =new ArrayList<Command>();
				for(int m =0;m<AppMain.getApp().getCurrentSelectedComponentList().size();m++){
					if(AppMain.getApp().getCurrentSelectedComponentList().get(m) instanceof SoxComponent){
						SoxComponent com1 = (SoxComponent)AppMain.getApp().getCurrentSelectedComponentList().get(m);
						// The ghost rectangle for this component was created in mouseDragged, and
						// its bounds hold the new position.
						com.renlenix.draw.ComponentFigure componentFigure = ((ComponentFigure)AppMain.getApp().ec.getComponentFigure(com1.id()));
						for(int i=0;i<com1.type.slots.length;i++){
								
							sedona.Slot slot = com1.type.slots[i];
							// The position is stored in the slot named meta. The loop stops at the
							// first such slot, and a component without one is skipped.
							if(slot.name.equals("meta")){
					
								Rectangle rec=AppMain.getApp().ec.getBack().getBounds();
								int x=0, y=0;
								int meta=0;
								// Offset of the ghost from the background's origin, in pixels.
								x = componentFigure.getRd().getBounds().x-rec.x;
								y =componentFigure.getRd().getBounds().y-rec.y;
								// The ghost is removed and forgotten before the write, so the next
								// drag creates a fresh one from the component's bounds.
								AppMain.getApp().ec.getBack().remove(componentFigure.getRd());
								componentFigure.setRd(null);
								// Negative offsets clamp to 0, and offsets beyond 255 grid steps
								// clamp to exactly 255 steps, because each coordinate has to fit
								// in one byte of meta.
								if(x<0)x=0;
								if(y<0)y=0;
								if(x/lineInterval>255)x=255*lineInterval;
								if(y/lineInterval>255)y=255*lineInterval;
								int oldMeta = com1.getInt(slot);
								// The x grid count goes into the top byte and the y count into the
								// next byte. The old low byte is kept, while bits 8 to 15 become
								// zero. Example: lineInterval 10, x 125, y 40 and an old low byte
								// of 7 give 125/10=12 and 40/10=4, so meta = (12<<24)+(4<<16)+7 =
								// 0x0C040007.
								meta=((x/lineInterval)<<24) + ((y/lineInterval)<<16) + ((com1.getInt(slot))&0xff);
								int x2=meta>>24, y2 = (meta&0x00FFFFFF)>>16;
								try
								{
									// Writes the slot through the device's SoxClient, marks the
									// connection dirty and refreshes the device view. The undo
									// entry records the old and new meta and is added only if
									// nothing above it threw.
									AppMain.getApp().sdc.getC().write(com1, slot, Int.make(meta));	
									AppMain.getApp().sdc.setDirty(true);
									AppMain.getApp().updateSedonaDevice(AppMain.getApp().sdc);
									cmdList.add(new MoveComponentCommand(com1,AppMain.getApp().sdc,oldMeta,meta));
									AppMain.logger.info(com1.name()+":"+slot.name+" position changed");
								}
								catch(Exception e1)
								{
									// A failed write is only logged. The other components of the
									// group still go through their own writes.
									e1.printStackTrace();
									AppMain.logger.error(com1.name()+":"+slot.name+" position changed failed");	
								}		
								// The moving flag is cleared whether or not the write succeeded.
								componentFigure.setMoving(false);
								break;
							}
							
						}
					}
				}
				hybridCMD.setCommandList(cmdList);
				// The group command is registered with the connection's undo framework once, after
				// every selected component has been handled.
				AppMain.getApp().sdc.addCommandToUndoFramework(hybridCMD);
			}else if(e.getSource() instanceof com.renlenix.draw.BackgroudFigure){
				EditControl ec =((BackgroudFigure)e.getSource()).getContainer();
				List pflist = ec.getPathList();
				List linkFromlist = ec.getLinkFromList();
				List linkTolist = ec.getLinkToList();
				int i=0;
				// Deselected paths go back to the standard connection colour.
				for(;i<pflist.size();i++){
					if(((PathFigure)pflist.get(i)).isSelected()){
						((PathFigure)pflist.get(i)).setSelected(false);
						((PathFigure)pflist.get(i)).setForegroundColor(UIConfiguration.standardConnectionColor);
					}
				}
				for(i=0;i<linkFromlist.size();i++){
					if(((LinkFromFigure)linkFromlist.get(i)).isSelected()){
						((LinkFromFigure)linkFromlist.get(i)).setSelected(false);
						((LinkFromFigure)linkFromlist.get(i)).repaint();
					}
				}
				for(i=0;i<linkTolist.size();i++){
					if(((LinkToFigure)linkTolist.get(i)).isSelected()){
						((LinkToFigure)linkTolist.get(i)).setSelected(false);
						((LinkToFigure)linkTolist.get(i)).repaint();
					}
				}
				// Both shared selection lists are emptied after the figures are unmarked, and the
				// property view is refreshed between the two clears.
				AppMain.getApp().getCurrentSelectedComponentList().clear();
				AppMain.getApp().updatePropertyList();
				Iterator ir = AppMain.getApp().getCurrentSelectedComponentFigureList().iterator();
				while(ir.hasNext()){
					ComponentFigure tmp =(ComponentFigure)ir.next();
					tmp.setSelected(false);
				}
				AppMain.getApp().getCurrentSelectedComponentFigureList().clear();
				
				// bf is set only so its parent can be repainted here; the shared tail resets it to
				// null.
				bf=(BackgroudFigure)e.getSource();
				((BackgroudFigure)e.getSource()).getParent().repaint();
				
			}
			}else if(isDrawLine){
				// Link drop: finds the component under the release point among the background's
				// children, then the slot figure inside it, and tries to link startFigure's slot
				// to that slot.
				List childList = AppMain.getApp().ec.getBack().getChildren();
				// A null event abandons the line and returns before any link is made.
				if(e==null){
					isDrawLine=false;
					f=null;
					startAnchor=null;
					endAnchor=null;
					AppMain.getApp().ec.removeLineFigure();
					return;
				}
				for(int i=0;i<childList.size();i++){
					if(childList.get(i) instanceof ComponentFigure){
						ComponentFigure child = (ComponentFigure)childList.get(i);
						// Only the first component that contains the point is examined. The break
						// after the slot loop ends the search whether or not a slot matched.
						if(child.getBounds().contains(e.getLocation())){
							List propertyList = child.getChildren();
							for(int j=0;j<propertyList.size();j++){
								if(propertyList.get(j) instanceof PropertyFigure
										&&((PropertyFigure)propertyList.get(j)).getBounds().contains(e.getLocation())){
									PropertyFigure pf = (PropertyFigure)propertyList.get(j);
									endAnchor = pf.getTargetConnectionAnchorAt(e.getLocation());
									// Without a source slot there is nothing to link, so the
									// release returns at once.
									if(startFigure==null) return;
									// dropping back on the source slot cancels the link
									if(startFigure==pf){
										isDrawLine=false;
										f=null;
										startAnchor=null;
										endAnchor=null;
										AppMain.getApp().ec.removeLineFigure();
										return;
									}
									// Slot types must match exactly, or both must be one of
									// sys::byte, sys::short and sys::int. Example: a sys::short
									// source can feed a sys::int target, but a sys::bool source
									// cannot feed a sys::int target. Any other pair is skipped
									// without a message.
									if(((PropertyFigure)startFigure).getType().equals(pf.getType())
											||(((PropertyFigure)startFigure).getType().equals("sys::byte")
											||((PropertyFigure)startFigure).getType().equals("sys::short")
											||((PropertyFigure)startFigure).getType().equals("sys::int"))
											&&(pf.getType().equals("sys::byte")
											||pf.getType().equals("sys::short")
											||pf.getType().equals("sys::int"))){
										SoxClient c = AppMain.getApp().sdc.getC();
										ComponentFigure startCom = (ComponentFigure)((PropertyFigure)startFigure).getParent();
										ComponentFigure endCom = (ComponentFigure)pf.getParent();
										// Slots are resolved by name on the device-side
										// components, which are found through the figures' ids.
										SoxComponent sc = AppMain.getApp().sdc.getComponentFromId(endCom.getId());
										Slot endSlot = sc.slot(pf.getProperty());
										// A target slot whose readonly facet is Bool.TRUE cannot
										// receive a link. The break leaves the slot loop without
										// linking.
										if(endSlot!=null&&endSlot.facets.get("readonly")!=null
												&&endSlot.facets.get("readonly").equals(Bool.TRUE)){
											break;
										}
										SoxComponent stCom = AppMain.getApp().sdc.getComponentFromId(startCom.getId());
										Slot startSlot = stCom.slot(((PropertyFigure)startFigure).getProperty());
										// A source slot that exists, is not readonly and has its
										// config facet set to Bool.TRUE is refused as a link
										// source. Readonly config slots and slots without config
										// pass.
										if((startSlot==null||startSlot.facets.get("readonly")==null
												||!startSlot.facets.get("readonly").equals(Bool.TRUE))&&startSlot!=null
												&&startSlot.facets.get("config")!=null
												&&startSlot.facets.get("config").equals(Bool.TRUE)){
											break;
										}
										try{
											// Link ids are given in the order from-component,
											// from-slot, to-component, to-slot. The undo command
											// gets the same four values and is registered only
											// after the device accepted the link.
											c.link(new Link(startCom.getId(),((PropertyFigure)startFigure).getId(),endCom.getId(),pf.getId()));
											AppMain.getApp().sdc.addCommandToUndoFramework(new AddLinkCommand(startCom.getId(),
													((PropertyFigure)startFigure).getId(),endCom.getId(),pf.getId(),AppMain.getApp().sdc));
											AppMain.logger.info(startCom.getId()+": "+((PropertyFigure)startFigure).getId()+"->"+endCom.getId()+": "+pf.getId()+" link is created");
										}catch(Exception e1){
											AppMain.logger.error(startCom.getId()+": "+((PropertyFigure)startFigure).getId()+"->"+endCom.getId()+": "+pf.getId()+" link failed");
											e1.printStackTrace();
											// The error dialog is opened through syncExec on the
											// shell's display, with the cursor reset to the arrow
											// first.
											AppMain.getApp().getShell().getDisplay().syncExec(new Runnable(){
												public void run(){
													AppMain.getApp().getShell().setCursor(Display.getDefault().getSystemCursor(SWT.CURSOR_ARROW));
													MessageDialog.openError(AppMain.getApp().getShell(), "ERROR", "target slot has already be linked or slot type is inconsistent!");
												}
											});
										}
									}
									// Once a slot was hit, line drawing ends here whatever the
									// type and facet checks decided, unless a break above skipped
									// it.
									isDrawLine=false;
									startAnchor=null;
									endAnchor=null;
									AppMain.getApp().ec.removeLineFigure();
									break;
								}
							}
							break;
						}
					}
				}
				// Removes the rubber line even when the release missed every slot.
				AppMain.getApp().ec.removeLineFigure();
			}else if(f!=null&&isDragging){
				// The device component is looked up from the figure's id through the connection's
				// id-to-proxy map.
				SoxComponent com1 = (SoxComponent)((ComponentProxyModel)AppMain.getApp().sdc.getIdTocomProxy().get(new Integer(f.getId()))).getContent();
				for(int i=0;i<com1.type.slots.length;i++){
					Slot slot = com1.type.slots[i];
					if(slot.name.equals("meta")){
						Rectangle rec=AppMain.getApp().ec.getBack().getBounds();
						int x=0, y=0;
						int meta=0;
						x = f.getRd().getBounds().x-rec.x;
						y = f.getRd().getBounds().y-rec.y;
						AppMain.getApp().ec.getBack().remove(f.getRd());
						f.setRd(null);
						if(x<0)x=0;
						if(y<0)y=0;
						if(x/lineInterval>255)x=255*lineInterval;
						if(y/lineInterval>255)y=255*lineInterval;
						int oldMeta = com1.getInt(slot);
						// Because lineInterval scales with zoom, meta stores grid steps that do
						// not depend on zoom. If the base interval were 20, then at zoom 0.5 a
						// ghost 100 pixels to the right gives 100/10 = 10 steps, the same 10 steps
						// that 200 pixels give at zoom 1.
						meta=((x/lineInterval)<<24) + ((y/lineInterval)<<16) + ((com1.getInt(slot))&0xff);
						int x2=meta>>24, y2 = (meta&0x00FFFFFF)>>16;
						try
						{
							AppMain.getApp().sdc.getC().write(com1, slot, Int.make(meta));
							AppMain.getApp().sdc.setDirty(true);
							AppMain.getApp().updateSedonaDevice(AppMain.getApp().sdc);
							AppMain.getApp().sdc.addCommandToUndoFramework(new MoveComponentCommand(com1,AppMain.getApp().sdc,oldMeta,meta));
							AppMain.logger.info(com1.name()+":"+slot.name+" position changed");
						}
						catch(Exception e1)
						{
							e1.printStackTrace();
							AppMain.logger.error(com1.name()+":"+slot.name+" position changed failed");
						}
						f.setMoving(false);
						break;
					}
				}
			}else if(isSelecting){
				// Rubber-band selection: turns the selection figure's start and end into a
				// rectangle with non-negative width and height, whichever corner the drag began
				// from. Example: start (50,80) and end (20,30) take the third branch and give x
				// 20, y 30, width 30, height 50.
				Rectangle selectionRec = new Rectangle();
				if(AppMain.getApp().ec.getSelection().getStart().x<=AppMain.getApp().ec.getSelection().getEnd().x){
					if(AppMain.getApp().ec.getSelection().getStart().y<=AppMain.getApp().ec.getSelection().getEnd().y){
						selectionRec.setBounds(new Rectangle(AppMain.getApp().ec.getSelection().getStart().x,
								AppMain.getApp().ec.getSelection().getStart().y,
								AppMain.getApp().ec.getSelection().getEnd().x-AppMain.getApp().ec.getSelection().getStart().x,
								AppMain.getApp().ec.getSelection().getEnd().y-AppMain.getApp().ec.getSelection().getStart().y));
					}else{
						selectionRec.setBounds(new Rectangle(AppMain.getApp().ec.getSelection().getStart().x,
								AppMain.getApp().ec.getSelection().getEnd().y,
								AppMain.getApp().ec.getSelection().getEnd().x-AppMain.getApp().ec.getSelection().getStart().x,
								AppMain.getApp().ec.getSelection().getStart().y-AppMain.getApp().ec.getSelection().getEnd().y));
					}
				}else if(AppMain.getApp().ec.getSelection().getStart().y>AppMain.getApp().ec.getSelection().getEnd().y){
					selectionRec.setBounds(new Rectangle(AppMain.getApp().ec.getSelection().getEnd().x,
							AppMain.getApp().ec.getSelection().getEnd().y,
							AppMain.getApp().ec.getSelection().getStart().x-AppMain.getApp().ec.getSelection().getEnd().x,
							AppMain.getApp().ec.getSelection().getStart().y-AppMain.getApp().ec.getSelection().getEnd().y));
				}else{
					selectionRec.setBounds(new Rectangle(AppMain.getApp().ec.getSelection().getEnd().x,
							AppMain.getApp().ec.getSelection().getStart().y,
							AppMain.getApp().ec.getSelection().getStart().x-AppMain.getApp().ec.getSelection().getEnd().x,
							AppMain.getApp().ec.getSelection().getEnd().y-AppMain.getApp().ec.getSelection().getStart().y));
				}
				// Items are appended to the shared lists, which the background press already
				// emptied through clearFigures.
				List childList = AppMain.getApp().ec.getBack().getChildren();
				for(int i=0;i<childList.size();i++){
					if(childList.get(i) instanceof ComponentFigure){
						ComponentFigure cf = (ComponentFigure)childList.get(i);
						// Components are taken when their bounds merely intersect the rectangle;
						// they need not lie fully inside.
						boolean selected = cf.getBounds().intersects(selectionRec);
						if(selected){
							ComponentProxyModel cpm = (ComponentProxyModel)AppMain.getApp().sdc.getIdTocomProxy().get(new Integer(cf.getId()));
							AppMain.getApp().getCurrentSelectedComponentList().add(cpm.getContent());
							AppMain.getApp().getCurrentSelectedComponentFigureList().add(cf);
							cf.setSelected(true);
						}
					}
					if(childList.get(i) instanceof PathFigure){
						PathFigure pf = (PathFigure)childList.get(i);
						// A connection counts when either end point lies in the rectangle. One
						// with a missing anchor is skipped.
						Point startP = pf.getSourceAnchor()!=null?pf.getSourceAnchor().getLocation(null):null;
						Point endP = pf.getTargetAnchor()!=null?pf.getTargetAnchor().getLocation(null):null;
						if(startP==null||endP==null) continue;
						if(selectionRec.contains(startP)||selectionRec.contains(endP)){
							pf.setForegroundColor(UIConfiguration.highlightedConnectionColor);
							pf.setSelected(true);
							int fromComId = pf.getFromComId();
							int fromSlotId = pf.getFromSlotId();
							int toComId = pf.getToComId();
							int toSlotId = pf.getToSlotId();
							// The model Link is found among the source component's links by
							// matching all four ids, and only the first match is added.
							SoxComponent com1 = (SoxComponent)((ComponentProxyModel)AppMain.getApp().sdc.getIdTocomProxy().get(new Integer(fromComId))).getContent();
							Link[] links = com1.links();
							for(int j=0;j<links.length;j++){
								if(links[j].fromCompId==fromComId
										&&links[j].fromSlotId==fromSlotId
										&&links[j].toCompId==toComId
										&&links[j].toSlotId==toSlotId){
									AppMain.getApp().getCurrentSelectedComponentList().add(links[j]);
									break;
								}
							}
						}
					}
					if(childList.get(i) instanceof LinkFromFigure){
						LinkFromFigure pf = (LinkFromFigure)childList.get(i);
						boolean selected = pf.getBounds().intersects(selectionRec);
						if(selected){
							// Link stubs are marked through setSelected2 and add their own Link
							// object.
							pf.setSelected2(true);
							pf.repaint();
							AppMain.getApp().getCurrentSelectedComponentList().add(pf.getLink());
						}
					}
					if(childList.get(i) instanceof LinkToFigure){
						LinkToFigure pf = (LinkToFigure)childList.get(i);
						boolean selected = pf.getBounds().intersects(selectionRec);
						if(selected){
							pf.setSelected2(true);
							pf.repaint();
							AppMain.getApp().getCurrentSelectedComponentList().add(pf.getLink());
						}
					}
				}
				// bf was set by the background press, and repainting its parent shows the new
				// selection marks.
				AppMain.getApp().updatePropertyList();
				bf.getParent().repaint();
			}
			// Shared reset after every branch: drops the selection figure and all gesture state,
			// including the static anchors and startFigure.
			AppMain.getApp().ec.removeSelectionFigure();
			isDragging=false;
			f=null;
			isDrawLine=false;
			startAnchor=null;
			endAnchor=null;
			startFigure=null;
			bf=null;
			isSelecting=false;
			isMultiDragging=false;
		}
		public void mouseClicked(MouseEvent e) {
		}
		/**
		 * Double-clicking a component whose type inherits from sys::Folder opens that component in
		 * an editor tab. Other components and other figures are ignored.
		 */
		public void mouseDoubleClicked(MouseEvent e) {
			if(e.getSource() instanceof ComponentFigure){
				SedonaDeviceConnection s = AppMain.getApp().sdc;
				int id=((ComponentFigure) e.getSource()).getId();
				ComponentProxyModel cpm = (ComponentProxyModel)s.getIdTocomProxy().get(new Integer(id));
				SoxComponent sc =(SoxComponent)cpm.getContent();
				if(AppMain.isInheritFrom(sc.type, "sys::Folder"))AppMain.getApp().addTabItemInEditor(cpm);
			}
	
		}
		/**
		 * Clears the selection marks in all editor tabs bound to the current device connection:
		 * paths go back to the standard colour, and link stubs are unselected and repainted. It
		 * then unmarks each selected component figure and empties both shared selection lists.
		 * Component figures are not repainted here, so callers repaint afterwards.
		 */
		public void clearFigures(){
			CTabItem[] tabItems = AppMain.getApp().getEditorTabFolder().getItems(); 
			for(int m=0;m<tabItems.length;m++){
				// Tabs are matched by identity of their data with the current connection, so tabs
				// of other devices keep their selection.
				if( tabItems[m].getData()==AppMain.getApp().sdc){
					Object edit=tabItems[m].getControl();
					if(edit instanceof EditControl){
						List pflist = ((EditControl)edit).getPathList();
						List linkFromlist = ((EditControl)edit).getLinkFromList();
						List linkTolist = ((EditControl)edit).getLinkToList();
						int i=0;
						for(;i<pflist.size();i++){
							if(((PathFigure)pflist.get(i)).isSelected()){
								((PathFigure)pflist.get(i)).setSelected(false);
								((PathFigure)pflist.get(i)).setForegroundColor(UIConfiguration.standardConnectionColor);
							}
						}
						for(i=0;i<linkFromlist.size();i++){
							if(((LinkFromFigure)linkFromlist.get(i)).isSelected()){
								((LinkFromFigure)linkFromlist.get(i)).setSelected(false);
								((LinkFromFigure)linkFromlist.get(i)).repaint();
							}
						}
						for(i=0;i<linkTolist.size();i++){
							if(((LinkToFigure)linkTolist.get(i)).isSelected()){
								((LinkToFigure)linkTolist.get(i)).setSelected(false);
								((LinkToFigure)linkTolist.get(i)).repaint();
							}
						}
					}
				}
			}
			Iterator ir = AppMain.getApp().getCurrentSelectedComponentFigureList().iterator();
			while(ir.hasNext()){
				ComponentFigure tmp =(ComponentFigure)ir.next();
				tmp.setSelected(false);
			}
			AppMain.getApp().getCurrentSelectedComponentFigureList().clear();
			AppMain.getApp().getCurrentSelectedComponentList().clear();
		}
		/**
		 * Starts a gesture and updates the selection according to the figure hit. Ctrl (the
		 * SWT.CTRL bit of the event state) adds to or toggles the selection instead of replacing
		 * it. A left press on a slot only records it for a link drag. A press on the background
		 * arms rubber-band selection, and a press on an already selected component while several
		 * are selected arms a group move.
		 */
		public void mousePressed(MouseEvent e) {
			// Right button: first finds the editor that owns the hit figure, defaulting to the
			// application's current editor, then clears the selection marks in every other tab of
			// the same device.
			if(e.button == 3){
				EditControl ec =AppMain.getApp().ec;
				if(e.getSource() instanceof PathFigure){
					ec =((PathFigure)e.getSource()).getContainer();
				}else if(e.getSource() instanceof BackgroudFigure){
					ec =((BackgroudFigure)e.getSource()).getContainer();
				}else if(e.getSource() instanceof LinkFromFigure){
					ec =((LinkFromFigure)e.getSource()).getContainer();
				}else if(e.getSource() instanceof LinkToFigure){
					ec =((LinkToFigure)e.getSource()).getContainer();
				}
				CTabItem[] tabItems = AppMain.getApp().getEditorTabFolder().getItems(); 
				List lastPathList;
				List lastFromLinkList;
				List lastToLinkList;
				int m = 0;
				for(;m<tabItems.length;m++){
					if( tabItems[m].getData()==AppMain.getApp().sdc){
						Object edit=tabItems[m].getControl();
						if(edit instanceof EditControl){
							if(!edit.equals(ec)){
								lastPathList = ((EditControl)edit).getPathList();
								lastFromLinkList = ((EditControl)edit).getLinkFromList();
								lastToLinkList = ((EditControl)edit).getLinkToList();
								List children =((EditControl)edit).getBack().getChildren();
								for(int n=0;n<children.size();n++){
									if(children.get(n) instanceof ComponentFigure){
										ComponentFigure tmpComp = (ComponentFigure)children.get(n);
										if(tmpComp.isSelected())
											tmpComp.setSelected(false);
									}
								}
								if(lastPathList!=null)
								for(int i=0;i<lastPathList.size();i++){
									if(((PathFigure)lastPathList.get(i)).isSelected()){
										((PathFigure)lastPathList.get(i)).setSelected(false);
										((PathFigure)lastPathList.get(i)).setForegroundColor(UIConfiguration.standardConnectionColor);
									}
								}
								for(int i=0;i<lastFromLinkList.size();i++){
									if(((LinkFromFigure)lastFromLinkList.get(i)).isSelected()){
										((LinkFromFigure)lastFromLinkList.get(i)).setSelected(false);
										((LinkFromFigure)lastFromLinkList.get(i)).repaint();
									}
								}
								for(int i=0;i<lastToLinkList.size();i++){
									if(((LinkToFigure)lastToLinkList.get(i)).isSelected()){
										((LinkToFigure)lastToLinkList.get(i)).setSelected(false);
										((LinkToFigure)lastToLinkList.get(i)).repaint();
									}
								}
							}
						}
						
					}
					
				}				
				
			}
			// Both link actions start disabled and the selected stub figures are forgotten. The
			// LinkFrom and LinkTo branches below each re-enable one action.
			AppMain.getApp().getLinkToAction().setEnabled(false);
			AppMain.getApp().getLinkComeAction().setEnabled(false);
			
			AppMain.getApp().setSelectedLinkFromComponentFigure(null);
			AppMain.getApp().setSelectedLinkToComponentFigure(null);
			// Press point, from which mouseDragged measures movement.
			start=e.getLocation();
			// ctlState is either 0 or SWT.CTRL, since the mask keeps only that bit.
			int ctlState = e.getState()&SWT.CTRL;
			// With ctrl held the group-move check is skipped, so a ctrl-press on a component falls
			// through to toggling it.
			if(ctlState !=0);//0x40000 for ctrl
			else if(e.getSource() instanceof ComponentFigure){
			int i=0;
			boolean flag =false;
				// Searches the selected figure list for the pressed figure by identity.
				for(i =0; i<AppMain.getApp().getCurrentSelectedComponentFigureList().size(); i++ ){
					if(AppMain.getApp().getCurrentSelectedComponentFigureList().get(i) instanceof ComponentFigure){
						if(e.getSource()==AppMain.getApp().getCurrentSelectedComponentFigureList().get(i)){
							flag =true;
							break;
						}
					}
				}
				if(flag)
				{
					// Only SoxComponent entries count; selected links do not. Example: with two
					// components and one link selected the count is 2, so a press on either
					// component arms a group move and returns with the selection intact.
					int soxComponentCount =0;
					for(i =0;i<AppMain.getApp().getCurrentSelectedComponentList().size();i++)
						if(AppMain.getApp().getCurrentSelectedComponentList().get(i) instanceof SoxComponent)
							soxComponentCount++;
					if(soxComponentCount>1){
						isMultiDragging=true;
						return;
					}
				}
			}
			if (e.getSource() instanceof PropertyFigure) {
				// A right-click on a slot selects its parent component instead of starting a link.
				if(e.button == 3){
					EditControl ec =AppMain.getApp().ec;
					// ourTab becomes true only if the application's current editor is one of this
					// device's tabs. Otherwise the press is ignored once the other tabs are
					// cleared.
					boolean ourTab =false;
					CTabItem[] tabItems = AppMain.getApp().getEditorTabFolder().getItems(); 
						for(int m=0;m<tabItems.length;m++){
							if( tabItems[m].getData()==AppMain.getApp().sdc){
								Object edit=tabItems[m].getControl();
								if(edit instanceof EditControl){
									if(!edit.equals(ec)){
										List lastPathList = ((EditControl)edit).getPathList();
										// For other tabs, the component figures to unmark come
										// from the shared selected-figure list rather than from
										// that tab's children.
										List lastComponentList = AppMain.getApp().getCurrentSelectedComponentFigureList();
										List lastFromLinkList = ((EditControl)edit).getLinkFromList();
										List lastToLinkList = ((EditControl)edit).getLinkToList();
										if(lastComponentList!=null){
											Iterator ir = lastComponentList.iterator();
											while(ir.hasNext()){
												ComponentFigure tmpComp = (ComponentFigure)ir.next();
												if(tmpComp.isSelected())
													tmpComp.setSelected(false);
											}
										}
										if(lastPathList!=null)
										for(int i=0;i<lastPathList.size();i++){
											if(((PathFigure)lastPathList.get(i)).isSelected()){
												((PathFigure)lastPathList.get(i)).setSelected(false);
												((PathFigure)lastPathList.get(i)).setForegroundColor(UIConfiguration.standardConnectionColor);
											}
										}
										for(int i=0;i<lastFromLinkList.size();i++){
											if(((LinkFromFigure)lastFromLinkList.get(i)).isSelected()){
												((LinkFromFigure)lastFromLinkList.get(i)).setSelected(false);
												((LinkFromFigure)lastFromLinkList.get(i)).repaint();
											}
										}
										for(int i=0;i<lastToLinkList.size();i++){
											if(((LinkToFigure)lastToLinkList.get(i)).isSelected()){
												((LinkToFigure)lastToLinkList.get(i)).setSelected(false);
												((LinkToFigure)lastToLinkList.get(i)).repaint();
											}
										}
									}else{
										ourTab =true;
									}
								}
							}
						}
					if(ourTab==false)return;
					
					// f is set to the parent component, so a drag after this press moves that
					// component.
					f = (ComponentFigure)((PropertyFigure) e.getSource()).getParent();
					List pflist = ec.getPathList();
					List linkFromlist = ec.getLinkFromList();
					List linkTolist = ec.getLinkToList();
					// Without ctrl, the links and stubs in the current editor are unmarked and the
					// model selection is emptied before the component is added.
					if(ctlState ==0){
					int i=0;
					for(;i<pflist.size();i++){
						if(((PathFigure)pflist.get(i)).isSelected()){
							((PathFigure)pflist.get(i)).setSelected(false);
							((PathFigure)pflist.get(i)).setForegroundColor(UIConfiguration.standardConnectionColor);
						}
					}
					for(i=0;i<linkFromlist.size();i++){
						if(((LinkFromFigure)linkFromlist.get(i)).isSelected()){
							((LinkFromFigure)linkFromlist.get(i)).setSelected(false);
							((LinkFromFigure)linkFromlist.get(i)).repaint();
						}
					}
					for(i=0;i<linkTolist.size();i++){
						if(((LinkToFigure)linkTolist.get(i)).isSelected()){
							((LinkToFigure)linkTolist.get(i)).setSelected(false);
							((LinkToFigure)linkTolist.get(i)).repaint();
						}
					}
					AppMain.getApp().getCurrentSelectedComponentList().clear();
					}
					// The component is appended even if it is already in the list.
					ComponentProxyModel cpm = (ComponentProxyModel)AppMain.getApp().sdc.getIdTocomProxy().get(new Integer(f.getId()));
					AppMain.getApp().getCurrentSelectedComponentList().add(cpm.getContent());
					AppMain.getApp().updatePropertyList();
					
					if(ctlState==0){
					Iterator ir = AppMain.getApp().getCurrentSelectedComponentFigureList().iterator();
					while(ir.hasNext()){
						ComponentFigure tmp =(ComponentFigure)ir.next();
						tmp.setSelected(false);
					}
					AppMain.getApp().getCurrentSelectedComponentFigureList().clear();
					}
					
					AppMain.getApp().getCurrentSelectedComponentFigureList().add(f);
					
					f.setSelected(true);
					f.getParent().repaint();
					return ;
				}
				// Left press on a slot: the slot becomes the link source. The line itself appears
				// only on the first drag.
				PropertyFigure pf = (PropertyFigure) e.getSource();
				startFigure=pf;
				
				
			} 
			else if(e.getSource() instanceof com.renlenix.draw.BackgroudFigure){
				// A background press clears all selection and sets bf, so a following drag draws a
				// rubber band.
				clearFigures();
				AppMain.getApp().updatePropertyList();
				
				bf=(BackgroudFigure)e.getSource();
				((BackgroudFigure)e.getSource()).getParent().repaint();
				return;
			}else if(e.getSource() instanceof PathFigure){
				// Press on a connection: without ctrl, clears the marks in its editor. For each
				// unmarked stub it also unmarks the stub with an equal Link in any tab of this
				// device, so both stub figures of one Link lose their mark together.
				EditControl ec =((PathFigure)e.getSource()).getContainer();
				List pflist = ec.getPathList();
				List linkFromlist = ec.getLinkFromList();
				List linkTolist = ec.getLinkToList();
				int i=0;
				if(ctlState==0){
				for(;i<pflist.size();i++){
					if(((PathFigure)pflist.get(i)).isSelected()){
						((PathFigure)pflist.get(i)).setSelected(false);
						((PathFigure)pflist.get(i)).setForegroundColor(UIConfiguration.standardConnectionColor);
					}
				}
				for(i=0;i<linkFromlist.size();i++){
					if(((LinkFromFigure)linkFromlist.get(i)).isSelected()){
						((LinkFromFigure)linkFromlist.get(i)).setSelected(false);
						((LinkFromFigure)linkFromlist.get(i)).repaint();
						Link flink = ((LinkFromFigure)linkFromlist.get(i)).getLink();
						CTabItem[] items = AppMain.getApp().getEditorTabFolder().getItems();
						for(int j=0;j<items.length;j++){
							if(items[j].getData()==AppMain.getApp().sdc){
								Object edit = items[j].getControl();
								if(edit instanceof EditControl)
								{
									for(int k=0;k<((EditControl)edit).getLinkToList().size();k++)
									{
										LinkToFigure linkTFigure=((LinkToFigure)((EditControl)edit).getLinkToList().get(k));
										if(linkTFigure.getLink().equals(flink))
										{
											linkTFigure.setSelected(false);
											break;
										}
									}
								}
							}
						}
					}
				}
				for(i=0;i<linkTolist.size();i++){
					if(((LinkToFigure)linkTolist.get(i)).isSelected()){
						((LinkToFigure)linkTolist.get(i)).setSelected(false);
						((LinkToFigure)linkTolist.get(i)).repaint();
						Link tlink = ((LinkToFigure)linkTolist.get(i)).getLink();
						CTabItem[] items = AppMain.getApp().getEditorTabFolder().getItems();
						for(int j=0;j<items.length;j++){
							if(items[j].getData()==AppMain.getApp().sdc){
								Object edit = items[j].getControl();
								if(edit instanceof EditControl){
									for(int k=0;k<((EditControl)edit).getLinkFromList().size();k++){
										LinkFromFigure linkFFigure = ((LinkFromFigure)((EditControl)edit).getLinkFromList().get(k));
										if(linkFFigure.getLink().equals(tlink)){
											linkFFigure.setSelected(false);
											break;
										}
									}
								}
							}
						}
					}
				}
				AppMain.getApp().getCurrentSelectedComponentList().clear();
				}
				((PathFigure)e.getSource()).setForegroundColor(UIConfiguration.highlightedConnectionColor);
				((PathFigure)e.getSource()).setSelected(true);
				((PathFigure)e.getSource()).setForeground();
				
				// The clicked path is highlighted and marked before the selection lists change.
				// Without ctrl the component figure selection is dropped too.
				if(ctlState==0){
					Iterator ir = AppMain.getApp().getCurrentSelectedComponentFigureList().iterator();
					while(ir.hasNext()){
						ComponentFigure tmp =(ComponentFigure)ir.next();
						tmp.setSelected(false);
					}
					AppMain.getApp().getCurrentSelectedComponentFigureList().clear();
				}
				// The four ids identify the link, which is then looked up on the source component.
				int fromComId = ((PathFigure)e.getSource()).getFromComId();
				int fromSlotId =((PathFigure)e.getSource()).getFromSlotId();
				int toComId =((PathFigure)e.getSource()).getToComId();
				int toSlotId=((PathFigure)e.getSource()).getToSlotId();
				SoxComponent com1 = (SoxComponent) ((ComponentProxyModel)AppMain.getApp().sdc.getIdTocomProxy().get(new Integer(fromComId))).getContent();
				Link[] links =com1.links();
				// This checks whether the same link is already selected. Without ctrl the search
				// simply stops. With ctrl the branch below runs and then returns without
				// repainting. Example: with links A.out→B.in and A.out→C.in, ctrl-clicking the
				// selected first one adds a new Link for the second.
				for(i=0;i<AppMain.getApp().getCurrentSelectedComponentList().size();i++){
					if(AppMain.getApp().getCurrentSelectedComponentList().get(i) instanceof Link){
						Link tmpLink =(Link)AppMain.getApp().getCurrentSelectedComponentList().get(i);
						if(tmpLink.fromCompId ==fromComId 
								&&tmpLink.fromSlotId ==fromSlotId
								&&tmpLink.toCompId ==toComId
								&&tmpLink.toSlotId ==toSlotId
						){
							if(ctlState ==0){
								break;
							}else{
								// ctrl-click on an already selected link also selects its sibling links
								for(int j=0;j<pflist.size();j++){
									if(((PathFigure)pflist.get(j)).getFromComId()==fromComId
											&&((PathFigure)pflist.get(j)).getFromSlotId()==fromSlotId
											&&(((PathFigure)pflist.get(j)).getToComId()!=toComId
											||((PathFigure)pflist.get(j)).getToSlotId()!=toSlotId)){
										if(!((PathFigure)pflist.get(j)).isSelected()){
											((PathFigure)pflist.get(j)).setForegroundColor(UIConfiguration.highlightedConnectionColor);
											((PathFigure)pflist.get(j)).setSelected(true);
											((PathFigure)pflist.get(j)).setForeground();
											AppMain.getApp().getCurrentSelectedComponentList().add(new Link(
													((PathFigure)pflist.get(j)).getFromComId(),
													((PathFigure)pflist.get(j)).getFromSlotId(),
													((PathFigure)pflist.get(j)).getToComId(),
													((PathFigure)pflist.get(j)).getToSlotId()));
										}
									}
								}
								AppMain.getApp().updatePropertyList();
								return;
							}
						}	
					}
				}
				// Adds the device-side Link with the same four ids; only the first match is added.
				for( i=0;i<links.length;i++){
					if(links[i].fromCompId ==fromComId 
							&&links[i].fromSlotId ==fromSlotId
							&&links[i].toCompId ==toComId
							&&links[i].toSlotId ==toSlotId
						){
						AppMain.getApp().getCurrentSelectedComponentList().add(links[i]);
						AppMain.getApp().updatePropertyList();
						break;
					}
				}
				((PathFigure)e.getSource()).getParent().repaint();
			}else if(e.getSource() instanceof com.renlenix.draw.ComponentFigure){
				// Press on a component: records it as f for a possible move. Without ctrl,
				// clearFigures drops every other selection first.
				f=(ComponentFigure)e.getSource();
				EditControl ec =AppMain.getApp().ec;
				ec.getPathList();
				ec.getLinkFromList();
				ec.getLinkToList();
				ComponentProxyModel cpm = (ComponentProxyModel)AppMain.getApp().sdc.getIdTocomProxy().get(new Integer(f.getId()));
				if(ctlState==0){
				clearFigures();
				}
				// Toggle: a component not yet selected is added, and one already selected is
				// removed only with ctrl. Example: a ctrl-click on a selected component deselects
				// it, while a plain click re-selects it after the clear. The figure list and the
				// figure's mark follow the same rule.
				if(!AppMain.getApp().getCurrentSelectedComponentList().contains(cpm.getContent())){
					AppMain.getApp().getCurrentSelectedComponentList().add(cpm.getContent());
				}else if(ctlState ==SWT.CTRL){
					AppMain.getApp().getCurrentSelectedComponentList().remove(cpm.getContent());
				}
				AppMain.getApp().updatePropertyList();
				if(!AppMain.getApp().getCurrentSelectedComponentFigureList().contains(f)){
					AppMain.getApp().getCurrentSelectedComponentFigureList().add(f);
					f.setSelected(true);
				}else if(ctlState ==SWT.CTRL){
					AppMain.getApp().getCurrentSelectedComponentFigureList().remove(f);
					f.setSelected(false);
				}
				f.getParent().repaint();
				
			}else if(e.getSource() instanceof LinkFromFigure){
				// Press on an outgoing link stub: the stub is marked, the link-to action is
				// enabled and the link-come action disabled. Without ctrl, all marks are cleared
				// as for a connection press.
				LinkFromFigure linkFrom = (LinkFromFigure)e.getSource();
				linkFrom.setSelected(true);
				AppMain.getApp().getLinkToAction().setEnabled(true);
				AppMain.getApp().getLinkComeAction().setEnabled(false);
				EditControl ec =((LinkFromFigure)e.getSource()).getContainer();

				List pflist = ec.getPathList();
				List linkFromlist = ec.getLinkFromList();
				List linkTolist = ec.getLinkToList();
				int i=0;
				if(ctlState ==0){
					clearFigures();
				for(;i<pflist.size();i++){
					if(((PathFigure)pflist.get(i)).isSelected()){
						((PathFigure)pflist.get(i)).setSelected(false);
						((PathFigure)pflist.get(i)).setForegroundColor(UIConfiguration.standardConnectionColor);
					}
				}
				for(i=0;i<linkFromlist.size();i++){
					if(((LinkFromFigure)linkFromlist.get(i)).isSelected()){
						((LinkFromFigure)linkFromlist.get(i)).setSelected(false);
						((LinkFromFigure)linkFromlist.get(i)).repaint();
						Link flink = ((LinkFromFigure)linkFromlist.get(i)).getLink();
						CTabItem[] items = AppMain.getApp().getEditorTabFolder().getItems();
						for(int j=0;j<items.length;j++){
							if(items[j].getData()==AppMain.getApp().sdc){
								Object edit = items[j].getControl();
								if(edit instanceof EditControl)
								{
									for(int k=0;k<((EditControl)edit).getLinkToList().size();k++)
									{
										LinkToFigure linkTFigure=((LinkToFigure)((EditControl)edit).getLinkToList().get(k));
										if(linkTFigure.getLink().equals(flink))
										{
											linkTFigure.setSelected(false);
											break;
										}
									}
								}
							}
						}
					}
				}
				for(i=0;i<linkTolist.size();i++){
					if(((LinkToFigure)linkTolist.get(i)).isSelected()){
						((LinkToFigure)linkTolist.get(i)).setSelected(false);
						((LinkToFigure)linkTolist.get(i)).repaint();
						Link tlink = ((LinkToFigure)linkTolist.get(i)).getLink();
						CTabItem[] items = AppMain.getApp().getEditorTabFolder().getItems();
						for(int j=0;j<items.length;j++){
							if(items[j].getData()==AppMain.getApp().sdc){
								Object edit = items[j].getControl();
								if(edit instanceof EditControl){
									for(int k=0;k<((EditControl)edit).getLinkFromList().size();k++){
										LinkFromFigure linkFFigure = ((LinkFromFigure)((EditControl)edit).getLinkFromList().get(k));
										if(linkFFigure.getLink().equals(tlink)){
											linkFFigure.setSelected(false);
											break;
										}
									}
								}
							}
						}
					}
				}
				AppMain.getApp().getCurrentSelectedComponentList().clear();
				}
				((LinkFromFigure)e.getSource()).setSelected(true);
				((LinkFromFigure)e.getSource()).repaint();
				// Marks every incoming stub, in any tab of this device, whose Link has the same
				// source component and slot, that is every target fed by that output.
				Link link = linkFrom.getLink();
				CTabItem[] items = AppMain.getApp().getEditorTabFolder().getItems();
				for(i=0;i<items.length;i++){
					if(items[i].getData()==AppMain.getApp().sdc){
						Object edit = items[i].getControl();
						if(edit instanceof EditControl){
							for(int j=0;j<((EditControl)edit).getLinkToList().size();j++){
								LinkToFigure linkToFigure = (LinkToFigure)((EditControl)edit).getLinkToList().get(j);
								if(linkToFigure.getLink().fromCompId ==link.fromCompId && linkToFigure.getLink().fromSlotId ==link.fromSlotId){
									linkToFigure.setSelected(true);
									linkToFigure.repaint();
								}
							}
						}
					}
				}
				
				if(ctlState ==0){
					Iterator ir = AppMain.getApp().getCurrentSelectedComponentFigureList().iterator();
					while(ir.hasNext()){
						ComponentFigure tmp =(ComponentFigure)ir.next();
						tmp.setSelected(false);
					}
					AppMain.getApp().getCurrentSelectedComponentFigureList().clear();
				}
				// Searches the selection for a Link with equal ids. If the loop index reaches the
				// list size, none was found and the stub's Link is added.
				for( i=0;i<AppMain.getApp().getCurrentSelectedComponentList().size();i++){
					if(AppMain.getApp().getCurrentSelectedComponentList().get(i) instanceof Link){
						Link tmpLink =(Link)AppMain.getApp().getCurrentSelectedComponentList().get(i);
						if(tmpLink.fromCompId ==link.fromCompId 
								&&tmpLink.fromSlotId ==link.fromSlotId
								&&tmpLink.toCompId ==link.toCompId
								&&tmpLink.toSlotId ==link.toSlotId
						){
							break;
						}	
					}
				}
				if(i==AppMain.getApp().getCurrentSelectedComponentList().size())
					AppMain.getApp().getCurrentSelectedComponentList().add(((LinkFromFigure)e.getSource()).getLink());
				// Every other outgoing stub from the same source slot, in any tab, also has its
				// Link added, again skipping links already selected.
				for( i=0;i<items.length;i++){
					if(items[i].getData()==AppMain.getApp().sdc){
						Object edit = items[i].getControl();
						if(edit instanceof EditControl){
							for(int j=0;j<((EditControl)edit).getLinkFromList().size();j++){
								LinkFromFigure linkFromFigure = (LinkFromFigure)((EditControl)edit).getLinkFromList().get(j);
								int k=0;
								if(!linkFromFigure.getLink().equals(link)&&linkFromFigure.getLink().fromCompId==link.fromCompId&&linkFromFigure.getLink().fromSlotId==link.fromSlotId){
									for( k=0;k<AppMain.getApp().getCurrentSelectedComponentList().size();k++){
										if(AppMain.getApp().getCurrentSelectedComponentList().get(k) instanceof Link){
											Link tmpLink =(Link)AppMain.getApp().getCurrentSelectedComponentList().get(k);
											if(tmpLink.fromCompId ==linkFromFigure.getLink().fromCompId 
													&&tmpLink.fromSlotId ==linkFromFigure.getLink().fromSlotId
													&&tmpLink.toCompId ==linkFromFigure.getLink().toCompId
													&&tmpLink.toSlotId ==linkFromFigure.getLink().toSlotId
											){
												break;
											}	
										}
									}
									if(k==AppMain.getApp().getCurrentSelectedComponentList().size()){
										AppMain.getApp().getCurrentSelectedComponentList().add(linkFromFigure.getLink());
									}
								}
							}
						}
					}
				}
				
				// With ctrl, connections in this editor from the same source slot to other targets
				// are highlighted and new Links for them appended, as in the connection branch.
				if(ctlState !=0){
					for(int j=0;j<pflist.size();j++){
						if(((PathFigure)pflist.get(j)).getFromComId()==link.fromCompId
								&&((PathFigure)pflist.get(j)).getFromSlotId()==link.fromSlotId
								&&(((PathFigure)pflist.get(j)).getToComId()!=link.toCompId
								||((PathFigure)pflist.get(j)).getToSlotId()!=link.toSlotId)){
							if(!((PathFigure)pflist.get(j)).isSelected()){
								((PathFigure)pflist.get(j)).setForegroundColor(UIConfiguration.highlightedConnectionColor);
								((PathFigure)pflist.get(j)).setSelected(true);
								((PathFigure)pflist.get(j)).setForeground();
								AppMain.getApp().getCurrentSelectedComponentList().add(new Link(
										((PathFigure)pflist.get(j)).getFromComId(),
										((PathFigure)pflist.get(j)).getFromSlotId(),
										((PathFigure)pflist.get(j)).getToComId(),
										((PathFigure)pflist.get(j)).getToSlotId()));
							}
						}
					}
				}	
				AppMain.getApp().updatePropertyList();
				((LinkFromFigure)e.getSource()).getParent().repaint();
				
			}else if(e.getSource() instanceof LinkToFigure){
				// Press on an incoming link stub: mirrors the outgoing case with the actions
				// swapped. It marks only the first outgoing stub whose Link equals this one and
				// adds only this Link.
				LinkToFigure linkTo = (LinkToFigure)e.getSource();
				linkTo.setSelected(true);
				AppMain.getApp().getLinkToAction().setEnabled(false);
				AppMain.getApp().getLinkComeAction().setEnabled(true);
				EditControl ec =((LinkToFigure)e.getSource()).getContainer();
				List pflist = ec.getPathList();
				List linkFromlist = ec.getLinkFromList();
				List linkTolist = ec.getLinkToList();
				int i=0;
				if(ctlState ==0){
					clearFigures();
				for(;i<pflist.size();i++){
					if(((PathFigure)pflist.get(i)).isSelected()){
						((PathFigure)pflist.get(i)).setSelected(false);
						((PathFigure)pflist.get(i)).setForegroundColor(UIConfiguration.standardConnectionColor);
					}
				}
				for(i=0;i<linkFromlist.size();i++){
					if(((LinkFromFigure)linkFromlist.get(i)).isSelected()){
						((LinkFromFigure)linkFromlist.get(i)).setSelected(false);
						((LinkFromFigure)linkFromlist.get(i)).repaint();
						Link flink = ((LinkFromFigure)linkFromlist.get(i)).getLink();
						CTabItem[] items = AppMain.getApp().getEditorTabFolder().getItems();
						for(int j=0;j<items.length;j++){
							if(items[j].getData()==AppMain.getApp().sdc){
								Object edit = items[j].getControl();
								if(edit instanceof EditControl)
								{
									for(int k=0;k<((EditControl)edit).getLinkToList().size();k++)
									{
										LinkToFigure linkTFigure=((LinkToFigure)((EditControl)edit).getLinkToList().get(k));
										if(linkTFigure.getLink().equals(flink))
										{
											linkTFigure.setSelected(false);
											break;
										}
									}
								}
							}
						}
					}
				}
				for(i=0;i<linkTolist.size();i++){
					if(((LinkToFigure)linkTolist.get(i)).isSelected()){
						((LinkToFigure)linkTolist.get(i)).setSelected(false);
						((LinkToFigure)linkTolist.get(i)).repaint();
						Link tlink = ((LinkToFigure)linkTolist.get(i)).getLink();
						CTabItem[] items = AppMain.getApp().getEditorTabFolder().getItems();
						for(int j=0;j<items.length;j++){
							if(items[j].getData()==AppMain.getApp().sdc){
								Object edit = items[j].getControl();
								if(edit instanceof EditControl){
									for(int k=0;k<((EditControl)edit).getLinkFromList().size();k++){
										LinkFromFigure linkFFigure = ((LinkFromFigure)((EditControl)edit).getLinkFromList().get(k));
										if(linkFFigure.getLink().equals(tlink)){
											linkFFigure.setSelected(false);
											break;
										}
									}
								}
							}
						}
					}
				}
				AppMain.getApp().getCurrentSelectedComponentList().clear();
				}

				((LinkToFigure)e.getSource()).setSelected(true);
				((LinkToFigure)e.getSource()).repaint();
				Link link = linkTo.getLink();
				CTabItem[] items = AppMain.getApp().getEditorTabFolder().getItems();
				for( i=0;i<items.length;i++){
					if(items[i].getData()==AppMain.getApp().sdc){
						Object edit = items[i].getControl();
						if(edit instanceof EditControl){
							for(int j=0;j<((EditControl)edit).getLinkFromList().size();j++){
								LinkFromFigure linkFromFigure = (LinkFromFigure)((EditControl)edit).getLinkFromList().get(j);
								if(linkFromFigure.getLink().equals(link)){
									linkFromFigure.setSelected(true);
									linkFromFigure.repaint();
									break;
								}
							}
						}
					}
				}
				
				if(ctlState ==0){
					Iterator ir = AppMain.getApp().getCurrentSelectedComponentFigureList().iterator();
					while(ir.hasNext()){
						ComponentFigure tmp =(ComponentFigure)ir.next();
						tmp.setSelected(false);
					}
					AppMain.getApp().getCurrentSelectedComponentFigureList().clear();
				}
				for( i=0;i<AppMain.getApp().getCurrentSelectedComponentList().size();i++){
					if(AppMain.getApp().getCurrentSelectedComponentList().get(i) instanceof Link){
						Link tmpLink =(Link)AppMain.getApp().getCurrentSelectedComponentList().get(i);
						if(tmpLink.fromCompId ==link.fromCompId 
								&&tmpLink.fromSlotId ==link.fromSlotId
								&&tmpLink.toCompId ==link.toCompId
								&&tmpLink.toSlotId ==link.toSlotId
						){
							break;
						}	
					}
				}
				if(i==AppMain.getApp().getCurrentSelectedComponentList().size())
					AppMain.getApp().getCurrentSelectedComponentList().add(((LinkToFigure)e.getSource()).getLink());
				// The property view is refreshed once, after the stub's Link has been added or
				// found already selected.
				AppMain.getApp().updatePropertyList();
				((LinkToFigure)e.getSource()).getParent().repaint();
				
				
			}
			
		}

		public void mouseExited(MouseEvent e) {
			
			
		}

		/**
		 * Advances the gesture begun in mousePressed. The checks run in a fixed order and the
		 * first that applies returns: group move, single move, line update, line start from a
		 * slot, rubber-band update, rubber-band start. Consumed events are ignored.
		 */
		public void mouseDragged(MouseEvent e) {
			//If this event has already been handled, do nothing.
			Point p=e.getLocation();
			if(e.isConsumed()) return ;
			if(this.isMultiDragging){
				// Step since the last event. start moves to p, so each call translates only by the
				// new movement.
				Dimension d= p.getDifference(start);
				start = p;
				this.isDragging = true;
				for(int i =0;i<AppMain.getApp().getCurrentSelectedComponentList().size();i++){
					if(AppMain.getApp().getCurrentSelectedComponentList().get(i) instanceof SoxComponent){
						com.renlenix.draw.ComponentFigure componentFigure = ((ComponentFigure)AppMain.getApp().ec.getComponentFigure(((SoxComponent)(AppMain.getApp().getCurrentSelectedComponentList().get(i))).id()));
						// A ghost RectDragFigure is created on the first drag at the component's
						// bounds and added to the background. This code moves only the ghost; the
						// real position changes through the meta write on release.
						if(componentFigure.getRd()==null) 
						{
							com.renlenix.draw.RectDragFigure rd=new RectDragFigure();
							rd.setBounds(componentFigure.getBounds());
							componentFigure.setRd(rd);
							AppMain.getApp().ec.getBack().add(componentFigure.getRd());
						}
						Rectangle rec=componentFigure.getRd().getBounds().getTranslated(d.width, d.height);
						
						componentFigure.getRd().setBounds(rec);
						componentFigure.setMoving(true);
					}
				}
				return ;
			}
			if(f!=null){
				// A press that was already released has left start null, so the drag is ignored.
				if(start==null) return;
				if(f.getRd()==null) 
				{
					com.renlenix.draw.RectDragFigure rd=new RectDragFigure();
					rd.setBounds(f.getBounds());
					f.setRd(rd);
					AppMain.getApp().ec.getBack().add(f.getRd());
				}
				Dimension d= p.getDifference(start);
				start = p;
	
				Rectangle rec=f.getRd().getBounds().getTranslated(d.width, d.height);
				f.getRd().setBounds(rec);
				
				isDragging=true;
				List linkFromlist = AppMain.getApp().ec.getLinkFromList();
				List linkTolist = AppMain.getApp().ec.getLinkToList();
				int i=0;
				// Outgoing stubs of this component are laid out as 40x40 boxes that start at their
				// anchor's x and are centred on its y, while incoming stubs end at their anchor.
				// Example: an anchor at (200,100) gives bounds (200,80,40,40) for an outgoing stub
				// and (160,80,40,40) for an incoming one.
				for(;i<linkFromlist.size();i++){
					if(((LinkFromFigure)linkFromlist.get(i)).getLink().fromCompId==f.getId())
					{
						FixedAnchor fromAnchor=((LinkFromFigure)linkFromlist.get(i)).getFromAnchor();
						((LinkFromFigure)linkFromlist.get(i)).setBounds(new Rectangle(fromAnchor.getLocation(null).x,fromAnchor.getLocation(null).y-20,40,40));
					}
				}
				for(i=0;i<linkTolist.size();i++){
					if(((LinkToFigure)linkTolist.get(i)).getLink().toCompId==f.getId())
					{
						FixedAnchor toAnchor=((LinkToFigure)linkTolist.get(i)).getToAnchor();
						((LinkToFigure)linkTolist.get(i)).setBounds(new Rectangle(toAnchor.getLocation(null).x-40,toAnchor.getLocation(null).y-20,40,40));
					}
				}
				return ;
			}
			// Once a line exists, each drag only moves its free end.
			if(this.isDrawLine){
				AppMain.getApp().ec.getLineFigure().setEnd(p);
				AppMain.getApp().ec.getLineFigure().repaint();
				return;
			}
			// First drag after a left press on a slot: the source anchor is taken at the press
			// point and a rubber line is added from it to the pointer. Later drags then take the
			// line-update branch above.
			if (e.getSource() instanceof PropertyFigure) {
				if(start==null) return;
				// startFigure is null after a right-click on a slot, so no line starts then.
				if(startFigure ==null)return;
				startAnchor = ((PropertyFigure)startFigure).getSourceConnectionAnchorAt(start);
				isDrawLine = true;
				
				AppMain.getApp().ec.addLineFigure(new LineFigure());
				AppMain.getApp().ec.getLineFigure().setStart(startAnchor.getLocation(null));
				AppMain.getApp().ec.getLineFigure().setEnd(p);
			
				return;
			}
			if(this.isSelecting){
				AppMain.getApp().ec.getSelection().setEnd(p);
				AppMain.getApp().ec.getSelection().repaint();
				return;
			}
			// A non-null bf means the press was on the background. The first drag adds a selection
			// rectangle from the press point, and later drags take the branch above.
			if(bf!=null){
				AppMain.getApp().ec.addSelectionFigure(new SelectionRectangleFigure());
				AppMain.getApp().ec.getSelection().setStart(start);
				AppMain.getApp().ec.getSelection().setEnd(p);
				isSelecting=true;
				return;
			}
		}
		
		public void mouseScrolled(org.eclipse.swt.events.MouseEvent e) {
		}
		
		/**
		 * Location of the most recent release, or (0,0) when the event or its location was null.
		 * It is static, so one value is shared by every instance.
		 */
		public static Point lastClickPos = new Point(0,0);
		
	}
