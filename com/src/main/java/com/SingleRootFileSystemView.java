/*
 * Gives a Swing file chooser a single root folder: the root passed to the constructor is returned
 * as the only root and as both the default and the home directory.
 */
package com;

import java.io.File;
import java.io.IOException;

import javax.swing.filechooser.FileSystemView;

/*
 * File system view with one root folder, so that a file chooser stays
 * inside that folder.
 */
public class SingleRootFileSystemView extends FileSystemView {
	File root;
	File[] roots = new File[1];

	public SingleRootFileSystemView(File root) {
		super();
		this.root = root;
		roots[0] = root;
	}

	@Override
	public File createNewFolder(File containingDir) throws IOException {
		File folder = new File(containingDir, "New Folder");
		// The first free name wins. If "New Folder" and "New Folder 2" exist, the loop stops at
		// "New Folder 3"; a failed mkdir then raises IOException.
		for (int i = 2; folder.exists(); i++) {
			folder = new File(containingDir, "New Folder " + i);
		}
		if (!folder.mkdir()) {
			throw new IOException("Unable to create folder " + folder);
		}
		return folder;
	}

	@Override
	public File getDefaultDirectory() {
		return root;
	}

	@Override
	public File getHomeDirectory() {
		return root;
	}

	@Override
	public File[] getRoots() {
		return roots;
	}
}
