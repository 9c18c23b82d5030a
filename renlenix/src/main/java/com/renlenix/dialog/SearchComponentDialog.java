/*
 * Builds a search window with a text field, Forward and Backward radio buttons, a Find button, a
 * Close button and a status label. It selects and scrolls to components whose name or type
 * contains the typed text, ignoring case. Pressing Return scans only the figures on the current
 * edit control's canvas into results. Find walks the whole component tree under that control's
 * root into comList, then finds or opens the editor tab that draws each match. Both handlers share
 * index and lastSearchName: when the text equals the last successful search, a press moves index
 * one step in the chosen direction instead of searching again. Selecting a match replaces the
 * application's selected component and figure lists, refreshes the property list and scrolls the
 * viewport so the figure sits near the centre.
 */
package com.renlenix.dialog;

import com.renlenix.draw.ComponentFigure;
import com.renlenix.draw.EditControl;
import com.renlenix.model.ComponentProxyModel;
import com.renlenix.xcpt.AppMain;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.SWTResourceManager;

import sedona.sox.SoxComponent;

/**
 * Its content is fixed-position widgets on a null layout, and the standard button bar is left
 * empty, so the Close button is the only button that closes it.
 */
public class SearchComponentDialog extends Dialog{
	private Text name;
	/**
	 * Reference to this dialog for the anonymous listeners, where close() is called on it.
	 */
	private SearchComponentDialog self;
	/**
	 * Figures found so far, held as ComponentFigure objects and cast back on every read; each new
	 * search deselects and repaints them before clearing the list.
	 */
	private List results = new ArrayList();
	/**
	 * Components matched by Find's tree search, in depth-first order from the root; Find's index
	 * counts into this list.
	 */
	private java.util.List<SoxComponent> comList = new ArrayList();
	/**
	 * Cursor of the current match: Return uses it as a position in results, Find as a position in
	 * comList.
	 */
	private int index = 0;
	/**
	 * Text of the last search that found something, compared ignoring case to choose between
	 * stepping to the next match and starting over; it stays unchanged when a search matches
	 * nothing, so the same text is searched anew on the next press.
	 */
	private String lastSearchName = "";
	/**
	 * Status label that shows Component Not Found or is emptied after a hit; it is created last,
	 * after the listeners that write to it, which only run once the dialog is shown.
	 */
	Label Result ;
	public SearchComponentDialog(Shell parentShell) {
		super(parentShell);
		self = this;
	}

