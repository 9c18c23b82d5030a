/*
 * Labels slot rows in a three-column table: the raw slot name, the value, and the slot's facets as
 * text. Rows without a parent, or with a stored value, show that value directly. Otherwise the
 * current value is read from the parent component, and float and double values are trimmed.
 * Components and links fill only the name column.
 */
package com.renlenix.model;

import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.swt.graphics.Image;

import sedona.Link;
import sedona.Slot;
import sedona.Type;
import sedona.Value;
import sedona.sox.SoxComponent;

public class SlotsLabelProvider implements ITableLabelProvider {

	@Override
	public void addListener(ILabelProviderListener listener) {
	}

	@Override
	public void dispose() {
	}

	@Override
	public boolean isLabelProperty(Object element, String property) {
		return false;
	}

	@Override
	public void removeListener(ILabelProviderListener listener) {
	}

	@Override
	public Image getColumnImage(Object element, int columnIndex) {
		return null;
	}

	@Override
	public String getColumnText(Object element, int columnIndex) {

		if (columnIndex == 0)
		{
			if(element instanceof PropertyModel)
			{
				return ((PropertyModel)element).getSlot();
			}
			else if (element instanceof SoxComponent)
			{
				return ((SoxComponent)element).name();
			}
			else if (element instanceof Link)
				return ((Link)element).toString();
		}
		if (columnIndex == 1)
		{
			if(element instanceof PropertyModel)
			{
				
				if (((PropertyModel)element).getParent()!=null
						&& ((PropertyModel)element).getValue() == null )
				{
					Slot slot = ((PropertyModel)element).getParent().slot(((PropertyModel)element).getSlot());
					Value value = ((PropertyModel)element).getParent().get(slot);

					// if the value is null, show it empty
					if(value == null)
						return "";
					String val = value.toString();
					// For float type, limit 2 decimals
					if(slot.type.id == Type.predefinedId("float"))
					{
						// Float fractions are cut to two digits, not rounded, unless the text uses
						// an exponent: "1.2345" shows as "1.23", and "2.5" stays as it is.
						String parts[] = val.split("\\.");
						if(parts.length >1 && val.indexOf('E') == -1)
						{
							if(parts[1].length() > 2)
								val = parts[0]+"."+parts[1].substring(0, 2);
						}
					}
					if(slot.type.id == Type.predefinedId("double"))
					{
						// Doubles keep at most four fraction digits in the same way, so "0.123456"
						// shows as "0.1234".
						String parts[] = val.split("\\.");
						if(parts.length >1 && val.indexOf('E') == -1)
						{
							if(parts[1].length() > 4)
								val = parts[0]+"."+parts[1].substring(0, 4);
						}
					}
					return val;
				}
				else				
					return ((PropertyModel)element).getValue();

			}
			else
				return "";
		}
		
		if (columnIndex == 2)
		{
			if(element instanceof PropertyModel)
			{
				String slotName = ((PropertyModel)element).getSlot();
				// Facets need both a slot name and a parent component, so link rows, which have no
				// parent, get an empty facet column.
				if (slotName == null)
					return "";
				if (((PropertyModel)element).getParent() == null)
					return "";
				Slot slot = ((PropertyModel)element).getParent().slot(((PropertyModel)element).getSlot());
				// A name that the component's type does not know yields no slot and an empty cell.
				if (slot != null)
					return slot.facets.toString();
			}
				
		}
		return "";
	}
}
