/*
 * Sends a request described by its XML node through a messaging handler and returns the decoded
 * response. It can also track partial progress reports and run a login and key-synchronization
 * loop. doExecute resolves the handler, appends property variables, and then sends either an
 * IMA_message built from data/header and data/body or the serialized first child. The result
 * passes through handleResult, which unwraps or decrypts it depending on the recorded content
 * type. LOGIN_FAILED errors show a blocking dialog and the send is retried. partialMessageReceived
 * turns report and message elements into log lines and event-bus updates. The login name is cached
 * in a field, and a volatile flag coordinates the dialog thread with the waiting thread.
 */
package fad.xml.iil;

import fad.app.impl.Application;
import fad.app.impl.dialog.Login_dialog;
import fad.app.impl.dialog.Message_dialog;
import fad.lang.Types;
import fad.markup.Mapper;
import fad.markup.Processor;
import fad.messaging.IMA_message;
import fad.messaging.IMA_msg_error;
import fad.messaging.IMA_msg_handler;
import fad.messaging.MessagingFactory;
import fad.messaging.MessagingListener;
import fad.messaging.Messaging_handler_base;
import fad.messaging.sync.ISynchronizeManager;
import fad.swingXt.Memento;
import fad.swingXt.Swing;
import fad.swingXt.task.Task;
import fad.swingXt.task.Task_base;
import fad.util.Assert;
import fad.util.StringUtil;
import fad.util.SystemUtil;
import fad.xml.dom.Document;
import fad.xml.dom.Element;

import ima.license.IMA_license;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StringReader;
import java.util.List;

import managed_data.File_line;
import managed_data.Managed_document;

import net.evvemex.crypt.CryptUtils;
import net.evvemex.crypt.EncryptionException;
import net.evvemex.ima.IMA_app_advisor;

import ixrerix.XML_element;
import ixrerix.XML_node;
import ixrerix.Xml;
import ixrerix.XmlDocument;

/**
 * It implements MessagingListener so that, when partial="true", it can register itself with the
 * handler and receive progress messages in partialMessageReceived.
 */
public class RequestElement extends InstructionElement implements MessagingListener {

	/**
	 * Written by the thread that shows the dialog and cleared by the dialog callback on the EDT;
	 * volatile so that sleep() sees the clearing write.
	 */
	private volatile boolean waiting = false;
	private Login_dialog dlg;
	
	
	/** the current login user name */
	private String login;
    
	/** canceled flag */
	private boolean syncCanceled = false;
    
    
    /** default datatype */
    private String contentType;
    
    
    /** returns the default datatype
     */
    public String getContentType () {
    	return contentType;
    }
    
    /** sets the default datatype
     */
    public void setContentType (String c) {
        contentType = c;
    }
    
    /** synchronize manager */
	private final ISynchronizeManager sm = ISynchronizeManager.getInstance();    
    
    /** constructor, called by the node-factory
     */
    public RequestElement (XML_element xml_element, Mapper mapper, Processor processor) {
        super (xml_element, mapper, processor);
    }

    /** virtual constructor
     */
    public Object instantiate () {    	
    	// The element is its own content node, and the mime attribute is read at instantiation, so
    	// it takes precedence over any type the handler reports later.
    	setContentNode(node());
        String mime = attr_val("mime");
        if (mime != null && mime.length() > 0) setContentType (mime);  
        return this;
    }
    
             
    /** sets the contenttype if not set yet
     */
    private void handleContentType (String mime) {
        // First value wins: with mime="text/xml" and a handler reporting
        // "application/compressed-aes", the type stays text/xml and no decryption happens.
        if (getContentType() == null) setContentType (mime);    
    }
   
    
    /** decompress and decrypt aes data, if needed
     */
    private Object handleResult (Object response) throws EncryptionException, IOException {
        // IMA_message responses are unwrapped to their document whatever the content type is.
        if (response instanceof IMA_message) {
            return ((IMA_message)response).getDocument();
        }
        
        // Decryption needs both an exact content-type match and a String response; anything else
        // is returned unchanged.
        if ("application/compressed-aes".equals(getContentType()) && response instanceof String) {
            return CryptUtils.decryptCompressedAES((String)response);
        }
        
        return response;
    }
    
    /**
     * gets the currentlogged username
     *
     * @return username
     */
	private String getLogin() {
		// Lookup order is the cached field, then the login attribute, then the application
		// advisor's username.
		if (login ==null || login.length()==0) {
            login= attr_val("login");
			if (login ==null || login.length()==0) {
				login = Application.app_advisor().username();
			}
		}
	   	return login;
	}    
    
