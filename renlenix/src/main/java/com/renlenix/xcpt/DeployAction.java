package com.renlenix.xcpt;

import com.renlenix.dialog.KitManagerDialog;
import com.renlenix.model.SedonaDeviceConnection;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.widgets.FileDialog;

import sedona.Kit;
import sedona.offline.OfflineApp;
import sedona.offline.OfflineComponent;
import sedona.sox.SoxClient;
import sedona.sox.SoxComponent;
import sedona.sox.VersionInfo;

/**
 * This class implements the action for deploying steps of deploying sedona
 * application into a sedona device
 * 
 */
public class DeployAction extends Action {
	public DeployAction() {
		setText("Load from PC");
		setAccelerator(SWT.F5);
		setToolTipText("Load from PC");
		setImageDescriptor(ImageDescriptor.createFromFile(DeployAction.class,
				"icons/arrowRefresh.png"));
	}

	/**
	 * deploy an application from a sax file. <br>
	 * This file describes an application that is to be loaded into the device.
	 * In order to load the application into the device you go through the
	 * following steps:
	 * <ol>
	 * <li>the sax file is decoded into an offline application model
	 * <li>a check of the file's platform is done against the device
	 * <li>the kits the application refers to are checked against the kits
	 * running on the device. If any is incompatible the kit manager is shown,
	 * otherwise the app.sab is generated and copied to the sedona device.
	 * <li>the sedona device is restarted and will be running the new
	 * application
	 * <li>the device is reconnected
	 * </ol>
	 */
	public void run() {
		if (AppMain.getApp().sdc == null) {
			MessageDialog.openError(AppMain.getApp().getShell(), "ERROR!",
					"Please First Connect To A Sedona Device!");
			return;
		}
		SoxClient c = AppMain.getApp().sdc.getC();
		SoxComponent root = AppMain.getApp().sdc.getRoot();

		// If the version can't be read, version stays null and the platform check below is
		// skipped.
		VersionInfo version = null;
		try {
			version = AppMain.getApp().sdc.getC().readVersion();
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		try {
			FileDialog fileDialog = new FileDialog(AppMain.getApp().getShell(),
					SWT.OPEN);
			String[] filterExtensions = new String[1];
			filterExtensions[0] = "*.sax";
			fileDialog.setFilterExtensions(filterExtensions);
			fileDialog.setFilterPath("./Contemporary Controls/apps");
			String name = fileDialog.open();

			if (name == null)
				return;
			List<Kit> incompatibleKitList = new ArrayList();

			OfflineApp offlineApp = OfflineApp.decodeAppXml(new File(name));
			OfflineComponent plat = offlineApp.child("plat");
			// The plat component may sit at the app root or under service.
			if (plat == null)
				plat = offlineApp.child("service").child("plat");
			// Without a plat component the id stays an empty string, not null, so the equals call
			// below can't throw.
			String platformId = "";
			if (plat != null)
				platformId = plat.get("platformId").toString();

			if (version != null) {
				String devicePlatformId = version.platformId;
				if (!platformId.equals(devicePlatformId)) {
					MessageDialog
							.openError(AppMain.getApp().getShell(), "Error",
									"Incompatible app for this platform. This app is for "
											+ devicePlatformId);
					return;
				}
			}

			// A null result means a referenced kit doesn't match the device. incompatibleKitList
			// is then filled with those kits for the kit manager.
			OfflineApp resultApp = OfflineApp.decodeAppXmlOnLineWithResult(
					new File(name), incompatibleKitList);

			if (resultApp == null) {
				KitManagerDialog kitDialog = new KitManagerDialog(AppMain
						.getApp().getShell());
				kitDialog.setHighlightingMissingKits(incompatibleKitList);
				kitDialog.open();
				return;
			}
			// This is the directory of the chosen file, keeping its trailing separator. For
			// example, C:\apps\a.sax gives C:\apps\, and app.sab is written there.
			int dotIndex = name.lastIndexOf(File.separator);
			String sabFile = name.substring(0, dotIndex + 1);

			if (sabFile == null)
				return;
			File sabfile = new File(sabFile + "app.sab");

			resultApp.encodeAppBinary(sabfile);

			// The file is sent under a staging name and renamed afterwards. If the put throws, the
			// rename is never reached and app.sab on the device is left unchanged.
			AppMain.getApp().sdc.put(c, "app.sab.stage", sabFile + "app.sab");

			// The local app.sab is only a temporary copy for the upload.
			if (sabfile.exists()) {
				sabfile.delete();
			}

			c.renameFile("app.sab.stage", "app.sab");

			// Restarting makes the device run the newly renamed app.sab.
			c.invoke(root, root.slot("restart"), null);

			AppMain.getApp().sdc.setDirty(false);
			AppMain.logger.info("Sedona Device restart!");

			// This is held in a final local because the runnable runs later, and it replaces sdc.
			final SedonaDeviceConnection s = AppMain.getApp().sdc;

			AppMain.getApp().getShell().getDisplay()
					.asyncExec(new Runnable() {

						@Override
						public void run() {
							// The settings are copied before the old connection is removed, so the
							// reconnect goes to the same device.
							String df = s.getDfPath();
							String host = s.getHost();
							int port = s.getPort();
							String user = s.getUser();
							String pass = s.getPass();
							AppMain.getApp().removeSedonaDevice(s);
							CTabItem[] items = AppMain.getApp()
									.deviceTabFolder.getItems();
							if (items != null) {
								for (int i = 0; i < items.length; i++) {
									// Tabs still bound to the old connection are disposed.
									if (items[i].getData() == s) {
										items[i].dispose();
									}
								}
							}

							AppMain.getApp().sdc = new SedonaDeviceConnection(
									AppMain.getApp(), df, host, port, user, pass);
							AppMain.getApp().sdc.connect();
						}
					});

		} catch (Exception e) {
			e.printStackTrace();
			MessageDialog.openError(AppMain.getApp().getShell(), "Error", e
					.getMessage());
			AppMain.logger.error("Sedona Device restart Failed!");
		}
	}
}
