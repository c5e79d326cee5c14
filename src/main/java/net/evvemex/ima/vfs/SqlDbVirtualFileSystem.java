/*
 * Presents an SQL-backed XML store and its managed documents as a virtual file system. Lookups
 * resolve the path afresh through SqlDbNode.find, which walks from the root node one segment at a
 * time. Each segment becomes a collection, which counts as a directory, a resource, or a set of
 * managed documents reached by id or by relation. Reads return a parsed resource tree kept in the
 * shared virtual-file cache, or the documents themselves. Writes through asByteTarget store the
 * XML text under the virtual path and drop that file's cached tree.
 */
package net.evvemex.ima.vfs;

import fad.cache.api.Cache;
import fad.cache.impl.CacheTypes;
import fad.util.io.Files;

import fusion.lang.Strings;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.Optional;

import javax.xml.parsers.ParserConfigurationException;

import galteza.collection.AbstractIterable;
import galteza.core.Assert;
import galteza.io.ByteSource;
import galteza.io.ByteTarget;
import galteza.io.CharTarget;
import galteza.io.FileSystem;
import galteza.io.Physical_file;
import galteza.io.Virtual_file;

import managed_data.Invalid_document_id_error;
import managed_data.Managed_context;
import managed_data.Managed_document;
import managed_data.Managed_document_id;
import managed_data.Managed_exception;
import managed_data.SQLDB_persistent_store;
import managed_data.SQLXMLCollection;
import managed_data.SQLXMLResource;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xmldb.api.base.Resource;
import org.xmldb.api.base.XMLDBException;
import org.xmldb.api.modules.XMLResource;

import ixrerix.Xml;
import ixrerix.XmlDocument;
import ixrerix.sax.ToCharTargetContentHandler;
import ixrerix.saxon.Tiny_document;

public class SqlDbVirtualFileSystem implements FileSystem
{
    final private Managed_context documentContext;
    final private SqlDbNode rootCollection;
    final private SQLDB_persistent_store sqldb_persistent_store;
    /**
     * The cache ImaVirtualFileSystem registers under VIRTUAL_FILE_2_XML_DOCUMENT; its loader calls
     * back into asObjectRepresentation, and asByteTarget invalidates entries after a write.
     */
    final private Cache<Virtual_file, XmlDocument> cache;

    /**
     * A node with a collection and no resource counts as a directory. Everything else counts as a
     * file.
     */
    private final class SqlDbNode
    {
        private final SQLXMLCollection collection;
        /**
         * Not final because the constructors taking documents never assign it, so it stays null
         * there.
         */
        private XMLResource resource;
        private final Iterable<Managed_document> documents;

        SqlDbNode(SQLXMLCollection collection)
        {
            this.collection = collection;
            this.resource = null;
            this.documents = AbstractIterable.empty();
        }

        /**
         * Document nodes have no collection, so they count as files, and find can descend from
         * them only through a relation.
         */
        SqlDbNode(Iterable<Managed_document> documents)
        {
            this(null, documents);
        }

        SqlDbNode(SQLXMLCollection collection, Iterable<Managed_document> documents)
        {
            this.collection = collection;
            this.documents = documents;
        }

        SqlDbNode(SQLXMLCollection collection, XMLResource resource)
        {
            this.collection = collection;
            this.resource = resource;
            this.documents = AbstractIterable.empty();
        }

        boolean isDirectory()
        {
            return collection != null && resource == null;
        }

        boolean isFile()
        {
            return !isDirectory();
        }

        public Resource getResource()
        {
            return resource;
        }

        public SQLXMLResource getAsXmlResource()
        {
            return (SQLXMLResource) getResource();
        }

        public Iterable<Managed_document> getManagedDocuments()
        {
            return documents;
        }

