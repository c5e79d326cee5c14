package fad.messaging;

import fad.util.BeanUtil;

/**
 * This is a factory class for convenient instantiation of
 * {@link IMA_message} implemantations. A particular implementation can be
 * set as generic message class to the factory, subsequently all calls to
 * one of the instantiation methods will return an instance of the configured
 * implementation.
 */
public class MessagingFactory
{

	private static Class<? extends IMA_message> messageImplementation = IMA_message.class;

	/**
	 * Sets an {@link IMA_message} implementation class. All subsequent calls
	 * to one of the createMessage methods will cause an instantiation of the 
	 * class.
	 * @param messageClass the class of the message to instantiate. This class 
	 * 		  must have the constructors used by the createMessage methods.
	 */
	public static void setImplementation(Class<? extends IMA_message> messageClass)
	{
		messageImplementation = messageClass;
	}

	/**
	 * Creates the message given as xml string.
	 * In order to instantiate the message the constructor taking the xml string
	 * is used.
	 */
	public static IMA_message createMessage(String xml)
	{
		return BeanUtil.instantiate(messageImplementation, xml);
	}

	/**
	 * Creates a new message with the given client, version and action.
	 * In order to instantiate the message a three-argument constructor is used. 
	 */
	public static IMA_message createMessage(String client, String version, String action)
	{
		final Object[] args = new Object[] { client, version, action };
		return BeanUtil.instantiate(messageImplementation, args);
	}
}
