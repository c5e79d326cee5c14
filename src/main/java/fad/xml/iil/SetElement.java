package fad.xml.iil;

import fad.lang.Types;
import fad.markup.Connector;
import fad.markup.Mapper;
import fad.markup.Node;
import fad.markup.Processor;
import fad.xml.dom.Document;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import managed_data.Managed_document;

import ixrerix.XML_element;
import ixrerix.XmlDocument;

/**
 * An ordered task list that is itself a List. All List methods delegate to the inner ArrayList, so
 * equals and hashCode depend only on the contained tasks.
 */
public class SetElement extends InstructionElement implements List<InstructionElement> {

    
    /** task list */
    private final List<InstructionElement> list = new ArrayList<InstructionElement>();
    
    /** constructor, called by the node-factory
     */
    public SetElement (XML_element xml_element, Mapper mapper, Processor processor) {
        super (xml_element, mapper, processor);
    }
    
    /** connects the task elements
     */
	public void init() {
		// Every task tag, including set itself for nesting, appends its child through
		// taskConnector. Children with unregistered tags never enter the list.
		register_connector (MapperCollection.remove.tagname(), taskConnector);
		register_connector (MapperCollection.update.tagname(), taskConnector);
		register_connector (MapperCollection.insert.tagname(), taskConnector);
		register_connector (MapperCollection.modify.tagname(), taskConnector);        
		register_connector (MapperCollection.bypass.tagname(), taskConnector);
		register_connector (MapperCollection.request.tagname(), taskConnector);            
		register_connector (MapperCollection.download.tagname(), taskConnector);                    
		register_connector (MapperCollection.changeuser.tagname(), taskConnector);            
        register_connector (MapperCollection.store.tagname(), taskConnector);            
        register_connector (MapperCollection.cache.tagname(), taskConnector);            
        register_connector (MapperCollection.load.tagname(), taskConnector);   
        register_connector (MapperCollection.filerm.tagname(), taskConnector);            
        register_connector (MapperCollection.transform.tagname(), taskConnector);            
        register_connector (MapperCollection.tasks.tagname(), taskConnector);            
	} 	
	
    /** virtual constructor, returns an instance of this class
     */
    public Object instantiate () {
        return this;
    }
   
    /** decides, if transformation stays enabled while the tasks run
     */
    public boolean isTransformEnabled () {
    	// A missing or empty transform attribute means enabled. Otherwise the value is read with
    	// Types.bool.
    	String enable = attr_val("transform");
    	if (enable.length() == 0) return true;
    	return Types.bool(enable);
    }
    
    /** executes the task list
     */
    protected Document doExecute (InstructionElement taskElement, Object caller, XmlDocument stm_document) throws InstructionException,IOException {
        
    	// first transform the document, if needed
    	if (stm_document instanceof Managed_document) {
    		((Managed_document)stm_document).transform ();
    	}    	

    	// disable transform if needed
    	if (!isTransformEnabled() && stm_document instanceof Managed_document) {
    		((Managed_document)stm_document).transform_enabled (false);    		
    	}
    	
    	// execute the list
        try {
        Iterator iter = list.iterator();
        // Tasks run one after another in list order on the same document, and their results are
        // discarded. An exception from a task stops the remaining tasks and skips the final
        // transform, but transform is still re-enabled. Changing the list while this loop runs makes the ArrayList
        // iterator throw ConcurrentModificationException.
        while (iter.hasNext()) {
            InstructionElement task = (InstructionElement)iter.next();
            // Each task receives this set's event buses before it executes, so nested tasks report
            // to the same listeners.
            task.message_event_bus (message_event_bus());
            task.progress_event_bus (progress_event_bus);
            
            task.execute (taskElement, caller, stm_document);
        }
    
        // transform new document state
    	if (stm_document instanceof Managed_document) {
    		((Managed_document)stm_document).transform ();
    	}
        } finally {
        // re enable transform
    	if (!isTransformEnabled() && stm_document instanceof Managed_document) {
    		((Managed_document)stm_document).transform_enabled (true);
    	}
        }
            
        // Always returns null.
        return null;
    } 
    
	/* (non-Javadoc)
	 * @see java.util.List#add(int, java.lang.Object)
	 */
	@Override
	public void add(int index, InstructionElement element) {
		list.add(index, element);
	}

	/* (non-Javadoc)
	 * @see java.util.List#add(java.lang.Object)
	 */
	@Override
	public boolean add(InstructionElement e) {
		return list.add(e);
	}

	/* (non-Javadoc)
	 * @see java.util.List#addAll(java.util.Collection)
	 */
	@Override
	public boolean addAll(Collection<? extends InstructionElement> c) {
		return list.addAll(c);
	}

