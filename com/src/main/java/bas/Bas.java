package bas;

import gui.JTagBox;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JOptionPane;

import bas.Bas.Enum.*;
import bas.Bas.Enum.ModReg.Ref;
import bas.Bas.Xml.*;
import rdom.Document;
import rdom.Element;

public class Bas {

	/**
	 * Number of virtual channels newDefaultUnit creates in a virtual unit of a BAS_CONTROL or
	 * BASR8_NG system; when it is zero such a unit gets no channels.
	 */
	public static int 	basVirtualQty;
	/**
	 * Number of relay channels appended to a BAS_CTL unit after its 16 fixed channels; they take
	 * positions 16 and up, which getChnGroup maps to BAS_RELAY.
	 */
	public static int 	basRelayQty;
	/**
	 * When this equals 1, newChn and setChnDefault both leave out the ws_control tag, so channels
	 * built then have no ws_control child element.
	 */
	public static int   BASC_firmwareVersion;
	/**
	 * Set by the BacUnitsFcn constructor to the most recently built instance. GroupFcn.boxChanged
	 * uses it to refill the unit list after the group changes, so a BacUnitsFcn must exist before
	 * a group is picked.
	 */
	public static JTagBox.TagBoxFcn bacUnitsFcn;
	/**
	 * Set by the ModRegEndianFcn constructor. ModRegTypeFcn.boxChanged refills this box because
	 * the endian choices depend on the register size it has just written.
	 */
	public static JTagBox.TagBoxFcn modRegEndianFcn;

	/**
	 * Holds the enums whose constant names are the text stored in the configuration and whose
	 * toString gives the text shown to the user.
	 */
	public static class Enum {
		/**
		 * Each constant pairs a display label with its numeric object code from Def. enum_val
		 * holds that code, while the stored bac_type text is the constant name.
		 */
		public enum BacType {
			ANALOG_INPUT ("Analog Input" , Def.ANALOG_INPUT ),
			ANALOG_OUTPUT("Analog Output", Def.ANALOG_OUTPUT),
			ANALOG_VALUE ("Analog Value", Def.ANALOG_VALUE ),
			BINARY_INPUT ("Binary Input", Def.BINARY_INPUT ),
			BINARY_OUTPUT("Binary Output", Def.BINARY_OUTPUT),
			BINARY_VALUE ("Binary Value", Def.BINARY_VALUE ),
			ACCUMULATOR  ("Accumulator", Def.ACCUMULATOR  );
			
			private String enum_txt;
			public int enum_val;
			
			BacType(String txt, int val) {
				enum_txt = txt;
				enum_val = val;
			}
			
			public String toString() {
				return enum_txt;
			}
			
			/**
			 * Instance method that reads the channel's bac_type child text and resolves it through
			 * the static valueOf(String). It needs a constant to be called on, and it throws
			 * IllegalArgumentException for text that names no constant.
			 */
			public BacType valueOf(Element chn) {
				return valueOf(ChnTag.bac_type.getText(chn));
			}
			
			/**
			 * Numeric codes keyed by object kind. The constants above use codes 0 to 5 and 23; the
			 * other codes are not tied to any constant here.
			 */
			public class Def {
				public static final int ANALOG_INPUT  = 0;
				public static final int ANALOG_OUTPUT = 1;
				public static final int ANALOG_VALUE  = 2;
				public static final int BINARY_INPUT  = 3;
				public static final int BINARY_OUTPUT = 4;
				public static final int BINARY_VALUE  = 5;
				public static final int CALENDAR      = 6;
				public static final int COMMAND       = 7;
				public static final int DEVICE        = 8;
				public static final int EVENT_ENROLLMENT = 9;
				public static final int FILE          = 10;
				public static final int GROUP         = 11;
				public static final int LOOP          = 12;
				public static final int MULTI_STATE_INPUT  = 13;
				public static final int MULTI_STATE_OUTPUT = 14;
				public static final int NOTIFICATION_CLASS = 15;
				public static final int PROGRAM       = 16;
				public static final int SCHEDULE      = 17;
				public static final int ACCUMULATOR   = 23;
			}
		}
		
		/**
		 * Constants of one group must stay next to each other in declaration order, and groupName
		 * must equal a Group constant name. BacUnitsFcn lists a group by walking forward from its
		 * first unit until groupName changes, and GroupFcn resolves the group with
		 * Group.valueOf(groupName).
		 */
		public enum BacUnits {
			SQUARE_METERS                   ("SqM"          , "AREA"),
			SQUARE_FEET                     ("SqF"          , "AREA"),
			
			MILLIAMPERES                    ("mA"           , "ELECTRICAL"),
			AMPERES                         ("A"            , "ELECTRICAL"),
			OHMS                            ("Ohms"         , "ELECTRICAL"),
			VOLTS                           ("Volts"        , "ELECTRICAL"),
			KILOVOLTS                       ("KV"           , "ELECTRICAL"),
			MEGAVOLTS                       ("MV"           , "ELECTRICAL"),
			VOLT_AMPERES                    ("VA"           , "ELECTRICAL"),
			KILOVOLT_AMPERES                ("KVA"          , "ELECTRICAL"),
			MEGAVOLT_AMPERES                ("MVA"          , "ELECTRICAL"),
			VOLT_AMPERES_REACTIVE           ("VAR"          , "ELECTRICAL"),
			KILOVOLT_AMPERES_REACTIVE       ("KVAR"         , "ELECTRICAL"),
			MEGAVOLT_AMPERES_REACTIVE       ("MVAR"         , "ELECTRICAL"),
			DEGREES_PHASE                   ("Deg Ph"       , "ELECTRICAL"),
			POWER_FACTOR                    ("PF"           , "ELECTRICAL"),
			
			JOULES                          ("J"            , "ENERGY"),
			KILOJOULES                      ("KJ"           , "ENERGY"),
			WATT_HOURS                      ("WH"           , "ENERGY"),
			KILOWATT_HOURS                  ("KWH"          , "ENERGY"),
			BTU                             ("BTU"          , "ENERGY"),
			THERM                           ("THERM"        , "ENERGY"),
			TON_HOR                         ("T_HOR"        , "ENERGY"),

			JOULES_PER_KILOGRAM_DRY_AIR     ("J/KgDA"       , "ENTHALPY"),
			BTU_PER_POUND_DRY_AIR           ("BTU/LbDA"     , "ENTHALPY"),
			
			CYCLES_PER_HOUR                 ("CPH"          , "FREQUENCY"),
			CYCLES_PER_MINUTE               ("CPM"          , "FREQUENCY"),
			HERTZ                           ("HZ"           , "FREQUENCY"),
			
			GRAMS_OF_WATER_PER_KILOGRAM_DRY_AIR ("gW/KgDA"     , "HUMIDITY"),
			PERCENT_RELATIVE_HUMIDITY           ("%RH"         , "HUMIDITY"),
			
			MILLIMETER                      ("mm"           , "LENGTH"),
			METERS                          ("m"            , "LENGTH"),
			INCH                            ("in"           , "LENGTH"),
			FEET                            ("ft"           , "LENGTH"), 
			
			WATTS_PER_SQUARE_FOOT           ("W/SqF"        , "LIGHT"),
			WATTS_PER_SQUARE_METER          ("W/SqM"        , "LIGHT"),
			LUMEN                           ("LUMEN"        , "LIGHT"),
			LUX                             ("LUX"          , "LIGHT"),
			FOOT_CANDLES                    ("FtCdl"        , "LIGHT"),
			
			KILOGRAMS                       ("Kg"           , "MASS"),
			POUNDS_MASS                     ("Lbm"          , "MASS"),
			TONS                            ("TONS"         , "MASS"),
			
			KILOGRAMS_PER_SECOND            ("Kg/sec"       , "MASS_FLOW"),
			KILOGRAMS_PER_MINUTE            ("Kg/min"       , "MASS_FLOW"),
			KILOGRAMS_PER_HOUR              ("Kg/hr"        , "MASS_FLOW"),
			POUNDS_MASS_PER_MINUTE          ("Lbm/min"      , "MASS_FLOW"),
			POUNDS_MASS_PER_HOUR            ("Lbm/hr"       , "MASS_FLOW"),
			
			WATTS                           ("W"            , "POWER"),
			KILOWATTS                       ("KW"           , "POWER"),
			MEGAWATTS                       ("MW"           , "POWER"),
			BTU_PER_HOUR                    ("BTU/hr"       , "POWER"),
			HORSEPOWER                      ("HP"           , "POWER"),
			TONS_REFRIGERATIONS             ("Tons R"       , "POWER"),
			
			PASCALS                         ("Ps"           , "PRESSURE"),
			KILOPASCAL                      ("KPs"          , "PRESSURE"),
			BAR                             ("BAR"          , "PRESSURE"),
			POUNDS_FORCE_PER_SQUARE_INCH    ("Lb/SqIn"      , "PRESSURE"),
			CENTIMETERS_OF_WATER            ("cmH2O"        , "PRESSURE"),
			INCHES_OF_WATER                 ("inH20"        , "PRESSURE"),
			MILLIMETERS_OF_MERCURY          ("mmHg"         , "PRESSURE"),
			CENTIMETERS_OF_MERCURY          ("cmHg"         , "PRESSURE"),
			INCHES_OF_MERCURY               ("inHg"         , "PRESSURE"),

			DEGREES_CELSIUS                 ("DegC"         , "TEMPERATURE"),
			DEGREES_KELVIN                  ("DegK"         , "TEMPERATURE"),
			DEGREES_FAHRENHEIT              ("DegF"         , "TEMPERATURE"),
			DEGREE_DAYS_CELSIUS             ("DegDC"        , "TEMPERATURE"),
			DEGREE_DAYS_FAHRENHEIT          ("DegDF"        , "TEMPERATURE"),
			
			YEAR                            ("yr"           , "TIME"    	 ),
			MONTH                           ("mo"           , "TIME"    	 ),
			WEEK                            ("wk"           , "TIME"    	 ),
			DAY                             ("d"            , "TIME"    	 ),
			HOUR                            ("hr"           , "TIME"    	 ),
			MINUTE                          ("min"          , "TIME"    	 ),
			SECOND                          ("sec"          , "TIME"    	 ),

			METERS_PER_SECOND               ("M/sec"        , "VELOCITY"),
			KILOMETERS_PER_HOUR             ("KM/hr"        , "VELOCITY"),
			FEET_PER_SECOND                 ("Ft/sec"       , "VELOCITY"),
			FEET_PER_MINUTE                 ("Ft/min"       , "VELOCITY"),
			MILES_PER_HOUR                  ("MPH"          , "VELOCITY"),
			
			CUBIC_FEET                      ("cuFt"         , "VOLUME"), 
			CUBIC_METERS                    ("cuM"          , "VOLUME"),
			IMPERIAL_GALLONS                ("IMGal"        , "VOLUME"),
			LITERS                          ("L"            , "VOLUME"), 
			US_GALLONS                      ("USGal"        , "VOLUME"),
			
			CUBIC_FEET_PER_MINUTE           ("CuFt/min"     , "VOLUMETRIC_FLOW"),
			CUBIC_METERS_PER_SECOND         ("CuM/sec"      , "VOLUMETRIC_FLOW"),
			IMPERIAL_GALLONS_PER_MINUTE     ("IMGal/min"    , "VOLUMETRIC_FLOW"),
			LITERS_PER_SECOND               ("L/sec"        , "VOLUMETRIC_FLOW"),
			LITERS_PER_MINUTE               ("L/min"        , "VOLUMETRIC_FLOW"),
			US_GALLONS_PER_MINUTE           ("USGal/min"    , "VOLUMETRIC_FLOW"),
			
			DEGREES_ANGULAR                 ("Deg"          , "OTHERS"),
			DEGREES_CELSIUS_PER_HOUR        ("DegC/hr"      , "OTHERS"),
			DEGREES_CELSIUS_PER_MINUTE      ("DegC/min"     , "OTHERS"),
			DEGREES_FAHRENHEIT_PER_HOUR     ("DegF/hr"      , "OTHERS"),
			DEGREES_FAHRENHEIT_PER_MINUTE   ("DegF/min"     , "OTHERS"),
			NO_UNITS                        ("NO_UNITS"     , "OTHERS"),
			PARTS_PER_MILLION               ("ppm"          , "OTHERS"),
			PARTS_PER_BILLION               ("ppb"          , "OTHERS"),
			PERCENT                         ("%"            , "OTHERS"),
			PERCENT_PER_SECOND              ("%/sec"        , "OTHERS"),
			PER_MINUTE                      ("/min"         , "OTHERS"),
			PER_SECOND                      ("/sec"         , "OTHERS"),
			PSI_PER_DEGREE_FAHRENHEIT       ("PSI/DegF"     , "OTHERS"),
			RADIANS                         ("RAD"          , "OTHERS"),
			REVOLUTIONS_PER_MINUTE          ("RPM"          , "OTHERS");
			
			private String displayText;
			public String groupName;

			/**
			 * firstUnit names the first BacUnits constant of the group. Moving or adding a unit at
			 * the head of a group means updating this value, or BacUnitsFcn starts its walk at the
			 * wrong place.
			 */
			public enum Group {
				AREA						("Area",					SQUARE_METERS					 .name()),
				ELECTRICAL					("Electrical",				MILLIAMPERES					 .name()),
				ENERGY						("Energy",					JOULES							 .name()),
				ENTHALPY					("Enthalpy",				JOULES_PER_KILOGRAM_DRY_AIR		 .name()),
				FREQUENCY					("Frequency",				CYCLES_PER_HOUR					 .name()),
				HUMIDITY					("Humidity",				GRAMS_OF_WATER_PER_KILOGRAM_DRY_AIR.name()),
				LENGTH						("Length",					MILLIMETER						 .name()),
				LIGHT						("Light",					WATTS_PER_SQUARE_FOOT			 .name()),
				MASS						("Mass",					KILOGRAMS						 .name()),
				MASS_FLOW					("Mass Flow",				KILOGRAMS_PER_SECOND			 .name()),
				POWER						("Power",					WATTS							 .name()),
				PRESSURE					("Pressure",				PASCALS							 .name()),
				TEMPERATURE					("Temperature",				DEGREES_CELSIUS					 .name()),
				TIME						("Time",					YEAR							 .name()),
				VELOCITY					("Velocity",				METERS_PER_SECOND				 .name()),
				VOLUME						("Volume",					CUBIC_FEET						 .name()),
				VOLUMETRIC_FLOW				("Volumetric Flow",			CUBIC_FEET_PER_MINUTE			 .name()),
				OTHERS						("Others",					DEGREES_ANGULAR					 .name())	;
				
