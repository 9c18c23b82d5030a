/*
 * Contract for undoable edits: undo reverts one edit, and redo reapplies it.
 */
package com.renlenix.undo;

/**
 * Command interface
 * 
 */
public interface Command {
	public void undo();
	public void redo();
}
