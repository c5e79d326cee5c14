package net.evvemex.ima;

import fad.app.impl.Application;
import fad.messaging.IMA_msg_handler;

/**
 * Hilfsklasse zur Bereitstellung der zu verwendenden MessagingHandler
 */
public class ImaMessageHandlers
{
  /**
   * MessageHandler für Live-Anwendung
   */
  public static IMA_msg_handler liveEvvemexMessageHandler = createLiveEvvemexMessageHandler();

  /**
   * MessageHandler für Test-Anwendung
   */
  public static IMA_msg_handler testEvvemexMessageHandler = createTestEvvemexMessageHandler();

	/**
	 * Erzeugt den zu verwendenden MessageHandler für Live-Anwendung
	 * 
	 * @return MessageHandler
	 */
  public static IMA_msg_handler createLiveEvvemexMessageHandler()
  {
    return (IMA_msg_handler) Application.getInstance().getBean("evvemexMessageHandler");
  }

  /**
   * Erzeugt den zu verwendenden MessageHandler für Test-Anwendung
   *
   * @return MessageHandler
   */
  public static IMA_msg_handler createTestEvvemexMessageHandler()
  {
    final IMA_msg_handler evvemexTestMessageHandler = (IMA_msg_handler) Application.getInstance().getBean("testEvvemexMessageHandler");
    evvemexTestMessageHandler.setName("von Test-System");
    return evvemexTestMessageHandler;
  }
}
