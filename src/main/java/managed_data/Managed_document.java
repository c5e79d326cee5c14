/*
 * Keeps one managed entity as a field map, a relation map and, when loaded, an XML root element,
 * and moves it between the states TRANSIENT, THIN and RICH. turn_into is the hub. It reloads
 * through the persistent store, or it builds a DOM from the field map when RICH is wanted and no
 * store can help. Each DOM edit goes through set_value_impl under the write lock and is followed
 * by refresh_fields, which streams the root back through a SAX initializer into values and
 * relations. get and set go through meta data converters. Status bits live in an AtomicInteger.
 * Storing goes to the context, the document's store or the id's store, in that order, and can run
 * on a shared single-thread executor. Static factory methods hand off to the default context.
 */
package managed_data;

import fad.collection.Lists;
import fad.collection.Weak_copy_on_write_array_set;
import fad.lang.Types;
import fad.swingXt.binding.data.Converters;
import fad.swingXt.binding.data.Meta_data;
import fad.util.BeanUtil;
import fad.util.DateUtil;
import fad.util.SystemUtil;
import fad.xml.IDADocumentComparator;
import fad.xml.XMLUtil;
import fad.xml.dom.Stylesheet;
import fad.xml.dom.XSLException;
import fad.xml.dom.XSL_transformer;

import fusion.lang.Assert;
import fusion.lang.Strings;

import java.awt.Container;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.net.URI;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;
import java.util.logging.Level;

import javax.xml.transform.sax.SAXResult;

import managed_data.print.Printing;

import org.apache.commons.beanutils.DynaBean;
import org.apache.commons.beanutils.DynaClass;
import org.apache.commons.jxpath.CompiledExpression;
import org.apache.commons.jxpath.JXPathContext;
import org.xml.sax.InputSource;

import wt_kit.Web_session_aware;
import wt_kit.Web_session_default;

import ixrerix.XML_element;
import ixrerix.XML_node;
import ixrerix.Xml;
import ixrerix.XmlDocument;

