/*
 * Keeps one live Sox connection to a Sedona device and mirrors that device's component tree for
 * the editor. connect starts a Commander thread that runs conn. conn opens the client, loads the
 * app and schema, and walks the tree into ComponentProxyModel objects; these are indexed by id in
 * idTocomProxy and listed flat in idList. The add, rename, move, link and delete methods send
 * requests through the shared SoxClient c. changed receives device events and reconciles the proxy
 * tree on the SWT thread. Undo and redo keep Command objects in two lists whose index 0 is the
 * top, and conn must have completed before other methods can use c, root or idList.
 */
package com.renlenix.model;

import com.renlenix.data.SedonaToolConstants;
import com.renlenix.draw.Dnd;
import com.renlenix.draw.UIConfiguration;
import com.renlenix.undo.AddComponentCommand;
import com.renlenix.undo.AddComponentListCommand;
import com.renlenix.undo.AddLinkCommand;
import com.renlenix.undo.Command;
import com.renlenix.xcpt.AppMain;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.widgets.Display;

import sedona.Buf;
import sedona.Component;
import sedona.Env;
import sedona.Int;
import sedona.Link;
import sedona.Schema;
import sedona.Slot;
import sedona.Str;
import sedona.Type;
import sedona.Value;
import sedona.dasp.DaspException;
import sedona.dasp.DaspSocket;
import sedona.kit.KitDb;
import sedona.manifest.ManifestDb;
import sedona.platform.PlatformDb;
import sedona.sox.ISoxComm;
import sedona.sox.SoxClient;
import sedona.sox.SoxComponent;
import sedona.sox.SoxComponentListener;
import sedona.sox.SoxFile;
import sedona.sox.VersionInfo;

/**
 * Implements both listener interfaces so that it receives device events through changed and
 * connection loss through soxClientClosed. conn registers it on the client, and
 * resolveComponentTree sets it on each component.
 */
public class SedonaDeviceConnection implements SoxComponentListener, SoxClient.Listener {

	private AppMain app;
	
	/**
	 * Connection parameters, read only in conn when it builds the SoxClient.
	 */
	private String host;
	
	private int port;
	
	private String user;

	private String pass;

	
	/** current connection */
	private SoxClient c;

	/**
	 * Socket opened in conn and handed to the SoxClient; apart from that it is reached only
	 * through its getter and setter.
	 */
	private DaspSocket sock;
	
	/** The root of component tree.    */
	private SoxComponent root;
	
	/**
	 * Top of the proxy tree built by resolveComponentTree; each proxy wraps one SoxComponent.
	 */
	private ComponentProxyModel rootProxy;

	/** Result of version command */
	private VersionInfo version;
	
	/**
	 * Mapping from component id to ComponentProxyModel.
	 */
	private Hashtable idTocomProxy = new Hashtable();
	
	/**
	 * Flat list of every SoxComponent known to this connection, first in the pre-order that
	 * resolveComponentTree visits them, later kept current by updateComponentProxyModel. Name
	 * uniqueness checks, the user-service search and renameComponent scan it, and they compare
	 * parents by reference.
	 */
	private List<SoxComponent> idList = new ArrayList<SoxComponent>();

	/**
	 * Sedona home directory; initEnv copies it into the sedona.home system property.
	 */
	private String dfPath;
	
	
	/**
	 * Component passed to changeProperty when a Commander runs the write command.
	 */
	public SoxComponent psy;
	
	/**
	 * Schema read once in conn; the add methods call readSchema on the client again instead of
	 * using this field.
	 */
	private Schema schema;
	
	/**
	 * Stacks storing undo and redo operation.
	 */
	private List undoStack = new LinkedList();
	/**
	 * Both lists treat index 0 as the top: push is add(0, x) and pop is remove(0).
	 */
	private List redoStack = new LinkedList();
	
	/**
	 * Set by removeComponent and moveComponent after a device write returns normally. It is
	 * cleared on AppMain's current connection when a connection fails or closes.
	 */
	private boolean dirty = false;
	
	/**
	 * Reference to this for anonymous classes, where this would name the inner object;
	 * addComponent passes it to AddComponentCommand.
	 */
	private SedonaDeviceConnection self;
	
	private boolean firstConnect = true;
	
	/**
	 * dfPath is assigned before initEnv because initEnv reads it; no network activity happens
	 * until connect is called.
	 */
	public SedonaDeviceConnection(AppMain app, String dfpath, String host, int port, String user, String pass) {
		this.dfPath = dfpath;
		this.initEnv();
		this.app = app;
		this.host = host;
		this.port = port;
		this.user = user;
		this.pass = pass;
		this.self = this;
	}
	
	/**
	 * 加号出现确定
	 */
	public boolean hasChildren() {
		return true;
	}
	
	/**
	 * Changes process-wide static state: the sedona.home property and the static directory fields
	 * of ManifestDb, KitDb and PlatformDb. Constructing a second connection with another dfPath
	 * therefore repoints these for every connection in the JVM.
	 */
	public void initEnv() {
		System.setProperty("sedona.home", this.dfPath);
		Env.initEnv();
		ManifestDb.dir = new File(Env.home, "manifests");
		KitDb.dir = new File(Env.home, "kits");
		PlatformDb.dbDir = new File(new File(Env.home, "platforms"), "db");
	}
	
	/**
	 * Runs conn on a new thread so the network calls do not block the SWT thread; conn posts its
	 * UI work back with asyncExec and syncExec.
	 */
	public void connect() {
		Commander commander = new Commander(this, "connect", null);
		Thread thread = new Thread(commander);
		thread.start();
	}
	
	/**
	 * Sends the write command through a Commander thread, which calls changeProperty with psy.
	 */
	public void writeProp() {
		Commander commander = new Commander(this, "write", null);
		Thread thread = new Thread(commander);
		thread.start();
	}
 
