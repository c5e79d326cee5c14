package fad.messaging;

/**
 * A set of errorcodes for interfacing with the IMA server.
 */
public interface EvvemexMessageConstants
{
	String TECHNICAL_ERROR = "TECHNICAL_ERROR";

	String SYNCHRONIZATION_REQUIRED = "SYNCHRONISATION_REQUIRED";

	String LOGIN_FAILED = "LOGIN_FAILED";
	
	String CONNECTION_FAILED = "CONNECTION_FALIED";

	String INVALID_USER = "INVALID_USER";

	String CRYPT_ERROR = "CRYPT_ERROR";
	
	String DATA_STORE_FAILURE = "DATA_STORE_FAILURE";
}