public class Managed_document extends Abstract_document implements 
DynaBean, Comparable<Managed_document>,
Web_session_aware 
{
  /**
   * Bit index in status_flags. turn_into sets it while it reloads, so nested turn_into calls
   * return at once and set_impl does not write into the DOM during that reload.
   */
  public static final int BIT_REFRESH_LOCK = 0 ;
  /**
   * Bit positions, not masks: hasBit tests 1 << bit, so BIT_READONLY (3) is mask 8 and
   * BIT_TM_ENABLED (4) is mask 16.
   */
  private static final int BIT_HAS_CHANGED = 2, 
  BIT_READONLY = 3 ,
  BIT_TM_ENABLED = 4;

  
  
  
  /**
   * get(String, boolean) returns this instance when a key has no meta data and getRelational gives
   * null. getReferencedDocuments recognises it by identity (==), so it must be this same object.
   * Its toString gives "", so string conversion yields empty text.
   */
  public static final HashMap<String, String> EMPTY_HASH_MAP = new HashMap<String, String>(0) {
    public String toString() {return "";};};

  /**
   * TRANSIENT holds no loaded data. THIN holds field values but no XML root, because
   * on_turn_into_thin drops the root. RICH also holds the XML root element.
   */
  public static enum StateType { TRANSIENT, THIN, RICH}
  
  /**
   * Receives onPreStore, onPostStore, onPreDelete and onPostDelete, each in the order the set
   * iterates.
   */
  private final Weak_copy_on_write_array_set<IDADocumentListener> listeners = new Weak_copy_on_write_array_set<>();
  /**
   * One bean per thread, reused for every document. getJXPathContext rebinds its document on each
   * call, so a context fetched on a thread evaluates against whichever document that thread used
   * last.
   */
  private static final ThreadLocal<JavaBeanForJxPath> javaBeanContext = new ThreadLocal<>() {
    protected JavaBeanForJxPath initialValue() {
      return new JavaBeanForJxPath();
    }    
  };
  
  /**
   * DynaBean adapter that forwards JXPath property access to the bound document. Only the
   * two-string get answers null here instead of forwarding.
   */
  public static final class JavaBeanForJxPath implements DynaBean  {
    
    /**
     * Built once with the bean itself as root. Because only the bean's document field changes, the
     * same context and cached compiled expressions work for every document.
     */
    public final JXPathContext jxPathContext = JXPathContext.newContext(this);
    Managed_document document;
    
    public void setDocument(Managed_document document) {
      this.document = document;
    }

    @Override
    public boolean contains(String relation_name, String field_name) {
      return document.contains(relation_name, field_name);
    }


    @Override
    public Object get(String name) {
      return document.get(name);
    }


    @Override
    public Object get(String name, int index) {
      return document.get(name, index);
    }


    @Override
    public Object get(String relation_name, String field_name) {
      return null;
    }


    @Override
    public DynaClass getDynaClass() {
      return document.getDynaClass();
    }


    @Override
    public void remove(String name, String field_name) {
      document.remove(name, field_name);
    }


    @Override
    public void set(String name, Object value) {
      document.set(name, value);
    }


    @Override
    public void set(String name, int index, Object value) {
      document.set(name, index, value);
    }


    @Override
    public void set(String relation_name, String field_name, Object value) {
      document.set(relation_name, field_name, value);
    }  }
  
  
    public final Object TRANSFORM_LOCK = new Object();
  

  /**
   * Compiled JXPath expressions keyed by their text, shared by all documents and threads. Two
   * threads may compile the same text at once; the later put replaces the earlier entry with an
   * equivalent expression.
   */
  private static Map<String, CompiledExpression> jxpath_cache = new ConcurrentSkipListMap<>();
  /**
   * Updated by update_modification_time whenever any document's modification hook yields a time.
   */
  protected static Optional<Long> global_user_modification_time = Optional.empty();
  
  /**
   * Shared transformer that refresh_fields uses to replay a root element as SAX events into the
   * field initializer.
   */
  private static final XSL_transformer TRANSFORMER = XSL_transformer.create();
  protected Managed_context ctx;
  /**
   * Decides whether the transformation chain must run; on_post_store and on_post_remove move its
   * anchor to the current time.
   */
  protected Transform_constraint<Managed_document> transformation_constraint 
    = new Transform_constraint<>(this);
  /**
   * Nodes edited through the set_value methods. on_post_transform clears them after each
   * transformation of the model document, and hasValueChanged compares against them with isSame.
   */
  private final Set<XML_node> changedNodes = new HashSet<>();
  /**
   * Bit set read and updated only through hasBit and setBit; setBit uses a compare-and-set loop so
   * concurrent updates to different bits are not lost.
   */
  protected final AtomicInteger status_flags = new AtomicInteger(0);


 
  /**
   * Public and mutable, but it only sets the initial lastModificationString. format_timestamp and
   * lastChange hard-code the same pattern, so changing this one alone would make lastChange fail
   * to parse and fall back to the current time.
   */
  public static String lastModificationPictureString = "yyyy-MM-dd HH:mm:ss";
  /**
   * Field name to encoded text. refresh_fields fills it from the DOM and setField writes single
   * entries; every write holds REFRESH_FIELD_LOCK.
   */
  private final Map<String, CharSequence> values = new HashMap<>();
  
  @Deprecated
  private Map<String, String> incompleteInfos, incompleteValues;
  private String entityName;
  private String description;
  private String type;
  /**
   * Starts at creation time. Reloads keep whatever value refresh_fields saves and restores.
   */
  private String lastModificationString = DateUtil.formatZeit(lastModificationPictureString, new Date());
  private Optional<CharSequence> document_hash = Optional.empty();
  private Managed_document_id id;
  private Managed_configuration configuration;
  /**
   * Stays empty until update_modification_time runs, and becomes empty again if the hook returns
   * empty.
   */
  private Optional<Long> modification_time = Optional.empty();
  private Persistent_store persistent_store;
  /**
   * Assigned only in on_state_transition, and turn_into is the usual way to reach it.
   */
  protected  StateType state = StateType.TRANSIENT;
  private boolean seal;
  private boolean signature;


  public URI getURI() {
    return null;
  }
  
  void entityName(String entityName) {
    this.entityName = entityName;
  }
 
  public String entityName() {
    return entityName;
  }


  public String description() {
    return description;
  }


  public String type() {
    return type;
  }


  /**
   * Every other constructor chains to this one, so each document starts with the time machine bit
   * set and in TRANSIENT state.
   */
  public Managed_document() {
      setTimemachineEnabled(true);
  }


  public static String format_timestamp(Date date) {
    return DateUtil.formatZeit("yyyy-MM-dd HH:mm:ss", date);
  }

    protected Managed_document type(String type) {
    this.type = type;
    return this;
  }


  protected Managed_document description(String description) {
    this.description = description;
    return this;
  }
  
  /**
   * Updates the string and, only on a mutable root, the lastChange attribute. A tiny-tree root
   * keeps its old attribute value.
   */
  private Managed_document last_modification(Date date) {
    lastModificationString =  
      format_timestamp(date);
    XML_element xml_element = xml_root_element();
    if (xml_element != null && xml_element.isMutable())
      xml_element.attr_val("lastChange",  lastModificationString);
    return this;
  }
  
  /**
   * An empty value is ignored so the previous timestamp stays. Only non-empty strings replace it.
   */
  Managed_document last_modification(String lastModification) {
    Assert.checkNotNull(lastModification);
    if (!lastModification.isEmpty())
    this.lastModificationString = lastModification;
    return this;
  }
  
  public String last_modification_string() {
    return lastModificationString;
  }
  

  /**
   * Parses the stored string as epoch milliseconds. On any parse failure it logs and returns the
   * current time, so a malformed string makes the document look modified just now.
   */
  public long lastChange() {
    try {
      return DateUtil.parseDate("yyyy-MM-dd HH:mm:ss", 	lastModificationString).getTime();
    }
    catch (Throwable nfe) {
      SystemUtil.logger.severe("Document " + id() + " wrong lastmodification : " + lastModificationString);
      return System.currentTimeMillis();
    }
  }
  
  
  protected ExecutorService executor_service() {
    return assigned_context().executor_service();
  }

  
  @Deprecated
  public String getLastChangeString() {
    return last_modification_string();
  }
  
  public Optional<CharSequence> document_hash() {
    return document_hash;
  }
  

  /**
   * Always records the hash, but touches the XML only in RICH state. A mutable root gets the hash
   * attribute written. On a tiny tree, which cannot be written, it only compares the existing
   * attribute with the given hash and logs when they differ.
   */
  public Managed_document document_hash(CharSequence document_hash) {
    this.document_hash = Optional.ofNullable(document_hash);
    switch (state()) {
    case RICH -> {
      if (document_hash().isPresent())
        if (!is_tiny_tree())
          xml_root_element().attr_val("hash", document_hash.toString());
        else if (!xml_root_element().attr_val("hash").equals(document_hash))
          SystemUtil.logger.severe("hash couldn't be written to document " + id);
    }
    default -> {}
    }
    return this;
  }

  
  /**
   * The configuration is set before the id here. configuration() then has no id to update, and
   * id() then registers with any context.
   */
  public Managed_document(Managed_configuration config, Managed_document_id id) {
    this();
    configuration(config);
    id(id);  
  }
  
  /**
   * The id comes first, then the configuration carried by the id. configuration() pushes it back
   * into the id and rebuilds the fields.
   */
  public Managed_document(Managed_document_id id) {
    this();
    id(id);  
    configuration(id.configuration());
  }

  /**
   * Installing the root triggers on_xml_root_element_change, which takes the id, configuration and
   * description from the root's attributes.
   */
  public Managed_document(XmlDocument dom) {
    this();
    xml_root_element(dom);
  }
  
  public Managed_document(Managed_configuration config) {
    this();
    configuration(config);
  }

  /**
   * Parses into a mutable JAXP tree and wraps an IOException in Managed_exception. The cast to E
   * is unchecked, so a wrong target type only fails at the caller's assignment.
   */
  public  static <E extends Managed_document>
  E make(InputSource is)  throws Managed_exception {
    try {
      return (E) make(Xml.load(is, Xml.DocumentType.JAXP_TREE));
    } catch (IOException e ) {
      throw new Managed_exception(e);
    }
  }
  
  
  public  static <E extends Managed_document> E make(Reader reader)  throws Managed_exception {
    return (E) make(new InputSource(reader));
  }
  
  /**
   * Catches every exception, including a Managed_exception from the nested make, and wraps it
   * again.
   */
  public static <E extends Managed_document> E make(InputStream input)  throws Managed_exception {
    try {
      var input_source = new InputSource(input);
      return (E) make(input_source);
    }catch (Exception source_exception) {
      throw new Managed_exception(source_exception);
    }
  }
  
  /**
   * Building the document from a DOM is left to Managed_configuration, which picks the document
   * class.
   */
  public  static <E extends Managed_document>
  E make(XmlDocument dom)  throws Managed_exception {
    return (E) Managed_configuration.make(dom) ;
  }
  
  public  static <E extends Managed_document> E make(XML_element xml_element)  throws Managed_exception
  {
    return (E) Managed_configuration.make(xml_element);
  }
  
  /**
   * The static create, remove, existing and load helpers all use the default context. Only the
   * load variants check for a missing default context; they return null then.
   */
  public static <E extends Managed_document> E create(String id)  throws Managed_exception {
    return (E) Managed_context.getDefaultContext().create(id);
  }

  public static <E extends Managed_document> E create(Reader id)  throws Managed_exception {
    return (E) Managed_context.getDefaultContext().create(id);
  }
  
  public static Managed_document create(String id, Managed_document model)  throws Managed_exception {
    return Managed_context.getDefaultContext().create(id, model);
  }

  public static <E extends Managed_document> E create(File file)  throws Managed_exception {
    return (E) Managed_context.getDefaultContext().create(file);
  }

  public static void remove(Managed_document_id id, File_line dbg) throws Exception {
    Managed_context.getDefaultContext().remove(id, dbg);
  }

  public static void remove(Managed_document_id id,
                            Managed_delete_handler delete_handler, File_line dbg) throws Exception
  {
    Managed_context.getDefaultContext().remove(id, delete_handler, dbg);
  }

  public static <E extends Managed_document> E existingDocument(Managed_document_id id)  throws Managed_exception {
    return (E) Managed_context.getDefaultContext().existing(id);
  }

  /**
   * Documents registered through add_child. It never contains this document itself or any
   * store-disabled document. release_children empties it.
   */
  private final Set<Managed_document> children = new HashSet<>();
  
  void add_child(Managed_document document) {
    if (document != this && document.isStoreEnabled())
      children.add(document); 
  }

  public static <E extends Managed_document> E existingDocument(File file) throws Managed_exception {
    return (E) Managed_context.getDefaultContext().existing(file);
  }
  
  public static <E extends Managed_document> E existingDocument(String id) throws Managed_exception  {
    return (E) Managed_context.getDefaultContext().existing(id);
  }

  public  static <E extends Managed_document> E load(Managed_document_id id)  throws Managed_exception
  {
    var ctx = Managed_context.getDefaultContext();
    if (ctx == null) return null;
    return (E) ctx.load(id);
  }

  public static <E extends Managed_document> E load(String id) throws Managed_exception 
  {
    var ctx = Managed_context.getDefaultContext();
    if (ctx == null) return null;
    return (E) ctx.load(id);
  }

  public static Collection<Managed_document> getRegisteredDocuments() {
    return Managed_context.getDefaultContext().all_registered();
  }
  
  public static void main(String[] args) {
    long number = 92233720368547758L;
    NumberFormat formatter = NumberFormat.getCurrencyInstance( Locale.GERMANY);
    System.out.println(formatter.format(number));
  }

  
  /**
   * The hook decides the outcome. A present time marks the document changed, pins it and becomes
   * the global time. An empty result calls setChanged(false), which clears the changed bit and
   * unpins the document. The transform flag is set in both cases.
   */
  protected void update_modification_time() {
    modification_time = on_update_modification_time(System.currentTimeMillis());
    setChanged(modification_time.isPresent());
    transform_flag(true);
    if (modification_time.isPresent())
      global_user_modification_time = modification_time;
  }


  @Override
  public Managed_document model_document() {
    return this;
  }


  /**
   * Subclass hook that returns the given time unchanged by default.
   */
  protected Optional<Long> on_update_save_time(long time) {
    return Optional.of(time);
  }


  /**
   * Subclass hook. Returning empty makes update_modification_time treat the edit as not changing
   * the document.
   */
  protected Optional<Long> on_update_modification_time(long time) {
    return Optional.of(time);
  }


  public Optional<Long> user_modification_time() {
    return modification_time;
  }


  /**
   * Only logs a debug note; a unique relation with several targets is still returned in full.
   */
  private final void assertUniqueness(ManagedRelationDescription relation_description, int count) {
    if (count > 1)
      fad.util.Assert.debug(String.format("Note there are multiple assignments for %s although the relationship %s is defined as unique ",
          getId(), relation_description.getName()));
  }


  /**
   * Returns null rather than throwing when the relation is unknown or empty.
   */
  @SuppressWarnings("unchecked")
  public final <T extends Managed_document> T relation_first(String relation_name) {
    List<Managed_document> related = getRelational(relation_name);
    if (!related.isEmpty())
      return (T) related.get(0);
    return null;
  }


  /**
   * There are three outcomes. A unique relation without foreign constraints is served from the id
   * list in relations. Any other known relation gets a Managed_relation_list built from its
   * description. An unknown name is logged and gives an immutable empty list. Uniqueness breaches
   * are only debug-logged.
   */
  @SuppressWarnings("unchecked")
  public final <E extends Managed_document> List<E> getRelational(String relation_name) {
    ManagedRelationDescription relation_description = configuration().getRelationInfo(relation_name);
    if (relation_description != null && relation_description.isUniqueEnabled()
        && !relation_description.hasForeignConstraints()) {
      Lists.ImmutableList<Managed_document_id> ids = findIdsFor(relation_name);
      assertUniqueness(relation_description, ids.size());
      return (List<E>) (List<?>) new Managed_id_list_to_document_list(ids);
    }
    if (relation_description != null) {
      Managed_relation_list relation_list = new Managed_relation_list(relation_description, this);
      if (relation_description.isUniqueEnabled() && !relation_list.isEmpty())
        assertUniqueness(relation_description, relation_list.size());
      return (List<E>) (List<?>) relation_list;
    }
    SystemUtil.logger.info(String.format("no relation %s found (%s)", relation_name, getId()));
    return Collections.emptyList();
  }


  // values served directly from the document's own attributes instead of the field map
  private String mandatoryFieldAt(String key) {
    // get checks these keys before meta data, so a configured field named, say, type is always
    // answered from the document attribute. The id and config cases need a non-null id and
    // configuration.
    return switch (key) {
      case "id" -> id().absolute_id();
      case "lastChange" -> last_modification_string();
      case "document_hash" -> document_hash().map(CharSequence::toString).orElse("");
      case "description" -> description();
      case "type" -> type();
      case "config" -> configuration().getConfigFileName();
      default -> null;
    };
  }
  
  
  /**
   * Assigns to the default context, registering this document there if it was not already assigned
   * to it.
   */
  public Managed_document assign() {
    return assign(Managed_context.getDefaultContext());
  }
  
  /**
   * Deregisters the old id from the previous context and switches ctx, but does not register with
   * the new one; assign does that only when this returns true.
   */
  protected boolean changeContext(Managed_context managed_context) {
    final Managed_context current_context = assigned_context();
    if (managed_context != current_context) {
      // deregistrieren in vorherigem context       
      if (current_context != null) 
        current_context.deregister(id());
      ctx = managed_context;
      return true;
    }
    return false;
  }
  
  
  public Managed_document assign(Managed_context managed_context) {
    if (changeContext(managed_context)) 
      managed_context.register(this);
    return this;
  }
  
  
   public Managed_context  assigned_context() {
     return ctx;
   }


  public boolean hasContext() {
    return ctx != null;
  }
  
  
  /**
   * Reloads in the current state. The result is false when there is no enabled configuration, no
   * store, or the id has never been inserted.
   */
  public void refresh() throws Managed_exception {
    refresh(state());
  }
  
  @Override
  public boolean xml_root_element(XML_element xml_root_element) {
    write_lock();
    try {
      if ((xml_root_element == null) 
          && hasXmlRootElement()) {
        // The root is cleared before the transition so that the xml_root_element(null) call made
        // by on_turn_into_thin finds no root and returns false instead of recursing.
        this.xml_root_element = null;
        on_state_transition(StateType.THIN);
        return true;
      }
      
      // The root is captured before super replaces it, so on_xml_root_element_change gets both the
      // old and the new element.
      XML_element previous_root = xml_root_element();
      
      if (xml_root_element == null ||        
          !super.xml_root_element(xml_root_element)) return false;
      
      on_xml_root_element_change(previous_root, xml_root_element);
      
      // on_xml_root_element_change has already moved the state to RICH, so this returns at once
      // unless the state was changed again in between.
      turn_into(StateType.RICH);
      
      return true;
    }
    finally {
      write_unlock();
    }
  }
  
  
  public void throw_exception_if_incomplete() throws Incomplete_document_error {
    if (!complete())
      throw new Incomplete_document_error(this);
  }
  
  
  /**
   * The document is transformed first, because the complete attributes come from the
   * transformation. The XPath result is true when no element is flagged complete='false' while
   * both it and its parent are not disabled. For example, <A enabled='false'><B
   * complete='false'/></A> still counts as complete, because B's parent is disabled.
   */
  public boolean complete() {
    transform();
    // complete flag der Knoten (enabled true, parent enabled true)
    String xpath_expression = "" +
      "not(//*[not(@enabled = 'false')][@complete = 'false']" +
      "[..[not(@enabled = 'false')]][1])";
    return xpath_bool(xpath_expression);
  }
  
  
  @Override
  public void transform_flag(boolean flag) {
    // A read-only document never changes its transform flag, so edits to it cannot schedule a
    // transformation.
    if(!isReadOnly()) {
      super.transform_flag(flag);
    }
  }
  
  
  public void release() {
    if(hasContext()) {
      assigned_context().release(this);
    }
  }

  Set<Managed_document> children() {
    return Collections.unmodifiableSet(children);
  }

  public void release_children() {
   children.clear();
  }

  /**
   * Example: with flags 0b1010 and bit 3, the mask is 8, 10 & 8 is 8, and the result is true; bit
   * 2 gives 10 & 4 = 0, so the result is false.
   */
  protected final boolean hasBit(int bit) {
    int flags = status_flags.get();
    flags = flags & (1 << bit);
    return !(flags == 0);
  }

  /**
   * The loop retries when another thread changed the flags between the read and compareAndSet. The
   * returned previous value is read before the loop, not together with the successful update.
   */
  public final boolean setBit(int bit, final boolean value) {
    boolean result = hasBit(bit);
    int n, m;

    do {
      m = status_flags.get();
      if (value)
        n = m | (1 << bit);
      else 
        n = m & ~(1 << bit);
     } while (!status_flags.compareAndSet(m, n));

    return result;
  }

  
  @Deprecated
  public boolean isReadOnly() {
    return hasBit(BIT_READONLY);
  }

  @Deprecated
  public void setReadOnly(boolean value) {
    // Acts only on a real change. The transformation chain is turned off while read-only and back
    // on when cleared.
    if(hasBit(BIT_READONLY) != value) {
      setBit(BIT_READONLY, value);
      transformation_chain().transformation_enabled(!value);
    }

  };

  
  protected Managed_document assign(Persistent_store persistent_store) {
    this.persistent_store = persistent_store;
    return this;
  }
  
  public Persistent_store persistent_store() {
    return persistent_store;
  }


  public void addDocumentListener(IDADocumentListener li) {
    listeners.add(li);
  }
  
  
  public void removeDocumentListener(IDADocumentListener li) {
    listeners.remove(li);
  }
  
  
  /**
   * A false hook result vetoes the store before any listener sees onPreStore.
   */
  protected boolean fire_on_pre_store(boolean must_update) {
    if (!on_pre_store(must_update))
      return false;
    for (var li : listeners )
      li.onPreStore(this);
    return true;
  }

  protected boolean on_pre_store(boolean must_update) {
    return true;
  }
  
  /**
   * Moving the transformation anchor to now lets the constraint judge later transformations
   * against the store time.
   */
  protected void on_post_store(boolean inserted) {
    transformation_constraint().on_update_transformation_anchor(System.currentTimeMillis());
  }
  
  protected void on_post_remove() {
    transformation_constraint().on_update_transformation_anchor(System.currentTimeMillis());
  }
  
  /**
   * The subclass hook runs before the listeners are told.
   */
  protected void fire_on_post_store(boolean inserted) {
    on_post_store(inserted);
    for (var li : listeners )
      li.onPostStore(this);
    
  }
  
  
  protected void fireOnPreDelete() {
    for (var li : listeners )
      li.onPreDelete(this);
  }
  
  
  protected void fireOnPostDelete() {
    for (var li : listeners )
      li.onPostDelete(this);
  }
  
  
  /**
   * Walks documents that reference this one, and then their referrers, depth first. An id already
   * in the set stops the descent, and each id is added after its referrers have been visited.
   */
  public void collectReferencingDocuments(Set<Managed_document_id> processed) throws Managed_exception {
    if (processed.contains(id())) return;
    for (var doc : referencing())
      doc.collectReferencingDocuments(processed);
    processed.add(id());
  }

  public  List<Managed_document> referencing() throws Managed_exception {
    return referencing(null, null);
  }
  
  public  List<Managed_document> referencing(String caption, 
                                             String back_ref_name) throws Managed_exception {
    String query_format = "for $r in collection('ima')/*[./References/Reference[@id='%s']] return $r";
    
    String xquery_expression;
     if (caption != null && back_ref_name != null) 
      xquery_expression = String.format("for $r in collection('ima/%s')/%s[References/Reference[@relation = '%s']/@id = '%s'] return $r", 
          caption, caption, back_ref_name, id().toString());
     else 
     if (back_ref_name != null) 
       xquery_expression = String.format("for $r in collection('ima')/*[References/Reference[@relation = '%s']/@id = '%s'] return $r", 
           back_ref_name, id().toString());
     else 
       xquery_expression = String.format(query_format, id().toString());
    
    List<Managed_document> referencing_documents = new ArrayList<>();
    var db = persistent_store();
    // Only a store that answers XQuery can report referrers; any other store yields an empty list.
    if (db instanceof XQueryService) {
      for (var elem : ((XQueryService)db)
           .queryDocuments(xquery_expression))
        try {
          referencing_documents.add(
              load((((XML_element)elem).attr_val("id"))));
        } catch (Invalid_document_id_error afe) {
          continue;
        }
    }
    
    return referencing_documents;
    
    
  }
  
  public Lists.ImmutableList<Managed_document_id> references() {
    return references(null);  
  }
  
  public Lists.ImmutableList<Managed_document_id> references(String... relation_names) {
    // A transient document has an empty relations map, so it is first turned thin, which reloads
    // the relations.
    if (isTransient())
      turn_into(StateType.THIN);
    Set<Managed_document_id> set = new HashSet<>();
    // references() passes a null array, which selects all relations. The ids go through a HashSet,
    // so duplicates across relations appear once and the order is not fixed.
    if (relation_names != null) {
      for (String relation_name : relation_names) {
        Collection<Managed_document_id> collection = relations.get(relation_name);
        if (collection != null) {
          set.addAll(collection);
        }
      }
      
    } else {
      for (Collection<Managed_document_id> collection :
        relations.values()) {
        set.addAll(collection);
      }

    }
    return Lists.immutableListOf(set);
    
  }
  
  
  public Lists.ImmutableList<String> relations() {
    if (isTransient())
      turn_into(StateType.THIN);
    return Lists.immutableListOf(relations.keySet());
  }
  
  
  /**
   * A single document is wrapped in a new list and the empty marker gives a new empty list. Any
   * other value is cast to a list, so a plain field name makes the cast throw ClassCastException.
   */
  public List<Managed_document> getReferencedDocuments(String relationName) {
    Object value = get(relationName);
    if (value instanceof Managed_document) {
      List<Managed_document> documents = new ArrayList<>();
      documents.add((Managed_document) value);
      return documents;
    }
    if (EMPTY_HASH_MAP == value) {
      return new ArrayList<>();
    }
    return (List<Managed_document>) value;
  }
  
  /**
   * Uses the first foreign key the relation offers, or null when it offers none.
   */
  public void setRelatedDocument(String relation_name,
                                 Managed_document related_document) throws Exception {
    String[] foreign_possibilities =
      relation_info(relation_name).getForeignPossibilities();
    String foreign_key = null;
    if (foreign_possibilities.length >= 1) {
      foreign_key = foreign_possibilities[0];
    }
    setRelatedDocument(relation_name, foreign_key, related_document);

  }
  
  
  public Managed_ui_document create_ui_document() throws Managed_exception {
    return create_ui_document("dialog");
  }
  
  public Managed_ui_document create_ui_document(String start_mode_name) throws Managed_exception {
    return create_ui_document(null, start_mode_name, getParameters());
  }

  public Managed_ui_document create_ui_document(Managed_ui_document parent, 
                                                String start_mode_name) throws Managed_exception
  {
    return create_ui_document(parent, start_mode_name, getParameters());
  }
  
  public Managed_ui_document create_ui_document(Managed_ui_document parent) throws Managed_exception {
    // Unlike the other overloads, this one passes a new empty parameter map instead of the
    // document's parameters.
    return create_ui_document(parent, "dialog", new HashMap<>());
  }
  
  public Managed_ui_document create_ui_document(Managed_ui_document parent, 
                                                String start_mode_name,
                                                Map<Object, Object> params) throws Managed_exception {
    Managed_ui_document ui_document = new Managed_ui_document(start_mode_name, parent, this); 
    ui_document.putParameters(params);
    return ui_document;
  }


  /**
   * The relation description stores the related document; this document is then marked changed,
   * which pins it in the context and stamps the modification time.
   */
  public void setRelatedDocument(String relation_name,
                                 String foreign_key, Managed_document related_document)
  throws Exception
  {
    relation_info(relation_name).storeDocument(related_document, 
                    this, foreign_key,
                    File_line.file_line("setRelatedDocument"));
    setChanged();
  }

  @Deprecated
  public void setChanged() {
    setChanged(true);
  }

  /**
   * While flag_document runs, this makes setChanged do nothing, so flagging neither marks the
   * document changed nor pins it.
   */
  private boolean on_flagging = false;

  
  /**
   * A change pins the document in the context's pinned map under its id and stamps the
   * modification time. Clearing the flag unpins it. The transform flag follows the value, except
   * on read-only documents.
   */
  @Deprecated
  public void setChanged(boolean changed) {
    if (on_flagging) return;
    transform_flag(changed);
    setBit(BIT_HAS_CHANGED, changed);
    if (changed) {
      Managed_context ctx = assigned_context();
      if (ctx != null) ctx.pinned.put(id(), this);
      last_modification(new Date());
    } else {
      Managed_context ctx = assigned_context();
      if (ctx != null) ctx.pinned.remove(id());
    }
  }

  
  
  @Deprecated
  public final boolean hasChanged() {
    return hasBit(BIT_HAS_CHANGED);
  }
  
  

  /**
   * The id attribute of the DOM wins over the current id when they differ, and an invalid id
   * aborts with a RuntimeException. A missing id or config attribute is only debug-logged.
   */
  protected void checkMandatoryFields(XML_element dom) {
    boolean storeEnabled = configuration().isStoreEnabled();
    if (dom == null || !storeEnabled) return;
    String id = dom.attr_val("id");
    if (id.isEmpty()) {
      fad.util.Assert.debug(String.format("document %s has no id attribute", this));
    } else if (!id.equals(getId())) {
      try {
        id(Managed_document_id.get(id));
      } catch (Invalid_document_id_error afe) {
        throw new RuntimeException(afe);
      }
    }
    if (dom.attr_val("config").isEmpty()) {
      fad.util.Assert.debug(String.format("document %s has no config attribute", this));
    }
  }
  
  
  @Override
  public boolean transform(boolean force, Map options) {
    // Forces RICH first, because the chain works on the XML root.
    turn_into(StateType.RICH);
    return transformation_chain().transform(force, options);
  }


  

  
  protected boolean insertion_required() throws Managed_exception {
      return id.insertion_required() ;
  }
  
  public StateType state() {
    return state;
  }
  
  
  /**
   * RICH state alone is not enough; a root element must also be present.
   */
  public boolean is_rich() {
    return state() == StateType.RICH
      && xml_root_element() != null;
  }
  
  public boolean is_thin() {
    return state() == StateType.THIN;
  }

  /**
   * Returns at once if the state already matches or a reload is in progress. With a root present
   * it only switches the state, so RICH to THIN drops the root. Without a root it reloads from the
   * store under the write lock and the refresh bit. If the store cannot serve a RICH request, it
   * builds a DOM from the field map instead.
   */
  public Managed_document turn_into(StateType state) {
    if (this.state == state) return this;
    if (hasBit(BIT_REFRESH_LOCK)) return this;
    if (hasXmlRootElement()) {
      on_state_transition(state);
      return this;
    }
    
    write_lock();
    try {

      setBit(BIT_REFRESH_LOCK, true);

      switch (state) {
      case THIN, RICH -> {
        // On success the store has loaded the data, so only the state switch remains.
        if (refresh(state)) {
          on_state_transition(state);
          return this;
        }
      }
      default -> {
      }
      }

      // fallthrough
      if (state == StateType.RICH) {
        // Not rich yet, so toXml serializes the field map into XML. Installing that DOM would call
        // turn_into again, which the refresh bit turns into a no-op.
        var xml = toXml();
        xml_root_element(Xml.load(Xml.xml_input_source(new StringReader(xml)), 
            Xml.DocumentType.JAXP_TREE));
      }
      on_state_transition(state);
    } catch (Exception managed_load_string_exception) {
      // Every failure while loading or parsing, Managed_exception or IOException alike, reaches
      // callers unchecked.
      throw new RuntimeException(managed_load_string_exception);
    } finally {
      // Cleared in finally so a failed reload does not leave the document stuck ignoring every
      // later turn_into.
      setBit(BIT_REFRESH_LOCK, false);
      write_unlock();
    }
    return this;
  }

  protected boolean refresh(StateType state) throws Managed_exception {
    var persistent_store = persistent_store();
    if (configuration() == null || !configuration().isStoreEnabled())
      return false;
    if (persistent_store == null)
      return false;
    // A document whose id still needs insertion has never been stored, so there is nothing to
    // reload.
    if (id().insertion_required())
      return false;
    return persistent_store.refresh(this, state);
  }

  protected void on_xml_root_element_change(XML_element old_xml, XML_element new_xml) {
    String config_path = new_xml.attr_val("config");
    String xml_id = new_xml.attr_val("id");
    String description = new_xml.attr_val("description");
    var id = id();
    // The root's id is adopted only when the document has no id or its id is not a file id; a file
    // id keeps precedence.
    if (!xml_id.isEmpty() &&
        (id == null || !id.is_file_id()))
      try {
        id = Managed_document_id.get(xml_id);
      } catch (Invalid_document_id_error afid) {
        throw new RuntimeException(afid);
      } 
    
    // An empty config attribute keeps the current configuration. An unknown path is debug-logged
    // and also keeps it.
    Managed_configuration configuration = config_path == Strings.EMPTY 
        ? null
            : Managed_configuration.config_by_path(config_path);
            
            if (configuration == null && config_path != Strings.EMPTY) {
              fad.util.Assert.debug("Managed_document.changeState(%s): configuration not found %s",
                  new Object[] {getId(), config_path});
            } else if (configuration != null) {
              configuration(configuration);
            }

            // Passing the possibly unchanged id still writes the id attribute into a mutable root
            // and registers a changed id with the context.
            id(id);

            description(description);
            on_state_transition(StateType.RICH);
            // Rebuilds values and relations from the new root so the field map matches the DOM.
            if (hasXmlRootElement())
              refresh_fields();

            transform_flag(true);
  }
  
  
  protected void on_turn_into_rich() {
    try {
      // A new, never stored document whose root has no lastChange attribute gets a modification
      // time, which marks it changed.
      if (xml_root_element() != null &&
          "".equals(xml_root_element().attr_val("lastChange"))
          && insertion_required())
        update_modification_time();
    } catch (Managed_exception managed_exception) {
      throw new RuntimeException(managed_exception);
    }
    var context = assigned_context();
    if (context == null) return;
    context.on_turn_into_rich(this);
  }
  
  protected void on_turn_into_thin() {
    // The root is dropped, but values stay, which is what THIN means.
    xml_root_element(null);
    var context = assigned_context();
    if (context == null) return;
    context.on_turn_into_thin(this);
  }
  
  /**
   * Clears both the root and the field values, then deregisters the id so the context no longer
   * serves this document.
   */
  protected void on_turn_into_transient() {
    this.xml_root_element = null;
    synchronized(REFRESH_FIELD_LOCK) {
      values.clear();
    }
    if (hasContext())
      assigned_context().deregister(id());    
  }
  
  
  protected void on_state_transition(StateType next) {
    StateType previous  = state();
    if (next == previous) return;
    // The state is assigned before the hook runs, so the hook and any nested turn_into see the new
    // state and cannot loop back.
    state = next;
    switch (next) {
    case TRANSIENT -> on_turn_into_transient();
    case RICH ->on_turn_into_rich();
    case THIN -> on_turn_into_thin();
    }
    // Leaving TRANSIENT registers the document again, because entering TRANSIENT deregistered it.
    if (previous == StateType.TRANSIENT && hasContext()) {
      assigned_context().register(this);
    }
  }

  @Deprecated
  public void setTimemachineEnabled(boolean isEnabled) {
    setBit(BIT_TM_ENABLED, isEnabled);
  }

  @Override
  public XmlDocument transform(Stylesheet stylesheet) {
    return transform(stylesheet, null);
  }


  @Deprecated
  public boolean isTimemachineEnabled() {
    return hasBit(BIT_TM_ENABLED);
  }


  @Override
  public XmlDocument transform(Stylesheet stylesheet, 
                               Map<Object, Object> options) {
    // Forces RICH and uses the chain's own URI and output resolvers.
    turn_into(StateType.RICH);
    return transform(stylesheet, 
        transformation_chain().getURIResolver(),
        transformation_chain().getOutputResolver(), 
        options);
  }  

  public int compare(Managed_document other) {
    return new IDADocumentComparator().compare(this, other);
  }
  
  
  /**
   * One thread shared by every document, so store_async and store_flagged_document stores run one
   * after another. The shutdown hook waits up to 5 seconds for queued stores and then interrupts
   * them.
   */
  private final static ScheduledExecutorService 
  store_executor_service = Executors.newSingleThreadScheduledExecutor();
  
  static {
    Runtime.getRuntime().addShutdownHook(new Thread(
        () -> {
          store_executor_service.shutdown();
          try {
            if (!store_executor_service.awaitTermination(
                5L, TimeUnit.SECONDS)) {
              store_executor_service.shutdownNow();
            }
          } catch (InterruptedException e) {
            store_executor_service.shutdownNow();
            Thread.currentThread().interrupt();
          }
        }
        ));
    
  }
  
  public void store_async() {
    store_async(1);
  }
  
  /**
   * The conditions are checked when scheduling, not when the store runs. The delay is in
   * milliseconds and defaults to 1. The local class exists only so getEnclosingMethod can supply
   * the method name for the File_line.
   */
  public void store_async(int delay) {
    if (configuration().isStoreEnabled() && hasChanged()) {
      final class Store_async_frame {};
      store_executor_service.schedule(

          ()  ->
          {
            try {
              store(File_line.file_line("Benutzeraktion",
                  Store_async_frame.class.getEnclosingMethod().getName(),
                  2111));

            } catch (Managed_exception managed_exception) {
              // A failed background store is only debug-logged; the document keeps its changed
              // bit.
              fad.util.Assert.debug(managed_exception);
            }
          }


          , delay, TimeUnit.MILLISECONDS);
    }
    
  }

  /**
   * Precedence is the context, then the document's own store, then the id's store. It returns true
   * only for the first two paths; a store through the id's store still returns false.
   */
  public boolean store(File_line file_line) throws Managed_exception {
    if (!configuration().isStoreEnabled())
      return false;

     if (hasContext()) {
       return assigned_context().store(this, file_line);
     } else  if (has_persistent_store()) {
       persistent_store() .store(this, file_line);
       return true;
     } 
    
    else if (id().persistent_store() != null) {
      id .persistent_store().store(this, file_line);
    }
    return false;
  }


  /**
   * A document without configuration counts as store enabled.
   */
  public boolean isStoreEnabled() {
    return configuration() == null || configuration().isStoreEnabled();
  }


  @Override
  public String toString() {
    return Strings.nullToEmpty(description());
  }


  @Override
  public String toXml()  {
    return toXml(true);
  }


  /**
   * Compiled expressions are cached by their text. When the result is the per-thread bean itself,
   * it is unwrapped to the bound document.
   */
  public Object selectValue(String expr) {
    CompiledExpression jsxPathExpr;
    jsxPathExpr = jxpath_cache.get(expr);
    if (jsxPathExpr == null) {
      jsxPathExpr = JXPathContext.compile(expr);
      jxpath_cache.put(expr, jsxPathExpr);
    }
    var result = jsxPathExpr.getValue(getJXPathContext());
    if (result instanceof JavaBeanForJxPath) 
      result = ((JavaBeanForJxPath) result).document;
    
    return result;
  }
  
  
  private JXPathContext getJXPathContext() {
    JavaBeanForJxPath bean = javaBeanContext.get();
    bean.setDocument(this);
    return bean.jxPathContext;
  }
  
  
  public Object selectSingleNode(String expr) {
    var ctx = getJXPathContext();
    return ctx.selectSingleNode(expr);
  }
  

  private String fields_to_xml(boolean format_output) throws IOException {
    Managed_configuration config = configuration();
    String basename = config.entity_base_name();
    Map<String, String> xpathData = new TreeMap<>();
    xpathData.put("/".concat(basename).concat("/@id"), id().absolute_id());
    xpathData.put("/".concat(basename).concat("/@config"), configuration.getConfigFileName());
    xpathData.put("/".concat(basename).concat("/@lastChange"), last_modification_string());
    if (document_hash().isPresent())
      xpathData.put("/".concat(basename).concat("/@hash"), document_hash().get().toString());

    for (Meta_data meta_data : config.getMetaDataList()) {
      String xpath = Strings.nullToEmpty(meta_data.getPath());
      String name = meta_data.getName();
      if (xpath.isEmpty()) continue;
      Object imo_field = get(name); 
      if (imo_field instanceof Collection) continue ;
      String xml_value = Strings.nullToEmpty(imo_field);
      xpathData.put(xpath.replace("/*/", "/".concat(basename).concat("/")), xml_value);
    }

    if (!isTransient()) {
      // The spaces before "]" give each reference of a relation its own key; the writer drops them.
      String format = "/%s/References/Reference[@relation='%s'%s]/@id";

      for (ManagedRelationDescription manEntRelDesc: config.getRelationInfos()) {
        if (manEntRelDesc.hasForeignConstraints()) {
          continue;
        }
        final Object relation = get(manEntRelDesc.getName());
        if (!(relation instanceof List<?>)) {
          continue;
        } else {@SuppressWarnings("unchecked")
          List<Managed_document> value = (List<Managed_document>) relation;
          // Counting restarts for each relation, so the first reference of every relation gets no
          // spaces, the second one space, and so on.
          int position = 0;
          for (Managed_document doc: value) {
            if (doc != null) {
              String val = doc.getId();
              xpathData.put(String.format(format,
                  config.entity_base_name(),
                  manEntRelDesc.getName(), " ".repeat(position++)),
                  val);

            } else {
              // A null entry is logged and skipped rather than written as an empty id.
              SystemUtil.logger.log(Level.SEVERE, "managed_document " 
                  + id + " relation "
                  + manEntRelDesc.getName() + " is null");
            }
          }
        }
      }
    }
    return XMLUtil.xpathToXml(xpathData, format_output, Xml.standardEncoding);
  }

  /**
   * The flag is passed on as the formatting switch to both serializers. A non-rich document with
   * configuration is serialized from its field map; any other document from its root element.
   */
  public String toXml(boolean force) {
    if (!is_rich()  && hasConfiguration()) 
      try {
        return fields_to_xml(force);
      } catch (IOException e) {
        throw new RuntimeException(e);
      }
    
    return xml_root_element().serialize(force);
  }


  @Override
  public int hashCode() {
    // Store-enabled documents with an id hash by id. All others use identity, so two unsaved
    // copies hash apart.
    int h1 = id() != null && isStoreEnabled() 
           ? id().hashCode()
           : System.identityHashCode(this);
    int h2 = configuration() != null 
           ? configuration().hashCode()
           : 0;
    return Objects.hash(h2, h1);
  }
  
  
  public String entity_caption() {
    return configuration().caption();
  }
  
  
  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof Managed_document))
      return false;
    var idx  = id();
    var idy = ((Managed_document)obj).id();
    // Two documents with ids are equal when the ids are equal; otherwise only the same instance is
    // equal.
    if (idx != null && idy != null)
      return idx.equals(idy);
    else return this == obj;
  }
  
  public void discard() throws Managed_exception {
    // A document that was never stored or has no store is emptied to TRANSIENT and unmarked. A
    // stored one is reloaded in its current state and its history cleared.
    if (state() == StateType.TRANSIENT || !has_persistent_store()
        || id().insertion_required()) {
      clearHistory();
      turn_into(StateType.TRANSIENT);
      setChanged(false);
      return;
    }
    refresh(state());
    clearHistory();
    transform_flag(true);
  }
  
  
  public boolean has_persistent_store() {
    return persistent_store() != null;
    
  }

  public void remove(boolean referenzen_antasten, File_line file_line) throws Exception {
    assigned_context() .remove(referenzen_antasten, id(), file_line);
  }
  
  public void remove(File_line file_line) throws Exception {
    assigned_context().remove(file_line, this);
  }
  
  
  /**
   * Referrers are looked up only when some relation declares a foreign name. A referrer is removed
   * only when a delete handler is given, has not processed it yet, and its relation asks for
   * cascading.
   */
  protected void removeReferences(Managed_delete_handler delete_handler) throws Exception {
    boolean has_references = false;
    for (ManagedRelationDescription description : getRelationInfos())
      if (description.getForeignName() != null) {
        has_references = true;
        break;
  }
    if (has_references) {
      List<Managed_document> referencing_documents = referencing();
      
      for (Managed_document referencing : referencing_documents) {
        if (delete_handler != null) {
          if (delete_handler.getAlready_removed_ids().contains(referencing.id())) {
            // Wenn dieses Dokument schon betrachtet wurde braucht
            // es nicht nochmal untersucht werden.
            continue;
          }
        }
        if (delete_handler != null && referencing.removeReferenceOnDelete(id(), delete_handler)) {
          remove(referencing.id(), null);
        }
      }
    }
   
  }

  
  private final List<ManagedRelationDescription> getRelationInfos() {
    final Managed_configuration config = configuration();
    return config.getRelationInfos();
  }

  
  /**
   * Only the first relation name found is judged, because each branch returns. CASCADE asks the
   * caller to delete the referrer. NULLIFY drops the reference, stores the referrer and records it
   * in the time machine. RESTRICT cascades with a handler and throws without one. An unknown
   * relation also throws DELETE_RESTRICTED.
   */
  private boolean removeReferenceOnDelete(Managed_document_id removed_id, Managed_delete_handler delete_handler) throws Exception {
    Set<CharSequence> relation_set = findRelationNameFor(removed_id);
    for (CharSequence relation_name: relation_set ) {    
      // Es ist wieder nur ein Schleifendurchlauf vorhanden
      final Managed_configuration config = configuration();
      ManagedRelationDescription manRelInfo = config.getRelationInfo(relation_name.toString());
      if (manRelInfo == null) {
        throw new Managed_exception(Managed_exception.ErrorCode.DELETE_RESTRICTED, this);
      }
      if (manRelInfo.delete() == ManagedRelationDescription.DeleteState.CASCADE) {
        return true;
      }
      else if (manRelInfo.delete() == ManagedRelationDescription.DeleteState.NULLIFY) {
        remove_reference(removed_id, relation_name.toString());
        persistent_store().store(this, 
            File_line.file_line("removeReferenceOnDelete"));
        Managed_context.store_xml_string_in_timemachine(this);
        return false;
      }
      else if (manRelInfo.delete() == ManagedRelationDescription.DeleteState.RESTRICT)  {
        if (delete_handler != null) {
          return true;
        }
        throw new Managed_exception(Managed_exception.ErrorCode.DELETE_RESTRICTED, this);
      }
      return false;
    }
    return false;
  }


  /**
   * Builds the Printing tree recursively from nested Document elements. A disabled element or one
   * without id and name is dropped together with its subtree.
   */
  private Printing appendDocuments(Printing parent, List<XML_node> documents ) throws IOException {
    for (int ii = 0; ii < documents.size(); ii++) {
      XML_element elem = (XML_element) documents.get(ii);
      Printing printing = 
        getDocumentInfo(elem);
      List<XML_node> nodeList = elem.xpath("Document");
      if (printing != null && nodeList != null && nodeList.size() > 0) {
        printing = appendDocuments( printing, nodeList);
      }
      if (printing != null) {
        parent.add(printing);
      }
    }
    return parent;
  }

  
  /**
   * Reads the settings from attributes. The id falls back to the name, and a disabled entry or one
   * without any id gives null. A referenced config file fills empty source, name and order. Seal
   * and signature need the exact text true, check is turned off only by false, and empty
   * pagesToPrint becomes all.
   */
  private<E extends Printing>
  E getDocumentInfo(XML_element elem) throws IOException {
    String filename = elem.attr_val("source");
    String name = elem.attr_val("name");
    String id = elem.attr_val("id");
    boolean order = Types.bool(elem.attr_val("order"));
    boolean enabled = 
      Types.bool(elem.attr_val("enabled"), true);
    
    String configPath = elem.attr_val("config");
    boolean decidePrinting = Types.bool(elem.attr_val("decidePrinting"));
    String showPreConditions = elem.attr_val("showPreConditions");
    String pagesToPrint = elem.attr_val("pagesToPrint");
    String check = elem.attr_val( "check");
    String seal = elem.attr_val("seal");
    String signature = elem.attr_val("signature");
    
    if (!enabled) return null;

    Boolean sealed = false;
    Boolean signatured = false;
    if ("".equals(id)) {
      id = name;
    }
    if ("".equals(id)) {
      return null;
    }
    if ("true".equals(seal)) {
      sealed = true;
    }
    if ("true".equals(signature)) {
      signatured = true;
    }

    if (!"".equals(configPath)) {
      XmlDocument printing_config =
        Xml.load(Managed_configuration.file_resolver().
          getInputStream(configPath), Xml.DocumentType.TINY_TREE);
      if ("".equals(filename)) {
        filename = printing_config.xpath_text("*/Source");
      }
      if ("".equals(name)) {
        name = printing_config.xpath_text("*/Name");
      }
      if ("".equals(id)) {
        id = printing_config.xpath_text("*/@id");
      }
      if ("".equals(elem.attr_val("order"))) {
        order = Types.bool(printing_config.xpath_text("*/Order"));
      }
    }


    // The class comes from Managed_configuration and is created reflectively with the id, file,
    // name and this document as arguments.
    Printing doc = BeanUtil.instantiate(Managed_configuration.getIdaPrintClass(), 
        id, filename, 
        name, this);
    if (!"".equals(configPath)) {
      doc.setConfigPath(configPath);
    }
    if ("false".equals(check)) {
      doc.setCheck(false);
    }
    doc.setShowPreConditions(showPreConditions);
    doc.setWithSeal(sealed);
    doc.setWithSignature(signatured);
    doc.setDecidePrinting(decidePrinting);
    doc.setPagesToPrint(pagesToPrint.equals("") ? "all" : pagesToPrint);
    doc.setOrder(order);
    @SuppressWarnings("unchecked") E result = (E) doc;
    return result;
  }
  
  
  static class Composite_key {
    
  }

  /**
   * Keeps the order of getAllPrintings and drops null entries before applying the filter.
   */
  public  Set<Printing> printing_by_filter(Predicate<Printing> filter) {
    
    Set<Printing> result = new LinkedHashSet<>();
    for (Printing printing : getAllPrintings())
      if (printing != null && filter.test(printing))
        result.add(printing);
    return Collections.unmodifiableSet(result); 
  }
  
  
  /**
   * Configuration-level entries come first, then this document's entries. The LinkedHashSet keeps
   * that order and drops entries equal to one already present.
   */
  public  Iterable<Printing> getAllPrintings() {
    Set<Printing> result = new  LinkedHashSet<>();
    
    for (Iterator<Printing> iter = configuration
        () .getDocumentInfos() .iterator(); iter.hasNext();) {
      Printing printing = iter.next();
      result.add(printing);
    }
    
    Collection<Printing> infoSet
          = getDocumentInfos();
    
    for (Printing doc: infoSet) {
      result.add(doc);
    }
    
    return result;
  }
  
  
  public List<Printing> getDocumentInfos() {
    return getDocumentInfos(null);
  }
  
  
  public List<Printing> getDocumentInfos(String indexStr) {
    
    final List<Printing> result = new ArrayList<>();
    String xpathQueryStr = "/*/Documents/Document" +
    (indexStr != null ? String.format("[@id = '%s']",indexStr) : "");
    List<XML_node> nodeList = xpath(xpathQueryStr);
    if (nodeList.size() == 0) {
      transform(true);
      nodeList = xpath(xpathQueryStr);
    }
    for (int ii = 0; ii < nodeList.size(); ii++) {
      XML_element rootElm = (XML_element) nodeList.get(ii);
      List<XML_node> children = rootElm.xpath("Document");
      try {
        Printing printing = getDocumentInfo(rootElm);
        if (printing != null) {
          result.add(printing);
        }
        if (printing != null && children != null && children.size() > 0) {
          appendDocuments(printing, children);
        }
      } catch (Throwable e) {
        fad.util.Assert.debug(e);
      }
    }
    
    return Collections.unmodifiableList(result);
  }

  /**
   * A tiny tree is immutable, so attribute writes are skipped for it throughout.
   */
  private final boolean is_tiny_tree() {
    return !xml_root_element().isMutable();
  }
  

  /**
   * For each relation without foreign constraints, the first reference target whose loaded
   * configuration is the very same instance as the document's gets a reference; then the next
   * relation is examined. A configuration that fails to load is debug-logged and matches nothing.
   */
  public void add(Managed_document doc) {
    final Managed_configuration config = configuration();
    
    for (ManagedRelationDescription descr : config.getRelationInfos()) {
      for (int i = 0; i < descr.reference_count(); i++) {
        String rel_con = descr.reference_name(i);
        String path = descr.configuration_path(rel_con);
        Managed_configuration relation_config = null;
        try {
          relation_config = Managed_configuration.load(path);
        }catch (Exception e) {
          fad.util.Assert.debug(e);
        }
        if (relation_config == doc.configuration() && !descr.hasForeignConstraints() ) {
           add_reference(descr.getName(), doc.getId());
           break;
        } 
      }
    }
    if (!has_reference(doc.id())) {
      String relation_name = "children-of-"+doc.configuration().entity_base_name().toLowerCase();
    }
  }
  

  /**
   * The chain is turned off during the edit and back on in finally. A unique relation first loses
   * its existing reference. An identical id and relation pair is not added twice. A missing
   * References element is created under the root.
   */
  public void  add_reference(String relName, String id) {
    transformation_chain().transformation_enabled(false);
    {
      var relation_description 
        = relation_info(relName);
      try {
        if (relation_description != null) {
          if (relation_description.isUniqueEnabled()) {
            remove_reference(relName);
          }
        }

        XML_element dom_element = xpath_elem("/*/References/Reference[@id='" + id + "' and @relation='" + relName + "']");
        if (dom_element == null) {
          dom_element = xpath_elem("/*/References");
          if (dom_element == null) {
            dom_element = xml_root_element().append_element("References");
          } 
          XML_element reference =  dom_element.append_element("Reference"); 
          reference.attr_val("relation", relName);
          reference.attr_val("id", id);
          setChanged();
          refresh_fields();
        }
      } finally {
        transformation_chain().transformation_enabled(true);
      }
    }  
  }
  
  
  public boolean has_reference(String id) throws Invalid_document_id_error {
    return has_reference(Managed_document_id.get(id));
  }
  
  
  /**
   * Answers from the relations map, not from the DOM, so it reflects the state after the last
   * refresh_fields.
   */
  public  boolean has_reference(Managed_document_id id) {
    return findRelationNameFor(id).size() > 0;
  }
  
  
  public ManagedRelationDescription getRelationInfoForId(Managed_document_id id,
                                            String inverse_name) {
    // With an empty name, any relation holding the id is used; with several it is whichever the
    // HashSet yields first.
    if(inverse_name.isEmpty()) {
        Set<CharSequence> relationName = findRelationNameFor(id);
        if (relationName.isEmpty()) return null;
        inverse_name = relationName.iterator().next().toString();
    }
      return relation_info(inverse_name);
      
    
  }
  
  public boolean has_reference(String id, String inverse_name)
  throws Invalid_document_id_error {
    return has_reference(Managed_document_id.get(id), inverse_name);
  }
  
  
  public boolean has_reference(Managed_document_id id, String inverse_name) {
    Set<CharSequence> relation_set = findRelationNameFor(id);
    if (relation_set.size() == 0) return false;
    return relation_set.contains(inverse_name);
  }
  
  
  
  /**
   * Removes only the first Reference of the relation, and returns false when there is none. The
   * finally re-enables transformation and clears the transform flag even after a change.
   */
  public boolean remove_reference(String relName) {
    turn_into(StateType.RICH);
    transformation_chain().transformation_enabled(false);
    try {
      XML_element referenceList = (XML_element) xpath_node("/*/References");
      if (referenceList == null) return false;
      XML_element dom_element = (XML_element) referenceList.xpath_node("/*/References/Reference[@relation='" + relName + "']");
      if (dom_element == null) return false;
      referenceList.remove_child(dom_element);
      setChanged();
      refresh_fields(xml_root_element());
      return true;
    } finally {
      transform_enabled(true);
      transform_flag(false);
    }
  }
  

  /**
   * The reference may have been stored with the absolute or with the relative id text, so both are
   * tried.
   */
  public boolean remove_reference(Managed_document_id id, String inverse_name) {
    boolean result = remove_reference(id.toString(), inverse_name);
    if (!result) result = remove_reference(id.relative_id(), inverse_name);
    return result;
  }


  public boolean remove_reference(String id, String relName) {
    turn_into(StateType.RICH);
    transformation_chain().transformation_enabled(false);
    try {
      XML_element referenceList = (XML_element) xpath_node("/*/References");
      if (referenceList == null) return false;
      String expression = String.format("/*/References/Reference[@id='%s' and @relation='%s']", id, relName);
      XML_element dom_element = (XML_element) referenceList.xpath_node(expression);
      if (dom_element == null) return false;
      referenceList.remove_child(dom_element);
      setChanged();
      refresh_fields(xml_root_element());
      return true;
    } finally {
      transform_enabled(true);
      transform_flag(false);
    }
  }
  

  public ManagedRelationDescription relation_info(String relName) {
    return configuration().getRelationInfo(relName);
  }
  
  
  @Deprecated
  public Container getComponent() {
    return getComponent(null);
  }
  
  /**
   * A thin document is made rich first. Any failure is debug-logged and yields null.
   */
  @Deprecated
  public Container getComponent(String mode) {

    try {
      if (is_thin())
        turn_into(StateType.RICH);
      return create_ui_document(mode).getComponent();
    } catch (Exception e) {
      fad.util.Assert.debug(e);
    }
    return null;
  }
  
 /**
  * Each referenced document is loaded and told which of its tags are incomplete. Entries without
  * an id, or whose load fails, are skipped.
  */
 public void setIncompleteReferences(XML_element reference_list) {
    List<XML_node> incomplete_list = reference_list.xpath("Temp/Incomplete/Reference");
    for (int i = 0; i < incomplete_list.size(); i++) {
      XML_element  reference = (XML_element) incomplete_list.get(i);
      
      String id = reference.attr_val("id");
      if (id == null || id.isEmpty()) continue; 
      try {
        Managed_document document =  
          load(reference.attr_val("id"));
        document.MarkIncomplete(reference );
      } catch (Exception e) {
        fad.util.Assert.debug(e);
      }
    }
 }
 
 
 @Deprecated
 public void resetIncompleteInfos() {
   incompleteInfos = new HashMap<String, String>();
   incompleteValues = new HashMap<String, String>();
 }
 
 
 /**
  * Records the message together with the value at the path at marking time, or an empty string if
  * the path matches nothing.
  */
 @Deprecated
 private void setIncompleteInfo(XML_element tag) {
   String path = tag.attr_val("path");
   String message = tag.text();
   
   model_document();
  XML_node node = model_document().xpath_node(path);
   incompleteInfos.put(path, message);
   incompleteValues.put(path, node == null? "" : model_document().xpath_val(path));
 }

 
 /**
  * The message applies only while the value at the path is unchanged. Marked with 5 and now 6, it
  * returns null.
  */
 @Deprecated
 public String getIncompleteInfo(String path) {
   if (incompleteInfos == null) return null;
   String message = incompleteInfos.get(path);
   if (message == null) return null;
  String depValue = incompleteValues.get(path);
   if (depValue != null &&  depValue.equals(model_document().xpath_val(path)))
     return message;
   return null;
 } 
 
 @Deprecated
 public void MarkIncomplete(XML_element xmlTag) {
   List<XML_node> tagList = xmlTag.xpath("Tag");
   resetIncompleteInfos();
   for (int ii = 0; ii < tagList.size(); ii++) {
     setIncompleteInfo((XML_element) tagList.get(ii));
   }
   // The transform flag is set only when at least one tag was marked.
   transform_flag(tagList.size() > 0);
 }


 public boolean isTransient() {
   return state() == StateType.TRANSIENT;
 }
 
 public Set<XML_node> changed_nodes() {
   return Collections.unmodifiableSet(changedNodes);
 }

  /**
   * The XPath is resolved to one node, which is then compared by isSame with each recorded node.
   */
  public boolean hasValueChanged(String xpathExpr) {
    boolean           changed_by_user = false;
    XML_node          documentNode  = xpath_node(xpathExpr);

    if (documentNode != null) {
      for ( XML_node node : changedNodes) {
        if (node.isSame(documentNode)) {
          changed_by_user = true;
          break;
        }
      }
    }
    return changed_by_user;
  }
  
  
  public void load_xml_root() {
      query_check();
  } 
  
  /**
   * Both THIN and TRANSIENT are turned rich so the XML root is loaded.
   */
  protected Abstract_document query_check() {
    switch (state) {
    case THIN -> {return turn_into(StateType.RICH);}
    case TRANSIENT -> {return turn_into(StateType.RICH);}
    default -> {return this;}
    }
  }

  @Override
  public String xpath_val(String xpath) {
    // The second turn_into returns at once because the state is already RICH. The result is null
    // when no root could be loaded.
    return turn_into(StateType.RICH).xml_root_element() != null 
         ? turn_into(StateType.RICH).xml_root_element().xpath_text(xpath)
         : null;
  }
  
  @Override
  public int compareTo(Managed_document other) {
    // Order is by description, case-insensitive. A null other sorts before this document.
    if (other == null) return 1;
    String s1 = toString();
    String s2 = other.toString();
    if (s1 == null && s2 == null) {
      return 0;
    }
    if (s1 == null) {
      return -1;
    } else if (s2 == null) {
      return 1;
    }

    return s1.toLowerCase().compareTo(s2.toLowerCase());
  };
  
  

  public boolean canStoreInTimemachine() {
    return true;
  }

  
  /**
   * Incremented after each transformation of the model document and handed to stylesheets as an
   * option.
   */
  private int transformation_chain_count = 0;
  
  @Override
  protected boolean on_pre_transform(Managed_transformation_chain chain,
      Abstract_document document, Map<Object, Object> options,
      boolean full_transform) {
    turn_into(StateType.RICH);
    // Only the model document gets its options and root attributes set. A mutable root is stamped
    // with the current time, id, config and hash before the stylesheets see it.
    if (document == model_document()) {
          options.put("transformation_chain_count", transformation_chain_count);
          options.put("last_modification", last_modification_string());
          try {
            options.put("document_is_new", insertion_required());
          } catch (Managed_exception me) {
            throw new RuntimeException(me);
          }
          if (!is_tiny_tree()) {
            xml_root_element().attr_val("lastChange", format_timestamp(new Date()));
            xml_root_element().attr_val("id", getId());
            xml_root_element().attr_val("config", getConfig());
            if (document_hash().isPresent())
              xml_root_element().attr_val("hash", document_hash().get().toString());
          }
    }


    return super.on_pre_transform(chain, document, options, full_transform);
  }

  
  @Override
  protected void on_post_transform(XmlDocument transformed_document,
                                   Managed_stylesheet stylesheet) {
    super.on_post_transform(transformed_document, stylesheet);
  }

  
  @Override
  protected void on_post_transform(Managed_transformation_chain chain,
                                   Abstract_document document,
                                   Map<Object, Object> options) {
    // After the model document is transformed, the recorded changed nodes are cleared, so
    // hasValueChanged reports only edits made since then.
    if (document == model_document()) {
      transformation_chain_count++;
      changedNodes.clear();
    }
    super.on_post_transform(chain, document, options);
  }

  private Web_session_default session;
  
  @Override
  public Web_session_default session()
  {
    // Created on first use with the id current at that time; later id changes do not reach it.
    if(session == null) session =
      new Web_session_default(id().toString());
    return session;
  }


