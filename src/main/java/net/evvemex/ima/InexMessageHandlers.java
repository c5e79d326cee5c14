/*
 * Static factories that fetch message-handler beans from the application by name and attach a
 * newly built token manager to each. The configuration passed to the token manager is either
 * Invers_inex_messaging_configuration or the deeplink configuration. The MTOM transfer handler is
 * returned without a token manager.
 */
package net.evvemex.ima;

import fad.app.impl.Application;

import inex.messaging.Inex_deeplink_messaging_configuration;
import inex.messaging.Inex_message_handler;
import inex.messaging.Inex_mtom_message_handler;
import inex.messaging.Invers_inex_messaging_configuration;
import inex.messaging.token.Inex_token_manager;

public class InexMessageHandlers {

	/**
	 * Uses the same bean name as the deeplink variant below; the two differ only in the
	 * configuration given to the token manager.
	 */
	public static Inex_message_handler createLiveInversInexTokenMessageHandler() {
		Inex_token_manager inex_token_manager = new Inex_token_manager(
				new Invers_inex_messaging_configuration());
		Inex_message_handler inex_message_handler = (Inex_message_handler) Application
				.getInstance().getBean("inexTokenMessageHandler");
		inex_message_handler.token_manager(inex_token_manager);
		return inex_message_handler;
	}

	/**
	 * Differs from the method above only in using the deeplink configuration.
	 */
	public static Inex_message_handler createLiveDeeplinkInexTokenMessageHandler() {
		Inex_token_manager inex_token_manager = new Inex_token_manager(
				new Inex_deeplink_messaging_configuration());
		Inex_message_handler message_handler = (Inex_message_handler) Application
				.getInstance().getBean("inexTokenMessageHandler");
		message_handler.token_manager(inex_token_manager);
		return message_handler;
	}

	/**
	 * Depot handler bean with a token manager built on Invers_inex_messaging_configuration.
	 */
	public static Inex_message_handler create_live_depot_message_handler() {
		Inex_token_manager inex_token_manager = new Inex_token_manager(
				new Invers_inex_messaging_configuration());
		Inex_message_handler message_handler = (Inex_message_handler) Application
				.getInstance().getBean("inexDepotMessageHandler");
		message_handler.token_manager(inex_token_manager);
		return message_handler;
	}

	public static Inex_message_handler create_live_deeplink_message_handler() {
		Inex_token_manager inex_token_manager = new Inex_token_manager(
				new Inex_deeplink_messaging_configuration());
		Inex_message_handler message_handler = (Inex_message_handler) Application
				.getInstance().getBean("inexDeeplinkMessageHandler");
		message_handler.token_manager(inex_token_manager);
		return message_handler;
	}

	/**
	 * The mail handler gets a deeplink-configured token manager, like the deeplink handler.
	 */
	public static Inex_message_handler create_live_mail_message_handler() {
		final Inex_token_manager inex_token_manager = new Inex_token_manager(
				new Inex_deeplink_messaging_configuration());
		Inex_message_handler message_handler = (Inex_message_handler) Application
				.getInstance().getBean("inexMailMessageHandler");
		message_handler.token_manager(inex_token_manager);
		return message_handler;
	}

	/**
	 * The only factory that sets no token manager; a bean of another type under this name fails
	 * the cast with ClassCastException.
	 */
	public static Inex_mtom_message_handler create_live_mtom_transfer_message_handler() {
		return (Inex_mtom_message_handler) Application.getInstance().getBean("inexTransferMessageHandler");
	}

}
