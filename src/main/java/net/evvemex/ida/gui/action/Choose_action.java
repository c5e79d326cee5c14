/*
 * Lets the user pick or set up a child document and binds it to a parent. A choose document built
 * from a configuration is shown in a dialog, and its /Choose/Id and /Choose/Config results are
 * read back; a query instead opens an XQuery dialog that returns an id. A chosen id loads an
 * existing child, which is stored through the relation and referenced from the store document.
 * Without an id, a new child is created from the configuration, bound, filled with defaults and
 * shown. At the end the parent UI is re-transformed.
 */
package net.evvemex.ida.gui.action;

import fad.swingXt.Swing;
import fad.util.Assert;

import java.awt.Component;
import java.awt.Window;
import java.io.IOException;
import java.io.StringReader;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.swing.JFrame;

import galteza.text.Strings;

import managed_data.File_line;
import managed_data.ManagedRelationDescription;
import managed_data.Managed_document;
import managed_data.Managed_ui_document;

import net.evvemex.ida.gui.IDADialog;
import net.evvemex.ida.gui.IDAPageDescriptor;
import net.evvemex.ida.gui.IDAXQueryDialog;

import ixrerix.XML_element;
import ixrerix.XML_node;
import ixrerix.Xml;
import ixrerix.jaxp.JAXP_document;

public class Choose_action extends Managed_abstract_action
{
	public static final String ACTION_COMMAND = "cmd_choose";

	public Choose_action()
	{ super (ACTION_COMMAND); }

	@Deprecated
	private final XML_element createJAXPElement (XML_node uninserted) throws IOException
	{
		String node = uninserted.serialize (true);
		JAXP_document jaxp_doc = (JAXP_document) Xml.load (Xml.xml_input_source (new StringReader (node)), Xml.DocumentType.JAXP_TREE);
		return jaxp_doc.getRootElement();
	}

