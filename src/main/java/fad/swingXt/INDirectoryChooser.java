/*
 * Sets up a file chooser once, in its constructor, to pick a single directory, with no all-files
 * filter offered.
 */
package fad.swingXt;

import javax.swing.JFileChooser;

/**
 * A file chooser for directories only.
 */
public class INDirectoryChooser extends JFileChooser {

	private static final long serialVersionUID = 1L;

	public INDirectoryChooser() {
		super();
		setFileSelectionMode(DIRECTORIES_ONLY);
		setAcceptAllFileFilterUsed(false);
		setMultiSelectionEnabled(false);
	}
}
