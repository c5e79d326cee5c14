/*
 * Base class of the IIL instructions that a markup Processor builds from XML elements. When
 * execute runs, it builds the first iil: child as an instruction, except in a SetElement. If the
 * element supports that child, execute runs it first and feeds its result into doExecute;
 * otherwise doExecute runs with no input, and its result may go into the task-result cache under
 * the body root's id, a dash and the element id. Results are converted to the type named by the
 * dest attribute. The result and source attributes set the caching mode and the source type
 * through connectors registered in init. Each instance carries progress and message event buses,
 * and a parent hands its own buses to the child before running it.
 */
package fad.xml.iil;

import fad.markup.Attr_connector;
import fad.markup.Mapper;
import fad.markup.Node;
import fad.markup.Node_base;
import fad.markup.Processor;
import fad.messaging.IMA_message;
import fad.oldcache.Cache;
import fad.swingXt.event.Default_message_event_bus;
import fad.swingXt.event.Default_progress_event_bus;
import fad.swingXt.event.MessageSource;
import fad.swingXt.event.Message_event_bus;
import fad.swingXt.event.Message_event_listener;
import fad.swingXt.event.ProgressSource;
import fad.swingXt.event.Progress_event_bus;
import fad.swingXt.event.Progress_event_listener;
import fad.swingXt.event.Swing_progress_event_listener;
import fad.util.Assert;
import fad.xml.IDACache;

import fusion.lang.Strings;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import managed_data.Managed_document;

import ixrerix.XML_element;
import ixrerix.XML_node;
import ixrerix.XML_writer;
import ixrerix.Xml;
import ixrerix.XmlDocument;