				private String displayText;
				public String firstUnit;
				
				Group(String txt, String units) {
					displayText = txt;
					firstUnit = units;
				}
				
				public String toString() {
					return displayText;
				}
				
				/**
				 * Lists every group and selects the one containing the channel's current unit;
				 * with no element it shows the group of VOLTS, which is Electrical.
				 */
				public static class GroupFcn extends JTagBox.TagBoxFcn {
					public void fillComboBox() {
						String s = null;
						Group group;
						box.setEnabled(false);
						if (element != null) {
							s = ChnTag.bac_units.getText(element);
						} else { 
							s = BacUnits.VOLTS.name();
						}
						BacUnits units = BacUnits.valueOf(s);
						if (units == null) {
							return;
						} else {
							group = Group.valueOf(units.groupName);
						}
						box.removeAllItems();
						for (Group g: Group.values()) {
							box.addItem(g);
						}
						box.setSelectedItem(group);
						box.setEnabled(true);
					}
					/**
					 * A group change writes the first unit of that group in declaration order
					 * (picking Pressure stores PASCALS), then refills the unit box so it lists
					 * only the new group's units.
					 */
					public void boxChanged(ActionEvent e) {
						if (element == null) {
							return;
						}
						Group g = (Group) box.getSelectedItem();
						String s = g.name();
						for (BacUnits u: BacUnits.values()) {
							if (u.groupName.equals(s)) {
								ChnTag.bac_units.setText(element, u.name());
								break;
							}
						}
						// Relies on the static reference set by the BacUnitsFcn constructor; it is
						// null if no BacUnitsFcn has been built.
						bacUnitsFcn.fillComboBox();
					}
				}
			}
			
			BacUnits(String txt, String grp) {
				displayText = txt;
				groupName = grp;
			}
			
			public String toString() {
				return displayText;
			}

			/**
			 * Lists only the units in the same group as the channel's stored unit, and selects
			 * that unit.
			 */
			public static class BacUnitsFcn extends JTagBox.TagBoxFcn {
				public BacUnitsFcn() {
					// Registers this instance so GroupFcn can refresh it; if several are built,
					// only the last one is refreshed.
					bacUnitsFcn = this;
				}
				public void fillComboBox() {
					int maxUnitIdx = BacUnits.values().length;
					BacUnits units;
					int unitIdx;
					Group group;
					box.setEnabled(false);
					if (element != null) {
						units = BacUnits.valueOf(ChnTag.bac_units.getText(element));
						if (units == null) {
							return;
						} else {
							group = Group.valueOf(units.groupName);	
						}
					} else {
						// With no element the list defaults to the Electrical group with VOLTS
						// selected, matching the bac_units default in ChnTag.
						units = BacUnits.VOLTS;
						group = Group.ELECTRICAL;
					}
					box.removeAllItems();
					// list only the units belonging to the selected unit's group
					unitIdx = BacUnits.valueOf(group.firstUnit).ordinal();
					// Walks forward while groupName matches. For KILOPASCAL the walk starts at
					// PASCALS, adds the nine pressure units through INCHES_OF_MERCURY and stops at
					// DEGREES_CELSIUS. The bound check inside the loop stops the Others group,
					// which runs to the last constant.
					while (true) {
						if (BacUnits.values()[unitIdx].groupName.equals(units.groupName)) {
							box.addItem(BacUnits.values()[unitIdx++]);
							if (unitIdx >= maxUnitIdx) {
								break;
							}
						} else {
							break;
						}
					}
					box.setSelectedItem(units);
					box.setEnabled(true);
				}
				/**
				 * Stores the constant name, not the abbreviation shown in the box.
				 */
				public void boxChanged(ActionEvent e) {
					if (element == null) {
						return;
					}
					BacUnits u = (BacUnits) box.getSelectedItem();
					ChnTag.bac_units.setText(element, u.name());
				}
			}
		}
		
		/**
		 * Declaration order matters: isOutput counts every constant from OUTPUT_RAW onward as an
		 * output, so new input types belong before OUTPUT_RAW. toString returns the display text,
		 * while the chn_type tag stores the constant name.
		 */
		public enum BasChnType {
			INPUT_RAW          		("Input: Raw"              ),
			INPUT_5A 				("Input: 0-5V Analog"      ),
			INPUT_5D  				("Input: Binary 5V"        ),
			INPUT_10A  				("Input: 0-10V Analog"     ),
			INPUT_10D 				("Input: Binary"           ),
			INPUT_20MA              ("Input: 0-20mA Analog"    ),
			INPUT_THM_10KT2			("Input: THM 10K T2"       ),
			INPUT_THM_10KT3			("Input: THM 10K T3"       ),
			INPUT_RES				("Input: Resistance"       ),
			INPUT_PULSE             ("Input: Pulse"            ),
			INPUT_MCD_BIN           ("Input: Modbus Binary"    ),
			INPUT_MCD_IREG			("Input: Modbus Input Reg" ),
			INPUT_MCD_HREG			("Input: Modbus Holding Reg"),
			OUTPUT_RAW				("Output: Raw"             ),
			OUTPUT_5A				("Output: 0-5V Analog"     ),
			OUTPUT_5D				("Output: 5V Binary"       ),
			OUTPUT_10A				("Output: 0-10V Analog"    ),
			OUTPUT_10D				("Output: 10V Binary"      ),
			OUTPUT_20MA             ("Output: 0-20mA Analog"   ),
			OUTPUT_RLY				("Output: Relay"           ),
			OUTPUT_MCD_BIN          ("Output: Modbus Binary"   ),
			OUTPUT_MCD_HREG			("Output: Modus Holding Reg"),
			VIRTUAL                 ("I/O: Virtual Point"      );
			
			String enum_txt;
			
			BasChnType(String text) {
				enum_txt = text;
			}
			
			public String toString() {
				return enum_txt;
			}
			
			/**
			 * Compares ordinals against OUTPUT_RAW, so VIRTUAL, declared last, is also reported as
			 * an output.
			 */
			public boolean isOutput() {
				if (ordinal() >= Enum.BasChnType.OUTPUT_RAW.ordinal()) {
					return true;
				} else {
					return false;
				}
			}
			
			/**
			 * Resolves the chn_type child text of a channel element by constant name.
			 */
			public static BasChnType valueOf(Element chn) {
				return valueOf(Xml.ChnTag.chn_type.getText(chn));
			}
			
			/**
			 * Position among the chn_cfg siblings under the same unit, or -1 when the element is
			 * not among them.
			 */
			public static int getChnIndex(Element chn) {
				Element parent = chn.getParentElement();
				List<?> chnList = parent.getChildren(UnitTag.chn_cfg.name());
				return chnList.indexOf(chn);
			}
			
			/**
			 * BAS_CTL channels are grouped purely by position, matching the layout newDefaultUnit
			 * builds: 0-7 universal inputs, 8-11 binary inputs, 12-15 analog outputs, 16 and up
			 * relays. For example, index 10 gives BAS_CTL_BIP. Channels on other units are grouped
			 * by chn_type: the Modbus types give MODBUS, OUTPUT_RLY gives BAS_RELAY and every
			 * other type gives BAS.
			 */
			public static ChnGroup getChnGroup(Element chn) {
				ChnGroup chnGroup = null;
				if (UnitType.valueOf(chn) == UnitType.BAS_CTL) {
					Element parent = chn.getParentElement();
					List<?> chnList = parent.getChildren(UnitTag.chn_cfg.name());
					int index = chnList.indexOf(chn);
					if (index < 8) {
						chnGroup = ChnGroup.BAS_CTL_UIP;
					} else if (index < 12) {
						chnGroup = ChnGroup.BAS_CTL_BIP;
					} else if (index < 16) {
						chnGroup = ChnGroup.BAS_CTL_AOP;
					} else {
						chnGroup = ChnGroup.BAS_RELAY;
					}
				} else {
					switch (valueOf(ChnTag.chn_type.getText(chn))) {
					case INPUT_MCD_BIN:
					case INPUT_MCD_IREG:
					case INPUT_MCD_HREG:
					case OUTPUT_MCD_BIN:
					case OUTPUT_MCD_HREG:
						chnGroup = ChnGroup.MODBUS;
						break;
					case OUTPUT_RLY:
						chnGroup = ChnGroup.BAS_RELAY;
						break;
					default:
						chnGroup = ChnGroup.BAS;
						break;
					}
				}
				return chnGroup;
			}
			
			public enum ChnGroup {
				BAS, BAS_RELAY, BAS_CTL_UIP, BAS_CTL_BIP, BAS_CTL_AOP, MODBUS; 
			};
		}
		
		/**
		 * toString returns the digits, which is also the text stored in the baudrate tag.
		 */
		public enum Baudrate {
			B_2400 ("2400"),
			B_4800 ("4800"),
			B_9600 ("9600"),
			B_19200("19200"),
			B_38400("38400"),
			B_57600("57600"),
			B_115200("115200"),
			B_230400("230400");
			
			String enum_txt;
			
			Baudrate(String text) {
				enum_txt = text;
			}
			
			public String toString() {
				return enum_txt;
			}
			
			public static class BaudrateFcn extends JTagBox.TagBoxFcn {
				/**
				 * Selects the constant whose digits equal the stored text; if none matches, the
				 * first entry, 2400, stays selected. With no element 19200 is shown, the SysTag
				 * default.
				 */
				public void fillComboBox() {
					String s = null;
					int selected_item = 0;
					if (element != null) {
						s = SysTag.baudrate.getText(element);
					} else {
						s = Baudrate.B_19200.toString();
					}
					box.setEnabled(false);
					box.removeAllItems();
					for (Baudrate r: Baudrate.values()) {
						box.addItem(r);
						if (s.equals(r.enum_txt)) {
							selected_item = r.ordinal();
						}
					}
					box.setSelectedIndex(selected_item);
					box.setEnabled(true);
				}
				public void boxChanged(ActionEvent e) {
					if (element == null) {
						return;
					}
					Baudrate b = (Baudrate) box.getSelectedItem();
					SysTag.baudrate.setText(element, b.toString());
				}
			}
		}
	
		/**
		 * Stored by constant name in boot_protocol.
		 */
		public enum BootProtocol {
			NONE, DHCP;
			
			public static class BootProtocolFcn extends JTagBox.TagBoxFcn {
				public void fillComboBox() {
					box.setEnabled(false);
					box.removeAllItems();
					box.addItem(NONE);
					box.addItem(DHCP);
					if (element != null) {
						String s = SysTag.boot_protocol.getText(element);
						// Any stored text other than NONE selects DHCP.
						box.setSelectedIndex(s.equals("NONE") ? 0 : 1);
					} else {
						box.setSelectedIndex(0);
					}
					box.setEnabled(true);
				}
				public void boxChanged(ActionEvent e) {
					if (element == null) {
						return;
					}
					BootProtocol b = (BootProtocol) box.getSelectedItem();
					SysTag.boot_protocol.setText(element, b.name());
				}
			}
		}
		
		/**
		 * Modbus register settings for a channel. The first digit of a reg_num of five or more
		 * characters picks the reference table, which in turn limits the function codes, data
		 * types and byte orders offered.
		 */
		public static class ModReg {
			/**
			 * Stored by constant name in reg_endian; BIG shows as High/Low and LITTLE as Low/High.
			 */
			public enum Endian {
				BIG("High/Low"), LITTLE("Low/High");
				
				String txt;
				
				Endian(String text) {
					txt = text;
				}
				
				public String toString() {
					return txt;
				}
				
				public static class ModRegEndianFcn extends JTagBox.TagBoxFcn {
					
					public ModRegEndianFcn() {
						// Registers this instance so ModRegTypeFcn can refill it after a type
						// change.
						modRegEndianFcn = this;
					}
					
					/**
					 * BIG is offered only for a two-register value on a channel that is neither
					 * binary nor on a BAS unit. Every other case lists just LITTLE and makes the
					 * box non-editable. With no element the size counts as one register, so only
					 * LITTLE appears.
					 */
					public void fillComboBox() {
						String s = null;
						boolean twoWords = false;
						boolean editable = true;
						if (element != null) {
							s = ChnTag.reg_endian.getText(element);
							twoWords = ChnTag.reg_size.getText(element).equals("2");
						} else {
							s = LITTLE.name();
						}
						box.setEnabled(false);
						box.removeAllItems();
						if (Bas.Fcn.isBinaryChn(element) || (!twoWords)) {
							box.addItem(LITTLE);
							box.setSelectedIndex(0);
							editable = false;
						} else {
							if (Bas.Fcn.isBasChn(element)) {
								box.addItem(LITTLE);
								box.setSelectedIndex(0);
								editable = false;
							} else {
								box.addItem(BIG);
								box.addItem(LITTLE);
								// Selects the stored byte order, which has to be BIG or LITTLE by
								// name.
								box.setSelectedItem(Endian.valueOf(s));
							}
						}
						box.setEditable(editable);
						box.setEnabled(true);
					}
					
					public void boxChanged(ActionEvent e) {
						if (element == null) {
							return;
						}
						Endian endian = (Endian) box.getSelectedItem();
						ChnTag.reg_endian.setText(element, endian.name());
					}
				}
			}
			
			/**
			 * Each constant pairs a display label with the function code as decimal text, which is
			 * what reg_fcn stores.
			 */
			public enum Fcn {
				READ_COIL_STATUS       ("0X:FCN 01:Read Coil"                 ,  "1"),
				READ_INPUT_STATUS      ("1X:FCN 02:Read Input"                ,  "2"),
				READ_HOLDING_REGISTERS ("4X:FCN 03:Read Holding Registers"    ,  "3"),
				READ_INPUT_REGISTERS   ("3X:FCN 04:Read Input Registers"     ,  "4"),
				FORCE_SINGLE_COIL      ("0X:FCN 05:Force Single Coil"         ,  "5"),
				PRESET_SINGLE_REGISTER ("4X:FCN 06:Preset Single Register"    ,  "6"),
				FORCE_MULTIPLE_COILS   ("0X:FCN 15:Force Multiple Coils"      , "15"),
				PRESET_MULTIPLE_REGS   ("4X:FCN 16:Preset Multiple Registers" , "16");
				
				String displayText;
				String modFcn;
				
				Fcn(String text, String fcn) {
					displayText = text;
					modFcn = fcn;
				}
				
