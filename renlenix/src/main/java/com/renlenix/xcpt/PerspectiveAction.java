/*
 * Toolbar drop-down action whose menu holds three check items that show or hide the navigation,
 * kits and properties tab folders of the main window. The three boolean fields hold the visibility
 * each item last set and outlive any single menu, so every newly built menu starts with matching
 * check marks. Clicking an item flips its flag, the folder's visibility and its own check state
 * together.
 */
package com.renlenix.xcpt;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuCreator;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

public class PerspectiveAction  extends Action{
	/**
	 * All three flags start true, so the first menu shows every item checked.
	 */
	private boolean openNavi = true;
	private boolean openPlat = true;
	private boolean openProp = true;
	
	public PerspectiveAction(){	
		super("perspective", AS_DROP_DOWN_MENU);

		setToolTipText("perspective window hide or open");
		
  	    setImageDescriptor(ImageDescriptor.createFromFile(
                PerspectiveAction.class, "icons/sidebar.png"));
  	    
  	    setMenuCreator(new IMenuCreator(){
			private Menu menu;

			public void dispose() {
				if (menu != null)
					menu.dispose();
			}

			// This returns null, so the items are offered only through the drop-down menu built
			// for a Control.
			public Menu getMenu(Menu parent) {
				return null;
			}

			// Any earlier menu is disposed before a new one is built, so at most one menu from
			// this creator exists and each rebuild reads the current flags.
			public Menu getMenu(Control parent) {
				dispose();
				menu = new Menu(parent);
				MenuItem menuItem = new MenuItem(menu, SWT.CHECK);
				menuItem.setText("Navigation");
				menuItem.setSelection(openNavi);
				menuItem.addSelectionListener(new SelectionAdapter(){
					// For example, with openNavi true, a click sets it false, hides
					// deviceTabFolder and unchecks the item; the next click reverses all three.
					public void widgetSelected(SelectionEvent e){
						MenuItem menuItem = (MenuItem) e.getSource();
						if(openNavi){
							openNavi = false;
							AppMain.getApp().deviceTabFolder.setVisible(false);
							menuItem.setSelection(false);
						}else{
							openNavi = true;
							AppMain.getApp().deviceTabFolder.setVisible(true);
							menuItem.setSelection(true);
						}
					}
				});
				
				menuItem = new MenuItem(menu, SWT.CHECK);
				menuItem.setText("Kits");
				menuItem.setSelection(openPlat);
				menuItem.addSelectionListener(new SelectionAdapter(){
					// This is the same toggle for the kits folder, tracked by openPlat.
					public void widgetSelected(SelectionEvent e){
						MenuItem menuItem = (MenuItem) e.getSource();
						if(openPlat){
							openPlat = false;
							AppMain.getApp().libraryTabFolder.setVisible(false);
							menuItem.setSelection(false);
						}else{
							openPlat = true;
							AppMain.getApp().libraryTabFolder.setVisible(true);
							menuItem.setSelection(true);
						}
					}
				});
				
				menuItem = new MenuItem(menu, SWT.CHECK);
				menuItem.setText("Properties");
				menuItem.setSelection(openProp);
				menuItem.addSelectionListener(new SelectionAdapter(){
					// This is the same toggle for the properties folder, tracked by openProp.
					public void widgetSelected(SelectionEvent e){
						MenuItem menuItem = (MenuItem) e.getSource();
						if(openProp){
							openProp = false;
							AppMain.getApp().propertyTabFolder.setVisible(false);
							menuItem.setSelection(false);
						}else{
							openProp = true;
							AppMain.getApp().propertyTabFolder.setVisible(true);
							menuItem.setSelection(true);
						}
					}
				});
				return menu;
			}
  	    });
  	    

	}
	
	public void run(){
		
	}
}