/**
 * True when any document related through the named relation, which must have no foreign
 * constraints, has a non-null value for the field. Each related document is loaded, and failures
 * become unchecked exceptions.
 */
@Override
public boolean contains(String key, String value) {
  try {
  for (ManagedRelationDescription desc: configuration().getRelationInfos()) {
    if (!desc.hasForeignConstraints() && desc.getName().equals(key)) {
      Lists.ImmutableList<Managed_document_id> ids = findIdsFor(desc.getName());
      for (Managed_document_id id: ids) {
        if (load(id).get(value) != null) {
          return true;
        }
      }
    }
  }
  return false;
  } catch (Exception e) {
    throw new RuntimeException(e);
  }
}


  private static final Lists.ImmutableList<Managed_document_id> EMPTY_ID_LIST = new Lists.ImmutableList<>(new Managed_document_id[] {});

  
  /**
   * Returns a copy of the ids, or the shared empty list for an unknown relation.
   */
  public final Lists.ImmutableList<Managed_document_id> findIdsFor(String inverseName) {
          Collection<Managed_document_id> relation = relations.get(inverseName);
          return relation == null ? EMPTY_ID_LIST
          : Lists.immutableListOf(relation);
   }
   
  public Set<CharSequence> findRelationNameFor(Managed_document_id id) {
    Set<CharSequence> result = new HashSet<>();
    if (this.relations == null) return result;
    for (String relation_name: relations.keySet()) {
      Collection<Managed_document_id> relation = relations.get(relation_name);
      if (relation != null && relation.contains(id)) {
        result.add(relation_name);
      }    
    }
    return result;
  }
  
  
  /**
   * Relation name to target ids. keep_reference adds to it and reset_fields clears it; each id set
   * is a HashSet, so there are no duplicates and no fixed order.
   */
  protected final Map<String, Collection<Managed_document_id>> relations = new HashMap<>();

  protected final void keep_reference(String inverseName, Managed_document_id id) {
      relations.computeIfAbsent(inverseName, key -> new HashSet<>()).add(id);
   }
  
  /**
   * Out of range list indexes give null; array indexes are not checked; any other value is
   * returned whatever the index.
   */
  @Override
  public Object get(String key, int index) {
    Object value = get(key);
    if (value instanceof List) {
      List<?> list = (List<?>) value;
      if (index >= list.size()) return null;
      return list.get(index);
    } else if (value instanceof Managed_document[]) {
      Managed_document[] array =
        (Managed_document[]) value;
      return array[index];
    } else {
      return value;
    }
  }


  /**
   * Related documents are loaded in id order, and the first non-null value of the field wins.
   */
  @Override
  public Object get(String relation_name, String field_name) {
    try {
      ManagedRelationDescription relation_description = configuration().getRelationInfo(relation_name);
      if (relation_description == null || relation_description.hasForeignConstraints())
        return null;
      for (Managed_document_id related_id : findIdsFor(relation_name)) {
        Object value = load(related_id).get(field_name);
        if (value != null) return value;
      }
      return null;
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  @Deprecated
  public Object get(String key) {
    return get(key, true);
  }
  
  /**
   * A transient document is first made thin. Mandatory attributes come before meta data fields,
   * and a key with neither is treated as a relation name.
   */
  public Object get(String key, boolean decode) {
    if (isTransient()) turn_into(StateType.THIN);
    String mand = mandatoryFieldAt(key);
    if (mand != null) return mand;
    Managed_meta_data meta_data 
      = configuration().getMetaData(key);
    if (meta_data == null) {
      List<Managed_document> relation = getRelational(key);
      return relation != null ? relation : EMPTY_HASH_MAP;  
    }
    return get(meta_data, decode);
  }
  
  /**
   * Unlike get, it neither turns a transient document thin nor looks at mandatory attributes or
   * relations.
   */
  public Object get_value(String key, boolean decode) {
    Managed_meta_data meta_data 
        = configuration().getMetaData(key);
      
    if (meta_data != null)
        return get(meta_data, decode);
    return get(meta_data, decode);
  } 

 
  protected boolean refresh_fields_required = false;

  
  /**
   * Only THIN and RICH documents have values; TRANSIENT gives null. When decoding, a missing value
   * is passed to the converter as an empty string.
   */
  protected Object get(Managed_meta_data meta_data, boolean decode) {
    try {
      switch (state()) {
      case THIN, RICH -> {
        CharSequence val = values .get(meta_data.getName());
         return !decode ? val
          : meta_data.getConverter().decode(meta_data.getDecodeFormat(),
              Strings.nullToEmpty(val));

      }
      default -> {
        return null;
      }
      }} catch (IndexOutOfBoundsException iobe)  {
        fad.util.Assert.debug("%s: index out of bound exception Index %d:, Size: %d, fieldName: %s",
            new Object[] {getId(),
            meta_data.getIndex(),
            values.size(),
            meta_data.getName()});
        return null;
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
  }
  

  public DynaClass getDynaClass() {
    return getEntityDescription();
  }
  
  
  public MnEntityDescription getEntityDescription() {
    if (hasConfiguration()) 
      return configuration().getEntityDescription();
    return null;
  }


  @Override
  public void remove(String name, String key) {
    throw new UnsupportedOperationException();
  }


  private CharSequence getField(String field) { 
    configuration().getMetaData(field);
    return
      values. get(field);
  }
  
  
  /**
   * True when the value's class is the element class or a supertype of it. With element class
   * Integer, an Integer counts as valid and a String does not, so the String gets decoded.
   */
  private final boolean isValueValid(Object field, 
                                    Meta_data meta_data) {
    return field != null 
      &&  field.getClass().isAssignableFrom(meta_data.getElementClass());
  }
  
  
  /**
   * A value already of the element type is kept as is. Others are decoded from their text, and a
   * conversion failure gives null and a log entry.
   */
  private final Object decodeValue(Object field, Meta_data meta_data) {
    Converters.Converter converter = meta_data.getConverter();
    String format = meta_data.getDecodeFormat();
    if(!isValueValid(field, meta_data)) {
      try  {
        field = converter.decode(format, Strings.nullToEmpty(field));
      }
      catch (Exception e) {
        field = null;
        SystemUtil.logger.severe(String.format("conversion error %s", meta_data));
      }
    }
    return field;
  }
  
  
  /**
   * Both sides are decoded and compared. Two values that both decode to null count as different,
   * so clearing an empty field still goes on to write it.
   */
  private final boolean isSameValue(Object value, Object old, Meta_data meta_data) {
    Object old_decoded = decodeValue(old, meta_data);
    Object value_decoded = decodeValue(value, meta_data);
    boolean result = true;
    if (old_decoded == null || !old_decoded.equals(value_decoded))  {
      result = value_decoded != null && value_decoded.equals(old_decoded);
    }
    return result;
  }


  /**
   * Only values of the element type go through the converter. Others keep their own string form. A
   * conversion failure or null gives an empty string.
   */
  private final String encodeValue(Object field, Meta_data meta_data) {
    Converters.Converter converter = meta_data.getConverter();
    String format = meta_data.getEncodeFormat();
    try {
      if(isValueValid(field, meta_data)) {
        field = converter.encode(format, field);
      }
    }
    catch (Exception e) {
      field = null;
      SystemUtil.logger.severe(String.format("conversion error - %s", meta_data));
    }
    return Strings.nullToEmpty(field);
  }

  public String caption() {
    return "";
  }
  
  
  public String customer_name() {
    return "";
  }


  /**
   * Guards writes to values and whole refresh_fields runs, so one refresh never interleaves with
   * setField on the same document.
   */
  private final Object REFRESH_FIELD_LOCK = new Object();

  @Deprecated
  protected boolean setField(String fieldName, CharSequence value) {
    Managed_meta_data meta_data =
        configuration().getMetaData(fieldName);
    if (meta_data != null)
      return setField(meta_data, value);
    return false;
  }


  protected boolean setField(Managed_meta_data meta_data, CharSequence value) {
    return setField(meta_data, value, false);
  }

  /**
   * Stores the encoded text under the field name and returns true.
   */
  protected boolean setField(Managed_meta_data meta_data,
                             CharSequence value, boolean initializing) {
    meta_data.getIndex();
    try {
        synchronized(REFRESH_FIELD_LOCK) {
          values.put(meta_data.getName(), value);
        }
        
        return true;
    } catch (IndexOutOfBoundsException e) {
      throw new RuntimeException(e);
    }
  }

  
  @Override
  protected boolean transformation_required(Managed_transformation_chain chain) {
    return transformation_constraint().transformation_required(chain);
  }

  protected Transform_constraint<? extends Managed_document> transformation_constraint() {
    return transformation_constraint;
  }


  
  /**
   * set_value fires its own VALUE_MODIFIED events first. The SUBMIT_VALUE should-change event
   * follows only after the value is already written, then the optional transform, then the changed
   * event.
   */
  public Optional<XML_node> submit_value(String xpathExpr, String val, boolean do_transform) {
    Optional<XML_node> result = set_value(xpathExpr, val);
    if (ctx != null)
      ctx.fire_document_should_change(
          this, 
          Managed_document_event_handler.EventType.SUBMIT_VALUE);

    if (do_transform)
      transform();

    if (ctx != null) {
      ctx.fire_document_changed_event(this, 
          Managed_document_event_handler.EventType.SUBMIT_VALUE);  
    }

    return result;
  }
 
  public Optional<XML_node> set_value(Managed_meta_data meta_data, String value) {
    return set_value(meta_data.getPath(), value);
  }


  public void replace_child_node(XML_element parent_element,
                                 XML_element old_element,
                                 XML_element replacement_element) {
    // The should-change event fires before the check, so it fires even when the parent belongs to
    // another DOM and the call throws.
    if (ctx != null)
      ctx.fire_document_should_change(this, 
          Managed_document_event_handler.EventType.VALUE_MODIFIED);
    turn_into(StateType.RICH);
    if (!xml_root_element().owner_document().isSame(parent_element.owner_document()))
      throw new IllegalArgumentException("parent element doesn't belong to DOM");
    parent_element.replace_child(old_element, replacement_element);
    // Fields are re-read and the modification time updated after the replacement, so the field map
    // tracks the new subtree.
    refresh_fields();
    update_modification_time();
    if (ctx != null) {
      ctx.fire_document_changed_event(this, 
          Managed_document_event_handler.EventType.VALUE_MODIFIED);
    }

  }

  @Override
  public Optional<XML_node> set_value(String xpathExpr, String xpathValue) {
    return set_value(xpathExpr, xpathValue, true);
  }
  
  public Optional<XML_node> set_value(String xpathExpr, String value, boolean update_modification_time, boolean fire_events) {
   return set_value_impl(xpathExpr, value, update_modification_time, fire_events);
  }

  
  public Optional<XML_node> set_value(String xpathExpr, String value, boolean update_modification_time) {
    return set_value_impl(xpathExpr, value, update_modification_time, true);
  }

  public Optional<XML_node> set_value(String xpathExpr,
      XML_element element, 
      int xmlnode_node_type) {
    return set_value(xpathExpr, element, xmlnode_node_type, true);
  }
  
  
  public Optional<XML_node> set_value(String xpathExpr,
                                      XML_element element, 
                                      int xmlnode_node_type,
                                      boolean update_modification_time) {
    return set_value(xpathExpr, element, xmlnode_node_type, update_modification_time, true);
  }
  
  public Optional<XML_node> set_value(String xpathExpr,
                                      XML_element element,
                                      int xmlnode_node_type,
                                      boolean update_modification_time,
                                      boolean fire_events) {
    return set_value_impl(xpathExpr, element, xmlnode_node_type, update_modification_time, fire_events);
  }

  
  public Optional<XML_node> set_value_siblings(String xpathExpr, List<? extends XML_element> elements) {
    return set_value_siblings(xpathExpr, elements, true);
  }
  
  public Optional<XML_node> set_value_siblings(String xpathExpr, 
                                      List<? extends XML_element> elements,
                                      boolean update_modification_time) {
    return set_value_siblings_impl(xpathExpr, elements, update_modification_time, true);
  }

  public Optional<XML_node> set_value_siblings_impl(String xpathExpr, 
      List<? extends XML_element> elements, 
      boolean update_modification_time,
      boolean fire_events) {
    
    Optional<XML_node> result;
    write_lock();
    try        {
      // An empty list or a read-only document returns empty before any event is fired.
      if ((elements == null || elements.isEmpty()) || isReadOnly()) {
        return Optional.empty();
      }

      if (ctx != null && fire_events)
        ctx.fire_document_should_change(this, 
            Managed_document_event_handler.EventType.VALUE_MODIFIED);

      turn_into(StateType.RICH);
      result = super.set_value_siblings(xml_root_element(), xpathExpr, elements);
      if (!result.isPresent()) {
        return Optional.empty(); 
      }
      refresh_fields();
      // Every node now matching the XPath is marked, not only the newly added siblings.
      for ( XML_node xmlNode: xml_root_element().xpath(xpathExpr) ) 
        if (xmlNode instanceof XML_element) {
          XML_element elem = (XML_element) xmlNode;
          elem.attr_val("changed", "changed");
          changedNodes.add(xmlNode);
        }

      if (update_modification_time)
        update_modification_time();
      if (ctx != null && fire_events)
        ctx.fire_document_changed_event(this, 
            Managed_document_event_handler.EventType.VALUE_MODIFIED);  
    } finally {
      write_unlock();
    }

    return result;
  }
  
  
  public Optional<XML_node> set_value_impl(String xpathExpr, String xpathValue, 
                                  boolean update_modification_time, boolean fire_events) {
    write_lock();
    try        {
      // A null value or a read-only document returns empty without firing any event.
      if (xpathValue == null || isReadOnly()) {
        return Optional.empty();
      }

      if (ctx != null && fire_events)
        ctx.fire_document_should_change(this, 
                                        Managed_document_event_handler.EventType.VALUE_MODIFIED);

      turn_into(StateType.RICH);
      Optional<XML_node> result = super.set_value(xpathExpr, xpathValue);
      if (!result.isPresent()) {
        return Optional.empty(); 
      }
      // The field map is rebuilt from the DOM after each edit, so a get right after set_value sees
      // the new value.
      refresh_fields();
      XML_node xmlNode =  result.get();
      // The changed attribute is written into the DOM itself, so it is also serialized with the
      // document.
      if (xmlNode instanceof XML_element) {
        ((XML_element)xmlNode).attr_val("changed", "changed");
      }
      changedNodes.add(xmlNode);

      if (update_modification_time)
        update_modification_time();
      if (ctx != null && fire_events)
        ctx.fire_document_changed_event(this, 
            Managed_document_event_handler.EventType.VALUE_MODIFIED);  
        return result;
    } finally {
      write_unlock();
    }
  }

 
  public Optional<XML_node> set_value_impl(String xpathExpr, XML_element element, 
                                  int xmlNode_type, boolean update_modification_time, boolean fire_events) {
    write_lock();
    try        {
      if (element == null || isReadOnly()) {
        return Optional.empty();
      }
      
      if (ctx != null && fire_events)
        ctx.fire_document_should_change(this, 
                                        Managed_document_event_handler.EventType.VALUE_MODIFIED);

      turn_into(StateType.RICH);
      Optional<XML_node> result =  super.set_value(xml_root_element(), xpathExpr, element, xmlNode_type);
      if (!result.isPresent()) {
        return Optional.empty(); 
      }
      refresh_fields();
      XML_node xmlN =  result.get();
      if (xmlN instanceof XML_element) {
        ((XML_element)xmlN).attr_val("changed", "changed");
      }
      changedNodes.add(xmlN);

      if (update_modification_time)
        update_modification_time();
      if (ctx != null && fire_events)
        ctx.fire_document_changed_event(this, 
            Managed_document_event_handler.EventType.VALUE_MODIFIED);  
        return result;
    } finally {
      write_unlock();
    }
  }


  @Override
  public void set(String key, Object value) {
    set_impl(key, value, true);
  }
  
  
  public void set(String key, Object value, boolean writeXml) {
    set_impl(key, value, writeXml);
  }
  
  
  
  /**
   * An unknown key is ignored, and an unchanged value stops here. A thin document only gets its
   * field map updated, without a DOM write or modification time. On a rich document the value is
   * also written into the DOM unless a reload is running. writeXml only chooses whether that write
   * fires events.
   */
  public void set_impl(String key, Object value, boolean writeXml) {
      if (isTransient()) turn_into(StateType.THIN);
        final  var meta_data = configuration().getMetaData(key);
        if (meta_data  == null) return;        
        if (isSameValue(getField(key), value, meta_data))
          return;
        final String           val  = encodeValue(value, meta_data);
        if (setField(meta_data, val) && !hasBit(BIT_REFRESH_LOCK) && is_rich() )  {
          if (writeXml)
            set_value(meta_data.getPath(), val);
          else
            set_value(meta_data.getPath(), val, true, false);
        }
    }




  @Override
  public void set(String name, int index, Object value) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void set(String relation_name, String field_name, Object value) {
    throw new UnsupportedOperationException();
  }


  /**
   * Returns early when the decoded value already matches. Otherwise the document is made rich,
   * set, and a copy stored in the background. The finally restores the previous state. on_flagging
   * keeps setChanged silent throughout, so the change does not pin this document.
   */
  public void flag_document(String field, Object value, boolean write_xml) {
    on_flagging = true;
    StateType previous_state = state();
    if (Objects.equals(get_value(field, true), value)) {
      on_flagging = false;
      return;
    }
    try {
      turn_into(StateType.RICH);
      set(field, value, write_xml);

      store_flagged_document();
    }
    finally {
      turn_into(previous_state);
      on_flagging = false;
    }
  }
  

  /**
   * The copy holds a snapshot of this document's root element. It is stored on the
   * single store thread, and a failed store is only debug-logged.
   */
  private void store_flagged_document() {
    Managed_document doc;
    try {
      // The copy is parsed from the current XML, so edits made to this document later do not reach
      // the queued store. The store used is this document's store, read when the task runs.
      doc = new Managed_document(new Managed_document_id(id().toString()));
    
      doc.xml_root_element(Xml.load(Xml.xml_input_source(new StringReader(toXml(false))),
          Xml.DocumentType.JAXP_TREE));
      final Managed_document document = doc ;
      store_executor_service .submit( () -> 
        {
          try {
            persistent_store().store(document, 
                File_line.file_line("store_flagged_document"));
          } catch (Managed_exception e) {
            fad.util.Assert.debug(e);
          }

        })
      ;
      return ;
    } catch (Invalid_document_id_error afid) {
      throw new RuntimeException(afid);
    } catch (IOException io_exception) {
      throw new RuntimeException(io_exception);
    }
  }

  public boolean hasConfiguration() {
    return configuration() != null;
  }
  
  
  /**
   * Skipped when storing is disabled or there is no loaded root, so the field map then keeps its
   * current values.
   */
  private void refresh_fields() {
    Managed_configuration config = configuration();
    if (config != null && !config.isStoreEnabled())
      return;
    if (!is_rich())
      return;
    refresh_fields(xml_root_element());
  }

  /**
   * Clears both maps so refresh_fields refills them from scratch.
   */
  void reset_fields() {
    if(!hasConfiguration()) return;
    configuration() .getFieldCount();
    relations.clear(); 
    values.clear()  ;
  }
  
  
  /**
   * Clears the maps and replays the element as SAX events into an initializer aimed at this
   * document. The lastChange timestamp is saved and restored because replaying would overwrite it.
   * A transformer error is debug-logged, leaving the maps as filled so far.
   */
  public final void refresh_fields(XML_element document_element) {
    synchronized (REFRESH_FIELD_LOCK) {
        final Managed_document_sax_initializer<Managed_document> sax_initializer = 
            new Managed_document_sax_initializer(state(), id());
        sax_initializer.target_document(this);
        final SAXResult result = new SAXResult(sax_initializer);
        String current_last_modification = lastModificationString;
        try {
        reset_fields();
          TRANSFORMER.transform(document_element, result);  
        } catch (XSLException e) {
          fad.util.Assert.debug(e);
        }
        finally {
          refresh_fields_required = false;
          lastModificationString = current_last_modification;
          
        }
    
    }
  }
  
  
  public Managed_document_id id() {
    return id;
  }
  
  
  /**
   * A different id drops the current store, adopts the id's store unless the id still needs
   * insertion, and moves the registration from the old id to the new one. The id attribute of a
   * mutable rich root is written even when the id is unchanged.
   */
  public Managed_document id(Managed_document_id document_id) {
    
    Managed_document_id current_id = id();
    
    Managed_context current_context = assigned_context();
    if (!Assert.checkNotNull(document_id)
        .equals(current_id)) {
      id = document_id;

      try {
        persistent_store = null;
        if (document_id.persistent_store() != null
            && !document_id.insertion_required())
          assign(document_id.persistent_store());
        if (current_context != null && current_id != null)
          current_context.deregister(current_id);
        if (hasContext()) {
          assigned_context() .register(this);
        }

      } catch (Managed_exception e) {
        throw new RuntimeException (e);
      }
    }

    if (is_rich() && !isReadOnly() && !is_tiny_tree())
      xml_root_element().attr_val("id", document_id.absolute_id());
    return this;
  }
  
  
  @Override
  @Deprecated
  public String getId() {
   Managed_document_id id = id();
   return id != null ? id.toString() : null;
  }
  

  @Override
  protected Xml.DocumentType getXmlDocumentType() {
    // Read-only documents load as immutable tiny trees, which is why attribute writes check
    // is_tiny_tree elsewhere.
    return isReadOnly() ? Xml.DocumentType.TINY_TREE
             : Xml.DocumentType.JAXP_TREE;
  }

  public Managed_configuration configuration(){
    return configuration;
  }
  
  
  /**
   * Null and an equal configuration are ignored. Otherwise the new one is pushed into the id, the
   * fields are cleared, the config attribute is written on a rich non-fixture document, and the
   * fields are re-read.
   */
  public Managed_document configuration(Managed_configuration config) {
      
      if (config == null) return this;
    Managed_configuration current_config = configuration();
    if (Assert.checkNotNull(config ).equals(current_config)) return this;
    configuration = config;
    if (id() != null) id() .configuration(config);
    reset_fields();
    if (is_rich() && !id .is_fixture()) {
      set_value("/*/@config", config.getConfigFileName());
    }
    refresh_fields();
    return this;
  }
  
  
  public String getConfig() {
    return configuration() .getConfigFileName();
  }
  

  /**
   * An empty value is ignored and the previous timestamp kept.
   */
  public void setLastModificationString(String lastModification) {
    Assert.checkNotNull(lastModification);
    if (!lastModification.isEmpty())
       this.lastModificationString = lastModification;

  }
  
  




}
