/*
 * Reads a fonds XML resource through SAX into the persistent store, and reports progress each time
 * a document starts. It always advances the progress bus. When the bus is a
 * Default_progress_event_bus whose source is an IMA_fixtures_activation_task asking for fonds
 * progress, it also posts a percentage message. Parsing then continues in the inherited handler.
 */
package ima.xml.sax;

import fad.swingXt.Memento;
import fad.swingXt.event.Default_progress_event_bus;
import fad.swingXt.event.Message_event_bus;
import fad.swingXt.event.Progress_event_bus;
import fad.xml.sax.Receiving_xml_resource;

import ima.fixtures.IMA_fixtures_activation_task;

import managed_data.Persistent_store;

import org.xml.sax.SAXException;

public class 	Receiving_fonds_xml_resource extends Receiving_xml_resource {

    private final Progress_event_bus	progress_event_bus;
    private final Message_event_bus	message_event_bus;
    
    public	Receiving_fonds_xml_resource (Persistent_store persistent_store, String resource_name, Memento memento, Progress_event_bus progress_event_bus, Message_event_bus message_event_bus) {
	super(persistent_store, resource_name, memento);
	this.progress_event_bus = progress_event_bus;
	this.message_event_bus = message_event_bus;
    } // end of Receiving_fonds_xml_resource(...)


    @Override
    public void startDocument() throws SAXException {
    	// Progress is advanced before the percentage is read, so the document now starting is
    	// already counted in the figure.
    	progress_event_bus.increment_progress();
    	if (this.progress_event_bus instanceof Default_progress_event_bus) {
    	    boolean show_progress = false;
    	    if (this.progress_event_bus.source() instanceof IMA_fixtures_activation_task) {
        		show_progress = ((IMA_fixtures_activation_task) this.progress_event_bus.source()).show_fonds_progress();
    	    }
    	    if (show_progress) {
        		int percent, currentMaximum ;
        		currentMaximum = ((Default_progress_event_bus) this.progress_event_bus).currentMaximum();
        		// Integer arithmetic truncates the result: a progress value of 3 with a maximum of
        		// 8 gives 300/8 = 37 percent.
        		percent = ((Default_progress_event_bus) this.progress_event_bus).currentProgressValue()*100/currentMaximum;
        		// The progress value can run past the maximum, so the figure is capped at 100
        		// before it is shown.
        		if (percent > 100)
        		    percent = 100;
                        message_event_bus.description("Fonds verarbeiten (" + percent + "%)");
    	    }
    	}
    	// The inherited start handling runs only after the progress message has been posted.
    	super.startDocument();
    } // end of startDocument(...)
    
}