	/** generates variable list
	 */
    private String generateRequestVariables () {    	
        // Joins the children of properties in document order as key=value separated by "&". For
        // example, children a=1 and b=x give "a=1&b=x", and no children give "".
        String variables = "";
        List children = nodes("properties/*");
        int size = children.size();
        for (int i = 0; i < size; i++) {
            Element elt = (Element)children.get(i);
            String key = elt.getTagName();
            String val = elt.getValue();
            variables += key +"="+val;
            if (i < size - 1) variables += "&";
        }
        
        return variables;
    }
    
    /** generate a message from the node
     */
    private IMA_message generateMessage () {
        
        // The text of data/action is the third createMessage argument; the first two are empty
        // strings.
        String tagName = node().xpath_text("data/action/text()");
        IMA_message env = MessagingFactory.createMessage("", "", tagName);

        env.setUsername(getLogin());
        
        // append header
        List list = nodes("data/header/*");
        // Header and body children are copied with copy() and appended in document order, wrapped
        // as Element.
        for (int i = 0; i < list.size(); i++) {
            XML_element elt = (XML_element)((XML_node)list.get(i)).copy();
            env.appendHeaderElement(new Element(elt));
        }
        
        // append body
        list = nodes("data/body/*");
        for (int i = 0; i < list.size(); i++) {
            XML_element elt = (XML_element)((XML_node)list.get(i)).copy();
            env.appendBodyElement(new Element(elt));            
        }
       
        return env;
    }
    
	/**
	 * @return Returns the canceled.
	 */
	private boolean isCanceled() {
        // Returns false in every case, so cancellation in doExecute and synchronize() depends only
        // on syncCanceled and the attempt limit.
        return false;
    }
    
    /** gen handler
     */
    private Messaging_handler_base message_handler () {
        // The handler is looked up by the messageHandler attribute: first as a processor property,
        // then as an application bean, and finally the advisor's standard handler, with a warning.
        String handler_name = attr_val("messageHandler");
        
    	Messaging_handler_base base = (Messaging_handler_base)processor().getProperty(handler_name);
        if (base == null) {
            base = (Messaging_handler_base)Application.getInstance().getBean(handler_name);
            if (base == null) {
                SystemUtil.logger.warning ("message handler " + handler_name + " not found, using standard message handler!");
                base = ((IMA_app_advisor)Application.app_advisor()).getMessageHandler();
            }
        }            
        
        return base;
    }
    
    /** returns the url
     */
    protected String getUrl() {
        // An empty result keeps the handler's own destination URL.
        return attr_val ("url");
    }
    
    /** executes the current request nodes, clones nodes, adds the request variables and
     *  can send the request in two ways: as a string message or as an IMA_message
     *  
     */        
    protected Object doExecute (InstructionElement taskElement, Object caller, XmlDocument doc) throws InstructionException,IOException {
        
        Messaging_handler_base base = null;
    	boolean isPartial = Types.bool(attr_val("partial"));
      
        try {         	
			// Clears a cancel left from an earlier run so that this execution starts fresh.
			syncCanceled = false;            
            
            int counter = 0;
            // counter is compared before it is incremented, so values 0 to 9 pass and there are at
            // most ten attempts. Each attempt resolves the handler and appends the variables
            // again.
            while (counter++ < 10 && !syncCanceled && !isCanceled()) {
            	try {
                    base = message_handler();
                    String variables = generateRequestVariables();
                    base.appendRequestVariables (variables);
            
                    // override default url
                    String url = getUrl();
                    if (url.length() > 0) base.setDestinationURL(url);            
            
                    // use IMA_message handling
                    if (base instanceof IMA_msg_handler) {
                        IMA_msg_handler ima_handler = (IMA_msg_handler)base;

                        // if partial handling is requested, messagelistener and partial message call
                        IMA_message rsp_msg = null;
                        // In partial mode this element is registered as a listener before sending,
                        // so progress reports arrive in partialMessageReceived.
                        if (isPartial) {
                            MessagingFactory.createMessage("", "", "Calculate");
                            ima_handler.addMessagingListener (this);
                            rsp_msg = ima_handler.partialMessage(generateMessage());
                        }
                        else {
                            rsp_msg = ima_handler.message(generateMessage());
                        }                 
                 
                        // The content type is recorded before handleResult, which decides on
                        // decryption from it.
                        handleContentType(base.getContentType());
                        
                        if (isCanceled()) return null;
                        return handleResult (rsp_msg);
                    } 
                     
                    // otherwise do default handling
                    else {
                        // Without IMA_message support, only the first child node is serialized and
                        // sent; with no children the message is an empty string.
                        List list = child_nodes();
                        String msg = "";
                        if (list.size() > 0) msg = ((XML_element)list.get(0)).serialize();
                        
                        String rsp = base.message(msg);                   
                        handleContentType(base.getContentType());
                        
                        if (isCanceled()) return null;
                        return handleResult(rsp);
                    }                
            	}catch(IMA_msg_error ex) {
                	if (isCanceled()) return null;
                   	
            		// LOGIN_FAILED shows a blocking notice and the while loop then retries; any
            		// other code is rethrown to the outer handlers.
            		switch (ex.getCode()) {
            			case "LOGIN_FAILED":
            				showLoginFailed();
            				break;
            			default:
            				throw ex;
            		}
            	}
            }

            // Reached after ten failed logins or a cancel, so the caller gets null instead of an
            // exception.
            return null;
        } 
        
        catch (FileNotFoundException x) {
            
            // The "error" partial message lets listeners react before the method returns null
            // instead of throwing.
            base.firePartialMessageReceived("error");
            Assert.assertException (x);
            return null;
        }
        
        catch (Exception x) {
            // Other failures are also reported as "error" and then wrapped in
            // InstructionException.
            base.firePartialMessageReceived("error");
            throw new InstructionException (x);
        } 
        
        finally {            
            // Runs on every exit path, including returns from inside the loop, so the transport is
            // reset after each execution.
            base.transport().reset();
        }
    }

