/*
 * A modal JFace dialog that lists each kit name returned by KitDb.kits() as a checkable tree,
 * marks the ones the connected device already runs, and lets the user choose a version for each
 * selected kit. createDialogArea builds kitItemList from the device schema and version report. A
 * tree selection listener keeps each KitItem's selected flag in step with its checkbox and checks
 * dependencies and in-use components. A cell modifier swaps the KitFile behind the Action column.
 * Apply writes kits.xml, then a worker thread rebuilds the app image, compiles and uploads the kit
 * code, restarts the device and reconnects on the UI thread.
 */
package com.renlenix.dialog;

import com.renlenix.data.MyResourceManager;
import com.renlenix.model.KitItem;
import com.renlenix.model.KitManagerTreeContentProvider;
import com.renlenix.model.KitManagerTreeLabelProvider;
import com.renlenix.model.SedonaDeviceConnection;
import com.renlenix.xcpt.AppMain;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ComboBoxCellEditor;
import org.eclipse.jface.viewers.ICellEditorListener;
import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Item;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;

import sedona.Depend;
import sedona.Kit;
import sedona.KitPart;
import sedona.Link;
import sedona.Schema;
import sedona.kit.KitDb;
import sedona.kit.KitFile;
import sedona.manifest.KitManifest;
import sedona.manifest.ManifestDb;
import sedona.offline.OfflineApp;
import sedona.platform.PlatformDb;
import sedona.platform.PlatformManifest;
import sedona.sox.KitVersion;
import sedona.sox.SoxClient;
import sedona.sox.SoxComponent;
import sedona.sox.VersionInfo;
import sedona.util.Version;
import sedona.xml.XWriter;

import sedonac.Main;

public class KitManagerDialog extends Dialog {
	
	/**
	 * Model behind the tree, one KitItem per kit name; its order matches the tree rows, and the
	 * selected flags on its items decide what Apply writes and uploads.
	 */
	private List kitItemList = new ArrayList();
	
	private Label progressInfo;
	private ProgressBar progressBar;
	/**
	 * Self reference so anonymous listeners can close the dialog; inside them a plain this would
	 * be the listener.
	 */
	private KitManagerDialog kmd;
	
	/**
	 * Kits to tint dark green when absent from the device, and whose manifest version the Action
	 * column shows after "Install"; null turns both off, and the setter must run before
	 * createDialogArea for the tint to apply.
	 */
	private List<Kit> highlightingMissingKits = null;
	/**
	 * Create the dialog.
	 * @param parentShell
	 */
	public KitManagerDialog(Shell parentShell) {
		super(parentShell);
		kmd = this;
		// Title and close box only, so the shell cannot be resized; the dialog area uses absolute
		// bounds sized to getInitialSize.
		setShellStyle(SWT.TITLE | SWT.CLOSE);
	}
	
