/*
 * Observable list of related documents that stores only their ids and resolves the documents when
 * they are read. The constructor picks the id source: with foreign constraints, a
 * Managed_foreign_list collects the ids of documents that reference the parent; otherwise a
 * PrimaryList takes the ids the parent itself lists under the relation name. ListAdapter sits
 * between ObservableList and that id list, mapping documents to ids on add and ids to documents on
 * get. The Handler keeps the ids in step with register and unregister events while preserving sort
 * order.
 */
package managed_data;

import fad.collection.event.ObservableList;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.xmldb.api.base.ResourceSet;
import org.xmldb.api.modules.XMLResource;

/**
 * Die Liste der m:n Relationen zu einem Primary-Document. Die Ids der Targets werden initial ermittelt und
 * intern für die spätere Verwendung gehalten.
 */
public class Managed_relation_list extends ObservableList<Managed_document> {
    private final ManagedRelationDescription mrd;
    private final Managed_document parent;
    @SuppressWarnings("unused")
    private final Managed_context ctx;

    public Managed_relation_list(ManagedRelationDescription mrd, Managed_document parent) {
        this.mrd = mrd;
        this.parent = parent;
        // Context the parent is assigned to; it may be null, as the following test allows.
        ctx = parent.assigned_context();
        if (ctx != null && !mrd.isUniqueEnabled()) {
        }
        // Foreign constraints select the foreign lookup, so each list draws its ids from one
        // source only.
        if (mrd.hasForeignConstraints()) {
            setCollection(new ListAdapter(new Managed_foreign_list(parent, mrd)));
        }
        else {
            PrimaryList delegate = new PrimaryList(parent, mrd);
            setCollection(new ListAdapter(delegate));
        }
    }

    @Override
    protected ListAdapter getCollection() {
        return (ListAdapter) super.getCollection();
    }