        /**
         * Resolves file by first resolving its parent, recursing until the path equals root, which
         * returns this node; a null parent result propagates as null. Every call walks the whole
         * path again, since nothing is memoized.
         */
        private SqlDbNode find(Virtual_file root, Virtual_file file)
        {
            Assert.notNull(root);
            Assert.notNull(file);

            if (root.equals(file))
            {
                return this;
            }

            SqlDbNode parentNode = find(root, file.parent());

            if (parentNode == null)
            {
                return null;
            }

            try
            {
                // unterhalb eines Dokuments: Relation des ersten Dokuments auflösen
                for (Managed_document document : parentNode.getManagedDocuments())
                {
                    Iterable<Managed_document> relationDocuments = document.getRelational(Strings.capitalize(Files.getBaseName(file.getPath().toString())));
                    if (relationDocuments == null)
                        relationDocuments = AbstractIterable.empty();
                    return new SqlDbNode(relationDocuments);
                }
                // A parent with neither documents nor a collection, such as an empty relation
                // node, has no children.
                if (parentNode.collection == null)
                    return null;

                // wir wollen hier nicht file.getName() weil der vfs pfad fehlt
                String fileName = file.getPath().toString();
                // Checks only the last path segment for an extension.
                boolean hasExtension = file.getName().lastIndexOf('.') >= 0;

                SQLXMLCollection collection = null;
                // A segment without a dot always resolves to a directory, either an existing child
                // collection or a new SQLXMLCollection named by the full path, so any such path
                // below a collection exists.
                if (!hasExtension)
                {
                    collection = parentNode.collection.getChildCollection(fileName);
                    if (collection == null)
                        collection = new SQLXMLCollection(fileName, parentNode.collection);
                }

                if (collection != null)
                {
                    return new SqlDbNode(collection);
                }
                else
                {
                    String base = Files.getBaseName(file.getName());
                    String ext = Files.getExtension(file.getName()).toLowerCase();

                    // Builds the document id from the parent path and the base name with .xml,
                    // whatever extension was asked for, so c42.json and c42.xml map to the same
                    // id.
                    String fname = new galteza.text.StringBuilder().join(file.parent().getPath(), "/", base, ".xml").toString();
                    Managed_document_id id = Managed_document_id.get(fname);
                    String entityName = id.entity_name();

                    // Skips the document lookup for the entity cache, and when the base name
                    // contains the entity name case-insensitively, e.g. entity customer with base
                    // Customer1; a null entity name does not skip it, and the resource lookup
                    // below still runs.
                    if (!"cache".equals(entityName) && (entityName == null || !base.toLowerCase().contains(entityName.toLowerCase())))
                    {
                        Managed_document document = documentContext.existing(id);
                        if (document != null)
                        {
                            // An .xml request yields a document node; any other extension yields
                            // null, or an exception when the document implements MimeType.
                            switch (ext)
                            {
                            case "xml":
                                Iterable<Managed_document> documents = AbstractIterable.from(document);
                                // This node has no collection, so isDirectory reports false for
                                // it.
                                return new SqlDbNode(documents);
                            default:
                                if (document instanceof MimeType)
                                {
                                    throw new RuntimeException("No Phisical file for " + fileName);
                                }
                                return null;
                            }
                        }
                    }

                    // Reached when no managed document matched; the resource is looked up by the
                    // last segment's name in the parent collection.
                    XMLResource resource = parentNode.collection.getResource(file.getName());
                    if (resource != null)
                    {
                        SQLXMLResource sres = (SQLXMLResource) resource;
                        try {
                            // Loads the content once here, so a failing load surfaces as a
                            // RuntimeException during lookup instead of later.
                            sres.getSQLContent();
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                        return new SqlDbNode(parentNode.collection, resource);
                    }
                }
            }
            catch (Invalid_document_id_error | Managed_exception ex)
            {
                throw new RuntimeException(ex);
            }

            // Also reached when no resource of that name exists.
            return null;
        }
    }

