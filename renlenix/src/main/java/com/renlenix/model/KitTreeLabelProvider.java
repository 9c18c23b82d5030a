/*
 * Labels the kit tree's type nodes with an icon and the text name [sizeB]. The icon comes from the
 * type's niagaraIcon facet, then its base type's facet, then a default. A 16x16 copy is made once
 * per source image and kept until dispose.
 */
package com.renlenix.model;

import com.renlenix.data.MyResourceManager;
import com.renlenix.xcpt.AppMain;

import java.util.HashMap;

import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;

import sedona.Type;

/**
 * 
 * 
 * Label provider implementation for device's kits tree. It will also adjust the
 * image size to 16x16 scale.
 * 
 */
public class KitTreeLabelProvider implements ILabelProvider {
	// the 16x16 copy of each icon, made once and disposed with the provider
	private HashMap<Image, Image> scaled = new HashMap<Image, Image>();

	public void addListener(ILabelProviderListener listener) {

	}

	/**
	 * Frees only the scaled copies this provider created; source images from MyResourceManager are
	 * left alone.
	 */
	public void dispose() {
		for (Image i : scaled.values())
			i.dispose();
		scaled.clear();
	}

	public boolean isLabelProperty(Object element, String property) {
		return false;
	}

	public void removeListener(ILabelProviderListener listener) {

	}

	public Image getImage(Object element) {
		if (!(element instanceof Type))
			return null;
		Image image = null;
		String imgPath = ((Type) element).manifest.facets.gets("niagaraIcon");
		if (imgPath != null && imgPath.length() > 9) {
			imgPath = imgPath.substring(9);
			String[] split = imgPath.split("/");
			String path = "";
			for (int i = 0; i < split.length - 1; i++)
				path += split[i] + "/";
			path += split[split.length - 1];
			image = MyResourceManager.getImage(path);
		} else {
			if (((Type) element).base != null)
				imgPath = ((Type) element).base.manifest.facets
						.gets("niagaraIcon");
			if (imgPath != null && imgPath.length() > 9) {
				imgPath = imgPath.substring(9);
				String[] split = imgPath.split("/");
				String path = "";
				for (int i = 0; i < split.length - 1; i++)
					path += split[i] + "/";
				path += split[split.length - 1];
				image = MyResourceManager.getImage(path);
			} else
				image = MyResourceManager.getImage("icons/component_type.png");
		}
		// Covers a resource path that MyResourceManager cannot load, so the scaling below gets the
		// default icon instead.
		if(image == null)
		{
			image = MyResourceManager.getImage("icons/component_type.png");
		}
		Image retImage = scaled.get(image);
		if (retImage != null)
			return retImage;
		ImageData tmp = image.getImageData();
		tmp = tmp.scaledTo(16, 16);
		// Needs the application shell to exist, since the new image is created on its display; the
		// map key is the source image, so types sharing an icon share one scaled copy.
		retImage = new Image(AppMain.getApp().getShell().getDisplay(), tmp);
		scaled.put(image, retImage);
		return retImage;
	}

	public String getText(Object element) {
		// A type named Add with sizeof 12 reads Add [12B]; any other element uses its toString.
		if (element instanceof Type)
			return ((Type) element).name + " [" + ((Type) element).manifest.sizeof + "B]";
		else
			return element.toString();
	}
}
