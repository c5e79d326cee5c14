/*
 * Requests an eVB number for the contract behind the current UI document and writes the answer
 * back into it. doExecute builds one XML "EVBGet" message in a fixed order: a header with system,
 * device and user data, then a body with web-service settings from the first product and release,
 * the customer, an optional vehicle holder, the vehicle, the supplier and the broker. The message
 * goes to a message handler, and the reply is read with SAX path matchers for evb, errors,
 * valid_to and hint. On success the number is stored in the contract and in eVB_number, the
 * contract is archived, and a parent contract gets the number and this contract's id as answers.
 */
package net.evvemex.ima.messaging;

import fad.app.impl.Application;
import fad.collection.Lists;
import fad.messaging.Messaging_handler_base;
import fad.messaging.sync.ISynchronizeManager;
import fad.util.Assert;

import fusion.lang.Objects;

import ima.controller.Company;
import ima.controller.Contract_EVB;
import ima.controller.Product;
import ima.license.IMA_license;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.InetAddress;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import managed_data.Managed_document;
import managed_data.Matching_sax_handler;
import managed_data.Simple_xpath_matcher;

import net.evvemex.ida.gui.action.Managed_abstract_action;
import net.evvemex.ima.IMA_app_advisor;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

import ixrerix.XML_node;
import ixrerix.XML_writer;
import ixrerix.Xml;

public class EvbGetAction extends Managed_abstract_action
{
    /**
     * Set only on the success path of doExecute, so evb_nr() returns the last number obtained, or
     * null if no request has succeeded yet.
     */
    String                  eVB_number;
    
    public String evb_nr()
    {
        return eVB_number;
    }


    public EvbGetAction()
    {
        super("cmd_evb_get");
        // Asks the base action to run doExecute asynchronously.
        setAsyncExecutionEnabled(true);
    }

