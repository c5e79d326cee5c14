package fad.messaging.config;

import fad.token.Token;

/**
 * Configuration settings for accessing a messaging endpoint.
 */
public interface MessagingConfiguration extends CommunicationConfiguration
{
	/**
	 * Returns the identity of the current user.
	 * @return	an identity of the current user or an empty
	 * 			string if no data can be obtained
	 */
	public String getUser();
	
	/**
	 * Sets the identity of the current user. 
	 * @param	user	name of the user account with which
	 * 			to access the remote system
	 */
	public void setUser (String user);
	
	/**
	 * Returns the actual password used to authenticate the communication
	 * endpoint from the configured user.
	 * @return	the encoded password for a user or an empty string if no
	 * 			data can be obtained
	 */
	public String getPassword();
	
	/**
	 * Sets the configured user's password used to authenticate
	 * the communication endpoint.
	 * @param	password	an encoded password to be used
	 * 						to authenticate the client
	 */
	public void setPassword (String password);
	
	/**
	 * Returns the encryption key with which to encrypt/decrypt
	 * the transferred data.
	 * @return	the encryption key
	 */
	public String getEncryptionKey();

	/**
	 * Sets the encryption key used to encode/decode messages.
	 * @param	key	an encryption key agreed upon by this instance and its
	 * 				communication partner
	 */
	public void setEncryptionKey(String key);

	/**
	 * Returns an identifier used to describe the <em>token</em> values
	 * set in {@link #setToken(Token)}.
	 * @return	a token type identifier in URI format
	 */
	public String getTokenType();

	/**
	 * Sets a token type for the <em>token</em> value passed to
	 * {@link #setToken(Token)}.
	 * @param	type	an token type identifier in URI format
	 */
	public void setTokenType(String type);

	/**
	 * Returns the token used to identify the user and session.
	 * @return	the token or <code><b>null</b></code> if none is set
	 * @see #getTokenType()
	 */
	public Token getToken();

	/**
	 * Sets a token used to identify the user and session.
	 * @param	token	a token identifying the communicating
	 * 					user and session or <code><b>null</b></code>
	 * 					to clear the property
	 */
	public void setToken(Token token);
}
