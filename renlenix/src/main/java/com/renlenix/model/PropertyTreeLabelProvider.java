/*
 * Turns tree rows into text for a two-column table: column 0 shows the row's slot name with its
 * first letter capitalized, and column 1 shows its value. Rows that already carry a value, such as
 * link rows and the name row, show it unchanged. Rows with a parent component and no value read
 * the slot's current value from that component and reformat it by slot type and facets. Elements
 * that are not rows get an empty value column.
 */
package com.renlenix.model;

import com.renlenix.xcpt.AppMain;
import com.ibm.icu.text.NumberFormat;

import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.swt.graphics.Image;

import sedona.Link;
import sedona.Slot;
import sedona.Type;
import sedona.Value;
import sedona.sox.SoxComponent;

public class PropertyTreeLabelProvider implements ITableLabelProvider {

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
				String slot = ((PropertyModel)element).getSlot();
				// Only the first character is upper-cased, so "start1" becomes "Start1".
				return slot.substring(0, 1).toUpperCase()+slot.substring(1, slot.length());
			}
			else if (element instanceof SoxComponent)
			{
				String name = ((SoxComponent)element).name();
				return name;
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
					
					SoxComponent com = ((PropertyModel)element).getParent();
					// if the value is null, show it empty
					if(value == null)
						return "";
					String val = value.toString();

					if (AppMain.getApp().isInheritFrom(((PropertyModel)element).getParent().type, "basicSchedule::DailySchedule"))
					{
						// schedule times are stored in minutes, show them as hours:minutes
						if(slot.name.equals("start1") || slot.name.equals("start2")
								|| slot.name.equals("dur1") || slot.name.equals("dur2"))
						{
							// Whole minutes split into hours and remaining minutes with no zero
							// padding: 545 gives 9 and 5, shown as "9:5".
							Integer totalMinObj = new Integer(val);
							int totalMin =  totalMinObj.intValue();
							int hours = totalMin/60;
							int minutes = totalMin % 60;
							val = hours+":"+minutes;
							return val;
						}
					}
					// For float type, limit 2 decimals
					if(slot.type.id == Type.predefinedId("float"))
					{
						// Without an exponent, and with no precision facet, the fraction is cut to
						// two digits without rounding, so "3.14159" shows as "3.14". With a
						// precision facet, the float is instead formatted by the default-locale
						// number format with that many fraction digits.
						if (val.indexOf('E') == -1){
							String parts[] = val.split("\\.");
							if(parts.length >1)
							{
								if(slot.facets.get("precision") == null)
								{				
									if(parts[1].length() > 2)
									val = parts[0]+"."+parts[1].substring(0, 2);
								}
								else
								{
									float data = com.getFloat(slot);
									NumberFormat formatter = NumberFormat.getNumberInstance();
									formatter.setMaximumFractionDigits(slot.facets.geti("precision"));
									val = formatter.format(data);	
								}
							}
						}
						else
						{
							// Exponent strings are kept as they are, except magnitudes up to
							// 0.001, which show as "0.00".
							if(Math.abs(com.getFloat(slot)) <= 0.001)
								val = "0.00";
						}

					}
					// Doubles follow the same rules with four digits: "2.718281" shows as
					// "2.7181", and tiny exponent values show as "0.0000".
					if(slot.type.id == Type.predefinedId("double"))
					{
						if (val.indexOf('E') == -1){
							String parts[] = val.split("\\.");
							if(parts.length >1)
							{
								if(slot.facets.get("precision") == null)
								{				
									if(parts[1].length() > 4)
									val = parts[0]+"."+parts[1].substring(0, 4);
								}
								else
								{
									double data = com.getDouble(slot);
									NumberFormat formatter = NumberFormat.getNumberInstance();
									formatter.setMaximumFractionDigits(slot.facets.geti("precision"));
									val = formatter.format(data);	

								}
							}
						}
						else
						{
							if(Math.abs(com.getDouble(slot)) <= 0.001)
								val = "0.0000";
						}
					}

					// For slots with a range facet, show the option name at the value's index
					if(slot.facets.gets("range") != null)
					{
						// The facet is a comma-separated list of names, indexed by the integer
						// value: range "off,on" with value "1" shows "on".
						String range = slot.facets.gets("range");
						String options[] = range.split(",");
						val = options[Integer.parseInt(val)];	
					}
					// for Int type, handle special value
			
					if(slot.type.id == Type.predefinedId("int") && val.equals("-2147483648")){
						val = "min";				
					}
					return val;
				}
				else				
					return ((PropertyModel)element).getValue();

			}
			else
				return "";
		}
		return "";
	}
}
