package fad.messaging.config;

/**
 * Configuration settings for accessing a communication endpoint.
 */
public interface CommunicationConfiguration 
{
	/**
	 * Returns the destination URL to be used to send communication data.
	 * <p>
	 * The implementation may decide whether the returned
	 * URL provides further path information other than
	 * the path information obtained through {@linkplain #setDestinationURL(String)}.
	 * @return	the destination URL to be used to send possibly personalized
	 * 			communication data
	 */
	public String getDestinationURL ();
	
	/**
	 * Sets a parametrized destination URL to be used to send communication data.
	 * <p>
	 * A different implementation may personalize the supplied
	 * URL with values like the current user's name or password.
	 * @param dest	a destination URL specified by the user
	 * 				(perhaps as one of the most recently used URLs)
	 * 				to be used to send communication data
	 */
	public void setDestinationURL (String dest);
}