    public SqlDbVirtualFileSystem(Managed_context documentContext, SQLDB_persistent_store persistent_store)
    {
        this.sqldb_persistent_store = persistent_store;
        this.rootCollection = new SqlDbNode(this.sqldb_persistent_store.root_collection().getParentCollection());
        this.documentContext = documentContext;
        this.cache = documentContext.getGlobalCacheCoordinator().getCache(CacheTypes.VIRTUAL_FILE_2_XML_DOCUMENT);
    }

    @Override
    public boolean isReadOnly()
    {
        return false;
    }

    @Override
    public synchronized Physical_file getFile(Virtual_file root, Virtual_file file)
    {
        return null;
    }

    @Override
    public synchronized boolean exists(Virtual_file root, Virtual_file file)
    {
        // Any non-null node counts, so extension-less paths below a collection and empty relation
        // nodes both exist.
        return rootCollection.find(root, file) != null;
    }

    @Override
    public synchronized boolean isFile(Virtual_file root, Virtual_file file)
    {
        return false;
    }

    @Override
    public synchronized long last_modification(Virtual_file root, Virtual_file file)
    {
        // Only nodes backed by a resource carry a modification time.
        SqlDbNode res = rootCollection.find(root, file);
        // Missing paths, directories and document nodes all report 0.
        if (res == null || res.resource == null)
            return 0L;
        try
        {
            return ((SQLXMLResource) res.resource).getLastModificationTime().getTime();
        }
        catch (XMLDBException e)
        {
            throw new RuntimeException(e);
        }
    }

    @Override
    public synchronized boolean isDirectory(Virtual_file root, Virtual_file file)
    {
        SqlDbNode fd = rootCollection.find(root, file);
        return fd != null && fd.isDirectory();
    }

    @Override
    public Iterator<Virtual_file> getDirectoryEntriesAsIterator(Virtual_file path, Virtual_file directory)
    {
        return null;
    }

    @Override
    public boolean delete(Virtual_file root, Virtual_file file)
    {
        return false;
    }

    @Override
    public boolean create(Virtual_file root, Virtual_file file) throws IOException
    {
        // When absent, a resource holding <empty/> is stored with the full virtual path string as
        // its id; a store failure becomes an IOException.
        if (file.exists())
        {
            return false;
        }
        else
        {
            try {
                sqldb_persistent_store.store_xml_resource(file.toString(), "<empty/>");
            } catch (Exception e) {
                throw new IOException(e);
            }
            return true;
        }
    }

    @Override
    public boolean mkdirs(Virtual_file root, Virtual_file dir)
    {
        return false;
    }

    @Override
    public Object asObjectRepresentation(Virtual_file root, Virtual_file file)
    {
        long start = System.currentTimeMillis();
        // Resource nodes return a parsed tree cached per virtual file, document nodes return their
        // first document turned RICH, and directories and empty relation nodes return null.
        SqlDbNode info = rootCollection.find(root, file);
        if (info == null)
            throw new IllegalArgumentException("invalid file path");
        SQLXMLResource resource = info.getAsXmlResource();
        Iterable<Managed_document> documents = info.getManagedDocuments();

        if (resource != null)
        {
            try
            {
                // cacheOwner lets only the call that set the flag clear it, so a nested call
                // cannot clear the outer call's flag while cache.get is still running.
                boolean cacheOwner = false;
                try
                {
                    // cache.get may call the loader, which calls back into this method for the
                    // same file. The flag, kept per thread, makes that nested call skip the cache
                    // and parse directly.
                    if (!cacheSemaphore.get())
                    {
                        cacheSemaphore.set(true);
                        cacheOwner = true;

                        XmlDocument xmlDocument = cache.get(file);

                        // On a null result from the cache the outer call falls through and parses
                        // the resource itself.
                        if (xmlDocument != null)
                        {
                            return xmlDocument;
                        }
                    }
                }
                finally
                {
                    if (cacheOwner)
                        cacheSemaphore.set(false);
                }

                // Both a cache miss and the nested loader call land here, and the result is stored
                // under the same file key either way.
                Tiny_document doc = SQLDB_persistent_store.sax_parse_as_tiny_dom(resource);
                cache.put(file, doc);
                return doc;
            }
            catch (SAXException | ParserConfigurationException ex)
            {
                throw new RuntimeException(ex);
            }
        }

        // Only the first document is used; later ones are ignored.
        for (Managed_document document : documents)
        {
            return document.turn_into(Managed_document.StateType.RICH);
        }

        return null;
    }