	/**
	 * Places every widget with absolute bounds and wires the two search handlers; the radio
	 * buttons are locals that the handlers read at the moment of each press.
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		container.setLayout(null);

		Label lblFind = new Label(container, SWT.NONE);
		lblFind.setBounds(28, 21, 37, 17);
		lblFind.setText("Find:");

		name = new Text(container, SWT.BORDER);
		name.setBounds(69, 21, 145, 23);
		name.setText("");

		Group grpDirections = new Group(container, SWT.NONE);
		grpDirections.setText("Directions");
		grpDirections.setBounds(28, 73, 132, 84);
		
		Button forwardRadio = new Button(grpDirections, SWT.RADIO);
		forwardRadio.setSelection(true);
		forwardRadio.setBounds(10, 24, 97, 17);
		forwardRadio.setText("Forward");
		
		Button backwardRadio = new Button(grpDirections, SWT.RADIO);
		backwardRadio.setBounds(10, 47, 97, 17);
		backwardRadio.setText("Backward");

		// Return in the text field searches the figures of the current canvas
		name.addListener(SWT.Traverse, new Listener() {

			@Override
			public void handleEvent(Event event) {
				// Only the Return key acts; other traversal keys are ignored here.
				if (event.detail == SWT.TRAVERSE_RETURN) {
					System.out.println("Enter pressed");
					// Same text as the last successful search, so step through the existing
					// results instead of rescanning.
					if (name.getText().equalsIgnoreCase(lastSearchName)) {
						int i;
						// index moves by one before the bounds check, so with three results and
						// index 0 a Forward press shows the second result; past either end nothing
						// is selected and the handler returns.
						if(forwardRadio.getSelection())
							i = index++;
						else
							i= index--;
						if (results.size() > 0 && index < results.size() && index >=0){
							ComponentFigure cf = (ComponentFigure) results.get(index); 
							// Clear the highlight on every earlier match so only the new one is
							// drawn selected.
							for (int i1 = 0; i1 < results.size(); i1++) {
								((ComponentFigure) results.get(i1)).setSelected(false);			// setting previous false
								((ComponentFigure) results.get(i1)).repaint();
							}
							// The proxy map is keyed by component id, so the figure's id leads
							// back to the model whose content goes into the selected component
							// list for the property view.
							ComponentProxyModel cpm = (ComponentProxyModel) AppMain
								.getApp().sdc.getIdTocomProxy()
								.get(new Integer(cf.getId()));
						AppMain.getApp().getCurrentSelectedComponentList()
						.clear();
				AppMain.getApp().getCurrentSelectedComponentList()
						.add(cpm.getContent());
				AppMain.getApp().updatePropertyList();
				// Deselect the figures the application had selected before replacing that list
				// with this single figure.
				Iterator ir = AppMain.getApp()
						.getCurrentSelectedComponentFigureList()
						.iterator();
				while (ir.hasNext()) {
					ComponentFigure tmp = (ComponentFigure) ir
							.next();
					tmp.setSelected(false);
				}
				AppMain.getApp()
						.getCurrentSelectedComponentFigureList()
						.clear();
				AppMain.getApp()
						.getCurrentSelectedComponentFigureList().add(cf);
				cf.setSelected(true);
				
				cf.getParent().repaint();
				Point p = cf.getLocation();
				// Position of the figure relative to the canvas origin, the space the viewport
				// scrolls in.
				int x =  p.x - AppMain.getApp().ec.getBack().getBounds().x;
				int y =  p.y- AppMain.getApp().ec.getBack().getBounds().y;
				Rectangle bounds = AppMain.getApp().ec.getFlowchart()
						.getViewport().getBounds();
				Point dest = new Point(0, 0);
				// Scroll so the figure sits half a viewport from the top-left edge, clamped at 0:
				// with x = 900 and a viewport 600 wide, dest.x = 600; with x = 200, dest.x = 0.
				if(x>bounds.width/2){
					dest.x = x-bounds.width/2;
				} else{
					dest.x = 0;
				}
				if(y>bounds.height/2){
					dest.y = y-bounds.height/2;
				} else{
					dest.y = 0;
				}
				AppMain.getApp().ec.getFlowchart().getViewport().setViewLocation(dest);				}
						else{
							return;
						}
					}
					else {
						// New text: clear old highlights and results and restart at index 0.
						for (int i = 0; i < results.size(); i++) {
							((ComponentFigure) results.get(i)).setSelected(false);			// setting previous false
							((ComponentFigure) results.get(i)).repaint();
						}
						results.clear();
						index = 0;
						// Only direct children of the current canvas that are ComponentFigure are
						// scanned, with a case-insensitive substring test on name or type.
						List coms = AppMain.getApp().ec.getBack().getChildren();
						for (int i = 0; i < coms.size(); i++) {
							if (coms.get(i) instanceof ComponentFigure) {
								ComponentFigure cf = (ComponentFigure) coms
										.get(i);
								if (cf.getName().toLowerCase()
										.contains(name.getText().toLowerCase())
										|| cf.getType()
												.toLowerCase()
												.contains(
														name.getText()
																.toLowerCase()))
									results.add(cf);
							}
						}
						// On a hit the first match is shown at index 0 and the text is remembered
						// so the next Return steps onward.
						if (results.size() > 0) {
							Result.setText("");
							lastSearchName = name.getText();

							ComponentFigure cf = (ComponentFigure) results
									.get(index);
							ComponentProxyModel cpm = (ComponentProxyModel) AppMain
									.getApp().sdc.getIdTocomProxy()
									.get(new Integer(cf.getId()));
							AppMain.getApp().getCurrentSelectedComponentList()
									.clear();
							AppMain.getApp().getCurrentSelectedComponentList()
									.add(cpm.getContent());
							AppMain.getApp().updatePropertyList();
							Iterator ir = AppMain.getApp()
									.getCurrentSelectedComponentFigureList()
									.iterator();
							while (ir.hasNext()) {
								ComponentFigure tmp = (ComponentFigure) ir
										.next();
								tmp.setSelected(false);
							}
							AppMain.getApp()
									.getCurrentSelectedComponentFigureList()
									.clear();
							AppMain.getApp()
									.getCurrentSelectedComponentFigureList().add(cf);
							cf.setSelected(true);
							
							cf.getParent().repaint();
							Point p = cf.getLocation();
							int x =  p.x - AppMain.getApp().ec.getBack().getBounds().x;
							int y =  p.y- AppMain.getApp().ec.getBack().getBounds().y;
							Rectangle bounds = AppMain.getApp().ec.getFlowchart()
									.getViewport().getBounds();
							Point dest = new Point(0, 0);
							if(x>bounds.width/2){
								dest.x = x-bounds.width/2;
							} else{
								dest.x = 0;
							}
							if(y>bounds.height/2){
								dest.y = y-bounds.height/2;
							} else{
								dest.y = 0;
							}
							AppMain.getApp().ec.getFlowchart().getViewport().setViewLocation(dest);
						} else {
							Result.setText("Component Not Found");
						}
					}
				}
			}
		});
		
		
		
		
		 Button btnFind = new Button(container, SWT.NONE);
	 btnFind.addSelectionListener(new SelectionAdapter() {
	 @Override public void widgetSelected(SelectionEvent e) {
	 // Repeat Find with unchanged text: step index in the chosen direction and stop at either end
	 // of comList without changing the selection.
	 if (name.getText().equalsIgnoreCase(lastSearchName)) {
									int i;
									if(forwardRadio.getSelection())
										i = index++;
									else
										i= index--;
									// Going past the end pulls index back onto the last position.
									if (index >= comList.size()){
										index--;
										return;
									}
									// Going below zero resets index to the first match.
									if (index < 0){
										index = 0;
										return;
									}
									SoxComponent currentSearchResult;
									ComponentFigure cf;
									// Skip matches that no reachable editor draws: keep stepping
									// in the chosen direction until one has a figure, or return
									// with nothing selected once index leaves comList.
									while(true){
										if (index >= comList.size())
										return;
									if (comList.size() > 0 && index >=0){
										currentSearchResult = comList.get(index);
										CTabItem[]  items = AppMain.getApp().getEditorTabFolder().getItems();
										cf = null;
										boolean  found = false;
										
										// Look for an open tab whose data is the same sdc object
										// and whose editor draws this component; if found, bring
										// it to the front and make it the current edit control.
										for(int i1 = 0;i1<items.length;i1++){
											if(items[i1].getData() == AppMain.getApp().sdc){
												Object edit = items[i1].getControl();
												if(edit instanceof EditControl){
													cf = (ComponentFigure)((EditControl)edit).getComponentFigure(currentSearchResult.id());
													if(cf!=null){
														
														AppMain.getApp().getEditorTabFolder().setSelection(items[i1]);
														AppMain.getApp().setEc((EditControl)edit);
														if(!results.contains(cf))
															results.add(cf);
														found = true;
														break;
													}
												}
											}
											}
										// No open tab draws it: when its parent inherits from
										// sys::Folder, open a tab for the parent and look for the
										// figure there; otherwise the match stays without a figure
										// and is skipped.
										if(!found){
											ComponentProxyModel cpm = (ComponentProxyModel) AppMain
													.getApp().sdc.getIdTocomProxy()
													.get(new Integer(currentSearchResult.id()));
											SoxComponent sc = (SoxComponent)cpm.getContent();
											ComponentProxyModel pcpm = (ComponentProxyModel) AppMain
													.getApp().sdc.getIdTocomProxy()
													.get(sc.parentId());
											if(sc.parent() != null && AppMain.getApp().isInheritFrom(sc.parent().type, "sys::Folder")){
												CTabItem item = AppMain.getApp().addTabItemInEditor(pcpm);
												Object edit = item.getControl();
												cf = (ComponentFigure)((EditControl)edit).getComponentFigure(currentSearchResult.id());
												if(cf!=null){
													
													AppMain.getApp().getEditorTabFolder().setSelection(item);
													AppMain.getApp().setEc((EditControl)edit);
													if(!results.contains(cf))
														results.add(cf);
												}
											}
										}
										if(cf!=null){
											break;
										}
										else if(forwardRadio.getSelection()){
											index++;
										} else {
											index--;
										}
										
										}
										else{
											return;
										}
									}
										// Deselect all figures found so far, which may lie on
										// several tabs, before highlighting the new match.
										for (int i1 = 0; i1 < results.size(); i1++) {
											((ComponentFigure) results.get(i1)).setSelected(false);			
											((ComponentFigure) results.get(i1)).repaint();
										}
									
								// The SoxComponent itself goes into the selected list here, while
								// the Return path adds the proxy's content.
								AppMain.getApp().getCurrentSelectedComponentList()
								.clear();
						AppMain.getApp().getCurrentSelectedComponentList()
								.add(currentSearchResult);
						AppMain.getApp().updatePropertyList();
						Iterator ir = AppMain.getApp()
								.getCurrentSelectedComponentFigureList()
								.iterator();
						while (ir.hasNext()) {
							ComponentFigure tmp = (ComponentFigure) ir.next();
							tmp.setSelected(false);
						}
						AppMain.getApp()
								.getCurrentSelectedComponentFigureList()
								.clear();
						AppMain.getApp()
								.getCurrentSelectedComponentFigureList().add(cf);
						cf.setSelected(true);
						
						cf.getParent().repaint();
						Point p = cf.getLocation();
						int x =  p.x - AppMain.getApp().ec.getBack().getBounds().x;
						int y =  p.y- AppMain.getApp().ec.getBack().getBounds().y;
						Rectangle bounds = AppMain.getApp().ec.getFlowchart()
								.getViewport().getBounds();
						Point dest = new Point(0, 0);
						if(x>bounds.width/2){
							dest.x = x-bounds.width/2;
						} else{
							dest.x = 0;
						}
						if(y>bounds.height/2){
							dest.y = y-bounds.height/2;
						} else{
							dest.y = 0;
						}
						AppMain.getApp().ec.getFlowchart().getViewport().setViewLocation(dest);
								}
								
								
								else {
									// New text: drop both result lists and their highlights, then
									// search the tree under the current edit control's root.
									comList.clear();
									for (int i = 0; i < results.size(); i++) {
										((ComponentFigure) results.get(i)).setSelected(false);			
										((ComponentFigure) results.get(i)).repaint();
									}
									results.clear();
									index = 0;
									Integer rootId = AppMain.getApp().ec.getRootId();
									ComponentProxyModel root = (ComponentProxyModel) AppMain
											.getApp().sdc.getIdTocomProxy()
											.get(new Integer(rootId.intValue()));
									searchAll((SoxComponent)root.getContent(), comList);
									if (comList.size() > 0) {										
										Result.setText("");
										lastSearchName = name.getText();
										SoxComponent currentSearchResult;
										ComponentFigure cf;
										while(true){ // the first match that has a figure
										currentSearchResult = comList.get(index);
										CTabItem[]  items = AppMain.getApp().getEditorTabFolder().getItems();
										cf = null;
										boolean  found = false;
										
										for(int i = 0;i<items.length;i++){
											if(items[i].getData() == AppMain.getApp().sdc){
												Object edit = items[i].getControl();
												if(edit instanceof EditControl){
													cf = (ComponentFigure)((EditControl)edit).getComponentFigure(currentSearchResult.id());
													if(cf!=null){
														
														AppMain.getApp().getEditorTabFolder().setSelection(items[i]);
														AppMain.getApp().setEc((EditControl)edit);
														if(!results.contains(cf))
															results.add(cf);
														found = true;
														break;
													}
												}
											}
											}
										if(!found){
											ComponentProxyModel cpm = (ComponentProxyModel) AppMain
													.getApp().sdc.getIdTocomProxy()
													.get(new Integer(currentSearchResult.id()));
											SoxComponent sc = (SoxComponent)cpm.getContent();
											ComponentProxyModel pcpm = (ComponentProxyModel) AppMain
													.getApp().sdc.getIdTocomProxy()
													.get(sc.parentId());
											if(sc.parent() != null && AppMain.getApp().isInheritFrom(sc.parent().type, "sys::Folder")){
												CTabItem item = AppMain.getApp().addTabItemInEditor(pcpm);
												Object edit = item.getControl();
												cf = (ComponentFigure)((EditControl)edit).getComponentFigure(currentSearchResult.id());
												if(cf!=null){
													
													AppMain.getApp().getEditorTabFolder().setSelection(item);
													AppMain.getApp().setEc((EditControl)edit);
													if(!results.contains(cf))
														results.add(cf);
												}
											}
										}
										// The first search stops at the first match that has a
										// figure, or after trying the last match.
										if(cf!=null || index == comList.size() - 1){
											break;
										}
										index++;
										}
										// No match could be drawn: report it and empty comList
										// with index reset.
										if(cf==null){
											Result.setText("Component Not Found");
											comList.clear();
											index = 0;
											return;
										}
									
								AppMain.getApp().getCurrentSelectedComponentList()
								.clear();
						AppMain.getApp().getCurrentSelectedComponentList()
								.add(currentSearchResult);
						AppMain.getApp().updatePropertyList();
						Iterator ir = AppMain.getApp()
								.getCurrentSelectedComponentFigureList()
								.iterator();
						while (ir.hasNext()) {
							ComponentFigure tmp = (ComponentFigure) ir.next();
							tmp.setSelected(false);
						}
						AppMain.getApp()
								.getCurrentSelectedComponentFigureList()
								.clear();
						AppMain.getApp()
								.getCurrentSelectedComponentFigureList().add(cf);
						cf.setSelected(true);
						
						cf.getParent().repaint();
						Point p = cf.getLocation();
						int x =  p.x - AppMain.getApp().ec.getBack().getBounds().x;
						int y =  p.y- AppMain.getApp().ec.getBack().getBounds().y;
						Rectangle bounds = AppMain.getApp().ec.getFlowchart()
								.getViewport().getBounds();
						Point dest = new Point(0, 0);
						if(x>bounds.width/2){
							dest.x = x-bounds.width/2;
						} else{
							dest.x = 0;
						}
						if(y>bounds.height/2){
							dest.y = y-bounds.height/2;
						} else{
							dest.y = 0;
						}
						AppMain.getApp().ec.getFlowchart().getViewport().setViewLocation(dest);
								}
								else{
									Result.setText("Component Not Found");
								}								}
	 		}
	 });
		 btnFind.setBounds(69, 182, 80, 27);
		 btnFind.setText("Find");
		
		 
		 Button btnClose = new Button(container, SWT.NONE);
		 btnClose.addSelectionListener(new SelectionAdapter() {
		 	@Override
		 	public void widgetSelected(SelectionEvent e) {
				 self.close();
	 
	}
		 });

		 btnClose.setBounds(171, 182, 80, 27);
		 btnClose.setText("Close");
		 
		 Result = new Label(container, SWT.NONE);
		 Result.setBounds(69, 236, 145, 17);
	
		 return container;
	}

	/**
	 * Left empty so the standard OK and Cancel buttons are never created.
	 */
	@Override
	protected void createButtonsForButtonBar(Composite parent) {

	}

