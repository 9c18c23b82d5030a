/*
 * Main SWT/JFace window of a Sedona application editor. It ties each device session (a
 * SedonaDeviceConnection over a SOX client) to a device tree tab, a shared kit library, one or
 * more graphical editor tabs and three property panes. Adding a device fills several Hashtables
 * keyed by the connection, builds its tabs on the display thread and subscribes its components;
 * removeSedonaDevice empties the same maps. The fields sdc and ec hold the current device and
 * editor, and tab selection handlers reassign them, so most methods act on whichever device is
 * current. Component and link changes enter through updateComponent, addLinkToEditor and
 * addSoxComponentToEditor, which fan out to every EditControl of the device. Preferences come from
 * config/config.properties before the layout is built and are written back after the window closes
 * in main.
 */
package com.renlenix.xcpt;

import com.renlenix.data.SedonaToolConstants;
import com.renlenix.dialog.LoadingDialog;
import com.renlenix.dialog.ProcessingDialog;
import com.renlenix.dialog.SavePromptDialog;
import com.renlenix.dialog.WaitingTextDialog;
import com.renlenix.draw.ComponentFigure;
import com.renlenix.draw.EditControl;
import com.renlenix.draw.FixedAnchor;
import com.renlenix.draw.LinkFromFigure;
import com.renlenix.draw.LinkToFigure;
import com.renlenix.draw.PathFigure;
import com.renlenix.draw.PropertyFigure;
import com.renlenix.draw.UIConfiguration;
import com.renlenix.listener.DeviceTreeListener;
import com.renlenix.model.ComponentProxyModel;
import com.renlenix.model.ComponentTreeContentProvider;
import com.renlenix.model.ComponentTreeLabelProvider;
import com.renlenix.model.KitTreeContentProvider;
import com.renlenix.model.KitTreeLabelProvider;
import com.renlenix.model.LinkPropertyContentProvider;
import com.renlenix.model.PropertyModel;
import com.renlenix.model.PropertyTreeContentProvider;
import com.renlenix.model.PropertyTreeLabelProvider;
import com.renlenix.model.SedonaDeviceConnection;
import com.renlenix.model.SlotsLabelProvider;
import com.renlenix.model.SlotsPropertyContentProvider;
import com.ibm.icu.text.NumberFormat;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Viewport;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.jface.action.CoolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ComboBoxCellEditor;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.window.ApplicationWindow;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabFolder2Adapter;
import org.eclipse.swt.custom.CTabFolderEvent;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DragSourceListener;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.DropTargetListener;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Item;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.wb.swt.SWTResourceManager;

import sedona.Buf;
import sedona.Kit;
import sedona.Link;
import sedona.Slot;
import sedona.Str;
import sedona.Type;
import sedona.Value;
import sedona.sox.SoxClient;
import sedona.sox.SoxComponent;

/**
 * Single window object, reached statically through getApp(); the constructor stores itself in app,
 * so a later construction would replace the instance that every getApp() caller sees.
 */
public class AppMain extends ApplicationWindow{
	private static AppMain app;
	
	//application action;
	private NewTabAction newTabAction;
	private OpenAction openAction;
	private SaveAppAction saveAppAction;
	private CloseAction closeAction;
	private ExitAction exitAction;
	private CopyAction copyAction;
	private CutAction cutAction;
	private PasteAction pasteAction;
	private DeleteAction deleteAction;
	private SelectAllAction selectAllAction;
	private UndoAction undoAction;
	private RedoAction redoAction;
	private CreateUserLibAction createUserLibAction;
	private MakeLinkAction makeLinkAction;
	private ArrangeVerticalAction arrangeVerticalAction;
	private ArrangeHorizontalAction arrangeHorizontalAction;
	private OptionsAction optionsAction;
	private ManageDataFolderAction manageDataFolderAction;
	private DeployAction deployAction;
	private FullDeployAction fullDeployAction;
	private PreviewAction previewAction;
	private DownloadAction downloadAction;
	private HelpAction helpAction;
	private AboutAction aboutAction;
	private ReportIssuesAction reportIssuesAction;
	private KitManageAction kitManageAction;
	private ComboContribution dataFolderCombo;
	private PerspectiveAction perspectiveAction;
	private AddComponentAction addComponentAction;
	private AddFolderAction addFolderAction;
	private AddUserLibAction addUserLibAction;
	private LinkMarkAction linkMarkAction;
	private LinkFromAction linkFromAction;
	private LinkToAction linkToAction;
	private LinkComeAction linkComeAction;
	private UserManagerAction userManagerAction;
	private SearchAction searchAction;
	private AppConfigurationAction appConfigurationAction;
	private GridTurnAction gridTurnAction;
	
	
	/**
	 * Per-device selection: maps each SedonaDeviceConnection to the ArrayList of objects currently
	 * selected on it, which updateContextMenuForEditor checks for SoxComponent and Link entries;
	 * addSedonaDevice creates the entry and removeSedonaDevice drops it.
	 */
	private Hashtable sdcTocurrentSelectedComponentList=new Hashtable();
	/**
	 * Counterpart of the map above holding the selected figures per device; the editor tab
	 * selection handler copies the current device's list into lastComponentList before switching.
	 */
	private Hashtable sdcTocurrentSelectedComponentFigureList=new Hashtable();
	/**
	 * Clipboard shared by all devices rather than kept per connection; switchSedonaDevice enables
	 * paste only while this list is non-empty.
	 */
	private List CopyList=new ArrayList();
	
	//four tabFolder
	public CTabFolder deviceTabFolder;
	public CTabFolder libraryTabFolder;
	public CTabFolder editorTabFolder;
	public CTabFolder propertyTabFolder;
	
	
	
	/**
	 * Current editor and current device. The tab selection handlers, addSedonaDevice,
	 * addSedonaDevice2 and addTabItemInEditor reassign them, and many methods below read them
	 * instead of taking parameters, so they must point at the same device when those methods run.
	 */
	public EditControl ec;
	public SedonaDeviceConnection sdc;
	/**
	 * Open connections in the order they were added; saveApp scans this list for dirty devices.
	 */
	public List sedonaDeviceList=new ArrayList();
	public List sedonaDeviceListBack=new ArrayList();
	/**
	 * Maps a device to the ArrayList of every EditControl opened for it (the root sheet plus
	 * sheets from addTabItemInEditor), so updates can be applied to all sheets of that device.
	 */
	public Hashtable sdcToEcList=new Hashtable();
	/**
	 * Maps a device to its TreeViewer; updateSedonaDevice looks the viewer up here and does
	 * nothing once the device has been removed.
	 */
	public Hashtable sdcToDevicetree=new Hashtable();
	/**
	 * Viewer of the most recently added device, replaced on each addSedonaDevice call;
	 * createContextMenuForDeviceTree builds its menu on this control.
	 */
	public TreeViewer tree;
	public TreeViewer kitTree;
	public CTabItem kitsItem;
	public CTabItem userLibItem;
	public TreeViewer propertyTTV;
	public TreeViewer linksTTV;
	public TreeViewer slotsTTV;
	
	/**
	 * Data folder names mapped to paths, read from and written back to the SedonaHome property as
	 * comma separated name=path pairs.
	 */
	private Hashtable sedonaDataFolder=new Hashtable();
	/**
	 * Recently used addresses in insertion order, capped at 20 entries by addToIpList and stored
	 * under IpList.
	 */
	private List ipList=new ArrayList();
	Properties properties = new Properties();

	public static Logger logger = LogManager.getLogger(AppMain.class.getName());
	
	private String ipLastInput="";
	private String dataFolderLastInput="";
	
	
	/**
	 * Static flag cleared by _addSoxComponentToEditor once the first connection has drawn all
	 * children of the root.
	 */
	public static boolean firstOpenDialog=true;
	
	private boolean isZooming=false;
	
	
	/**
	 * Component marked as a link source together with its device; setLinkMarkComponent keeps both
	 * in step and updates the link-from action.
	 */
	private SoxComponent linkMarkComponent=null;
	private SedonaDeviceConnection linkMarkDevice=null;

	
	public SedonaDeviceConnection getLinkMarkDevice() {
		return linkMarkDevice;
	}
	public void setLinkMarkDevice(SedonaDeviceConnection linkMarkDevice) {
		this.linkMarkDevice = linkMarkDevice;
	}

	
	private ComponentFigure selectedLinkFromComponentFigure=null;
	private ComponentFigure selectedLinkToComponentFigure=null;
	
	public Label bascontrol;
	Image splashImage;		
	SashForm form;
	public LoadingDialog loadialog=null;
	public static WaitingTextDialog load = null;
	public ProcessingDialog processingDialog=null;
	/**
	 * Set just before the window closes from handleShellCloseEvent, so the tab close and dispose
	 * handlers skip their own save prompts during exit.
	 */
	private boolean closeApp=false;
	
	// subsribe
	public static int lastUpdate=0,updateCnt=1,component_cnt=0;
	private int timer_cnt=0;
	private boolean update_end = false;
	final int TIMER_INTERVAL = 1;


	/**
	 * Snapshot of the outgoing editor's path figures, selected figures and link stubs, taken by
	 * the editor tab selection handler before ec moves to the newly selected sheet.
	 */
	public List lastPathList=null;
	public ArrayList lastComponentList=null;
	public List lastFromLinkList=null;
	public List lastToLinkList=null;
	 
	/**
	 * Actions are created before addMenuBar and addCoolBar because JFace builds the menu and cool
	 * bar managers at that point through createMenuManager and createCoolBarManager, which add
	 * these action objects; a null action there would break the menus.
	 */
	public AppMain(){
		super(null);
		
		// Stored first so getApp() in the WaitingTextDialog construction at the end of this
		// constructor, and in every later callback, finds this instance.
		app=this;
		
		newTabAction = new NewTabAction();
		openAction = new OpenAction();
		saveAppAction = new SaveAppAction();
		closeAction = new CloseAction();
		exitAction = new ExitAction();
		
		copyAction = new CopyAction();
		cutAction = new CutAction();
		pasteAction = new PasteAction();
		deleteAction = new DeleteAction();
		selectAllAction = new SelectAllAction();
		undoAction = new UndoAction();
		redoAction = new RedoAction();
		
		createUserLibAction = new CreateUserLibAction();
		makeLinkAction = new MakeLinkAction();
		arrangeVerticalAction = new ArrangeVerticalAction();
		arrangeHorizontalAction = new ArrangeHorizontalAction();
		optionsAction = new OptionsAction();
		manageDataFolderAction = new ManageDataFolderAction();
		
		deployAction = new DeployAction();
		fullDeployAction = new FullDeployAction();
		previewAction = new PreviewAction();
		downloadAction = new DownloadAction();
		
		helpAction = new HelpAction();
		aboutAction = new AboutAction();
		reportIssuesAction=new ReportIssuesAction();
		
		kitManageAction=new KitManageAction();
		
		perspectiveAction=new PerspectiveAction();
		
		addComponentAction=new AddComponentAction();
		addFolderAction=new AddFolderAction();
		addUserLibAction=new AddUserLibAction();
		linkMarkAction=new LinkMarkAction();
		linkFromAction=new LinkFromAction();
		linkToAction=new LinkToAction();
		linkComeAction=new LinkComeAction();
		userManagerAction=new UserManagerAction();
		searchAction = new SearchAction();
		appConfigurationAction = new AppConfigurationAction();
		gridTurnAction = new GridTurnAction();
		
		addMenuBar();
		addCoolBar(SWT.FLAT);
		
		// Undo, redo and paste start disabled; switchSedonaDevice later sets them from the current
		// device's undo and redo stacks and from the clipboard.
		undoAction.setEnabled(false);
		redoAction.setEnabled(false);
		pasteAction.setEnabled(false);
		
		load = new WaitingTextDialog(AppMain.getApp().getShell());
	}
	
	/**
	 * Returning true makes JFace veto the default close and call handleShellCloseEvent, so the
	 * window closes only when that method calls close().
	 */
	protected boolean canHandleShellCloseEvent(){
		return true;
	}
	
	/**
	 * Closes only when saveApp allows it; if the user cancels the save prompt or a save fails, the
	 * shell stays open with all devices connected.
	 */
	protected void handleShellCloseEvent(){
		logger.info("Application Closed");

		if(AppMain.getApp().saveApp()){
			// Raised before close() so the device tab handlers that run while tabs are disposed
			// see an exiting application and do not ask again.
			closeApp=true;
			AppMain.getApp().close();	
		}
	}

	/**
	 * Fills the properties field from config/config.properties. A missing or unreadable file only
	 * prints a stack trace, and every lookup below then falls back to its default, so startup
	 * continues with the built-in colors and empty lists.
	 */
	private void loadPreferences(){
		try{
			InputStream in=new FileInputStream("config/config.properties");
			properties.load(in);
			in.close();
		}catch(IOException e){
			e.printStackTrace();
		}
		
		
		// SedonaHome holds comma separated name=path pairs; for example "a=/x, b=/y" yields keys a
		// and b with paths /x and /y after trimming, which matches the form savePreferences
		// writes.
		String sedonaHome=properties.getProperty("SedonaHome");
		if(sedonaHome!=null&&(!sedonaHome.equals(""))){
			String[] home=sedonaHome.split(",");
			if(home!=null){
				for(int i=0;i<home.length;i++){
					String home_i[]=home[i].split("=");
					sedonaDataFolder.put(home_i[0].trim(),home_i[1].trim());
				}
			}
		}
		
		// IpList is a comma separated list; each entry is trimmed and appended in file order.
		String ips=properties.getProperty("IpList");
		if(ips!=null&&(!ips.equals(""))){
			String[] ip=ips.split(",");
			if(ip!=null){
				for(int i=0;i<ip.length;i++){
					ipList.add(ip[i].trim());
				}
			}
		}
		
		ipLastInput=properties.getProperty("ipLastInput","");
		dataFolderLastInput=properties.getProperty("dfLastInput","");
		// An absent or empty dfLastInput falls back to the default data folder constant.
		if(dataFolderLastInput==null||dataFolderLastInput.equals(""))
			dataFolderLastInput=SedonaToolConstants.defaultDataFolder;

		// Each color key is parsed by RGBFromString, and when the key is missing or malformed the
		// RGB default that follows is used, so every color read in this method ends non-null
		// before any figure is drawn.
		String normalHeadColor=properties.getProperty("normalHeadColor");
		UIConfiguration.normalHeadColor=RGBFromString(normalHeadColor);
		if(UIConfiguration.normalHeadColor==null){
			UIConfiguration.normalHeadColor=new Color(AppMain.getApp().getShell().getDisplay(),140,242,234);
		}
		
		String normalPropertyColor=properties.getProperty("normalPropertyColor");
		UIConfiguration.normalPropertyColor=RGBFromString(normalPropertyColor);
		if(UIConfiguration.normalPropertyColor==null){
			UIConfiguration.normalPropertyColor=new Color(AppMain.getApp().getShell().getDisplay(),128,128,255);
		}
		
		String normalComponentTextColor=properties.getProperty("normalComponentTextColor");
		UIConfiguration.normalComponentTextColor=RGBFromString(normalComponentTextColor);
		if(UIConfiguration.normalComponentTextColor==null){
			UIConfiguration.normalComponentTextColor=new Color(AppMain.getApp().getShell().getDisplay(),0,0,0);
		}
		
		String specialPropertyColor1=properties.getProperty("specialPropertyColor1");
		UIConfiguration.specialPropertyColor1=RGBFromString(specialPropertyColor1);
		if(UIConfiguration.specialPropertyColor1==null){
			UIConfiguration.specialPropertyColor1=new Color(AppMain.getApp().getShell().getDisplay(),140,242,234);
		}
		
		String specialHeadColor1=properties.getProperty("specialHeadColor1");
		UIConfiguration.specialHeadColor1=RGBFromString(specialHeadColor1);
		if(UIConfiguration.specialHeadColor1==null){
			UIConfiguration.specialHeadColor1=new Color(AppMain.getApp().getShell().getDisplay(),128,128,255);
		}
		
		String specialComponentTextColor1=properties.getProperty("specialComponentTextColor1");
		UIConfiguration.specialComponentTextColor1=RGBFromString(specialComponentTextColor1);
		if(UIConfiguration.specialComponentTextColor1==null){
			UIConfiguration.specialComponentTextColor1=new Color(AppMain.getApp().getShell().getDisplay(),0,0,0);
		}
		
		String specialPropertyColor2=properties.getProperty("specialPropertyColor2");
		UIConfiguration.specialPropertyColor2=RGBFromString(specialPropertyColor2);
		if(UIConfiguration.specialPropertyColor2==null){
			UIConfiguration.specialPropertyColor2=new Color(AppMain.getApp().getShell().getDisplay(),140,242,234);
		}
		
		String specialHeadColor2=properties.getProperty("specialHeadColor2");
		UIConfiguration.specialHeadColor2=RGBFromString(specialHeadColor2);
		if(UIConfiguration.specialHeadColor2==null){
			UIConfiguration.specialHeadColor2=new Color(AppMain.getApp().getShell().getDisplay(),128,128,255);
		}
		
		String specialComponentTextColor2=properties.getProperty("specialComponentTextColor2");
		UIConfiguration.specialComponentTextColor2=RGBFromString(specialComponentTextColor2);
		if(UIConfiguration.specialComponentTextColor2==null){
			UIConfiguration.specialComponentTextColor2=new Color(AppMain.getApp().getShell().getDisplay(),0,0,0);
		}
		
		String specialPropertyColor3=properties.getProperty("specialPropertyColor3");
		UIConfiguration.specialPropertyColor3=RGBFromString(specialPropertyColor3);
		if(UIConfiguration.specialPropertyColor3==null){
			UIConfiguration.specialPropertyColor3=new Color(AppMain.getApp().getShell().getDisplay(),140,242,234);
		}
		
		String specialHeadColor3=properties.getProperty("specialHeadColor3");
		UIConfiguration.specialHeadColor3=RGBFromString(specialHeadColor3);
		if(UIConfiguration.specialHeadColor3==null){
			UIConfiguration.specialHeadColor3=new Color(AppMain.getApp().getShell().getDisplay(),128,128,255);
		}
		
		String specialComponentTextColor3=properties.getProperty("specialComponentTextColor3");
		UIConfiguration.specialComponentTextColor3=RGBFromString(specialComponentTextColor3);
		if(UIConfiguration.specialComponentTextColor3==null){
			UIConfiguration.specialComponentTextColor3=new Color(AppMain.getApp().getShell().getDisplay(),0,0,0);
		}

		String standardConnectionColor=properties.getProperty("standardConnectionColor");
		UIConfiguration.standardConnectionColor=RGBFromString(standardConnectionColor);
		if(UIConfiguration.standardConnectionColor==null){
			// The standard connection color falls back to the shared Draw2D gray instead of a
			// newly allocated Color.
			UIConfiguration.standardConnectionColor=ColorConstants.gray;
		}
		
		String highlightedConnectionColor=properties.getProperty("highlightedConnectionColor");
		UIConfiguration.highlightedConnectionColor=RGBFromString(highlightedConnectionColor);
		if(UIConfiguration.highlightedConnectionColor==null){
			UIConfiguration.highlightedConnectionColor=new Color(AppMain.getApp().getShell().getDisplay(),255,0,0);
		}
		
		// Type names listed here get the first special color set in _addSoxComponentToEditor;
		// entries are appended to the existing list, so a name given twice appears twice.
		String specialComponentNames1=properties.getProperty("specialComponentNames1");
		if(specialComponentNames1!=null&&(!specialComponentNames1.equals(""))){
			String[] names=specialComponentNames1.split(",");
			if(names!=null){
				for(int i=0;i<names.length;i++){
					UIConfiguration.specialComponentNames1.add(names[i].trim());
				}
			}
		}
		
		
		String specialComponentNames2=properties.getProperty("specialComponentNames2");
		if(specialComponentNames2!=null&&(!specialComponentNames2.equals(""))){
			String[] names=specialComponentNames2.split(",");
			if(names!=null){
				for(int i=0;i<names.length;i++){
					UIConfiguration.specialComponentNames2.add(names[i].trim());
				}
			}
		}
		
		String specialComponentNames3=properties.getProperty("specialComponentNames3");
		if(specialComponentNames3!=null&&(!specialComponentNames3.equals(""))){
			String[] names=specialComponentNames3.split(",");
			if(names!=null){
				for(int i=0;i<names.length;i++){
					UIConfiguration.specialComponentNames3.add(names[i].trim());
				}
			}
		}
		
		
		// Qualified type names that canBeDisplayed hides from every editor sheet.
		String hidingComponentTypes=properties.getProperty("hidingComponentTypes");
		if(hidingComponentTypes!=null&&(!hidingComponentTypes.equals(""))){
			String[] types=hidingComponentTypes.split(",");
			if(types!=null){
				for(int i=0;i<types.length;i++){
					UIConfiguration.hidingComponentTypes.add(types[i].trim());
				}
			}
		}
		
		
		// Kit names whose types canBeDisplayed hides from every editor sheet.
		String hidingKits=properties.getProperty("hidingKits");
		if(hidingKits!=null&&(!hidingKits.equals(""))){
			String[] kits=hidingKits.split(",");
			if(kits!=null){
				for(int i=0;i<kits.length;i++){
					UIConfiguration.hidingKits.add(kits[i].trim());
				}
			}
		}
		
		String cantRenameFolders=properties.getProperty("cantRenameFolders");
		if(cantRenameFolders!=null&&(!cantRenameFolders.equals(""))){
			String[] folders=cantRenameFolders.split(",");
			if(folders!=null){
				for(int i=0;i<folders.length;i++){
					UIConfiguration.cantRenameFolders.add(folders[i].trim());
				}
			}
		}
		
		// Qualified type names that receive the special-type head and text colors when no
		// name-based color set matched first.
		String specialComponentTypes=properties.getProperty("specialComponentTypes");
		if(specialComponentTypes!=null&&(!specialComponentTypes.equals(""))){
			String[] types=specialComponentTypes.split(",");
			if(types!=null){
				for(int i=0;i<types.length;i++){
					UIConfiguration.specialComponentTypes.add(types[i].trim());
				}
			}
		}
		
		String specialTypePropertyColor=properties.getProperty("specialTypePropertyColor");
		UIConfiguration.specialTypePropertyColor=RGBFromString(specialTypePropertyColor);
		if(UIConfiguration.specialTypePropertyColor==null){
			UIConfiguration.specialTypePropertyColor=new Color(AppMain.getApp().getShell().getDisplay(),140,242,234);
		}
		
		String specialTypeHeadColor=properties.getProperty("specialTypeHeadColor");
		UIConfiguration.specialTypeHeadColor=RGBFromString(specialTypeHeadColor);
		if(UIConfiguration.specialTypeHeadColor==null){
			UIConfiguration.specialTypeHeadColor=new Color(AppMain.getApp().getShell().getDisplay(),128,128,255);
		}
		
		String specialTypeComponentTextColor=properties.getProperty("specialTypeComponentTextColor");
		UIConfiguration.specialTypeComponentTextColor=RGBFromString(specialTypeComponentTextColor);
		if(UIConfiguration.specialTypeComponentTextColor==null){
			UIConfiguration.specialTypeComponentTextColor=new Color(AppMain.getApp().getShell().getDisplay(),0,0,0);
		}
		
		// The welcome image is loaded from icons/ under this name; an empty value falls back to
		// splash.png.
		UIConfiguration.splashName=properties.getProperty("splashName","");
		if(UIConfiguration.splashName==null||UIConfiguration.splashName.equals("")){
			UIConfiguration.splashName="splash.png";
		}
	}
	