	/**
	 * Number of direct children of root, recorded in conn right after loadApp.
	 */
	private int childrenCountOfRoot = 0;
	/**
	 * Written by the conn thread and polled by the progress dialog runnable; the values advance in
	 * the order conn performs its steps.
	 */
	public int status = 0;//Status: 0-loadApp   1-readSchema  2-resolve Component Tree  3-Displaying
	/**
	 * Ends the progress dialog loop; the failure paths in conn set it.
	 */
	public boolean finished = false;
	/**
	 * 连接函数
	 */
	public void conn() {
		try {
			// Opens the DASP socket and wraps it in a SoxClient for the configured host, port and
			// credentials. An unresolvable host makes InetAddress.getByName throw, and the outer
			// catch reports that.
			sock = DaspSocket.open(-1, null, 14);
			c = new SoxClient(sock, InetAddress.getByName(host), port, user,
					pass);
			println("Connecting...");
			final SedonaDeviceConnection that = this;
			// Posts the progress dialog to the UI thread without waiting, so this thread goes on
			// to connect while the dialog is shown. The dialog's runnable is forked and
			// cancelable, and it loops until finished is true, reading status on every pass.
			AppMain.getApp().getShell().getDisplay().asyncExec(new Runnable() {
				public void run() {
					AppMain.getApp().getShell().setCursor(Display.getDefault().getSystemCursor(SWT.CURSOR_WAIT));
					ProgressMonitorDialog pro = new ProgressMonitorDialog(AppMain.getApp().getShell());
					try {
						pro.run(true, true, new IRunnableWithProgress() {
							
							public void run(IProgressMonitor monitor) throws java.lang.reflect.InvocationTargetException {
								monitor.beginTask("Connecting...", 100);
								try {
									// Busy loop: worked is called on every pass while status is 1,
									// 2 or 3, so the bar keeps advancing for as long as a stage
									// lasts rather than once per stage.
									while(!that.finished){
										if(SedonaDeviceConnection.this.status == 0){
											monitor.subTask("Loading App...");
										}
										if(SedonaDeviceConnection.this.status == 1){
											monitor.worked(10);
											monitor.subTask("Reading schema...");
										}
										if(SedonaDeviceConnection.this.status == 2){
											monitor.worked(20);
											monitor.subTask("Resolving Components...");
										}
										if(SedonaDeviceConnection.this.status == 3){
											monitor.worked(50);
											monitor.subTask("Displaying Components...");
										}
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						});
					} catch (InvocationTargetException e) {
						e.printStackTrace();
					} catch (InterruptedException e) {
					}
					
					
				}
			});
			
			boolean connected = false;
			// The loop runs a single iteration. A DaspException with errorCode -1 reaches
			// continue, which only ends the loop with connected still false, so the check after
			// the loop returns. Every other exception returns directly.
			for(int j = 0; j < 1; j++){
				try {
					c.connect();
					connected = true;
					break;
				} catch (final Exception e) {
					// Setting finished stops the progress loop before the error dialog is shown
					// and the method gives up.
					finished = true;
					AppMain.getApp().getShell().getDisplay().syncExec(new Runnable() {
						public void run() {
							AppMain.getApp().getShell().setCursor(Display.getDefault().getSystemCursor(SWT.CURSOR_ARROW));
							AppMain.getApp().sdc.setDirty(false);
							// After dirty is cleared on the current connection, AppMain.sdc is
							// pointed at the connection stored as data on the selected device tab,
							// or at null when no tab is selected.
							AppMain.getApp().sdc = AppMain.getApp().deviceTabFolder.getSelection() == null ? null : (SedonaDeviceConnection) AppMain.getApp().deviceTabFolder.getSelection().getData();
							MessageDialog.openError(AppMain.getApp().getShell(), "Connection Failed!", "Can't connect to the Sedona device!\n" + e.getMessage());
						}
					});
					
					AppMain.logger.error("Connection failed!");
					e.printStackTrace();
					if(e instanceof DaspException){
						DaspException de = (DaspException)e;
						if(de.errorCode == -1)
							continue;
					}
					return;
				}
			}
			if(!connected)
				return;
			
			
			println("Connected.");
			// Registers this object with the client so connection loss is reported through
			// soxClientClosed.
			c.addListener(this);
			Schema.cleadCache();
			version = c.readVersion();
			version.dump();
			// The status writes between steps drive the progress text: 0 during loadApp, 1 during
			// readSchema, 2 while the proxy tree is built, and 3 when the device is handed to the
			// application.
			status = 0;
			root = c.loadApp();
			root.dump();
			status = 1;
			childrenCountOfRoot = root.childrenIds().length;
			schema = c.readSchema();
			status = 2;
			// Builds the proxy tree, idTocomProxy and idList before the loaded root is handed to
			// the application.
			this.rootProxy = new ComponentProxyModel(root, null, this);
			resolveComponentTree(rootProxy, idList);
			status = 3;
			app.addSedonaDevice(root, c, this);
			
		} catch (Exception e) {
			// Any failure after the socket is opened ends up here. The message is shown with
			// syncExec, so this thread waits until the dialog is dismissed, then logs the error
			// and sets finished.
			final String exception = e.toString();
			AppMain.getApp().getShell().getDisplay().syncExec(new Runnable() {
				public void run() {
					AppMain.getApp().getShell().setCursor(Display.getDefault().getSystemCursor(SWT.CURSOR_ARROW));
					MessageDialog.openError(AppMain.getApp().getShell(), "ERROR", exception);
				}
			});
			
			AppMain.logger.error(exception);
			e.printStackTrace();
			finished = true;
		}
	}
	
	/**
	 * Subscribe component property change.
	 * @param com
	 * @param mask
	 */
	public void subscribeCom(SoxComponent com, int mask) {
		try {
			// Failures are printed and not rethrown, so callers cannot tell whether the
			// subscription took effect.
			c.subscribe(com, mask);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public void changeProperty(SoxComponent com, Slot slot, Value value) {
		try {
			c.write(com.id(), com.slot("Temp"), sedona.Float.make(60f));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The undo entry is recorded only after c.link returns. A refused link leaves the undo stack
	 * unchanged and shows an error dialog instead.
	 */
	public void addLink(int fromComId, int fromSlotId, int toComId, int toSlotId) {
		try {
			c.link(new Link(fromComId, fromSlotId, toComId, toSlotId));
			//Add the execution in Sedona VM to the undoStack.
			addLinkToUndoFramework(fromComId, fromSlotId, toComId, toSlotId);
		} catch (Exception e) {
			e.printStackTrace();
			AppMain.getApp().getShell().getDisplay().syncExec(new Runnable() {
				public void run() {
					AppMain.getApp().getShell().setCursor(Display.getDefault().getSystemCursor(SWT.CURSOR_ARROW));
					MessageDialog.openError(AppMain.getApp().getShell(), "ERROR", "target slot has already be linked or slot" +
							" type is inconsistent!");
				}
			});
		}
	}
	
	public void addLinkToUndoFramework(int fromComId, int fromSlotId, int toComId, int toSlotId) {
		// Pushes onto the top (index 0) of undoStack and enables the Undo action.
		undoStack.add(0, new AddLinkCommand(fromComId, fromSlotId, toComId, toSlotId, this));
		AppMain.getApp().getUndoAction().setEnabled(true);
	}
	
	/**
	 * Null is ignored. The name is read before delete so it can still be logged afterwards, and
	 * dirty is set only when delete returns normally.
	 */
	public void removeComponent(SoxComponent com) {
		if(com == null)
			return;
		String name = com.name();
		try {
			c.delete(com);
			this.setDirty(true);
			AppMain.logger.info(name+" component is deleted");
		} catch (Exception e) {
			e.printStackTrace();
			AppMain.logger.error(name+" component deletion failed");
		}
	}
	
	/**
	 * Adds one component of type PsychE from the energy kit, named pp, under root with a single
	 * config value Int 1. Exceptions from the client propagate to the caller.
	 */
	public void addComponent() throws Exception {
		c.add(root 									// parent id
				, c.readSchema().kit("energy")		// kit name
				.type("PsychE")						// class name
				, "pp"								// comp name
				, 									// config properties
				new Value[] { 
					Int.make(1)
				}
		);
	}
	/**
	 * Decodes each component's meta int as grid coordinates and returns the separate minima of x
	 * and y, so the result may match no single component. Example: grid points (3,5) and (2,7)
	 * give (2,5). Null or empty input gives (0,0).
	 */
	public Point findLeftTopComponentPosition(List<SoxComponent> list){
		if(list == null || list.size() == 0)
			return new Point(0, 0);
		int meta0 = list.get(0).getInt("meta");
		// x is the top byte and y is the next byte; the mask drops the x byte before the shift.
		// Example: meta 0x05030001 decodes to x 5 and y 3.
		int x0 = meta0 >>> 24;
		int y0 = (meta0 & 0x00ffffff) >>> 16;
		Point leftTop = new Point(x0, y0);
		for(int i = 0; i < list.size(); i++){
			int meta = list.get(i).getInt("meta");
			int x = meta >>> 24;
			int y = (meta & 0x00ffffff) >>> 16;
			if(x < leftTop.x || y < leftTop.y){
				leftTop = new Point(Math.min(x, leftTop.x), Math.min(y, leftTop.y));
			}
		}
		return leftTop;
	}
	
	/**
	 * 单独用于添加
	 * @param comlist
	 */
	public void addComponentList(final List comlist) {
		//本函数用来添加以前的component到sedona vm
		final List comList = comlist;
		// Runs the paste on a background thread and returns immediately, sending UI updates
		// through syncExec. comList holds copied SoxComponent and Link objects; each component is
		// recreated, and each link is remapped onto the new ids.
		Thread thread = new Thread(){
			public void run() {
				List pasteList = new ArrayList();
				// idListBackup starts as a copy of idList, and addComponentSync appends each new
				// component to it. Names chosen later in the same batch therefore avoid the ones
				// just added, even before device events update idList.
				List<SoxComponent> idListBackup = new ArrayList<SoxComponent>();
				idListBackup.addAll(idList);
				List comsList = new ArrayList();
				for(int i = 0; i < comList.size(); i++)
					if(comList.get(i) instanceof SoxComponent)
						comsList.add(comList.get(i));
				Point leftTop = findLeftTopComponentPosition(comsList);
				// Pixel size of one grid step at the current zoom, truncated to int.
				int lineInterval = (int) (SedonaToolConstants.lineInterval * AppMain.getApp().ec.getZoomRate());
				for(int i = 0; i < comList.size(); i++) {
					if(comList.get(i) instanceof SoxComponent) {
						SoxComponent soxCom = (SoxComponent)comList.get(i);
						final String qname = soxCom.type.qname;
						int meta = soxCom.getInt("meta");
						int x = meta >>> 24;
						int y = (meta & 0x00ffffff) >>> 16;
						// Positions stay relative to the top-left of the copied set and are
						// anchored at the last click. Example: lineInterval 30, leftTop (2,5), a
						// source at grid (4,6) and a click at (100,40) give pixel (160,70).
						x = (x - leftTop.x) * lineInterval;
						y = (y - leftTop.y) * lineInterval;
						x = x + Dnd.lastClickPos.x;
						y = y + Dnd.lastClickPos.y;
						int rootId = app.ec.getRootId();
						// The target parent and the add both go through app.sdc, so the paste
						// lands in whichever connection AppMain currently holds.
						SoxComponent parent = app.sdc.getComponentFromId(rootId);
						SoxComponent result = app.sdc.addComponentSync(soxCom, qname, parent, idListBackup, x, y, false);
						//updating the status of the bar
						if(AppMain.getApp().getPasteAction().waitingDialog != null) {
							AppMain.getApp().getShell().getDisplay().syncExec(new Runnable() {
								public void run() {
									AppMain.getApp().getPasteAction().waitingDialog.getText().setText("inserting" + qname);
								}
							});
						}
						
						// pasteList gets one entry per SoxComponent or Link in comList, so index j
						// in pasteList matches index j in comList for the link pass below. The
						// first failed add stores a placeholder and stops the loop, which leaves
						// later indexes absent.
						if(result != null)
							pasteList.add(result);
						else {
							pasteList.add(new String("empty"));
							break;
						}
					}
					if(comList.get(i) instanceof Link) {
						pasteList.add(new String("Link"));
					}
				}
				//close status dialog
				if(AppMain.getApp().getPasteAction().waitingDialog != null) {
					AppMain.getApp().getShell().getDisplay().syncExec(new Runnable() {
						public void run() {
							AppMain.getApp().getPasteAction().waitingDialog.close();
							AppMain.getApp().getPasteAction().waitingDialog = null;
						}
					});
					
				}
				// Second pass: each copied link is rebuilt between the new components. The
				// endpoints' positions are found in comList, and the new ids are read at the same
				// positions in pasteList; the bounds and instanceof checks skip endpoints whose
				// add failed or was never reached.
				for(int i = 0; i < comList.size(); i++) {
					if(comList.get(i) instanceof Link) {
						int fromComId = ((Link)(comList.get(i))).fromCompId;
						int fromSlotId = ((Link)(comList.get(i))).fromSlotId;
						int toComId = ((Link)(comList.get(i))).toCompId;
						int toSlotId = ((Link)(comList.get(i))).toSlotId;
						int fromPasteComId = 0;
						int toPasteComId = 0;
						for(int j = 0; j < comList.size(); j++) {
							if(comList.get(j) instanceof SoxComponent) {
								SoxComponent scom = (SoxComponent)comList.get(j);
								if(scom.id() == fromComId) {
									if(j < pasteList.size() && pasteList.get(j) instanceof SoxComponent)
										fromPasteComId = ((SoxComponent)(pasteList.get(j))).id();
								}
								if(scom.id() == toComId) {
									if(j < pasteList.size() && pasteList.get(j) instanceof SoxComponent)
										toPasteComId = ((SoxComponent)(pasteList.get(j))).id();
								}
							}
						}
						
						
						// When either endpoint is not among the pasted components, its id stays 0
						// and the link is skipped, so links to components outside the copy are not
						// recreated here.
						if(fromPasteComId == 0 || toPasteComId == 0)
							continue;
						try {
							c.link(new Link(fromPasteComId, fromSlotId
									, toPasteComId, toSlotId));
							AppMain.logger.info(fromPasteComId+": "+fromSlotId+"->"+toPasteComId+": "+toSlotId+" link is created");
						} catch (Exception e) {
							AppMain.logger.error(fromPasteComId+": "+fromSlotId+"->"+toPasteComId+": "+toSlotId+" link failed");
							e.printStackTrace();
						}
					}
				}
				// Empties the caller's list once the paste is done; the thread holds the same list
				// object the caller passed.
				comList.clear();
			}
		};
		thread.start();
	}
	
	
	/**
	 * 用于undo动作, redo ,copy, paste, subfolder
	 */
	public void addComponentList2(final List comlistArg, SoxComponent parentArg, final int originalXArg, final int originalYArg, final boolean flagArg, final List commandList, final boolean undo) {
		// With flag true the paste is positioned: positions shift to originalX and originalY, the
		// paste status dialog is updated, and with undo true an AddComponentListCommand is pushed.
		// With flag false the insert is nested or replayed: grid positions are only scaled, and
		// the calling thread joins the worker. commandList collects every created component and
		// link across all recursion levels.
		final List comList = comlistArg;
		final SoxComponent parent = parentArg;
		final int originalX = originalXArg;
		final int originalY = originalYArg;
		final boolean flag = flagArg;
		final SedonaDeviceConnection self = this;
		Thread thread = new Thread(){
			public void run() {
				List pasteList = new ArrayList();
				List<SoxComponent> idListBackup = new ArrayList<SoxComponent>();
				idListBackup.addAll(idList);
				List comsList = new ArrayList();
				for(int i = 0; i < comList.size(); i++)
					if(comList.get(i) instanceof SoxComponent)
						comsList.add(comList.get(i));
				Point leftTop = findLeftTopComponentPosition(comsList);
				int lineInterval = (int) (SedonaToolConstants.lineInterval * AppMain.getApp().ec.getZoomRate());
				for(int i = 0; i < comList.size(); i++) {
					if(comList.get(i) instanceof SoxComponent) {
						SoxComponent soxCom = (SoxComponent)comList.get(i);
						final String qname = soxCom.type.qname;
						int meta = soxCom.getInt("meta");
						int x = meta >>> 24;
						int y = (meta & 0x00ffffff) >>> 16;
						// With flag false the stored grid is only scaled. Example: grid (4,6) at
						// lineInterval 30 becomes (120,180), and addComponentSync divides that
						// back to (4,6) because in this mode it does not subtract the background
						// origin.
						if(flag) {
							x = (x - leftTop.x) * lineInterval;
							y = (y - leftTop.y) * lineInterval;
							x = x + originalX;
							y = y + originalY;
						}else {
							x = x * lineInterval;
							y = y * lineInterval;
						}
						SoxComponent result = app.sdc.addComponentSync(soxCom, qname, parent, idListBackup, x, y, flag);
						// The result is added even when it is null, so commandList can hold null
						// entries.
						commandList.add(result);
						// For a folder, its children and every link whose source is one of those
						// children are gathered from the source. They are inserted under the new
						// folder by a recursive call with flag false, which blocks until that
						// subtree is done.
						if(result != null && result.type.qname.equals("sys::Folder")) {
							List childList = new ArrayList();
							for(int j = 0; j < ((SoxComponent)comList.get(i)).children().length; j++) {
								childList.add(((SoxComponent)comList.get(i)).children()[j]);
								Link[] links = ((SoxComponent)comList.get(i)).children()[j].links();
								for(int k = 0; k < links.length; k++) {
									if(links[k].fromCompId == ((SoxComponent)comList.get(i)).children()[j].id()) {
										childList.add(links[k]);
									}
								}
							}
							addComponentList2(childList, result, 0, 0, false, commandList, undo);
						}
						if(flag) {
							if(AppMain.getApp().getPasteAction().waitingDialog != null) {
								AppMain.getApp().getShell().getDisplay().syncExec(new Runnable() {
									public void run() {
										AppMain.getApp().getPasteAction().waitingDialog.getText().setText("inserting" + qname);
									}
								});
							}
						}
						// Unlike addComponentList, a failed add stores a placeholder and the loop
						// continues, so pasteList stays aligned with comList for every later
						// index.
						if(result != null)
							pasteList.add(result);
						else {
							pasteList.add(new String("empty"));
						}
					}
					if(comList.get(i) instanceof Link) {
						pasteList.add(new String("Link"));
					}
				}
				if(flag) {
					if(AppMain.getApp().getPasteAction().waitingDialog != null) {
						AppMain.getApp().getShell().getDisplay().syncExec(new Runnable() {
							public void run() {
								AppMain.getApp().getPasteAction().waitingDialog.close();
								AppMain.getApp().getPasteAction().waitingDialog = null;
							}
						});
					}
					
				}
				for(int i = 0; i < comList.size(); i++) {
					if(comList.get(i) instanceof Link) {
						int fromComId = ((Link)(comList.get(i))).fromCompId;
						int fromSlotId = ((Link)(comList.get(i))).fromSlotId;
						int toComId = ((Link)(comList.get(i))).toCompId;
						int toSlotId = ((Link)(comList.get(i))).toSlotId;
						int fromPasteComId = 0;
						int toPasteComId = 0;
						for(int j = 0; j < comList.size(); j++) {
							if(comList.get(j) instanceof SoxComponent) {
								SoxComponent scom = (SoxComponent)comList.get(j);
								if(scom.id() == fromComId) {
									if(j < pasteList.size() && pasteList.get(j) instanceof SoxComponent)
										fromPasteComId = ((SoxComponent)(pasteList.get(j))).id();
								}
								if(scom.id() == toComId) {
									if(j < pasteList.size() && pasteList.get(j) instanceof SoxComponent)
										toPasteComId = ((SoxComponent)(pasteList.get(j))).id();
								}
							}
						}
						// An endpoint not found among the pasted components keeps its original id.
						// A copied link to a component outside the copy is therefore recreated
						// against that original component.
						if(fromPasteComId != 0)
							fromComId = fromPasteComId;
						if(toPasteComId != 0)
							toComId = toPasteComId;
						try {
							Link link = new Link(fromComId, fromSlotId
									, toComId, toSlotId);
							c.link(link);
							// Each created link is recorded in commandList so the undo command can
							// remove it; a link that fails is logged and left out.
							commandList.add(link);
							AppMain.logger.info(fromPasteComId+": "+fromSlotId+"->"+toPasteComId+": "+toSlotId+" link is created");
						} catch (Exception e) {
							AppMain.logger.error(fromPasteComId+": "+fromSlotId+"->"+toPasteComId+": "+toSlotId+" link failed");
							e.printStackTrace();
						}
					}
				}
				// Only a positioned top-level call registers an undo command. It snapshots comList
				// into cmlist first because the clear below empties the caller's list.
				if(flag && undo) {
					List cmlist = new ArrayList();
					cmlist.addAll(comList);
					AddComponentListCommand aslc = new AddComponentListCommand(commandList, parent, self, cmlist, originalX, originalY);
					app.sdc.addCommandToUndoFramework(aslc);
				}
				if(undo)
					comList.clear();
			}
		};
		thread.start();
		// With flag false the caller waits for the worker; recursive folder inserts rely on this
		// to finish a subtree before the next item is processed.
		if(flag == false){
			 try {
				thread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	//添加的都是新Component的id和slot相应的复制原来的Component的
	public SoxComponent addComponentSync(SoxComponent copyFrom ,String qname, SoxComponent parent, List<SoxComponent> idListBackup, int x, int y, boolean flag) {
		// Runs on the calling thread. A null qname returns null. A qname without :: makes split[1]
		// throw, which the catch handles like any other failure: it logs, posts an error dialog
		// that also closes the paste status dialog, and returns null.
		if(qname == null)
			return null;
		String[] split = qname.split("::");
		List configValue = new ArrayList();
		SoxComponent added = null;
		int lineInterval = (int)(SedonaToolConstants.lineInterval * AppMain.getApp().ec.getZoomRate());
		try {
			// assume only primitive config properties
			Type type = c.readSchema().kit(split[0]).type(split[1]);
			// Config values are collected in slot order, one for each config slot whose type is
			// Buf, Str or a predefined primitive. Buf slots with asStr get an empty Str, other Buf
			// slots an empty Buf, and Str slots an empty Str.
			if (type != null) {
				for (int i = 0; i < type.slots.length; i++) {
					Slot slot = type.slots[i];
					if (slot.facets.getb("config")) {
						if (slot.type.name.equals("Buf")) {
							if (slot.facets.getb("asStr")) {
								configValue.add(Str.make(""));
							} else {
								configValue.add(new Buf());
							}
						} else if (slot.type.name.equals("Str")) {
							configValue.add(Str.make(""));
						} else {
							int typeid = Type.predefinedId(slot.type.name);
							// Other config slots get a value only when their type name maps to a
							// nonzero predefined primitive id; a slot that fails this test adds no
							// value.
							if (typeid != 0 && Type.isPrimitive(typeid)) {
								if(slot.name.equals("meta")) {
									Rectangle rec = AppMain.getApp().ec.getBack().getBounds();
									int x1, y1;
									// In paste mode x and y are editor pixels, so the background
									// origin is subtracted and negative results are clamped to 0.
									// Otherwise they are already relative pixels from scaled grid
									// values.
									if(flag) {
										x1 = x - rec.x;
										y1 = y - rec.y;
										if(x1 < 0)
											x1 = 0;
										if(y1 < 0)
											y1 = 0;
									}
									else {
										x1 = x;
										y1 = y;
									}
									// Packs the grid position into meta, with x in the top byte
									// and y in the next, plus 1; integer division floors to the
									// grid. Example: x1 150, y1 90 and lineInterval 30 give
									// (5<<24)+(3<<16)+1 = 0x05030001.
									int meta = ((x1 / lineInterval) << 24) + ((y1 / lineInterval) << 16) + 01;
									configValue.add(Int.make(meta));
								}else {
									// Non-meta primitive slots take the slot's declared default,
									// or the type default when the slot has none.
									if(slot.def() != null)
										configValue.add(slot.def());
									else
										configValue.add(Value.defaultForType(typeid));
								}
							}
						}
					}
				}
				String comName = "";
				// The name is derived from the source's name and made unique among the parent's
				// children listed in idListBackup.
				comName = getNextComNameSync(copyFrom.name(), parent, idListBackup); 
				added = c.add(parent, type, comName, (Value[]) configValue
						.toArray(new Value[configValue.size()]));
				
				// After creation, every slot except meta whose manifest is not marked readonly is
				// written from copyFrom, so the copy gets the source's current values rather than
				// config defaults. A failed write is logged and the remaining writes continue.
				for(int i = 0; i < type.slots.length; i++) {
					Slot slot = type.slots[i];
					if(!slot.name.equals("meta")){
						if(slot.manifest.facets.getb("readonly"))
							continue;
						try {
							c.write(added, slot, copyFrom.get(slot));
						} catch (Exception e) {
							e.printStackTrace();
							AppMain.logger.error("Write component failed");
						}
					}
				}
				// Recording the new component lets later calls in the same batch see its name.
				idListBackup.add(added);
				AppMain.logger.info(added.name()+" component is added");
			}
		} catch (Exception e) {
			e.printStackTrace();
			AppMain.logger.error("Adding component failed");
			e.getMessage();
			AppMain.getApp().getShell().getDisplay().asyncExec(new Runnable() {
				public void run() {
					MessageDialog.openError(AppMain.getApp().getShell(), "Error", "Adding Component Failed");
					if(AppMain.getApp().getPasteAction().waitingDialog != null) {
						AppMain.getApp().getPasteAction().waitingDialog.close();
						AppMain.getApp().getPasteAction().waitingDialog = null;
					}
				}
			});
			
		}
		
		return added;
	}
	
	/**
	 * Returns base when no child of parent in idListBackup has that name; otherwise it tries
	 * numbered variants of at most 8 characters. Bases of 7 or more characters are cut to 7 and
	 * their tail is overwritten by the counter: Counter, Counte1, Counte2, and later Count10.
	 * Shorter bases get the counter appended, as in Ramp1 and Ramp2, until the result reaches 8
	 * characters. The method then restarts with that result as base. A null base gives an empty
	 * string, and a counter longer than 7 digits gives default.
	 */
	private String getNextComNameSync(String base, SoxComponent parent, List<SoxComponent> idListBackup) {
		Integer i = 0;
		int j = 0;
		String result = base+"";
		
	    if(base == null)
	    	return "";
	    if(base.length() >= 7) {
	    	if(base.length() > 7)
	    		result = base.substring(0, 7);
	    	int baseLen = result.length();
	    	while(true) {
		    	for(j = 0; j < idListBackup.size(); j++) {
					if(idListBackup.get(j).parent() == parent && idListBackup.get(j).name().equals(result))
						break;
				}
		    	if(j == idListBackup.size())
		    		return result;
		    	else {
		    		i = i + 1;
		    	    int numLen = (i.toString()).length();
		    	    if((baseLen - numLen) < 0)
		    	    	return "default";
		    	    result = (result.substring(0, baseLen - numLen)) + i;
		    	}
	    	}
	    }
		while(true) {
			for(j = 0; j < idListBackup.size(); j++) {
				if(idListBackup.get(j).parent() == parent && idListBackup.get(j).name().equals(result))
					break;
			}
			if(j == idListBackup.size())
				return result;
			else {
				i = i + 1;
				int numLen = (i.toString()).length();
			    result = base + i;
			    if(result.length() == 8)
			    	break;//名字长度等于8，满格
			}
		}
	    // Reached only when appending the counter produced an 8-character name.
	    return getNextComNameSync(result, parent, idListBackup);
	}

	/***
	 * 该文件夹是否允许改名
	 * @param com
	 * @return
	 */
	private boolean canBeRenamed(SoxComponent com) {
		// Returns false when the component's path equals any entry of
		// UIConfiguration.cantRenameFolders; an empty list allows every rename.
		for(int i = 0; i < UIConfiguration.cantRenameFolders.size(); i++) {
			final String comPath = PropertyTreeContentProvider.getCompPath(com.id());
			if(comPath.equals(UIConfiguration.cantRenameFolders.get(i))) {
				return false;
			}
		}
		return true;
	}
	
	public boolean renameComponent(final String name, SoxComponent com) {
		if(!canBeRenamed(com)) {
			return false;
		}
		Integer i = 0;
		// Accepts 1 to 7 ASCII letters or digits. Anything else, including an empty name, is
		// rejected with a dialog before the device is contacted.
		String reg = "^[A-Za-z0-9]{1,7}$";
		if(!name.matches(reg)){
			MessageDialog.openError(AppMain.getApp().getShell(), "ERROR!", "The name can only contain less than 7 English characters a-z (upper and lower case) and numbers 0-9. And the name can't begin with numbers!");
			return false;
		}
		try {
			for(i = 0; i < idList.size(); i++) {
				// Rejects the name when another component with the same parent object already has
				// it. The component itself is excluded, so renaming to its current name passes
				// this check.
				if(idList.get(i) != com && idList.get(i).name().equals(name) && idList.get(i).parent() == com.parent()) {
					MessageDialog.openError(AppMain.getApp().getShell(), "ERROR!", "The Name Exists Already! Please Use Another Name!");
					return false;
				}
			}
			// The editor tab title changes only after the device accepts the rename; an exception
			// from either call is reported with the duplicate-name dialog.
			c.rename(com, name);
			AppMain.getApp().changeTabItemNameInEditor(com.id(), name);
		} catch (Exception e) {
			MessageDialog.openError(AppMain.getApp().getShell(), "ERROR!", "The Name Exists Already! Please Use Another Name!");
			e.printStackTrace();
			return false;
		}
		return true;
	}
	/**
	 * Synchronously adds a new component of type qnameArg with fresh config defaults at editor
	 * pixel (xArg, yArg), named from the type name through getNextComName. Returns null when the
	 * type is missing, does not inherit from sys::Component, or any call throws; nothing is pushed
	 * to the undo stack.
	 */
	public SoxComponent addComponentWithNoUndo(final String qnameArg, final SoxComponent parentArg, final int xArg, final int yArg) {
		if(qnameArg == null)
			return null;
		SoxComponent parent = parentArg;
		int x = xArg;
		int y = yArg;
		int lineInterval = (int)(SedonaToolConstants.lineInterval * AppMain.getApp().ec.getZoomRate());
		String[] split = qnameArg.split("::");
		List configValue = new ArrayList();
		SoxComponent added = null;
		try {
			// assume only primitive config properties
			Type type = c.readSchema().kit(split[0]).type(split[1]);
			if (type != null){
				if(AppMain.isInheritFrom(type, "sys::Component")){
					for (int i = 0; i < type.slots.length; i++) {
						Slot slot = type.slots[i];
						if (slot.facets.getb("config")) {
							if (slot.type.name.equals("Buf")) {
								if (slot.facets.getb("asStr")) {
									configValue.add(Str.make(""));
								} else {
									configValue.add(new Buf());
								}
							} else if (slot.type.name.equals("Str")) {
								configValue.add(Str.make(""));
							} else {
								int typeid = Type.predefinedId(slot.type.name);
								if (typeid != 0 && Type.isPrimitive(typeid)) {
									if(slot.name.equals("meta")) {
										Rectangle rec = AppMain.getApp().ec.getBack().getBounds();
										int x1, y1;
										x1 = x -  rec.x;
										y1 = y - rec.y;
										if(x1 < 0)
											x1 = 0;
										if(y1 < 0)
											y1 = 0;
										int meta = ((x1 / lineInterval) << 24) + ((y1 / lineInterval) << 16) + 01;
										configValue.add(Int.make(meta));
									}else {
										if(slot.def() != null)
											configValue.add(slot.def());
										else
											configValue.add(Value.defaultForType(typeid));
									}
								}
							}
						}
					}
					String comName = "";
					comName = getNextComName(type.name, parent); 
					added = c.add(parent, type, comName, (Value[]) configValue
							.toArray(new Value[configValue.size()]));
					AppMain.logger.info(added.name()+" component is added");
					
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return added;
	}
	
	/**
	 * Works like addComponentWithNoUndo but uses the given name as it is, without a uniqueness
	 * check, and returns null on every failure path.
	 */
	public SoxComponent addComponentByNameWithNoUndo(final String name, final String qnameArg, final SoxComponent parentArg, final int xArg, final int yArg) {
		final String comName = name;
		if(qnameArg == null)
			return null;
		int x = xArg;
		int y = yArg;
		final SoxComponent finalParent = parentArg;
		int lineInterval = (int)(SedonaToolConstants.lineInterval * AppMain.getApp().ec.getZoomRate());
		String[] split = qnameArg.split("::");
		List configValue = new ArrayList();
		SoxComponent added = null;
		try {
			// assume only primitive config properties
			Type type = c.readSchema().kit(split[0]).type(split[1]);
			if (type != null){
				if(AppMain.isInheritFrom(type, "sys::Component")){
					for (int i = 0; i < type.slots.length; i++) {
						Slot slot = type.slots[i];
						if (slot.facets.getb("config")) {
							if (slot.type.name.equals("Buf")) {
								if (slot.facets.getb("asStr")) {
									configValue.add(Str.make(""));
								} else {
									configValue.add(new Buf());
								}
							} else if (slot.type.name.equals("Str")) {
								configValue.add(Str.make(""));
							} else {
								int typeid = Type.predefinedId(slot.type.name);
								if (typeid != 0 && Type.isPrimitive(typeid)) {
									if(slot.name.equals("meta")) {
										Rectangle rec = AppMain.getApp().ec.getBack().getBounds();
										int x1, y1;
										x1 = x -  rec.x;
										y1 = y - rec.y;
										if(x1 < 0)
											x1 = 0;
										if(y1 < 0)
											y1 = 0;
										int meta = ((x1 / lineInterval) << 24) + ((y1 / lineInterval) << 16) + 01;
										configValue.add(Int.make(meta));
									}else {
										if(slot.def() != null)
											configValue.add(slot.def());
										else
											configValue.add(Value.defaultForType(typeid));
									}
								}
							}
						}
					}
					added = c.add(finalParent, type, comName, (Value[]) configValue
							.toArray(new Value[configValue.size()]));
					AppMain.logger.info(added.name()+" component is added");
					return added;
					
					
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Converts the source's grid position back to editor pixels, adding the background origin that
	 * addComponentByNameWithNoUndo subtracts, so the clone lands on the same grid cell. Example:
	 * grid x 4, lineInterval 20 and background x 10 give 90, which becomes 80 and then grid 4
	 * again. Only name, type and position carry over, and other slots take config defaults.
	 */
	public SoxComponent cloneComponent(SoxComponent com, SoxComponent parent) {
		if(com == null)
			return null;
		final String comName = com.name();
		final String qname = com.type.qname;
		final SoxComponent finalParent = parent;
		int meta = com.getInt("meta");
		int x2 = meta >> 24;
		int y2 = (meta & 0x00ffffff) >> 16;
		Rectangle rec = AppMain.getApp().ec.getBack().getBounds();
		int lineInterval = (int) (SedonaToolConstants.lineInterval * AppMain.getApp().ec.getZoomRate());
		return addComponentByNameWithNoUndo(comName, qname, finalParent, x2 * lineInterval + rec.x, y2 * lineInterval + rec.y);
	}
	/**
	 * 添加Component函数
	 * @param qnameArg
	 * @param parentArg
	 * @param xArg
	 * @param yArg
	 */
	public void addComponent(final String qnameArg, final SoxComponent parentArg, final int xArg, final int yArg) {
		// Returns at once; the add runs later on the SWT thread through asyncExec, so dialogs can
		// be opened directly. Types that do not inherit from sys::Component are rejected with a
		// dialog. A successful add pushes an AddComponentCommand holding the new component and its
		// parent.
		if(qnameArg == null)
			return;
		int x = xArg;
		int y = yArg;
		final SoxComponent finalParent = parentArg;
		final String qname = qnameArg;
		AppMain.getApp().getShell().getDisplay().asyncExec(new Runnable() {
			public void run() {
				int lineInterval = (int)(SedonaToolConstants.lineInterval * AppMain.getApp().ec.getZoomRate());
				String[] split = qname.split("::");
				List configValue = new ArrayList();
				SoxComponent parent = finalParent;
				SoxComponent added = null;
				try {
					// assume only primitive config properties
					Type type = c.readSchema().kit(split[0]).type(split[1]);
					if (type != null && AppMain.isInheritFrom(type, "sys::Component")){
						for (int i = 0; i < type.slots.length; i++) {
							Slot slot = type.slots[i];
							if (slot.facets.getb("config")) {
								if (slot.type.name.equals("Buf")) {
									if (slot.facets.getb("asStr")) {
										configValue.add(Str.make(""));
									} else {
										configValue.add(new Buf());
									}
								} else if (slot.type.name.equals("Str")) {
									configValue.add(Str.make(""));
								} else {
									int typeid = Type.predefinedId(slot.type.name);
									if (typeid != 0 && Type.isPrimitive(typeid)) {
										if(slot.name.equals("meta")) {
											Rectangle rec = AppMain.getApp().ec.getBack().getBounds();
											int x1, y1;
											x1 = x -  rec.x;
											y1 = y - rec.y;
											if(x1 < 0)
												x1 = 0;
											if(y1 < 0)
												y1 = 0;
											int meta = ((x1 / lineInterval) << 24) + ((y1 / lineInterval) << 16) + 01;
											configValue.add(Int.make(meta));
										}else {
											if(slot.def() != null)
												configValue.add(slot.def());
											else
												configValue.add(Value.defaultForType(typeid));
										}
									}
								}
							}
						}
						String comName = "";
						comName = getNextComName(type.name, parent); 
						added = c.add(parent, type, comName, (Value[]) configValue
								.toArray(new Value[configValue.size()]));
					
						AppMain.logger.info(added.name()+" component is added");
						
					}else{
						MessageDialog.openError(AppMain.getApp().getShell(), "Error", "Can's Add This Type: "+qname+" !");
					}
				} catch (Exception e) {
					e.printStackTrace();	
					AppMain.logger.error("Adding component failed");
					MessageDialog.openError(AppMain.getApp().getShell(), "Error", "Adding component failed."+e.getMessage());
				}
				//添加到undostack
				if(added != null){
					addCommandToUndoFramework(new AddComponentCommand(added, parent, self));
				}
			}
		});
	}
	//添加user时的函数
	public void addUser(String name, String cred, int perm, byte prov){
		
		// Config values in order: Int 1, the credential decoded from cred, perm as an Int and prov
		// as a Byte. The parent is the first sys::UserService in idList; when there is none,
		// parent stays null and is passed to c.add as it is.
		List configValue = new ArrayList();
		Buf credBuf = new Buf();
		credBuf = (Buf) credBuf.decodeString(cred);
		configValue.add(Int.make(1));
		configValue.add(credBuf);
		configValue.add(Int.make(perm));
		configValue.add(sedona.Byte.make(prov));
		SoxComponent parent = null;
		for(int i = 0; i < idList.size(); i++){
			if(idList.get(i).type.qname.equals("sys::UserService")){
				parent = idList.get(i);
				break;
			}
		}
		SoxComponent added = null;
		try {
			Type type = c.readSchema().kit("sys").type("User");
			added = c.add(parent, type, name, (Value[]) configValue.toArray(new Value[configValue.size()]));
			AppMain.logger.info(added.name()+" component is added");
		} catch (Exception e) {
			e.printStackTrace();
			AppMain.logger.error("Adding User failed");
			// The error dialog is opened from the calling thread, so this method has to run on the
			// SWT thread for the dialog to open.
			MessageDialog.openError(AppMain.getApp().getShell(), "Error", "Adding component failed."+e.getMessage());
		}
	}
	//修改user的函数
	public void editUser(byte[] cred, SoxComponent user){
		// Wraps the bytes in a Buf and writes it to the user's cred slot; failures are only
		// printed.
		Buf credBuf = new Buf(cred, 20);
		try {
			this.c.write(user, user.slot("cred"), credBuf);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Same naming rule as getNextComNameSync, but it checks children in idList itself, so it sees
	 * only components already reflected there.
	 */
	private String getNextComName(String base, SoxComponent parent) {
		Integer i = 0;
		int j = 0;
		String result = base+"";
		
	    if(base == null)
	    	return "";
	    if(base.length() >= 7) {
	    	if(base.length() > 7)
	    		result = base.substring(0, 7);
	    	int baseLen = result.length();
	    	while(true) {
		    	for(j = 0; j < idList.size(); j++) {
					if(idList.get(j).parent() == parent && idList.get(j).name().equals(result))
						break;
				}
		    	if(j == idList.size())
		    		return result;
		    	else {
		    		i = i + 1;
		    	    int numLen = (i.toString()).length();
		    	    if((baseLen - numLen) < 0)
		    	    	return "default";
		    	    result = (result.substring(0, baseLen - numLen)) + i;
		    	}
	    	}
	    }
		while(true) {
			for(j = 0; j < idList.size(); j++) {
				if(idList.get(j).parent() == parent && idList.get(j).name().equals(result))
					break;
			}
			if(j == idList.size())
				return result;
			else {
				i = i + 1;
				int numLen = (i.toString()).length();
			    result = base + i;
			    if(result.length() == 8)
			    	break;
			}
		}
	    return getNextComName(result, parent);
	}
	
	/**
	 * Add component tree to the corresponding ComponentProxyModel tree.
	 * 添加component树到相应ComponentProxyModel树（建立了@id与ComponentProxyModel的映射, 方便从id找到component）
	 * @param parent
	 */
	private void resolveComponentTree(ComponentProxyModel parent, List idList){
		// Depth-first pre-order walk: each component is registered in idTocomProxy by id and
		// appended to idList before its children, and its listener is set to this so its events
		// reach changed. The idList parameter shadows the field; conn passes the field itself.
		SoxComponent[] child = ((SoxComponent)parent.getContent()).children();
		idTocomProxy.put(new Integer(((SoxComponent)parent.getContent()).id()), parent);
		idList.add(((SoxComponent)parent.getContent()));
		((SoxComponent)parent.getContent()).listener = this;
		for(int i = 0; i < child.length; i++){
			ComponentProxyModel tmp = new ComponentProxyModel(child[i], parent, this);
			parent.addChildren(tmp);
			resolveComponentTree(tmp, idList);
		}
	}
	
	public SoxComponent getComponentFromId(int id) {
		// For an id with no proxy, get returns null and the getContent call throws
		// NullPointerException.
		return (SoxComponent)((ComponentProxyModel)idTocomProxy.get(new Integer(id))).getContent();
	}
	
	public ComponentProxyModel getRootProxy() {
		return rootProxy;
	}

	public void setRootProxy(ComponentProxyModel rootProxy) {
		this.rootProxy = rootProxy;
	}

	/**
	 * Prints command-line help to standard output. command, version and put return 0 on success
	 * and 1 on a usage or file error.
	 */
	public void usage() {
	  println();
	  println("usage:");
	  println("  soxclient <host>[:<port>] <user> <pass> <command>");
	  println("commands:");
	  println("  version     Print installed kit versions");
	  println("  get < file>  Tranfer a file from the device");
	  println("  put < file>  Tranfer a file to the device");
	  println();
	}

	/**
	 * Dispatches on the exact command name; an unknown name prints a message and returns 1.
	 */
	public int command(SoxClient c, String cmd, String[] args) throws Exception
	{
	  if (cmd.equals("version")) return version(c, args);
	  if (cmd.equals("get"))     return get(c, args);
	  if (cmd.equals("put"))     return put(c, args);
	  println("Unknown command '" + cmd + "'");
	  return 1;
	}
	
	public int version(SoxClient c, String[] args) throws Exception
	{
	  VersionInfo info = c.readVersion();
	  info.dump();
	  return 0;
	}

	public int get(SoxClient c, String[] args) throws Exception
	{
	  if (args.length == 0) { usage(); return 1; }
	  println("TODO GET " + args[0]);
	  return 0;
	}
	
	public int put(SoxClient c, String[] args) throws Exception
	{
	  if (args.length == 0) { usage(); return 1; }
	  // Uploads the local file under its bare file name. A missing file prints a message and
	  // returns 1 without contacting the device.
	  File f = new File(args[0]);
	  if (!f.exists()) { println("File does not exist: " + f); return 1; }
	  println("Put " + f + "...");
	  c.putFile(f.getName(), SoxFile.make(f), null, null);
	  println("Complete.");
	  return 0;
	}
	
	/**
	 * Same upload, except the remote name is given separately from the local path.
	 */
	public int put(SoxClient c, String remoteFile, String localFile) throws Exception
	{
	  File f = new File(localFile);
	  if (!f.exists()) { println("File does not exist: " + f); return 1; }
	  println("Put " + f + "...");
	  c.putFile(remoteFile, SoxFile.make(f), null, null);
	  println("Complete.");
	  return 0;
	}
	
	/**
	 * Transfer callback that prints the percentage and the counts. Example: 512 of 2048 prints
	 * 25%. A total of 0 makes the double division give NaN or Infinity, which the int cast turns
	 * into 0 or Integer.MAX_VALUE.
	 */
	public class Progress implements ISoxComm.TransferListener {
	  public void progress(int transfered, int total) {
	    double percent = ((double)transfered)/total * 100.0;
	    System.out.println("  " + (int)percent + "% [" + transfered + " of " + total + "]");
	  }
	}
	 
	public void println() {
	  System.out.println();
	}
	
	public void println(String s) {
	  System.out.println(s);
	}
	
	public AppMain getApp() {
		return app;
	}
	
	public void setApp(AppMain app) {
		this.app = app;
	}
	
	public String getHost() {
		return host;
	}
	
	public void setHost(String host) {
		this.host = host;
	}
	
	public int getPort() {
		return port;
	}
	
	public void setPort(int port) {
		this.port = port;
	}
	
	public String getUser() {
		return user;
	}
	
	public void setUser(String user) {
		this.user = user;
	}
	
	public String getPass() {
		return pass;
	}
	
	public void setPass(String pass) {
		this.pass = pass;
	}
	
	public SoxClient getC() {
		return c;
	}
	
	public void setC(SoxClient c) {
		this.c = c;
	}
	
	public DaspSocket getSock() {
		return sock;
	}
	
	public void setSock(DaspSocket sock) {
		this.sock = sock;
	}
	
	public VersionInfo getVersion() {
		return version;
	}
	
	public void setVersion(VersionInfo version) {
		this.version = version;
	}
	
	
	
	/**
	 * Runnable that performs one named operation on a connection; connect and writeProp start it
	 * on a new thread. Every branch compares cmd separately. version, get and put use the
	 * connection's current client, so they need conn to have completed.
	 */
	public class Commander implements Runnable {
		
		private SedonaDeviceConnection sdc;
		
		private String cmd;
		
		private String[] args;
		
		public Commander(SedonaDeviceConnection sdc, String cmd, String[] args) {
			this.sdc = sdc;
			this.cmd = cmd;
			this.args = args;
		}

		public void run() {
			try {
				if (cmd.equals("connect")) sdc.conn();
				if (cmd.equals("version")) sdc.version(sdc.getC(), this.args);
				if (cmd.equals("get"))     sdc.get(sdc.getC(), this.args);
				if (cmd.equals("put"))     sdc.put(sdc.getC(), this.args);
				if (cmd.equals("write"))
					sdc.changeProperty(psy, null,
							null);
			} catch (Exception e) {
				// Exceptions are only printed; the thread that started the Commander is not told.
				println("sox communication failed: "+e);
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Remove all descendant Component of @parent in @idList.
	 * @param parent
	 * @param sDc
	 */
	private void removeChildrenInIdList(ComponentProxyModel parent, SedonaDeviceConnection sDc){
		// Walks the descendants depth-first and removes each one's component from idList, from the
		// editor and from its tab item. A null child list ends the recursion.
		List childComponent = parent.getChildren();
		if(childComponent == null)
			return;
		for(int k = 0; k < childComponent.size(); k++){
			this.idList.remove(((ComponentProxyModel)childComponent.get(k)).getContent());
			this.app.removeComponentFromEditor(((ComponentProxyModel)childComponent.get(k)).getContent().id(), sDc);
			this.app.removeTabItemFromEditor(((ComponentProxyModel)childComponent.get(k)).getContent().id());
			removeChildrenInIdList((ComponentProxyModel)childComponent.get(k), sDc);
		}
	}

	/**
	 * Brings the ComponentProxyModel children of @parent1 in line with the
	 * device's children and updates @idList and the editor accordingly.
	 * @param parent1
	 * @param sDc
	 */
	private void updateComponentProxyModel(final SoxComponent parent1, final SedonaDeviceConnection sDc) {
		final SoxComponent parent = parent1;
		final SedonaDeviceConnection sDC = sDc;
		// Runs on the SWT thread and compares parent's proxy children with the device's current
		// children by id. Proxies with no matching device child are removed, with their subtrees,
		// from the map, idList and editor. Device children with no proxy get a new proxy, an
		// editor entry, a map and idList entry and this listener. They are then subscribed with
		// mask 15, which covers bits 1, 2, 4 and 8 that changed tests.
		AppMain.getApp().getShell().getDisplay().asyncExec(new Runnable() {
			public void run() {
				ComponentProxyModel tmp = (ComponentProxyModel)idTocomProxy.get(new Integer(parent.id()));
				// The update ends with no changes when the parent has no registered proxy or the
				// device reports a null child array.
				if(tmp == null)
					return;
				ComponentProxyModel[] child = (ComponentProxyModel[])(tmp.getChildren().toArray(new ComponentProxyModel[tmp.getChildren().size()]));
				Component[] soxChild = ((SoxComponent)tmp.getContent()).getChildren();
				if(soxChild == null)
					return;
				int soxChildLength = soxChild.length;
				List toBeRemoved = new ArrayList();
				List toBeAdded = new ArrayList();
				for(int i = 0; i < child.length; i++) {
					int j = 0;
					for(j = 0; j < soxChildLength; j++) {
						if(soxChild[j].id() == child[i].getContent().id())
							break;
					}
					if(j == soxChildLength) {
						toBeRemoved.add(child[i]);
						idTocomProxy.remove(new Integer(child[i].getContent().id()));
						idList.remove(child[i].getContent());
						app.removeComponentFromEditor(child[i].getContent().id(), sDC);
						app.removeTabItemFromEditor(child[i].getContent().id());
						removeChildrenInIdList(child[i], sDC);
					}
				}
				tmp.getChildren().removeAll(toBeRemoved);
				// The array is rebuilt after removal so the second pass compares only against the
				// surviving proxies.
				child = (ComponentProxyModel[])(tmp.getChildren().toArray(new ComponentProxyModel[tmp.getChildren().size()]));
				for(int i = 0; i < soxChildLength; i++) {
					int j = 0;
					for(j = 0; j < child.length; j++) {
						if(soxChild[i].id() == child[j].getContent().id())
							break;
					}
					if(j == child.length) {
						toBeAdded.add(soxChild[i]);
					}
				}
				for(int i = 0; i < toBeAdded.size(); i++) {
					ComponentProxyModel cpm = new ComponentProxyModel((SoxComponent)toBeAdded.get(i), tmp, sDC);
					tmp.addChildren(cpm);
					
					app.addSoxComponentToEditor((SoxComponent)cpm.getContent(), sDC);
					idTocomProxy.put(new Integer(cpm.getContent().id()), cpm);
					idList.add((SoxComponent)cpm.getContent());
					((SoxComponent)cpm.getContent()).listener = sDC;
					try {
						c.subscribe((SoxComponent)cpm.getContent(), 15);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				
				app.updateSedonaDevice(sDC);
				// When the children are unchanged, the event is treated as a plain refresh of the
				// parent in the editor.
				if(toBeRemoved.size() == 0 && toBeAdded.size() == 0 ) {
					AppMain.getApp().updateComponent(parent.id(), sDC);
				}
			}
		});
	}
	

	
	/**
	 * Change the @meta config property of the @com.
	 */
	public void moveComponent(SoxComponent com, int meta) {
		// Writes only the first slot named meta, so a type without one is left untouched; dirty is
		// set only after the write succeeds.
		if(com == null)
			return;
		for(int i = 0; i < com.type.slots.length; i++) {
			Slot slot = com.type.slots[i];
			if(slot.name.equals("meta")){
				try {
					c.write(com, slot, Int.make(meta));
					this.setDirty(true);
					AppMain.getApp().updateSedonaDevice(this);
					AppMain.logger.info(com.name()+":"+slot.name+" position changed");
				} catch (Exception e1) {
					e1.printStackTrace();
					AppMain.logger.error(com.name()+":"+slot.name+" position changed failed");
				}
				break;
			}
		}
	}

	
	/**
	 * 收到Component的监听函数
	 * 
	 */
	public void changed(SoxComponent com, int mask) {
		
		// Each mask bit is tested separately, so one event can trigger several updates. Bits 2 and
		// 4 refresh the component in the editor, bit 1 reconciles its children, and bit 8 adds its
		// links to the editor.
		if ((mask&4) != 0)
			//关于property的改变，要监听value，在Component里
			AppMain.getApp().updateComponent(com.id(), this);
		if ((mask&1) != 0)
			//关于component的添加和删除，要在ComponentProxyModel中添加
			updateComponentProxyModel(com, this);
		if ((mask&2) != 0)
			AppMain.getApp().updateComponent(com.id(), this);
		if ((mask&8) != 0)
			//连线事件，有监听
			AppMain.getApp().addLinkToEditor(com, this);
	}
	
	/**
	 * Shared entry point for pushing commands, with the same top-at-index-0 rule as
	 * addLinkToUndoFramework; addComponent and addComponentList2 use it.
	 */
	public void addCommandToUndoFramework(Command command) {
		undoStack.add(0, command);
		AppMain.getApp().getUndoAction().setEnabled(true);
	}
	
	/**
	 * 回到上一步
	 */
	public void undo() {
		// Pops the top command, runs its undo and pushes it onto redoStack. The Undo action is
		// disabled whenever undoStack ends up empty, including when it was already empty.
		if(undoStack.size() > 0) {
			Command command = (Command)undoStack.remove(0);
			command.undo();
			redoStack.add(0, command);
			AppMain.getApp().getRedoAction().setEnabled(true);
		}
		if(undoStack.size() == 0) {
			AppMain.getApp().getUndoAction().setEnabled(false);
		}
	}
	/**
	 * 去除回退
	 */
	public void redo() {
		// Mirror of undo: pops from redoStack, runs redo and returns the command to the top of
		// undoStack.
		if(redoStack.size() > 0) {
			Command command = (Command)redoStack.remove(0);
			command.redo();
			undoStack.add(0, command);
			AppMain.getApp().getUndoAction().setEnabled(true);
		}
		if(redoStack.size() == 0) {
			AppMain.getApp().getRedoAction().setEnabled(false);
		}
	}

	public Hashtable getIdTocomProxy() {
		return idTocomProxy;
	}
	
	public Schema getSchema() {
		return schema;
	}

	/**
	 * Returns the live list, so changes made by the caller affect this connection's undo history.
	 */
	public List getUndoStack() {
		return undoStack;
	}

	public void setUndoStack(List undoStack) {
		this.undoStack = undoStack;
	}

	public List getRedoStack() {
		return redoStack;
	}

	public void setRedoStack(List redoStack) {
		this.redoStack = redoStack;
	}

	public List<SoxComponent> getIdList() {
		return idList;
	}

	public void setIdList(List<SoxComponent> idList) {
		this.idList = idList;
	}
	
	public SoxComponent getRoot() {
		return root;
	}

	public void setRoot(SoxComponent root) {
		this.root = root;
	}

	/**
	 * The client calls this when the connection closes, and the UI work is posted asynchronously.
	 * It clears dirty on AppMain's current connection, which need not be this one, removes this
	 * device from the application and disposes every device tab whose data is this object.
	 */
	public void soxClientClosed(SoxClient client) {
		final SedonaDeviceConnection s = this;
		AppMain.getApp().getShell().getDisplay().asyncExec(new Runnable() {
			public void run() {
				AppMain.getApp().sdc.setDirty(false);
				MessageDialog.openError(AppMain.getApp().getShell(), "Connection Failed!", "Connection To The Sedona Device Failed! Please Check The Connection OR The Sedona Device!");
				AppMain.getApp().removeSedonaDevice(s);
				
				CTabItem[] items = AppMain.getApp().deviceTabFolder.getItems();
				if(items != null)
					for(int i = 0; i < items.length; i++) {
						if(items[i].getData() == s)
							items[i].dispose();
					}
			}
		});
	}

	public String getDfPath() {
		return dfPath;
	}

	public void setDfPath(String dfPath) {
		this.dfPath = dfPath;
	}

	public void setIdTocomProxy(Hashtable idTocomProxy) {
		this.idTocomProxy = idTocomProxy;
	}

	public void setSchema(Schema schema) {
		this.schema = schema;
	}

	public boolean isDirty() {
		return dirty;
	}

	public void setDirty(boolean dirty) {
		this.dirty = dirty;
	}

	public boolean isFirstConnect() {
		return firstConnect;
	}

	public void setFirstConnect(boolean firstConnect) {
		this.firstConnect = firstConnect;
	}

	public int getChildrenCountOfRoot() {
		return childrenCountOfRoot;
	}

	public void setChildrenCountOfRoot(int childrenCountOfRoot) {
		this.childrenCountOfRoot = childrenCountOfRoot;
	}

	/**
	 * Reverses a batch recorded by addComponentList2, deleting components and unlinking links in
	 * list order. Null entries and other types are skipped, and an unlink failure is printed
	 * without stopping the loop.
	 */
	public void removeComponent(List added) {
		if(added == null) 
			return;
		for(int i = 0; i < added.size(); i++){
			if(added.get(i) instanceof SoxComponent)
				this.removeComponent((SoxComponent) added.get(i));
			if(added.get(i) instanceof Link){
				try {
					this.c.unlink((Link) added.get(i));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
}
