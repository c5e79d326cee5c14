/*
 * Lets a user pick which columns of a Swing_table to export and runs the export as a background
 * task. It keeps the table, a description and a Memento node found from the table's column
 * identifiers. chooseColumns fills a modal dialog from the table's Data_model and places
 * remembered columns on the selected side in their stored order. On OK it returns the chosen
 * Meta_data in the order of the selected list, and otherwise an empty list. TableOutputTask hands
 * the chosen columns to toPdf, toXls, toCsv or toXml depending on the data support's type.
 */
package fad.swingXt.table;

import fad.app.impl.Application;
import fad.swingXt.DataSupport;
import fad.swingXt.Memento;
import fad.swingXt.Swing;
import fad.swingXt.Swing_button;
import fad.swingXt.Swing_panel;
import fad.swingXt.Swing_table;
import fad.swingXt.Swing_titled_separator;
import fad.swingXt.binding.data.Data_model;
import fad.swingXt.binding.data.Meta_data;
import fad.swingXt.dialog.ButtonAreaDialog;
import fad.swingXt.resource.ArrowIcon;
import fad.swingXt.task.Task_base;
import fad.swingXt.widget.ButtonBarPanel_modern;
import fad.util.StringUtil;

import info.clearthought.layout.TableLayout;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

/**
 * Swing table DataSupport implementation.
 * 
 */
public class TableDataSupport implements DataSupport {

	private Swing_table table;
	/**
	 * Starts empty. chooseColumns uses it as the dialog title and TableOutputTask uses it as the
	 * task description.
	 */
	private String description = "";
	/**
	 * Set by the first call to getMemento and reused after that.
	 */
	private Memento memento;

	/**
	 * Constructor for table data support.
	 * 
	 * @param table the table component to support (export)
	 */
	public TableDataSupport(Swing_table table) {
		super();
		this.table = table;
	}

	/**
	 * @return the supported table component
	 */
	public Swing_table getComponent() {
		return this.table;
	}

