/*
 * Shows a dialog in which the user picks one property slot on a source SOX component and one on a
 * target, then asks the application's sdc object to add a link between them. Callers set from and
 * to before the dialog is opened, and createDialogArea lists each component's property slots,
 * except "meta", in two tree viewers. Picking an item in one tree recolours the items of the other
 * tree: gray marks a slot the handlers treat as not linkable. The fromSlot and toSlot fields are
 * shared by both tree listeners and by the OK handler, and linkInfo shows the pending link with
 * "?" for a side not yet chosen. The OK button checks type compatibility again before calling
 * addLink, and both buttons close the dialog.
 */
package com.renlenix.dialog;

import com.renlenix.model.LinkSlotContentProvider;
import com.renlenix.model.LinkSlotLabelProvider;
import com.renlenix.xcpt.AppMain;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.wb.swt.SWTResourceManager;

import sedona.Bool;
import sedona.Slot;
import sedona.sox.SoxComponent;

public class LinkDialog extends Dialog {

	private SoxComponent from;
	private SoxComponent to;

	private Slot fromSlot;
	private Slot toSlot;
	private Label linkInfo;

	private TreeViewer fromTreeViewer;

	private TreeViewer toTreeViewer;
	/**
	 * Holds the dialog so the anonymous listeners can call close() on it, because inside a
	 * listener "this" refers to the listener.
	 */
	private LinkDialog self = this;

	public LinkDialog(Shell parentShell) {
		super(parentShell);
	}

	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("Link");
		newShell.setImage(SWTResourceManager.getImage(AppMain.class, "icons/modules.png"));
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		// With no layout, every child is placed by absolute setBounds pixels, sized to fit the
		// 626x436 shell from getInitialSize.
		container.setLayout(null);

		Label lblFrom = new Label(container, SWT.NONE);
		lblFrom.setBounds(10, 10, 100, 17);

		Label lblTo = new Label(container, SWT.NONE);
		lblTo.setBounds(324, 10, 100, 17);

		Label lblArrow = new Label(container, SWT.NONE);
		lblArrow.setBounds(284, 173, 34, 17);
		lblArrow.setText("-->>");

		linkInfo = new Label(container, SWT.NONE);
		linkInfo.setBounds(10, 324, 285, 17);

		fromTreeViewer = new TreeViewer(container, SWT.LEFT | SWT.BORDER | SWT.V_SCROLL);
		Tree fromTree = fromTreeViewer.getTree();

		fromTree.setBounds(10, 39, 256, 277);

		// The list stays empty when from is null. Slots are kept in the type's own order. The
		// recolouring loops rely on this order, since they count tree items with k and advance k
		// only for slots that pass this same filter.
		List fromSlotList = new ArrayList();
		if (from != null) {
			lblFrom.setText("From: " + from.name());
			Slot[] fromSlots = from.type.slots;
			for (int i = 0; i < fromSlots.length; i++) {
				if (fromSlots[i].isProp() && !fromSlots[i].name.equals("meta")) {
					fromSlotList.add(fromSlots[i]);
				}
			}
		}
		// Only toSlot is reset when the area is built, so a value given through setToSlot is
		// dropped while fromSlot keeps its preset value.
		toSlot = null;

		fromTreeViewer.setContentProvider(new LinkSlotContentProvider());
		fromTreeViewer.setLabelProvider(new LinkSlotLabelProvider());
		fromTreeViewer.setInput(fromSlotList);

		// Colours the source items black, which is the state the selection handlers read as
		// selectable.
		TreeItem[] fromItems = fromTreeViewer.getTree().getItems();
		for (int i = 0; i < fromItems.length; i++) {
			TreeItem item = fromItems[i];
			Slot slot = (Slot) item.getData();
			if ((slot != null) && (slot.isProp())) {
				item.setForeground(ColorConstants.black);
			}
		}