				public String toString() {
					return displayText;
				}
				
				/**
				 * Linear search by function code text; returns null when no constant has that
				 * code.
				 */
				public static Fcn getEnum(String fcnNum) {
					for (Fcn f: values()) {
						if (fcnNum.equals(f.modFcn)) {
							return f;
						}
					}
					return null;
				}
				
				public String getFcn() {
					return modFcn;
				}
				
				/**
				 * The function codes offered follow from the register reference. 0X gives Force
				 * Multiple Coils, plus Force Single Coil off BAS units; 1X gives only Read Coil
				 * Status; 3X only Read Input Registers; 4X gives Preset Multiple Registers, plus
				 * Preset Single Register off BAS units. The second entry is chosen only when
				 * reg_fcn holds its code: a non-BAS channel at 40010 with reg_fcn 6 selects Preset
				 * Single Register.
				 */
				public static class ModRegFcn extends JTagBox.TagBoxFcn {
					public void fillComboBox() {
						String s;
						int index = 0;
						boolean editable = true;
						box.setEnabled(false);
						if (element == null) {
							// With no element all eight functions are listed and the first is
							// selected.
							for (Fcn f: values()) {
								box.addItem(f);
							}
							index = 0;
						} else {
							s = ChnTag.reg_num.getText(element);
							// A register shorter than five characters counts as 0X.
							Ref ref = Ref.getEnum(s);
							String fcn = ChnTag.reg_fcn.getText(element);
							box.removeAllItems();
							
							switch (ref) {
							case BIN_0X:
								box.addItem(FORCE_MULTIPLE_COILS);
								if (Bas.Fcn.isBasChn(element)) {
									index = 0;
								} else {
									box.addItem(FORCE_SINGLE_COIL);
									index = fcn.equals(Fcn.FORCE_SINGLE_COIL.modFcn) ? 1 : 0;
								}
								break;
							case BIN_1X:
								box.addItem(READ_COIL_STATUS);
								editable = false;
								break;
							case REG_3X:
								box.addItem(READ_INPUT_REGISTERS);
								editable = false;
								break;
							case REG_4X:
								box.addItem(PRESET_MULTIPLE_REGS);
								if (Bas.Fcn.isBasChn(element)) {
									index = 0;
								} else {
									box.addItem(PRESET_SINGLE_REGISTER);
									index = fcn.equals(Fcn.PRESET_SINGLE_REGISTER.modFcn) ? 1 : 0;
								}
								break;
							}
							// Channels on BAS units are never editable, whatever the reference.
							if (Bas.Fcn.isBasChn(element)) {
								editable = false;
							}
						}
						box.setSelectedIndex(index);
						box.setEditable(editable);
						box.setEnabled(true);
					}
					
					public void boxChanged(ActionEvent e) {
						if (element == null) {
							return;
						}
						Fcn fcn = (Fcn) box.getSelectedItem();
						ChnTag.reg_fcn.setText(element, fcn.getFcn());
					}
				}
			}
			
			/**
			 * Reference tables keyed by the leading digit of reg_num; defaultType is the data type
			 * paired with each table.
			 */
			public enum Ref {
				BIN_0X("0X:Output Coil"       , Type.BIN_OUT),
				BIN_1X("1X:Input Coil"        , Type.BIN_INP),
				REG_3X("3X:Input Register"    , Type.REG16_U),
				REG_4X("4X:Holding Register"  , Type.REG16_U);
				
				public String display_text;
				public Type defaultType;
				
				Ref(String text, Type type) {
					display_text = text;
					defaultType = type;
				}
				
				public String toString() {
					return display_text;
				}
				
				/**
				 * Strings shorter than five characters map to BIN_0X; otherwise the first
				 * character decides (30005 gives REG_3X). A leading digit other than 0, 1, 3 or 4
				 * gives null, which reg_num validation reports as an invalid reference.
				 */
				public static Ref getEnum(String regStr) {
					Ref retval = null;
					byte[] reg = regStr.getBytes();
					if (regStr.length() < 5) {
						return Ref.BIN_0X;
					}
					switch (reg[0]) {
					case '0':
						retval = BIN_0X;
						break;
					case '1':
						retval = BIN_1X;
						break;
					case '3':
						retval = REG_3X;
						break;
					case '4':
						retval = REG_4X;
						break;
					}
					return retval;
				}
			}
			
			/**
			 * Each data type carries the reg_format it implies and its register count, as the text
			 * 1 or 2 stored in reg_size; ModRegTypeFcn writes both when a type is chosen.
			 */
			public enum Type {
				BIN_OUT  ("Output Coil"              , Format.UNSIGNED, "1"),
				BIN_INP  ("Input Coil"               , Format.UNSIGNED, "1"),
				REG16_U  ("16 Bit Unsigned Integer"  , Format.UNSIGNED, "1"),
				REG16_S  ("16 Bit Signed Integer"    , Format.SIGNED,   "1"),
				REG32_U  ("32 Bit Unsigned Integer"  , Format.UNSIGNED, "2"),
				REG32_S  ("32 Bit Signed Integer"    , Format.SIGNED,   "2"),
				REG32_F  ("32 Bit Floating Point"    , Format.FLOAT,    "2");
				
				public String txt;
				public Format fmt;
				public String size;
				
				Type(String reg_desc, Format reg_fmt, String reg_qty) {
					txt = reg_desc;
					fmt = reg_fmt;
					size = reg_qty;
				}
				
				public String toString() {
					return txt;
				}
				
				/**
				 * Rebuilds the data type from reg_num, reg_format and reg_size. 0X and 1X map
				 * straight to the coil types, and register tables combine format and size: SIGNED
				 * with size 2 gives REG32_S, and FLOAT always gives REG32_F. The reference has to
				 * resolve, since a switch on null throws NullPointerException.
				 */
				public static Type getEnum(Element chn) {
					Type type = null;
					Ref ref = Ref.getEnum(ChnTag.reg_num.getText(chn));
					Format fmt = Format.valueOf(ChnTag.reg_format.getText(chn));
					String size = ChnTag.reg_size.getText(chn);
					switch (ref) {
					case BIN_0X:
						type = BIN_OUT;
						break;
					case BIN_1X:
						type = BIN_INP;
						break;
					case REG_3X:
					case REG_4X:
						switch (fmt) {
						case UNSIGNED:
							type = size.equals("2") ? REG32_U : REG16_U;
							break;
						case SIGNED:
							type = size.equals("2") ? REG32_S : REG16_S;
							break;
						case FLOAT:
							type = REG32_F;
							break;
						}
						break;
					}
					return type;
				}
				
				/**
				 * Stored by name in reg_format.
				 */
				public enum Format {
					UNSIGNED, SIGNED, FLOAT 
				}
				
				/**
				 * Coil references give a single fixed entry. Register references on BAS units
				 * offer only REG32_U; elsewhere all five register types are offered, with the
				 * selection derived from reg_size and reg_format (size 2 with FLOAT selects index
				 * 4, REG32_F). BAS channels are never editable.
				 */
				public static class ModRegTypeFcn extends JTagBox.TagBoxFcn {
					public void fillComboBox() {
						Format format;
						String size, s;
						int index = 0;
						boolean editable = true;
						if (element == null) {
							for (Type t: values()) {
								box.addItem(t);
								if (t == REG16_U) {
									index = box.getComponentCount() - 1;
								}
							}
						} else {
							s = ChnTag.reg_num.getText(element);
							Ref ref = Ref.getEnum(s);
							size = ChnTag.reg_size.getText(element);
							s = ChnTag.reg_format.getText(element);
							format = Format.valueOf(s);
							box.setEnabled(false);
							box.removeAllItems();
							
							switch (ref) {
							case BIN_0X:
								box.addItem(BIN_OUT);
								editable = false;
								break;
							case BIN_1X:
								box.addItem(BIN_INP);
								editable = false;
								break;
							case REG_3X:
							case REG_4X:
								if (Bas.Fcn.isBasChn(element)) {
									box.addItem(REG32_U);
									index = 0;
								} else {
									box.addItem(REG16_U);
									box.addItem(REG16_S);
									box.addItem(REG32_U);
									box.addItem(REG32_S);
									box.addItem(REG32_F);
									if (size.equals("1")) {
										index = (format == Format.UNSIGNED ? 0 : 1);
									}
									else {
										switch (format) {
										case UNSIGNED:
											index = 2;
											break;
										case SIGNED:
											index = 3;
											break;
										case FLOAT:
											index = 4;
											break;
										}
									}
								}
								break;
							}
							if (Bas.Fcn.isBasChn(element)) {
								editable = false;
							}
						}
						
						box.setSelectedIndex(index);
						box.setEditable(editable);
						box.setEnabled(true);
					}
					
					public void boxChanged(ActionEvent e) {
						if (element == null) {
							return;
						}
						// Writes both size and format, then refills the endian box, since its
						// choices depend on whether the size is now two registers.
						Type t = (Type) box.getSelectedItem();
						ChnTag.reg_size.setText(element, t.size);
						ChnTag.reg_format.setText(element, t.fmt.name());
						modRegEndianFcn.fillComboBox();
					}
				}
			}

			/**
			 * Same mapping as Ref.getEnum but reading the first character directly: fewer than
			 * five characters gives BIN_0X, and an unlisted leading digit gives null.
			 */
			public static Ref getRef(String regStr) {
				Ref retval = null;
				if (regStr.length() < 5) {
					return Ref.BIN_0X;
				}
				switch (regStr.charAt(0)) {
				case '0':
					retval = Ref.BIN_0X; 
					break;
				case '1':
					retval = Ref.BIN_1X; 
					break;
				case '3':
					retval = Ref.REG_3X; 
					break;
				case '4': 
					retval = Ref.REG_4X; 
					break;
				}
				return retval;
			}

			/**
			 * Drops the leading reference digit of a full register string, so 40001 gives 0001; a
			 * string of fewer than five characters is returned unchanged.
			 */
			public static String getRegbase(String regStr) {
				if (regStr.length() < 5) {
					return regStr;
				} else {
					return regStr.substring(1);
				}
			}
		}
		
		/**
		 * Stored by name in ntp_enable.
		 */
		public enum NtpEnable {
			ON, OFF; 
			
			public static class NtpEnableFcn extends JTagBox.TagBoxFcn {
				public void fillComboBox() {
					String s;
					box.setEnabled(false);
					box.removeAllItems();
					box.addItem(ON);
					box.addItem(OFF);
					if (element != null) {
						s = SysTag.ntp_enable.getText(element);
						// Any stored text other than ON selects OFF.
						box.setSelectedIndex(s.equals("ON") ? 0 : 1);
					} else {
						box.setSelectedIndex(0);
					}
					box.setEnabled(true);
				}
				
				public void boxChanged(ActionEvent e) {
					if (element == null) {
						return;
					}
					NtpEnable b = (NtpEnable) box.getSelectedItem();
					SysTag.ntp_enable.setText(element, b.name());
				}	
			}
		}
		
		/**
		 * Stored by name in parity. The stored text has to name a constant, since Parity.valueOf
		 * throws IllegalArgumentException otherwise.
		 */
		public enum Parity {
			NONE, EVEN, ODD;
			
			public static class ParityFcn extends JTagBox.TagBoxFcn {
				public void fillComboBox() {
					String s = null;
					if (element != null) {
						s = SysTag.parity.getText(element);
					} else {
						s = EVEN.name();
					}
					box.setEnabled(false);
					box.removeAllItems();
					for (Parity p: Parity.values()) {
						box.addItem(p);
					}
					box.setSelectedItem(Parity.valueOf(s));
					box.setEnabled(true);
				}
				
				public void boxChanged(ActionEvent e) {
					if (element == null) {
						return;
					}
					Parity b = (Parity) box.getSelectedItem();
					SysTag.parity.setText(element, b.name());
				}
			}
		}
		
		public enum Protocol {
			RTU, ASCII;

			public static class ProtocolFcn extends JTagBox.TagBoxFcn {
				public void fillComboBox() {
					String s = null;
					if (element != null) {
						s = SysTag.protocol.getText(element);
					} else {
						s = RTU.name();
					}
					box.setEnabled(false);
					box.removeAllItems();
					box.addItem(RTU);
					box.addItem(ASCII);
					// Any stored text other than RTU selects ASCII.
					box.setSelectedIndex(s.equals("RTU") ? 0 : 1);
					box.setEnabled(true);
				}
				
				public void boxChanged(ActionEvent e) {
					if (element == null) {
						return;
					}
					Protocol b = (Protocol) box.getSelectedItem();
					SysTag.protocol.setText(element, b.name());
				}
			}
		}
		
		/**
		 * System models, stored by name in the root's type attribute.
		 */
		public enum SysType {
			BAS_REMOTE, BAS_GATEWAY, BAS_CONTROL, BASR8_NG;
			
			/**
			 * Climbs to the bas_cfg root, one level up from a unit and two from a channel, and
			 * resolves the root's type attribute; the root itself is read directly.
			 */
			public static SysType valueOf(Element e) {
				Element root = e;
				SysType retval = null;
				switch (NodeType.valueOf(e)) {
				case unit_cfg:
					root = e.getParentElement();
					break;
				case chn_cfg:
					root = e.getParentElement();
					root = root.getParentElement();
					break;
				default:
					break;
				}
				String s = SysTag.type.getText(root);
				retval = SysType.valueOf(s);
				return retval;
			}
		}
		
		/**
		 * Stored by name in temp_units.
		 */
		public enum TempUnits {
			FAHRENHEIT, CELSIUS; 
			
			public static class TempUnitsFcn extends JTagBox.TagBoxFcn {
				public void fillComboBox() {
					String s;
					if (element != null) {
						s = ChnTag.temp_units.getText(element);
					} else { 
						// Falls back to the ChnTag default, FAHRENHEIT.
						s = ChnTag.temp_units.defaultValue;
					}
					box.setEnabled(false);
					box.removeAllItems();
					box.addItem(FAHRENHEIT);
					box.addItem(CELSIUS);
					box.setSelectedIndex(s.equals("FAHRENHEIT") ? 0 : 1);
					box.setEnabled(true);
				}
				
				public void boxChanged(ActionEvent e) {
					if (element == null) {
						return;
					}
					TempUnits b = (TempUnits) box.getSelectedItem();
					ChnTag.temp_units.setText(element, b.name());
				}	
			}
		}
		
