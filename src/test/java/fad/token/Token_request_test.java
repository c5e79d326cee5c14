/*
 * Gets login tokens from a token server stub on loopback and checks what happens on a wrong
 * password. The class setup registers a cached bean named tokenServerMessageHandler. It then
 * points that same cached instance at the server, so each TokenManager built afterwards talks to
 * the stub. Each test builds its own login configuration and a fresh TokenManager. The last test
 * checks that a cached bean whose class cannot be made fails with an exception.
 */
package fad.token;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import fad.app.impl.Application;
import fad.app.impl.ApplicationServerAdvisor;
import fad.app.impl.Application_version;
import fad.extension.INExtension;
import fad.extension.INExtensionManager;
import fad.messaging.IMA_msg_handler;
import fad.messaging.Messaging_handler_base;
import fad.messaging.config.AbstractMessagingConfiguration;

import ima.stub.token_server.Token_server;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import ixrerix.Xml;

/**
 * The token of a login comes from the token server's stand-in on loopback, through the bean
 * tokenServerMessageHandler as application.xml names it; a wrong password is refused.
 */
public class Token_request_test {

	private static Token_server server;

	@BeforeClass
	public static void start() throws Exception {
		// The token server reads its single login, makler/geheim, from users.properties in this
		// folder.
		File data = Files.createTempDirectory("token-server").toFile();
		Files.writeString(new File(data, "users.properties").toPath(), "makler=geheim\n");
		server = new Token_server(data, 3_600_000L);
		// Port 0 picks a free port, read back by server.port().
		server.start(0);

		ApplicationServerAdvisor advisor = new ApplicationServerAdvisor() {
			@Override
			public String getVendor() {
				return "evvemex";
			}
		};
		// The version comes from empty properties; the vendor is the one value set here.
		advisor.setVersion(new Application_version(new Properties()));
		Application.getInstance().setAdvisor(advisor);
		// cache="true" makes getBean return one shared instance, so the address set below reaches
		// every later token request.
		INExtensionManager.getInstance().load(Xml.load("<application><extension id=\"tokenServerMessageHandler\" class=\"fad.messaging.IMA_msg_handler\" cache=\"true\"/></application>",
				Xml.DocumentType.TINY_TREE));
		AbstractMessagingConfiguration address = new AbstractMessagingConfiguration();
		address.setDestinationURL("http://127.0.0.1:" + server.port() + "/token");
		((IMA_msg_handler) Application.getInstance().getBean("tokenServerMessageHandler")).setConfiguration(address);
	}

	@AfterClass
	public static void stop() {
		server.stop();
	}

	private static AbstractMessagingConfiguration login(String password) {
		AbstractMessagingConfiguration configuration = new AbstractMessagingConfiguration();
		configuration.setUser("makler");
		configuration.setPassword(password);
		// The token type the request asks for; it is the same for every test.
		configuration.setTokenType("http://ws.vendor.example/service/2014/07/sc/sync");
		return configuration;
	}

	@Test
	public void a_login_gets_a_token_and_keeps_it_while_valid() throws Exception {
		AbstractMessagingConfiguration configuration = login("geheim");
		Token token = new TokenManager(configuration).getToken();
		assertTrue(token.isValid());
		// The server writes each issued token to its tokens file as identifier=user.
		assertTrue(Files.readString(server.tokens_file().toPath()).contains(token.getIdentifier() + "=makler"));
		// A second manager with the same configuration gets the same identifier, so a still valid
		// token is reused, not requested again.
		assertEquals(token.getIdentifier(), new TokenManager(configuration).getToken().getIdentifier());
	}

	@Test
	public void a_wrong_password_is_refused() throws Exception {
		try {
			new TokenManager(login("falsch")).getToken();
			fail("a token for a wrong password");
		} catch (TokenRequestException e) {
			// A refused login comes back as the manager's fixed wrong password message.
			assertEquals(TokenManager.msg_wrong_password, e.getMessage());
		}
	}

	@Test
	public void a_cached_handler_that_cannot_be_made_is_an_error_not_null() {
		// a cache="true" bean whose class names no class that can be made
		INExtension handler = new INExtension("brokenMessageHandler", Messaging_handler_base.class);
		// With caching on, getObject must make the instance, and an abstract base class cannot be
		// made.
		handler.setCachingEnabled(true);
		try {
			fail("got " + handler.getObject());
		} catch (IllegalArgumentException e) {
			// The exception names the class that could not be made.
			assertTrue(e.getMessage().contains("Messaging_handler_base"));
		}
	}
}
