package com.renlenix.interfaces;

/**
 * Listener for component selection.
 * 
 */
public interface ComponentSelectionListener {
	
}