		/**
		 * enum_txt is the hour offset stored in the timezone tag and disp_txt is the label shown.
		 * The box holds the labels as plain strings, so boxChanged maps the selected index back
		 * through values(), and the items must stay in declaration order.
		 */
		public enum Timezone {
			UTC_M12("-12", "UTC-12"),
			UTC_M11("-11", "UTC-11"),
			UTC_M10("-10", "UTC-10"),
			UTC_M9 ("-9" , "UTC-9" ),
			UTC_M8 ("-8" , "Pacific:UTC-8"),
			UTC_M7 ("-7" , "Mountain:UTC-7"),
			UTC_M6 ("-6" , "Central:UTC-6"),
			UTC_M5 ("-5" , "Eastern:UTC-5"),
			UTC_M4 ("-4" , "UTC-4" ),
			UTC_M3 ("-3" , "UTC-3" ),
			UTC_M2 ("-2" , "UTC-2" ),
			UTC_M1 ("-1" , "UTC-1" ),
			UTC_M0 ("0"  , "UTC"),
			UTC_P1 ("1"  , "UTC+1"),
			UTC_P2 ("2"  , "UTC+2"),
			UTC_P3 ("3"  , "UTC+3"),
			UTC_P4 ("4"  , "UTC+4"),
			UTC_P5 ("5"  , "UTC+5"),
			UTC_P6 ("6"  , "UTC+6"),
			UTC_P7 ("7"  , "UTC+7"),
			UTC_P8 ("8"  , "UTC+8"),
			UTC_P9 ("9"  , "UTC+9"),
			UTC_P10("10" , "UTC+10"),
			UTC_P11("11" , "UTC+11"),
			UTC_P12("12" , "UTC+12");
			
			String enum_txt;
			String disp_txt;
			
			Timezone(String enumTxt, String dispTxt) {
				enum_txt = enumTxt;
				disp_txt = dispTxt;
			}
			
			public static class TimezoneFcn extends JTagBox.TagBoxFcn {
				public void fillComboBox() {
					String s;
					int selected_item = 0;
					if (element != null) {
						s = SysTag.timezone.getText(element);
					} else { 
						// Defaults to -6, matching the SysTag timezone default.
						s = Timezone.UTC_M6.enum_txt;
					}
					box.setEnabled(false);
					box.removeAllItems();
					for (Timezone r: Timezone.values()) {
						box.addItem(r.disp_txt);
						// If nothing matches, the first entry, UTC-12, stays selected.
						if (s.equals(r.enum_txt)) {
							selected_item = r.ordinal();
						}
					}
					box.setSelectedIndex(selected_item);
					box.setEnabled(true);
				}
				
				public void boxChanged(ActionEvent e) {
					if (element == null) {
						return;
					}
					Timezone t = Timezone.values()[box.getSelectedIndex()];
					SysTag.timezone.setText(element, t.enum_txt);
				}	
			}
		}

		/**
		 * Unit models, stored by name in a unit's type attribute; toString gives the display text.
		 */
		public enum UnitType {
			BAS_TYPE1              ("BAS Remote I/O"),
			BAS_CTL                ("BAScontrol"),
			MODBUS                 ("Modbus (ASCII/RTU)"),
			MODBUS_TCP             ("Modbus/TCP"),
			BACNET_TCP             ("BACnet/TCP"),
			VIRTUAL                ("Virtual"),
			BASR8_NG               ("BASremote-NG");
			String enum_txt;
			
			UnitType(String text) {
				enum_txt = text;
			}
			
			public String toString() {
				return enum_txt;
			}
			
			public static String toString(Element e) {
				return valueOf(e).toString();
			}
			
			/**
			 * A system element has no unit type and yields null; a unit reads its own type
			 * attribute and a channel reads its parent's. Units built as BASR8_NG are stored with
			 * type BAS_TYPE1, so they resolve to BAS_TYPE1 here.
			 */
			public static UnitType valueOf(Element e) {
				String s = null;
				switch (Xml.NodeType.valueOf(e)) {
				case bas_cfg:
					return null;
				case unit_cfg:
					s = Xml.UnitTag.type.getText(e);
					break;
				case chn_cfg:
					Element parent = e.getParentElement();
					s = Xml.UnitTag.type.getText(parent);
					break;
				}
				return Enum.UnitType.valueOf(s);
			}
		}
	}
	
	/**
	 * Tag enums whose constant names are the attribute or child element names in the
	 * configuration. Each constant carries its default text, and isAttribute decides which of the
	 * two forms setText and getText use.
	 */
	public static class Xml {
		/**
		 * Only name and instance are attributes of chn_cfg; every other tag is a child element
		 * that newChn has to create before its text can be set.
		 */
		public enum ChnTag {
			name               ("Default Channel Name"),
			instance           ("1"),
			chn_type           (BasChnType.INPUT_10A.name()),
			chn_pullup         ("1"),
			
			bac_type           (BacType.ANALOG_INPUT.name()),
			bac_type_rem 	   (BacType.ANALOG_INPUT.name()),
			bac_inst_rem	   ("1"),
			ws_control		   ("0"),
			bac_units          (BacUnits.VOLTS.name()),
			bac_cov_inc        ("0"),
			bac_desc           ("Default Bacnet Description"),
			bac_discnet        ("0"),

			scl_dev_lo         ("0"),
			scl_dev_hi         ("1"),
			scl_usr_lo         ("0"),
			scl_usr_hi         ("1"),
			inp_filter         ("0"),
			inp_level_lo       ("2.5"),
			inp_level_hi       ("7.5"),
			pulse_period       ("0"),
			temp_offset        ("0"),
			temp_units         (TempUnits.FAHRENHEIT.name()),
			
			reg_group_en       ("0"),
			reg_mask           ("0"),
			reg_restart        ("0"),
			reg_num            ("40001"),
			reg_size           ("2"),
			reg_endian         ("LITTLE"),
			reg_format         ("UNSIGNED"),
			reg_fcn            ("16"),
			
			initial_val        ("OFF"),
			alarm_lo           ("OFF"),
			alarm_hi           ("OFF"),
			hoa_switch         ("AUTO"),
			override_val       ("0"),
			limit_lo           ("0.0"),
			limit_hi           ("10.0"),
			
			persistent         ("0");
			
			private String defaultValue;

			ChnTag(String value) {
				defaultValue = value;
			}

			public boolean isAttribute() {
				switch (this) {
				case name:
				case instance:
					return true;
				default:
					return false;
				}
			}
			
			/**
			 * e is the element holding the value, and its parent is the chn_cfg channel. Failures
			 * leave a message in e.error, except for the cross-checked tags, whose message lands
			 * on the channel element.
			 */
			public boolean isValid(Element e, String s) {
				String cur_val;
				boolean retVal = true;
				cur_val = e.getText();
				BasChnType basChnType;
				Element parent = e.getParentElement();
				e.error = "";
				switch (this) {

				case name:
				case bac_desc:
					retVal = Chk.length(e, s, Def.LIM_NAME_LENGTH);
					break;
				case instance:
					retVal = Chk.limitI(e, s, new int[] {0, Def.MAX_INSTANCE});
					break;
				case limit_hi:
					basChnType = BasChnType.valueOf(parent);
					// Pulse channels check limit_hi only as an integer from 0 to Integer.MAX_VALUE
					// and skip the channel-wide check.
					if (basChnType == BasChnType.INPUT_PULSE) {
						retVal = Chk.limitI(e, s, new int[] {0, Integer.MAX_VALUE} );
						break;
					}
					// other channel types fall through to the full channel data check
				case scl_usr_lo:
				case scl_usr_hi:
				case inp_level_lo:
				case inp_level_hi:
				case initial_val:
				case alarm_lo:
				case alarm_hi:
				case override_val:
				case limit_lo:
					// Writes the candidate value into the channel, validates the whole channel
					// with chnDataValid, then puts back the previous text. This way a value is
					// judged together with its low/high partners, and the element ends up
					// unchanged.
					setText(parent, s);
					retVal = Fcn.chnDataValid(parent);
					setText(parent, cur_val);
					break;
				case bac_cov_inc:
					retVal = Chk.limitI(e, s, new int[] {0, 100});
					break;
				case inp_filter:
					retVal = Chk.limitI(e, s, new int[] {0, 12});
					break;
				case pulse_period:
					retVal = Chk.limitF(e, s, new float[] {0, Float.MAX_VALUE});
					break;
				case temp_offset:
					retVal = Chk.limitF(e, s, new float[] {0, 10});
					break;
				case reg_num:
					// Accepts any string Ref.getEnum maps, including every string shorter than
					// five characters, which maps to 0X.
					if (Ref.getEnum(s) == null) {
						e.error = "Invalid Modbus reference";
						retVal = false;
					}
					break;
				default:
					break;
				}
				return retVal;
			}
			
			/**
			 * Attribute tags go on the channel element itself; child tags need the child element
			 * to exist already.
			 */
			public void setText(Element e, String s) {
				if (isAttribute()) {
					e.setAttribute(this.name(), s);
				} else {
					e.getChild(this.name()).setText(s);
				}
			}

			public String getText(Element e) {
				if (isAttribute()) {
					return e.getAttributeValue(this.name());
				} else {
					return e.getChildText(this.name());
				}
			}
			
			/**
			 * Element that holds this tag's value for a tree node: the node's own element for
			 * attributes, otherwise its child of the tag's name.
			 */
			public Element getElement(BasTreeNode node) {
				if (isAttribute()) {
					return node.element;
				} else {
					return node.element.getChild(this.name());
				}
			}
			
			/**
			 * Maps an element to the tag of the same name; Enum.valueOf throws
			 * IllegalArgumentException for a name that is not a tag.
			 */
			public static ChnTag valueOf(Element element) {
				return ChnTag.valueOf(element.getName());
			}
		}
		
		/**
		 * The three levels of the tree: the system root, its units and their channels.
		 */
		public enum NodeType {
			bas_cfg, unit_cfg, chn_cfg;
			
			public static NodeType valueOf(Element element) {
				return NodeType.valueOf(element.getName());
			}
		}

		
		/**
		 * name, type and instance are attributes of the bas_cfg root; the other tags are child
		 * elements that initSys creates in declaration order. unit_cfg has no default and names
		 * the unit children, so initSys skips it.
		 */
		public enum SysTag {
			name               ("Default System Name"),
			type               (SysType.BAS_REMOTE.name()),
			instance           ("2749"),
			boot_protocol      (BootProtocol.NONE.name()),
			ip_addr            ("192.168.92.68"),
			netmask            ("255.255.255.0"),
			gateway            ("192.168.92.1"),
			dns1               ("8.8.8.8"),
			dns2               ("8.8.4.4"),
			ntp_enable         ("OFF"),
			ntp_server         ("pool.ntp.org"),
			ntp_refresh        ("1"),
			timezone           ("-6"),
			dst_enable         ("OFF"),
			dst_on_mon         ("2"),
			dst_on_dom         ("SUN2"),
			dst_on_hr          ("2"),
			dst_off_mon        ("10"),
			dst_off_dom        ("SUN1"),
			dst_off_hr         ("2"),
			ftp_user           ("admin"),
			ftp_passwd         ("admin"),
			web_user           ("admin"),
			web_passwd         ("admin"),
			webc_qty           ("48"),
			enable_bacnet      ("1"),
			enable_sedona      ("1"),
			enable_ftp		   ("0"),
			enable_p2p         ("0"),
			low_memory_limit   ("8192"),
			ofl_poll_delay     ("15000"),
			bas_poll_delay     ("1000"),
			mcd_poll_delay     ("2000"),
			sys_poll_delay     ("0"),
			baudrate           (Baudrate.B_19200.toString()),
			protocol           (Protocol.RTU.name()),
			parity             (Parity.EVEN.name()),
			timeout            ("1000"),
			ifgap              ("0"),
			bac_udp_port       ("47808"),
			bac_bbmd_ip        ("0.0.0.0"),
			bac_ttl            ("100"),
			bac_acov           ("2"),
			bac_bcov           ("14"),
			
			unit_cfg           ;
			
			private String defaultValue;

			/**
			 * Writes a combo box selection for the four combo-backed tags. The selected item has
			 * to be of the matching enum type, and any other tag is ignored.
			 */
			public void setText(Element e, JComboBox<Object> b) {
				switch (this) {
				case boot_protocol:
					setText(e, ((BootProtocol) b.getSelectedItem()).name());
					break;
				case baudrate:
					setText(e, ((Baudrate) b.getSelectedItem()).toString());
					break;
				case protocol:
					setText(e, ((Protocol) b.getSelectedItem()).name());
					break;
				case parity:
					setText(e, ((Parity) b.getSelectedItem()).name());
					break;
				default:
					break;
				}
			}
			
			SysTag() {
				defaultValue = null;
			}

			SysTag(String value) {
				defaultValue = value;
			}

			public String getDefault() {
				return defaultValue;
			}

			public boolean isAttribute() {
				switch (this) {
				case name:
				case type:
				case instance:
					return true;
				default:
					return false;
				}
			}

			/**
			 * Inclusive ranges per tag; Chk sets e.error on failure, so a bas_poll_delay of 250
			 * fails with 500<value>2000. Tags not listed always pass.
			 */
			public boolean isValid(Element e, String s) {
				switch (this) {
				case name:
				case ntp_server:
					return Chk.length(e, s, Def.LIM_NAME_LENGTH);
				case instance:
					return Chk.limitI(e, s, new int[] {0, Def.MAX_INSTANCE});
				case ip_addr:
				case netmask:
				case gateway:
				case dns1:
				case dns2:
					return Chk.ipAddress(e, s);
				case ofl_poll_delay:
					return Chk.limitI(e, s, new int[] {2000, 30000});
				case bas_poll_delay:
					return Chk.limitI(e, s, new int[] {500, 2000});
				case mcd_poll_delay:
					return Chk.limitI(e, s, new int[] {100, 30000});
				case sys_poll_delay:
					return Chk.limitI(e, s, new int[] {0, Def.MAX_POLL_DELAY});
				case timeout:
					return Chk.limitI(e, s, new int[] {50, 300});
				case ifgap:
					return Chk.limitI(e, s, new int[] {0, 100});
				case bac_udp_port:
					return Chk.limitI(e, s, new int[] {1, 65535});
				case bac_bbmd_ip:
					return Chk.ipAddress(e, s);
				case bac_ttl:
					return Chk.limitI(e, s, new int[] {0, 30000});
				default:
					return true;
				}
			}

			public void setText(Element e, String s) {
				if (isAttribute()) {
					e.setAttribute(this.name(), s);
				} else {
					e.getChild(this.name()).setText(s);
				}
			}