	/**
	 * returns the stored message counter of the current login, or an empty string
	 */
	private String getMessageCounter() {
		Memento counters = Application.getInstance().getMemento().getChild("messagecounters", true);        
        String login = getLogin();
        if (!StringUtil.isEmpty(login)) {
            // Counters are stored per login; with an empty login the result is "".
            Memento cnt = counters.getChildById("messagecounter",login,true);
            return cnt.getString("value");                                
        }
        return "";
	}
    
	/**
	 * returns true if no message counter is stored for the current login
	 */
	protected boolean isMessageCounterEmpty(){
		// Trimming makes a whitespace-only counter count as empty.
		return getMessageCounter().trim().length()==0;
	}
    
    /** does nothing, blocks the thread some time until the waiting flag is set to false
     */
    private void sleep () {
    	
    	// Polls every 500 ms until the EDT callback clears the flag; an interrupt is only logged
    	// and polling continues.
    	while (waiting) {
    		try {
    			Thread.sleep(500);
    		} catch (InterruptedException e) {
    			Assert.debug(e);
    		}    		
    	}
    }
    
	/**
	 * shows the login failed dialog and blocks until it is closed
	 */
    private void showLoginFailed() {
		// Set before dispatching, so sleep() cannot return before the dialog callback has run.
		waiting = true;
		
		Swing.dispatch_to_edt(() -> {
			new Message_dialog(
				"",
				"Die Authentifizierung ist fehlgeschlagen\nBitte überprüfen Sie Benutzername und Passwort.")
				.show();
			waiting = false;
		});
		
		sleep();
		// Cleared again after waiting, so the flag is false when control returns to the retry
		// loop.
		waiting = false;
    }

    
    /** implements partial message received interface
     */
    public void partialMessageReceived (String msg) {
        
        try {
            // "error" is the marker fired by doExecute's catch blocks; it and any message arriving
            // on a disconnected transport are only logged.
            if ("error".equals(msg)) {
                SystemUtil.logger.severe (msg);
                return;
            }else if (!message_handler().transport().is_connected()){
            	SystemUtil.logger.severe (msg);
            	return;
            }

            // Parses the partial message as XML and picks out the optional report and message
            // elements under /message/body.
            XmlDocument rsp = Xml.load(Xml.xml_input_source(new StringReader(msg)), Xml.DocumentType.TINY_TREE);
            Document doc   = new Document(rsp);
            Element report =doc.queryElement("/message/body/report");
            Element message=doc.queryElement("/message/body/message");
            boolean error=false;
            StringBuffer output = new StringBuffer();
            
            // group report
            if (report != null) {
               	String product = report.getAttributeValue("product");
                // Flags are true only for a case-insensitive "true" value.
                boolean success = report.getAttributeValue("success").equalsIgnoreCase("true");
                boolean cache = report.getAttributeValue("cache").equalsIgnoreCase("true");
                boolean finished = report.getAttributeValue("finished").equalsIgnoreCase("true");
                
                // The display name defaults to the product id. When the product document loads, it
                // becomes the Kurzname of the first referenced Anbieter document, a space, and the
                // product Name. For product "P1" the document path is "/db/ima/Product/P1.xml".
                String name = product;
                try {
                    String path = "/db/ima/Product/" + product + ".xml"; 
                    Managed_document mdoc = Managed_document.load(path);
                    List docs = mdoc.getReferencedDocuments ("Anbieter");
                    Managed_document adoc = (Managed_document)docs.get(0);
                    
                    name = (String)adoc.get("Kurzname") +" "+mdoc.get("Name");
                } catch (Exception x) {
                    // fall back to the product id
                }               
                
                
                
                output.append(name);
                // Only finished reports update the description and advance progress, once per
                // report. A cached result never counts as an error; a finished calculation without
                // success sets error.
                if (finished) {
                	if (cache) {
                		output.append(": Aus Cache ermittelt");
                	} else {
	                    output.append(": Berechnung");
	                    if (success) {
	                    	output.append(" erfolgreich");
	                    } else {
	                    	output.append(" nicht erfolgreich");
	                        error = true;
	                    }
                	}
                    message_event_bus.setDescription(name);                        
                    progress_event_bus.fire_progress_increment();                    
                } 
                else { 
                	output.append(": läuft noch");
                }
            }
            
            // message
            if (message != null) {
            	// Message text is always added to the log line; it becomes the visible description
            	// only when display is "true".
            	boolean isdisplayed = message.getAttributeValue("display").equalsIgnoreCase("true");
                String txt = message.getValue();
				if (isdisplayed) {
                    message_event_bus.setDescription(txt);                    
				}		        
				output.append(txt);	                
            }           

			// A failed calculation is logged as severe, and anything else as info.
			if(error){
            	SystemUtil.logger.severe (output.toString());		        	
			}else{
            	SystemUtil.logger.info (output.toString());		        	
			}
			                	

                
        } catch (Exception x) {
          // Exceptions are logged via Assert.debug and not rethrown out of the listener callback.
          Assert.debug(x);  
        }
    }
    
