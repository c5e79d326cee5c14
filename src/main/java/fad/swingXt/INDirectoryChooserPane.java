/*
 * Pairs a directory chooser with a read-only text field that shows the chosen directory's absolute
 * path, plus buttons to open the chooser and to reset to a default backup folder. The chooser
 * holds the selection and the text field only displays it, so the dialog, the reset button and
 * setSelectedFile each update both together. A dialog pick that is writable may then dispatch an
 * optional action command. Data binding is bound while the pane is attached to a displayable
 * hierarchy and unbound when it is removed.
 */
package fad.swingXt;

import fad.app.impl.Application;
import fad.app.impl.dialog.Message_dialog;
import fad.swingXt.action.Action_dispatcher;
import fad.swingXt.binding.Binding;
import fad.swingXt.binding.BindingContext;
import fad.swingXt.binding.BindingSupport;
import fad.swingXt.binding.DefaultBindingSupport;
import fad.swingXt.resource.GUIResources;
import fad.swingXt.widget.ButtonBarPanel_modern;
import fad.util.Assert;
import fad.util.LogUtils;
import fad.util.SystemUtil;
import fad.util.io.Files;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

/**
 * Ein Panel, das einen INDirectoryChooser und einen Textfeld enthält, in das
 * der in INDirectoryChooser ausgewählte Verzeichnisname eingetragen wird.
 *
 */
@SuppressWarnings("serial")
public class INDirectoryChooserPane extends JComponent implements BindingSupport {

	private INDirectoryChooser chooser;

	/**
	 * Command passed to Action_dispatcher after an accepted selection; a null or empty value means
	 * nothing is dispatched.
	 */
	private String command;

	public void setActionCommand(String command){
		this.command = command;
	}
	
	private Swing_textfield textField;

	/**
	 * Only builds the chooser and text field; layout, title and buttons are set up solely by the
	 * style constructor.
	 */
	public INDirectoryChooserPane() {
		chooser = new INDirectoryChooser();
		textField = new Swing_textfield();
	}

