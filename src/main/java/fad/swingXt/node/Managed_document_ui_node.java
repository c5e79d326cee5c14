package fad.swingXt.node;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

import javax.swing.Action;

import fad.collection.Insertion_order_set;
import fad.swingXt.action.ActionFace;
import fad.swingXt.action.Action_mgr;
import fad.swingXt.action.Swing_action;
import fad.swingXt.action.Swing_action_base;
import fad.swingXt.binding.data.Data_model;

import managed_data.File_line;
import managed_data.ManagedRelationDescription;
import managed_data.Managed_document;
import managed_data.Managed_document_id;
import managed_data.Managed_foreign_list;

import net.evvemex.crypt.String_encrypter;

/**
 * The node of a managed document (a record of the database): the base of every record's context
 * menu. It offers opening, deleting and removing the document from its parent's relation, and
 * hands the document on for drag and drop as the file that {@link #createFile()} makes.
 */
public class Managed_document_ui_node extends UI_node_base {

	public static final String CMD_OPEN = "cmd_open";
	public static final String CMD_DELETE = "cmd_delete";
	public static final String CMD_REMOVE = "cmd_remove";
	/** Parameters of the remove action: the id of the parent document and the relation's name. */
	public static final String PARENT_ID_PARAMETER_KEY = "parent_id";
	public static final String RELATION_PARAMETER_KEY = "relation";

	/** The id of the node's document. */
	protected Managed_document_id id;

	public Managed_document_ui_node(final Managed_document domain_object) {
		super(domain_object);
		this.id = domain_object != null ? domain_object.id() : null;
	}

	public Managed_document_ui_node(final Data_model.Record record) {
		super(record);
		if (record == null)
			this.id = null;
		else if (record.getId() instanceof Managed_document_id)
			this.id = (Managed_document_id) record.getId();
		else
			this.id = record.getDomainObject() instanceof Managed_document
					? ((Managed_document) record.getDomainObject()).id() : null;
	}

	/** The encrypter of exported record files (.imafile), with the key of this installation. */
	public static String_encrypter createStringEncrypter() {
		return new String_encrypter();
	}

	@Override
	public Managed_document domain_object() {
		return (Managed_document) super.domain_object();
	}