    /**
     * Synchronisation der Schlüssel
     * @param username
     * @param password
     * @throws java.lang.Exception
     */
    protected void synchronize (String username, String password) throws Exception {
        
        // fire events
        Task task = Task_base.task(Thread.currentThread());
        // Progress events are fired only when the current thread belongs to a Task.
        if(task != null){
            task.fireProgressStarted(1,4);
            task.setDescription("Schlüsselpaar zur Authentifizierung wird generiert");
            task.fireProgressIncremented();
        }
        // generate key pair
        IMA_license lic = IMA_license.ima_license();
        // The username is stored in the license before keys are generated for that user.
        lic.username(username);
        lic.setChanged();
        lic.store(File_line.file_line("requestelement_licence"));
        sm.generateKeys(username,"broker@mail.example");
        
        if(task != null){
            task.setDescription("Schlüsselpaar wird gesendet");
            task.fireProgressIncremented();
        }
        // push key pair
        sm.synchronizeKeys(username,password);
            
        if(task != null){        
            task.setDescription("Schlüsselpaar erfolgreich gesendet");
            task.fireProgressIncremented();
        }
    }
    
    
    
    
    
    /** synchronizes the keys, showing the login dialog while the message counter is empty
     *  @throws all exception
     */
    private void synchronize () throws Exception {
        Task task =Task_base.task(Thread.currentThread());
        if(task !=null){
            task.setDescription("Authentifizierung notwendig");
        }
        // Repeats while no message counter is stored for the login, showing the login dialog on
        // each pass.
        while (isMessageCounterEmpty() && !isCanceled()) {
            

            
            dlg = new Login_dialog();
    		dlg.setLoginName(getLogin());
            
            dlg.show();
            // The application's current user is replaced only when no login attribute is set, so a
            // fixed login attribute wins.
            if(attr_val("login").length()==0) {
                Application.app_advisor().setCurrentUserName(dlg.getLoginName());
            }
            login = dlg.getLoginName();
            
            // A cancelled dialog sets syncCanceled, which ends this loop and also stops
            // doExecute's retry loop.
            if(dlg.isDialogCancelled()){
            	syncCanceled=true;
            }

            if(syncCanceled) return;
            

            try {
                synchronize (dlg.getLoginName(),dlg.getPassword());
                if(task !=null){
                    task.setDescription("Authentifizierung erfolgreich abgeschlossen");
                    task.fireProgressIncremented();
                }
            } catch (IMA_msg_error x) {
            	if (isCanceled()) return;
               	
        		// LOGIN_FAILED shows a blocking notice before the loop asks again; other error
        		// codes are ignored, and the loop continues while the counter stays empty.
        		switch (x.getCode()) {
        			case "LOGIN_FAILED":
        				showLoginFailed();
        				break;
        		}
            }           
        }
    }
}