			public String getText(Element e) {
				String retval = null;
				if (isAttribute()) {
					retval = e.getAttributeValue(this.name());
				} else {
					retval = e.getChildText(this.name());
				}
				return retval;
			}
			
			public Element getElement(BasTreeNode node) {
				if (isAttribute()) {
					return node.element;
				} else {
					return node.element.getChild(this.name());
				}
			}
			
			public static SysTag valueOf(Element element) {
				return SysTag.valueOf(element.getName());
			}
		}
		
		/**
		 * Every tag except chn_cfg is an attribute of unit_cfg; chn_cfg has no default and names
		 * the channel children.
		 */
		public enum UnitTag {
			name               ("Default Unit Name"),
			type               (UnitType.BAS_TYPE1.name()),
			poll_delay         ("0"),
			instance           ("2749"),
			ip_addr            ("0.0.0.0"),
			slv_addr           ("1"),
			port               ("47808"),
			device_id          ("7455"),
			max_apdu           ("206"),
			network            ("2001"),
			write_priority     ("16"),
			address            ("1"),
			
			chn_cfg            ;
			
			private String defaultValue;

			UnitTag() {
				defaultValue = null;
			}

			UnitTag(String value) {
				defaultValue = value;
			}

			public String getDefault() {
				return defaultValue;
			}

			public boolean isAttribute() {
				switch (this) {
				case name:
				case type:
				case poll_delay:
				case instance:
				case ip_addr:
				case port:
				case device_id:
				case max_apdu:
				case network:
				case write_priority:
				case address:
					return true;
				default:
					return false;
				}
			}

			/**
			 * A unit address has to lie between 1 and 247; tags not listed always pass.
			 */
			public boolean isValid(Element e, String s) {
				switch (this) {
				case name:
					return Chk.length(e, s, Def.LIM_NAME_LENGTH);
				case poll_delay:
					return Chk.limitI(e, s, new int[] {0, Def.MAX_POLL_DELAY});
				case instance:
					return Chk.limitI(e, s, new int[] {0, Integer.MAX_VALUE});
				case ip_addr:
					return Chk.ipAddress(e, s);
				case address:
					return Chk.limitI(e, s, new int[] {1, 247});
				default:
					return true;
				}
			}

			public void setText(Element e, String s) {
				if (isAttribute()) {
					e.setAttribute(this.name(), s);
				} else {
					e.getChild(this.name()).setText(s);
				}
			}

			public String getText(Element e) {
				if (isAttribute()) {
					return e.getAttributeValue(this.name());
				} else {
					return e.getChildText(this.name());
				}
			}
			
			public Element getElement(BasTreeNode node) {
				if (isAttribute()) {
					return node.element;
				} else {
					return node.element.getChild(this.name());
				}
			}
			
			public static UnitTag valueOf(Element element) {
				return UnitTag.valueOf(element.getName());
			}
		}
		
		/**
		 * Same three names as NodeType; BasElementFcn and Fcn use this one for dispatch.
		 */
		public enum XType {
			bas_cfg, unit_cfg, chn_cfg;
			
			public static XType valueOf(Element element) {
				return XType.valueOf(element.getName());
			}
		}
	}
	
	/**
	 * Validates a value by the kind of element above it: a value element under bas_cfg is checked
	 * through SysTag, under unit_cfg through UnitTag and under chn_cfg through ChnTag, with the
	 * tag looked up by the value element's own name. e.error is cleared first, so only the latest
	 * message remains.
	 */
	public static class BasElementFcn extends Element.ElementFcn {
		public boolean isValid(Element e, String val) {
			boolean retval = false;
			Element parent = e.getParentElement();
			SysTag sTag;
			UnitTag uTag;
			ChnTag cTag;
			XType nodeType = XType.valueOf(parent);
			if (nodeType == null) {
				return false;
			}
			e.error = "";
			switch (nodeType) {
			case bas_cfg:
				sTag = SysTag.valueOf(e);
				if (sTag != null) {
					retval = sTag.isValid(e, val);
				}
				break;
			case unit_cfg:
				uTag = UnitTag.valueOf(e);
				if (uTag != null) {
					retval = uTag.isValid(e, val);
				}
				break;
			case chn_cfg:
				cTag = ChnTag.valueOf(e);
				if (cTag != null) {
					retval = cTag.isValid(e, val);
				}
				break;
			}
			return retval;
		}
		
		/**
		 * Nothing follows a change here.
		 */
		public void dataChanged(Element e) {
			return;
		}
	}
	
	/**
	 * LIM_NAME_LENGTH bounds names and descriptions through Chk.length, MAX_INSTANCE bounds
	 * instance numbers, and MAX_POLL_DELAY bounds the system and unit poll delays.
	 */
	public static class Def {
		public static final int CHK_NONE       = 0;
		public static final int CHK_IP         = 1;
		public static final int CHK_STR_LEN    = 2;
		public static final int CHK_INT_VAL    = 3;
		public static final int CHK_FLOAT_VAL  = 4;
		public static final int CHK_INT_LIM    = 5;
		public static final int CHK_FLOAT_LIM  = 6;
		public static final int CHK_STR_LIST   = 7;
		public static final int CHK_INT_LIST   = 8;
		public static final int CHK_FLOAT_LIST = 9;
		public static final int LIM_NAME_LENGTH = 64;
		public static final int MAX_INSTANCE    = 4194303;
		public static final int MAX_POLL_DELAY  = 100;
	}
	
	public static class Chk {
		/**
		 * Parses with Integer.decode, so hex with 0x or # and octal with a leading 0 are accepted
		 * (010 reads as 8). The bounds are inclusive, and a failure writes lo<value>hi into
		 * e.error.
		 */
		public static boolean limitI(Element e, String s, int[] lim) {
			try {
				int val = Integer.decode(s);
				if (val < lim[0] || val > lim[1]) {
					e.error = String.valueOf(lim[0]) + "<value>" + String.valueOf(lim[1]);
					return false;
				}
			} catch (NumberFormatException ex) {
				e.error = "Invalid number format";
				return false;
			}
			return true;
		}
		
		/**
		 * Float version of limitI: parses with Float.valueOf and uses inclusive bounds.
		 */
		public static boolean limitF(Element e, String s, float[] lim) {
			try {
				float val = Float.valueOf(s);
				if (val < lim[0] || val > lim[1]) {
					e.error = String.valueOf(lim[0]) + "<value>" + String.valueOf(lim[1]);
					return false;
				}
			} catch (NumberFormatException ex) {
				e.error = "Invalid number format";
				return false;
			}
			return true;
		}
		
		/**
		 * Rejects a string whose length reaches maxLen, so with the limit of 64 a name may have at
		 * most 63 characters.
		 */
		public static boolean length(Element e, String s, int maxLen) {
			if (s.length() >= maxLen) {
				e.error = "String longer than " + maxLen + " characters";
				return false;
			}
			return true;
		}

		/**
		 * Splits on dots and needs at least four parts. Each of the first four must be non-empty,
		 * have no surrounding whitespace and parse to a value from 0 to 255, so three parts fail
		 * on count and an octet of 300 fails on range.
		 */
		public static boolean isValidIpAddress(String ip) {
			String[] octet = null;
			int i, octetVal;
			octet = ip.split("\\.");
			if (octet.length < 4) {
				return false;
			}
			for (i=0; i<4; i++) {
				if (octet[i].length() == 0) {
					return false;
				}
				if (octet[i].length() != octet[i].trim().length()) {
					return false;
				}
				try {
					octetVal = Integer.valueOf(octet[i]);
					if (octetVal < 0 || octetVal > 255) {
						return false;
					}
				} catch (NumberFormatException ex) {
					return false;
				}
			}
			return true;
		}

		/**
		 * Clears e.error on success so an earlier message does not linger.
		 */
		public static boolean ipAddress(Element e, String ip) {
			boolean retval = isValidIpAddress(ip);
			if (retval) {
				e.error = "";
			} else {
				e.error = "Invalid IP Address";
			}
			return retval;
		}

		/**
		 * False when any unit_cfg child of the unit's parent already has the same decoded address.
		 * Both strings go through Integer.decode, whose NumberFormatException is not caught here.
		 */
		public static boolean uniqueUnitAddress(Element unit, String s) {
			int addr = Integer.decode(s);
			Element parent = unit.getParentElement();
			List<?> unit_list = parent.getChildren(SysTag.unit_cfg.name());
			int unit_list_size = unit_list.size();
			for (int i = 0; i < unit_list_size; i++) {
				Element e = (Element) unit_list.get(i);
				String oldAddr = e.getAttributeValue(UnitTag.address.name());
				if (addr == Integer.decode(oldAddr)) {
					return false;
				}
			}
			return true;
		}
		
		/**
		 * Compares the decoded register with the reg_num of every channel of the same unit and
		 * sets chn.error on a match. Because Integer.decode is used, a register written with a
		 * leading zero is read as octal, so 00010 decodes to 8.
		 */
		public static boolean uniqueChannelRegister(Element chn, String s) {
			Element unit = chn.getParentElement();
			int newReg = Integer.decode(s);
			List<?> chn_list = unit.getChildren(UnitTag.chn_cfg.name());
			int chn_list_size = chn_list.size();
			for (int i = 0; i < chn_list_size; i++) {
				Element c = (Element) chn_list.get(i);
				String oldReg = ChnTag.reg_num.getText(c);
				if (newReg == Integer.decode(oldReg)) {
					chn.error = "Duplicate channel register";
					return false;
				}
			}
			return true;
		}
		
		/**
		 * Looks for the decoded instance among the instance attributes of every channel in every
		 * unit of the system.
		 */
		public static boolean uniqueChannelInstance(Element chn, String s) {
			Element unit = chn.getParentElement();
			Element sys = unit.getParentElement();
			int newInstance = Integer.decode(s);
			List<?> unit_list = sys.getChildren(SysTag.unit_cfg.name());
			int unit_list_size = unit_list.size();
			for (int i = 0; i < unit_list_size; i++) {
				Element u = (Element) unit_list.get(i);
				List<?> chn_list = u.getChildren(UnitTag.chn_cfg.name());
				int chn_list_size = chn_list.size();
				for (int j = 0; j < chn_list_size; j++) {
					Element c = (Element) chn_list.get(j);
					String oldInstance = ChnTag.instance.getText(c);
					if (newInstance == Integer.decode(oldInstance)) {
						chn.error = "Duplicate object instance";
						return false;
					}
				}
			}
			return true;
		}
	}
	
	/**
	 * Wraps a configuration element for display in a tree; toString gives the label.
	 */
	public static class BasTreeNode {
		public Element element;
		
		public BasTreeNode(Element e) {
			super();
			element = e;
		}
		
		/**
		 * The system is 0. A unit's index is its position in the root's content minus the position
		 * of the first unit_cfg, because the system tag children created by initSys come first; so
		 * the first unit is 0. A channel's index is its position within the unit.
		 */
		public int getIndex() {
			int offset = 0;
			Element parent = null;
			NodeType nodeType = NodeType.valueOf(element);
			if (nodeType == null || nodeType == NodeType.bas_cfg) {
				return 0;
			}
			
			parent = element.getParentElement();
			if (parent == null) {
				return 0;
			}
			
			if (nodeType == NodeType.unit_cfg) {
				Element e = parent.getChild(NodeType.unit_cfg.name());
				offset = parent.indexOf(e);
			}
			
			return parent.indexOf(element) - offset;
		}
		
		/**
		 * Labels depend on the level: System:name:Inst:instance, Unit:n:name with n counted from
		 * 1, and Chn:nn:name:Inst:instance with the channel number padded to two digits, so the
		 * third channel shows as 03.
		 */
		public String toString() {
			String retval = "Null";
			String name, instance;
			int index;
			String chnNum = null;
			
			switch (NodeType.valueOf(element)) {
			case bas_cfg:
				name = element.getAttributeValue(SysTag.name.name());
				instance = element.getAttributeValue(SysTag.instance.name());
				retval = "System:" + name;
				retval += ":Inst:" + instance;
				break;
				
			case unit_cfg:
				name = element.getAttributeValue(UnitTag.name.name());
				retval = "Unit:" + (getIndex() + 1) + ":"+ name;
				break;
			case chn_cfg:
				name = element.getAttributeValue(ChnTag.name.name());
				instance = element.getAttributeValue(ChnTag.instance.name());
				index = getIndex() + 1;
				if (index < 10) {
					chnNum = "0" + index;
				} else {
					chnNum = Integer.toString(index);
				}
				retval = "Chn:"+ chnNum + ":" + name;
				retval += ":Inst:" + instance;
				break;
			}
			return retval;
		}
	}
	
	/**
	 * YfnX and XfnY select the direction of interpolate.
	 */
	public static class Fcn {
		public final static int YfnX = 0;
		public final static int XfnY = 1;
		