	/**
	 * Polls every 150 ms until the model's current loader is done, so rows are read only after
	 * loading. wait() needs this object's monitor, hence the synchronized block.
	 *
	 * @return false when the wait was interrupted; the interrupt is kept and the export ends
	 */
	protected boolean await_loading(Data_model model) {
		// A null model or a model with no current loader needs no waiting, so the method returns
		// true at once.
		if (model != null && model.current_loader() != null) {
			while (model.current_loader().is_loading()) {
				synchronized (this) {
					try {
						wait(150);
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
						return false;
					}
				}
			}
		}
		return true;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setDataSupportDescription(String description) {
		this.description = description;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getDataSupportDescription() {
		return this.description;
	}

	/**
	 * @return the memento for this data support.
	 */
	public Memento getMemento() {
		// The key is computed only on the first call, so later changes to the column model do not
		// change which node is used.
		if (this.memento == null) {
			Memento memento = Application.getInstance().getMemento();
			StringBuffer buffer = new StringBuffer();
			// Identifiers are joined with ";" after each one, so columns "a","b" give "a;b;". The
			// same columns in another order give another string and so another preference node.
			for (int i = 0; i < this.getComponent().getColumnModel().getColumnCount(); i++) {
				buffer.append(this.getComponent().getColumnModel().getColumn(i).getIdentifier());
				buffer.append(";");
			}
			String key = StringUtil.md5Decode(buffer.toString().getBytes());

			// Looks for an existing node of type "tableds" under the application memento and
			// creates one when none is found.
			this.memento = memento.getChildById("tableds", key);
			if (this.memento == null) {
				this.memento = memento.createChild("tableds", key);
			}
		}
		return this.memento;
	}

	/**
	 * Sets the preferences for this data support.
	 * 
	 */
	public void setMemento(List<Meta_data> defaultCols) {
		Memento memento = getMemento();
		int i = 0;
		// Drops the entries already stored through removeChild with type "column", so the stored
		// list reflects only the latest choice.
		for (Memento mem : memento.getChildMemento()) {
			memento.removeChild("column", mem.getId());
		}
		// A null or empty list leaves no entries. chooseColumns then treats the preferences as
		// absent.
		if (defaultCols != null) {
			for (Meta_data col : defaultCols) {
				Memento child = memento.createChild("column", col.getName());
				// The order is the 0-based position in the list: [x,y] stores x=0 and y=1.
				// chooseColumns later uses it as the insert position in the selected list.
				child.putInteger("order", i++);
			}
		}
	}

	/**
	 * Lets the user choose the columns to export.
	 */
	public List<Meta_data> chooseColumns() {
		List<Meta_data> result = new ArrayList<Meta_data>();

		Window dialogParentContainer = SwingUtilities.getWindowAncestor(this.getComponent());
		ChooseDialog columnChoose;
		if (dialogParentContainer instanceof Frame) {
			columnChoose = new ChooseDialog((Frame) dialogParentContainer, this.getDataSupportDescription(),
					"Bitte wählen Sie die gewünschten Spalten aus:");
		} else {
			columnChoose = new ChooseDialog((Dialog) dialogParentContainer, this.getDataSupportDescription(),
					"Bitte wählen Sie die gewünschten Spalten aus:");
		}
		Swing.center(columnChoose);
		@SuppressWarnings("rawtypes")
		Data_model dm = (Data_model) this.getComponent().getModel();
		Memento memento = getMemento();
		// Preferences count as present when at least one child exists. The "save selection"
		// checkbox is pre-ticked in that case.
		boolean bPreferencesAvailable = memento.getChildMemento().length > 0;
		columnChoose.setSavePreferences(bPreferencesAvailable);
		for (String column : dm.getFieldNames()) {
			Meta_data tc = dm.getMetaData(column);
			// Sequence-type columns and non-exportable columns are never offered in either list.
			if (tc.isSequenceTypeEnabled()) {
				continue;
			} else if (!tc.exportable()) {
				continue;
			}
			Memento preference = memento.getChildById("column", column);
			if (bPreferencesAvailable && preference != null) {
				// Orders may arrive out of sequence. Stored orders 2,0,1 for c,a,b give c appended
				// (index 2 is out of range for an empty list), then a at 0, then b at 1, ending as
				// [a,b,c].
				columnChoose.addSelectedItem(tc, preference.getInteger("order").intValue());
			} else {
				columnChoose.addAvailableItem(tc);
			}
		}
		// The dialog is modal, so this call blocks until the OK, Cancel or window close hides it.
		columnChoose.setVisible(true);

		// Any command other than "ok" returns an empty list. This includes closing the window
		// after "addItem", because lastActionCommand still holds that value.
		if ("ok".equals(columnChoose.getLastActionCommand())) {
			for (Object column : columnChoose.getSelectedColumns()) {
				result.add((Meta_data) column);
			}
			// When the box is unticked, the stored preferences are left as they were.
			if (columnChoose.savePreferences()) {
				this.setMemento(result);
			}
		}
		return result;
	}

	/**
	 * Column selection dialog.
	 * 
	 */
	private class ChooseDialog extends ButtonAreaDialog {

		private DefaultListModel availableListModel;
		private DefaultListModel selectedListModel;
		private JList availableList;
		private JList selectedList;
		private JCheckBox savePreferences;
		/**
		 * Holds the command of the button pressed last. Outside the dialog only the value "ok" is
		 * checked.
		 */
		private String lastActionCommand = "";

		public ChooseDialog(Dialog owner, String title, String text) {
			super(owner, title, true);
			this.init(title, text);
		}

		public ChooseDialog(Frame owner, String title, String text) {
			super(owner, title, true);
			// Only the Frame-owned variant is made resizable. The Dialog-owned one keeps
			// ButtonAreaDialog's setting.
			this.setResizable(true);
			this.init(title, text);
		}

		public void init(String title, String text) {
			this.setTitle(title);
			this.setMessage(text);
			// Two equal halves hold the lists, and a middle column at its preferred width holds
			// the transfer buttons.
			double[][] size = { { 0.50, TableLayout.PREFERRED, 0.50 }, { TableLayout.FILL } };
			Swing_panel main = new Swing_panel(new TableLayout(size));
			this.getContentPane().setLayout(new BorderLayout());

			Swing_panel leftPanel = new Swing_panel();
			Swing_panel rightPanel = new Swing_panel();
			leftPanel.setLayout(new GridBagLayout());
			rightPanel.setLayout(new GridBagLayout());

			Swing_titled_separator separator1 = new Swing_titled_separator("verfügbar");
			Swing_titled_separator separator2 = new Swing_titled_separator("ausgewählt");
			Swing_panel separatorPanel = new Swing_panel();
			separatorPanel.setLayout(new GridBagLayout());
			GridBagConstraints c = Swing.makeGBC(0, 0, GridBagConstraints.HORIZONTAL);
			c.weightx = 1;
			separatorPanel.add(separator2, c);
			// The up/down bar sits beside the "ausgewählt" separator and acts only on the selected
			// list.
			ButtonBarPanel_modern buttons = new ButtonBarPanel_modern(0, 4);
			buttons.setMinimumSize(new Dimension(0, 0));
			ArrowIcon buttonDown = new ArrowIcon(ArrowIcon.Direction.DOWN);
			ArrowIcon buttonUp = new ArrowIcon(ArrowIcon.Direction.UP);
			JButton moveUp = new Swing_button(buttonUp);
			JButton moveDown = new Swing_button(buttonDown);
			moveUp.putClientProperty("JButton.buttonType", "square");
			moveDown.putClientProperty("JButton.buttonType", "square");
			moveUp.setToolTipText("markierte Spalten nach oben verschieben");
			moveUp.addActionListener(event -> {
				int[] indices = selectedList.getSelectedIndices();
				int[] selectedIndices = new int[selectedList.getSelectedIndices().length];
				// Walks the selection from top to bottom. An item moves up only if it is not at 0
				// and the slot above is not held by a selected item that stayed. Selecting A,C,D
				// of A,B,C,D gives A,C,D,B with selection [0,1,2].
				for (int i = 0; i < indices.length; i++) {
					int index = indices[i];
					if (index > 0 && (i == 0 || selectedIndices[i - 1] < index - 1)) {
						// Inserting at index-1 pushes the original down to index+1, which is why
						// that index is removed next.
						selectedListModel.add(index - 1, selectedListModel.get(index));
						selectedListModel.remove(index + 1);
						selectedIndices[i] = index - 1;
					} else {
						selectedIndices[i] = index;
					}
				}
				selectedList.setSelectedIndices(selectedIndices);
				lastActionCommand = "selectedItemUp";
			});
			moveDown.setToolTipText("markierte Spalten nach unten verschieben");
			moveDown.addActionListener(event -> {
				int[] indices = selectedList.getSelectedIndices();
				int[] selectedIndices = new int[selectedList.getSelectedIndices().length];
				// Mirrors move-up from the bottom. An item moves down only if it is not last and
				// the slot below is not held by a selected item that stayed.
				for (int i = indices.length - 1; i >= 0; i--) {
					int index = indices[i];
					if (index < selectedListModel.size() - 1
							&& (i == indices.length - 1 || selectedIndices[i + 1] > index + 1)) {
						// Inserting at index+2 leaves the original still at index, so it is
						// removed there afterwards.
						selectedListModel.add(index + 2, selectedListModel.get(index));
						selectedListModel.remove(index);
						selectedIndices[i] = index + 1;
					} else {
						selectedIndices[i] = index;
					}
				}
				selectedList.setSelectedIndices(selectedIndices);
				lastActionCommand = "selectedItemDown";
			});
			buttons.addFiller();
			buttons.addFixed(moveUp);
			buttons.addFixed(moveDown);
			c = Swing.makeGBC(1, 0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL);
			c.weightx = 0;
			separatorPanel.add(buttons, c);
			c = Swing.makeGBC(0, 0, GridBagConstraints.HORIZONTAL);
			c.weighty = 0;
			c.weightx = 1;
			leftPanel.add(separator1, c);

			c = Swing.makeGBC(0, 0, GridBagConstraints.HORIZONTAL);
			c.weighty = 0;
			rightPanel.add(separatorPanel, c);

			this.availableListModel = new DefaultListModel();
			this.selectedListModel = new DefaultListModel();
			this.availableList = new JList(this.availableListModel);
			this.selectedList = new JList(this.selectedListModel);
			this.availableList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
			this.availableList.setLayoutOrientation(JList.VERTICAL);
			this.availableList.setVisibleRowCount(25);
			this.selectedList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
			this.selectedList.setLayoutOrientation(JList.VERTICAL);
			this.selectedList.setVisibleRowCount(25);
			JScrollPane leftListScroller = new JScrollPane(this.availableList);
			JScrollPane rightListScroller = new JScrollPane(this.selectedList);

			c = Swing.makeGBC(0, 1, GridBagConstraints.BOTH);
			c.weighty = 1;
			leftPanel.add(leftListScroller, c);

			c = Swing.makeGBC(0, 1, GridBagConstraints.BOTH);
			c.weighty = 1;
			rightPanel.add(rightListScroller, c);

			JPanel buttonPanel = new Swing_panel();
			// Six rows with a blank label first push the four transfer buttons below the top edge.
			// The vertical gap of -5 draws the rows closer together.
			buttonPanel.setLayout(new GridLayout(6, 1, 0, -5));
			buttonPanel.add(new JLabel(""));
			JButton leftToRightButton = new JButton(">");
			leftToRightButton.setPreferredSize(new Dimension(50, 20));
			leftToRightButton.setToolTipText("markierte Spalten hinzufügen");
			leftToRightButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// getSelectedValues returns an array copy, so removing items from the model
					// inside the loop does not disturb the iteration.
					for (Object selection : availableList.getSelectedValues()) {
						addSelectedItem(selection);
						removeAvailableItem(selection);
					}
					lastActionCommand = "addItem";
				}
			});
			JButton leftToRightAllButton = new Swing_button(">>");
			leftToRightAllButton.setPreferredSize(new Dimension(50, 20));
			leftToRightAllButton.setToolTipText("alle Spalten hinzufügen");
			leftToRightAllButton.addActionListener(event -> {
				// Copies every available item before clearing the list. Items already on the
				// selected side are skipped by addSelectedItem.
				for (int i = 0; i < availableListModel.getSize(); i++) {
					addSelectedItem(availableListModel.get(i));
				}
				availableListModel.clear();
				lastActionCommand = "addAllItems";
			});
			JButton rightToLeftButton = new JButton("<");
			rightToLeftButton.setPreferredSize(new Dimension(50, 20));
			rightToLeftButton.setToolTipText("markierte Spalten entfernen");
			rightToLeftButton.addActionListener(event -> {
				for (Object selection : selectedList.getSelectedValues()) {
					addAvailableItem(selection);
					removeSelectedItem(selection);
				}
				lastActionCommand = "removeItem";
			});
			JButton rightToLeftAllButton = new JButton("<<");
			rightToLeftAllButton.setPreferredSize(new Dimension(50, 20));
			rightToLeftAllButton.setToolTipText("alle Spalten entfernen");
			rightToLeftAllButton.addActionListener(event -> {
				for (int i = 0; i < selectedListModel.getSize(); i++) {
					addAvailableItem(selectedListModel.get(i));
				}
				selectedListModel.clear();
				lastActionCommand = "removeAllItems";
			});
			buttonPanel.add(leftToRightButton);
			buttonPanel.add(leftToRightAllButton);
			buttonPanel.add(rightToLeftButton);
			buttonPanel.add(rightToLeftAllButton);

			main.add(leftPanel, "0 0");
			main.add(buttonPanel, "1 0");
			main.add(rightPanel, "2 0");

			this.getContentPane().add(main, BorderLayout.CENTER);
			JPanel southPanel = new Swing_panel(new FlowLayout(FlowLayout.RIGHT));
			this.savePreferences = new JCheckBox("Auswahl speichern");
			southPanel.add(this.savePreferences);
			this.getContentPane().add(southPanel, BorderLayout.SOUTH);
			JButton okButton = new Swing_button("OK");
			okButton.addActionListener(event -> {
				// Sets the command before hiding, because hiding the modal dialog returns control
				// to chooseColumns, which reads it at once.
				lastActionCommand = "ok";
				setVisible(false);
			});
			JButton cancelButton = new Swing_button("Abbrechen");
			cancelButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					lastActionCommand = "cancel";
					setVisible(false);
				}
			});
			this.addFiller();
			this.addButton(cancelButton);
			this.addGap();
			this.addButton(okButton);
			this.setSize(500, 400);
		}

		public boolean addAvailableItem(Object obj) {
			// Duplicates are refused and reported as false, so each item appears at most once per
			// list.
			if (this.availableListModel.contains(obj)) {
				return false;
			} else {
				this.availableListModel.addElement(obj);
				return true;
			}
		}

		public boolean removeAvailableItem(Object obj) {
			return this.availableListModel.removeElement(obj);
		}

		public boolean addSelectedItem(Object obj) {
			if (this.selectedListModel.contains(obj)) {
				return false;
			} else {
				this.selectedListModel.addElement(obj);
				return true;
			}
		}

		public boolean addSelectedItem(Object obj, int position) {
			if (this.selectedListModel.contains(obj)) {
				return false;
			} else {
				// DefaultListModel.add throws ArrayIndexOutOfBoundsException when the position is
				// beyond the current size. The item is then appended instead.
				try {
					this.selectedListModel.add(position, obj);
				} catch (ArrayIndexOutOfBoundsException ex) {
					this.selectedListModel.addElement(obj);
				}
				return true;
			}
		}

		public boolean removeSelectedItem(Object obj) {
			return this.selectedListModel.removeElement(obj);
		}

		/**
		 * The order of this list becomes the column order of the export.
		 */
		public List<Object> getSelectedColumns() {
			List<Object> result = new ArrayList<Object>();
			for (int i = 0; i < this.selectedListModel.getSize(); i++) {
				result.add(this.selectedListModel.get(i));
			}
			return result;
		}

		public String getLastActionCommand() {
			return this.lastActionCommand;
		}

		public boolean savePreferences() {
			return this.savePreferences.isSelected();
		}

		public void setSavePreferences(boolean savePreferences) {
			this.savePreferences.setSelected(savePreferences);
		}
	}

	/**
	 * Runs one export through Task_base and keeps its output for getResult.
	 */
	class TableOutputTask extends Task_base {

		private Object result = null;
		private DataSupport ds;
		private List<Meta_data> cols;
		private char fieldSeparator;
		private char textDelimiter;

		public TableOutputTask(DataSupport ds, List<Meta_data> cols) {
			this.ds = ds;
			this.cols = cols;
		}

		public TableOutputTask(DataSupport ds, List<Meta_data> cols, char fieldSeparator, char textDelimiter) {
			this.ds = ds;
			this.cols = cols;
			this.fieldSeparator = fieldSeparator;
			this.textDelimiter = textDelimiter;
		}

		/**
		 * @see fad.swingXt.task.Task_base#asyncExecution()
		 */
		@Override
		protected void asyncExecution() throws Throwable {
			this.setText("Datenexport");
			this.setDescription(this.ds.getDataSupportDescription());
			this.fireProgressStarted(0, 0);
			// The output is chosen by the data support's runtime type. A type outside these four
			// leaves result null.
			if (this.ds instanceof TablePdfDataSupport) {
				this.result = ((TablePdfDataSupport) this.ds).toPdf(this.cols);
			} else if (this.ds instanceof TableXlsDataSupport) {
				this.result = ((TableXlsDataSupport) this.ds).toXls(this.cols);
			} else if (this.ds instanceof TableCsvDataSupport) {
				this.result = ((TableCsvDataSupport) this.ds).toCsv(this.cols, this.fieldSeparator, this.textDelimiter);
			} else if (this.ds instanceof TableXmlDataSupport) {
				this.result = ((TableXmlDataSupport) this.ds).toXml(this.cols);
			}
			// Reached only if the chosen export call returns without throwing.
			this.fireProgressEnded();
		}

		/**
		 * @see fad.swingXt.task.Task_base#executionStopped(boolean)
		 */
		@Override
		protected void executionStopped(boolean unexpectedly) {
		}

		/**
		 * Returns null before asyncExecution has assigned a result, or when no branch matched.
		 */
		public Object getResult() {
			return this.result;
		}
	}
}
