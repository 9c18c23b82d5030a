/*
 * Menu action that invokes one action slot of a device component. When the slot takes no argument
 * it invokes at once. Otherwise it asks the user for a value, prefilled with a zero that matches
 * the type, converts the text to a Sedona value and invokes with it.
 */
package com.renlenix.xcpt;

import com.renlenix.dialog.SetValueDialog2;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.window.Window;

import sedona.Buf;
import sedona.Slot;
import sedona.Str;
import sedona.Type;
import sedona.Value;
import sedona.sox.SoxComponent;

/**
 * ActionAction.java
 * 
 */
public class ActionAction extends Action {

	private SoxComponent com;
	private Slot slot;

	public ActionAction(SoxComponent _com, Slot _slot) {
		super();
		com = _com;
		slot = _slot;
		this.setText(slot.name);
		this.setToolTipText("Action");
	}

	public void run() {
		int typeid = Type.predefinedId(slot.type.name);
		if (typeid == 0) { // normal action (void argument)
			try {
				// Failures are only printed; the user sees no message.
				AppMain.getApp().sdc.getC().invoke(com, slot, null);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return;
		}
		SetValueDialog2 setValueDialog = new SetValueDialog2(
				AppMain.getApp().getShell());

		// set value; 6 and 7 are the float and double type ids
		if (slot.type.isInteger())
			setValueDialog.setValueStr("0");
		else if (slot.type.id == 6 || slot.type.id == 7)
			setValueDialog.setValueStr("0.0");
		else
			setValueDialog.setValueStr("");

		if (setValueDialog.open() == Window.OK) {
			String value = setValueDialog.getValueStr();

			// A Buf argument is sent as a Str when the slot's asStr facet is set; otherwise the
			// typed text is decoded into a Buf.
			if (slot.type.name.equals("Buf")) {
				if ((slot.facets.getb("asStr"))) {
					try {
						AppMain.getApp().sdc.getC()
								.invoke(com, slot, Str.make(value));
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					try {
						Buf tmp = new Buf();
						AppMain.getApp().sdc.getC()
								.invoke(com, slot, tmp.decodeString(value));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				return;
			}

			if (slot.type.name.equals("Str")) {
				try {
					AppMain.getApp().sdc.getC()
							.invoke(com, slot, Str.make(value));
				} catch (Exception e) {
					e.printStackTrace();
				}
				return;
			}

			if (value == null)
				return;

			// Only primitive type ids are decoded; any other argument type ends here without an
			// invoke.
			if (Type.isPrimitive(typeid)) { // primitive type
				try {
					if (typeid == 1) { // invoke bool
						// Booleans are typed as integers: any non-zero number sends true and 0
						// sends false, while text that is not an integer throws and is only
						// printed.
						if (new Integer(value).intValue() != 0)
							AppMain.getApp()
									.sdc
									.getC()
									.invoke(com, slot,
											Value.defaultForType(typeid).decodeString("true"));
						else
							AppMain.getApp()
									.sdc
									.getC()
									.invoke(com, slot,
											Value.defaultForType(typeid).decodeString("false"));
					} else
						AppMain.getApp()
								.sdc
								.getC()
								.invoke(com, slot,
										Value.defaultForType(typeid).decodeString(value));
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				return;
			}
		}
	}
}
