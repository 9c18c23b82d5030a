package com.renlenix.undo;

import java.util.ArrayList;
import java.util.List;

/**
 * Several commands done as one step (e.g. the moves of a multi-component drag).
 */
public class HybridCommand implements Command {
	private List<Command> commandList = new ArrayList<Command>();

	/**
	 * The list is stored by reference, so later changes to the caller's list change what undo and
	 * redo run.
	 */
	public void setCommandList(List<Command> commandList) {
		this.commandList = commandList;
	}

	public void undo() {
		// Undo runs the commands last to first, so each one is taken back against the state its
		// successor left. Redo replays them first to last.
		for (int i = commandList.size() - 1; i >= 0; i--) {
			commandList.get(i).undo();
		}
	}

	public void redo() {
		for (int i = 0; i < commandList.size(); i++) {
			commandList.get(i).redo();
		}
	}
}
