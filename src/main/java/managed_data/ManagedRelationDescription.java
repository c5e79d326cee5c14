package managed_data;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A relation of a document type, as its config.xml declares it (element relation). A relation
 * names the document types it may point to (its references, each with the path of that type's
 * config.xml). A primary relation is kept in the owner's References (Reference elements with
 * relation = the relation's name and id = the related document's id). A relation with a foreign
 * name is kept on the other side: the related documents hold a Reference with relation = the
 * foreign name and id = the owner's id.
 */
public class ManagedRelationDescription
{
	/// what happens to a referencing document when the document it points to is deleted
	public enum DeleteState
	{
		/// the referencing document is deleted as well
		CASCADE,
		/// the reference is dropped from the referencing document
		NULLIFY,
		/// the delete is refused
		RESTRICT
	}

	private final String name;
	private final String foreign_name;
	private final boolean unique;
	private final boolean across;
	private final DeleteState delete;
	private final String[] foreign_possibilities;
	/// reference name -> path of the referenced type's config.xml
	private final Map<String, String> references = new LinkedHashMap<>(4);
	private boolean store_enabled = true;

	public ManagedRelationDescription(String name, String foreign_name, boolean unique, boolean across,
		DeleteState delete, String... foreign_possibilities)
	{
		this.name = name;
		this.foreign_name = foreign_name == null || foreign_name.isEmpty() ? null : foreign_name;
		this.unique = unique;
		this.across = across;
		this.delete = delete == null ? DeleteState.NULLIFY : delete;
		this.foreign_possibilities = foreign_possibilities == null ? new String[0] : foreign_possibilities;
	}

	/// adds a document type the relation may point to
	public void addReferenceConfiguration(String reference_name, String configuration_path)
	{
		references.put(reference_name, configuration_path);
	}

	public String getName()
	{
		return name;
	}

	/// the relation name under which the related documents point back, or null
	public String getForeignName()
	{
		return foreign_name;
	}

	/// true if the relation is kept by the related documents (it has a foreign name)
	public boolean hasForeignConstraints()
	{
		return foreign_name != null;
	}

	/// true if the relation holds at most one document
	public boolean isUniqueEnabled()
	{
		return unique;
	}

	/// true if the relation may point to documents of other stores or types than declared
	public boolean isAcross()
	{
		return across;
	}

	public DeleteState delete()
	{
		return delete;
	}

	public String[] getForeignPossibilities()
	{
		return foreign_possibilities.clone();
	}

	public int reference_count()
	{
		return references.size();
	}

	public String reference_name(int index)
	{
		return new ArrayList<>(references.keySet()).get(index);
	}

	/// the config.xml path of the referenced type of the given name; a relation with a single
	/// reference answers it for any name (e.g. its own name)
	public String configuration_path(String reference_name)
	{
		String path = references.get(reference_name);
		if ( path == null && references.size() == 1 )
			path = references.values().iterator().next();
		return path;
	}

	/// true if the relation may point to documents of the given configuration path
	public boolean configAllowed(String configuration_path)
	{
		String wanted = normalize(configuration_path);
		for ( String path : references.values() )
		{
			String p = normalize(path);
			if ( p.equals(wanted) || p.endsWith("/" + wanted) || wanted.endsWith("/" + p) )
				return true;
		}
		return false;
	}

	private static String normalize(String path)
	{
		String p = path == null ? "" : path.replace('\\', '/');
		while ( p.startsWith("/") )
			p = p.substring(1);
		return p;
	}

	public void setStoreEnabled(boolean store_enabled)
	{
		this.store_enabled = store_enabled;
	}

	public boolean isStoreEnabled()
	{
		return store_enabled;
	}

	/// links child to parent under this relation (from the side that keeps it); with store
	/// enabled the side that changed is stored
	public void addReference(Managed_document parent, Managed_document child, String relation)
		throws Managed_exception
	{
		if ( hasForeignConstraints() )
		{
			child.add_reference(relation != null ? relation : foreign_name, parent.getId());
			if ( store_enabled )
				child.store(File_line.file_line("addReference"));
		}
		else
		{
			parent.add_reference(relation != null ? relation : name, child.getId());
			if ( store_enabled )
				parent.store(File_line.file_line("addReference"));
		}
	}

	/// stores the related document and links it to the parent under this relation
	public void storeDocument(Managed_document related, Managed_document parent, String foreign_key,
		File_line file_line) throws Managed_exception
	{
		if ( hasForeignConstraints() )
		{
			related.add_reference(foreign_key != null ? foreign_key : foreign_name, parent.getId());
			related.store(file_line);
		}
		else
		{
			// a fixture (downloaded data; a class is held read only) is linked as it is
			if ( !related.id().is_fixture() )
				related.store(file_line);
			parent.add_reference(name, related.getId());
		}
	}

	/// a new document of the type at the given config.xml path, linked to the parent with the
	/// given id
	public Managed_document createDocumentByPath(String configuration_path, Managed_document parent,
		String parent_id, String relation) throws Managed_exception
	{
		Managed_configuration configuration = Managed_configuration.config_by_path(configuration_path);
		if ( configuration == null )
			throw new Managed_exception(Managed_exception.ErrorCode.CONFIG_NOT_FOUND, configuration_path);
		Persistent_store store = parent != null && parent.has_persistent_store() ? parent.persistent_store()
			: Managed_context.getDefaultContext().getDefaultPersistentStore();
		// in the default context, so that its store checks it in (triggers, time machine, listeners)
		Managed_document document = store.create(configuration, parent).assign();
		if ( hasForeignConstraints() )
			document.add_reference(relation != null ? relation : foreign_name, parent_id);
		else if ( parent != null )
			parent.add_reference(name, document.getId());
		return document;
	}

	public Managed_document createDocumentByPath(String configuration_path, Managed_ui_document parent,
		String parent_id, String relation) throws Managed_exception
	{
		return createDocumentByPath(configuration_path, parent.model_document(), parent_id, relation);
	}

	public Managed_document createDocument(String reference_name, Managed_ui_document parent,
		String parent_id, String relation) throws Managed_exception
	{
		return createDocumentByPath(configuration_path(reference_name), parent, parent_id, relation);
	}

	public Managed_document createDocument(String reference_name, Managed_ui_document parent,
		String relation) throws Managed_exception
	{
		return createDocumentByPath(configuration_path(reference_name), parent, parent.getId(), relation);
	}

	/// unlinks the document with the given id from the parent; with delete it is removed from the
	/// store as well
	public void removeObject(Managed_document parent, Managed_document_id id, boolean delete)
		throws Exception
	{
		if ( hasForeignConstraints() )
		{
			Managed_document related = Managed_document.load(id.toString());
			if ( related != null && related.remove_reference(parent.id(), foreign_name) )
				related.store(File_line.file_line("removeObject"));
		}
		else
		{
			if ( parent.remove_reference(id, name) && store_enabled )
				parent.store(File_line.file_line("removeObject"));
		}
		if ( delete )
			Managed_document.remove(id, File_line.file_line("removeObject"));
	}

	@Override
	public String toString()
	{
		return name;
	}
}
