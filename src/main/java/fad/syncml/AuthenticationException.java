/*
 * Checked exception for failed authentication, carrying only a message.
 */
package fad.syncml;

public class AuthenticationException extends Exception {
	public AuthenticationException( String pMessage ) {
		super( pMessage );
	}
}