		/**
		 * Adds the fixed virtual units for each system type. BAS_REMOTE gets a user unit at
		 * address 8 with one float point at 40001 (instance 840001) and a system unit at address 9
		 * with one binary input at 10001 (instance 910001); address 9 is what isSysVirtualUnit,
		 * isSysChn and isFixedUnit test. BASR8_NG gets one user unit at address 8 with derived
		 * instances, BAS_CONTROL one at address 2 whose channels are numbered from 201 upward, and
		 * BAS_GATEWAY none.
		 */
		private static void addDefaultVirtualUnits(Element root, SysType sysType) {
			Element newUnit, newChn;
			int i;
			if (sysType == SysType.BAS_REMOTE) {
				newUnit = newDefaultUnit(UnitType.VIRTUAL, sysType);
				newUnit.removeAttribute(UnitTag.instance.name());
				UnitTag.name.setText(newUnit, "User Virtual Points");
				UnitTag.address.setText(newUnit, "8");
				newChn = newUnit.getChild(UnitTag.chn_cfg.name());
				ChnTag.reg_num.setText(newChn, "40001");
				// Has to follow the reg_num write, because updateModChnType derives chn_type,
				// bac_type and reg_fcn from the register reference; bac_type is then overridden to
				// a value type.
				Bas.Fcn.updateModChnType(newChn, Enum.ModReg.Type.REG32_F);
				ChnTag.bac_type.setText(newChn, BacType.ANALOG_VALUE.name());
				ChnTag.bac_type_rem.setText(newChn, BacType.ANALOG_VALUE.name());
				ChnTag.name.setText(newChn, "Default Virtual Point 1");
				ChnTag.instance.setText(newChn, "840001");
				root.addContent(newUnit);
				
				newUnit = newDefaultUnit(UnitType.VIRTUAL, sysType);
				newUnit.removeAttribute(UnitTag.instance.name());
				UnitTag.name.setText(newUnit, "System Virtual Points");
				UnitTag.address.setText(newUnit, "9");
				newChn = newUnit.getChild(UnitTag.chn_cfg.name());
				ChnTag.reg_num.setText(newChn, "10001");
				Bas.Fcn.updateModChnType(newChn, Enum.ModReg.Type.BIN_INP);
				ChnTag.bac_type.setText(newChn, BacType.BINARY_VALUE.name());
				ChnTag.bac_type_rem.setText(newChn, BacType.BINARY_VALUE.name());
				ChnTag.name.setText(newChn, "Time Set");
				ChnTag.instance.setText(newChn, "910001");
				root.addContent(newUnit);
			}
			
			if (sysType == SysType.BASR8_NG) {
				newUnit = newDefaultUnit(UnitType.VIRTUAL, sysType);
				newUnit.removeAttribute(UnitTag.instance.name());
				UnitTag.name.setText(newUnit, "User Virtual Points");
				UnitTag.address.setText(newUnit, "8");
				// Address 8 is prefixed to each channel's register, so the point at 40001 gets
				// 840001 and the one at 40003 gets 840003.
				setObjectInstances(newUnit);
				root.addContent(newUnit);
			}
			
			if (sysType == SysType.BAS_CONTROL) {
				newUnit = newDefaultUnit(UnitType.VIRTUAL, sysType);
				newUnit.setAttribute(UnitTag.name.name(), "User Virtual Points");
				newUnit.setAttribute(UnitTag.address.name(), "2");
				i = 0;
				for (Element e: newUnit.children) {
					// Channel instances 201, 202 and so on, in channel order.
					e.setAttribute(UnitTag.instance.name(), Integer.toString(201 + i++));
				}
				root.addContent(newUnit);
			}
			
		}
		
		/**
		 * A BAS_REMOTE system with default tags, one BAS_TYPE1 unit and the two fixed virtual
		 * units.
		 */
		public static Document newBasRemoteCfg() {
			Element root = new Element("bas_cfg");
			initSys(root);
			SysTag.name.setText(root, "BAS Remote System");
			Element newUnit = newDefaultUnit(UnitType.BAS_TYPE1, SysType.BAS_REMOTE);
			root.addContent(newUnit);
			// Runs after the unit is attached, so getUnitIndex reads its real position under the
			// root, which goes into each channel instance: the third channel of the first unit
			// gets 3.
			setObjectInstances(newUnit);
			addDefaultVirtualUnits(root, SysType.BAS_REMOTE);
			Document doc = new Document();
			doc.setRootElement(root);
			return doc;
		}
		
		/**
		 * Builds the unit as BASR8_NG, which newDefaultUnit stores with type BAS_TYPE1; the root
		 * keeps the default system name and type from initSys.
		 */
		public static Document newBasRemoteNGCfg() {
			Element root = new Element("bas_cfg");
			initSys(root);
			Element newUnit = newDefaultUnit(UnitType.BASR8_NG, SysType.BASR8_NG);
			root.addContent(newUnit);
			setObjectInstances(newUnit);
			addDefaultVirtualUnits(root, SysType.BASR8_NG);
			Document doc = new Document();
			doc.setRootElement(root);
			return doc;
		}
		
		/**
		 * A gateway system starts with no units, since addDefaultVirtualUnits adds none for
		 * BAS_GATEWAY.
		 */
		public static Document newBasGatewayCfg() {
			Element root = new Element("bas_cfg");
			initSys(root);
			SysTag.type.setText(root, SysType.BAS_GATEWAY.name());
			SysTag.name.setText(root, "BAS Gateway System");
			addDefaultVirtualUnits(root, SysType.BAS_GATEWAY);
			Document doc = new Document();
			doc.setRootElement(root);
			return doc;
		}
		
		/**
		 * A BAScontrol system with one BAS_CTL unit of 16 fixed channels plus basRelayQty relays,
		 * and a virtual unit of basVirtualQty points.
		 */
		public static Document newBasControlCfg() {
			Element root = new Element("bas_cfg");
			initSys(root);
			SysTag.type.setText(root, SysType.BAS_CONTROL.name());
			SysTag.name.setText(root, "BAScontrol System");
			Element newUnit = newDefaultUnit(UnitType.BAS_CTL, SysType.BAS_CONTROL);
			root.addContent(newUnit);
			setObjectInstances(newUnit);
			addDefaultVirtualUnits(root, SysType.BAS_CONTROL);
			Document doc = new Document();
			doc.setRootElement(root);
			return doc;
		}
		
		/**
		 * Dispatches on the system type; every constant has a case, so the result is non-null.
		 */
		public static Document createDefaultCfg(SysType type) {
			Document doc = null;
			
			switch (type) {
			case BAS_REMOTE:
				doc = newBasRemoteCfg();
				break;
			case BAS_GATEWAY:
				doc = newBasGatewayCfg();
				break;
			case BAS_CONTROL:
				doc = newBasControlCfg();
				break;
			case BASR8_NG:
				doc = newBasRemoteNGCfg();
				break;
			}
			return doc;
		}
		
		/**
		 * Gathers each channel's name attribute with its 1-based unit and channel numbers in
		 * document order, then compares every pair once. On the first duplicate it writes both
		 * positions into error[0] and error[1], which the caller provides, and returns false. For
		 * example, the same name on unit 1 channel 3 and unit 2 channel 1 gives Unit 1 Channel 3
		 * and Unit 2 Channel 1.
		 */
		public static boolean hasUniqueObjectNames(Document doc, String[] error) {
			int listIdx1, listIdx2;
			
			class NameInfo {
				int unit;
				int chn;
				String name;
				NameInfo(int unit, int chn, String name) {
					this.unit = unit;
					this.chn = chn;
					this.name = name;
				}
			}
			
			ArrayList<NameInfo> nameInfo = new ArrayList<NameInfo>();
			LinkedList<Element> unitList = doc.getRootElement().getChildren(Xml.XType.unit_cfg.name());
			for (int unitIdx = 0; unitIdx < unitList.size(); unitIdx++) {
				Element unit = unitList.get(unitIdx);
				LinkedList<Element> chnList = unit.getChildren(Xml.XType.chn_cfg.name());
				for (int chnIdx = 0; chnIdx < chnList.size(); chnIdx++) {
					Element chn = chnList.get(chnIdx);
					nameInfo.add(new NameInfo(unitIdx + 1, chnIdx + 1, chn.getAttributeValue(Xml.ChnTag.name.name())));
				}
			}
			
			for (listIdx1 = 0; listIdx1 < nameInfo.size(); listIdx1++) {
				// For each item, compare its object name with all following items. Stop on first match.
				String objName1 = nameInfo.get(listIdx1).name;
				for (listIdx2 = listIdx1 + 1; listIdx2 < nameInfo.size(); listIdx2++) {
					String objName2 = nameInfo.get(listIdx2).name;
					if (objName1.equals(objName2)) {
						error[0] = "Unit " + nameInfo.get(listIdx1).unit + " Channel " + nameInfo.get(listIdx1).chn;
						error[1] = "Unit " + nameInfo.get(listIdx2).unit + " Channel " + nameInfo.get(listIdx2).chn;
						return false;
					}
				}
			}
			return true;
		}
		
		/**
		 * Returns -1 with error filled on duplicate names; otherwise returns what doc.save returns
		 * for bas_cfg.xml at the address.
		 */
		public static int saveCfgToTarget(String ip_addr, Document doc, String[] error) {
			if (hasUniqueObjectNames(doc, error) == false) {
				return -1;
			} else {
				return doc.save(ip_addr, "bas_cfg.xml");
			}
		}
		
		/**
		 * Returns 0 on success and -1 otherwise. A bas_cfg document is first checked for duplicate
		 * names. A document with no address of its own is saved in full to the given address,
		 * followed by setReboot. A document with an address is written back only when dirty, by
		 * switching it to read-write, syncing the root and switching back to read-only. A clean
		 * document returns 0 without any transfer.
		 */
		public static int uploadToTarget(String ip_addr, Document doc) {
			String[] error = new String[2];
			
			if (doc == null) {
				return -1;
			}
			// Only bas_cfg roots get the duplicate name check here; saveCfgToTarget repeats it on
			// the path below.
			if (doc.getRootElement().name.equals(Xml.XType.bas_cfg.name()) && 
				hasUniqueObjectNames(doc, error) == false) {
				String errStr = new String("Duplicate Object Names" + "\n" + error[0] + " and " + error[1]);
				JOptionPane.showMessageDialog(null, errStr, "ERROR", JOptionPane.ERROR_MESSAGE);
				return -1;
			}

			// The document has no address of its own, so the address argument is required.
			if (doc.ip_addr == null) {
				if (ip_addr == null) {
					JOptionPane.showMessageDialog(null, "Missing IP address", "ERROR", JOptionPane.ERROR_MESSAGE);
					return -1;
				} else {
					int result = saveCfgToTarget(ip_addr, doc, error);
					if (result != 0) {
						JOptionPane.showMessageDialog(null, "Error saving file(s)", "ERROR", JOptionPane.ERROR_MESSAGE);
						return -1;
					} else {
						Document.setReboot(doc, ip_addr);
						return 0;
					}
				}
			}
			if (doc.dirty) {
				// A failure to open for writing ends the upload; a failed sync falls through to
				// the -1 below.
				if (doc.setMode(Document.FileMode.RDWR) != 0) {
					return -1;
				} else {
					// sort is cleared before the sync and tested only when switching back to
					// read-only fails; in that case setSort is called if sort is true.
					doc.sort = false;
					if (doc.root.sync() == 0) {
						if (doc.setMode(Document.FileMode.RDONLY) != 0) {
							if (doc.sort == true) {
								doc.setSort();
							}
							return -1;
						} else {
							return 0;
						}
					}
				}
				return -1;
			} else {
				return 0;
			}
		}

		public static Element newSystem() {
			return null;
		}
		
		/**
		 * Puts the name, type and instance attributes on the root and one child element per other
		 * tag with its default text, in declaration order, skipping unit_cfg. Units added later
		 * therefore follow all these children, which BasTreeNode.getIndex takes into account.
		 */
		public static void initSys(Element sys) {
			for (SysTag t: SysTag.values()) {
				if (t.isAttribute()) {
					sys.setAttribute(t.name(), t.defaultValue);
				} else {
					if (t != SysTag.unit_cfg) {
						Element child = new Element(t.name());
						child.setText(t.defaultValue);
						sys.addContent(child);
					}
				}
			}
		}
		
		/**
		 * Builds a unit_cfg with its name, type, address and poll_delay attributes (plus instance
		 * and ip_addr for Modbus/TCP), then its channels. BAS_TYPE1 and BASR8_NG get six 0-10V
		 * inputs and two relays, and Modbus units one 16-bit register at 40001. Virtual units get
		 * one float point on BAS_REMOTE or basVirtualQty points on BAS_CONTROL and BASR8_NG.
		 * BAS_CTL gets 8 universal inputs, 4 binary inputs, 4 analog outputs and basRelayQty
		 * relays. Unit types with no case here, such as BACNET_TCP, get no name and no channels.
		 */
		public static Element newDefaultUnit(UnitType ut, SysType sysType) {
			Element newUnit, newChn;
			int i, chn_end, reg_num;
			newUnit = new Element(SysTag.unit_cfg.name());
			switch (ut) {
			case BAS_TYPE1:
			case BASR8_NG:
				UnitTag.name.setText(newUnit, "Default BASremote Unit Name"); 
				break;
			case BAS_CTL:
				UnitTag.name.setText(newUnit, "Default BAScontrol Unit Name"); 
				break;
			case MODBUS:
				UnitTag.name.setText(newUnit, "Default Modbus Unit Name"); 
				break;
			case MODBUS_TCP:
				UnitTag.name.setText(newUnit, "Default Modbus/TCP Unit Name"); 
				break;
			case VIRTUAL:
				UnitTag.name.setText(newUnit, "Default Virtual Unit Name"); 
				break;
			default:
				break;
			}
			// A BASR8_NG unit is stored with type BAS_TYPE1, so every later read of the type sees
			// BAS_TYPE1.
			if (ut == UnitType.BASR8_NG) {
				newUnit.setAttribute("type", UnitType.BAS_TYPE1.name());
			} else {
				UnitTag.type.setText(newUnit, ut.name()); 
			}
			if (ut == UnitType.MODBUS_TCP) {
				UnitTag.instance.setText(newUnit, UnitTag.instance.getDefault());
				UnitTag.ip_addr.setText(newUnit, UnitTag.ip_addr.getDefault());
			}
			UnitTag.address.setText(newUnit, UnitTag.address.getDefault());
			UnitTag.poll_delay.setText(newUnit, UnitTag.poll_delay.getDefault());
			switch (ut) {
			case BAS_TYPE1:
			case BASR8_NG:
				for (i=0; i<8; i++) {
					if (i < 6) {
						newChn = newChnBas(BasChnType.INPUT_10A);
					} else {
						newChn = newChnBas(BasChnType.OUTPUT_RLY);
					}
					ChnTag.name.setText(newChn, "Default Channel Name " + Integer.toString(i+1));
					// Registers step by two from 40101, so channel index 6, the first relay, gets
					// 40113.
					ChnTag.reg_num.setText(newChn, Integer.toString(40101 + (i*2)));
					newUnit.addContent(newChn);
				}
				break;
			case MODBUS:
			case MODBUS_TCP:
				newChn = newChnMod(Enum.ModReg.Type.REG16_U);
				ChnTag.name.setText(newChn, "Register, 16 bit unsigned");
				ChnTag.reg_num.setText(newChn, "40001");
				newUnit.addContent(newChn);
				break;
			case VIRTUAL:
				switch (sysType) {
				case BAS_REMOTE:
					newChn = newChnVirtual();
					newUnit.addContent(newChn);
					break;
				case BAS_CONTROL:
				case BASR8_NG:
					for (i=0; i< basVirtualQty; i++) {
						newChn = newChnVirtual();
						ChnTag.name.setText(newChn, "Virtual Point " + (i+1));
						ChnTag.bac_desc.setText(newChn, "Virtual Point");
						// Virtual points step by two from 40001: 40001, 40003, 40005 and so on.
						reg_num = 40001 + (i*2);
						ChnTag.reg_num.setText(newChn, Integer.toString(reg_num));
						newUnit.addContent(newChn);
					}
					break;
				}
				break;
		case BAS_CTL:
				for (i=0; i<8; i++) {
					newChn = newChnBas(BasChnType.INPUT_10A);
					ChnTag.name.setText(newChn, "Universal Input " + (i+1));
					// BAS_CTL registers also step by two from 40101 across all groups, so the
					// first relay, at index 16, gets 40133.
					ChnTag.reg_num.setText(newChn, Integer.toString(40101 + (i*2)));
					ChnTag.limit_hi.setText(newChn, "10");
					newUnit.addContent(newChn);
				}
				for (i=8; i<12; i++) {
					newChn = newChnBas(BasChnType.INPUT_10D);
					ChnTag.name.setText(newChn, "Binary Input " + (i-7));
					ChnTag.reg_num.setText(newChn, Integer.toString(40101 + (i*2)));
					newUnit.addContent(newChn);
				}
				for (i=12; i<16; i++) {
					newChn = newChnBas(BasChnType.OUTPUT_10A);
					ChnTag.name.setText(newChn, "Analog Output " + (i-11));
					ChnTag.reg_num.setText(newChn, Integer.toString(40101 + (i*2)));
					ChnTag.limit_hi.setText(newChn, "10");
					newUnit.addContent(newChn);
				}
				chn_end = 16 + Bas.basRelayQty;
				for (i=16; i<chn_end; i++) {
					newChn = newChnBas(BasChnType.OUTPUT_RLY);
					ChnTag.name.setText(newChn, "Binary Output " + (i-15));
					ChnTag.reg_num.setText(newChn, Integer.toString(40101 + (i*2)));
					newUnit.addContent(newChn);
				}
				break;
			}
			return newUnit;
		}
		