    @Override
    protected boolean doExecute()
            throws Throwable
    {      
      // The progress started here is ended in the finally block, on both success and failure.
      start_progress(-1, -1);
      description("eVB-Nummer wird abgerufen");
      
        try
        {
        // The parent UI document's model must be a Contract_EVB for the cast to hold; any failure
        // here is caught below and reported as false.
        Contract_EVB evb = (Contract_EVB) parent_ui_document().get().model_document();
        // The document is switched to the RICH state before any xpath reads below are made on it.
        evb.turn_into(Managed_document.StateType.RICH);
        StringWriter writer = new StringWriter();
        XML_writer xml_writer = new XML_writer(writer);
        xml_writer.writeStartDocument();
        xml_writer.writeXMLDeclaration();
        xml_writer.writeStartElement("message");
        xml_writer.writeAttributeString("client", "IMA-" + Application.getInstance().getVendor());
        xml_writer.writeAttributeString("client-version", Application.app_advisor().getVersion().version_string());
        xml_writer.writeAttributeString("action", "EVBGet");

        xml_writer.writeStartElement("header");

        xml_writer.writeStartElement("sysinfo");
        xml_writer.writeElementString("osName", System.getProperty("os.name").toLowerCase());
        xml_writer.writeElementString("osArch", System.getProperty("os.arch").toLowerCase());
        xml_writer.writeElementString("osVersion", System.getProperty("os.version").toLowerCase());
        xml_writer.writeElementString("hostname", InetAddress.getLocalHost().getHostName());
        xml_writer.writeElementString("java", System.getProperty("java.version"));
        xml_writer.writeElementString("jvmFreeMem", String.valueOf(Runtime.getRuntime().freeMemory()));

        Toolkit toolkit = Toolkit.getDefaultToolkit();
        Dimension dim = new Dimension(0, 0);
        try {
                dim = toolkit.getScreenSize();
        } catch (Throwable e) {
                // keep the 0x0 default if the screen size cannot be determined
        }
        // Dimension.getWidth and getHeight return doubles, so the text has decimals, e.g.
        // "1920.0x1080.0", or "0.0x0.0" when the size could not be read.
        xml_writer.writeElementString("screenSize", dim.getWidth() + "x" + dim.getHeight());
        xml_writer.writeElementString("numProcessors", String.valueOf(Runtime.getRuntime().availableProcessors()));
        xml_writer.writeEndElement();

        // Device id and license login identify the sender; the header element closes right after
        // them.
        xml_writer.writeElementString("deviceid", ISynchronizeManager.deviceId);
        xml_writer.writeElementString("user", IMA_license.ima_license().login());
               
        xml_writer.writeEndElement();

        xml_writer.writeStartElement("body");
        
        
        // Only the first product of the contract's "Produkt" list, and that product's first
        // release, feed the Webservice section.
        Managed_document product = ((Lists.ImmutableList<Managed_document>) (Objects.cast(evb.get("Produkt")))).listIterator().next();        
        Managed_document release = ((Product) product).releases().listIterator().next();
        
        
        xml_writer.writeStartElement("Webservice");
             // Each child of the product's Webservice element is copied under its own name, and
             // each release WS node becomes a Path element.
             for(XML_node node : (product.xpath("/*/Webservice/*")))
               {
                   xml_writer.writeElementString(node.getName(), node.text());
               }
             for(XML_node node : (release.xpath("/*/WS")))
             {
                 xml_writer.writeElementString("Path", node.text());
             }
        xml_writer.writeEndElement();  
             
        //Personen
        Managed_document contractor = ((Lists.ImmutableList<Managed_document>) (Objects.cast(evb.get("Kunde")))).listIterator().next();  
        // A Company customer is written as a Company element with the company field list; any
        // other customer is written as a Person element.
        Boolean contractINT = false;
            if (contractor instanceof Company) // ist Company
            {
                contractINT = true;
            }          
        
        
        // Field names double as output element names and as the last step of the xpath into the
        // customer or holder document.
        String contractAttributesPerson[] =
        {
        	  "Name",
        	  "Vorname",
        	  "Strasse",
        	  "Hausnummer",
        	  "PLZ",
        	  "Ort",
        	  "Geboren",
        	  "Anrede"
        };
        String contractAttributesCompany[] =
        {
        	  "Name",
        	  "Strasse",
        	  "Hausnummer",
        	  "PLZ",
        	  "Ort",
              "Rechtsform",
              "Branche"
        };
        
        if (contractINT)
        {
            xml_writer.writeStartElement("Company");
            xml_writer.writeAttributeString("id", contractor.getId());
            xml_writer.writeAttributeString("relation", "Kunde");
            
            for (int i=0; i < contractAttributesCompany.length; i++)    
            {
            	String good = contractAttributesCompany[i];
                
                xml_writer.writeElementString(good, contractor.xpath_val("/" + "Company" + "/" + good));
            }
        }
        else
        {
            xml_writer.writeStartElement("Person");
            xml_writer.writeAttributeString("id", contractor.getId());
            xml_writer.writeAttributeString("relation", "Kunde");
            
            for (int i=0; i < contractAttributesPerson.length; i++)    
            {
            	String good = contractAttributesPerson[i];
                
                xml_writer.writeElementString(good, contractor.xpath_val("/" + "Person" + "/" + good));
            }
            
        }
        	// The broker's email is written inside the Company or Person element, which the next
        	// line closes.
        	xml_writer.writeElementString("Email", evb.xpath_val("/*/Broker/Email"));
        xml_writer.writeEndElement();
       
        //Halter
        Lists.ImmutableList<Managed_document> holders_list = (Lists.ImmutableList<Managed_document>) (Objects.cast(evb.get("Halter")));
        Managed_document holder = null;
        // The Halter block is optional: with a null or empty holder list no holder element is
        // written, and only the first holder is used.
        if (holders_list != null)
        {
            if (holders_list.size() != 0)
            {
                holder = holders_list.listIterator().next();

                
                xml_writer.writeStartElement("Person");
                xml_writer.writeAttributeString("id", holder.getId());
                xml_writer.writeAttributeString("relation", "Halter");
                
                for (int i=0; i < contractAttributesPerson.length; i++)    
                {
                	String good = contractAttributesPerson[i];
                    
                    xml_writer.writeElementString(good, holder.xpath_val("/" + "Person" + "/" + good));
                }
                // Takes the relation attribute of the holder asset's Reference whose relation is
                // one of the listed kinds; that value becomes the Reference text.
                xml_writer.writeElementString("Reference", evb.xpath_val("/*/Assets/Group/Asset[@id='"+holder.getId()+"']/Reference[@relation=('Ehe','Gemeinschaft','Kinder','Eltern','Mitarbeiter','Geschaeftsfuehrer')]/@relation"));
                xml_writer.writeEndElement();
            }
        }
       
        
        //Auto
        xml_writer.writeStartElement("Auto");
            // The vehicle id comes from the contract's Asset reference and the group from the
            // Landfahrzeuge asset.
            xml_writer.writeAttributeString("id", evb.xpath_val("/*/References/Reference[@relation='Asset']/@id"));
            xml_writer.writeAttributeString("group", evb.xpath_val("/*/Assets/Group[@group='Landfahrzeuge']/Asset/@assetgroup"));
            String mainInsurance = evb.xpath_val("/*/Deckung");
            xml_writer.writeElementString("Deckung", mainInsurance);
            // Only the exact value "yes" yields "yes"; any other value, including empty, yields
            // "no".
            if(evb.xpath_val("/*/Kurzzeit").equals("yes"))
            	xml_writer.writeElementString("Kurzzeit", "yes");
            else 
            	xml_writer.writeElementString("Kurzzeit", "no");
            // The two deductible values are sent only when the coverage is exactly "vollkasko".
            if(mainInsurance.equals("vollkasko"))
            {
	        	String VKSF = evb.xpath_val("/*/VK_SB");
	        	String TKSF = evb.xpath_val("/*/TK_SB");
	        	xml_writer.writeElementString("VK_SB", VKSF);
	        	xml_writer.writeElementString("TK_SB", TKSF);
            }
            // Each vehicle parameter becomes an element named by its key attribute, with the node
            // text as value.
            for(XML_node node : (evb.xpath("/*/Assets/Group[@group='Landfahrzeuge']/Asset/Parameter")))
            {
                String key;
                String value;
                
                
                key = node.xpath_text("@key");
                value = node.text();
                
                if ("Erstzulassung".equals(key))
                {
                    // When Zulassung is "Neuzulassung (Neuwagen)" the Zulassung_auf_VN value is
                    // sent as Erstzulassung; otherwise the stored Erstzulassung value is sent.
                    String zulassung = evb.xpath_val("/*/Assets/Group[@group='Landfahrzeuge']/Asset/Parameter[@key='Zulassung']");
                    String erstlassung =  evb.xpath_val("/*/Assets/Group[@group='Landfahrzeuge']/Asset/Parameter[@key='Erstzulassung']");
                    String zulassungAufVin =  evb.xpath_val("/*/Assets/Group[@group='Landfahrzeuge']/Asset/Parameter[@key='Zulassung_auf_VN']");
                    xml_writer.writeElementString("Erstzulassung", zulassung.equals("Neuzulassung (Neuwagen)") ? zulassungAufVin : erstlassung);
                    
                }
                else
                    xml_writer.writeElementString(key,  value);
            }        
        xml_writer.writeEndElement();
        
        
        // The supplier is sent only as an id attribute taken from the contract's Anbieter
        // reference.
        String supplierID = evb.xpath_val("/*/References/Reference[@relation='Anbieter']/@id");
        xml_writer.writeStartElement("Supplier");
            xml_writer.writeAttributeString("id", supplierID);

        xml_writer.writeEndElement();
        
        
        // Broker data is read from the Broker element inside the contract itself.
        String brokerAttributesComapny[] =
        {
        	  "Name",
        	  "Vorname",
        	  "Strasse",
        	  "PLZ",
        	  "Ort",
        	  "Email"
        };
        
        xml_writer.writeStartElement("Broker");
        	
        
            for (int i=0; i < brokerAttributesComapny.length; i++)    
            {
            	String good = brokerAttributesComapny[i];
                
            	xml_writer.writeElementString(good, evb.xpath_val("/" + "*" + "/" + "Broker" + "/" + good));
            }
            
            xml_writer.writeStartElement("Vermittlernummern");
     
            // Each broker number keeps its id and name attributes and its text.
            for(XML_node node : (evb.xpath("/*/Broker/Vermittlernummern/Company")))
            {
                String id = node.xpath_text("@id");
                String name = node.xpath_text("@name");
                String value = node.text();
                
                xml_writer.writeStartElement("Company");
                	xml_writer.writeAttributeString("id", id);
                	xml_writer.writeAttributeString("name", name);
                	xml_writer.writeString(value);
                xml_writer.writeEndElement();
            }
            
            
           
            // Closes, in order, Vermittlernummern, Broker, body and, two lines further, message;
            // each close must match an open above or the request is malformed.
            xml_writer.writeEndElement();
         xml_writer.writeEndElement();
        xml_writer.writeEndElement();

        xml_writer.writeEndElement();

        String request = writer.toString();

        // The bean named here is tried first; if none is registered, the advisor's message handler
        // is used instead.
        String implementor = "calculationMessageHandler";
        Messaging_handler_base msg_handler = (Messaging_handler_base) Application.getInstance().getBean(implementor);
        if (msg_handler == null) {
                Assert.debug("message handler " + implementor + " not found, using standard message handler!");
                msg_handler = ((IMA_app_advisor) Application.app_advisor()).getMessageHandler();
        }
        // The call returns the reply as an XML string, which is parsed below.
        String result = msg_handler.message(request);

        XMLReader xmlReader = XMLReaderFactory.createXMLReader();
        // the response comes from outside, so external entities are not resolved
        xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
        xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        Matching_sax_handler matching_sax_handler = new Matching_sax_handler();
        xmlReader.setContentHandler(matching_sax_handler);

        // Each value is read by a separate full parse of the reply, with a new matcher for one
        // path.
        Simple_xpath_matcher matcher = new Simple_xpath_matcher("/result/evb");
        InputSource source = Xml.xml_input_source(new StringReader(result));
        matching_sax_handler.add_matcher(matcher);
        xmlReader.parse(source);
        String evbresult = matcher.getValue();

        matcher = new Simple_xpath_matcher("/result/errors");
        // A new InputSource over a new StringReader is needed for each parse, because the previous
        // reader has been read to its end.
        source = Xml.xml_input_source(new StringReader(result));
        matching_sax_handler.add_matcher(matcher);
        xmlReader.parse(source);
        String errors = matcher.getValue();
        
        // The error text is stored and the contract marked changed before the success check, so
        // errors are kept even when the request fails.
        evb.xpath_elem("/Contract/EVBError").setText(errors);
        
        evb.setChanged();
       
        // The request counts as failed when no evb value came back, the value is "-1", or any
        // non-empty error text is present.
        if(evbresult == null || evbresult.equals("-1") || (errors != null && !errors.isEmpty()))
        {
            return false;
        }
        else
        {
        	// The number is written both as EVBNummer and as VSNR, and EVBBegin gets today's date
        	// as year-month-day.
        	eVB_number = evbresult;
        	evb.xpath_elem("/Contract/EVBNummer").setText(evbresult);  
        	evb.xpath_elem("/Contract/VSNR").setText(evbresult);
        	DateFormat dateformatJava = new SimpleDateFormat("yyyy-MM-dd");
            Date now = new Date();
            String strDate = dateformatJava.format(now);
            evb.xpath_elem("/Contract/EVBBegin").setText(strDate);
            // Validity end and hint are read only on success, again each with its own parse.
            matcher = new Simple_xpath_matcher("/result/valid_to");
            source = Xml.xml_input_source(new StringReader(result));
            matching_sax_handler.add_matcher(matcher);
            xmlReader.parse(source);
            String valid_to = matcher.getValue();
            evb.xpath_elem("/Contract/EVBValidity").setText(valid_to);
            
            matcher = new Simple_xpath_matcher("/result/hint");
            source = Xml.xml_input_source(new StringReader(result));
            matching_sax_handler.add_matcher(matcher);
            xmlReader.parse(source);
            String hint = matcher.getValue();
            evb.xpath_elem("/Contract/EVBHint").setText(hint);
            
            System.out.println("EVB archivieren");
            messageSourceHelper().setText("EVB archivieren");
            // Archiving uses the action's progress and message helpers so its status appears in
            // the same progress display.
            evb.archive(progressSourceHelper(), messageSourceHelper());
            System.out.println("EVB Ende");
            System.out.println("EVB Parent setzen");
            
            
            
            // Eltern Contract updaten
            String parentID = parent_ui_document().get().getParent().model_document().getId();
            // The parent is updated only when its id is non-empty and contains "Contract"; e.g.
            // "Contract_7" is loaded, "Person_3" is skipped.
            if(!(parentID.equals("") || !parentID.contains("Contract")))
            {
            	Managed_document parentContract = Managed_document.load(parentID);
            	
            	// The parent's evb question gets the number and its evb_choose question gets this
            	// contract's id.
            	parentContract.xpath_elem("/Contract/Questions-Order/Question[@key='evb']/Answer").setText(evbresult);
            	parentContract.xpath_elem("/Contract/Questions-Order/Question[@key='evb_choose']/Answer").setText(evb.getId());
            	parentContract.setChanged();
            }
            
            System.out.println("EVB Parent Ende");
            return true;
        }
        }
        catch (Exception e)
        {
            // Any exception is logged at debug level and the action reports failure.
            de.zendavio.util.Assert.debug(e);
            return false;
        }
        finally
        {
            end_progress();
        }
    }

   
}
