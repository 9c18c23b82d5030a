/*
 * Caches SWT images by path in one static table shared by all callers. getImage loads a missing
 * entry through SWTResourceManager relative to AppMain's class, while getImage2 only looks up and
 * returns null on a miss.
 */
package com.renlenix.data;

import com.renlenix.xcpt.AppMain;

import java.util.Hashtable;

import org.eclipse.swt.graphics.Image;
import org.eclipse.wb.swt.SWTResourceManager;

public class MyResourceManager {
	public static Hashtable pathToImg = new Hashtable();

	
	public static Image getImage(String path){
		if(pathToImg.get(path)!=null)
			return (Image)pathToImg.get(path);
		else{
			Image image = SWTResourceManager.getImage(AppMain.class, path);
			pathToImg.put(path, image);
			return image;
		}
		
	}
	
	public static void addImage(String path, Image image){
		// Hashtable rejects null keys and values, so incomplete pairs are skipped rather than
		// thrown on.
		if(path!=null&&image!=null){
			pathToImg.put(path, image);
		}
	}
	
	public static  Image getImage2(String path){
		if(pathToImg.get(path)!=null)
			return (Image)pathToImg.get(path);
		else 
			return null;
	}
				
}
