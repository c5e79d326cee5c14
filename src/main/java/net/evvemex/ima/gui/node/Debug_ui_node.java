/*
 * Adds a save command to the base node actions for editing documents as raw XML. When the command
 * runs, it copies the action parameters and defers the save to the AWT event queue. The save reads
 * the text of the first JEditTextArea in the window that holds the "__source__" component and
 * loads the element under the root "r". It then replaces the XML of the stored document with that
 * element's id and stores the document. Any exception is logged, reported through Error_support,
 * and makes the save return false.
 */
package net.evvemex.ima.gui.node;

import de.zendavio.util.Assert;

import fad.app.error.Error_support;
import fad.swingXt.JEditTextArea;
import fad.swingXt.Swing;
import fad.swingXt.action.Swing_action;

import java.awt.Container;
import java.awt.EventQueue;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedSet;

import javax.swing.SwingUtilities;

import managed_data.File_line;
import managed_data.Managed_document;

import ixrerix.XML_element;
import ixrerix.Xml;

/**
 * UI node class for debugging purposes.
 */
public class Debug_ui_node extends IMA_ui_node {
	/** [Declarations/Constants] ********************************************************************** **/

	public static final String SAVE_FROM_DI_COMMAND = "cmd_save_from_document_inspector";

	/** [Constructors/Initialisation] ***************************************************************** **/
	public Debug_ui_node(final Managed_document domain_object) {
		super(domain_object);
	}

	/** @inheritDoc */
	@Override
	protected SortedSet<Swing_action> create_actions() {
		final SortedSet<Swing_action> actions = super.create_actions();
		actions.add(new Action_handler(SAVE_FROM_DI_COMMAND));
		return actions;
	}

	/** [private inner classes] *********************************************************************** **/

	private class Action_handler extends Swing_action {
		public Action_handler(final String id) {
			setActionCommand(id);
		}

		/** @inheritDoc */
		@Override
		protected boolean doExecute() throws Throwable {
			final String command = getActionCommand();
			// The parameters are copied because the save runs later on the event queue and must
			// not see later changes to the action's own map.
			final Map<Object, Object> params = new HashMap<Object, Object>();
			params.putAll(getParameters());
			switch (command) {
				case SAVE_FROM_DI_COMMAND:
					// Returns true as soon as the save is queued; the save's own result is not
					// passed back to the caller.
					EventQueue.invokeLater(() -> save_document(params));
					return true;
				default:
					return false;
			}
		}

		// Stores the XML edited in the source window's text area back into its document
		private boolean save_document(final Map<Object, Object> params) {
			// "__source__" must be a Container inside a window holding at least one JEditTextArea;
			// otherwise the cast or get(0) throws outside the try block.
			final JEditTextArea text_area = Swing
					.components_by_class(
							SwingUtilities.getWindowAncestor(
									(Container) params.get("__source__")),
							JEditTextArea.class).get(0);

			final String xml = text_area.getText();
			try {
				final XML_element document = Xml.load(
						xml,
						Xml.DocumentType.JAXP_TREE)
						.xpath_elem(
						"/r/*");
				// The document to overwrite is found by the @id attribute of the edited element.
				final Managed_document original = Managed_document.load(
						document.xpath("@id")
								.get(0).text());
				// The element is serialized and parsed again, so the document gets a root element
				// of its own rather than a child of the editor's tree.
				original.xml_root_element(
						Xml.load(
								document.serialize(),
								Xml.DocumentType.JAXP_TREE)
								.getRootElement()
				);
				// The document is marked changed before store so that the new XML is written.
				original.setChanged();
				original.store(File_line.file_line("Debug_ui_node"));
			}
			catch (Exception e) {
				Assert.debug(e);
				Error_support.report(e);
				return false;
			}
			return true;
		}
	}
}
