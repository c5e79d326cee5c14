/*
 * A file chooser that takes its UI delegate from an add-on registry and runs a configurable
 * command through the action dispatcher on a double-click. It can also fire an approve action
 * whenever the selected file changes. Binding starts in addNotify and ends in removeNotify, which
 * also stores the current directory in an attached memento. Setting a memento restores that
 * directory. A nested filter adapts a predicate to FileFilter.
 */
package fad.swingXt;

import fad.swingXt.action.Action_dispatcher;
import fad.swingXt.binding.Binding;
import fad.swingXt.binding.BindingContext;
import fad.swingXt.binding.BindingSupport;
import fad.swingXt.binding.DefaultBindingSupport;
import fad.swingXt.plaf.Swing_file_chooser_ui_addon;
import fad.swingXt.plaf.Swing_laf_addon_registry;
import fad.util.Assert;

import fusion.lang.Functions;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileSystemView;
import javax.swing.plaf.FileChooserUI;

/**
 * Decorated {@link JFileChooser}.
 * 
 * Adds {@link BindingSupport}, triggering of actions via double-clicks and
 * remembering the current directory in a {@link Memento}.
 */
public class Swing_file_chooser extends JFileChooser implements BindingSupport {

	public Swing_file_chooser() {
		init();
	}

	public Swing_file_chooser(File currentDirectory, FileSystemView fsv) {
		super(currentDirectory, fsv);
		init();
	}

	public Swing_file_chooser(File currentDirectory) {
		super(currentDirectory);
		init();
	}

	public Swing_file_chooser(FileSystemView fsv) {
		super(fsv);
		init();
	}

	public Swing_file_chooser(String currentDirectoryPath,
			FileSystemView fsv) {
		super(currentDirectoryPath, fsv);
		init();
	}

	public Swing_file_chooser(String currentDirectoryPath) {
		super(currentDirectoryPath);
		init();
	}

	/**
	 * The delegate comes from Swing_laf_addon_registry instead of the UIManager. The static block
	 * registers the file chooser add-on when the class loads, before any instance asks for its UI.
	 */
	public void updateUI() {
		this.setUI(Swing_laf_addon_registry.getUI(this));
	}

	public String getUIClassID() {
		return UI_CLASS_ID;
	}

	public FileChooserUI getUI() {
		return (FileChooserUI) ui;
	}

	/**
	 * Each constructor calls this after the superclass constructor has already run updateUI, so
	 * the UI is set a second time here before the listeners are attached.
	 */
	public void init() {
		updateUI();
		// While approveOnChange is set, a change of the selected file fires APPROVE_SELECTION.
		addPropertyChangeListener(evt -> {
			if (approveOnChange && SELECTED_FILE_CHANGED_PROPERTY.equals(evt.getPropertyName())) {
				fireActionPerformed(APPROVE_SELECTION);
			}
		});
		addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() == 2) {
					try {
						// The command is read at click time, so a later
						// setDoubleClickActionCommand takes effect without re-registering. Any
						// Throwable is passed to Assert.debug instead of leaving the event
						// handler.
						Action_dispatcher.getInstance().execute(getDoubleClickActionCommand(), null, Swing_file_chooser.this);
					} catch (Throwable ex) {
						Assert.debug(ex);
					}
				}
			}
		});
	}

	private String doubleClickCommand = "cmd_ok";

	public void setDoubleClickActionCommand(String value) {
		doubleClickCommand = value;
	}

	public String getDoubleClickActionCommand() {
		return doubleClickCommand;
	}

	/**
	 * This is off by default; only setApproveSelectionOnChange(true) makes selection changes fire
	 * APPROVE_SELECTION.
	 */
	private boolean approveOnChange = false;

	public void setApproveSelectionOnChange(boolean v) {
		approveOnChange = v;
	}

	private final DefaultBindingSupport bs = new DefaultBindingSupport(this);

	static {
		Swing_laf_addon_registry.put_addon(new Swing_file_chooser_ui_addon());
	}

	@Override
	public void addNotify() {
		super.addNotify();
		getBindingSupport().bind();
	}

	private Memento memento;

	@Override
	public void removeNotify() {
		// Binding is released before the directory is saved and before the peer goes away. The
		// path is stored under "path" only when a memento is attached.
		getBindingSupport().unbind();
		if (memento != null)
			memento.putString("path", getCurrentDirectory().getAbsolutePath());
		super.removeNotify();
	}

	public void setSelectedFile(File f) {
		super.setSelectedFile(f);
	}

	public void unbind() {
		getBindingSupport().unbind();
	}

	private DefaultBindingSupport getBindingSupport() {
		return bs;
	}

	public void setBindingPath(String path, Object source) {
		getBindingSupport().setBindingPath(path, source);
	}

	public String getBindingPath() {
		return getBindingSupport().getBindingPath();
	}

	public BindingContext getBindingContext() {
		return getBindingSupport().getBindingContext();
	}

	public Binding getBinding() {
		return getBindingSupport().getBinding();
	}

	public Memento getMemento() {
		return memento;
	}

	/**
	 * m must not be null, because getString is called on it. If no "path" is stored, the current
	 * directory stays as it is.
	 */
	public void setMemento(Memento m) {
		memento = m;
		String str = m.getString("path");
		if (str != null) {
			setCurrentDirectory(new File(str));
		}
	}

	/**
	 * accept hands every file to the predicate, directories included, so the predicate alone
	 * decides what is listed. Description and wildcard stay null until they are set.
	 */
	public static class FileFilterAdapter extends FileFilter {

		private final Functions.Predicate<File> predicate;

		private String description;
		private String wildcard;

		public FileFilterAdapter(Functions.Predicate<File> predicate) {
			this.predicate = predicate;
		}

		public String getDescription() {
			return description;
		}

		/**
		 * Setzt die Beschreibung zur FileFilter-Instanz.
		 */
		public void setDescription(String description) {
			this.description = description;
		}

		@Override
		public boolean accept(File f) {
			return predicate.apply(f);
		}

		/**
		 * Liefert auf Wunsch einen String in Form eines Wildcards <br/>
		 * (z.B. einer Extension) welche die Dateien bezeichnen,die mit diesem
		 * <br/>
		 * {@link FileFilter} akzeptiert werden.
		 */
		public String getWildcard() {
			return wildcard;
		}

		/**
		 * Setzt den Wildcard fuer diesen {@link FileFilter}.
		 */
		public void setWildcard(String wildcard) {
			this.wildcard = wildcard;
		}
	}

	/**
	 * getUIClassID returns this key, the same one JFileChooser uses for its delegate.
	 */
	public static final String UI_CLASS_ID = "FileChooserUI";
}