    /**
     * Starts false in every thread, so the first call on each thread becomes the cache owner.
     */
    private final ThreadLocal<Boolean> cacheSemaphore = ThreadLocal.withInitial(() -> false);

    @Override
    public ByteSource asByteSource(Virtual_file path, Virtual_file file)
    {
        SqlDbNode info = rootCollection.find(path, file);
        if (info == null)
            throw new IllegalArgumentException("invalid file path");
        SQLXMLResource resource = info.getAsXmlResource();
        Iterable<Managed_document> documents = info.getManagedDocuments();

        if (resource != null)
        {
            // The stream is built lazily and anew on each openStream call by replaying the
            // resource as SAX events into a byte buffer encoded in Xml.standardEncoding.
            return new ByteSource()
            {
                @Override
                public InputStream openStream() throws IOException
                {
                    ByteTarget.ByteArrayTarget arrayTarget = new ByteTarget.ByteArrayTarget();

                    CharTarget charTarget = arrayTarget.asCharTarget(Charset.forName(Xml.standardEncoding));
                    ContentHandler contentHandler = new ToCharTargetContentHandler(charTarget);

                    try
                    {
                        ((XMLResource) resource).getContentAsSAX(contentHandler);
                    }
                    catch (XMLDBException e)
                    {
                        throw new IOException(e);
                    }

                    byte[] bytes = arrayTarget.toByteArray();
                    Optional<byte[]> bytesOpt = Optional.ofNullable(bytes);

                    if (bytesOpt.isPresent())
                    {
                        return new ByteArrayInputStream(bytesOpt.get());
                    }
                    else
                    {
                        return null;
                    }
                }
            };
        }

        // Wraps the documents in one <r> root so several documents still form a single XML text.
        // The text has no XML declaration, so the bytes are UTF-8, which XML readers assume then.
        StringBuilder xmlContent = new StringBuilder();
        // A directory or empty relation node has no resource and no documents and yields just
        // <r></r>.
        xmlContent.append("<r>");
        for (Managed_document document : documents)
        {
            xmlContent.append(document.toXml(false));
        }
        xmlContent.append("</r>");

        return ByteSource.of(xmlContent.toString().getBytes(Charset.forName("UTF-8")));
    }

    @Override
    public ByteTarget asByteTarget(Virtual_file path, Virtual_file file)
    {
        // The full virtual path string is the resource id, matching create.
        final String id = file.toString();

        return new ByteTarget()
        {
            // Replaced by each createStream call; onWriteFinished reads whatever the latest stream
            // received.
            private ByteArrayOutputStream outputStream;
            // These remember the last write through this target only, so an identical repeat write
            // is skipped, but a target from another asByteTarget call always stores.
            private String last_id = "";
            private String last_xml = "";

            @Override
            public OutputStream createStream()
            {
                outputStream = new ByteArrayOutputStream();
                return outputStream;
            }

            @Override
            protected void onWriteFinished() throws IOException
            {
                // Decodes with the same encoding asByteSource uses when serializing a resource.
                String xml = this.outputStream.toString(Xml.standardEncoding);

                boolean equals = last_id.equals(id) && last_xml.equals(xml);
                if (equals)
                    return;

                last_id = id;
                last_xml = xml;

                try {
                    sqldb_persistent_store.store_xml_resource(id, xml);
                    // The next read parses the new content.
                    cache.invalidate(file);
                } catch (Exception e) {
                    throw new IOException(e);
                }
            }
        };
    }
}
