package com.renlenix.model;

import sedona.kit.KitFile;

/**
 * data structure for device kits, it will hold the kit file and indicate whether it is selected.

 *
 */
public class KitItem {
	private KitFile kf;
	/**
	 * Starts false unless the constructor or setSelected says otherwise.
	 */
	private boolean selected = false;
	
	public KitItem(KitFile bestKF, boolean selected) {
		kf = bestKF;
		this.selected = selected;
	}
	public KitFile getKf() {
		return kf;
	}
	public void setKf(KitFile kf) {
		this.kf = kf;
	}
	public boolean isSelected() {
		return selected;
	}
	public void setSelected(boolean selected) {
		this.selected = selected;
	}
}