	@Deprecated
	protected void setDefaults (Managed_document choose_doc, Managed_document doc)
	{
		try
		{
			List defaults = choose_doc.xpath ("/*/Defaults/Default");

			if (doc != null)
			{
				// Transforming stays off while the values are written and is turned back on in the
				// finally block.
				doc.transform_enabled (false);

				for (int i = 0; i < defaults.size(); i++)
				{
					XML_element default_element = (XML_element) defaults.get (i);
					String xpath = default_element.attr_val ("path");

					XML_node path_node = doc.xpath_node (xpath);

					if (path_node != null)
					{
						if (path_node.isAttribute())
						{
							path_node.setText(default_element.text());

							doc.setChanged();
						}
						else if (path_node instanceof XML_element)
						{
							List nodes = default_element.child_nodes();

							// Removes the first child until none are left, emptying the element
							// before the defaults are copied in.
							while (((XML_element) path_node).has_child_nodes())
							{
								((XML_element)path_node).remove_child (((XML_element)path_node).child_nodes().get(0));
							}

							for (int j = 0; j < nodes.size(); j++)
							{
								XML_node newNode = (XML_node) nodes.get (j);

								if (!newNode.isAttribute() && !newNode.isText())
								{
									XML_element newElement = createJAXPElement (newNode);

									((XML_element)path_node).append_child (newElement);
								}
								else
								{
									path_node.setText (newNode.text());
								}
							}

							doc.setChanged();
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			Assert.debug (e);
			return;
		}
		finally
		{
			if (doc != null)
				doc.transform_enabled (true);
		}
	}

	@Override
	protected boolean doExecute() throws Throwable
	{
		// Missing ids become empty strings, so the isEmpty checks below stand for "not given".
		String parent_id = Strings.nullToEmpty((String)getParameter("parent_id"));
		String store_id = Strings.nullToEmpty((String)getParameter("store_id"));
		String configuration_name = (String) getParameter("config");
		String relationname = (String) getParameter("relation");
		String xpath = (String) getParameter("query");
		String rel = (String) getParameters().get("relation_to_parent");

		assert configuration_name != null;

		Window window = parent_window();
		Optional<Managed_ui_document> pui = parent_ui_document();
		if (pui.isPresent())
			super_parent = pui.get().model_document();

		// The working document is the loaded parent_id document if given, otherwise the parent
		// UI's document.
		Optional<Managed_document> parent_doc = parent_id.isEmpty() ? Optional.empty() : Optional.of(Managed_document.load(parent_id));
		Managed_document document = parent_doc.isPresent() ? parent_doc.get() : pui.get().getMNDocument();

		// The store target is the store_id document if one is given; else the parent_id document;
		// else the parent UI's model document.
		Optional<Managed_document> store_doc = store_id.isEmpty()
				? parent_id.isEmpty() ? Optional.of(pui.get().model_document()) : parent_doc
				: Optional.of(Managed_document.load (store_id));

		Managed_document choose_doc;
		String childid;

		// Configuration mode runs only with no query and a non-empty configuration name; when a
		// parent UI is present, the choose document is created with the working document.
		if ((xpath == null) && (configuration_name != null) && !configuration_name.isEmpty()) //Config muss vorhanden sein für Regelbasierte Navigation
		{
			if (pui.isPresent())
				choose_doc = Managed_document.create (configuration_name, document);
			else
				choose_doc = Managed_document.create(configuration_name);

			// A false result from showing the dialog ends the action with false.
			if (!show_document_edt(getView(choose_doc, null, pui, getParameters()), null, null, pui, (Component) getSource(), getParameters()))
				return false;

			// The choose dialog leaves its results in the document: the chosen id, and the
			// configuration to use for a new child.
			childid = choose_doc.xpath_val("/Choose/Id");

			configuration_name = choose_doc.xpath_val("/Choose/Config");
		}
		else if (xpath != null) //Wenn Id Auswahl mit Query gemacht wird (grobe Suche)
		{
			// Wraps the query in an element constructor, so a query Q becomes <r>{Q}</r>.
			String query = "<r>{"+xpath+"}</r>";

			ManagedRelationDescription info = getRelationInfo(document, relationname);

			IDAXQueryDialog XQueryDialog = new IDAXQueryDialog((JFrame) window, query, info, false);

			Swing.center(XQueryDialog);

			XQueryDialog.setModal(true);
			XQueryDialog.setVisible(true);

			// Cancelling the modal dialog, or closing it with no id, ends the action with false;
			// in this mode there is no choose document.
			if (XQueryDialog.isDialogCancelled())
				return false;

			childid = XQueryDialog.getId();

			if (childid == null)
				return false;

			choose_doc = null;
		}
		else
		{
			Assert.debug("no dialog or query info defined");
			return false;
		}

		ManagedRelationDescription info = null;
		if ((relationname != null) && (relationname.length() > 0))
			info = getRelationInfo(document, relationname);

		// Binding happens when relation info was found or a configuration name remains; otherwise
		// the defaults go into the working document itself.
		if ((info != null) || (configuration_name.length() > 0))
		{
			if (pui.isPresent())
			{
				// Bei der Erstellung eines neuen Dokuments einer Navigationsseite
				document.store(File_line.file_line("store_parent"));
			}

			// A chosen id means an existing child: it is stored through the relation, referenced
			// from the store document under relation_to_parent, and super_parent is marked changed
			// when it differs from the working document. Exceptions are logged, and the action
			// still returns true.
			if ((childid != null) && (childid.length() > 0))
			{
				try
				{
					Managed_document child = Managed_document.load(childid);

					if (info != null)
						info.storeDocument(child, document, info.getForeignName(), File_line.file_line("store_parent"));

					Managed_document target_doc = store_doc.get();

					if ((target_doc != null) && (rel != null))
						target_doc.add_reference(rel, child.id().absolute_id());

					if ((super_parent != document) && (super_parent != null))
					{
						super_parent.setChanged();
					}
				}
				catch (Exception e)
				{
					Assert.debug (e);
				}

				return true;
			}
			else if ((configuration_name != null) && (configuration_name.length() > 0))
			{
				// create template by config
				Managed_document child = Managed_document.create(configuration_name, document);

				// if we have relationinfo => bind child to parent
				if (info != null)
				{
					String tagname = info.getForeignName();
					String relation_doc_id = pui.get().getId();

					try
					{
						child = info.createDocumentByPath (configuration_name, pui.get(), relation_doc_id, tagname);

						if ((super_parent != document) && (super_parent != null))
						{
							super_parent.setChanged();
						}
					}
					catch (Exception e)
					{
						Assert.debug (e);
						return false;
					}

					installRelationHandler(child, info, document, tagname);
				}

				setDefaults(choose_doc, child);

				Managed_ui_document doc = getView(child, null, pui, getParameters());

				show_document(doc, null, null, pui);
			}
			else
			{
				Assert.debug("no configuration path available (/Choose/Config)");
				return false;
			}
		}
		else
		{
			setDefaults(choose_doc, document);
		}

		// und jetzt der ganze haufen selbst aktualisieren
		if (pui.isPresent())
			pui.get().transform();

		return true;
	}

	@Override
	protected boolean show_document_edt (Managed_ui_document doc, String level,
			String binding_path, Optional<Managed_ui_document> parent_ui, Component source,
			Map<Object, Object> params) {

		// Stores the wizard level and binding path in params and pushes them to the parent UI.
		// Then opens an IDADialog over the source's window with the overlay turned off. Always
		// returns true.
		params.put("wizard_level", level);
		params.put(Managed_ui_document.BINDING_PARAM_KEY, binding_path);

		parent_ui.get().putParameters (params);

		Window parent = Assert.notNull(Swing.window_ancestor (source), "no parent given");

		IDADialog dialog = new IDADialog(parent);
		dialog.setOverlayEnabled(false);
		dialog.showPage (new IDAPageDescriptor (doc));

		return true;
	}
}