	/* (non-Javadoc)
	 * @see java.util.List#addAll(int, java.util.Collection)
	 */
	@Override
	public boolean addAll(int index, Collection<? extends InstructionElement> c) {
		return list.addAll(index, c);
	}

	/* (non-Javadoc)
	 * @see java.util.List#clear()
	 */
	@Override
	public void clear() {
		list.clear();
	}

	/* (non-Javadoc)
	 * @see java.util.List#contains(java.lang.Object)
	 */
	@Override
	public boolean contains(Object o) {
		return list.contains(o);
	}

	/* (non-Javadoc)
	 * @see java.util.List#containsAll(java.util.Collection)
	 */
	@Override
	public boolean containsAll(Collection<?> c) {
		return list.containsAll(c);
	}

	/* (non-Javadoc)
	 * @see java.util.List#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object o) {
		// Equal to any List holding the same tasks in the same order. hashCode delegates too, so
		// the equals/hashCode contract holds.
		return list.equals(o);
	}

	/* (non-Javadoc)
	 * @see java.util.List#get(int)
	 */
	@Override
	public InstructionElement get(int index) {
		return list.get(index);
	}

	/* (non-Javadoc)
	 * @see java.util.List#hashCode()
	 */
	@Override
	public int hashCode() {
		return list.hashCode();
	}

	/* (non-Javadoc)
	 * @see java.util.List#indexOf(java.lang.Object)
	 */
	@Override
	public int indexOf(Object o) {
		return list.indexOf(o);
	}

	/* (non-Javadoc)
	 * @see java.util.List#isEmpty()
	 */
	@Override
	public boolean isEmpty() {
		return list.isEmpty();
	}

	/* (non-Javadoc)
	 * @see java.util.List#iterator()
	 */
	@Override
	public Iterator<InstructionElement> iterator() {
		return list.iterator();
	}

	/* (non-Javadoc)
	 * @see java.util.List#lastIndexOf(java.lang.Object)
	 */
	@Override
	public int lastIndexOf(Object o) {
		return list.lastIndexOf(o);
	}

	/* (non-Javadoc)
	 * @see java.util.List#listIterator()
	 */
	@Override
	public ListIterator<InstructionElement> listIterator() {
		return list.listIterator();
	}

	/* (non-Javadoc)
	 * @see java.util.List#listIterator(int)
	 */
	@Override
	public ListIterator<InstructionElement> listIterator(int index) {
		return list.listIterator(index);
	}

	/* (non-Javadoc)
	 * @see java.util.List#remove(int)
	 */
	@Override
	public InstructionElement remove(int index) {
		return list.remove(index);
	}

	/* (non-Javadoc)
	 * @see java.util.List#remove(java.lang.Object)
	 */
	@Override
	public boolean remove(Object o) {
		return list.remove(o);
	}

	/* (non-Javadoc)
	 * @see java.util.List#removeAll(java.util.Collection)
	 */
	@Override
	public boolean removeAll(Collection<?> c) {
		return list.removeAll(c);
	}

	/* (non-Javadoc)
	 * @see java.util.List#retainAll(java.util.Collection)
	 */
	@Override
	public boolean retainAll(Collection<?> c) {
		return list.retainAll(c);
	}

	/* (non-Javadoc)
	 * @see java.util.List#set(int, java.lang.Object)
	 */
	@Override
	public InstructionElement set(int index, InstructionElement element) {
		return list.set(index, element);
	}

	/* (non-Javadoc)
	 * @see java.util.List#size()
	 */
	@Override
	public int size() {
		return list.size();
	}

	/* (non-Javadoc)
	 * @see java.util.List#subList(int, int)
	 */
	@Override
	public List<InstructionElement> subList(int fromIndex, int toIndex) {
		// A view backed by the inner list, so changes write through in both directions.
		return list.subList(fromIndex, toIndex);
	}

	/* (non-Javadoc)
	 * @see java.util.List#toArray()
	 */
	@Override
	public Object[] toArray() {
		return list.toArray();
	}

	/* (non-Javadoc)
	 * @see java.util.List#toArray(java.lang.Object[])
	 */
	@Override
	public <T> T[] toArray(T[] a) {
		return list.<T>toArray(a);
	}
    
	
	/* --------------------------------------------------------------------- */
	/* connector interface, called by the node-factory
	 */
	/* --------------------------------------------------------------------- */
	
	/** connector interface for task elements, adds them to the task list
	 */
	private static final Connector taskConnector = new Connector () {
		// The parent must wrap a SetElement and the child an InstructionElement, otherwise a
		// ClassCastException is thrown. Children are appended in the order the connector is
		// called.
		public void connect (Node parent, Node child) {
			((SetElement)parent.object()).add((InstructionElement)child.object());
		}
	};
}