	/**
	 * Configure the shell.
	 */
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("Kit Management");
		newShell.setImage(ImageDescriptor.createFromFile(AppMain.class, "icons/modules.png").createImage());
	}

	/**
	 * 
	 * Create contents of the dialog.
	 * @param parent
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		// Null layout: every child below is placed with setBounds, so positions are pixels tied to
		// the 656x649 initial size.
		container.setLayout(null);
		
		// SWT.CHECK gives each row a checkbox, whose state the selection listener mirrors into
		// KitItem.isSelected.
		TreeViewer treeViewer = new TreeViewer(container, SWT.CHECK | SWT.FULL_SELECTION);
		Tree tree = treeViewer.getTree();
		tree.setBounds(0, 0, 642, 527);
		TreeColumn column1 = new TreeColumn(tree, SWT.CENTER);
		column1.setText("Name                        ");
		column1.setWidth(200);
		
		TreeColumn column2 = new TreeColumn(tree, SWT.CENTER);
		column2.setText("Installed");
		column2.setWidth(50);
		
		TreeColumn column3 = new TreeColumn(tree, SWT.CENTER);
		column3.setText("Latest");
		column3.setWidth(50);
	
		TreeColumn column4 = new TreeColumn(tree, SWT.CENTER);
		column4.setText("Action                     ");
		column4.setWidth(342);
		
		TreeColumn column5 = new TreeColumn(tree, SWT.CENTER);
		column5.setText("Checksum                     ");
		column5.setWidth(342);
		
		
		// pack resizes each column to its header text, replacing the widths set above; the
		// trailing spaces in some headers make those packed columns wider.
		for(int i=0; i<tree.getColumnCount(); i++) {
			tree.getColumn(i).pack();
		}
		
		tree.setHeaderVisible(true);
		tree.setLinesVisible(true);
		String[] kits = KitDb.kits();
		SoxClient c = AppMain.getApp().sdc.getC();		
		Kit deviceKit = null;
		Schema schema = null;
		// Schema and version are read once from the live connection; a failure only prints the
		// stack trace and leaves the value null.
		try {
			schema = c.readSchema();
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		
		VersionInfo version = null;		
		try {
			version = AppMain.getApp().sdc.getC().readVersion();
		} catch (Exception e3) {
			e3.printStackTrace();
		}
		
		if(kits!=null) {
			for(int i=0; i<kits.length; i++) {
				
				deviceKit = schema.kit(kits[i]);
				if(deviceKit!=null) {					
					// For a kit the device has, look for local kit files with the device's exact
					// checksum, and prefer one whose name and version also match an entry in the
					// device's version report.
					KitFile[] kf = KitDb.matchAll(Depend.makeChecksum(kits[i], deviceKit.checksum));
					KitFile bestKF = null;
					if(version!=null) {
						for(int k=0; k<kf.length; k++) {
							for(int j=0; j<version.kits.length; j++) {							
								
								if(kf[k].name.equals(version.kits[j].name) && kf[k].version.equals(version.kits[j].version)) {
									bestKF = kf[k];
									break;
								}  
							}
							if(bestKF != null) {
								break;
							}
						}						
					}
					
					// Fallback order: the first checksum match, else the best local file by name;
					// e.g. with version null and two files sharing the checksum, kf[0] is used.
					if(bestKF==null) {
						bestKF = kf.length > 0 ? kf[0] : KitDb.matchBest(kits[i]);
					}
					KitItem kt = new KitItem(bestKF, true);
					// Installed kits are inserted at index 0, so they sit at the top in reverse
					// KitDb.kits() order, while uninstalled kits are appended in order.
					kitItemList.add(0, kt);
				} else {
					KitFile bestKF = KitDb.matchBest(kits[i]);
					KitItem kt = new KitItem(bestKF, false);
					kitItemList.add(kt);					
				}
			}
		}
		
		treeViewer.setContentProvider(new KitManagerTreeContentProvider());
		treeViewer.setLabelProvider(new KitManagerTreeLabelProvider());
		// setInput creates the top-level TreeItems, so getItemCount below reflects kitItemList.
		treeViewer.setInput(kitItemList);
		
		int count = tree.getItemCount();
		String platformId = null;
		PlatformManifest platformManifest = null;
		if(version!=null) {			
			platformId = version.platformId;
			platformManifest = PlatformDb.db().load(platformId);
		}
		
		String largestName = "";
		
		// Second pass over the rows: check the kits already on the device; for the others, gray
		// out native kits the platform does not support and tint those named in
		// highlightingMissingKits.
		for(int i=0; i<count; i++) {
			TreeItem ti = tree.getItem(i);
			if(ti.getData() instanceof KitItem) {
				KitFile kf = ((KitItem)ti.getData()).getKf();
				
				deviceKit = schema.kit(kf.name);
				if(kf.name.length() > largestName.length()) {
					largestName = kf.name;
				}
				if(deviceKit!=null) {
					ti.setChecked(true);					 		
					((KitItem)ti.getData()).setSelected(true);
				} else {
					KitPart tempKp = new KitPart(kf.name, kf.checksum, kf.version);
					KitManifest kmf = null;

					try {
						kmf = ManifestDb.load(tempKp);
					} catch (Exception e1) {
						e1.printStackTrace();
					} 					
					// Only kits whose manifest declares natives can be grayed; if either manifest
					// cannot be loaded, the row stays enabled.
					if(kmf != null && kmf.hasNatives && platformManifest != null) {						
						Depend[] nativeKits = platformManifest.nativeKits;
						boolean isNative=false;
						
						for(int j=0; j<nativeKits.length; j++) {	
							Version kitVersion = kmf.version;							
							// A native kit counts as supported when a nativeKits entry of the
							// platform has the same name and its version constraint matches the
							// manifest version.
							if(nativeKits[j].name().equals(kmf.name) && nativeKits[j].match(kitVersion)) {
								isNative = true;
								break;
							}						
						}
						
						if(!isNative) {
							// Grayed rows are refused by the selection listener, which unchecks
							// them on every click.
							ti.setGrayed(true);
							ti.setForeground(ColorConstants.gray);							
						}										
					}
					if(highlightingMissingKits != null) {
						for(int h=0; h<highlightingMissingKits.size(); h++) {							
							if(highlightingMissingKits.get(h).name.equals(kf.name)) {
								ti.setForeground(ColorConstants.darkGreen);
								break;
							}
						}
					}
				}
			}		 
		}
		
		// Width heuristic of 220 plus 20 pixels per character of the longest name, in integer
		// math; a 12-character name gives 220+200*12/10 = 460. The pack that follows then sets the
		// width from the column's header and cell contents.
		tree.getColumn(0).setWidth(220+200*largestName.length()/10);
		tree.getColumn(0).pack();
		
		// Fires on row clicks and on checkbox toggles alike; the code compares the checkbox with
		// the KitItem's selected flag and returns early when they already agree, so only real
		// state changes update the model and the Action column.
		tree.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if(e.item instanceof TreeItem) {					
					TreeItem ti = (TreeItem)e.item;
					// Unsupported native kits cannot be checked: the click is undone and the gray
					// tint restored.
					if(ti.getGrayed()) {
						ti.setChecked(false);
						ti.setForeground(ColorConstants.gray);
						return;
					}
					KitItem ki = (KitItem)ti.getData();
					KitFile kf = ki.getKf();
					SoxClient c = AppMain.getApp().sdc.getC();
					
					// Unchecking is refused when any component in the connection's id list has a
					// type from this kit; the box is re-ticked and a message shown.
					if(ti.getChecked()==false) {
						List<SoxComponent> idList = AppMain.getApp().sdc.getIdList();
						for(int i=0; i<idList.size(); i++) {
							SoxComponent sc = idList.get(i);
							System.out.println(sc.toString());
							if(sc.type.kit.name.equals(ki.getKf().name)) {								
								ti.setChecked(true);								
								MessageDialog.openInformation(AppMain.getApp().getShell(), "Error", ki.getKf().name + " cannot be removed because it is in use!");
								return;
							}
						}
					}
					
					Kit deviceKit = null;
					try {
						// The schema is read again from the device on each click to learn whether
						// this kit is installed now; on failure deviceKit stays null and the row
						// is treated as not installed.
						deviceKit = c.readSchema().kit(kf.name);
					} catch (Exception e2) {
						e2.printStackTrace();
					}
					
					if(ti.getChecked() == true) {
						
						// Checked and already selected means the click did not change the box.
						if(ki.isSelected()) return;
						ki.setSelected(true);
						ti.setForeground(ColorConstants.black);
						
						KitFile tempKf = ki.getKf();
						KitPart tempKp = new KitPart(tempKf.name, tempKf.checksum, tempKf.version);
						KitManifest kmf = null;
						try {
							kmf = ManifestDb.load(tempKp);
						} catch (Exception e1) {
							e1.printStackTrace();
						}
						if(kmf != null) {
							Depend[] depends = kmf.depends;
						
							boolean flag = true;
							List lostDepend = new ArrayList();							
							List lostDependString = new ArrayList();							
							// For each dependency in the manifest, scan kitItemList for a selected
							// item with that name whose version and checksum satisfy the Depend;
							// if m reaches the list size, none was found and the dependency is
							// recorded as missing.
							for(int k=0; k<depends.length; k++) {
								int m = 0;
								for(m=0; m< kitItemList.size(); m++) {									
									if(((KitItem)kitItemList.get(m)).isSelected() == true) {
										if(depends[k].match(((KitItem)kitItemList.get(m)).getKf().version, ((KitItem)kitItemList.get(m)).getKf().checksum)) {
											if(((KitItem)kitItemList.get(m)).getKf().name.equals(depends[k].name())) {
												break;
											}
										}
									}	
								}
								if(m == kitItemList.size()) {
									flag = false;
									lostDepend.add(depends[k]);
									lostDependString.add(depends[k].toString2());
								} 
							}
							
							// On confirm, each unselected row whose kit satisfies a missing
							// dependency by name, version and checksum is checked and selected,
							// and the method returns before the Action column code below; on
							// decline the click is undone.
							if(flag == false) {
								boolean result = MessageDialog.openQuestion(getShell(), "Kit Addition", "Some of the dependent kits " + lostDependString + " are not installed.  These kits may not be supported by your Sedona device, and may cause a fatal error in your device.  Are you sure you want to install it?");
								if(result) {
									Tree tr = ((TreeItem)e.item).getParent();
									int count = tr.getItemCount();								
									for(int index = 0; index<lostDepend.size(); index++) {
										
										for(int i=0; i<count; i++) {
											TreeItem treeItem = tr.getItem(i);
											if(treeItem.getData() instanceof KitItem) {
												KitFile kitf = ((KitItem)treeItem.getData()).getKf();												
												if(((KitItem)treeItem.getData()).isSelected() == false) {
													if(((Depend)lostDepend.get(index)).match(kitf.version, kitf.checksum)) {
														if(((Depend)lostDepend.get(index)).name().equals(kitf.name)) {
															treeItem.setChecked(true);	
															((KitItem)treeItem.getData()).setSelected(true);
														}												
													}
												}
											}
										}					
									} 
									return;
								} else {
									ti.setChecked(false);
									ki.setSelected(false);
									return;
								}
							}
						
							// Action column (index 3): a kit absent from the device gets the
							// action icon and, if listed in highlightingMissingKits, "Install"
							// plus that kit's manifest version; an installed kit shows "Keep at"
							// its current KitFile version.
							if(deviceKit==null) {							
								if(highlightingMissingKits != null) {															
									for(int h=0; h<highlightingMissingKits.size(); h++) {
										if(highlightingMissingKits.get(h).name.equals(kf.name)) {									
											ti.setText(3, "Install " + highlightingMissingKits.get(h).manifest.version.toString());								
											break;
										}
									}
								}									
								ti.setImage(3, MyResourceManager.getImage("icons/action.png"));												
							} else {
								ti.setText(3, "Keep at " + kf.version.toString());
							}
						}
					} else {
						
						// Unchecking an item that was not selected changes nothing.
						if(!ki.isSelected()) return;	
						
						ki.setSelected(false);
						
						// A kit absent from the device just has its pending action cleared; an
						// installed one shows "Remove" in red, and Apply carries this out by
						// leaving it out of kits.xml.
						if(deviceKit==null) {
							ti.setText(3, "");	
							ti.setImage(3, null);
						} else {
							ti.setForeground(ColorConstants.red);
							ti.setText(3, "Remove");							
						}							
					}
				}
			}
		});
		
		// Column property names let canModify tell which column is being edited; only "Action" is
		// editable.
		treeViewer.setColumnProperties(new String[] {"Name", "Installed", "Latest", "Action", "Checksum"});
		treeViewer.setCellModifier(new ICellModifier() {
			
			// value is the combo index chosen in the Action editor. It indexes the same sorted
			// KitDb.list that getValue and canModify build, so all three must sort the same way
			// for an index to mean the same KitFile; element arrives as the TreeItem, whose data
			// is the KitItem.
			public void modify(Object element, String property, Object value) {
				TreeItem treeItem = (TreeItem)element;				
				if(element instanceof Item) {
					element = ((Item)element).getData();
				}
				
				KitFile[] kfs = KitDb.list(((KitItem)element).getKf().name);
				Arrays.sort(kfs);
				int val = ((Integer)value).intValue();
				((KitItem)element).setKf(kfs[val]);	
				
				SoxClient c = AppMain.getApp().sdc.getC();
				Kit deviceKit = null;
				try {
					deviceKit = c.readSchema().kit(kfs[val].name);
					
					// For an installed kit, the label reads "Keep at" when the chosen version
					// equals the one the device reports and "Install" otherwise, and the Checksum
					// column shows the chosen file's checksum in hex, e.g. 255 shows as ff; rows
					// of kits absent from the device keep their labels.
					if(deviceKit!=null) {
						
						int k=0;	
						KitVersion version = null;
						if(AppMain.getApp().sdc.getVersion()!=null) {
							for(k=0; k<AppMain.getApp().sdc.getVersion().kits.length; k++) {
								if(AppMain.getApp().sdc.getVersion().kits[k].name.equals(kfs[val].name)) {
									version = AppMain.getApp().sdc.getVersion().kits[k];
									break;
								}							
							}
						}						
						
						if(kfs[val].version.equals(version.version)) {
							treeItem.setText(3, "Keep at " + kfs[val].version.toString());	
						} else {
							treeItem.setText(3, "Install " + kfs[val].version.toString());	
						}
											
						treeItem.setText(4, Integer.toHexString(kfs[val].checksum));
					}
				} catch (Exception e2) {
					e2.printStackTrace();
				} 
			}
			
			// Returns the position, within the sorted local files for this kit name, of the file
			// whose checksum and version match the item's current KitFile; when none matches it
			// returns 0, which preselects the first entry.
			public Object getValue(Object element, String property) {
				KitFile[] kfs = KitDb.list(((KitItem)element).getKf().name);
				Arrays.sort(kfs);
				
				for(int i=0; i<kfs.length; i++) {
					if(kfs[i].checksum==((KitItem)element).getKf().checksum && kfs[i].version.equals(((KitItem)element).getKf().version)){
						return new Integer(i);	
					}
				}
				
				return new Integer(0);
			}
			
			// Builds the combo editor afresh each time the Action cell is about to be edited,
			// because its choices depend on the kit: one entry per local file of that name in
			// sorted order, with "Keep at" for the version the item holds when the kit is
			// installed and "Install" otherwise. Unselected kits are not editable.
			public boolean canModify(Object element, String property) {
				if(!property.equals("Action")) {
					return false;
				} else {					
					if(element instanceof KitItem) {						
						
						
						// Only index 3, the Action column, gets an editor; the other slots stay
						// null.
						CellEditor[] cellEditors = new CellEditor[4];
						cellEditors[0] = null;
						cellEditors[1] = null;
						cellEditors[2] = null;
						if(!((KitItem)element).isSelected()) {
							return false;
						} else {
							element = ((KitItem)element).getKf();
							KitFile[] kfs = KitDb.list(((KitFile)element).name);
							Arrays.sort(kfs);
							
							
							List kitNameList = new ArrayList();
							SoxClient c = AppMain.getApp().sdc.getC();		
							Kit deviceKit = null;
							
							try {
								deviceKit = c.readSchema().kit(((KitFile)element).name);
							} catch (Exception e2) {
								e2.printStackTrace();
							} 
							
							for(int i=0; i<kfs.length; i++) {
								if(deviceKit!=null) {
									if(kfs[i].version.equals(((KitFile)element).version)) {
										kitNameList.add("Keep at "+kfs[i].version);
									} else {
										kitNameList.add("Install "+kfs[i].version);
									}
								} else {
									kitNameList.add("Install "+kfs[i].version);									
								}
								
							}	

							String[] kns = (String[]) kitNameList.toArray(new String[kitNameList.size()]);
							cellEditors[3] = new ComboBoxCellEditor(treeViewer.getTree(), kns , SWT.READ_ONLY);
							cellEditors[3].addListener(new ICellEditorListener() {
								
								public void editorValueChanged(boolean oldValidState, boolean newValidState) {
								}
								
								public void cancelEditor() {
								}
								
								public void applyEditorValue() {
								}
							});
							
							// Installed on the viewer each time, so the editor shown matches the
							// row being edited.
							treeViewer.setCellEditors(cellEditors);
							return true;
						}
					}
					return true;
				}
			}
		});
		
		Button btnApply = new Button(container, SWT.NONE);
		btnApply.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// kits.xml is opened in the working directory before the worker starts; if it
				// cannot be created, an error is shown and nothing else happens.
				XWriter out = null;
				try {
					out = new XWriter(new File("kits.xml"));
				} catch (IOException e1) {
					e1.printStackTrace();
					MessageDialog.openError(getShell(), "Error", "Can't Create kits.xml.\n" + e1.getMessage());
					return;
				}				
				exportScode(out);
			}
		});
		btnApply.setBounds(439, 543, 80, 27);
		btnApply.setText("Apply");
		
		Button btnCancel = new Button(container, SWT.NONE);
		btnCancel.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Cancel closes without touching the device; selection changes live only in
				// kitItemList.
				kmd.close();
			}
		});
		btnCancel.setBounds(541, 543, 80, 27);
		btnCancel.setText("Cancel");
		
		// progressInfo and progressBar are changed only through progress(), called from the worker
		// thread.
		progressInfo = new Label(container, SWT.NONE);
		progressInfo.setBounds(10, 533, 323, 17);
		
		progressBar = new ProgressBar(container, SWT.NONE);
		progressBar.setBounds(10, 553, 170, 17);
		progressBar.setVisible(false);

		return container;
	}

	/**
	 * Create contents of the button bar.
	 * @param parent
	 */
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
	}

	/**
	 * Return the initial size of the dialog.
	 */
	@Override
	protected Point getInitialSize() {
		// Matches the absolute bounds above: a 642x527 tree with the buttons at y 543.
		return new Point(656, 649);
	}
  
	/**
	 * Runs the whole apply sequence on a new thread so the UI stays responsive; the XWriter passed
	 * in is already open on kits.xml and is closed by the worker once the sedonaCode element is
	 * written.
	 */
	private void exportScode(XWriter o) {
		final XWriter out = o;
		final KitManagerDialog kitManDialog = this;
		
		Thread thread = new Thread() {
			public void run() {					
				SoxClient c0= AppMain.getApp().sdc.getC();				
				Kit deviceKit = null;	
				Schema schemaOld = null;
				
				try {
					schemaOld = c0.readSchema();
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				
				boolean changed=false;
				int selectedKits = 0;		
				for(int i=0; i<kitItemList.size(); i++) {	
					KitItem ki = (KitItem)kitItemList.get(i);
					if(ki.isSelected()) {	
						selectedKits++;
						deviceKit = schemaOld.kit(ki.getKf().name);	
						int k=0;							
						KitVersion version = null;					
						if(AppMain.getApp().sdc.getVersion()!=null) {
							for(k=0; k<AppMain.getApp().sdc.getVersion().kits.length; k++) {
								if(AppMain.getApp().sdc.getVersion().kits[k].name.equals(ki.getKf().name)) {
									version = AppMain.getApp().sdc.getVersion().kits[k];
									break;
								}							
							}
						
							if(deviceKit == null) {
								changed=true;
								break;
							} else {
								if(version.checksum != ki.getKf().checksum || !ki.getKf().version.equals(version.version)) {
									changed=true;
									break;
								}
							}
						} else {
							changed=true;
							break;
						}
					}
				}
				
				// Any selected kit that is absent from the device or differs in checksum or
				// version from the version report counts as a change, as does a missing version
				// report. With no change and as many selected kits as the schema holds, the
				// selection is identical and Apply stops; e.g. if a device has 5 kits and the user
				// unchecks one, 4 differs from 5, so it goes on.
				if((changed==false) && (selectedKits == schemaOld.kits.length)) {
					// dialogs must be opened on the UI thread
					AppMain.getApp().getShell().getDisplay().asyncExec(new Runnable() {
						public void run() {
							MessageDialog.openInformation(AppMain.getApp().getShell(), "Error", "No changes were made!");
						}
					});
					return;
				}
				
				// the work runs on this thread; the dialog shows its progress through progress()
				new Runnable() {
					public void run() {
						progress("Generating kits.xml ......", 0);
						// The platform manifest supplies the attributes written on the root
						// element (endian, armDouble, block and ref size, debug, test); without it
						// Apply stops and progress(-1) hides the bar.
						PlatformManifest pm = PlatformDb.db().load(AppMain.getApp().sdc.getVersion().platformId);	
						
						if(pm==null) {
							progress("Failed to load the platformManifest!", -1);
							return;
						}
						
						out.w("<?xml version='1.0'?>\n");
						out.w("<sedonaCode\n");
						out.w("   ").attr("name", "CCSE Provision").w("\n");
						out.w("   ").attr("endian", pm.endian).w("\n");
						out.w("   ").attr("armDouble", pm.armDouble).w("\n");
						out.w("   ").attr("blockSize", pm.blockSize).w("\n");
						out.w("   ").attr("refSize",   pm.refSize).w("\n");
						out.w("   ").attr("main",      "sys::Sys.main").w("\n");
						out.w("   ").attr("debug",     pm.debug).w("\n");
						out.w("   ").attr("test",      pm.test).w("\n");
						out.w(">\n").w("\n");
						
						
						out.w("<!-- Dependencies -->\n");
						
						List kitParts = new ArrayList();						
						SoxClient c= AppMain.getApp().sdc.getC();
						// Each selected kit becomes a depend pinned to its exact version by the
						// "=" and to its checksum, in kitItemList order; e.g. kit foo at version
						// 1.0 with checksum 255 writes on="foo 1.0=, 0xff". The same name and
						// checksum pairs form kitParts for the new schema.
						for(int i=0; i<kitItemList.size(); i++) {																			
							KitItem ki = (KitItem)kitItemList.get(i);
							if(ki.isSelected()) {
								out.w("  <depend ").attr("on", ki.getKf().name+" "+ki.getKf().version+"=, 0x"+Integer.toHexString(ki.getKf().checksum)).w("/>\n");							
								kitParts.add(new KitPart(ki.getKf().name, ki.getKf().checksum));								
							} 
						}			
						
						out.w("</sedonaCode>\n");
						out.close();
						
						Schema schema = null;
						
						try {
							// If loading fails, schema stays null and is passed on as is.
							schema = Schema.load((KitPart[])kitParts.toArray(new KitPart[kitParts.size()]));
						} catch (Exception e1) {
							e1.printStackTrace();
						}
						
						File file = new File("appTemp.sax");
						ArrayList links = new ArrayList();
						List<SoxComponent> comList = AppMain.getApp().sdc.getIdList();
						try {
							// Refreshes the cached components from the device before their links
							// are gathered and the app is encoded.
							c.update(comList.toArray(new SoxComponent[comList.size()]), 15);
						} catch (Exception e1) {
							e1.printStackTrace();
						}       				
						// Keeping only links whose fromCompId is the component's own id collects
						// each link once, from the component it starts at.
						for(int i=0; i<comList.size(); i++) {							
							Link[] lks =  comList.get(i).links();
							for(int j=0; j<lks.length; j++) {
								if(lks[j].fromCompId == comList.get(i).id()) {
									links.add(lks[j]);
								}								
							}
						}					
						
						try {
							// The live app tree is written to appTemp.sax against the new schema,
							// read back and encoded as appTemp.sab, and that binary is uploaded to
							// app.sab.stage.
							AppMain.getApp().sdc.getRoot().encodeAppXml(file, false, schema, links);
						} catch(Exception e){
							e.printStackTrace();
						}				
						try {
							OfflineApp oa = OfflineApp.decodeAppXmlOnLine2(new File("appTemp.sax"));
							oa.encodeAppBinary(new File("appTemp.sab"));
							progress(null, 50);
							AppMain.getApp().sdc.put(c, "app.sab.stage", "appTemp.sab"); 
							progress(null, 98);
		    				
		    				progress("Compiling kits.xml ......", 98);
		    				// The compiler runs in-process on kits.xml; the kits.scode uploaded
		    				// next comes from this step.
		    				Main.doMain(new String[] {"kits.xml"});	
		    				progress(null, 100);
		    				
		    				SoxComponent root = AppMain.getApp().sdc.getRoot();
		    				
		    				progress("Uploading kits.scode to kits.scode.stage ......", 100);
		    				// The upload goes to a .writing name and is renamed to
		    				// kits.scode.stage only afterwards, so a partial upload never sits
		    				// under the stage name.
		    				AppMain.getApp().sdc.put(c, "kits.scode.writing", "kits.scode"); 
		    				
		    				progress("Rename kits.scode.stage to kits.scode ......", 100);
		    				AppMain.getApp().sdc.getC().renameFile("kits.scode.writing", "kits.scode.stage");
		    				
		    				progress("Restarting Sedona Device ......", 100);
		    				// The restart slot is invoked on the app root only after both staged
		    				// files are in place.
		    				c.invoke(root, root.slot("restart"), null);						
		    				
		    				// Clean temporary files
		    				File apptemp = new File("appTemp.sab");
		    				File appsax = new File("appTemp.sax");
		    				File kitscode = new File("kits.scode");
		    				File kitsxml = new File("kits.xml");
		    				
		    				if (apptemp.exists()) {
		    					apptemp.delete();
		    				}
		    				
		    				if (appsax.exists()) {
		    					appsax.delete();
		    				}
		    				
		    				if (kitscode.exists()) {
		    					kitscode.delete();
		    				}
		    				
		    				if (kitsxml.exists()) {
		    					kitsxml.delete();
		    				}
		    				
							AppMain.logger.info("Sedona Device restart!");
							
							// The connection swap touches widgets and the shared sdc, so it runs
							// on the UI thread while the worker waits; any exception in the steps
							// before it is only printed, and the dialog stays open with the last
							// progress text.
							AppMain.getApp().getShell().getDisplay().syncExec(new Runnable() {
							public void run() {
								kitManDialog.close();
							
								SedonaDeviceConnection s = AppMain.getApp().sdc;
						    							
			    				AppMain.getApp().sdc.setDirty(false);		
					    
			    				MessageDialog.openInformation(AppMain.getApp().getShell(), "Connection Restart", "The Sedona Device restarts. Click OK to reconnect");
			    				// Connection details are copied before the old connection is
			    				// removed; tabs whose data is the old connection are disposed,
			    				// then a fresh connection is built from the copies and connected.
			    				String df = s.getDfPath();
			    				String host = s.getHost();
			    				int port = s.getPort();
			    				String user = s.getUser();
			    				String pass = s.getPass();
		    				
			    				AppMain.getApp().removeSedonaDevice(s);
			    				CTabItem[] items = AppMain.getApp().deviceTabFolder.getItems();
			    				if(items != null) {
			    					for(int i=0; i<items.length; i++) {
			    						if(items[i].getData() == s) {
			    							items[i].dispose();						
			    						}
			    					}
			    				} 
		    				
			    				AppMain.getApp().sdc = new SedonaDeviceConnection(AppMain.getApp(), df, host, port, user, pass);
			    				AppMain.getApp().sdc.connect();
							}
							});
		    				
						} catch (Exception e) {
							e.printStackTrace();
						} 
						
					}				
				}.run();
			}
		};
		thread.start();  	
	}

	// shows how far Apply has got, from its worker thread; a selection below 0 hides the bar
	private void progress(final String info, final int selection) {
		progressBar.getDisplay().syncExec(new Runnable() {
			public void run() {
				// syncExec blocks the worker until the widgets update; a selection of 0 shows the
				// bar without moving it, and a negative one hides it.
				progressBar.setVisible(selection >= 0);
				if (selection > 0)
					progressBar.setSelection(selection);
				if (info != null)
					progressInfo.setText(info);
			}
		});
	}
	
	/**
	 * Asks the device to save its running app, marks the connection clean, refreshes the UI, then
	 * renames app.sab to app.sab.stage on the device; any failure is logged and printed.
	 */
	private void saveAndDeployApp() {		
		SoxClient c= AppMain.getApp().sdc.getC();
		SoxComponent root = AppMain.getApp().sdc.getRoot();
		
		try {
			
			c.invoke(root, root.slot("save"), null);
			
			AppMain.logger.info("App Saved!");
			AppMain.getApp().sdc.setDirty(false);						
			AppMain.getApp().updateSedonaDevice(AppMain.getApp().sdc);					
			
			AppMain.getApp().sdc.getC().renameFile("app.sab", "app.sab.stage");
		} catch (Exception e) {
			e.printStackTrace();
			AppMain.logger.error("App Saved Failed!");
		}
	}
	
	public List<Kit> getHighlightingMissingKits() {
		return highlightingMissingKits;
	}

	public void setHighlightingMissingKits(List<Kit> highlightingMissingKits) {
		this.highlightingMissingKits = highlightingMissingKits;
	}
}