	public Managed_document getMNDocument() {
		return domain_object();
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<Managed_document> getProcessingDomainObjects() {
		return (List<Managed_document>) super.getProcessingDomainObjects();
	}

	@Override
	public String getToolTipText() {
		final Managed_document doc = domain_object();
		return doc != null ? doc.description() : null;
	}

	/** The face of the node's own action with the command. */
	@Override
	public ActionFace getFace(final String command) {
		return action(command).map(a -> new ActionFace(a)).orElse(null);
	}

	/** Open, delete and remove. */
	@Override
	protected SortedSet<Swing_action> create_actions() {
		final SortedSet<Swing_action> actions = new Insertion_order_set<Swing_action>();
		if (domain_object() == null)
			return actions;
		actions.add(new Open_document_action());
		actions.add(new Delete_action());
		actions.add(new Remove_action());
		return actions;
	}

	/**
	 * Opens the document through the application's "cmd_open" action, with the document's id (unless
	 * the parameters name one) and the given parameters.
	 */
	public boolean open(final Map<Object, Object> parameters) throws Throwable {
		final Managed_document doc = domain_object();
		final Action open = Action_mgr.getInstance().getAction(CMD_OPEN);
		if (doc == null || !(open instanceof Swing_action_base))
			return false;
		final Map<Object, Object> pars = new HashMap<>(parameters != null ? parameters : Collections.emptyMap());
		// a command that names its document (an entry of the history) opens that one
		pars.putIfAbsent("id", doc.id().toString());
		return ((Swing_action_base) open).execute(pars);
	}

	/** The ids of the document, of the documents it refers to and of those that point at it (a
	 *  customer's contracts, damages, notes, letters, assets, archive documents), as exported together. */
	public Set<Managed_document_id> exportObjectGraph(final Managed_document doc) {
		final Set<Managed_document_id> ids = new LinkedHashSet<>();
		ids.add(doc.id());
		ids.addAll(doc.references());
		for (final ManagedRelationDescription relation : doc.configuration().getRelationInfos())
			if (relation.hasForeignConstraints())
				ids.addAll(new Managed_foreign_list(doc, relation));
		return ids;
	}

	/** The file handed on for drag and drop; a plain document has none. */
	protected File createFile() {
		return null;
	}

	@Override
	public DataFlavor[] getTransferDataFlavors() {
		return new DataFlavor[] { DataFlavor.javaFileListFlavor };
	}

	@Override
	public boolean isDataFlavorSupported(final DataFlavor flavor) {
		return DataFlavor.javaFileListFlavor.equals(flavor);
	}

	@Override
	public Object getTransferData(final DataFlavor flavor) throws UnsupportedFlavorException, IOException {
		if (!isDataFlavorSupported(flavor))
			throw new UnsupportedFlavorException(flavor);
		final File file = createFile();
		return file == null ? Collections.emptyList() : Collections.singletonList(file);
	}

	/** The node this action works on: the next of its context, else the node that made it. */
	private static Managed_document_ui_node current(final UI_node_action_base action, final Managed_document_ui_node owner) {
		final java.util.Iterator<UI_node> it = action.ui_node_context().current_node_iterator();
		if (action.ui_node_context().count() > 0 && it.hasNext()) {
			final UI_node n = it.next();
			if (n instanceof Managed_document_ui_node)
				return (Managed_document_ui_node) n;
		}
		return owner;
	}

	/** Opens the node's document. */
	public class Open_document_action extends UI_node_action_base {
		public Open_document_action() {
			this(UI_node_context.global_ui_node_context());
		}

		Open_document_action(final UI_node_context ctx) {
			super(ctx);
			setActionCommand(CMD_OPEN);
			setName("Öffnen");
		}

		@Override
		protected boolean doExecute() throws Throwable {
			return current(this, Managed_document_ui_node.this).open(getParameters());
		}

		@Override
		protected UI_node_action_base create_ui_node_action(final UI_node_context ctx) {
			return new Open_document_action(ctx);
		}
	}

	/** Deletes the node's document from the database. */
	public class Delete_action extends UI_node_action_base {
		public Delete_action() {
			this(UI_node_context.global_ui_node_context());
		}

		Delete_action(final UI_node_context ctx) {
			super(ctx);
			setActionCommand(CMD_DELETE);
			setName("Löschen");
		}

		@Override
		protected boolean doExecute() throws Throwable {
			final Managed_document doc = current(this, Managed_document_ui_node.this).domain_object();
			if (doc == null)
				return false;
			setProgressDescription(doc.description() + " wird gelöscht.");
			doc.remove(File_line.file_line("Löschen", getClass().getName()));
			return true;
		}

		@Override
		protected UI_node_action_base create_ui_node_action(final UI_node_context ctx) {
			return new Delete_action(ctx);
		}
	}

	/**
	 * Removes the node's document from a relation of its parent (parameters "parent_id" and
	 * "relation"); the document itself stays.
	 */
	public class Remove_action extends UI_node_action_base {
		public Remove_action() {
			this(UI_node_context.global_ui_node_context());
		}

		Remove_action(final UI_node_context ctx) {
			super(ctx);
			setActionCommand(CMD_REMOVE);
			setName("Entfernen");
		}

		@Override
		protected boolean doExecute() throws Throwable {
			final Managed_document child = current(this, Managed_document_ui_node.this).domain_object();
			final Object parent_id = getParameter(PARENT_ID_PARAMETER_KEY);
			final String relation = (String) getParameter(RELATION_PARAMETER_KEY);
			if (child == null || parent_id == null || relation == null || relation.isEmpty())
				return false;
			final Managed_document parent = parent_id instanceof Managed_document_id
					? Managed_document.load((Managed_document_id) parent_id)
					: Managed_document.load(parent_id.toString());
			final ManagedRelationDescription info = parent.relation_info(relation);
			if (info == null)
				throw new IllegalArgumentException("invalid relationName: " + relation);
			setProgressDescription(child.description() + " wird entfernt.");
			info.removeObject(parent, child.id(), false);
			parent.transform(true);
			return true;
		}

		@Override
		protected UI_node_action_base create_ui_node_action(final UI_node_context ctx) {
			return new Remove_action(ctx);
		}
	}
}
