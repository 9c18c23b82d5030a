/*
 * Lets the user pick one slot of a source component and one slot of a target component and, on OK,
 * asks the application's sdc to add a link between them. setFrom and setTo must be called before
 * the dialog opens, because createDialogArea fills the left list from from.type.slots and the
 * right list from to.type.slots. The two list listeners share the fromSlot and toSlot fields. Each
 * selection updates its own field and refreshes the link preview label, and a new source pick also
 * preselects matching targets. The OK listener reads both fields to build the link.
 */
package com.renlenix.dialog;

import com.renlenix.xcpt.AppMain;

import java.util.ArrayList;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.wb.swt.SWTResourceManager;

import sedona.Bool;
import sedona.Slot;
import sedona.sox.SoxComponent;

public class LinkFromToDialog extends Dialog {
	private List listLeft;
	private List listRight;
	private SoxComponent from;
	private SoxComponent to;
	/**
	 * Current picks, resolved by the list listeners through from.slot and to.slot; both must be
	 * non-null for OK to add a link.
	 */
	private Slot fromSlot;
	private Slot toSlot;
	private Label lblNewLabel;
	private Label lblLinkInfo;
	/**
	 * Create the dialog.
	 * @param parentShell
	 */
	public LinkFromToDialog(Shell parentShell) {
		super(parentShell);
	}
	
	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("Link");
		newShell.setImage(SWTResourceManager.getImage(AppMain.class, "icons/modules.png"));
	}

	/**
	 * Create contents of the dialog.
	 * @param parent
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		GridLayout gridLayout = (GridLayout) container.getLayout();
		// Four columns: the first row holds left list, arrow button, right list and a label with
		// no text; the second row holds the link preview label and three blank fillers.
		gridLayout.numColumns = 4;
		
		listLeft = new List(container, SWT.BORDER | SWT.V_SCROLL
				| SWT.MULTI);
		GridData gd_listLeft = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_listLeft.widthHint = 302;
		gd_listLeft.heightHint = 350;
		listLeft.setLayoutData(gd_listLeft);
		listLeft.addSelectionListener(new SelectionListener() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				
				// Only the first selected name is used even though the list allows multiple
				// selection; with nothing selected the name is null.
				String slot = listLeft.getSelectionCount() == 0 ? null : listLeft.getSelection()[0];
				fromSlot = from.slot(slot);
				
				// No source slot: the preview is blank if there is no target either, otherwise
				// both slot names show as ?, e.g. Link "a.?" --> "b.?".
				if(fromSlot == null) {
					if(toSlot == null)
						lblLinkInfo.setText("");
					else
						lblLinkInfo.setText("Link \""+from.name()+"."+"?"+"\""+" --> "+"\""+to.name()+"."+"?"+"\"");
					
					return;
				}
				
				// When no target is chosen or its type differs from the new source's type, the
				// target list is reselected to the matching slots; the preview keeps ? for the
				// target because toSlot itself is not changed here.
				if(toSlot == null || !(toSlot.type.equals(fromSlot.type))) {
					// select every writable target slot whose type matches the source slot
					Slot endSlot = null;
					Slot[] endSlots = to.type.slots;
					java.util.List<String> endIndices = new ArrayList<>();
					for (int i = 0; i < endSlots.length; i++) {
						endSlot = endSlots[i];
						// A slot is skipped when its readonly facet equals Bool.TRUE, and a
						// missing facet counts as writable; e.g. an int source against target
						// slots in:int, out:int readonly and en:bool selects only in.
						if ((endSlot == null || endSlot.facets.get("readonly") == null || !(endSlot.facets.get("readonly").equals(Bool.TRUE))) && endSlot.type.equals(fromSlot.type)) {
							endIndices.add(endSlot.name);
						}
					}
					// setSelection replaces the whole selection, so earlier picks in the right
					// list are cleared.
					listRight.setSelection(endIndices.toArray(new String[endIndices.size()]));
					
					
					lblLinkInfo.setText("Link \""+from.name()+"."+fromSlot.name+"\""+" --> "+"\""+to.name()+"."+"?"+"\"");
				} else {
					// Types already agree, so the full link is shown, e.g. Link "a.out" -->
					// "b.in".
					lblLinkInfo.setText("Link \""+from.name()+"."+fromSlot.name+"\""+" --> "+"\""+to.name()+"."+toSlot.name+"\"");
				}
				
			}
			
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				
				
			}
		});
		
		Button btnArrow = new Button(container, SWT.NONE);
		btnArrow.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				
			}
		});
		
		listRight = new List(container, SWT.BORDER | SWT.V_SCROLL
				| SWT.MULTI);
		GridData gd_listRight = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_listRight.heightHint = 350;
		gd_listRight.widthHint = 302;
		listRight.setLayoutData(gd_listRight);
		listRight.addSelectionListener(new SelectionListener() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				
				// Only the first selected name is used; toSlot becomes whatever to.slot returns
				// for it.
				String slot = listRight.getSelectionCount() == 0 ? null : listRight.getSelection()[0];
				toSlot = to.slot(slot);
				
				// Same preview handling as the left listener while no source slot is picked.
				if(fromSlot == null) {
					if(toSlot == null)
						lblLinkInfo.setText("");
					else
						lblLinkInfo.setText("Link \""+from.name()+"."+"?"+"\""+" --> "+"\""+to.name()+"."+"?"+"\"");
					
					return;
				}
				
				// Unlike the left listener, a target pick does not compare types with the source
				// or change the other list.
				if(toSlot != null) {
					lblLinkInfo.setText("Link \""+from.name()+"."+fromSlot.name+"\""+" --> "+"\""+to.name()+"."+toSlot.name+"\"");
				} else {
					lblLinkInfo.setText("Link \""+from.name()+"."+fromSlot.name+"\""+" --> "+"\""+to.name()+"."+"?"+"\"");
				}
				
			}
			
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				
				
			}
		});
		
		// Names are added in the order of from.type.slots; the listeners map a selected name back
		// to a slot with from.slot.
		if(from != null) {
			Slot[] fromSlots = from.type.slots;
			Slot slot = null;
			for(int i=0; i<fromSlots.length; i++) {
				slot = fromSlots[i];
				listLeft.add(slot.name);
			}
		}
		
		btnArrow.setText("->>");
		
		lblNewLabel = new Label(container, SWT.NONE);
		GridData gd_lblNewLabel = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_lblNewLabel.widthHint = 305;
		lblNewLabel.setLayoutData(gd_lblNewLabel);
		
		lblLinkInfo = new Label(container, SWT.NONE);
		GridData gd_lblLinkInfo = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_lblLinkInfo.widthHint = 305;
		lblLinkInfo.setLayoutData(gd_lblLinkInfo);
		lblLinkInfo.setText("  ");
		
		// Three empty labels fill the rest of the second grid row after the preview label.
		new Label(container, SWT.NONE);
		
		new Label(container, SWT.NONE);
		
		new Label(container, SWT.NONE);
		
		if(to != null) {
			Slot[] toSlots = to.type.slots;
			
			Slot slot = null;
			for(int i=0; i<toSlots.length; i++) {
				slot = toSlots[i];
				listRight.add(slot.name);
			}
		}

		return container;
	}

	/**
	 * Create contents of the button bar.
	 * @param parent
	 */
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		Button button = createButton(parent, IDialogConstants.OK_ID,
				IDialogConstants.OK_LABEL, true);
		button.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				// Component ids and slot ids are passed, not names; if either side is unpicked no
				// link is added.
				if (fromSlot != null && toSlot != null)
					AppMain.getApp().sdc.addLink(from.id(), fromSlot.id, to.id(), toSlot.id);
			}
		});
		
		createButton(parent, IDialogConstants.CANCEL_ID,
				IDialogConstants.CANCEL_LABEL, false);
	}

	/**
	 * Return the initial size of the dialog.
	 */
	@Override
	protected Point getInitialSize() {
		return new Point(713, 516);
	}

	public SoxComponent getFrom() {
		return from;
	}

	public void setFrom(SoxComponent from) {
		this.from = from;
	}

	public SoxComponent getTo() {
		return to;
	}

	public void setTo(SoxComponent to) {
		this.to = to;
	}
	
	
}