	/**
	 *
	 * @param style
	 *            Wird SwingConstants.RIGHT übergeben, wird vor den
	 *            Buttons ein Füller eingefügt
	 */
	public INDirectoryChooserPane(int style) {
		chooser = new INDirectoryChooser();
		textField = new Swing_textfield();

		setLayout(new BorderLayout(3, 3));

		// create chooser stuff
		chooser.setDialogTitle("Zielverzeichnis wählen");
		chooser.setAccessory(new JLabel("Bitte wählen Sie ein Verzeichnis aus"));

		// The field is display-only, so the path can change only through the chooser dialog, the
		// default button or setSelectedFile.
		textField.setEditable(false);
		textField.setEnabled(false);
		textField.setToolTipText("ausgewähltes Verzeichnis");

		add(textField, BorderLayout.CENTER);

		ButtonBarPanel_modern bar = new ButtonBarPanel_modern(0, 2);

		JButton def = new JButton("Standardverzeichnis");
		def.setToolTipText("auf Standardverzeichnis zurücksetzen");
		def.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				reset_standard_dir();
			}
		});
		// The filler is added before any button so the buttons sit at the right end of the bar.
		if (style == SwingConstants.RIGHT) {
			bar.addFiller();
		}

		JButton b = new JButton("Verzeichnis wählen");
		bar.add(b);
		bar.addGap();
		bar.add(def);

		b.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Kept from before the dialog because the dialog may change the chooser's
				// selection, and a cancelled or rejected pick must restore it.
				File cur = chooser.getSelectedFile();
				int ans = chooser.showDialog(INDirectoryChooserPane.this,
						"Auswählen");

				File nextSel = chooser.getSelectedFile();
				if (ans == JFileChooser.CANCEL_OPTION) {
					// Falls der Dialog mit ,,CANCEL" geschlossen wurde, soll
					// der Wert beibehalten werden
					textField.setText(cur != null ? cur.getAbsolutePath() : "");
					chooser.setSelectedFile(cur);
				} else if (nextSel != null && !Files.canWrite(nextSel)) {
					String errorMsg = "Sie besitzen keine Schreibrechte für das ausgewählte Verzeichnis\nKorrigieren Sie die Rechte des Verzeichnisses oder wählen Sie ein anderes aus.";
					final Message_dialog dialog = new Message_dialog();
					dialog.setMessage(errorMsg, LogUtils.ERROR_INT);
					dialog.show();
					// Rejected pick: after the error message, text and chooser return to the
					// earlier selection.
					textField.setText(cur != null ? cur.getAbsolutePath() : "");
					chooser.setSelectedFile(cur);
				} else if (nextSel != null) {
					textField.setText(nextSel.getAbsolutePath());

					// Reached only for a writable new selection; an error from the command goes to
					// Assert.debug and does not leave the listener.
					if (command != null && command.length() > 0) {
						try {
							Action_dispatcher.getInstance().execute(command, null, this);
						} catch (Throwable ex) {
							Assert.debug(ex);
						}
					}
				}
			}
		});

		add(bar, BorderLayout.SOUTH);
	}

	private void reset_standard_dir() {
		// Default is the user's local app-data folder plus "/backup", so an app-data path X gives
		// X/backup; whether it exists or is writable is not checked here.
		String defaultDir = Application.app_advisor().getUserData().getLocalAppData() + "/backup";
		textField.setText(defaultDir);
		chooser.setSelectedFile(new File(defaultDir));
	}

	// wrapper methods for INDirectoryChooser
	public void addActionListener(ActionListener l) {
		chooser.addActionListener(l);
	}

	@Override
	public void addPropertyChangeListener(PropertyChangeListener listener) {
		// Registered on both the pane and the chooser so a listener sees property changes of
		// either, such as the chooser's selection.
		super.addPropertyChangeListener(listener);
		chooser.addPropertyChangeListener(listener);
	}

	@Override
	public void removePropertyChangeListener(PropertyChangeListener listener) {
		super.removePropertyChangeListener(listener);
		chooser.removePropertyChangeListener(listener);
	}

	public void removeActionListener(ActionListener l) {
		chooser.removeActionListener(l);
	}

	public void setSelectedFile(File f) {
		// Null is ignored, leaving both the chooser selection and the displayed text unchanged.
		if (f == null) {
			return;
		}

		chooser.setSelectedFile(f);
		textField.setText(f.getAbsolutePath());
	}

	public File getSelectedFile() {
		return chooser.getSelectedFile();
	}

	// ********************** BINDING SUPPORT *****************************
	private DefaultBindingSupport bs = new DefaultBindingSupport(this);

	static {
		// Runs once when the class loads, putting the delete icon into the shared image registry.
		GUIResources.getImageRegistry().put(
				"delete_enabled",
				SystemUtil.createImage(INDirectoryChooserPane.class,
						"images/enabled/delete_edit.gif"));
	}

	@Override
	public void addNotify() {
		super.addNotify();
		// Binding follows the display lifetime: bound after the native peer is created, unbound in
		// removeNotify before it is released.
		getBindingSupport().bind();
	}

	@Override
	public void removeNotify() {
		// Unbinding comes first so the binding is detached while the component is still fully
		// attached.
		getBindingSupport().unbind();
		super.removeNotify();
	}

	@Override
	public void unbind() {
		getBindingSupport().unbind();
	}

	/**
	 * @return Returns the bindingSupport.
	 */
	private DefaultBindingSupport getBindingSupport() {
		return bs;
	}

	@Override
	public void setBindingPath(String path, Object ownerKey) {
		getBindingSupport().setBindingPath(path, ownerKey);
	}

	@Override
	public String getBindingPath() {
		return getBindingSupport().getBindingPath();
	}

	@Override
	public BindingContext getBindingContext() {
		return getBindingSupport().getBindingContext();
	}

	@Override
	public Binding getBinding() {
		return getBindingSupport().getBinding();
	}

}
