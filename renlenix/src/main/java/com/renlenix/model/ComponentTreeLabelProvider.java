/*
 * Supplies the icon and text for each device tree node, which is either a SedonaDeviceConnection
 * or a ComponentProxyModel. Icons come from the type's niagaraIcon facet, then the base type's
 * facet, then a default icon. Text is the platform id or the component name.
 */
package com.renlenix.model;

import com.renlenix.data.MyResourceManager;
import com.renlenix.xcpt.AppMain;

import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.swt.graphics.Image;

/**
 * 
 * Label provider implementation for device tree
 * 
 */
public class ComponentTreeLabelProvider implements ILabelProvider {

	public void addListener(ILabelProviderListener listener) {

	}

	public void dispose() {

	}

	public boolean isLabelProperty(Object element, String property) {
		return false;
	}

	public void removeListener(ILabelProviderListener listener) {

	}

	public Image getImage(Object element) {
		if (element instanceof SedonaDeviceConnection)
			return null;
		Image image = null;
		String imgPath = ((ComponentProxyModel) element).getContent().type.manifest.facets
				.gets("niagaraIcon");
		// Only a facet longer than nine characters is used; the first nine are dropped and the
		// rest is split on slashes and rejoined, which drops any trailing slash; e.g. a
		// 20-character value leaves an 11-character resource path.
		if (imgPath != null && imgPath.length() > 9) {
			imgPath = imgPath.substring(9);
			String[] split = imgPath.split("/");
			String path = "";
			for (int i = 0; i < split.length - 1; i++)
				path += split[i] + "/";
			path += split[split.length - 1];
			image = MyResourceManager.getImage(path);
		} else {
			// With no base type, imgPath keeps the type's own null or short value, so the check
			// below picks the default icon.
			if (((ComponentProxyModel) element).getContent().type.base != null)
				imgPath = ((ComponentProxyModel) element).getContent().type.base.manifest.facets.gets("niagaraIcon");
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
		return image;
	}

	public String getText(Object element) {
		if (element instanceof SedonaDeviceConnection){
			// With an app name the label reads platformId(appName), e.g. p and a give p(a); an
			// empty name gives the platform id alone.
			if(!((SedonaDeviceConnection)element).getRoot().getStr("appName").equals(""))
				return ((SedonaDeviceConnection)element).getVersion().platformId +"("+((SedonaDeviceConnection)element).getRoot().getStr("appName")+")";	
			else return ((SedonaDeviceConnection)element).getVersion().platformId;
		}
		else
		{
			// The app node gets a trailing asterisk while its connection reports unsaved changes.
			if(((ComponentProxyModel)element).getContent().type.qname.equals("sys::App") &&
					((ComponentProxyModel)element).getSdc().isDirty()){
				return ((ComponentProxyModel) element).getName()+"*";	
			}
			return ((ComponentProxyModel) element).getName();
		}
	}
}