public abstract class InstructionElement extends Node_base implements ProgressSource,
	MessageSource,
	Progress_event_bus,
	Message_event_bus {
    protected static Logger log = Logger.getLogger(InstructionElement.class.getName());

    /**
     * Both types default to the DOM node class, and the dest and source attributes can switch them
     * to String or Managed_document.
     */
    private Class destinationType = fad.xml.dom.Node.class;
    private Class sourceType = fad.xml.dom.Node.class;
    /**
     * Set by subclasses in instantiate, usually to their own node; it stays null until then.
     */
    private XML_node contentNode;
    /**
     * createResult replaces the buffer and the writer before writing, so each result starts from
     * an empty buffer.
     */
    private StringWriter sw = new StringWriter();
    private XML_writer writer = new XML_writer(sw);
    private ResultHandling resultHandling = ResultHandling.HOLD_ONCE;

    /**
     * The progress and message calls go to whichever bus is current, so after a parent has
     * replaced the buses, events reach the parent's listeners.
     */
    @Override
    public void increment_progress() {
        progress_event_bus.increment_progress();
    }

    @Override
    public void start_progress() {
        progress_event_bus.start_progress();
    }

    @Override
    public void description(String message) {
        message_event_bus.description(message);
    }

    @Override
    public void caption(String message) {
        message_event_bus.caption(message);
    }

    /**
     * execute tests only for DISMISS, which keeps the result out of the task-result cache; HOLD
     * and HOLD_ONCE are treated alike there.
     */
    public static enum ResultHandling {

        HOLD, HOLD_ONCE, DISMISS
    }

    public InstructionElement(XML_element elem, fad.markup.Mapper impl, Processor proc) {
        super(elem, impl, proc);
    }

    public void init() {
        // Subclasses that override init must call super.init, or these attribute connectors are
        // not registered.
        register_connector("result", resultConnector);
        register_connector("source", sourceTypeConnector);
        register_connector("dest", destinationTypeConnector);
    }

    public boolean reflow() {
        return true;
    }

    public static Processor create_markup_processor() {
        // Each call builds a new Processor that maps elements through the MapperCollection
        // classes.
        Processor proc = new Processor();
        proc.addMappingCollection(MapperCollection.class);
        return proc;
    }

    protected String key(XML_element elem) {
        return Xml.unique_xpath(elem, false);
    }

    public void setResultHandling(ResultHandling handling) {
        this.resultHandling = handling;
    }

    public ResultHandling getResultHandling() {
        return resultHandling;
    }

    public String getId() {
        // An empty id means execute does not cache the result.
        return attr_val("id");
    }

    public void setContentNode(XML_node content) {
        this.contentNode = content;
    }

    public XML_node getContentNode() {
        return contentNode;
    }

    protected String getType() {
        return getClass().getName();
    }

    protected Class getDestinationType() {
        return destinationType;
    }

    protected Class getSourceType() {
        return sourceType;
    }

    protected void setSourceType(Class sourceType) {
        this.sourceType = sourceType;
    }

    protected void setDestinationType(Class destinationType) {
        this.destinationType = destinationType;
    }

    protected Object convert(Object value, Class type) {
        try {
            if (value == null) {
                return null;
            }
            if (value.getClass() == type) {
                return value;
            }
            if (type.isAssignableFrom(String.class) && value instanceof IMA_message) {
                fad.xml.dom.Node body = ((IMA_message) value).queryNode("/*/body");
                if (body != null) {
                    return body.toXml();
                }
                return ((IMA_message) value).toXml();
            }
            if (type.isAssignableFrom(String.class) && value instanceof XML_node) {
                return ((XML_node) value).owner_document().serialize();
            }
            if (type.isAssignableFrom(XML_node.class) && value instanceof String) {
                return Xml.load((String) value, Xml.DocumentType.TINY_TREE);
            }
            if (type.isAssignableFrom(XML_node.class) && value instanceof byte[]) {
                return Xml.load(new ByteArrayInputStream((byte[]) value), Xml.DocumentType.TINY_TREE);
            }
            return value;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

    }

    /**
     * Writes a result root with one child per map entry: the key names the element and the value
     * is its text, in the map's iteration order. Keys must therefore be valid element names. Any
     * failure is logged and returns null.
     */
    protected XmlDocument createResult(Map<String, String> objects) {
        try {
            sw = new StringWriter();
            writer = new XML_writer(sw);
            writer.writeStartDocument(false);
            writer.writeStartElement("result");
            for (String key : objects.keySet()) {
                String value = objects.get(key);
                writer.writeStartElement(key);
                writer.writeString(value);
                writer.writeEndElement();
            }
            writer.writeEndElement();

            return Xml.load(sw.toString(), Xml.DocumentType.JAXP_TREE);
        } catch (Exception e) {
            Assert.debug(e);
        }
        return null;
    }

    public Object execute(XmlDocument xml_body) throws InstructionException, IOException {
        // Top-level entry point, run with no calling instruction and no input.
        return execute(null, null, xml_body);
    }

    /**
     * Returning false keeps a child out of the child-first pass, so the child is neither run nor
     * given this element's buses.
     */
    protected boolean isChildELementSupported(InstructionElement node) {
        return true;
    }

    public Object execute(InstructionElement current_node, Object input, XmlDocument xml_body) throws InstructionException, IOException {
        // Only the first iil: child is considered here; later ones are left to the subclasses.
        List nodes = node().xpath("./*[starts-with(name(), 'iil:')]");
        InstructionElement child = null;
        Object result;
        if (nodes != null && nodes.size() > 0) {
            // A SetElement never gets a child here, so it always takes the path without input.
            if (!(this instanceof SetElement)) {
                child = (InstructionElement) this.processor().getObject((XML_element) nodes.get(0));
            }
        }
        if (child != null && isChildELementSupported(child)) {
            // The child inherits the caller's buses when a calling instruction is given, otherwise
            // this element's, so its events reach the same listeners.
            child.message_event_bus(current_node != null ? current_node.message_event_bus : message_event_bus);
            child.progress_event_bus(current_node != null ? current_node.progress_event_bus : progress_event_bus);
            // The child runs with the same current node, input and body, and its converted result
            // becomes this element's doExecute input.
            result = convert(doExecute(current_node, child.execute(current_node, input, xml_body), xml_body), getDestinationType());
        } else {
            // Only this path caches, so a result produced from a child's input is never stored
            // here.
            result = convert(doExecute(current_node, null, xml_body), getDestinationType());
            if (getResultHandling() != ResultHandling.DISMISS) {
                Cache taskResultCache = IDACache.getTaskResultCache(xml_body);
                // For example, a body root with id job1 and an element with id step2 give the key
                // job1-step2; put is called even when the result is null.
                if (getId().length() > 0) {
                    final String[] parts;
                    String root_id = xml_body.getRootElement().attr_val("id");
                    parts = new String[]{root_id, "-", getId()};
                    String key = Strings.join(parts);
                    taskResultCache.put(key, result);
                }
            }
        }

        return result;
    }

    /**
     * input is the child's converted result, or null when no supported child ran; the value
     * returned here is then converted to the destination type.
     */
    protected abstract Object doExecute(InstructionElement current_node, Object input,
                                        XmlDocument xml_body) throws InstructionException, IOException;


    /**
     * The values string, dom and ida are matched exactly and case-sensitively, and any other value
     * leaves the type unchanged.
     */
    private static final Attr_connector destinationTypeConnector = new Attr_connector() {
        public void connect(Node node, String coordinateAttr, String value) {
            InstructionElement element = (InstructionElement) node.object();
            if ("string".equals(value)) {
                element.setDestinationType(java.lang.String.class);
            }
            if ("dom".equals(value)) {
                element.setDestinationType(fad.xml.dom.Node.class);
            }
            if ("ida".equals(value)) {
                element.setDestinationType(Managed_document.class);
            }
        }
    };
    /**
     * Same mapping for the source type, which subclasses such as CacheElement read.
     */
    private static final Attr_connector sourceTypeConnector = new Attr_connector() {
        public void connect(Node node, String coordinateAttr, String value) {
            InstructionElement element = (InstructionElement) node.object();
            if ("string".equals(value)) {
                element.setSourceType(java.lang.String.class);
            }
            if ("dom".equals(value)) {
                element.setSourceType(fad.xml.dom.Node.class);
            }
            if ("ida".equals(value)) {
                element.setSourceType(Managed_document.class);
            }
        }
    };

    /**
     * Matching ignores case: hold and dismiss map to their values, and any other text, including
     * an empty one, resets the mode to HOLD_ONCE.
     */
    private static final Attr_connector resultConnector = new Attr_connector() {
        public void connect(Node node, String coordinateAttr, String value) {
            InstructionElement element = (InstructionElement) node.object();
            if ("hold".equalsIgnoreCase(value)) {
                element.setResultHandling(ResultHandling.HOLD);
            } else if ("dismiss".equalsIgnoreCase(value)) {
                element.setResultHandling(ResultHandling.DISMISS);
            } else {
                element.setResultHandling(ResultHandling.HOLD_ONCE);
            }
        }
    };

    /**
     * The GUI update event bus
     */
    protected Default_progress_event_bus progress_event_bus = new Default_progress_event_bus(this);

    /**
     * Sets the progress event bus.
     *
     * @param event_bus The progress event bus.
     */
    public InstructionElement progress_event_bus(Default_progress_event_bus event_bus) {
        // Returns this so that calls can be chained.
        progress_event_bus = event_bus;
        return this;
    }

    /**
     * Retrieves the current progress event bus.
     *
     * @return The current progress event bus.
     */
    public Default_progress_event_bus progress_event_bus() {
        return progress_event_bus;
    }

    /**
     * Adds the given progress listener.
     *
     * @param progress_listener the listener to be added.
     */
    public void addProgressListener(Progress_event_listener progress_listener) {
        progress_event_bus.addProgressListener(progress_listener);
    }

    /**
     * Adds the given progress listener.
     *
     * @param progress_listener the listener to be added.
     */
    public void addProgressListener(Swing_progress_event_listener progress_listener) {
        progress_event_bus.addProgressListener(progress_listener);
    }

    /**
     * Removes the given progress listener.
     *
     * @param progress_listener the listener to be removed.
     */
    public void removeProgressListener(Progress_event_listener progress_listener) {
        progress_event_bus.removeProgressListener(progress_listener);
    }

    /**
     * Removes the given progress listener.
     *
     * @param progress_listener the listener to be removed.
     */
    public void removeProgressListener(Swing_progress_event_listener progress_listener) {
        progress_event_bus.removeProgressListener(progress_listener);
    }

    /**
     * Accesses the current minimum progress value.
     *
     * @return the current minimum progress value.
     */
    public int currentMinimum() {
        return progress_event_bus.currentMinimum();
    }

    /**
     * Accesses the current maximum progress value.
     *
     * @return the current maximum progress value.
     */
    public int currentMaximum() {
        return progress_event_bus.currentMaximum();
    }

    /**
     * Accesses the current progress value.
     *
     * @return the current progress value.
     */
    public int currentProgressValue() {
        return progress_event_bus.currentProgressValue();
    }

    /**
     * Starts as a bus owned by this element, and execute replaces a child's bus with its parent's
     * before running it.
     */
    protected Default_message_event_bus message_event_bus = new Default_message_event_bus(this);

    /**
     * Sets the message event bus.
     *
     * @param event_bus The message event bus.
     */
    public void message_event_bus(Default_message_event_bus event_bus) {
        message_event_bus = event_bus;
    }

    /**
     * Retrieves the current message event bus.
     *
     * @return The current message event bus.
     */
    public Default_message_event_bus message_event_bus() {
        return message_event_bus;
    }

    public String getDescription() {
        return message_event_bus.getDescription();
    }

    /**
     * Adds the given message listener.
     *
     * @param message_listener the listener to be added.
     */
    public void addMessageListener(Message_event_listener message_listener) {
        message_event_bus.addMessageListener(message_listener);
    }

    /**
     * Removes the given message listener.
     *
     * @param message_listener the listener to be removed.
     */
    public void removeMessageListener(Message_event_listener message_listener) {
        message_event_bus.removeMessageListener(message_listener);
    }
}