		fromTree.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent e) {
			}

			public void widgetSelected(SelectionEvent e) {
				// A gray foreground is the only marker the handlers use for "not linkable".
				// Picking a gray item clears fromSlot and leaves "?" on the source side of
				// linkInfo.
				fromSlot = (Slot) ((TreeItem) e.item).getData();
				if (((TreeItem) e.item).getForeground().equals(ColorConstants.gray)) {
					fromSlot = null;
					if (toSlot != null) {
						linkInfo.setText("Link \"" + from.name() + "." + "?" + "\"" + " --> " + "\"" + to.name() + "."
								+ toSlot.name + "\"");
					} else {
						linkInfo.setText("Link \"" + from.name() + "." + "?" + "\"" + " --> " + "\"" + to.name() + "."
								+ "?" + "\"");
					}
				} else if ((toSlot != null)
						&& ((toSlot.type.equals(fromSlot.type))
								|| (((fromSlot.type.qname.equals("sys::byte")) || (fromSlot.type.qname.equals("sys::short"))
										|| (fromSlot.type.qname.equals("sys::int")) || (fromSlot.type.qname.equals("sys::long")))
										&& (toSlot.type.qname.equals("sys::int")))
								|| ((toSlot.type.qname.equals("sys::byte")) || (toSlot.type.qname.equals("sys::short"))
										|| (toSlot.type.qname.equals("sys::long"))))) {
					// Reached when a target is already chosen and the pair passes this looser
					// test: the types are equal, or an integer source goes to sys::int, or the
					// target is byte, short or long. The target tree is then recoloured against
					// the new source.
					linkInfo.setText("Link \"" + from.name() + "." + fromSlot.name + "\"" + " --> " + "\"" + to.name()
							+ "." + toSlot.name + "\"");

					// A target slot whose readonly facet is Bool.TRUE turns gray. Any other slot
					// turns black only if its type equals the source type or the source is byte or
					// short and the slot is sys::int. For example, a sys::short source leaves a
					// writable sys::int slot black.
					Slot temslot = null;
					Slot[] slots = to.type.slots;
					int k = 0;
					for (int j = 0; j < slots.length; j++) {
						temslot = slots[j];

						if (!temslot.isProp() || temslot.name.equals("meta")) {
							continue;
						}

						if ((temslot != null)
								&& (temslot.facets.get("readonly") != null && temslot.facets.get("readonly")
										.equals(Bool.TRUE))) {
							toTreeViewer.getTree().getItem(k).setGrayed(true);
							toTreeViewer.getTree().getItem(k++).setForeground(ColorConstants.gray);
						} else if ((!temslot.type.equals(fromSlot.type))
								&& (!(((fromSlot.type.qname.equals("sys::byte")) || (fromSlot.type.qname.equals("sys::short"))) && (temslot.type.qname
										.equals("sys::int"))))) {
							toTreeViewer.getTree().getItem(k).setGrayed(true);
							toTreeViewer.getTree().getItem(k++).setForeground(ColorConstants.gray);
						} else {
							toTreeViewer.getTree().getItem(k).setGrayed(false);
							toTreeViewer.getTree().getItem(k++).setForeground(ColorConstants.black);
						}
					}
				} else {
					// Runs when no target is chosen or the pair failed. It applies the same rule
					// by qname, but each black item is also selected and stored in toSlot, so when
					// several targets qualify the last one stays selected. linkInfo still shows
					// "?" for the target.
					Slot temslot = null;
					Slot[] slots = to.type.slots;
					int k = 0;
					for (int j = 0; j < slots.length; j++) {
						temslot = slots[j];

						if (!temslot.isProp() || temslot.name.equals("meta")) {
							continue;
						}

						if ((temslot != null)
								&& (temslot.facets.get("readonly") != null && temslot.facets.get("readonly")
										.equals(Bool.TRUE))) {
							toTreeViewer.getTree().getItem(k).setGrayed(true);
							toTreeViewer.getTree().getItem(k++).setForeground(ColorConstants.gray);
						} else if ((!temslot.type.qname.equals(fromSlot.type.qname)
								&& (!(((fromSlot.type.qname.equals("sys::byte")) || (fromSlot.type.qname
										.equals("sys::short"))) && (temslot.type.qname.equals("sys::int")))))) {
							toTreeViewer.getTree().getItem(k).setGrayed(true);
							toTreeViewer.getTree().getItem(k++).setForeground(ColorConstants.gray);
						} else {
							toTreeViewer.getTree().getItem(k).setGrayed(false);
							toTreeViewer.getTree().getItem(k).setForeground(ColorConstants.black);
							toTreeViewer.getTree().setSelection(toTreeViewer.getTree().getItem(k++));
							toSlot = slots[j];
						}
					}

					linkInfo.setText("Link \"" + from.name() + "." + fromSlot.name + "\"" + " --> " + "\"" + to.name()
							+ "." + "?" + "\"");
				}
			}
		});

		// The source listener reads toTreeViewer only when an event fires, after createDialogArea
		// has returned, so by then the viewer exists.
		toTreeViewer = new TreeViewer(container, SWT.LEFT | SWT.BORDER | SWT.V_SCROLL);
		Tree toTree = toTreeViewer.getTree();

		toTree.setBounds(324, 40, 256, 276);

		Button OKButton = new Button(container, SWT.NONE);
		OKButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// The strict test: both slots are set and their qnames are equal, or a byte or
				// short source goes into sys::int. For example, a sys::byte source and a sys::int
				// target pass, but sys::long into sys::int fails here even though the tree handler
				// accepts it.
				if ((fromSlot != null)
						&& (toSlot != null)
						&& ((fromSlot.type.qname.equals(toSlot.type.qname))
								|| (((fromSlot.type.qname.equals("sys::byte")) || (fromSlot.type.qname
										.equals("sys::short"))) && (toSlot.type.qname.equals("sys::int"))))) {
					// The link is identified by the component ids and slot ids, not by names.
					AppMain.getApp().sdc.addLink(from.id(), fromSlot.id, to.id(), toSlot.id);
				} else {
					MessageDialog.openError(AppMain.getApp().getShell(), "Error", "The Two Slots Can't be Connected. Please Select Again.");
				}
				// The dialog closes after both the success and the error path, so the user must
				// reopen it to retry.
				self.close();
			}
		});
		OKButton.setBounds(383, 341, 80, 27);
		OKButton.setText("OK");

		Button CancelButton = new Button(container, SWT.NONE);
		CancelButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				self.close();
			}
		});
		CancelButton.setBounds(484, 341, 80, 27);
		CancelButton.setText("Close");

		// Uses the same filter as the source list, which the index k in the source handler depends
		// on.
		List toSlotList = new ArrayList();
		if (to != null) {
			lblTo.setText("To: " + to.name());
			Slot[] toSlots = to.type.slots;
			for (int i = 0; i < toSlots.length; i++) {
				if (toSlots[i].isProp() && !toSlots[i].name.equals("meta")) {
					toSlotList.add(toSlots[i]);
				}
			}
		}
		toTreeViewer.setContentProvider(new LinkSlotContentProvider());
		toTreeViewer.setLabelProvider(new LinkSlotLabelProvider());
		toTreeViewer.setInput(toSlotList);

		toTree.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent e) {
			}

			public void widgetSelected(SelectionEvent e) {
				toSlot = (Slot) ((TreeItem) e.item).getData();
				// Picking a gray target clears toSlot, so OK reports an error until a black target
				// is chosen.
				if (((TreeItem) e.item).getForeground().equals(ColorConstants.gray)) {
					toSlot = null;
					if (fromSlot != null) {
						linkInfo.setText("Link \"" + from.name() + "." + fromSlot.name + "\"" + " --> " + "\""
								+ to.name() + "." + "?" + "\"");
					} else {
						linkInfo.setText("Link \"" + from.name() + "." + "?" + "\"" + " --> " + "\"" + to.name() + "."
								+ "?" + "\"");
					}
				} else if (fromSlot == null) {
					Slot temslot = null;
					Slot[] slots = from.type.slots;
					int k = 0;
					for (int j = 0; j < slots.length; j++) {
						temslot = slots[j];

						if (!temslot.isProp() || temslot.name.equals("meta")) {
							continue;
						}

						// Only source slots with a true readonly or config facet can turn black,
						// and only when the types match or a byte or short slot meets an int,
						// short or byte target. Every other source slot is shown gray.
						if (temslot != null
								&& ((temslot.facets.get("readonly") != null && temslot.facets.get("readonly").equals(
										Bool.TRUE)) || (temslot.facets.get("config") != null && temslot.facets.get(
										"config").equals(Bool.TRUE)))) {
							if ((!temslot.type.equals(toSlot.type))
									&& (!(((temslot.type.qname.equals("sys::byte")) || (temslot.type.qname.equals("sys::short"))) && ((toSlot.type.qname
											.equals("sys::int")) || (toSlot.type.qname.equals("sys::short")) || (toSlot.type.qname
											.equals("sys::byte")))))) {
								fromTreeViewer.getTree().getItem(k).setGrayed(true);
								fromTreeViewer.getTree().getItem(k++).setForeground(ColorConstants.gray);
							} else {
								fromTreeViewer.getTree().getItem(k).setGrayed(true);
								fromTreeViewer.getTree().getItem(k++).setForeground(ColorConstants.black);
							}
						} else {
							fromTreeViewer.getTree().getItem(k).setGrayed(false);
							fromTreeViewer.getTree().getItem(k++).setForeground(ColorConstants.gray);
						}
					}
					linkInfo.setText("Link \"" + from.name() + "." + "?" + "\"" + " --> " + "\"" + to.name() + "."
							+ toSlot.name + "\"");
				} else {
					// When both sides are set, only linkInfo changes. The source tree is not
					// recoloured.
					if (!((TreeItem) e.item).getForeground().equals(ColorConstants.gray)) {
						linkInfo.setText("Link \"" + from.name() + "." + fromSlot.name + "\"" + " --> " + "\""
								+ to.name() + "." + toSlot.name + "\"");
					} else {
						toSlot = null;
						linkInfo.setText("Link \"" + from.name() + "." + fromSlot.name + "\"" + " --> " + "\""
								+ to.name() + "." + "?" + "\"");
					}
				}
			}
		});

		return container;
	}

	/**
	 * Left empty so the standard button bar is not created. The OK and Close buttons live in the
	 * dialog area instead.
	 */
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
	}

	@Override
	protected Point getInitialSize() {
		return new Point(626, 436);
	}

	public SoxComponent getFrom() {
		return from;
	}

	/**
	 * Must be called before the dialog opens, because createDialogArea reads from to fill the
	 * source tree and its label.
	 */
	public void setFrom(SoxComponent from) {
		this.from = from;
	}

	public SoxComponent getTo() {
		return to;
	}

	/**
	 * Must be called before the dialog opens, because the target tree is filled from it when the
	 * area is built.
	 */
	public void setTo(SoxComponent to) {
		this.to = to;
	}

	public Slot getFromSlot() {
		return fromSlot;
	}

	public void setFromSlot(Slot fromSlot) {
		this.fromSlot = fromSlot;
	}

	public Slot getToSlot() {
		return toSlot;
	}

	public void setToSlot(Slot toSlot) {
		this.toSlot = toSlot;
	}
}