	/**
	 * Fixed window size that fits the absolute widget bounds set above.
	 */
	@Override
	protected org.eclipse.swt.graphics.Point getInitialSize() {
		return new org.eclipse.swt.graphics.Point(310, 334);
	}
	
	/*
	 * (non-Javadoc)
	 * @see org.eclipse.jface.dialogs.Dialog#configureShell(org.eclipse.swt.widgets.Shell)
	 */
	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("Search");
		// The icon is looked up relative to AppMain's class through SWTResourceManager.
		newShell.setImage(SWTResourceManager.getImage(AppMain.class, "icons/search.png"));
	}
	
	/**
	 * Depth-first pre-order walk: a component is tested before its children, so parents come ahead
	 * of their descendants and siblings keep the order children() returns. Matching is the same
	 * case-insensitive substring test on name or type name as the Return handler; a null root
	 * returns at once. The list parameter shadows the results field, so matches go into the list
	 * passed in, comList at the one call site.
	 */
	private void searchAll(SoxComponent root,java.util.List<SoxComponent > results){
		if(root == null){
			return;
		}
		if(root.name().toLowerCase().contains(name.getText().toLowerCase()) ||
				root.type.name.toLowerCase().contains(name.getText().toLowerCase())){
			results.add(root);
		}
		SoxComponent[] children = root.children(); 
		for(int i=0;i<children.length;i++){
			searchAll(children[i], results);
		}
	}
	
}
