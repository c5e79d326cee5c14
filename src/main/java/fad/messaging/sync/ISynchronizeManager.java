/*
 * Creates and sends the key pair a login uses for secure messaging. A single lazily created
 * instance holds user preferences and the secure message handler bean taken from the Application.
 * generateKeys has the handler's PGP helper produce a public and private key and stores both under
 * the login. synchronizeKeys then wraps the stored public key in an XML request with escaped
 * login, password and the static deviceId, resets the handler's transport and sends it. deviceId
 * and the stored public key are read when the message is built, so both should be in place first.
 */
package fad.messaging.sync;

import fad.app.impl.Application;
import fad.lang.Entities;
import fad.messaging.IMA_msg_handler;
import fad.util.IPreferences;

import java.util.ArrayList;

public class 
ISynchronizeManager {
 
	public static String deviceId;
	
	private 
	final ArrayList listeners; 

	private static ISynchronizeManager INSTANCE = null;
	
	private final IPreferences preferences;
	
	private final IMA_msg_handler messageHandler;
	
	private 
	ISynchronizeManager() {
	
		this.listeners = new ArrayList();
		this.preferences = IPreferences.getUserPreferences("ima"); 
		this.messageHandler = (IMA_msg_handler) Application.getInstance().getBean("evvemexSecureMessageHandler");
	}
	
	public static ISynchronizeManager 
	getInstance() {
		
		// Built on the first call; every later call returns that same instance.
		if (INSTANCE == null) {
			INSTANCE = new ISynchronizeManager();	
		}
		
		return INSTANCE;
	}

	public void 
	generateKeys(String login, String password) throws ISynchronizeException
	{
		try 
		{
			String[] keys = this.messageHandler.pgp_handler().generateKeys(login, password);
			
			// Exactly two keys are expected: index 0 is stored as public key, index 1 as private
			// key.
			if (keys == null || keys.length != 2) {
				
				throw new Exception(); 
			}
			
			// This local handler, looked up by the same bean name through Application.getObject,
			// is the one that stores the keys.
			IMA_msg_handler messageHandler = 
				Application.getObject("evvemexSecureMessageHandler", IMA_msg_handler.class);

			messageHandler.setPublicKey(login, keys[0]);
			messageHandler.setPrivateKey(login, keys[1]);
		
		} 
		catch (Exception e) {
			
			// Every failure, including the key count check above, ends in this one exception; the
			// cause is not attached.
			throw new ISynchronizeException("Das generieren der Schlüssel ist fehlgeschlagen.");		
		}
	}

    /**
     * Builds the key synchronization request for the given credentials.
     */
    private String getMessage(String login, String password) throws Exception 
    {
    	StringBuffer buffer =  
    		new StringBuffer();

        buffer.append("<IMA>");
        
        buffer.append("<header>");
        buffer.append("<login>");
        buffer.append(Entities.XML.escape(login));
        buffer.append("</login>");
        buffer.append("<password>");
        buffer.append(Entities.XML.escape(password));
        buffer.append("</password>");
        buffer.append("<deviceid>");
        buffer.append(Entities.XML.escape(deviceId));
        buffer.append("</deviceid>");
        buffer.append("</header>");
        
        buffer.append("<body>");

        buffer.append("<SynchronizeKeys>");
        buffer.append("<key>");
        buffer.append(this.messageHandler.getPublicKey(login));
        buffer.append("</key>");
        buffer.append("</SynchronizeKeys>");
        
        buffer.append("</body>");
        
        buffer.append("</IMA>");
        
        return buffer.toString();
    }    
    
    public void 
    synchronizeKeys(String login, String password) throws Exception
    {
    	String message = getMessage(login, password);
 
    	// The transport is reset before the new message is handed to the handler.
    	messageHandler.transport().reset();
    	messageHandler.message(message);
    }
}
