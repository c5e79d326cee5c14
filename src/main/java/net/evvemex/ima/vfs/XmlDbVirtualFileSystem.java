/*
 * Exposes an XML:DB store (eXist collections and XML resources) and managed documents from a
 * Managed_context as a virtual file system. Every operation resolves its path afresh through
 * XmlDbNode.find, starting at the node that wraps the store's root collection. The resolved node
 * is one of four kinds: a collection, a stored XML resource, a set of managed documents, or a
 * physical file converted from a managed document. asObjectRepresentation parses stored resources
 * into Tiny_document trees and caches them per Virtual_file, and the byte target from asByteTarget
 * drops that entry after each write it stores. The path queries are synchronized on this instance,
 * while create, mkdirs and the read and write views are not.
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
import managed_data.Query_persistent_store;
import managed_data.XMLDB_persistent_store;

import org.exist.xmldb.EXistResource;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xmldb.api.base.Collection;
import org.xmldb.api.base.Resource;
import org.xmldb.api.base.XMLDBException;
import org.xmldb.api.modules.CollectionManagementService;
import org.xmldb.api.modules.XMLResource;

import ixrerix.Xml;
import ixrerix.XmlDocument;
import ixrerix.sax.ToCharTargetContentHandler;
import ixrerix.saxon.Tiny_document;

public class XmlDbVirtualFileSystem implements FileSystem
{

      /**
       * Used by find to look up managed documents by id; the constructor also takes the shared
       * cache from its cache coordinator.
       */
      private final Managed_context documentContext;

      /**
       * Node for the store's root collection: find returns it when the path equals root, and its
       * collection supplies the collection management service.
       */
      private final XmlDbNode rootCollection;

      /**
       * Gives the write lock around create when the store is an XMLDB store, and persists
       * resources written through asByteTarget.
       */
      private final Query_persistent_store xmldb_persistent_store;

      /**
       * Parsed XML keyed by Virtual_file: filled by asObjectRepresentation and invalidated after a
       * write through asByteTarget.
       */
      private final Cache<Virtual_file, XmlDocument> cache;


      /**
       * Both pStore.root_collection() and the cache lookup run here, so a Managed_exception from
       * the store stops construction.
       */
      public XmlDbVirtualFileSystem(Managed_context documentContext, Query_persistent_store pStore) throws Managed_exception
      {
         super();
         this.xmldb_persistent_store = pStore;
         this.rootCollection = new XmlDbNode(pStore.root_collection());
         this.documentContext = documentContext;
         this.cache = documentContext.getGlobalCacheCoordinator().getCache(CacheTypes.VIRTUAL_FILE_2_XML_DOCUMENT);
      }

      @Override
      public boolean isReadOnly()
      {
         return false;
      }

      /**
       * Returns a file only for nodes made from a converted managed document; collections, XML
       * resources, managed-document nodes and unresolved paths all give null.
       */
      @Override
      public synchronized Physical_file getFile(Virtual_file root, Virtual_file file)
      {
         XmlDbNode node = rootCollection.find(root, file);
         if(node == null || node.physicalFile == null){
            return null;
         }
         return node.physicalFile;
      }

      /**
       * Any resolved node counts, including a managed-document node whose relation was empty.
       */
      @Override
      public synchronized boolean exists(Virtual_file root, Virtual_file file)
      {
         return (rootCollection.find(root, file) != null);
      }

      /**
       * True for every resolved node that is not a bare collection, so managed-document and
       * converted-file nodes also count as files.
       */
      @Override
      public synchronized boolean isFile(Virtual_file root, Virtual_file file)
      {
         XmlDbNode node = rootCollection.find(root, file);
         return (node != null && node.isFile());
      }

      /**
       * Returns 0 for unresolved paths and for nodes without a stored resource (collections,
       * managed documents, converted files); a store error becomes a RuntimeException.
       */
      @Override
      public synchronized long last_modification(Virtual_file root, Virtual_file file)
      {
         XmlDbNode node = rootCollection.find(root, file);
         if (node == null || node.resource == null){
            return 0L;
         }
         try
         {
            // Only nodes backed by an eXist resource carry a modification time.
            return ((EXistResource) node.resource).getLastModificationTime().getTime();
         }
         catch (XMLDBException e)
         {
            throw new RuntimeException(e);
         }
      }

      /**
       * True only for collection nodes without a resource, the root node included.
       */
      @Override
      public synchronized boolean isDirectory(Virtual_file root, Virtual_file file)
      {
         XmlDbNode node = rootCollection.find(root, file);
         return (node != null && node.isDirectory());
      }

      @Override
      public Iterator<Virtual_file> getDirectoryEntriesAsIterator(Virtual_file root, Virtual_file file)
      {
         throw new UnsupportedOperationException();
      }

      /**
       * A new service lookup is made on the root collection for each call.
       */
      private CollectionManagementService getCollectionService() throws XMLDBException
      {
         return (CollectionManagementService) getExistDbService("CollectionManagementService", "1.0");
      }

      private final Object getExistDbService(String serviceName, String ver) throws XMLDBException
      {
         return rootCollection.collection.getService(serviceName, ver);
      }

      /**
       * The service comes from the root collection, so the path is handed to it from there; true
       * means the service returned the created collection.
       */
      private final boolean createCollections(CharSequence path) throws XMLDBException
      {
         return getCollectionService().createCollection(path.toString()) != null;
      }

      @Override
      public boolean delete(Virtual_file root, Virtual_file file)
      {
         throw new UnsupportedOperationException();
      }

      /**
       * Creates an empty XML file (XmlResource).
       */
      @Override
      public boolean create(Virtual_file root, Virtual_file file) throws IOException
      {
         // An existing file is left unchanged and reported as false.
         if(file.exists())
         {
            return false;
         }
         // Only the parent is resolved; the new resource is created by name inside that node's
         // collection.
         XmlDbNode node = rootCollection.find(root, file.parent());
         if (node == null)
         {
            throw new IOException("invalid path");
         }
         else
         {
            // The write lock is taken only for XMLDB stores and released in the finally block, so
            // a failing createResource or storeResource still releases it.
            if(xmldb_persistent_store.isXMLDB()){
               xmldb_persistent_store.asXMLDB().acquire_write();
            }
            try
            {
               XMLResource resource = (XMLResource) node.collection.createResource(file.getName(), "XMLResource");
               if (resource != null)
               {
                  // The resource is given a single root element before it is stored, so the stored
                  // content is a well-formed XML document.
                  resource.setContent("<empty/>");
                  node.collection.storeResource(resource);
                  return true;
               }
               else
               {
                  return false;
               }
            }
            catch (XMLDBException e)
            {
               throw new IOException(e);
            }
            finally{
               if(xmldb_persistent_store.isXMLDB()){
                  xmldb_persistent_store.asXMLDB().release_write();
               }
            }                        
         }
      }

      /**
       * Creates one level only: without an existing parent it returns false and never calls the
       * service.
       */
      private boolean mkdir(Virtual_file root, Virtual_file file)
      {
         Virtual_file parent = file.parent();
         try
         {
            return (parent != null && parent.exists() && createCollections(file.getPath()));
         }
         catch (XMLDBException e)
         {
            throw new RuntimeException(e);
         }
      }

      /**
       * Tries a single level first; if that fails it makes the parent chain and retries. Example:
       * for a/b/c with only a present, mkdir(c) fails, parent.mkdirs() creates b, and the second
       * mkdir(c) succeeds.
       */
      @Override
      public boolean mkdirs(Virtual_file root, Virtual_file file)
      {
         if (file.exists())
         {
            return false;
         }
         if (mkdir(root, file))
         {
            return true;
         }
         Virtual_file parent = file.parent();
         // parent.exists() is accepted as well, so a parent that already exists still lets the
         // retry run.
         return (parent != null && (parent.mkdirs() || parent.exists()) && mkdir(root, file));
      }

      /**
       * Per-thread flag, false at start, marking that a cache read by asObjectRepresentation is in
       * progress on this thread.
       */
      private final ThreadLocal<Boolean> cacheSemaphore = ThreadLocal.withInitial(() -> false);

      @Override
      public Object asObjectRepresentation(Virtual_file root, Virtual_file file)
      {
         System.currentTimeMillis();
         // Returns the cached or freshly parsed tree for a stored XML resource, otherwise the
         // first managed document in RICH state, otherwise null.
         XmlDbNode node = rootCollection.find(root, file);
         if (node == null){
            throw new IllegalArgumentException("invalid file path");
         }
         else
         {
            XMLResource resource = node.getAsXmlResource();
            Iterable<Managed_document> documents = node.getManagedDocuments();
            if (resource != null)
            {
               try
               {
                  boolean cacheOwner = false;
                  try
                  { 
                     // While this thread's flag is set, a nested call skips the cache read and
                     // parses directly. Only the call that set the flag clears it again.
                     if(!cacheSemaphore.get()){
                        cacheSemaphore.set(true);
                        cacheOwner = true;
                        XmlDocument document = cache.get(file);
                        if (document != null)
                        {
                           return document;
                        }
                     }
                  }
                  finally{
                     if(cacheOwner){
                        cacheSemaphore.set(false);
                     }
                  }

                  // Reached on a cache miss or when this thread's flag was already set; the parsed
                  // tree is put into the cache either way, replacing any entry for file.
                  Tiny_document tinyDocument = XMLDB_persistent_store.sax_parse_as_tiny_dom(resource);
                  cache.put(file, tinyDocument);
                  return tinyDocument;
               }
               catch (XMLDBException | SAXException e)
               {
                  throw new RuntimeException(e);
               }                  
            }
            else
            {
               // Only the first managed document is used; the loop returns on its first pass.
               for (Managed_document doc : documents)
               {
                  return (doc.turn_into(Managed_document.StateType.RICH));
               }
            }
            // Reached when the node has no resource and no documents, as for a collection, whose
            // document list is empty.
            return null;
         }
      }

      @Override
      public ByteSource asByteSource(Virtual_file root, Virtual_file file)
      {
         // The sources are checked in order: converted physical file, stored XML resource, then
         // managed documents.
         XmlDbNode node = rootCollection.find(root, file);
         if (node == null){
            throw new IllegalArgumentException("invalid file path");
         }
         if (node.physicalFile != null){
            return ByteSource.of(node.physicalFile);
         }
         final XMLResource r = node.getAsXmlResource();
         Iterable<Managed_document> documents = node.getManagedDocuments();
         if (r != null)
         {
            // Each openStream reads the resource again through SAX into memory in
            // Xml.standardEncoding, so every stream shows the stored content as of that call.
            return new ByteSource()
            {
               @Override
               public InputStream openStream() throws IOException
               {
                  ByteTarget.ByteArrayTarget target = new ByteTarget.ByteArrayTarget();
                  CharTarget charTarget = target.asCharTarget(Charset.forName(Xml.standardEncoding));
                  ToCharTargetContentHandler handler = new ToCharTargetContentHandler(charTarget);
                  try
                  {
                     r.getContentAsSAX(handler);
                  }
                  catch (XMLDBException e)
                  {
                     throw new IOException(e);
                  }
                  byte[] buffer = target.toByteArray();
                  return new ByteArrayInputStream(buffer);
               }
            };

         }
         else
         {
            // The documents are wrapped in one <r> root so that several of them form a single
            // well-formed document; with none the result is "<r></r>".
            StringBuilder b = new StringBuilder();
            b.append("<r>");
            for (Managed_document d : documents)
            {
               b.append(d.toXml(false));
            }
            b.append("</r>");
            // The text has no XML declaration, so it is encoded in UTF-8, which XML readers assume
            // then.
            return ByteSource.of(b.toString().getBytes(Charset.forName("UTF-8")));
         }
      }

      @Override
      public ByteTarget asByteTarget(final Virtual_file root, final Virtual_file file)
      {
         // The node is resolved once, when the target is made; whether it holds a resource is only
         // checked when the write finishes.
         final XmlDbNode node = rootCollection.find(root, file);
         if (node == null)
         {
            throw new IllegalArgumentException(String.format("path %s doesn't exist", file.getPath()));
         }
         return new ByteTarget()
         {

            // Replaced on each createStream; onWriteFinished reads whichever buffer was created
            // last.
            private ByteArrayOutputStream  outputStream;

            @Override
            public OutputStream createStream()
            {
               return outputStream = new ByteArrayOutputStream();
            }

            @Override
            protected void onWriteFinished() throws IOException
            {
               try
               {
                  if (node.resource == null)
                  {
                     throw new IOException(String.format("path %s is not an XML resource", file.getPath()));
                  }
                  ContentHandler handler = node.resource.setContentAsSAX();
                  XMLReader reader = Xml.createXmlReader();
                  reader.setContentHandler(handler);
                  byte[] bytes = outputStream.toByteArray();
                  try
                  {
                     reader.parse(new InputSource(new ByteArrayInputStream(bytes)));
                     xmldb_persistent_store.store_xml_resource(node.collection, node.resource);
                     // The next read parses the new content.
                     cache.invalidate(file);
                  }
                  catch (SAXException e)
                  {
                     throw new IOException(e);
                  }
               }
               catch (Managed_exception | XMLDBException ex)
               {
                  throw new IOException(ex);
               }
            }
         };
      }

      /**
       * One resolved path. The fields set decide its kind: a collection alone is a directory; a
       * collection with a resource, a set of managed documents, or a physical file is a file.
       */
      private final class XmlDbNode
      {

         private final Physical_file        physicalFile;
         private final Collection           collection;
         /**
          * Set only by the constructors; the collection-and-documents constructor leaves it null.
          */
         private XMLResource                resource;
         private final Iterable<Managed_document> documents;

         /**
          * documents is null here, so find resolves no child below a converted file.
          */
         XmlDbNode(Physical_file f)
         {
            physicalFile = f;
            collection = null;
            resource = null;
            documents = null;
         }

         /**
          * An empty document list makes find skip the relation step and look up child collections
          * and resources.
          */
         XmlDbNode(Collection collection)
         {
            this.collection = collection;
            this.resource = null;
            this.documents = AbstractIterable.empty();
            this.physicalFile = null;
         }

         /**
          * With no collection this node counts as a file, and its children can be resolved only
          * through the documents' relations.
          */
         XmlDbNode(Iterable<Managed_document> documents)
         {
            this(null, documents);
         }

         XmlDbNode(Collection collection, Iterable<Managed_document> documents)
         {
            this.collection = collection;
            this.documents = documents;
            this.physicalFile = null;
         }

         XmlDbNode(Collection collection, XMLResource resource)
         {
            this.collection = collection;
            this.resource = resource;
            this.documents = AbstractIterable.empty();
            this.physicalFile = null;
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

         public XMLResource getAsXmlResource()
         {
            return (XMLResource) getResource();
         }

         public Iterable<Managed_document> getManagedDocuments()
         {
            return documents;
         }

         /**
          * Resolves a path by recursing up to root, which maps to this node, and then resolving
          * each name against its parent. A missing directory-like name resolves to null; only
          * mkdirs creates collections.
          */
         private XmlDbNode find(Virtual_file root, Virtual_file file)
         {
            Assert.notNull(root);
            Assert.notNull(file);
            if (root.equals(file))
            {
               return this;
            }
            // Each call resolves the whole chain from root again. Example: for root /db and file
            // /db/a/b.xml, find(/db) returns this, a resolves to a child collection, then b.xml is
            // resolved against it.
            XmlDbNode parent = find(root, file.parent());
            if (parent == null)
            {
               return null;
            }
            try
            {
               if (parent.getManagedDocuments() == null)
               {
                  return null;
               }
               // A node with documents resolves a child only through the first document: the
               // relation is looked up under the capitalized base name of the child.
               for (Managed_document doc : parent.getManagedDocuments())
               {
                  Iterable<Managed_document> rel = doc.getRelational(Strings.capitalize(Files.getBaseName(file.getName())));
                  // A missing relation becomes an empty one, so the path still resolves and exists
                  // reports true.
                  if (rel == null)
                  {
                     rel = AbstractIterable.empty();
                  }
                  return new XmlDbNode(rel);
               }
               // A node with neither documents nor a collection resolves no children.
               if (parent.collection == null)
               {
                  return null;
               }
               String n = file.getName();
               // Any dot makes a name file-like, for example "report.v1"; a name without a dot
               // resolves only to an existing child collection.
               boolean isFileByName = (n.lastIndexOf('.') >= 0);
               Collection childCollection = parent.collection.getChildCollection(file.getName());
               if (childCollection == null && !isFileByName)
               {
                  // no such collection: a lookup creates none
                  return null;
               }
               // An existing child collection wins even when its name contains a dot.
               if (childCollection != null)
               {
                  return new XmlDbNode(childCollection);
               }
               else
               {
                  String baseName = Files.getBaseName(file.getName());
                  String ext = Files.getExtension(file.getName()).toLowerCase();
                  CharSequence p = file.parent().getPath();
                  // The id always ends in .xml whatever extension was requested, so one managed
                  // document serves every extension of the same base name.
                  Managed_document_id id = Managed_document_id.get(new galteza.text.StringBuilder().join(p, "/", baseName, ".xml").toString());
                  // The managed lookup is skipped when the entity name is "cache" or appears in
                  // the base name ignoring case; both cases go straight to the stored resource
                  // lookup.
                  String name = id.entity_name();
                  // entity not known, cache
                  // cannot use managed-data
                  if ("cache".equals(name) || (name != null && baseName.toLowerCase().contains(name.toLowerCase()))){
                     // go to next block
                  }
                  else
                  {
                     // first check if the document exists in the managed context
                     try
                     {
                        // A null result means the document is not in the managed context, and the
                        // stored resource lookup below runs instead.
                        Managed_document document = documentContext.existing(id);
                        if(document != null){
                           // The extension was lower-cased, so "XML" also selects the
                           // managed-document node; any other extension returns a converted file
                           // or null and never reaches the stored resource lookup.
                           switch(ext){
                              case "xml" :
                                 Iterable<Managed_document> documents = AbstractIterable.from(document);
                                 // This node has no collection, so isFile() reports true for it.
                                 return new XmlDbNode(documents);
                              default :
                                 if(document instanceof MimeType){
                                    // attempt conversion
                                    Physical_file convertedFile = null;
                                    try
                                    {
                                       // The IOException is wrapped because find declares no
                                       // checked exceptions.
                                       convertedFile = ((MimeType)document).toFile(ext);
                                    }
                                    catch (IOException e)
                                    {
                                       throw new RuntimeException(e);
                                    }
                                    if(convertedFile != null){
                                       return new XmlDbNode(convertedFile);
                                    }
                                 }
                                 return null;
                           }
                        }
                     }
                     catch (Managed_exception e)
                     {
                        throw new RuntimeException(e);
                     }                     
                  }
                  // Looked up by the full name, extension included, in the parent's collection.
                  Resource resource = parent.collection.getResource(file.getName());

                  if (resource != null && resource instanceof XMLResource)
                  {
                     return new XmlDbNode(parent.collection, (XMLResource) resource);
                  }
                  else if (resource != null)
                  {
                     // A non-XML resource under this name raises an error rather than returning
                     // null, so exists and isFile also fail for it.
                     throw new RuntimeException("non-xml resource already exists");
                  }
                  // No child collection, managed document or resource: the path does not exist.
                  return null;
               }
            }
            catch (XMLDBException e)
            {
               // Store errors and invalid document ids become unchecked, so the file system
               // methods that call find need not declare them.
               throw new RuntimeException(e);
            }
            catch (Invalid_document_id_error e)
            {
               throw new RuntimeException(e);
            }

         }

      }

   }
