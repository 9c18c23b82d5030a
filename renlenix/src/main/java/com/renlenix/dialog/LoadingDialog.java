/*
 * Shows a modal window with no buttons that plays the loading GIF bundled with AppMain; nothing
 * here closes it, so the code that opens it must close it.
 */
package com.renlenix.dialog;

import com.renlenix.xcpt.AppMain;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.wb.swt.SWTResourceManager;

public class LoadingDialog extends Dialog {
	public Label percentage;

	/**
	 * Create the dialog.
	 * @param parentShell
	 */
	public LoadingDialog(Shell parentShell) {
		super(parentShell);
		// Without SWT.TITLE or SWT.CLOSE in the style, the window has no title bar or close box.
		this.setShellStyle(SWT.APPLICATION_MODAL | SWT.BORDER);
	}

	/**
	 * Create contents of the dialog.
	 * @param parent
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		parent.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		Composite container = (Composite) super.createDialogArea(parent);
		// Null layout: children are placed with absolute bounds, and the composite spans the same
		// 320x340 returned by getInitialSize.
		container.setLayout(null);
		
		Composite composite = new Composite(container, SWT.NONE);
		composite.setBounds(0, 0, 320, 340);
		
	   ImageViewer ic = new ImageViewer(composite);
	     ImageLoader loader = new ImageLoader();
		    ImageData[] imageDatas = loader.load(AppMain.class.getResourceAsStream("icons/loading.gif"));
		    // An empty result shows nothing; one frame is shown still, and several frames go to
		    // setImages starting at frame 0.
		    if (imageDatas.length > 0) {
		     if (imageDatas.length == 1) {
		     ic.setImage(imageDatas[0]);
		       }  else {
		      ic.setImages(imageDatas, 0);
		         }
		       }
		 ic.pack();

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
		return new Point(320, 340);
	}
}