    public Managed_document create() {
        try {
            // A new document always uses the configuration of the first referenced entity type,
            // even when the relation lists several.
            final String config_path = mrd.configuration_path(mrd.reference_name(0));
            final String relation = mrd.getForeignName();
            return mrd.createDocumentByPath(config_path, parent, parent.getId(), relation);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public Managed_document get(int index) {
        return getList().get(index);
    }

    public Managed_document_id get_as_id(int index) {
        // Reads the raw id without resolving the document; the cast holds as long as getList()
        // returns the ListAdapter set in the constructor.
        return ((ListAdapter) getList()).getSubject().get(index);
    }

    @Override
    public int size() {
        return getList().size();
    }

    /**
     * Die sortierte Liste der Ids zu einem Document. Die Ids werden initial über die Relation ermittelt und
     * intern für die spätere Verwendung gehalten.
     */
    public static class PrimaryList extends ArrayList<Managed_document_id> {
        private static final long serialVersionUID = 1L;
        /**
         * Owner of the relation: configure() reads its ids, and add(int, ...) may write references
         * into it.
         */
        protected final Managed_document context_document;
        protected final ManagedRelationDescription mrd;

        public PrimaryList(Managed_document context_document, ManagedRelationDescription mrd) {
            this.context_document = context_document;
            this.mrd = mrd;
            // Runs from the constructor, so a subclass that overrides configure() sees its own
            // fields still unset.
            configure();
        }

        protected final Managed_document_id buildId(XMLResource resource) throws Managed_exception {
            // SQL resources are converted by the SQL store and all other resources by the XMLDB
            // store.
            if (resource instanceof SQLXMLResource) {
                return SQLDB_persistent_store.xmldb_resource_to_id(resource).get();
            }
            return XMLDB_persistent_store.xmldb_resource_to_id(resource).get();
        }

        /**
         * Returns null when the relation has no foreign constraints, when the query is null or
         * when the context has no store; callers treat null as no results. Any failure, including
         * a store that is not a Query_persistent_store, is rethrown with the query text.
         */
        protected final ResourceSet createResourceSet(String query) {
            try {
                if (!mrd.hasForeignConstraints())
                    return null;
                if (query == null) {
                    return null;
                }
                final Query_persistent_store store = (Query_persistent_store) context_document.id()
                        .persistent_store();
                if (store == null) {
                    return null;
                }
                return store.queryResourceSet(query);
            } catch (Exception e) {
                throw new RuntimeException(String.format("query failed: %s", query), e);
            }
        }

        protected final String relativeReferenceXPath() {
            StringBuffer bupath = new StringBuffer(); 
            bupath.append("References/Reference[@relation='");
            bupath.append(mrd.getForeignName());
            bupath.append("']");
            return bupath.toString();
        }

        /**
         * Maps each reference name to its configuration's entity base name. The set drops
         * duplicates, so two reference names with one entity type give one entry, and callers
         * receive it unmodifiable.
         */
        protected Set<String> entity_names() {
            int count = mrd.reference_count();
            Set<String> result =new HashSet<String>();
            for (int i = 0; i < count; i++) {
                final String referenceName = mrd.reference_name(i);
                final Managed_configuration config = Managed_configuration.load(mrd.configuration_path(referenceName)); 
                result.add(config.entity_base_name());
            }
            return Collections.unmodifiableSet(result);
        }

        protected void configure() {
            // ArrayList.addAll appends directly rather than through add, so ids keep the order
            // findIdsFor returns and no references are written.
            addAll(context_document.findIdsFor(mrd.getName()));
        }

        @Override
        public boolean add(Managed_document_id id) {
            // Binary search needs the list sorted by the ids' natural order. For [a, c], adding b
            // gives -2, so b is inserted at index 1. An id already present is not inserted again,
            // yet the call still returns true.
            int index = Collections.binarySearch(this, id);
            if (index < 0) {
                add(-index - 1, id);
            }
            return true;
        }

        /**
         * Fügt ein Managed_document_id an einer Position ein und ergänzt im Document die Referenz, falls sie noch
         * nicht existiert.
         * 
         * @param index das index der Stelle
         * @param id die auszuzeichnende Id
         */
        @Override
        public void add(int index, Managed_document_id id) {
            try
            {
                // References are written back only for lists without foreign constraints whose
                // document has a context and is rich, and only when that reference is missing, so
                // repeated adds write it once.
                if (!mrd.hasForeignConstraints() && context_document.hasContext()
                        && context_document.is_rich()) {
                    try {
                        if (!context_document.has_reference(id.relative_id(), mrd.getName())) {
                            context_document.add_reference(mrd.getName(), id.relative_id());
                        }
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }finally {
                // Because this is in finally, the id is inserted even when writing the reference
                // failed, and the exception still propagates afterwards. The caller must pass the
                // sorted position, since this method does not check it.
                addId(index, id);
            }
        }

        /**
         * Raw append and insert for subclasses, bypassing both sorting and reference writing.
         */
        protected void addId(Managed_document_id id) {
            super.add(id);
        }
        protected void addId(int index, Managed_document_id id) {
            super.add(index, id);
        }
    }

    @SuppressWarnings("unused")
    private class Handler implements Managed_document_event_handler
    {
        private final void on_document_unregistered(Managed_document transient_doc)
        {
            int index = Collections.binarySearch( getCollection().getSubject(), transient_doc.id() );
            // An absent id gives a negative index, and nothing is removed.
            if( index >= 0 )
            {
                remove( index );
            }
        }

        private final void on_document_registered(Managed_document regged_doc)
        {
            // Transient documents and documents without a store are ignored.
            if( regged_doc.isTransient() )
                return;
            if( !regged_doc.has_persistent_store() )
                return;
            final int count = mrd.reference_count();
            for( int i = 0; i < count; i++ )
            {
                final String referenceName = mrd.reference_name( i );
                final String config_path = mrd.configuration_path( referenceName );
                // A document matches when its configuration equals the path of one referenced
                // entity. If two reference names share a path, the second search finds the id and
                // skips it.
                if( regged_doc.getConfig().equals( config_path ) )
                {
                    int index = Collections.binarySearch( getCollection().getSubject(), regged_doc.id() );
                    if( index < 0 )
                    {
                        // The insertion point from the search keeps the ids sorted.
                        add( -index - 1, regged_doc );
                    }
                }
            }
        }

        @Override
        public void on_document_changed(final Managed_document model, EventType event_type)
        {
            switch( event_type )
            {
            case DOCUMENT_REGISTERED:
                on_document_registered( model );
                break;
            case DOCUMENT_UNREGISTERED:
                on_document_unregistered( model );
                break;
            default:
                break;
            }
        }
    }

    /**
     * Presents the id list as documents. Resolution uses the default context captured at
     * construction, not the parent's assigned context.
     */
    private class ListAdapter extends AbstractList<Managed_document> {
        private final PrimaryList subject;
        private final Managed_context ctx;

        public ListAdapter(PrimaryList subject) {
            ctx = Managed_context.getDefaultContext();
            this.subject = subject;
        }

        public PrimaryList getSubject() {
            return subject;
        }

        @Override
        public Managed_document get(int index) {
            try {
                Managed_document_id id = subject.get(index);
                // Each get resolves the document again; nothing is cached here.
                return ctx.existing(id);
            } catch (Managed_exception e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        public Managed_document remove(int index) {
            try {
                // The id is removed first and the document loaded afterwards, so a load failure
                // leaves the id already gone.
                Managed_document_id id = subject.remove(index);
                return Managed_document.load(id);
            } catch (Managed_exception e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        public boolean add(Managed_document newone) {
            // Delegates to the sorted add, so the document's position in the list follows its id.
            return subject.add(newone.id());
        }

        @Override
        public void add(int index, Managed_document newone) {
            // The index is passed through unchecked; the caller chooses the position.
            subject.add(index, newone.id());
        }

        @Override
        public int size() {
            return subject.size();
        }
    }

}