	/**
	 * Parses the text between the first '{' and the first '}' as comma separated integers, the
	 * form SWT's Color.toString produces and savePreferences stores; for example "Color {128, 128,
	 * 255}" gives red 128, green 128, blue 255. Returns null for null or empty input.
	 */
	public Color RGBFromString(String rgb){
		if(rgb==null||rgb.equals(""))
			return null;
		try{
			int indexofLeftBrack=rgb.indexOf("{");
			int indexofRightBrack=rgb.indexOf("}");
			// A missing closing brace, a non-numeric part, or a component outside 0 to 255 (which
			// the SWT Color constructor rejects) throws into the catch below and yields null, so
			// the caller's default applies.
			String result=rgb.substring(indexofLeftBrack+1, indexofRightBrack).trim();
			String[] rgbs=result.split(",");
			// Fewer than three parts gives null; parts after the third are ignored.
			if(rgbs.length<3)
				return null;
			else{
				int red=0;
				int green=0;
				int blue=0;
				red=Integer.parseInt(rgbs[0].trim());
				green=Integer.parseInt(rgbs[1].trim());
				blue=Integer.parseInt(rgbs[2].trim());
				return new Color(AppMain.getApp().getShell().getDisplay(),red,green,blue);
			}
		}catch(Exception e){
			return null;
		}
		
	}

	/**
	 * Writes a fresh Properties object, so the file afterwards holds only the keys set here. List
	 * and map values are stored as their toString output with the first and last character cut
	 * off; for example an ip list printed as "[a, b]" is stored as "a, b", the comma separated
	 * form loadPreferences splits.
	 */
	public void savePreferences(){
		Properties properties = new Properties();  
		try { 
				OutputStream outputStream = new FileOutputStream("config/config.properties");
				String sh="";
				sh=sedonaDataFolder.toString();
				// Hashtable.toString gives "{a=x, b=y}", stored as "a=x, b=y" for SedonaHome.
				properties.setProperty("SedonaHome", sh.substring(1,sh.length()-1));
				properties.setProperty("IpList", ipList.toString().substring(1,ipList.toString().length()-1).trim());
				properties.setProperty("ipLastInput", ipLastInput);
				properties.setProperty("dfLastInput", dataFolderLastInput);
				
				// Colors are stored through Color.toString, whose "{r, g, b}" part RGBFromString
				// reads back on the next start.
				properties.setProperty("normalHeadColor",UIConfiguration.normalHeadColor.toString());
				properties.setProperty("normalPropertyColor",UIConfiguration.normalPropertyColor.toString());
				properties.setProperty("normalComponentTextColor",UIConfiguration.normalComponentTextColor.toString());
				
				properties.setProperty("specialPropertyColor1",UIConfiguration.specialPropertyColor1.toString());
				properties.setProperty("specialHeadColor1",UIConfiguration.specialHeadColor1.toString());
				properties.setProperty("specialComponentTextColor1",UIConfiguration.specialComponentTextColor1.toString());
				properties.setProperty("specialComponentNames1",UIConfiguration.specialComponentNames1.toString().substring(1, UIConfiguration.specialComponentNames1.toString().length()-1));

				properties.setProperty("specialPropertyColor2",UIConfiguration.specialPropertyColor2.toString());
				properties.setProperty("specialHeadColor2",UIConfiguration.specialHeadColor2.toString());
				properties.setProperty("specialComponentTextColor2",UIConfiguration.specialComponentTextColor2.toString());
				properties.setProperty("specialComponentNames2",UIConfiguration.specialComponentNames2.toString().substring(1, UIConfiguration.specialComponentNames2.toString().length()-1));
				
				properties.setProperty("specialPropertyColor3",UIConfiguration.specialPropertyColor3.toString());
				properties.setProperty("specialHeadColor3",UIConfiguration.specialHeadColor3.toString());
				properties.setProperty("specialComponentTextColor3",UIConfiguration.specialComponentTextColor3.toString());
				properties.setProperty("specialComponentNames3",UIConfiguration.specialComponentNames3.toString().substring(1, UIConfiguration.specialComponentNames3.toString().length()-1));
				
				properties.setProperty("standardConnectionColor",UIConfiguration.standardConnectionColor.toString());
				properties.setProperty("highlightedConnectionColor",UIConfiguration.highlightedConnectionColor.toString());
				properties.setProperty("hidingComponentTypes",UIConfiguration.hidingComponentTypes.toString().substring(1, UIConfiguration.hidingComponentTypes.toString().length()-1));
				properties.setProperty("hidingKits",UIConfiguration.hidingKits.toString().substring(1, UIConfiguration.hidingKits.toString().length()-1));
				properties.setProperty("cantRenameFolders",UIConfiguration.cantRenameFolders.toString().substring(1, UIConfiguration.cantRenameFolders.toString().length()-1));
				properties.setProperty("splashName",UIConfiguration.splashName);
				properties.setProperty("specialTypePropertyColor",UIConfiguration.specialTypePropertyColor.toString());
				properties.setProperty("specialTypeHeadColor",UIConfiguration.specialTypeHeadColor.toString());
				properties.setProperty("specialTypeComponentTextColor",UIConfiguration.specialTypeComponentTextColor.toString());
				properties.setProperty("specialComponentTypes",UIConfiguration.specialComponentTypes.toString().substring(1, UIConfiguration.specialComponentTypes.toString().length()-1));
				
				// store overwrites the whole file; an IOException anywhere above is only printed,
				// so preferences from this session are then not saved.
				properties.store(outputStream, "author: Acme Devices");
				outputStream.close();
		}catch (IOException e) { 
			e.printStackTrace();  
		}
	}
	
	/**
	 * Appends ip only when it is not already present, then drops the oldest entry once the list
	 * grows past 20; adding a new address to a full list of 20 makes 21 and removes index 0,
	 * leaving 20. A repeated address keeps its old position.
	 */
	public void addToIpList(String ip){
		int i=0;
		// The loop leaves i equal to the list size only when no entry matched, which is the test
		// that follows.
		for(i=0;i<ipList.size();i++){
			if(((String)ipList.get(i)).equals(ip))
				break;
		}
		
		if(i==ipList.size()){
			ipList.add(ip);
			if(ipList.size()>20)
				ipList.remove(0);
		}
	}
	
	/**
	 * Returns true when closing may go on: no device is dirty, the user declined to save, or every
	 * dirty device saved. Returns false when the prompt is cancelled or on the first failed save,
	 * leaving later dirty devices unsaved.
	 */
	public boolean saveApp(){
		boolean save=false;
		for(int i=0;i<sedonaDeviceList.size();i++){
			if(((SedonaDeviceConnection)sedonaDeviceList.get(i)).isDirty()){
				save=true;
				break;
			}
		}
		
		// One prompt covers all dirty devices together rather than one prompt per device.
		if(save){
			SavePromptDialog savePromptDialog=new SavePromptDialog(AppMain.getApp().getShell());
			savePromptDialog.open();
			// 0 = cancel, 2 = save
			if(savePromptDialog.getRt()==0){
				return false;
			}else if(savePromptDialog.getRt()==2){
				for(int i=0;i<sedonaDeviceList.size();i++){
					SedonaDeviceConnection tmp=(SedonaDeviceConnection)sedonaDeviceList.get(i);
					if(tmp.isDirty()){
						SoxClient c=tmp.getC();
						SoxComponent root=tmp.getRoot();
						try{
							// Saving invokes the root component's save action over SOX; only after
							// it returns is the dirty flag cleared and the device tree refreshed.
							c.invoke(root,root.slot("save"),null);
							logger.info("App Saved!");
							tmp.setDirty(false);
							updateSedonaDevice(tmp);
						}catch(Exception e){
							e.printStackTrace();
							logger.error("App Saved Failed!");
							MessageDialog.openError(AppMain.getApp().getShell(),"Failed", "App Save Failed!!!");
							return false;
						}
					}
				}
				return true;
			}else{
				return true;
			}
			
		}else{
			return true;
		}
		
	}
	
	/**
	 * Sets a fixed size first and then maximizes, so the size applies when the shell is restored
	 * from maximized.
	 */
	protected void configureShell(Shell shell){
		super.configureShell(shell);
		shell.setText("Acme Devices Sedona Application Editor");
		shell.setImage(ImageDescriptor.createFromFile(AppMain.class, "icons/logo.jpg").createImage());
		shell.setSize(1440, 900);
		shell.setMaximized(true);
		// Display-wide MouseUp filter: when the button is released on an EditControl outside its
		// viewport area, a pending rubber-band selection, drag or line draw is ended by calling
		// mouseReleased(null), so the operation finishes even though the release fell outside the
		// drawing area.
		shell.getDisplay().addFilter(SWT.MouseUp, new Listener(){
			public void handleEvent(Event event) {
				if(ec!=null){
					// Bounds come from the viewport holding the editor's background figure; only
					// events from an EditControl go on to the checks below.
					int maxX=((Viewport)ec.getBack().getParent()).getBounds().width;
					int maxY=((Viewport)ec.getBack().getParent()).getBounds().height;
					if(!(event.widget instanceof EditControl))
						return;
					
					// Releases inside the viewport are left to the editor's own mouse handling.
					if(event.x>=0&&event.x<maxX&&event.y>=0&&event.y<maxY)
						return;
					
					if(ec.getDnd().isSelecting){
						ec.getDnd().mouseReleased(null);
					}
					
					if(ec.getDnd().isDragging){
						ec.getDnd().mouseReleased(null);
					}
					
					if(ec.getDnd().isDrawLine){
						ec.getDnd().mouseReleased(null);
					}
				}
			}
			
		});
	}
	

	protected Control createContents(Composite parent) {
		return createMainContents(parent);
	}
	