		/**
		 * Address attribute of the channel's parent unit.
		 */
		private static String getUnitAddress(Element chn) {
			Element parent = chn.getParentElement();
			return Xml.UnitTag.address.getText(parent);
		}
		
		/**
		 * Level elements resolve directly: the system gives null, a unit its own type and a
		 * channel its parent's type. Any other element is a value element: one named by a SysTag
		 * gives null, one named by a UnitTag uses its parent's type, and any other is taken to sit
		 * under a channel, so the grandparent's type is used.
		 */
		public static UnitType getUnitType(Element e) {
			UnitType unitType = null;
			SysTag st;
			UnitTag ut;
			
			XType xt = XType.valueOf(e);
			
			switch(xt) {
			case bas_cfg:
				unitType = null;
				break;
			case unit_cfg:
				unitType = Enum.UnitType.valueOf(e);
				break;
			case chn_cfg:
				unitType = Enum.UnitType.valueOf(e.getParentElement());
				break;
			default:
				st = SysTag.valueOf(e);
				if (st != null) {
					unitType = null;
				} else {
					ut = UnitTag.valueOf(e);
					if (ut != null) {
						unitType = Enum.UnitType.valueOf(e.getParentElement());
					} else {
						unitType = Enum.UnitType.valueOf(e.getParentElement().getParentElement());
					}
				}
				break;
			}
			return unitType;
		}
		
		/**
		 * Resolves the type attribute of the unit's parent by constant name.
		 */
		public static Enum.SysType getSystemType(Element unit) {
			Element parent = unit.getParentElement();
			String system = parent.getAttributeValue(SysTag.type.name());
			return Enum.SysType.valueOf(system);
		}
		
		/**
		 * True only for a VIRTUAL unit at address 9, the system virtual unit that
		 * addDefaultVirtualUnits creates.
		 */
		public static boolean isSysVirtualUnit(Element unit) {
			boolean isSys = false;
			
			if (unit == null) {
				return false;
			}
			UnitType ut = UnitType.valueOf(unit);
			switch (ut) {
			case VIRTUAL:
				if (UnitTag.address.getText(unit).equals("9")) {
					isSys = true;
				}
				break;
			}

			return isSys;
		}
		
		/**
		 * Same test as isSysVirtualUnit, applied to the channel's parent unit.
		 */
		public static boolean isSysChn(Element chn) {
			boolean isSys = false;
			
			if (chn == null) {
				return false;
			}
			UnitType ut = getUnitType(chn);
			switch (ut) {
			case VIRTUAL:
				if ("9".equals(getUnitAddress(chn))) {
					isSys = true;
				}
				break;
			}

			return isSys;
		}
		
		/**
		 * True for channels on BAS_TYPE1 and BAS_CTL units, which includes units built as
		 * BASR8_NG; the combo box helpers use it to lock the Modbus settings of such channels.
		 */
		public static boolean isBasChn(Element chn) {
			boolean isBas = false;
			
			if (chn == null) {
				return false;
			}
			UnitType ut = getUnitType(chn);
			switch (ut) {
			case BAS_TYPE1:
			case BAS_CTL:
				isBas = true;
				break;
			}

			return isBas;
		}
		
		/**
		 * BAS units and the system virtual unit at address 9 count as fixed.
		 */
		public static boolean isFixedUnit(Element unit) {
			boolean retval = false;
			UnitType unitType = UnitType.valueOf(unit);
			switch(unitType) {
			case BAS_TYPE1:
			case BAS_CTL:
				retval = true;
				break;
			case VIRTUAL:
				if (UnitTag.address.getText(unit).equals("9")) {
					retval = true;
				}
				break;
			}
			return retval;
		}
		
		/**
		 * A channel is fixed when it sits on a BAS unit or on the system virtual unit.
		 */
		public static boolean isFixedChn(Element chn) {
			boolean isFixed = false;
			isFixed |= isBasChn(chn);
			isFixed |= isSysChn(chn);
			return isFixed;
		}
		
		/**
		 * How binary is decided depends on the unit type: BAS_TYPE1 channels by chn_type, BAS_CTL
		 * channels by their position group, virtual channels by bac_type, and channels on any
		 * other unit by a 0X or 1X register reference.
		 */
		public static boolean isBinaryChn(Element chn) {
			boolean isBinary = false;
			
			if (chn == null) {
				return false;
			}
			Element unit = chn.getParentElement();
			UnitType ut = UnitType.valueOf(UnitTag.type.getText(unit));
			switch (ut) {
			case BAS_TYPE1:
				BasChnType ct = BasChnType.valueOf(ChnTag.chn_type.getText(chn));
				switch (ct) { 
				case INPUT_10D:
				case INPUT_MCD_BIN:
				case OUTPUT_10D:
				case OUTPUT_RLY:
				case OUTPUT_MCD_BIN:
					isBinary = true;
					break;
				}
				break;
			case BAS_CTL:
				BasChnType.ChnGroup cg = BasChnType.getChnGroup(chn);
				switch (cg) {
				case BAS_RELAY:
				case BAS_CTL_BIP:
					isBinary = true;
					break;
				}
				break;
			case VIRTUAL:
				BacType bt = BacType.valueOf(chn.getChildText(ChnTag.bac_type.name()));
				switch (bt) {
				case BINARY_INPUT:
				case BINARY_OUTPUT:
				case BINARY_VALUE:
					isBinary = true;
					break;
				}
				break;
			default:
				Ref mr = Ref.getEnum(ChnTag.reg_num.getText(chn));
				switch (mr) {
				case BIN_0X:
				case BIN_1X:
					isBinary = true;
					break;
				}
				break;			
			}
			return isBinary;
		}
		
		/**
		 * Position among the system's unit_cfg children; 0 for a detached unit and -1 when not
		 * found.
		 */
		public static int getUnitIndex(Element unit) {
			Element sys = unit.getParentElement();
			if (sys == null) {
				return 0;
			}
			List<?> unit_list = sys.getChildren(SysTag.unit_cfg.name());
			return unit_list.indexOf(unit);
		}
		
		/**
		 * Position among the unit's chn_cfg children.
		 */
		public static int getChannelIndex(Element chn) {
			Element unit = chn.getParentElement();
			List<?> chn_list  = unit.getChildren(UnitTag.chn_cfg.name());
			return chn_list.indexOf(chn);
		}

		/**
		 * Derives a channel's object instance. When the register has fewer than six characters and
		 * the unit's address is 41 or below, BAS units number channels eight per unit (unit index
		 * 1, channel index 2 gives 11), and other units prefix the address to the register's last
		 * five digits (address 8 and register 40001 give 840001). Otherwise the address is
		 * prefixed to a two-digit channel number, so address 50 and channel index 0 give 5001.
		 */
		public static void setSingleObjectInstance(Element unit, Element chn) {
			int index, regNum;
			String s, unitAddress, register, instance;
			UnitType unitType;
			unitAddress = unit.getAttributeValue(UnitTag.address.name());
			
			s = unit.getAttributeValue(UnitTag.type.name());
			unitType = UnitType.valueOf(s);
			
			register = chn.getChildText(ChnTag.reg_num.name());
			
			if ((register.length() < 6) && Integer.decode(unitAddress) <= 41) {
				switch (unitType) {
				case BAS_TYPE1:
				case BAS_CTL:
				case BASR8_NG:
					index  = (getUnitIndex(unit) * 8) + (getChannelIndex(chn) + 1);
					instance = Integer.toString(index);
					break;
				default:
					try {
						// strip leading zeros so the register is not decoded as octal
						while (register.charAt(0) == '0') {
							register = register.substring(1);
						}
						// Adding 100000 and then dropping the first digit pads the register to
						// five digits: 123 becomes 100123 and then 00123.
						regNum = Integer.decode(register);
						regNum += 100000;
						s = Integer.toString(regNum);
						}
						catch (NumberFormatException e) {
							s = "Register Number Error";
						}
						instance = unitAddress + s.substring(1);
					break;
				}
			} else {
				s = Integer.toString(getChannelIndex(chn) + 101);
				instance = unitAddress + s.substring(1);
			}
			chn.setAttribute(ChnTag.instance.name(), instance);
		}
		
		/**
		 * Each child of the unit is treated as a channel.
		 */
		public static void setObjectInstances(Element unit) {
			for (Element chn: unit.children) {
				setSingleObjectInstance(unit, chn);
			}
		}
		
		/**
		 * Resets scaling, limits, format and manual settings to generic values, then sets the
		 * BACnet type, units and upper limit that the channel type implies; INPUT_20MA gives an
		 * analog input in mA with limit_hi 20. Types with no case, such as INPUT_5D or INPUT_RES,
		 * keep limit_hi 1 and their previous bac_type and bac_units.
		 */
		public static void updateBasChnType(Element chn, BasChnType chnType) {
			ChnTag.chn_type.setText(chn, chnType.name());
			ChnTag.scl_dev_lo.setText(chn, "0");
			ChnTag.scl_dev_hi.setText(chn, "1");
			ChnTag.scl_usr_lo.setText(chn, "0");
			ChnTag.scl_usr_hi.setText(chn, "1");
			ChnTag.reg_format.setText(chn, "UNSIGNED");
			ChnTag.initial_val.setText(chn, "OFF");
			ChnTag.hoa_switch.setText(chn, "AUTO");
			ChnTag.override_val.setText(chn, "0");
			ChnTag.limit_lo.setText(chn, "0");
			ChnTag.limit_hi.setText(chn, "1");
			
			switch (chnType) {
			case INPUT_5A:
			case INPUT_10A:
				ChnTag.bac_type.setText(chn, BacType.ANALOG_INPUT.name());
				ChnTag.bac_units.setText(chn, Enum.BacUnits.VOLTS.name());
				ChnTag.limit_hi.setText(chn, "10");
				break;
			case INPUT_10D:
				ChnTag.bac_type.setText(chn, BacType.BINARY_INPUT.name());
				ChnTag.bac_units.setText(chn, Enum.BacUnits.NO_UNITS.name());
				break;
			case INPUT_20MA:
				ChnTag.bac_type.setText(chn, BacType.ANALOG_INPUT.name());
				ChnTag.bac_units.setText(chn, Enum.BacUnits.MILLIAMPERES.name());
				ChnTag.limit_hi.setText(chn, "20");
				break;
			case INPUT_THM_10KT2:
			case INPUT_THM_10KT3:
				ChnTag.bac_type.setText(chn, BacType.ANALOG_INPUT.name());
				ChnTag.bac_units.setText(chn, Enum.BacUnits.DEGREES_FAHRENHEIT.name());
				ChnTag.reg_format.setText(chn, "SIGNED");
				ChnTag.temp_units.setText(chn, TempUnits.FAHRENHEIT.name());
				// Thermistor channels report signed values and take the largest float as their
				// upper limit.
				ChnTag.limit_hi.setText(chn, Float.toString(Float.MAX_VALUE));
				break;
			case INPUT_PULSE:
				ChnTag.bac_type.setText(chn, BacType.ANALOG_INPUT.name());
				ChnTag.bac_units.setText(chn, Enum.BacUnits.NO_UNITS.name());
				ChnTag.limit_hi.setText(chn, Integer.toString(Integer.MAX_VALUE));
				break;
			case OUTPUT_10A:
				ChnTag.bac_type.setText(chn, BacType.ANALOG_OUTPUT.name());
				ChnTag.bac_units.setText(chn, Enum.BacUnits.VOLTS.name());
				ChnTag.limit_hi.setText(chn, "10");
				break;
			case OUTPUT_20MA:
				ChnTag.bac_type.setText(chn, BacType.ANALOG_OUTPUT.name());
				ChnTag.bac_units.setText(chn, Enum.BacUnits.MILLIAMPERES.name());
				ChnTag.limit_hi.setText(chn, "20");
				break;
			case OUTPUT_RLY:
				ChnTag.bac_type.setText(chn, BacType.BINARY_OUTPUT.name());
				ChnTag.bac_units.setText(chn, Enum.BacUnits.NO_UNITS.name());
				break;
			}
		}
		
