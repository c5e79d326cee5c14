/*
 * Shows one relation's rows in a table with a column of buttons beside it: optional create
 * buttons, one per reference, then insert, open and delete. A selection listener turns open and
 * delete on or off as rows are selected, and setInsertQuery turns insert on or off. Before a
 * button or menu action is handed to the base class, actionPerformed copies the selected row's XML
 * node into the inherited item field. setModel must be called before getModel, because getModel
 * unwraps the adapter that setModel installs.
 */
package net.evvemex.ida.gui;

import fad.swingXt.Memento;
import fad.swingXt.Swing;
import fad.swingXt.Swing_popup_menu;
import fad.swingXt.Swing_table;
import fad.swingXt.binding.data.DOMTabularDataModel;
import fad.swingXt.binding.data.Data_model_to_table_model_adapter;
import fad.swingXt.dialog.ButtonAreaPanel;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableColumnModel;

import managed_data.ManagedRelationDescription;
import managed_data.Managed_ui_document;

import ixrerix.XML_element;

public class Relation_table extends Relation_component_base
{
	private Swing_table table;
	private ButtonAreaPanel panel;

	public Relation_table (ManagedRelationDescription info, Managed_ui_document doc, String controller_id)
	{
		super (info, doc, controller_id);
		createUI();
	}

	public TableColumnModel getColumnModel()
	{
		return table.getColumnModel();
	}

	/**
	 * Unwraps two layers: the table's plain model is assumed to be the
	 * Data_model_to_table_model_adapter from setModel, and its data model is assumed to be the
	 * DOMTabularDataModel passed in there.
	 */
	public DOMTabularDataModel getModel ()
	{ return (DOMTabularDataModel) ((Data_model_to_table_model_adapter)table.getPlainModel()).getDataModel(); }

	public void setMemento (Memento memento)
	{ table.setMemento (memento); }

	/**
	 * The insert button is enabled exactly while a query is set, so passing null disables it
	 * again; the null check covers a panel without a button named insert.
	 */
	@Override
	public void setInsertQuery (String xquery)
	{
		super.setInsertQuery (xquery);

		AbstractButton button = panel.getButton ("insert");
		if (button!=null)
			button.setEnabled (xquery!=null);
	}

	public void setVisibleRowCount (int count)
	{ table.setVisibleRowCount (count); }

	/** Added again to each selection model that a model brings along (Swing_table.setModel). */
	private final ListSelectionListener selection_listener = new ListSelectionListener()
		{
			@Override
			public void valueChanged (ListSelectionEvent e)
			{
				// getSelectedRow gives -1 when nothing is selected; open then only needs a
				// selection, while delete also needs the base class's canDelete.
				if (table.getSelectedRow() > -1)
				{
					panel.getButton ("open").setEnabled (true);
					panel.getButton ("delete").setEnabled (canDelete());
				}
				else
				{
					panel.getButton ("open").setEnabled (false);
					panel.getButton ("delete").setEnabled (false);
				}
			}
		};

	private void createUI()
	{
		table = new Swing_table();
		// Attached here to the table's first selection model; setModel attaches it again after a
		// model change.
		table.getSelectionModel().addListSelectionListener (selection_listener);

		int b_count = 3;
		panel = new ButtonAreaPanel (b_count, 1);
		JScrollPane scroller = new JScrollPane (table);
		panel.setContentPane (scroller);
		// Button clicks in the panel go to this component's actionPerformed.
		panel.addActionListener (this);

		setLayout (new BorderLayout());
		add (panel);

		// With no references there is no create button. With two or more, a popup button holds one
		// item per reference; references named A and B give the commands make#A and make#B. With
		// exactly one, a plain button carries make# plus that name.
		if (getRelationInfo().reference_count() > 0)
		{
			JButton button;
			if (getRelationInfo().reference_count() > 1)
			{
				JPopupMenu menu = new Swing_popup_menu();

				for (int i=0; i<getRelationInfo().reference_count(); i++)
				{
					String reference_name = getRelationInfo().reference_name (i);
					String reference_action = "make#" + reference_name;

					JMenuItem item = new JMenuItem();
					item.setText (reference_name);
					item.setActionCommand (reference_action);
					// Menu items live in the popup, not in the panel, so they are wired to this
					// listener directly.
					item.addActionListener (this);

					menu.add (item);
				}

				button = Swing.getPopupButton (menu);
			}
			else
			{
				String reference_action = "make#" + getRelationInfo().reference_name (0);

				button = new JButton ("Neu");
				button.setActionCommand (reference_action);
			}

			panel.addButton (button);
			panel.addGap (5);
		}

		panel.addButton ("insert", "Einfügen", false);
		panel.addGap (5);

		panel.addButton ("open", "Öffnen", false);
		panel.addGap (5);

		panel.addButton ("delete", "Löschen", false);
		// Open, insert and delete start disabled; selection and setInsertQuery enable them later.
		panel.getButton ("open").setEnabled (false);
		panel.getButton ("insert").setEnabled (false);
		panel.getButton ("delete").setEnabled (false);
	}

	@Override
	public void actionPerformed (ActionEvent e)
	{
		// The view row is converted to a model row because sorting or filtering can reorder the
		// view. With no selection, item keeps whatever value it had before.
		int i = table.getSelectedRow();
		if (i != -1)
		{
			i = table.convertRowIndexToModel (i);
			item = (XML_element) getModel().getRowNode (i);
		}

		super.actionPerformed (e);
	}

	public void setModel (DOMTabularDataModel model)
	{
		table.setModel (new Data_model_to_table_model_adapter (model));
		// Removing before adding keeps the listener from being registered twice when the selection
		// model did not change.
		table.getSelectionModel().removeListSelectionListener (selection_listener);
		table.getSelectionModel().addListSelectionListener (selection_listener);
	}
}