	/**
	 * Matches device tabs by their text, which addSedonaDevice sets to the host; a match is also
	 * selected, so a call both checks and brings that device to the front. A null host never
	 * matches.
	 */
	public boolean isSedonaDeviceExist(String hostName){
		if(hostName==null)
			return false;
		CTabItem[] items=deviceTabFolder.getItems();
		for(int i=0;i<items.length;i++){
			if(items[i].getText().equals(hostName)){
				deviceTabFolder.setSelection(items[i]);
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Builds the UI for a newly connected device synchronously on the display thread, then marks
	 * the current connection finished. Inside, the order is: per-device selection lists, the
	 * device tree tab with its close and dispose handlers, the shared kit tree, an editor tab for
	 * the root component with drop support, and finally the SOX subscriptions.
	 */
	public void addSedonaDevice(SoxComponent root,SoxClient sc,SedonaDeviceConnection sDc){
		// The root's children are read on the calling thread and later used only for the
		// subscriptions.
		SoxComponent[] idlist=root.children();
		final SoxClient c=sc;
		final SedonaDeviceConnection sDC=sDc;
		// syncExec blocks the calling thread until this runnable finishes, so the sdc.finished
		// assignment after it sees sdc already set to this device.
		getShell().getDisplay().syncExec(new Runnable(){
			public void run(){
				sdc=sDC;
				sedonaDeviceList.add(sDC);
				
				ArrayList cscl=new ArrayList();
				// Empty selection lists must exist before getCurrentSelectedComponentList is used
				// for this device, since that getter casts the map entry directly.
				sdcTocurrentSelectedComponentList.put(sDC,cscl);
				
				ArrayList cscfl=new ArrayList();
				sdcTocurrentSelectedComponentFigureList.put(sDC,cscfl);
				
				//design treeviewer
				Composite compo=new Composite(deviceTabFolder,SWT.NONE);
				compo.setLayout(new FillLayout());
			
				tree=new TreeViewer(compo);
				sdcToDevicetree.put(sDC,tree);
				tree.setContentProvider(new ComponentTreeContentProvider());
				tree.setLabelProvider(new ComponentTreeLabelProvider());
				List tmp=new ArrayList();
				tmp.add(sDC);
				tree.setInput(tmp);
				
				DeviceTreeListener dtl=new DeviceTreeListener();
				tree.addSelectionChangedListener(dtl);
				tree.addDoubleClickListener(dtl);
				
				//design item in deviceTabFolder 
				final CTabItem deviceItem=new CTabItem(deviceTabFolder,SWT.NONE);
				deviceItem.setText(sDC.getHost());
				deviceItem.setData(sDC);
				
				// A new close listener is added to the shared folder for every device. The first
				// listener that prompts stores true in event.data; the others see it and return,
				// so one close gives one prompt.
				deviceTabFolder.addCTabFolder2Listener(new CTabFolder2Adapter(){
					@Override
					public void close(CTabFolderEvent event) {
						CTabItem item=(CTabItem)event.item;
						if(event.data!=null)
							return;
						// The closing tab's connection is read from the item data, not from sDC,
						// because any of the accumulated listeners may receive the event for any
						// tab.
						SedonaDeviceConnection s=(SedonaDeviceConnection)item.getData();
						
						// Clean devices, and closes that happen during application exit, close
						// without asking.
						if(s.isDirty()&&!closeApp){
							boolean result = false;
							SavePromptDialog savePromptDialog=new SavePromptDialog(AppMain.getApp().getShell());
							savePromptDialog.open();
							event.data=true;
							if(savePromptDialog.getRt()==2){
								result=true;
							}
							// A result of 0 vetoes the close through event.doit; any other result
							// lets the tab close, after a save attempt when the result was 2.
							if(savePromptDialog.getRt()==0){
								event.doit=false;
								return;
							}
							
							if(result){
								SoxClient c=s.getC();
								SoxComponent root=s.getRoot();
								try{
									c.invoke(root,root.slot("save"),null);
									logger.info("App Saved!");
									s.setDirty(false);
									
									MessageDialog.openInformation(AppMain.getApp().getShell(),"Success", "App is Saved Successfully!");
								}catch(Exception e1){
									e1.printStackTrace();
									logger.error("App Saved Failed!");
									MessageDialog.openError(AppMain.getApp().getShell(),"Failed", "App Save Failed!!!");
								}
							}
														
						}	
						
					}
					
				});
				
				//set listener when associated tabitem is disposed
				deviceItem.addDisposeListener(new DisposeListener(){
					// Runs whenever the device tab is disposed, by its close button or by
					// removeSedonaDevice. It releases the connection, then shows the first
					// remaining device's kits, or an empty kit list when no device is left, and
					// finally points sdc at the selected device or null.
					public void widgetDisposed(DisposeEvent e) {
						System.out.println(" real close the device");
						
						removeSedonaDevice(sDC);	
						CTabItem[] items=deviceTabFolder.getItems();
						List kitList=new ArrayList();
						if(items!=null&&items.length>0){
							// During shutdown the first remaining item can already be disposed;
							// then only the property panes are refreshed and the kit tree is left
							// as it was.
							if(items[0].isDisposed()){
								updatePropertyList();
								return;
							}
							deviceTabFolder.setSelection(items[0]);
							SedonaDeviceConnection tmp=(SedonaDeviceConnection)items[0].getData();
							Kit[] kits=tmp.getSchema().kits;
							for(int i=0;i<kits.length;i++){
								// The sox, pstore and datetime kits are left out of the library
								// tree, here and in every other place that fills kitTree.
								if(kits[i].name.equals("sox")||kits[i].name.equals("pstore")||kits[i].name.equals("datetime"))
									continue;
								kitList.add(kits[i]);
							}
							updatePropertyList();
						}

						kitTree.setInput(kitList);
						updatePropertyList();
						sdc = deviceTabFolder.getSelection() == null ? null : (SedonaDeviceConnection) deviceTabFolder.getSelection().getData();
					}
				});
				deviceItem.setControl(compo);				
				tree.getTree().addMouseListener(new MouseAdapter(){
					public void mouseDown(MouseEvent e){
						initMenu(e);
					}
					private void initMenu(MouseEvent e){
						TreeItem[] items=((Tree)e.getSource()).getSelection();
						if(items!=null&&items.length>0){
							TreeItem item=((Tree)e.getSource()).getSelection()[0];
							if(item.getData() instanceof ComponentProxyModel){
								;
							}
						}
					}
				});
				
				deviceTabFolder.setSelection(deviceItem);
				
				
				// design kitTree
				if(kitTree==null){
					Composite kitCom=new Composite(libraryTabFolder,SWT.NONE);
					kitCom.setLayout(new FillLayout());
					kitTree=new TreeViewer(kitCom);
					kitTree.setContentProvider(new KitTreeContentProvider());
					kitTree.setLabelProvider(new KitTreeLabelProvider());
					kitsItem.setControl(kitCom);
					
					// Rows of the kit tree drag out as text holding the qualified type name of the
					// first selected element, which the editor drop targets pass to addComponent;
					// a drag starting with nothing selected is cancelled.
					DragSource dragSource=new DragSource(kitTree.getTree(), DND.DROP_COPY);
					dragSource.setTransfer(new Transfer[]{TextTransfer.getInstance()});
					dragSource.addDragListener(new DragSourceListener(){

						public void dragStart(DragSourceEvent event) {
							if(kitTree.getTree().getSelectionCount()==0){
								event.doit=false;
							}
						}

						public void dragSetData(DragSourceEvent event) {
							if(TextTransfer.getInstance().isSupportedType(event.dataType)){
								IStructuredSelection selection=(IStructuredSelection)kitTree.getSelection();
								event.data=((Type)selection.getFirstElement()).qname;
							}
						}

						public void dragFinished(DragSourceEvent event) {

						}
						
					});		
				}	
					// The library now shows this device's kits, replacing what the previously
					// added device showed.
					List kitList=new ArrayList();
					Kit[] kits=sDC.getSchema().kits;
					for(int i=0;i<kits.length;i++){
						if(kits[i].name.equals("sox")||kits[i].name.equals("pstore")||kits[i].name.equals("datetime"))
							continue;
						kitList.add(kits[i]);
					}
					kitTree.setInput(kitList);
					
					libraryTabFolder.setSelection(kitsItem);
			
				
				// design editor tab items
				
				final CTabItem item=new CTabItem(editorTabFolder,SWT.NONE);

				// The tab label is the root name plus the deviceName property in parentheses, e.g.
				// "app(Boiler1)"; if reading deviceName fails, rootDeviceName stays empty and the
				// label is just the root name.
				String rootDeviceName="";
				try{
					rootDeviceName=(sDC.getC().readProp((SoxComponent)(sDC.getRootProxy()).getContent(), (sDC.getRootProxy()).getContent().slot("deviceName"))).toString();
				}catch(Exception e){
					e.printStackTrace();
				}
				if(!rootDeviceName.equals(""))
					item.setText(sDC.getRootProxy().getName()+"("+rootDeviceName+")");
				else
					item.setText(sDC.getRootProxy().getName());
				
				System.out.println("AddSedonaDeice: EditControl");
				// The root sheet's EditControl is keyed by the root component id and appended to
				// the device's editor list, which is created here on first use, so fan-out methods
				// such as updateComponent reach it.
				ec=new EditControl(editorTabFolder,SWT.NONE,sDC,item,sDC.getRootProxy().getContent().id());
				ArrayList eclist=(ArrayList)sdcToEcList.get(sDC);
				if(eclist==null){
					eclist=new ArrayList();
				}
				eclist.add(ec);
				item.setData(sDC);
				sdcToEcList.put(sDC, eclist);
				
				//add componentModel to editor
				addComponentModelToEditor(sDC.getRootProxy(),ec);
				
				item.setControl(ec);
				editorTabFolder.setSelection(item);
				
				// Accepts text drops as copies: DROP_DEFAULT becomes DROP_COPY on enter and
				// whenever the operation changes, and a dropped type name is added under the root
				// component at the drop point.
				DropTarget dropTarget=new DropTarget(ec,DND.DROP_COPY|DND.DROP_DEFAULT);
				dropTarget.setTransfer(new Transfer[]{TextTransfer.getInstance()});
				dropTarget.addDropListener(new DropTargetListener(){
					public void dragEnter(DropTargetEvent event){
						if(event.detail==DND.DROP_DEFAULT)
							event.detail=DND.DROP_COPY;
					}
					public void dragLeave(DropTargetEvent event){
						
					}
					public void dragOperationChanged(DropTargetEvent event){
						if(event.detail==DND.DROP_DEFAULT)
							event.detail=DND.DROP_COPY;
					}
					public void dragOver(DropTargetEvent event){
						event.feedback=DND.FEEDBACK_EXPAND|DND.FEEDBACK_SELECT;
					}
					public void drop(DropTargetEvent event){
						Object object=event.data;
						// event.x and event.y are display coordinates; toControl converts them
						// relative to whatever EditControl the ec field holds when the drop
						// happens.
						Point pos=ec.toControl(event.x,event.y);
						if(object instanceof String){
							sDC.addComponent((String)object,(SoxComponent)sDC.getRootProxy().getContent(),pos.x,pos.y);
						}
					}
					public void dropAccept(DropTargetEvent event){
						
					}
				});	
				
				// Subscribes the root, then all its direct children asynchronously, then walks the
				// children to the first one that is either a sys::UserService, whose children are
				// subscribed, or is named service, whose children and the children of its first
				// UserService child are subscribed. The walk stops at whichever comes first; any
				// failure only prints a stack trace.
				try{
					c.subscribe(root,15);

					c.subscribeAsync(idlist,15);
					for(int i=0;i<idlist.length;i++){
						if(idlist[i].type.qname.equals("sys::UserService")){
							SoxComponent[] childs = idlist[i].children();
							c.subscribeAsync(childs,15);
							break;
						}else if(idlist[i].name().equals("service")){
							SoxComponent[] childs = idlist[i].children();
							c.subscribeAsync(childs,15);
							for(int j = 0 ; j<childs.length;j++){
								if(childs[j].type.qname.equals("sys::UserService")){
									SoxComponent[] users = childs[j].children();
									c.subscribeAsync(users, 15);
									break;
								}
							}
							break;
						}
					}
				
					System.out.println("subscribe "+idlist.length+" components");
					
				}catch(Exception e1){
					e1.printStackTrace();
				}						
					
			}
		});
		
		// Runs after syncExec has returned, so sdc is the device just added.
		sdc.finished = true;	
	}
	
	/**
	 * Same construction as addSedonaDevice with two differences: the caller supplies the exact
	 * components to subscribe, each subscribed synchronously in list order, and the save question
	 * comes from the tab's dispose handler instead of a folder close listener.
	 */
	public void addSedonaDevice2(final List<SoxComponent> idList, SoxClient sc,SedonaDeviceConnection sDc){
		List<SoxComponent> idlist=idList;
		final SoxClient c=sc;
		final SedonaDeviceConnection sDC=sDc;
		getShell().getDisplay().syncExec(new Runnable(){
			public void run(){
				sdc=sDC;
				sedonaDeviceList.add(sDC);
				
				ArrayList cscl=new ArrayList();
				sdcTocurrentSelectedComponentList.put(sDC,cscl);
				
				ArrayList cscfl=new ArrayList();
				sdcTocurrentSelectedComponentFigureList.put(sDC,cscfl);
				
				//design treeviewer
				Composite compo=new Composite(deviceTabFolder,SWT.NONE);
				compo.setLayout(new FillLayout());
			
				tree=new TreeViewer(compo);
				sdcToDevicetree.put(sDC,tree);
				tree.setContentProvider(new ComponentTreeContentProvider());
				tree.setLabelProvider(new ComponentTreeLabelProvider());
				List tmp=new ArrayList();
				tmp.add(sDC);
				tree.setInput(tmp);
				
				DeviceTreeListener dtl=new DeviceTreeListener();
				tree.addSelectionChangedListener(dtl);
				tree.addDoubleClickListener(dtl);
				
				//design item in deviceTabFolder 
				final CTabItem deviceItem=new CTabItem(deviceTabFolder,SWT.NONE);
				deviceItem.setText(sDC.getHost());
				deviceItem.setData(sDC);
				
				//set listener when associated tabitem is disposed
				deviceItem.addDisposeListener(new DisposeListener(){
					// By the time this dispose handler runs the tab is already being destroyed, so
					// the yes/no answer can only save or skip saving, never keep the device open.
					public void widgetDisposed(DisposeEvent e) {
						
						if(sDC.isDirty()&&!closeApp){
							boolean result = MessageDialog.openQuestion(AppMain.getApp().getShell(),
									"Save App", 
									"Would you like to save your changes?");
							if(result){
								SoxClient c=sDC.getC();
								SoxComponent root=sDC.getRoot();
								try{
									c.invoke(root,root.slot("save"),null);
									logger.info("App Saved!");
									MessageDialog.openInformation(AppMain.getApp().getShell(),"Success", "App is Saved Successfully!");
								}catch(Exception e1){
									e1.printStackTrace();
									logger.error("App Saved Failed!");
									MessageDialog.openError(AppMain.getApp().getShell(),"Failed", "App Save Failed!!!");
								}
							}
							
						}
						// Cleanup and kit refresh follow the same steps as the dispose handler in
						// addSedonaDevice.
						removeSedonaDevice(sDC);	
						CTabItem[] items=deviceTabFolder.getItems();
						List kitList=new ArrayList();
						if(items!=null&&items.length>0){
							if(items[0].isDisposed()){
								updatePropertyList();
								return;
							}
							deviceTabFolder.setSelection(items[0]);
							SedonaDeviceConnection tmp=(SedonaDeviceConnection)items[0].getData();
							Kit[] kits=tmp.getSchema().kits;
							for(int i=0;i<kits.length;i++){
								if(kits[i].name.equals("sox")||kits[i].name.equals("pstore")||kits[i].name.equals("datetime"))
									continue;
								kitList.add(kits[i]);
							}
							updatePropertyList();
						}

						kitTree.setInput(kitList);
						updatePropertyList();
						sdc = deviceTabFolder.getSelection() == null ? null : (SedonaDeviceConnection) deviceTabFolder.getSelection().getData();
					}
				});
				deviceItem.setControl(compo);				
				tree.getTree().addMouseListener(new MouseAdapter(){
					public void mouseDown(MouseEvent e){
						initMenu(e);
					}
					private void initMenu(MouseEvent e){
						TreeItem[] items=((Tree)e.getSource()).getSelection();
						if(items!=null&&items.length>0){
							TreeItem item=((Tree)e.getSource()).getSelection()[0];
							if(item.getData() instanceof ComponentProxyModel){
								;
							}
						}
					}
				});
				
				deviceTabFolder.setSelection(deviceItem);
				
				
				// design kitTree
				if(kitTree==null){
					Composite kitCom=new Composite(libraryTabFolder,SWT.NONE);
					kitCom.setLayout(new FillLayout());
					kitTree=new TreeViewer(kitCom);
					kitTree.setContentProvider(new KitTreeContentProvider());
					kitTree.setLabelProvider(new KitTreeLabelProvider());
					kitsItem.setControl(kitCom);
					
					DragSource dragSource=new DragSource(kitTree.getTree(), DND.DROP_COPY);
					dragSource.setTransfer(new Transfer[]{TextTransfer.getInstance()});
					dragSource.addDragListener(new DragSourceListener(){

						public void dragStart(DragSourceEvent event) {
							if(kitTree.getTree().getSelectionCount()==0){
								event.doit=false;
							}
						}

						public void dragSetData(DragSourceEvent event) {
							if(TextTransfer.getInstance().isSupportedType(event.dataType)){
								IStructuredSelection selection=(IStructuredSelection)kitTree.getSelection();
								event.data=((Type)selection.getFirstElement()).qname;
							}
						}

						public void dragFinished(DragSourceEvent event) {

						}
						
					});		
				}	
					List kitList=new ArrayList();
					Kit[] kits=sDC.getSchema().kits;
					for(int i=0;i<kits.length;i++){
						if(kits[i].name.equals("sox")||kits[i].name.equals("pstore")||kits[i].name.equals("datetime"))
							continue;
						kitList.add(kits[i]);
					}
					kitTree.setInput(kitList);
					
					libraryTabFolder.setSelection(kitsItem);
			
				
				// design editor tab items
				
				final CTabItem item=new CTabItem(editorTabFolder,SWT.NONE);

				String rootDeviceName="";
				try{
					rootDeviceName=(sDC.getC().readProp((SoxComponent)(sDC.getRootProxy()).getContent(), (sDC.getRootProxy()).getContent().slot("deviceName"))).toString();
				}catch(Exception e){
					e.printStackTrace();
				}
				if(!rootDeviceName.equals(""))
					item.setText(sDC.getRootProxy().getName()+"("+rootDeviceName+")");
				else
					item.setText(sDC.getRootProxy().getName());
				
				System.out.println("AddSedonaDeice: EditControl");
				// Registers the root sheet in the device's editor list, created on first use,
				// exactly as addSedonaDevice does.
				ec=new EditControl(editorTabFolder,SWT.NONE,sDC,item,sDC.getRootProxy().getContent().id());
				ArrayList eclist=(ArrayList)sdcToEcList.get(sDC);
				if(eclist==null){
					eclist=new ArrayList();
				}
				eclist.add(ec);
				item.setData(sDC);
				sdcToEcList.put(sDC, eclist);
				
				//add all components to editor
				addComponentModelToEditor(sDC.getRootProxy(),ec);

				item.setControl(ec);
				editorTabFolder.setSelection(item);
				
				DropTarget dropTarget=new DropTarget(ec,DND.DROP_COPY|DND.DROP_DEFAULT);
				dropTarget.setTransfer(new Transfer[]{TextTransfer.getInstance()});
				dropTarget.addDropListener(new DropTargetListener(){
					public void dragEnter(DropTargetEvent event){
						if(event.detail==DND.DROP_DEFAULT)
							event.detail=DND.DROP_COPY;
					}
					public void dragLeave(DropTargetEvent event){
						
					}
					public void dragOperationChanged(DropTargetEvent event){
						if(event.detail==DND.DROP_DEFAULT)
							event.detail=DND.DROP_COPY;
					}
					public void dragOver(DropTargetEvent event){
						event.feedback=DND.FEEDBACK_EXPAND|DND.FEEDBACK_SELECT;
					}
					public void drop(DropTargetEvent event){
						Object object=event.data;
						Point pos=ec.toControl(event.x,event.y);
						if(object instanceof String){
							sDC.addComponent((String)object,(SoxComponent)sDC.getRootProxy().getContent(),pos.x,pos.y);
						}
					}
					public void dropAccept(DropTargetEvent event){
						
					}
				});	
											
				try{
					int i;

					// A subscribe that throws ends the loop, so the components after it are not
					// subscribed and the count is not printed.
					for(i=0;i<idlist.size();i++){
						SoxComponent tmpSox = idlist.get(i);
							c.subscribe(tmpSox,15);
					}
				
					System.out.println("subscribe "+i+" components");
					
				}catch(Exception e1){
					e1.printStackTrace();
				}						
					
			}
		});
		
		sdc.finished = true;	
	}
	
	/**
	 * Releases a device: stops listening to and closes its SOX client, empties its undo and redo
	 * history, drops it from every per-device map, disposes all its editor tabs, and finally
	 * disposes the first device tab whose data is this connection.
	 */
	public void removeSedonaDevice(SedonaDeviceConnection S){
		S.getC().removeListener(S);
		S.getC().close();
		S.getUndoStack().clear();
		S.getRedoStack().clear();
		sedonaDeviceList.remove(S);
		sdcToDevicetree.remove(S);
		
		ArrayList eclist=(ArrayList)sdcToEcList.get(S);
		if(eclist!=null){
			// Editor tabs are reached through each EditControl's own item, so tabs opened by
			// addTabItemInEditor are disposed too.
			for(int i=0;i<eclist.size();i++)
				((EditControl)eclist.get(i)).getItem().dispose();
		}
		sdcToEcList.remove(S);
		sdcTocurrentSelectedComponentList.remove(S);
		sdcTocurrentSelectedComponentFigureList.remove(S);
		
		CTabItem[] items=deviceTabFolder.getItems();
		try{
			for(int i=0;i<items.length;i++){
				if(items[i].getData()==S){
					// Disposing the device tab fires its dispose handler; the loop stops after the
					// first matching tab.
					items[i].dispose();
					break;
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Fixed editor menu of clipboard and link actions; updateContextMenuForEditor later replaces
	 * it according to the selection.
	 */
	public Menu createContexMenuForEditControl(EditControl editControl){
		MenuManager mm=new MenuManager();
		
		mm.add(copyAction);
		mm.add(deleteAction);
		mm.add(pasteAction);
		mm.add(new Separator());
		mm.add(linkMarkAction);
		mm.add(linkFromAction);
		mm.add(linkToAction);
		mm.add(linkComeAction);
		
		return mm.createContextMenu(editControl);
	}
	
	/**
	 * Builds a menu with Add Folder and an Add Object cascade holding one submenu per kit and one
	 * item per type. Each kit submenu carries the clicked tree item's data, which the shared
	 * listener reads back as the ComponentProxyModel to add under, placing the new component at
	 * 0,0.
	 */
	public Menu createContextMenuForDeviceTree(TreeItem item,SedonaDeviceConnection sDC){
		
		Menu contextMenu=new Menu(tree.getControl());
		
		MenuItem addFolder=new MenuItem(contextMenu,SWT.PUSH);
		addFolder.setText("Add Folder");
		addFolder.setData(item.getData());
		
		MenuItem addObject=new MenuItem(contextMenu,SWT.CASCADE);
		addObject.setText("Add Object");
		
		Menu objectMenu=new Menu(addObject);
		addObject.setMenu(objectMenu);
		
		Kit[] kits=sDC.getSchema().kits;
		SelectionListener menuListener=new SelectionListener(){
			public void widgetSelected(SelectionEvent e){
				Type type=(Type)((MenuItem)e.getSource()).getData();
				// The type comes from the clicked item's data and the parent model from its parent
				// menu's data, which is set on each kitMenu below.
				ComponentProxyModel cpm=(ComponentProxyModel)(((MenuItem)e.getSource()).getParent()).getData();
				cpm.getSdc().addComponent(type.qname, (SoxComponent)cpm.getContent(),0,0);
			}
			public void widgetDefaultSelected(SelectionEvent e){
				
			}
		};
		for(int i=0;i<kits.length;i++){
			MenuItem kit=new MenuItem(objectMenu,SWT.CASCADE);
			kit.setText(kits[i].name);
			Menu kitMenu=new Menu(kit);
			kitMenu.setData(item.getData());
			kit.setMenu(kitMenu);
			
			Type[] types=kits[i].types;
			for(int j=0;j<types.length;j++){
				MenuItem type=new MenuItem(kitMenu,SWT.PUSH);
				type.setText(types[j].name);
				type.setData(types[j]);
				type.addSelectionListener(menuListener);
				// A niagaraIcon facet longer than 9 characters has its first 9 characters dropped
				// and the rest is loaded as a resource relative to AppMain's class; otherwise the
				// default component_type icon is used.
				String imgPath = types[j].manifest.facets.gets("niagaraIcon");
				Image image;

				if(imgPath != null && imgPath.length()>9){
					
					imgPath = imgPath.substring(9);
					// The remaining path is split on '/' and joined back with '/', so for example
					// "a/b/c.png" comes out as "a/b/c.png".
					String[] split = imgPath.split("/");
					String path = "";
					for(int k=0;k<split.length-1;k++){
						path += split[k] + "/";
					}
					path += split[split.length-1];
					image = SWTResourceManager.getImage(AppMain.class,path);
				}else{
					image = SWTResourceManager.getImage(AppMain.class, "icons/component_type.png");
					
				}
				int img_width = 0, img_height=0;
				
				img_width = image.getBounds().width;
				img_height = image.getBounds().height;
				System.out.println("img_width = "+img_width + "img_height = "+img_height);
				// Each menu item gets its own new 16 by 16 image scaled from the loaded one.
				ImageData tmp=image.getImageData().scaledTo(16,16);
				type.setImage(new Image(AppMain.getApp().getShell().getDisplay(),tmp));
			}
		}
		return contextMenu;
		
	}
	
	/**
	 * Sets undo, redo and paste enablement from the undo and redo stacks of the sdc field and from
	 * the shared clipboard. It reads sdc rather than its argument, so callers assign sdc first, as
	 * the tab selection handlers do.
	 */
	public void switchSedonaDevice(SedonaDeviceConnection s){
		
		if(sdc.getUndoStack().size()>0)
			undoAction.setEnabled(true);
		else
			undoAction.setEnabled(false);
		if(sdc.getRedoStack().size()>0)
			redoAction.setEnabled(true);
		else
			redoAction.setEnabled(false);
		if(CopyList.size()>0){
			pasteAction.setEnabled(true);
		}else{
			pasteAction.setEnabled(false);
		}
	}
	
	
	/**
	 * Relabels the first editor tab of the current device whose sheet is rooted at id, keeping the
	 * "name(deviceName)" form used when tabs are created.
	 */
	public void changeTabItemNameInEditor(int id,String name){
		CTabItem[] items=editorTabFolder.getItems();
		for(int i=0;i<items.length;i++){
			if(items[i].getData()==sdc){
				Object edit=items[i].getControl();
				if(edit instanceof EditControl&&((EditControl)edit).getRootId()==id){
					try{
						// An empty deviceName gives just the name; an exception while reading it,
						// for example a root without that slot, also falls back to the plain name.
						if(!sdc.getRoot().getStr("deviceName").equals(""))
							items[i].setText(name+"("+ sdc.getRoot().getStr("deviceName")+")");
						else
							items[i].setText(name);
					}catch(Exception e){
						items[i].setText(name);
					}
					break;
				}
			}
		}
	}
	
	/**
	 * Relabels every editor tab of the current device from its root component's current name,
	 * using the same label rule as changeTabItemNameInEditor.
	 */
	public void updateTabItemNameInEditor(){
		CTabItem[] items=editorTabFolder.getItems();
		for(int i=0;i<items.length;i++){
			if(items[i].getData()==sdc){
				Object edit=items[i].getControl();
				if(edit instanceof EditControl){
					int rootid=((EditControl)edit).getRootId();
					String name=sdc.getComponentFromId(rootid).name();
					try{
						if(!sdc.getRoot().getStr("deviceName").equals(""))
							items[i].setText(name+"("+ sdc.getRoot().getStr("deviceName")+")");
						else
							items[i].setText(name);
					}catch(Exception e){
						items[i].setText(name);
					}
				}
			}
		}
	}
	
	/**
	 * Disposes the first editor tab of the current device rooted at id; does nothing when there is
	 * none.
	 */
	public void removeTabItemFromEditor(int id){
		CTabItem[] items=editorTabFolder.getItems();
		for(int i=0;i<items.length;i++){
			if(items[i].getData()==sdc){
				Object edit=items[i].getControl();
				if(edit instanceof EditControl&&((EditControl)edit).getRootId()==id){
					items[i].dispose();
					return;
				}
			}
		}
	}
	
	/**
	 * Opens or reuses an editor sheet showing the children of cpm. If the current device already
	 * has a sheet rooted at this component, that tab is selected, ec points to it and null is
	 * returned; otherwise a new tab is built and returned. Returns null for a null model.
	 */
	public CTabItem addTabItemInEditor(final ComponentProxyModel cpm){
		final ComponentProxyModel com=cpm;
		
		if(com==null)
			return null;
		if((com instanceof ComponentProxyModel)==false)
			return null;
			
		// The children are subscribed before the check for an existing sheet, so reopening an open
		// sheet subscribes them again.
		final SoxClient c = AppMain.getApp().getSdc().getC();
		
		SoxComponent[] idlist = ((SoxComponent)cpm.getContent()).children();
		try{				
			c.subscribeAsync(idlist,15);
			System.out.println("subscribe "+idlist.length+" components");
		}catch(Exception e1){
			e1.printStackTrace();
		}	
		final int time_interval = 1000;
		int i;
		
		CTabItem[] items = editorTabFolder.getItems();
		System.out.printf("TabItem = %d\n",items.length);
		for(i=0;i<items.length;i++){
			// Only tabs of the current device are compared; the sheet must also be rooted at this
			// component's id.
			if(items[i].getData()==sdc){
					Object edit=items[i].getControl();
					if(edit instanceof EditControl&&((EditControl)edit).getRootId()==com.getContent().id()){
						editorTabFolder.setSelection(items[i]);
						ec=(EditControl)edit;
						return null;
					}
			}
		}	
		
		CTabItem item=new CTabItem(editorTabFolder,SWT.NONE);
		try{
			if(!cpm.getSdc().getRoot().getStr("deviceName").equals(""))
				item.setText(com.getContent().name()+"("+ cpm.getSdc().getRoot().getStr("deviceName")+")");	
			else
				item.setText(com.getContent().name());
		}catch(Exception e){
			item.setText(com.getContent().name());
		}
		// When the tab is disposed, each child that does not inherit from sys::Folder is
		// unsubscribed; an exception stops the loop and only prints a stack trace.
		item.addDisposeListener(new DisposeListener(){
			public void widgetDisposed(DisposeEvent e) {
				try{				
					SoxClient c = cpm.getSdc().getC();
					SoxComponent[] idlist = ((SoxComponent)cpm.getContent()).children();
					if(idlist != null){
						for(int i=0;i<idlist.length;i++){
							if(!isInheritFrom(idlist[i].type,"sys::Folder"))
								c.unsubscribe(idlist[i],15);}
					}
					System.out.println("unsubscribe "+idlist.length+" components");
				}catch(Exception e1){
					e1.printStackTrace();
				}	
			}
			
		});

		updateCnt=0;
		System.out.println("addTabItemInEditor: editControl");
		ec=new EditControl(editorTabFolder,SWT.NONE,com.getSdc(),item,com.getContent().id());
		// Relies on the device's editor list created by addSedonaDevice or addSedonaDevice2; the
		// new sheet is appended so fan-out updates reach it as well.
		ArrayList eclist=(ArrayList)sdcToEcList.get(com.getSdc());
		eclist.add(ec);
		item.setData(com.getSdc());
		editorTabFolder.setSelection(item);
		
		// The processing dialog is built once and reused; its maximum is the child count, and the
		// call below advances it one step per child.
		if(processingDialog==null){
			processingDialog=new ProcessingDialog(AppMain.getApp().getShell());
		}
		processingDialog.setMaxProgress(com.getChildren().size());
				
		// Figures are created before addLinksToEditor at the end, because link drawing looks up
		// component figures and their slot anchors.
		addComponentModelToEditorWithoutParent(com,ec,processingDialog);
		
		
		// Sets the wait cursor and opens the progress dialog on the display thread; its close was
		// queued earlier with asyncExec by addComponentModelToEditorWithoutParent.
		getApp().getShell().getDisplay().syncExec( new Runnable(){
			public void run(){
				AppMain.getApp().getShell().setCursor(Display.getDefault().getSystemCursor(SWT.CURSOR_WAIT));
				processingDialog.open();
			}
		});
		
		// Initial menu for the new sheet; updateContextMenuForEditor replaces it whenever the
		// property list is refreshed.
		ec.setMenu(createContexMenuForEditControl(ec));
		
		item.setControl(ec);
				
		// Drops on this sheet add the dropped type under cpm's component, not under the device
		// root as on the root sheet.
		DropTarget dropTarget=new DropTarget(ec,DND.DROP_COPY|DND.DROP_DEFAULT);
		dropTarget.setTransfer(new Transfer[]{TextTransfer.getInstance()});
		dropTarget.addDropListener(new DropTargetListener(){
			public void dragEnter(DropTargetEvent event){
				if(event.detail==DND.DROP_DEFAULT)
					event.detail=DND.DROP_COPY;
			}
			public void dragLeave(DropTargetEvent event){
				
			}
			public void dragOperationChanged(DropTargetEvent event){
				if(event.detail==DND.DROP_DEFAULT)
					event.detail=DND.DROP_COPY;
			}
			public void dragOver(DropTargetEvent event){
				event.feedback=DND.FEEDBACK_EXPAND|DND.FEEDBACK_SELECT;
			}
			public void drop(DropTargetEvent event){
				Object object=event.data;
				Point pos=ec.toControl(event.x,event.y);
				if(object instanceof String){
					com.getSdc().addComponent((String)object,(SoxComponent)com.getContent(),pos.x,pos.y);
				}
			}
			public void dropAccept(DropTargetEvent event){
				
			}
		});
		
		addLinksToEditor((SoxComponent)com.getContent(),ec);
		
		return item;	
	}
	
	/**
	 * Reloads the device tree on the display thread while keeping its expanded paths, since
	 * resetting the input alone would collapse the tree. Does nothing when the device has no tree.
	 */
	public void updateSedonaDevice(final SedonaDeviceConnection sDc){
		final SedonaDeviceConnection  sDC=sDc;
		getShell().getDisplay().asyncExec(new Runnable(){
			public void run(){
				TreeViewer tree=(TreeViewer)sdcToDevicetree.get(sDC);
				if(tree==null)
					return;
				TreePath[] currentTreePath=tree.getExpandedTreePaths();
				List tmp=new ArrayList();
				tmp.add(sDC);
				tree.setInput(tmp);
				tree.setExpandedTreePaths(currentTreePath);
			}
		});
	}

	/**
	 * Removes the figure with this id from every sheet of the device; the device is expected to
	 * have an editor list.
	 */
	public void removeComponentFromEditor(int id,SedonaDeviceConnection sDC){
		ArrayList eclist=(ArrayList)sdcToEcList.get(sDC);
		for(int i=0;i<eclist.size();i++)
			((EditControl)eclist.get(i)).removeComponentFigure(id);
	}
	
	/**
	 * Draws the links of the component itself and then of each direct child; grandchildren are not
	 * visited.
	 */
	public void addLinksToEditor(SoxComponent component,EditControl ec){
		_addLinkToEditor(component,ec);
				
		SoxComponent[] child=component.children();
		if(child==null)
			return;
		for(int i=0;i<child.length;i++){
			_addLinkToEditor(child[i],ec);
		}

		System.out.println("addLinksToEditor: "+child.length);
	}
	
	/**
	 * Queues link drawing for one component on every sheet of the device through asyncExec, so it
	 * may be called off the display thread; does nothing for a device without sheets.
	 */
	public void addLinkToEditor(SoxComponent component,SedonaDeviceConnection sdc){
		final SoxComponent componentCopy=component;
		final ArrayList eclist=(ArrayList)sdcToEcList.get(sdc);
		if(eclist==null)
			return;
		getShell().getDisplay().asyncExec(new Runnable(){
			public void run(){
				for(int i=0;i<eclist.size();i++){
					_addLinkToEditor(componentCopy,(EditControl)eclist.get(i));
				}
			}
		});
	}
	
	/**
	 * Draws the links of one component on one sheet. Links to a hidden type or kit are skipped.
	 * When only one end has a figure here, a stub is drawn at this component's slot; when both
	 * ends are present, a path is drawn once, from the source side. Finally figures for links the
	 * component no longer has are removed.
	 */
	private void _addLinkToEditor(SoxComponent component,EditControl ec ){
		if(ec==null)
			return;
		ComponentFigure comFigureFrom=(ComponentFigure)ec.getComponentFigure(component.id());
		if(comFigureFrom==null)
			return;

		Link[] links=component.links();
		List childFrom=comFigureFrom.getChildren();
		for(int i=0;i<links.length;i++){
			ComponentFigure from=(ComponentFigure)ec.getComponentFigure(links[i].fromCompId);
			ComponentFigure to=(ComponentFigure)ec.getComponentFigure(links[i].toCompId);
			if(!canBeDisplayed(ec.getOwnSdc().getComponentFromId(links[i].fromCompId))
					||!canBeDisplayed(ec.getOwnSdc().getComponentFromId(links[i].toCompId)))
				continue;
			
			// One end is not on this sheet: if this component is the source, a from-stub is drawn
			// at its source slot; otherwise a to-stub is drawn at its target slot.
			if(from==null||to==null){
				if(component.id()==links[i].fromCompId){
					FixedAnchor fromAnchor=null;
					for(int j=0;j<childFrom.size();j++){
						if(childFrom.get(j) instanceof PropertyFigure){
							if(((PropertyFigure)childFrom.get(j)).getId()==links[i].fromSlotId){
								fromAnchor=((PropertyFigure)childFrom.get(j)).inAnchor;
								break;
							}
						}
					}
					if(fromAnchor!=null){
						LinkFromFigure linkFromFigure=new LinkFromFigure(ec, links[i]);
						linkFromFigure.setFromAnchor(fromAnchor);
						// The stub is a 40 by 40 box starting at the anchor and centred on it
						// vertically; an anchor at 100,60 gives a box from 100,40 to 140,80.
						linkFromFigure.setBounds(new Rectangle(fromAnchor.getLocation(null).x,fromAnchor.getLocation(null).y-20,40,40));
						ec.addLinkFromFigure(linkFromFigure);
					}
				}else{
					FixedAnchor toAnchor=null;
					for(int j=0;j<childFrom.size();j++){
						if(childFrom.get(j) instanceof PropertyFigure){
							if(((PropertyFigure)childFrom.get(j)).getId()==links[i].toSlotId){
								toAnchor=((PropertyFigure)childFrom.get(j)).outAnchor;
								break;
							}
						}
					}
					if(toAnchor!=null){
						LinkToFigure linkToFigure=new LinkToFigure(ec, links[i]);
						linkToFigure.setToAnchor(toAnchor);
						// The to-stub box lies left of the anchor: an anchor at 100,60 gives a box
						// from 60,40 to 100,80.
						linkToFigure.setBounds(new Rectangle(toAnchor.getLocation(null).x-40,toAnchor.getLocation(null).y-20,40,40));
						ec.addLinkToFigure(linkToFigure);
					}
				}
				continue;
			}

			// A full path is added only while processing the source component and only once;
			// processing the target adds nothing, so each link is drawn exactly when its source is
			// processed.
			if(!isExistInEditor(links[i],ec)){
				if(links[i].fromCompId==component.id()){
					
					ComponentFigure comFigureTo=(ComponentFigure)ec.getComponentFigure(links[i].toCompId);
					if(comFigureTo==null)
						continue;
					List childTo=comFigureTo.getChildren();
					if(childTo==null)
						continue;
					
					FixedAnchor inAnchor=null;
					FixedAnchor outAnchor=null;
					for(int j=0;j<childFrom.size();j++){
						if(childFrom.get(j) instanceof PropertyFigure){
							if(((PropertyFigure)childFrom.get(j)).getId()==links[i].fromSlotId){
								inAnchor=((PropertyFigure)childFrom.get(j)).inAnchor;
								break;
							}
						}
					}
					
					for(int j=0;j<childTo.size();j++){
						if(childTo.get(j) instanceof PropertyFigure){
							if(((PropertyFigure)childTo.get(j)).getId()==links[i].toSlotId){
								outAnchor=((PropertyFigure)childTo.get(j)).outAnchor;
								break;
							}
						}
					}
					
					// The path runs from the source slot's inAnchor to the target slot's
					// outAnchor; either anchor stays null when no property figure matches the slot
					// id.
					PathFigure path=new PathFigure(ec,links[i].fromCompId,links[i].fromSlotId,links[i].toCompId,links[i].toSlotId);
					path.setSourceAnchor(inAnchor);
					path.setTargetAnchor(outAnchor);
					ec.addPathFigure(path);
				}
			}
		}
		deleteNonExitLinkFromEditor(links,ec,component.id());
	}
	
	/**
	 * Matches a path figure on all four ids: source component and slot, target component and slot.
	 */
	private boolean isExistInEditor(Link link,EditControl ec){
		List pathlist=ec.getPathList();
		for(int i=0;i<pathlist.size();i++){
			PathFigure pf=(PathFigure)pathlist.get(i);
			if(pf.getFromComId()==link.fromCompId&&pf.getFromSlotId()==link.fromSlotId&&pf.getToComId()==link.toCompId&&pf.getToSlotId()==link.toSlotId){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Removes figures whose link no longer exists. Each pass collects candidates first and removes
	 * them through the EditControl afterwards, so the lists are not changed while being walked.
	 * For example, if component 5 now has only the link 5:2 to 7:3, a path from 5:2 to 8:1 is
	 * removed.
	 */
	private void deleteNonExitLinkFromEditor(Link[] links,EditControl ec,int fromid){
		List pathlist=ec.getPathList();
		List linkFromlist=ec.getLinkFromList();
		List linkTolist=ec.getLinkToList();
		List toBeRemoved=new ArrayList();
		for(int i=0;i<pathlist.size();i++){
			PathFigure pf=(PathFigure)pathlist.get(i);
			if(pf.getFromComId()==fromid){
				boolean found=false;
				for(int j=0;j<links.length;j++){
					if(pf.getFromComId()==links[j].fromCompId&&pf.getFromSlotId()==links[j].fromSlotId&&pf.getToComId()==links[j].toCompId&&pf.getToSlotId()==links[j].toSlotId){
						found=true;
						break;
					}
				}
				if(!found){
					toBeRemoved.add(pf);
				}
			}
		}
		ec.removeLinks(toBeRemoved);
		toBeRemoved.clear();
		
		for(int i=0;i<linkFromlist.size();i++){
			LinkFromFigure linkFrom=(LinkFromFigure)linkFromlist.get(i);
			if(linkFrom.getLink().fromCompId==fromid){
				boolean found=false;
				for(int j=0;j<links.length;j++){
					if(linkFrom.getLink().fromCompId==links[j].fromCompId&&linkFrom.getLink().fromSlotId==links[j].fromSlotId&&linkFrom.getLink().toCompId==links[j].toCompId&&linkFrom.getLink().toSlotId==links[j].toSlotId){
						found=true;
						break;
					}
				}
				if(!found){
					toBeRemoved.add(linkFrom);
				}
			}
		}
		ec.removeLinkFroms(toBeRemoved);
		toBeRemoved.clear();
		
		for(int i=0;i<linkTolist.size();i++){
			LinkToFigure linkTo=(LinkToFigure)linkTolist.get(i);
			// To-stubs sit on the target component, so they are matched on toCompId instead of
			// fromCompId.
			if(linkTo.getLink().toCompId==fromid){
				boolean found=false;
				for(int j=0;j<links.length;j++){
					if(linkTo.getLink().fromCompId==links[j].fromCompId&&linkTo.getLink().fromSlotId==links[j].fromSlotId&&linkTo.getLink().toCompId==links[j].toCompId&&linkTo.getLink().toSlotId==links[j].toSlotId){
						found=true;
						break;
					}
				}
				if(!found){
					toBeRemoved.add(linkTo);
				}
			}
		}
		ec.removeLinkTos(toBeRemoved);
	}
	/**
	 * Adds a component's figure to every sheet of the device on the calling thread, unlike
	 * updateComponent, which goes through asyncExec.
	 */
	public void addSoxComponentToEditor(SoxComponent component,SedonaDeviceConnection sdc){
		ArrayList eclist=(ArrayList)sdcToEcList.get(sdc);
		if(eclist==null)
			return;
		
		for(int i=0;i<eclist.size();i++){
			_addSoxComponentToEditor(component,(EditControl)eclist.get(i));
		}
	}
	
	/**
	 * Walks the base chain from t; for a type whose base is B and whose grandparent is
	 * sys::Folder, the checks are t, B, sys::Folder and the result is true. A null type or name
	 * gives false.
	 */
	public static boolean isInheritFrom(Type t,String qname){
		if(t==null||qname==null) return false;
		Type type=t;
		while(type!=null){
			if(type.qname.equals(qname)) return true;
			type=type.base;
		}
		return false;
	}
	
	/**
	 * Exact, case sensitive match of a type name against the first configured name list; the other
	 * two checks below do the same for lists 2 and 3.
	 */
	private boolean isSpecialComponent1(String name){
		for(int i=0;i<UIConfiguration.specialComponentNames1.size();i++){
			if(((String)UIConfiguration.specialComponentNames1.get(i)).equals(name))
				return true;
		}
		return false;
	}
	
	private boolean isSpecialComponent2(String name){
		for(int i=0;i<UIConfiguration.specialComponentNames2.size();i++){
			if(((String)UIConfiguration.specialComponentNames2.get(i)).equals(name))
				return true;
		}
		return false;
	}
	
	private boolean isSpecialComponent3(String name){
		for(int i=0;i<UIConfiguration.specialComponentNames3.size();i++){
			if(((String)UIConfiguration.specialComponentNames3.get(i)).equals(name))
				return true;
		}
		return false;
	}
	
	/**
	 * Called with the qualified type name, matched against the configured special types.
	 */
	private boolean isSpecialComponentType(String name){
		for(int i=0;i<UIConfiguration.specialComponentTypes.size();i++){
			if(((String)UIConfiguration.specialComponentTypes.get(i)).equals(name))
				return true;
		}
		return false;
	}
	
	/**
	 * A component is hidden when its kit name is in hidingKits or its qualified type name is in
	 * hidingComponentTypes; the kit check runs first.
	 */
	public boolean canBeDisplayed(SoxComponent component){
		
		for(int i=0;i<UIConfiguration.hidingKits.size();i++){
			if(component.type.kit.name.equals(UIConfiguration.hidingKits.get(i)))
				return false;
		}
		
		for(int j=0;j<UIConfiguration.hidingComponentTypes.size();j++){

			if(component.type.qname.equals(UIConfiguration.hidingComponentTypes.get(j)))
				return false;
		}
		return true;
	}
	
	/**
	 * Creates one component's figure on a sheet, with a property figure for each property slot,
	 * positioned from its meta slot and colored by the configured lists. It only draws components
	 * whose parent is this sheet's root or already has a figure here, so parents must be added
	 * before children.
	 */
	private void _addSoxComponentToEditor(SoxComponent component,EditControl ec){
		if(!canBeDisplayed(component))
			return;
		
		// Children of a folder that itself has a figure on this sheet are not drawn here, so a
		// folder's contents do not appear beside the folder.
		if(component.parent()!=null&&isInheritFrom(component.parent().type,"sys::Folder")
				&&ec.getNameFigures().get(new Integer(component.parent().id()))!=null)
			return;
		
		if(component.parent()!=null&&(ec.getNameFigures().get(new Integer(component.parent().id()))!=null||ec.getRootId()==component.parent().id())){
		
			// add name figure
			ComponentFigure comFigure=new ComponentFigure(component.id(), component.name(), component.type.toString());
						
			// Head and text colors follow a fixed priority: name list 1, then 2, then 3, then the
			// special type list, then the normal colors.
			if(isSpecialComponent1(component.type.name)){	
				comFigure.setHeadColor(UIConfiguration.specialHeadColor1);
				comFigure.setTextColor(UIConfiguration.specialComponentTextColor1);
			}else{
				if(isSpecialComponent2(component.type.name)){
					comFigure.setHeadColor(UIConfiguration.specialHeadColor2);
					comFigure.setTextColor(UIConfiguration.specialComponentTextColor2);
				}else{
					if(isSpecialComponent3(component.type.name)){
						comFigure.setHeadColor(UIConfiguration.specialHeadColor3);
						comFigure.setTextColor(UIConfiguration.specialComponentTextColor3);
					}else{
						if(isSpecialComponentType(component.type.qname)){
							comFigure.setHeadColor(UIConfiguration.specialTypeHeadColor);
							comFigure.setTextColor(UIConfiguration.specialTypeComponentTextColor);
						}else{
							comFigure.setHeadColor(UIConfiguration.normalHeadColor);
							comFigure.setTextColor(UIConfiguration.normalComponentTextColor);
						}
					}
				}
			}
			
			int x=0;
			int y=0;
			int count=0;
			int maxSize=0;
			// Only property slots are drawn. The meta slot sets the position and all others become
			// property figures in slot order, whose index is the slot's position among all slots.
			for(int i=0;i<component.type.slots.length;i++){
				Slot slot=component.type.slots[i];
				
				if(slot.isProp()){
					if(slot.name.equals("meta")){
						// The meta int packs the grid position: x is the top byte and y the next
						// byte; an int of 0x0A05xxxx gives x 10 and y 5.
						int meta=(component.get(slot)).hashCode();
						x=meta>>>24;
						y=(meta&0xffffff)>>>16;
					}else{
						String val=component.get(slot).toString();
						// Integer.MIN_VALUE is shown as "min".
						if(slot.type.id==Type.predefinedId("int")&&val.equals("-2147483648"))
							val="min";
						// Plain float text keeps at most two decimals by cutting, not rounding:
						// "3.14159" becomes "3.14"; text in E notation is left as is.
						if(slot.type.id==Type.predefinedId("float")&&(val.indexOf('E')==-1)){
							String[] split=val.split("\\.");
							if(split.length>1){
								if(split[1].length()>2)
									val=split[0]+"."+split[1].substring(0, 2);
							}
						}
						// Doubles keep at most four decimals the same way: "2.718281" becomes
						// "2.7182".
						if(slot.type.id==Type.predefinedId("double")&&(val.indexOf('E')==-1)){
							String[] split=val.split("\\.");
							if(split.length>1){
								if(split[1].length()>4)
									val=split[0]+"."+split[1].substring(0, 4);
							}
						}
						// A range facet turns the stored index into its label: range "off,on,auto"
						// with value "2" shows "auto".
						if(slot.facets.gets("range")!=null){
							String range=slot.facets.gets("range");
							String[] options=range.split(",");		
							val=options[Integer.parseInt(val)];
						}
							
						PropertyFigure propFigure=new PropertyFigure(slot.id,slot.name,val,slot.type.toString());
						propFigure.setIndex(i);
						if(isSpecialComponent1(component.type.name)){
							propFigure.setPropertyColor(UIConfiguration.specialPropertyColor1);
							propFigure.setTextColor(UIConfiguration.specialComponentTextColor1);
						}else{
							 if(isSpecialComponent2(component.type.name)){
								propFigure.setPropertyColor(UIConfiguration.specialPropertyColor2);
								propFigure.setTextColor(UIConfiguration.specialComponentTextColor2);
							}else{
								if(isSpecialComponent3(component.type.name)){
									propFigure.setPropertyColor(UIConfiguration.specialPropertyColor3);
									propFigure.setTextColor(UIConfiguration.specialComponentTextColor3);
								}else{
									if(isSpecialComponentType(component.type.qname)){
										// Special-type components use the first special property
										// and text colors for their rows, while their head uses
										// the special-type head color.
										propFigure.setPropertyColor(UIConfiguration.specialPropertyColor1);
										propFigure.setTextColor(UIConfiguration.specialComponentTextColor1);
									}else{
										propFigure.setPropertyColor(UIConfiguration.normalPropertyColor);
										propFigure.setTextColor(UIConfiguration.normalComponentTextColor);
									}
								}
							}
						}
						// The figure's width becomes the widest preferred size of its property
						// rows, or the component's own preferred size if that is larger.
						propFigure.configureUI();
						if(maxSize<propFigure.getPreSize())
							maxSize=propFigure.getPreSize();
						
						propFigure.setZoom(ec.getZoom());
						comFigure.add(propFigure);
						count++;
					}
				}
			}
			if(maxSize<comFigure.getPrefersize())
				maxSize=comFigure.getPrefersize();
			// Height is 40 plus 17 per property row plus 17; three rows give 40 + 51 + 17 = 108.
			comFigure.buildShape(new Rectangle(x,y,maxSize,40+17*count+17),count);
			comFigure.setMetaX(x);
			comFigure.setMetaY(y);
			comFigure.setZoom(ec.getZoom());
			
			ec.addComponentFigure(comFigure, component.id());
			
			SedonaDeviceConnection sdc = ec.getOwnSdc();
			// During the first connection each root child drawn, a component whose parent has id
			// 0, counts down the device's child counter; at zero or below, the loading dialog is
			// closed, the cursor reset, and both first-connect flags are cleared.
			if(sdc.isFirstConnect()&&component.parent().id()==0){
				sdc.setChildrenCountOfRoot(sdc.getChildrenCountOfRoot()-1);
				if(sdc.getChildrenCountOfRoot()<=0){
					getApp().getShell().getDisplay().asyncExec(new Runnable(){
						public void run(){
							if(getApp().loadialog!=null)
								getApp().loadialog.close();
							getApp().getShell().setCursor(Display.getDefault().getSystemCursor(SWT.CURSOR_ARROW));
						}
					});
					
					sdc.setFirstConnect(false);
					firstOpenDialog=false;
					
				}
			}

		}
	}
	
	/**
	 * Draws a model and then its descendants depth first; a folder is drawn but its children are
	 * not visited, matching the folder rule in _addSoxComponentToEditor.
	 */
	public void addComponentModelToEditor(ComponentProxyModel parent,EditControl ec){
		SoxComponent component=(SoxComponent)parent.getContent();
		_addSoxComponentToEditor(component,ec);
		if(isInheritFrom(component.type, "sys::Folder"))
			return;
		Object[] child=parent.getChildren().toArray();
		for(int i=0;i<child.length;i++){
			addComponentModelToEditor((ComponentProxyModel)child[i],ec);
		}
		
	}
	
	/**
	 * Draws the children of parent, not parent itself, advancing the progress dialog once per
	 * child; the child count is stored in component_cnt.
	 */
	public void addComponentModelToEditorWithoutParent(ComponentProxyModel parent,EditControl ec,ProcessingDialog progres){
		Object[] child=parent.getChildren().toArray();
		for(int i=0;i<child.length;i++){
			addComponentModelToEditor((ComponentProxyModel)child[i],ec);
			progres.updateProgress(i+1);
		}
		
		component_cnt = child.length;
		System.out.println("addComponentModelToEditorWithoutParent: "+component_cnt);
		// The dialog close is queued with asyncExec, so it runs from the display loop after the
		// current work instead of immediately.
		getApp().getShell().getDisplay().asyncExec(new Runnable(){
			public void run(){
				progres.close();
			}
		});
	}
	
	
			
	/**
	 * Rewrites the value column of the property pane in place. For each component row the label is
	 * refreshed, then every PropertyModel row under it is formatted with the same rules used for
	 * figures.
	 */
	public void updatePropertyValue(){

		Tree tree=propertyTTV.getTree();
		int count=tree.getItemCount();
		for(int i=0;i<count;i++){
			TreeItem ti=tree.getItem(i);
			if(ti.getData() instanceof SoxComponent){
				ti.setText(((SoxComponent)ti.getData()).name());
			}
			int c=ti.getItemCount();
			TreeItem[] slotItem=ti.getItems();
			for(int j=0;j<c;j++){
				if(slotItem[j].getData() instanceof PropertyModel){
									
					PropertyModel pm=(PropertyModel)slotItem[j].getData();
					
					// The name row shows the component's current name and is written only when it
					// differs.
					if(pm.getSlot().equals("name")){
						String value=pm.getParent().name();
						if(!slotItem[j].getText(1).equals(value)){
							slotItem[j].setText(1, value);
						}
					}else{
						if(pm.getParent()!=null){
							Slot slot=pm.getParent().slot(pm.getSlot());
							Value value=pm.getParent().get(slot);
							SoxComponent component=pm.getParent();
							// Config slots show their raw value, except the DailySchedule start
							// and duration slots.
							if(slot.manifest.facets.getb("config")){
								
								if(!slotItem[j].getText(1).equals(value.toString())){
									slotItem[j].setText(1, value.toString());
								}
								// Those slots hold minutes and are shown as hours:minutes; 90
								// becomes "1:30".
								if(isInheritFrom(pm.getParent().type,"basicSchedule::DailySchedule")
										&&(slot.name.equals("start1")||slot.name.equals("start2")||slot.name.equals("dur1")||slot.name.equals("dur2"))){
									Integer ms=Integer.valueOf(value.toString());
									int msi=ms.intValue();
									int hours=msi/60;
									int minutes=msi%60;
									slotItem[j].setText(1, hours+":"+minutes);
								}
							}
							else{
								// Runtime slots are formatted: int minimum as "min", floats to two
								// and doubles to four cut decimals, unless a precision facet is
								// set.
								String val="";
								if(value==null)
									val="";
								else
									val=value.toString();
								
								if(slot.type.id==Type.predefinedId("int")&&val.equals("-2147483648"))
									val="min";
								if(slot.type.id==Type.predefinedId("float")&&(val.indexOf('E')==-1)){
									String[] split=val.split("\\.");
									if(split.length>1){
										// With a precision facet, ICU NumberFormat rounds to that
										// many fraction digits and may add locale grouping;
										// precision 1 turns 1234.56 into "1,234.6" in English
										// locales.
										if(slot.facets.get("precision")==null){
											if(split[1].length()>2)
												val=split[0]+"."+split[1].substring(0, 2);
										}else{
											float data=component.getFloat(slot);
											NumberFormat formate=NumberFormat.getNumberInstance();
											formate.setMaximumFractionDigits(slot.facets.geti("precision"));
											val=formate.format(data);
										}
									}
								}
								
								if(slot.type.id==Type.predefinedId("double")&&(val.indexOf('E')==-1)){
									String[] split=val.split("\\.");
									if(split.length>1){
										if(slot.facets.get("precision")==null){
										if(split[1].length()>4)
											val=split[0]+"."+split[1].substring(0, 4);
										}else{
											double data=component.getDouble(slot);
											NumberFormat formate=NumberFormat.getNumberInstance();
											formate.setMaximumFractionDigits(slot.facets.geti("precision"));
											val=formate.format(data);
										}
									}
								}
								slotItem[j].setText(1, val);
							}
							// bool type
							if(slot.type.id==1){
								String falseText=slot.facets.gets("falseText");
								String trueText=slot.facets.gets("trueText");
								if(falseText==null||trueText==null){
									falseText="false";
									trueText="true";
								}
								if(value.toString().equals("true"))
									slotItem[j].setText(1, trueText);
								if(value.toString().equals("false"))
									slotItem[j].setText(1, falseText);
									
							}
							
							//Integer Enum type
							if(slot.facets.gets("range")!=null){
								// Range rows finally show the label at the stored index,
								// overriding any text set above.
								String range=slot.facets.gets("range");
								String[] options=range.split(",");		
								slotItem[j].setText(1, options[Integer.parseInt(value.toString())]);
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Gives all three panes the current device's selection list, null when no device is current,
	 * and rebuilds the editor's context menu to match.
	 */
	public void updatePropertyList(){
		propertyTTV.setInput(getCurrentSelectedComponentList());
		linksTTV.setInput(getCurrentSelectedComponentList());
		slotsTTV.setInput(getCurrentSelectedComponentList());
				
		updateContextMenuForEditor();
	}
	
	

	/**
	 * Queues the refresh of one component on every sheet of its device through asyncExec, so
	 * callers may run off the display thread; does nothing for a device without sheets.
	 */
	public void updateComponent(int id,SedonaDeviceConnection sdc){
		final int _id=id;
		final SedonaDeviceConnection _sdc=sdc;
				
		ArrayList eclist=(ArrayList)sdcToEcList.get(_sdc);
		if(eclist==null)
			return;
		getShell().getDisplay().asyncExec(new Runnable(){
			public void run(){
				for(int i=0;i<eclist.size();i++){
					_updateComponent(_id,_sdc,(EditControl)eclist.get(i));
				}
			}
		});
		
	}
		
	/**
	 * Refreshes one component's figure on one sheet from its current slot values. It rebuilds the
	 * shape only when the meta position changed or the width drifted by more than one grid step,
	 * then moves link stubs and, after a rebuild, the paths.
	 */
	private void _updateComponent(int _id,SedonaDeviceConnection _sdc,EditControl ec){
		ComponentProxyModel tmp=(ComponentProxyModel)_sdc.getIdTocomProxy().get(new Integer(_id));
		if(tmp==null)
			return;
		SoxComponent component=(SoxComponent)tmp.getContent();
		
		int x=0;
		int y=0;
		int count=0;
		
		ComponentFigure cf=(ComponentFigure)ec.getComponentFigure(_id);
		
		if(cf==null) 
			return;
		// A figure being dragged is left alone, so a pending update does not fight the user's
		// move.
		if(cf.isMoving())
			return;
		cf.setName(component.name());
		List child=cf.getChildren();
		if(child==null)
			return;
		int maxSize=0;
		// For each property row the slot with the same id is found; the meta slot met on the way
		// also sets x and y.
		for(int i=0;i<child.size();i++){
			if(child.get(i) instanceof PropertyFigure){
				for(int j=0;j<component.type.slots.length;j++){
					Slot slot=component.type.slots[j];
					if(slot.name.equals("meta")){
						int meta=(component.get(slot)).hashCode();
						// Grid units become pixels by multiplying with lineInterval times the zoom
						// rate, truncated to int; with a product of 12.5, grid x 10 gives
						// (int)12.5 * 10 = 120.
						x=(meta>>>24)*(int)(SedonaToolConstants.lineInterval*ec.getZoomRate());
						y=((meta&0xffffff)>>>16)*(int)(SedonaToolConstants.lineInterval*ec.getZoomRate());
					}
					if(slot.isProp()&&(slot.id==(((PropertyFigure)child.get(i)).getId()))){
						String val=component.get(slot).toString();
						((PropertyFigure)child.get(i)).setName(slot.name);
						if(slot.type.id==Type.predefinedId("int")&&val.equals("-2147483648"))
							val="min";
						if(slot.type.id==Type.predefinedId("float")){
							if(val.indexOf('E')==-1){
								String[] split=val.split("\\.");
								if(split.length>1){
									if(slot.facets.get("precision")==null){
										if(split[1].length()>2)
											val=split[0]+"."+split[1].substring(0, 2);
									}else{
										float data=component.getFloat(slot);
										NumberFormat formate=NumberFormat.getNumberInstance();
										formate.setMaximumFractionDigits(slot.facets.geti("precision"));
										val=formate.format(data);
									}
								}
							}else{
								// A float in E notation whose magnitude is at most 0.001 is shown
								// as "0.00"; larger E-notation values keep their text.
								if(Math.abs(component.getFloat(slot))<=0.001){
									val="0.00";
								}
							}
						}
						
						if(slot.type.id==Type.predefinedId("double")){
						
							if(val.indexOf('E')==-1){
								String[] split=val.split("\\.");
								if(split.length>1){
									if(slot.facets.get("precision")==null){
										if(split[1].length()>4)
											val=split[0]+"."+split[1].substring(0, 4);
									}else{
										double data=component.getDouble(slot);
										NumberFormat formate=NumberFormat.getNumberInstance();
										formate.setMaximumFractionDigits(slot.facets.geti("precision"));
										val=formate.format(data);
									}
								}
							}else{
								// Likewise a tiny double in E notation is shown as "0.0000".
								if(Math.abs(component.getDouble(slot))<=0.001){
									val="0.0000";
								}
							}
						}
						
						// bool type
						if(slot.type.id==1){
							String falseText=slot.facets.gets("falseText");
							String trueText=slot.facets.gets("trueText");
							if(falseText==null||trueText==null){
								falseText="false";
								trueText="true";
							}
							if(val.equals("true"))
								val=trueText;
							if(val.equals("false"))
								val=falseText;
							
						}
						//Integer enum type
						if(slot.facets.gets("range")!=null){
							String range=slot.facets.gets("range");
							String[] options=range.split(",");		
							// Range labels use the slot's int value as the index.
							val=options[component.getInt(slot)];
						}
						
						// DailySchedule start and duration values are minutes shown as
						// hours:minutes; 90 becomes "1:30".
						if(isInheritFrom(component.type,"basicSchedule::DailySchedule")
								&&(slot.name.equals("start1")||slot.name.equals("start2")||slot.name.equals("dur1")||slot.name.equals("dur2"))){
							Integer ms=Integer.valueOf(val);
							int msi=ms.intValue();
							int hours=msi/60;
							int minutes=msi%60;
							val=hours+":"+minutes;
						}
						
						
						((PropertyFigure)child.get(i)).setValue(val);
						((PropertyFigure)child.get(i)).updateData();
						if(maxSize<((PropertyFigure)child.get(i)).getPreSize()){
							maxSize=((PropertyFigure)child.get(i)).getPreSize();
						}
						count++;
						break;
					}
				}
			}
			
		}
		
		
		// If this component is selected on its device, the whole property pane is refreshed too;
		// entries are compared by identity.
		for(int i=0;i<((ArrayList)sdcTocurrentSelectedComponentList.get(_sdc)).size();i++){
			if(((ArrayList)sdcTocurrentSelectedComponentList.get(_sdc)).get(i)==component){
				updatePropertyValue();
				break;
			}
		}
		// update records whether the meta grid position differs from the figure's stored one; the
		// stored position is corrected at the same time.
		boolean update=false;
		for(int j=0;j<component.type.slots.length;j++){
			Slot slot=component.type.slots[j];
			if(slot.name.equals("meta")){
				int meta=(component.get(slot)).hashCode();
				x=(meta>>>24)*(int)(SedonaToolConstants.lineInterval*ec.getZoomRate());
				y=((meta&0xffffff)>>>16)*(int)(SedonaToolConstants.lineInterval*ec.getZoomRate());
				if((meta>>>24)!=cf.getMetaX()){
					update=true;
					cf.setMetaX(meta>>>24);
				}
				if(((meta&0xffffff)>>>16)!=cf.getMetaY()){
					update=true;
					cf.setMetaY((meta&0xffffff)>>>16);
				}
				
				break;
			}
		}
		
		if(maxSize<cf.getPrefersize()){
			maxSize=cf.getPrefersize();
		}
		
		// A width change of at most one grid step does not rebuild; with a step of 10, a new width
		// of 130 against an original 115 differs by 15 and does.
		if(Math.abs(maxSize-cf.getOriginalBound().width)>(int)(SedonaToolConstants.lineInterval*ec.getZoomRate()))
			update=true;
		
		if(update){
			// Height follows the same rule as in _addSoxComponentToEditor, counting only the rows
			// refreshed above.
			cf.buildShape(new Rectangle(x,y,maxSize,40+17*count+17),count);
			cf.setZoom(ec.getZoom());
		}
		
		cf.repaint();
		
		// Stubs are repositioned from their anchors every time, since the anchors move with the
		// figure.
		List linkFromlist=ec.getLinkFromList();
		List linkTolist=ec.getLinkToList();
		for(int i=0;i<linkFromlist.size();i++){
			if(((LinkFromFigure)linkFromlist.get(i)).getLink().fromCompId==component.id()){
				FixedAnchor fromAnchor=((LinkFromFigure)linkFromlist.get(i)).getFromAnchor();
				((LinkFromFigure)linkFromlist.get(i)).setBounds(new Rectangle(fromAnchor.getLocation(null).x,fromAnchor.getLocation(null).y-20,40,40));
			}
			
		}
		for(int i=0;i<linkTolist.size();i++){
			if(((LinkToFigure)linkTolist.get(i)).getLink().toCompId==component.id()){
				FixedAnchor toAnchor=((LinkToFigure)linkTolist.get(i)).getToAnchor();
				((LinkToFigure)linkTolist.get(i)).setBounds(new Rectangle(toAnchor.getLocation(null).x-40,toAnchor.getLocation(null).y-20,40,40));
			}
			
		}
		if(update)
			ec.updatePathFigure();
	}
		
	/**
	 * Rebuilds the editor's context menu from the current selection. With exactly one SoxComponent
	 * selected the menu adds an Actions submenu for its action slots; otherwise it may offer a To
	 * submenu with one entry per selected Link. Does nothing when the current device has no
	 * selection list.
	 */
	public void updateContextMenuForEditor(){
		int soxComponentCount=0;
		SoxComponent selected=null;
		
		if(getCurrentSelectedComponentList()==null)
			return;
		for(int i=0;i<getCurrentSelectedComponentList().size();i++){
			if(getCurrentSelectedComponentList().get(i) instanceof SoxComponent){
				selected=(SoxComponent)getCurrentSelectedComponentList().get(i);
				soxComponentCount++;
			}
		}
		
		// Zero or several components: when link-to is enabled and the selection is not a single
		// entry, the To submenu lists each selected Link instead of the plain link-to action.
		if(soxComponentCount!=1){
			MenuManager mm=new MenuManager();
			mm.add(copyAction);
			mm.add(deleteAction);
			mm.add(pasteAction);
			mm.add(new Separator());
			mm.add(linkMarkAction);
			mm.add(linkFromAction);
			if(linkToAction.isEnabled()){
				if(getCurrentSelectedComponentList().size()!=1){
					MenuManager tos=new MenuManager ();
					tos.setMenuText("To");
					for(int i=0;i<getCurrentSelectedComponentList().size();i++){
						if(getCurrentSelectedComponentList().get(i) instanceof Link){
							LinkToActionItem item=new LinkToActionItem((Link)getCurrentSelectedComponentList().get(i));
							tos.add(item);
							item.setEnabled(true);
						}
					}
					mm.add(tos);
				}else
					mm.add(linkToAction);
			}
			mm.add(linkComeAction);
			
			ec.setMenu(mm.createContextMenu(ec));
		}else{
			if(soxComponentCount==1&&selected!=null){
				MenuManager mm=new MenuManager();
				mm.add(copyAction);
				mm.add(deleteAction);
				mm.add(pasteAction);
				mm.add(new Separator());
				mm.add(linkMarkAction);
				mm.add(linkFromAction);
				mm.add(linkToAction);
				mm.add(linkComeAction);

				MenuManager actions=new MenuManager();
				actions.setMenuText("Actions");
				Slot[] slots=selected.type.slots;
				// The separator and the Actions submenu are added once, only if the type has at
				// least one action slot; the next loop then fills the submenu with one
				// ActionAction per action slot.
				for(int i=0;i<slots.length;i++){
					if(slots[i].isAction()){
						mm.add(new Separator());
						mm.add(actions);
						break;
					}
				}
				for(int i=0;i<slots.length;i++){
					if(slots[i].isAction()){
						ActionAction aa=new ActionAction(selected,slots[i]);
						actions.add(aa);
					}
				}
				ec.setMenu(mm.createContextMenu(ec));
			}
		}	
	}
	
	/**
	 * Builds the three-column layout; preferences are loaded first because the colors and splash
	 * name are used below and by every figure drawn later. The left column stacks device tabs over
	 * library tabs, the middle holds editor tabs, and the right holds the Properties, Links and
	 * Slots panes.
	 */
	protected Control createMainContents(Composite parent){
		
		loadPreferences();
		
		form=new SashForm(getShell(),SWT.HORIZONTAL|SWT.BORDER);
		form.setLayout(new FillLayout());
		
		Composite leftCom=new Composite(form,SWT.NONE);
		leftCom.setLayout(new FillLayout(SWT.VERTICAL));
		
		SashForm left=new SashForm(leftCom,SWT.VERTICAL|SWT.BORDER);
		left.setLayout(new FillLayout());
		
		deviceTabFolder=new CTabFolder(left,SWT.CLOSE|SWT.BORDER);
		deviceTabFolder.setLayout(new FillLayout());
		deviceTabFolder.setSimple(false);
		deviceTabFolder.setUnselectedCloseVisible(true);
        deviceTabFolder.setUnselectedImageVisible(true);
        deviceTabFolder.setSelectionForeground(getShell().getDisplay().getSystemColor(SWT.COLOR_BLACK));
        deviceTabFolder.setSelectionBackground(getShell().getDisplay().getSystemColor(SWT.COLOR_WHITE));
        deviceTabFolder.setBackground(ColorConstants.white);
        // Selecting a device tab makes it current: sdc, the kit library, action enablement and the
        // property panes all switch to it.
        deviceTabFolder.addSelectionListener(new SelectionListener(){
        	public void widgetSelected(SelectionEvent e){
        		CTabFolder tab=(CTabFolder)e.getSource();
        		CTabItem selectedItem=tab.getSelection();
        		
        		sdc=(SedonaDeviceConnection)selectedItem.getData();
    			
    			List kitList=new ArrayList();
				Kit[] kits=sdc.getSchema().kits;
				for(int i=0;i<kits.length;i++){
					if(kits[i].name.equals("sox")||kits[i].name.equals("pstore")||kits[i].name.equals("datetime"))
						continue;
					kitList.add(kits[i]);
				}
				kitTree.setInput(kitList);
				switchSedonaDevice(sdc);
				updatePropertyList();
        	}
        	public void widgetDefaultSelected(SelectionEvent e){
        		CTabFolder tab=(CTabFolder)e.getSource();
        		CTabItem selectedItem=tab.getSelection();
        		
        		sdc=(SedonaDeviceConnection)selectedItem.getData();
    			
    			List kitList=new ArrayList();
				Kit[] kits=sdc.getSchema().kits;
				for(int i=0;i<kits.length;i++){
					if(kits[i].name.equals("sox")||kits[i].name.equals("pstore")||kits[i].name.equals("datetime"))
						continue;
					kitList.add(kits[i]);
				}
				kitTree.setInput(kitList);
				switchSedonaDevice(sdc);
				updatePropertyList();
        	}
        });
        
        
        libraryTabFolder=new CTabFolder(left,SWT.BORDER);
        libraryTabFolder.setLayout(new FillLayout());
        libraryTabFolder.setSimple(false);
        libraryTabFolder.setUnselectedCloseVisible(true);
        libraryTabFolder.setUnselectedImageVisible(true);
        libraryTabFolder.setSelectionForeground(getShell().getDisplay().getSystemColor(SWT.COLOR_BLACK));
        libraryTabFolder.setSelectionBackground(getShell().getDisplay().getSystemColor(SWT.COLOR_WHITE));
        libraryTabFolder.setBackground(ColorConstants.white);
      
        
        left.setWeights(new int[]{50,50});
        kitsItem=new CTabItem(libraryTabFolder,SWT.NONE);
        kitsItem.setText("Kits");
        
        libraryTabFolder.setTabPosition(SWT.BOTTOM);
        
        Composite middle=new Composite(form,SWT.NONE);
        middle.setLayout(new FillLayout());
		editorTabFolder=new CTabFolder(middle,SWT.CLOSE);
        editorTabFolder.setLayout(new FillLayout());
        editorTabFolder.setSimple(false);
        editorTabFolder.setUnselectedCloseVisible(true);
        editorTabFolder.setUnselectedImageVisible(true);
        editorTabFolder.setSelectionForeground(getShell().getDisplay().getSystemColor(SWT.COLOR_BLACK));
        editorTabFolder.setSelectionBackground(getShell().getDisplay().getSystemColor(SWT.COLOR_WHITE));
        
        // Selecting an editor tab first records the outgoing sheet's paths, selected figures and
        // stubs, then switches sdc, the kit tree, the device tab and ec to the selected sheet's
        // device.
        editorTabFolder.addSelectionListener(new SelectionListener(){
        	public void widgetSelected(SelectionEvent e){
        		lastPathList = ec.getPathList();
        		lastComponentList=(ArrayList)sdcTocurrentSelectedComponentFigureList.get(sdc);
        		lastFromLinkList = ec.getLinkFromList();
        		lastToLinkList = ec.getLinkToList();
        		CTabFolder tab=(CTabFolder)e.getSource();
        		CTabItem selectedItem=tab.getSelection();
        		// The Welcome tab carries no data, so selecting it changes nothing.
        		if(selectedItem.getData()!=null){
	        		sdc=(SedonaDeviceConnection)selectedItem.getData();
	    			
	    			List kitList=new ArrayList();
					Kit[] kits=sdc.getSchema().kits;
					for(int i=0;i<kits.length;i++){
						if(kits[i].name.equals("sox")||kits[i].name.equals("pstore")||kits[i].name.equals("datetime"))
							continue;
						kitList.add(kits[i]);
					}
					kitTree.setInput(kitList);
					
					CTabItem[] items=deviceTabFolder.getItems();
					for(int i=0;i<items.length;i++){
						if(items[i].getData()==sdc){
							deviceTabFolder.setSelection(items[i]);
							break;
						}
					}
					switchSedonaDevice(sdc);
					ec=(EditControl)selectedItem.getControl();
					updatePropertyList();
        		}
        	}
        	// Default selection repeats the switch except for the snapshot and without reassigning
        	// ec.
        	public void widgetDefaultSelected(SelectionEvent e){
        		CTabFolder tab=(CTabFolder)e.getSource();
        		CTabItem selectedItem=tab.getSelection();
        		
        		sdc=(SedonaDeviceConnection)selectedItem.getData();
    			
    			List kitList=new ArrayList();
				Kit[] kits=sdc.getSchema().kits;
				for(int i=0;i<kits.length;i++){
					if(kits[i].name.equals("sox")||kits[i].name.equals("pstore")||kits[i].name.equals("datetime"))
						continue;
					kitList.add(kits[i]);
				}
				kitTree.setInput(kitList);
				
				CTabItem[] items=deviceTabFolder.getItems();
				for(int i=0;i<items.length;i++){
					if(items[i].getData()==sdc){
						deviceTabFolder.setSelection(items[i]);
						break;
					}
				}
				switchSedonaDevice(sdc);
				updatePropertyList();
        	}
        });

        // Welcome tab showing the splash image scaled to 1400 by 900, rescaled whenever its
        // composite is resized.
        CTabItem welcomeItem=new CTabItem(editorTabFolder,SWT.NONE);
        welcomeItem.setText("Welcome");
        Composite welcomeCom = new Composite(editorTabFolder,SWT.NONE);
        welcomeCom.setLayout(null);
        welcomeCom.setBackground(ColorConstants.white);
        bascontrol = new Label(welcomeCom,SWT.CENTER|SWT.SHADOW_IN);
        bascontrol.setBackground(ColorConstants.white);
        splashImage=ImageDescriptor.createFromFile(AppMain.class, "icons/"+UIConfiguration.splashName).createImage();
        bascontrol.setImage(splashImage);
        ImageData tmp=splashImage.getImageData().scaledTo(1400, 900);
        bascontrol.setImage(new Image(AppMain.getApp().getShell().getDisplay(),tmp));
        bascontrol.setBounds(0, 0, 1400, 900);
		
        welcomeCom.addControlListener(new ControlListener(){
			public void controlMoved(ControlEvent e) {
				
			}
			// Disposes the previous scaled image, rescales the splash to the shell width by the
			// middle column height, then shifts the label left by the middle column's x offset.
			public void controlResized(ControlEvent e) {
			    if(bascontrol.getImage()!=null)
			    	bascontrol.getImage().dispose();
		        ImageData tmp=splashImage.getImageData().scaledTo(getApp().getShell().getBounds().width, middle.getBounds().height);
		        bascontrol.setImage(new Image(AppMain.getApp().getShell().getDisplay(),tmp));
		        bascontrol.setBounds(0, 0, getApp().getShell().getBounds().width, middle.getBounds().height);
		        int x = middle.getBounds().x;
		        
		        org.eclipse.swt.graphics.Rectangle bound = bascontrol.getBounds();
		        bascontrol.setBounds(0-x, bound.y, bound.width, bound.height);
			}
        	
        });
        
        welcomeItem.setControl(welcomeCom);
        editorTabFolder.setSelection(welcomeItem);
        
        Composite right=new Composite(form,SWT.NONE);
        right.setLayout(new FillLayout());
		propertyTabFolder=new CTabFolder(right,SWT.BORDER);
        propertyTabFolder.setLayout(new FillLayout());
        propertyTabFolder.setSimple(false);
        propertyTabFolder.setUnselectedCloseVisible(true);
        propertyTabFolder.setUnselectedImageVisible(true);
        propertyTabFolder.setSelectionForeground(getShell().getDisplay().getSystemColor(SWT.COLOR_BLACK));
        propertyTabFolder.setSelectionBackground(getShell().getDisplay().getSystemColor(SWT.COLOR_WHITE));
        
        
        CTabItem propertyItem=new CTabItem(propertyTabFolder,SWT.NONE);
        propertyItem.setText("Properties");
        //propertiesComposite
        
        Composite propCom=new Composite(propertyTabFolder,SWT.NONE);
        propCom.setLayout(new FillLayout());
        propertyTTV=new TreeViewer(propCom,SWT.FULL_SELECTION);
        // On resize, every column of the property pane is set to half of the client width minus
        // borders and scrollbar, plus 18 pixels.
        propertyTTV.getTree().addControlListener(new ControlAdapter(){
        	@Override
            public void controlResized(ControlEvent e)
            {
                packAndFillLastColumn();
            }
            protected void packAndFillLastColumn()
            {
            	Tree tree=propertyTTV.getTree();
                int columnsWidth = 0;
                for (int i = 0; i < tree.getColumnCount() - 1; i++)
                {
                    columnsWidth += tree.getColumn(i).getWidth();
                }
                org.eclipse.swt.graphics.Rectangle area = tree.getClientArea();
                Point preferredSize = tree.computeSize(SWT.DEFAULT, SWT.DEFAULT);
                int width = area.width - 2 * tree.getBorderWidth();
                Point vBarSize = tree.getVerticalBar().getSize();
                width -= vBarSize.x;
                width+=18;
                for(int i=0;i<tree.getColumnCount();i++){
                	tree.getColumn(i).setWidth(width/2);
                }
            }

        });
        
        propertyTTV.getTree().setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        
        propertyTTV.setContentProvider(new PropertyTreeContentProvider());
        
        propertyTTV.setLabelProvider(new PropertyTreeLabelProvider());
        
        propertyTTV.setColumnProperties(new String[]{"name","value"});
        // Cell editing of the property pane: canModify picks the editor for the row, getValue
        // supplies its start value, and modify writes the result to the device through the SOX
        // client.
        propertyTTV.setCellModifier(new ICellModifier(){

			// JFace asks canModify before starting an edit, so this method also installs the cell
			// editor for the row: text for names and plain values, a read-only combo for bools and
			// ranges, time editors for DailySchedule slots. Names of sys::App, rows without a
			// parent and readonly slots cannot be edited.
			public boolean canModify(Object element, String property) {
				if(property.equals("name"))
					return false;
				if(element instanceof PropertyModel){
					if(((PropertyModel)element).getParent()==null)
						return false;
					if(((PropertyModel)element).getParent().type.toString().equals("sys::App"))
						return false;
					if(((PropertyModel)element).getSlot().equals("name")){
						CellEditor[] cellEditors=new CellEditor[2];
						cellEditors[0]=null;
						cellEditors[1]=new TextCellEditor(propertyTTV.getTree());
										
						propertyTTV.setCellEditors(cellEditors); 
						return true;
					}
					Slot slot=((PropertyModel)element).getParent().slot(((PropertyModel)element).getSlot());
					
					if(slot.manifest.facets.getb("readonly"))
						return false;
					// bool type
					if(slot.type.id==1){
						String falseText=slot.facets.gets("falseText");
						String trueText=slot.facets.gets("trueText");
						if(falseText==null||trueText==null){
							falseText="false";
							trueText="true";
						}
						// True comes first, so combo index 0 means true and 1 false, the same
						// encoding getValue returns and modify reads.
						String[] boolString={trueText,falseText};
						CellEditor[] cellEditors=new CellEditor[2];
						cellEditors[0]=null;
						cellEditors[1]=new ComboBoxCellEditor(propertyTTV.getTree(), boolString,SWT.READ_ONLY);
										
						propertyTTV.setCellEditors(cellEditors);
					}
					else{
						
						// DailySchedule start slots get a time-of-day editor and duration slots a
						// time-span editor, both exchanging hours:minutes text.
						if(isInheritFrom(((PropertyModel)element).getParent().type,"basicSchedule::DailySchedule")){
							if(slot.name.equals("start1")||slot.name.equals("start2")){
								CellEditor[] cellEditors=new CellEditor[2];
								cellEditors[0]=null;
								cellEditors[1]=new DateTimeCellEditor(propertyTTV.getTree());
										
								propertyTTV.setCellEditors(cellEditors);
								return true;
							}
							else if(slot.name.equals("dur1")||slot.name.equals("dur2")){
								CellEditor[] cellEditors=new CellEditor[2];
								cellEditors[0]=null;
								cellEditors[1]=new TimeSpanCellEditor(propertyTTV.getTree());
										
								propertyTTV.setCellEditors(cellEditors);
								return true;
							}
						}
						
						//Integer Enum type
						if(slot.facets.gets("range")!=null){
							String range=slot.facets.gets("range");
							String[] options=range.split(",");				
							
							CellEditor[] cellEditors=new CellEditor[2];
							cellEditors[0]=null;
							cellEditors[1]=new ComboBoxCellEditor(propertyTTV.getTree(),options,SWT.READ_ONLY);
										
							propertyTTV.setCellEditors(cellEditors);
			
						}else{
							CellEditor[] cellEditors=new CellEditor[2];
							cellEditors[0]=null;
							cellEditors[1]=new TextCellEditor(propertyTTV.getTree());
										
							propertyTTV.setCellEditors(cellEditors);
						}	
					}
				}
				return true;
			}

			// Returns the combo index for bool rows (0 for true, 1 for false) and for range rows
			// (the stored integer); every other row gets the value as text, or an empty string
			// when the slot has no value.
			public Object getValue(Object element, String property) {
				if(element instanceof PropertyModel){
					if(((PropertyModel)element).getSlot().equals("name")){
						return ((PropertyModel)element).getParent().name();
					}else{
						Slot slot=((PropertyModel)element).getParent().slot(((PropertyModel)element).getSlot());
						Value value=((PropertyModel)element).getParent().get(slot);
						if(value==null)
							return "";
						// bool type
						if(slot.type.id==1){
							if(((PropertyModel)element).getParent().get(slot).toString().equals("true"))
								return new Integer(0);
							return new Integer(1);
						}
						
						//Integer Enum type
						if(slot.facets.gets("range")!=null){
							String range=slot.facets.gets("range");
							String[] options=range.split(",");
							return new Integer(value.toString());
						}
						return ((PropertyModel)element).getParent().get(slot).toString();
					}
				}
				else{
					return ((SoxComponent)element).name();
				}
			}

			// Writes an edited value. Names go through renameComponent, Buf and Str slots are
			// written as strings, and primitives are decoded from text after min and max facet
			// checks; a value outside a bound shows an error and writes nothing.
			public void modify(Object element, String property, Object value) {
				if(element instanceof Item){
					element=((Item)element).getData();
				}
				if(element instanceof PropertyModel){
					if(((PropertyModel)element).getSlot().equals("name")){
						sdc.renameComponent((String)value,((PropertyModel)element).getParent());
					} else{
						Slot slot=((PropertyModel)element).getParent().slot(((PropertyModel)element).getSlot());

						// hours:minutes text becomes minutes before writing; "1:30" becomes "90".
						if(isInheritFrom(((PropertyModel)element).getParent().type,"basicSchedule::DailySchedule")&&(slot.name.equals("start1")||slot.name.equals("start2")||slot.name.equals("dur1")||slot.name.equals("dur2"))){
							String val=(String)value;
							String[] splits=val.split(":");
							Integer hourI=Integer.valueOf(splits[0]);
							int hour=hourI.intValue();
							Integer minI=Integer.valueOf(splits[1]);
							int min=minI.intValue();
							value=new Integer(hour*60+min).toString();
						}
						
						
						// A Buf slot with the asStr facet is written as a Str; otherwise the text
						// is decoded into a Buf.
						if(slot.type.name.equals("Buf")){
							if(slot.facets.getb("asStr")){
								try{
									sdc.getC().write(((PropertyModel)element).getParent(), slot, Str.make((String)value));
								}catch(Exception e){
									e.printStackTrace();
									MessageDialog.openError(getShell(), "Error", e.toString());
								}
								
							}else{
								try{
									Buf tmp=new Buf();
									sdc.getC().write(((PropertyModel)element).getParent(), slot, tmp.decodeString((String)value));
								}catch(Exception e){
									e.printStackTrace();
								}
								
							}
							
						}else if(slot.type.name.equals("Str")){
							try{
								sdc.getC().write(((PropertyModel)element).getParent(), slot, Str.make((String)value));
							}catch(Exception e){
								e.printStackTrace();
							}
						}
						else{	
							if(value==null)
								return;
							// Types with no predefined id are not written.
							int typeid=Type.predefinedId(slot.type.name);
							if(typeid==0)
								return;
							if(Type.isPrimitive(typeid)){
								try{
									// bool type
									if(typeid==1){
										// Combo index 0 writes true and any other index false,
										// matching the order in canModify.
										if(((Integer)value).intValue()==0)
											sdc.getC().write(((PropertyModel)element).getParent(), slot,Value.defaultForType(typeid).decodeString("true"));
										else
											sdc.getC().write(((PropertyModel)element).getParent(), slot,Value.defaultForType(typeid).decodeString("false"));		
									}else{	
										//Integer Enum type
										if(slot.facets.gets("range")!=null){
											if(value instanceof Integer)
												sdc.getC().write(((PropertyModel)element).getParent(), slot,Value.defaultForType(typeid).decodeString(value.toString()));				
										}else{
											// float type
											if(typeid==6){
												// Float bounds try the facet as an int first and,
												// when that throws, read it as a float; a value
												// below min or above max is refused.
												if(slot.facets.get("min")!=null){
													try{
														int min=slot.facets.geti("min");
														if(Float.parseFloat((String)value)<min){
															MessageDialog.openError(getShell(), "ERROR", "The "+slot.toString()+" value < "+slot.facets.geti("min"));
															return;
														}
													}catch(Exception e){
														float min=slot.facets.getf("min");
														if(Float.parseFloat((String)value)<min){
															MessageDialog.openError(getShell(), "ERROR", "The "+slot.toString()+" value < "+slot.facets.getf("min"));
															return;
														}
													}
												}
												if(slot.facets.get("max")!=null){
													try{
														int max=slot.facets.geti("max");
														if(Float.parseFloat((String)value)>max){
															MessageDialog.openError(getShell(), "ERROR", "The "+slot.toString()+" value > "+slot.facets.geti("max"));
															return;
														}
													}catch(Exception e){
														float max=slot.facets.getf("max");
														if(Float.parseFloat((String)value)>max){
															MessageDialog.openError(getShell(), "ERROR", "The "+slot.toString()+" value > "+slot.facets.getf("max"));
															return;
														}
													}
													
												}
											
											}
											// int type
											if(typeid==4){
												if(slot.facets.get("min")!=null){
													if(Integer.parseInt((String)value)<slot.facets.geti("min")){
														MessageDialog.openError(getShell(), "ERROR", "The "+slot.toString()+" value < "+slot.facets.geti("min"));
														return;
													}
												}
												if(slot.facets.get("max")!=null){
													if(Integer.parseInt((String)value)>slot.facets.geti("max")){
														MessageDialog.openError(getShell(), "ERROR", "The "+slot.toString()+" value > "+slot.facets.geti("max"));
														return;
													}
												}
											
											}
								
											
											// Plain values are decoded from the edited text by the
											// slot type's default value and written to the device.
											sdc.getC().write(((PropertyModel)element).getParent(), slot,Value.defaultForType(typeid).decodeString((String)value));				
										}
									}
									
								}catch(Exception e){
									e.printStackTrace();
								}									
							}
						
							
						}
					}
				}
				
			}
        	
        });
        
        TreeColumn column1=new TreeColumn(propertyTTV.getTree(),SWT.CENTER);
        column1.setText("Property");
        TreeColumn column2=new TreeColumn(propertyTTV.getTree(),SWT.CENTER);
        column2.setText("Value");
        
        // Expands to the second level so component rows open to show their slot rows.
        propertyTTV.setAutoExpandLevel(2);
        propertyTTV.expandAll();
        
        for(int i=0;i<propertyTTV.getTree().getColumnCount();i++){
        	propertyTTV.getTree().getColumn(i).pack();
        }
        
        propertyTTV.getTree().setHeaderVisible(true);
        propertyTTV.getTree().setLinesVisible(true);
        propertyTTV.addDoubleClickListener(new IDoubleClickListener(){
        	public void doubleClick(DoubleClickEvent event) {
        		System.out.println("doubleclick");
				if(((TreeSelection)event.getSelection()).getFirstElement() instanceof PropertyModel){
					PropertyModel pm=(PropertyModel)((TreeSelection)event.getSelection()).getFirstElement();
					if(pm.getSlot().equals("meta")){
					}
					
				}
			}
        });
        
        propertyItem.setControl(propCom);
        propertyTabFolder.setSelection(propertyItem);
        
        CTabItem linksItem=new CTabItem(propertyTabFolder,SWT.NONE);
        linksItem.setText("Links");
        
        
        Composite linkCom=new Composite(propertyTabFolder,SWT.NONE);
        linkCom.setLayout(new FillLayout());
        linksTTV=new TreeViewer(linkCom,SWT.FULL_SELECTION);
        // Same half-width rule as the property pane, but the scrollbar width is subtracted only
        // when the rows are taller than the visible area.
        linksTTV.getTree().addControlListener(new ControlAdapter(){

        	@Override
            public void controlResized(ControlEvent e)
            {
                packAndFillLastColumn();
            }
            protected void packAndFillLastColumn()
            {
            	Tree tree=linksTTV.getTree();
                int columnsWidth = 0;
                for (int i = 0; i < tree.getColumnCount() - 1; i++)
                {
                    columnsWidth += tree.getColumn(i).getWidth();
                }
                org.eclipse.swt.graphics.Rectangle area = tree.getClientArea();
                Point preferredSize = tree.computeSize(SWT.DEFAULT, SWT.DEFAULT);
                int width = area.width - 2 * tree.getBorderWidth();
                if (preferredSize.y > area.height + tree.getHeaderHeight())
                {
                    // Only subtract the scrollbar width if there is actually a scrollbar
                    Point vBarSize = tree.getVerticalBar().getSize();
                    width -= vBarSize.x;
                }
                width+=18;
                for(int i=0;i<tree.getColumnCount();i++){
                	tree.getColumn(i).setWidth(width/2);
                }
            }

        });
        
        
        linksTTV.getTree().setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        
        // The Links pane reuses the property label provider with its own content provider; its
        // columns are From and To.
        linksTTV.setContentProvider(new LinkPropertyContentProvider());
        
        
        linksTTV.setLabelProvider(new PropertyTreeLabelProvider());
        
        linksTTV.setColumnProperties(new String[]{"From","To"});
        
        
        TreeColumn linkColumn1=new TreeColumn(linksTTV.getTree(),SWT.CENTER);
        linkColumn1.setText("From");
        TreeColumn linkColumn2=new TreeColumn(linksTTV.getTree(),SWT.CENTER);
        linkColumn2.setText("To");
        
        linksTTV.setAutoExpandLevel(2);
        linksTTV.expandAll();
        for(int i=0;i<linksTTV.getTree().getColumnCount();i++){
        	linksTTV.getTree().getColumn(i).pack();
        }
        linksTTV.getTree().setHeaderVisible(true);
        linksTTV.getTree().setLinesVisible(true);
        linksItem.setControl(linkCom);
        
        // The Slots pane lists Name, Type and Facets for the current selection.
        CTabItem slotsItem=new CTabItem(propertyTabFolder,SWT.NONE);
        slotsItem.setText("Slots");
        
        Composite slotCom=new Composite(propertyTabFolder,SWT.NONE);
        slotCom.setLayout(new FillLayout());
        slotsTTV=new TreeViewer(slotCom,SWT.FULL_SELECTION);
        slotsTTV.getTree().setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        
        slotsTTV.setContentProvider(new SlotsPropertyContentProvider());
        
        slotsTTV.setLabelProvider(new SlotsLabelProvider());
        
        slotsTTV.setColumnProperties(new String[]{"Name","Type","Facets"});
        
        
        TreeColumn slotColumn1=new TreeColumn(slotsTTV.getTree(),SWT.CENTER);
        slotColumn1.setText("Name");
        TreeColumn slotColumn2=new TreeColumn(slotsTTV.getTree(),SWT.CENTER);
        slotColumn2.setText("Type");
        TreeColumn slotColumn3=new TreeColumn(slotsTTV.getTree(),SWT.CENTER);
        slotColumn3.setText("Facets    ");
        
        slotsTTV.setAutoExpandLevel(2);
        slotsTTV.expandAll();
        for(int i=0;i<slotsTTV.getTree().getColumnCount();i++){
        	slotsTTV.getTree().getColumn(i).pack();
        }
        slotsTTV.getTree().setHeaderVisible(true);
        slotsTTV.getTree().setLinesVisible(true);
        
        slotsItem.setControl(slotCom);
        
        propertyTabFolder.setTabPosition(SWT.BOTTOM);	
        
        // Weights 0, 100 and 0 give all room to the editor column, hiding the device and property
        // columns until the sashes are dragged.
        form.setWeights(new int[]{0,100,0});
        return parent;
	}
	
	
	/**
	 * Menu bar of File, Edit, Tools, Advanced and Help, built from the actions made in the
	 * constructor.
	 */
	protected MenuManager createMenuManager(){
		MenuManager menuBar=new MenuManager();
		
		MenuManager fileMenu=new MenuManager("File");
		MenuManager editMenu=new MenuManager("Edit");
		MenuManager toolsMenu=new MenuManager("Tools");
		MenuManager advancedMenu=new MenuManager("Advanced");
		MenuManager helpMenu=new MenuManager("Help");
		
		menuBar.add(fileMenu);
		menuBar.add(editMenu);
		menuBar.add(toolsMenu);
		menuBar.add(advancedMenu);
		menuBar.add(helpMenu);
		
		fileMenu.add(openAction);
		fileMenu.add(saveAppAction);
		fileMenu.add(new Separator());
		fileMenu.add(closeAction);
		fileMenu.add(exitAction);
		
		editMenu.add(undoAction);
		editMenu.add(redoAction);
		editMenu.add(new Separator());
		editMenu.add(copyAction);
		editMenu.add(pasteAction);
		editMenu.add(deleteAction);
		editMenu.add(searchAction);
		
		toolsMenu.add(deployAction);
		toolsMenu.add(downloadAction);
		toolsMenu.add(userManagerAction);
		toolsMenu.add(appConfigurationAction);
		
		advancedMenu.add(kitManageAction);
		helpMenu.add(helpAction);
		helpMenu.add(aboutAction);
		helpMenu.add(new Separator());
		
		return menuBar;
	}
	
	/**
	 * Four tool bars: perspective, file, edit and device tools including the grid toggle.
	 */
	protected CoolBarManager createCoolBarManager(int style){
		CoolBarManager coolBar=new CoolBarManager(style);
		
		ToolBarManager persToolBar=new ToolBarManager(style);
		persToolBar.add(perspectiveAction);
		
		ToolBarManager fileToolBar=new ToolBarManager(style);
		fileToolBar.add(openAction);
		fileToolBar.add(saveAppAction);
		
		ToolBarManager editToolBar=new ToolBarManager(style);
		editToolBar.add(copyAction);
		editToolBar.add(pasteAction);
		editToolBar.add(deleteAction);
		
		ToolBarManager toolToolBar = new ToolBarManager(style);
		toolToolBar.add(deployAction);
		toolToolBar.add(downloadAction);
		toolToolBar.add(userManagerAction);
		toolToolBar.add(gridTurnAction);
		
		coolBar.add(persToolBar);
		coolBar.add(fileToolBar);
		coolBar.add(editToolBar);
			
		coolBar.add(toolToolBar);
		return coolBar;
	}
	
	public static AppMain getApp(){
		return app;
	}
	
	/**
	 * Entry point: open() blocks until the window closes, then preferences are saved and the
	 * display disposed; the finally block ends the process whether or not an exception occurred.
	 */
	public static void main(String[] args){
		AppMain window=new AppMain();
		
		window.setBlockOnOpen(true);
		try{
			window.open();
			window.savePreferences();
			Display.getCurrent().dispose();
		}
		catch(Exception e){
			e.printStackTrace();
			
		}finally{
			
			 System.exit(0);
		}
		System.exit(0);
	}

	public LinkToAction getLinkToAction() {
		return linkToAction;
	}

	public void setLinkToAction(LinkToAction linkToAction) {
		this.linkToAction = linkToAction;
	}

	public LinkComeAction getLinkComeAction() {
		return linkComeAction;
	}

	public void setLinkComeAction(LinkComeAction linkComeAction) {
		this.linkComeAction = linkComeAction;
	}
	
	/**
	 * Selection list of the current device, or null when sdc is null or no longer registered.
	 */
	public ArrayList getCurrentSelectedComponentList() {
		return (ArrayList)sdcTocurrentSelectedComponentList.get(sdc);
	}

	public ArrayList getCurrentSelectedComponentFigureList() {
		return (ArrayList)sdcTocurrentSelectedComponentFigureList.get(sdc);
	}

	public Hashtable getSdcTocurrentSelectedComponentList() {
		return sdcTocurrentSelectedComponentList;
	}

	public void setSdcTocurrentSelectedComponentList(
			Hashtable sdcTocurrentSelectedComponentList) {
		this.sdcTocurrentSelectedComponentList = sdcTocurrentSelectedComponentList;
	}

	public Hashtable getSdcTocurrentSelectedComponentFigureList() {
		return sdcTocurrentSelectedComponentFigureList;
	}

	public void setSdcTocurrentSelectedComponentFigureList(
			Hashtable sdcTocurrentSelectedComponentFigureList) {
		this.sdcTocurrentSelectedComponentFigureList = sdcTocurrentSelectedComponentFigureList;
	}

	public List getCopyList() {
		return CopyList;
	}

	public void setCopyList(List copyList) {
		CopyList = copyList;
	}

	public NewTabAction getNewTabAction() {
		return newTabAction;
	}

	public void setNewTabAction(NewTabAction newTabAction) {
		this.newTabAction = newTabAction;
	}

	public OpenAction getOpenAction() {
		return openAction;
	}

	public void setOpenAction(OpenAction openAction) {
		this.openAction = openAction;
	}

	public SaveAppAction getSaveAppAction() {
		return saveAppAction;
	}

	public void setSaveAppAction(SaveAppAction saveAppAction) {
		this.saveAppAction = saveAppAction;
	}

	public CloseAction getCloseAction() {
		return closeAction;
	}

	public void setCloseAction(CloseAction closeAction) {
		this.closeAction = closeAction;
	}

	public ExitAction getExitAction() {
		return exitAction;
	}

	public void setExitAction(ExitAction exitAction) {
		this.exitAction = exitAction;
	}

	public CopyAction getCopyAction() {
		return copyAction;
	}

	public void setCopyAction(CopyAction copyAction) {
		this.copyAction = copyAction;
	}

	public CutAction getCutAction() {
		return cutAction;
	}

	public void setCutAction(CutAction cutAction) {
		this.cutAction = cutAction;
	}

	public PasteAction getPasteAction() {
		return pasteAction;
	}

	public void setPasteAction(PasteAction pasteAction) {
		this.pasteAction = pasteAction;
	}

	public DeleteAction getDeleteAction() {
		return deleteAction;
	}

	public void setDeleteAction(DeleteAction deleteAction) {
		this.deleteAction = deleteAction;
	}

	public SelectAllAction getSelectAllAction() {
		return selectAllAction;
	}

	public void setSelectAllAction(SelectAllAction selectAllAction) {
		this.selectAllAction = selectAllAction;
	}

	public UndoAction getUndoAction() {
		return undoAction;
	}

	public void setUndoAction(UndoAction undoAction) {
		this.undoAction = undoAction;
	}

	public RedoAction getRedoAction() {
		return redoAction;
	}

	public void setRedoAction(RedoAction redoAction) {
		this.redoAction = redoAction;
	}

	public CreateUserLibAction getCreateUserLibAction() {
		return createUserLibAction;
	}

	public void setCreateUserLibAction(CreateUserLibAction createUserLibAction) {
		this.createUserLibAction = createUserLibAction;
	}

	public MakeLinkAction getMakeLinkAction() {
		return makeLinkAction;
	}

	public void setMakeLinkAction(MakeLinkAction makeLinkAction) {
		this.makeLinkAction = makeLinkAction;
	}

	public ArrangeVerticalAction getArrangeVerticalAction() {
		return arrangeVerticalAction;
	}

	public void setArrangeVerticalAction(ArrangeVerticalAction arrangeVerticalAction) {
		this.arrangeVerticalAction = arrangeVerticalAction;
	}

	public ArrangeHorizontalAction getArrangeHorizontalAction() {
		return arrangeHorizontalAction;
	}

	public void setArrangeHorizontalAction(
			ArrangeHorizontalAction arrangeHorizontalAction) {
		this.arrangeHorizontalAction = arrangeHorizontalAction;
	}

	public OptionsAction getOptionsAction() {
		return optionsAction;
	}

	public void setOptionsAction(OptionsAction optionsAction) {
		this.optionsAction = optionsAction;
	}

	public ManageDataFolderAction getManageDataFolderAction() {
		return manageDataFolderAction;
	}

	public void setManageDataFolderAction(
			ManageDataFolderAction manageDataFolderAction) {
		this.manageDataFolderAction = manageDataFolderAction;
	}

	public DeployAction getDeployAction() {
		return deployAction;
	}

	public void setDeployAction(DeployAction deployAction) {
		this.deployAction = deployAction;
	}

	public FullDeployAction getFullDeployAction() {
		return fullDeployAction;
	}

	public void setFullDeployAction(FullDeployAction fullDeployAction) {
		this.fullDeployAction = fullDeployAction;
	}

	public PreviewAction getPreviewAction() {
		return previewAction;
	}

	public void setPreviewAction(PreviewAction previewAction) {
		this.previewAction = previewAction;
	}

	public DownloadAction getDownloadAction() {
		return downloadAction;
	}

	public void setDownloadAction(DownloadAction downloadAction) {
		this.downloadAction = downloadAction;
	}

	public HelpAction getHelpAction() {
		return helpAction;
	}

	public void setHelpAction(HelpAction helpAction) {
		this.helpAction = helpAction;
	}

	public AboutAction getAboutAction() {
		return aboutAction;
	}

	public void setAboutAction(AboutAction aboutAction) {
		this.aboutAction = aboutAction;
	}
	public ReportIssuesAction getReportIssuesAction() {
		return reportIssuesAction;
	}

	public void setReportIssuesAction(ReportIssuesAction reportIssuesAction) {
		this.reportIssuesAction = reportIssuesAction;
	}
	
	public KitManageAction getKitManageAction() {
		return kitManageAction;
	}

	public void setKitManageAction(KitManageAction kitManageAction) {
		this.kitManageAction = kitManageAction;
	}

	public ComboContribution getDataFolderCombo() {
		return dataFolderCombo;
	}

	public void setDataFolderCombo(ComboContribution dataFolderCombo) {
		this.dataFolderCombo = dataFolderCombo;
	}

	public PerspectiveAction getPerspectiveAction() {
		return perspectiveAction;
	}

	public void setPerspectiveAction(PerspectiveAction perspectiveAction) {
		this.perspectiveAction = perspectiveAction;
	}

	public AddComponentAction getAddComponentAction() {
		return addComponentAction;
	}

	public void setAddComponentAction(AddComponentAction addComponentAction) {
		this.addComponentAction = addComponentAction;
	}

	public AddFolderAction getAddFolderAction() {
		return addFolderAction;
	}

	public void setAddFolderAction(AddFolderAction addFolderAction) {
		this.addFolderAction = addFolderAction;
	}

	public AddUserLibAction getAddUserLibAction() {
		return addUserLibAction;
	}

	public void setAddUserLibAction(AddUserLibAction addUserLibAction) {
		this.addUserLibAction = addUserLibAction;
	}

	public CTabFolder getDeviceTabFolder() {
		return deviceTabFolder;
	}

	public void setDeviceTabFolder(CTabFolder deviceTabFolder) {
		this.deviceTabFolder = deviceTabFolder;
	}

	public CTabFolder getLibraryTabFolder() {
		return libraryTabFolder;
	}

	public void setLibraryTabFolder(CTabFolder libraryTabFolder) {
		this.libraryTabFolder = libraryTabFolder;
	}

	public CTabFolder getEditorTabFolder() {
		return editorTabFolder;
	}

	public void setEditorTabFolder(CTabFolder editorTabFolder) {
		this.editorTabFolder = editorTabFolder;
	}

	public CTabFolder getPropertyTabFolder() {
		return propertyTabFolder;
	}

	public void setPropertyTabFolder(CTabFolder propertyTabFolder) {
		this.propertyTabFolder = propertyTabFolder;
	}

	public EditControl getEc() {
		return ec;
	}

	public void setEc(EditControl ec) {
		this.ec = ec;
	}

	public SedonaDeviceConnection getSdc() {
		return sdc;
	}

	public void setSdc(SedonaDeviceConnection sdc) {
		this.sdc = sdc;
	}

	public List getSedonaDeviceList() {
		return sedonaDeviceList;
	}

	public void setSedonaDeviceList(List sedonaDeviceList) {
		this.sedonaDeviceList = sedonaDeviceList;
	}

	public Hashtable getSdcToEcList() {
		return sdcToEcList;
	}

	public void setSdcToEcList(Hashtable sdcToEcList) {
		this.sdcToEcList = sdcToEcList;
	}

	public Hashtable getSdcToDevicetree() {
		return sdcToDevicetree;
	}

	public void setSdcToDevicetree(Hashtable sdcToDevicetree) {
		this.sdcToDevicetree = sdcToDevicetree;
	}

	public TreeViewer getTree() {
		return tree;
	}

	public void setTree(TreeViewer tree) {
		this.tree = tree;
	}

	public TreeViewer getKitTree() {
		return kitTree;
	}

	public void setKitTree(TreeViewer kitTree) {
		this.kitTree = kitTree;
	}

	public CTabItem getKitsItem() {
		return kitsItem;
	}

	public void setKitsItem(CTabItem kitsItem) {
		this.kitsItem = kitsItem;
	}

	public CTabItem getUserLibItem() {
		return userLibItem;
	}

	public void setUserLibItem(CTabItem userLibItem) {
		this.userLibItem = userLibItem;
	}

	public TreeViewer getPropertyTTV() {
		return propertyTTV;
	}

	public void setPropertyTTV(TreeViewer propertyTTV) {
		this.propertyTTV = propertyTTV;
	}
	public static void setApp(AppMain a){
		app=a;
	}

	public Hashtable getSedonaDataFolder() {
		return sedonaDataFolder;
	}

	public void setSedonaDataFolder(Hashtable sedonaDataFolder) {
		this.sedonaDataFolder = sedonaDataFolder;
	}

	public String getIpLastInput() {
		return ipLastInput;
	}

	public void setIpLastInput(String ipLastInput) {
		this.ipLastInput = ipLastInput;
	}

	public String getDataFolderLastInput() {
		return dataFolderLastInput;
	}

	public void setDataFolderLastInput(String dataFolderLastInput) {
		this.dataFolderLastInput = dataFolderLastInput;
	}

	public SoxComponent getLinkMarkComponent() {
		return linkMarkComponent;
	}

	/**
	 * Marking a component enables Complete Connection From with its name and records the current
	 * device as the link source's device; clearing it resets the label, disables the action and
	 * forgets the device.
	 */
	public void setLinkMarkComponent(SoxComponent linkMarkComponent) {
		this.linkMarkComponent = linkMarkComponent;
		if(linkMarkComponent!=null){
			linkFromAction.setText("Complete Connection From "+linkMarkComponent.name());
			linkFromAction.setEnabled(true);
			linkMarkDevice=sdc;
		}else{
			linkFromAction.setText("Complete Connection From");
			linkFromAction.setEnabled(false);
			linkMarkDevice=null;
		}
	}

	public LinkMarkAction getLinkMarkAction() {
		return linkMarkAction;
	}

	public void setLinkMarkAction(LinkMarkAction linkMarkAction) {
		this.linkMarkAction = linkMarkAction;
	}

	public LinkFromAction getLinkFromAction() {
		return linkFromAction;
	}

	public void setLinkFromAction(LinkFromAction linkFromAction) {
		this.linkFromAction = linkFromAction;
	}
	
	public List getIpList() {
		return ipList;
	}

	public void setIpList(List ipList) {
		this.ipList = ipList;
	}
	
	

	public boolean isZooming() {
		return isZooming;
	}
	public void setZooming(boolean isZooming) {
		this.isZooming = isZooming;
	}

	public List getLastPathList() {
		return lastPathList;
	}
	
	public ArrayList getLastComponentList() {
		return lastComponentList;
	}
	
	public List getLastFromLinkList() {
		return lastFromLinkList;
	}
	
	public List getLastToLinkList() {
		return lastToLinkList;
	}
	
	

	public ComponentFigure getSelectedLinkFromComponentFigure() {
		return selectedLinkFromComponentFigure;
	}
	public void setSelectedLinkFromComponentFigure(
			ComponentFigure selectedLinkFromComponentFigure) {
		this.selectedLinkFromComponentFigure = selectedLinkFromComponentFigure;
	}
	public ComponentFigure getSelectedLinkToComponentFigure() {
		return selectedLinkToComponentFigure;
	}
	public void setSelectedLinkToComponentFigure(
			ComponentFigure selectedLinkToComponentFigure) {
		this.selectedLinkToComponentFigure = selectedLinkToComponentFigure;
	}
	
}