		/**
		 * Resets scaling and register settings to a one-register unsigned value, derives chn_type,
		 * bac_type and reg_fcn from the reference in reg_num (which has to be set already), then
		 * applies size, format and limits for the data type. For example, reg_num 30001 with
		 * REG16_S gives INPUT_MCD_IREG, an analog input, function 4, size 1, SIGNED and limits
		 * -32768 to 32767.
		 */
		public static void updateModChnType(Element chn, Enum.ModReg.Type dataType) {
			ChnTag.bac_units.setText(chn, Enum.BacUnits.NO_UNITS.name());
			ChnTag.scl_dev_lo.setText(chn, "0");
			ChnTag.scl_dev_hi.setText(chn, "1");
			ChnTag.scl_usr_lo.setText(chn, "0");
			ChnTag.scl_usr_hi.setText(chn, "1");
			ChnTag.reg_group_en.setText(chn, "1");
			ChnTag.reg_size.setText(chn, "1");
			ChnTag.reg_endian.setText(chn, "LITTLE");
			ChnTag.reg_format.setText(chn, "UNSIGNED");
			ChnTag.initial_val.setText(chn, "OFF");
			ChnTag.hoa_switch.setText(chn, "AUTO");
			ChnTag.override_val.setText(chn, "0");

			String s = ChnTag.reg_num.getText(chn);
			Ref ref = Ref.getEnum(s);
			
			switch (ref) {
			case BIN_0X:
				ChnTag.chn_type.setText(chn, BasChnType.OUTPUT_MCD_BIN.name());
				ChnTag.bac_type.setText(chn, BacType.BINARY_OUTPUT.name());
				ChnTag.reg_fcn.setText(chn, ModReg.Fcn.FORCE_MULTIPLE_COILS.getFcn());
				break;
			case BIN_1X:
				ChnTag.chn_type.setText(chn, BasChnType.INPUT_MCD_BIN.name());
				ChnTag.bac_type.setText(chn, BacType.BINARY_INPUT.name());
				ChnTag.reg_fcn.setText(chn, ModReg.Fcn.FORCE_MULTIPLE_COILS.getFcn());
				break;
			case REG_3X:
				ChnTag.chn_type.setText(chn, BasChnType.INPUT_MCD_IREG.name());
				ChnTag.bac_type.setText(chn, BacType.ANALOG_INPUT.name());
    			ChnTag.reg_fcn.setText(chn, ModReg.Fcn.READ_INPUT_REGISTERS.getFcn());
				break;
			case REG_4X:
				ChnTag.chn_type.setText(chn, BasChnType.INPUT_MCD_HREG.name());
				ChnTag.bac_type.setText(chn, BacType.ANALOG_INPUT.name());
    			ChnTag.reg_fcn.setText(chn, ModReg.Fcn.PRESET_MULTIPLE_REGS.getFcn());
				break;
			}

			switch (dataType) {
			case BIN_OUT:
				ChnTag.limit_lo.setText(chn, Integer.toString(0));
				ChnTag.limit_hi.setText(chn, Integer.toString(1));
				break;
			case BIN_INP:
				ChnTag.limit_lo.setText(chn, Integer.toString(0));
				ChnTag.limit_hi.setText(chn, Integer.toString(1));
				break;
			case REG16_U:
				ChnTag.limit_lo.setText(chn, Integer.toString(0));
				// (1 << 16) - 1 is 65535, the largest 16-bit unsigned value.
				ChnTag.limit_hi.setText(chn, Integer.toString((1 << 16) - 1));
				break;
			case REG16_S:
				ChnTag.limit_lo.setText(chn, Short.toString(Short.MIN_VALUE));
				ChnTag.limit_hi.setText(chn, Short.toString(Short.MAX_VALUE));
				ChnTag.reg_format.setText(chn, Enum.ModReg.Type.Format.SIGNED.name());
				break;
			case REG32_U:
				ChnTag.reg_size.setText(chn, "2");
				ChnTag.limit_hi.setText(chn, Long.toString(4294967295L));
				break;
			case REG32_S:
				ChnTag.reg_size.setText(chn, "2");
				ChnTag.reg_format.setText(chn, Enum.ModReg.Type.Format.SIGNED.name());
				ChnTag.limit_lo.setText(chn, Integer.toString(Integer.MIN_VALUE));
				ChnTag.limit_hi.setText(chn, Integer.toString(Integer.MAX_VALUE));
				break;
			case REG32_F:
				ChnTag.reg_size.setText(chn, "2");
				ChnTag.reg_format.setText(chn, Enum.ModReg.Type.Format.FLOAT.name());
				ChnTag.limit_lo.setText(chn, Float.toString(-Float.MAX_VALUE));
				ChnTag.limit_hi.setText(chn, Float.toString(Float.MAX_VALUE));
				break;
			}
		}
		
		/**
		 * Writes every tag's default, attributes included; ws_control is skipped under firmware
		 * version 1 because newChn did not create its element.
		 */
		public static void setChnDefault(Element chn) {
			for (ChnTag t: ChnTag.values()) {
				if ((!(BASC_firmwareVersion == 1 && t.name().equals(ChnTag.ws_control.name())))) {
					t.setText(chn, t.defaultValue);
				}
			}
		}
		
		/**
		 * Creates an empty child element for each non-attribute tag, which setText on child tags
		 * needs, so this runs before setChnDefault.
		 */
		public static void newChn(Element chn) {
			for (ChnTag t: ChnTag.values()) {
				if (t.isAttribute() == false) {
					if (!(BASC_firmwareVersion == 1 && t.name().equals(ChnTag.ws_control.name()))) {
						Element child = new Element(t.name());
						chn.addContent(child);
					}
				}
			}
		}
		
		/**
		 * Order matters: elements first, defaults second, then the type-specific overrides.
		 */
		public static Element newChnBas(BasChnType chnType) {
			Element chn = new Element(UnitTag.chn_cfg.name());
			newChn(chn);
			setChnDefault(chn);
			updateBasChnType(chn, chnType);
			return chn;
		}

		/**
		 * The default reg_num of 40001 makes updateModChnType treat the channel as a holding
		 * register; when a caller sets another register afterwards, the derived fields are not
		 * recomputed.
		 */
		public static Element newChnMod(Enum.ModReg.Type chnType) {
			Element chn = new Element(UnitTag.chn_cfg.name());
			newChn(chn);
			setChnDefault(chn);
			updateModChnType(chn, chnType);
			switch (chnType) {
			case BIN_OUT:
				ChnTag.name.setText(chn, "Binary Output");
				break;
			case BIN_INP:
				ChnTag.name.setText(chn, "Binary Input");
				break;
			case REG16_U:
				ChnTag.name.setText(chn, "16 bit, unsigned");
				break;
			case REG16_S:
				ChnTag.name.setText(chn, "16 bit, signed");
				break;
			case REG32_U:
				ChnTag.name.setText(chn, "32 bit, unsigned");
				break;
			case REG32_S:
				ChnTag.name.setText(chn, "32 bit, signed");
				break;
			case REG32_F:
				ChnTag.name.setText(chn, "32 bit floating point");
				break;
			}
			
			return chn;
		}
		
		/**
		 * A float virtual point: the Modbus defaults for REG32_F, then chn_type VIRTUAL and analog
		 * value types.
		 */
		public static Element newChnVirtual() {
			Element chn = new Element(UnitTag.chn_cfg.name());
			newChn(chn);
			setChnDefault(chn);
			updateModChnType(chn, Enum.ModReg.Type.REG32_F);
			ChnTag.chn_type.setText(chn, BasChnType.VIRTUAL.name());
			ChnTag.bac_type.setText(chn, BacType.ANALOG_VALUE.name());
			ChnTag.bac_type_rem.setText(chn, BacType.ANALOG_VALUE.name());
			return chn;
		}

		/**
		 * Checks a channel's numbers as a whole and leaves a message in chn.error on the first
		 * failure. The device span has to lie inside a range set by the unit and channel or
		 * register type. The scaling line through the two device/user points needs a finite slope
		 * and intercept within float range. The initial value, limits, override and alarms have to
		 * be in float range, with each low below its high. Any unparsable number fails with
		 * Invalid number format.
		 */
		public static boolean chnDataValid(Element chn) {
			
			ModReg.Type modRegType;
			// Needs reg_num to resolve to a reference, since getEnum switches on it.
			modRegType = ModReg.Type.getEnum(chn);
			
			BasChnType basChnType = BasChnType.valueOf(ChnTag.chn_type.getText(chn));
			// Units built as BASR8_NG carry type BAS_TYPE1 and are checked as such.
			UnitType unitType = UnitType.valueOf(UnitTag.type.getText(chn.getParentElement()));

			double reg_min = 0;
			double reg_max = 1;
			
			try {
				double dev_lo      = Double.valueOf(ChnTag.scl_dev_lo.getText(chn));
				double dev_hi      = Double.valueOf(ChnTag.scl_dev_hi.getText(chn));
				double scl_lo      = Double.valueOf(ChnTag.scl_usr_lo.getText(chn));
				double scl_hi      = Double.valueOf(ChnTag.scl_usr_hi.getText(chn));
				// The limits are parsed as floats, so a value past float range becomes infinity
				// and fails the range check below; 1e39 is rejected as out of range.
				double lim_lo      = Float.valueOf(ChnTag.limit_lo.getText(chn));
				double lim_hi      = Float.valueOf(ChnTag.limit_hi.getText(chn));
				double init_val    = valueOrOff(ChnTag.initial_val.getText(chn), 0);
				double inp_lo      = Double.valueOf(ChnTag.inp_level_lo.getText(chn));
				double inp_hi      = Double.valueOf(ChnTag.inp_level_hi.getText(chn));
				double alarm_lo    = valueOrOff(ChnTag.alarm_lo.getText(chn), -Float.MAX_VALUE);
				double alarm_hi    = valueOrOff(ChnTag.alarm_hi.getText(chn), Float.MAX_VALUE);
				double override_val= Double.valueOf(ChnTag.override_val.getText(chn));
				
				Double slope, intercept;

				// Device ranges: BAS_TYPE1 uses 0-20 for current channels, -35 to 120 for
				// thermistors, 0 to Integer.MAX_VALUE for pulse, 0-1 for relays and 0-10 for the
				// types with no case. Modbus units use the limits of the register type, and every
				// other unit keeps the initial 0-1.
				switch (unitType) {
				case BAS_TYPE1:
					switch (basChnType) {
					case INPUT_20MA:
					case OUTPUT_20MA:
						reg_min = 0.0;
						reg_max = 20.0;
						break;
					case INPUT_THM_10KT2:
					case INPUT_THM_10KT3:
						reg_min = -35.0;
						reg_max = 120.0;
						break;
					case INPUT_PULSE:
						reg_min = 0;
						reg_max = Integer.MAX_VALUE;
						break;
					case OUTPUT_RLY:
						break;
					default:
						reg_min = 0.0;
						reg_max = 10.0;
						break;
					}

					// The input thresholds have to be strictly increasing and lie within the
					// device range; the defaults of 2.5 and 7.5 fit 0-10.
					if (inp_lo >= inp_hi) {
						chn.error = "Low value greater than high value";
						return false;
					}
					if ((inp_lo < reg_min) || (inp_hi > reg_max)) {
						chn.error = String.valueOf(reg_min) + "<value>" + String.valueOf(reg_max);
						return false;
					}
					break;
						
				case MODBUS:
				case MODBUS_TCP:
					switch (modRegType) {
					case REG16_U :
						reg_min = 0;
						reg_max = 0xffff;
						break;
					case REG16_S:
						reg_min = -0x8000;
						reg_max =  0x7fff;
						break;
					case REG32_U:
						reg_min = 0;
						reg_max = 4294967296.0;
						break;
					case REG32_S:
						reg_min = Integer.MIN_VALUE;
						reg_max = Integer.MAX_VALUE;
						break;
					case REG32_F:
						reg_min = -Float.MAX_VALUE;
						reg_max = Float.MAX_VALUE;
						break;
					default:
						break;
					}
					break;
				default:
					break;
				}
				
				// Equal device points pass here but fail the slope check, since the division by
				// zero gives infinity or NaN.
				if (dev_lo > dev_hi) {
					chn.error = "Low value greater than high value";
					return false;
				}
				if ((dev_lo < reg_min) || (dev_hi > reg_max)) {
					chn.error = String.valueOf(reg_min) + "<value>" + String.valueOf(reg_max);
					return false;
				}
				// Slope and intercept of the line through (dev_lo, scl_lo) and (dev_hi, scl_hi).
				// For 4-20 mA scaled to 0-100 the slope is 100/16 = 6.25 and the intercept is
				// (20*0 - 4*100)/16 = -25.
				slope = (scl_hi - scl_lo)/(dev_hi - dev_lo);
				if (slope.isNaN()) {
					chn.error = "Invalid scaling points: slope";
					return false;
				}
				if (slope < -Float.MAX_VALUE || slope > Float.MAX_VALUE) {
					chn.error = "Invalid scaling points: slope";
					return false;
				}
				intercept = (dev_hi * scl_lo - dev_lo * scl_hi)/(dev_hi - dev_lo);
				if (intercept.isNaN()) {
					chn.error = "Invalid scaling points: intercept";
					return false;
				}
				if (intercept < -Float.MAX_VALUE || intercept > Float.MAX_VALUE) {
					chn.error = "Invalid scaling points: intercept";
					return false;
				}
				
				if (init_val < -Float.MAX_VALUE || init_val > Float.MAX_VALUE) {
					chn.error = "Float value out of range";
					return false;
				}
				if (lim_lo >= lim_hi) {
					chn.error = "Low value greater than high value";
					return false;
				}
				if (lim_lo < -Float.MAX_VALUE || lim_hi > Float.MAX_VALUE) {
					chn.error = "Float value out of range";
					return false;
				}
				if (override_val < -Float.MAX_VALUE || override_val > Float.MAX_VALUE) {
					chn.error = "Float value out of range";
					return false;
				}
				// An OFF low alarm counts as the lowest float and an OFF high alarm as the
				// highest, so two OFF alarms always pass.
				if (alarm_lo >= alarm_hi) {
					chn.error = "Low value greater than high value";
					return false;
				}
				if ((alarm_lo < -Float.MAX_VALUE) || (alarm_hi > Float.MAX_VALUE)) {
					chn.error = "Low value greater than high value";
					return false;
				}
				
			} catch (NumberFormatException e) {
				chn.error = "Invalid number format";
				return false;
			}
			return true;
		}
		
		// "OFF" (no initial value, no alarm limit) stands for the given number
		private static double valueOrOff(String s, double off) {
			return s.equals("OFF") ? off : Double.valueOf(s);
		}

		/**
		 * YfnX maps a device value to a user value with y = slope * x + intercept; any other axis
		 * applies the inverse. With slope 6.25 and intercept -25, YfnX turns 12 into 50 and the
		 * inverse turns 50 back into 12.
		 */
		public static double interpolate(double slope, double intercept, int axis, double val)
		{
			double ret_val;
			if (axis == YfnX) {
				ret_val = slope * val + intercept;
			} else {
				ret_val = (val - intercept) / slope;
			}
			return ret_val;
		}
	}
}
