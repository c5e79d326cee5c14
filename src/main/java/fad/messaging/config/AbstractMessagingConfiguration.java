/*
 * Holds messaging settings, namely destination, user, password, encryption key, token type and
 * token, in plain fields. Each getter returns exactly what the matching setter last stored, null
 * before any set, with no checking, copying or conversion.
 */
package fad.messaging.config;

import fad.token.Token;

/**
 * Messaging configuration keeping its values in memory, as they were set.
 */
public class AbstractMessagingConfiguration implements MessagingConfiguration
{
	private String destinationURL;
	private String user;
	private String password;
	private String encryptionKey;
	/**
	 * Kept apart from the token below; nothing here checks that the type string agrees with the
	 * stored token.
	 */
	private String tokenType;
	private Token token;

	@Override
	public String getDestinationURL()
	{
		return destinationURL;
	}

	@Override
	public void setDestinationURL(String dest)
	{
		this.destinationURL = dest;
	}

	@Override
	public String getUser()
	{
		return user;
	}

	@Override
	public void setUser(String user)
	{
		this.user = user;
	}

	@Override
	public String getPassword()
	{
		return password;
	}

	@Override
	public void setPassword(String password)
	{
		this.password = password;
	}

	@Override
	public String getEncryptionKey()
	{
		return encryptionKey;
	}

	@Override
	public void setEncryptionKey(String key)
	{
		this.encryptionKey = key;
	}

	@Override
	public String getTokenType()
	{
		return tokenType;
	}

	@Override
	public void setTokenType(String type)
	{
		this.tokenType = type;
	}

	@Override
	public Token getToken()
	{
		return token;
	}

	@Override
	public void setToken(Token token)
	{
		this.token = token;
	}
}
