package net.evvemex.ima.util;

import fad.app.impl.Application;
import fad.messaging.IMA_message;
import fad.messaging.IMA_msg_handler;
import fad.messaging.MessagingFactory;
import fad.messaging.config.InvedawebMessagingConfiguration;
import fad.xml.dom.Element;

import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Looks up service URLs over messaging once per Type and keeps them in the static map for the rest
 * of the run.
 */
@Deprecated
public class Server
{
    /**
     * Sent with every lookup request and read at request time.
     */
    public static String client;
    public static String clientVersion;
    public static IMA_msg_handler mh;

    public enum Type
    {
        Geoscoring,
        Anbieter,
        Scoring;
    };

    /**
     * If the handler cannot be obtained, mh stays null and the first uncached lookup fails.
     */
    static
    {
        try
        {
            mh = (IMA_msg_handler) Application.getInstance().getBean("evvemexMessageHandler");
        }
        catch (Throwable e)
        {
            // jetzt gibt's das Feature zum online-ermitteln der Server nicht...
        }
    }

    /**
     * Not synchronized. Concurrent first lookups for one Type may each send a request, and the
     * last put wins.
     */
    public static Map<Type, String> servers = new HashMap<>();

    private static String getServer(Type type) throws IOException
    {
        // prüfen ob bereits ein Server ermittelt wurde
        if (servers.get(type) == null)
        {
            InvedawebMessagingConfiguration config = (InvedawebMessagingConfiguration) mh.getConfiguration();
            IMA_message request = MessagingFactory.createMessage(client, clientVersion, "ServerRequest");
            request.setUsername(config.getUser());
            // data-element erzeugen
            Element data = new Element("data");
            request.appendBodyElement(data);
            data.setAttributeValue("type", type.name());
            // Response lesen
            IMA_message response = mh.message(request);
            Element node = response.queryElement("/message/body/server");
            // Only successful lookups are cached; an error response throws again on every call.
            if (node.queryElement("./error") != null)
            {
                throw new RuntimeException("kein Server für " + type.name() + " gefunden");
            }
            else
            {
                // A malformed URL raises MalformedURLException, which is an IOException. The "/"
                // is appended unconditionally.
                URL url = new URL(node.queryValue("./url"));
                // Ich glaube nich dass hier ein / fehlen kann... aber dann gibt's nen 404
                // und man sieht warum das passiert... Glaub ich
                servers.put(type, url.toString() + "/");
            }
        }
        return servers.get(type);
    }

    /**
     * Server (URL) für das Geoscoring holen. Endet immer mit / .
     */
    public static String getGeoscoringServer() throws IOException
    {
        return getServer(Type.Geoscoring);
    }

    /**
     * Server (URL) für die Anbieter. Endet immer mit / .
     */
    public static String getPaperServer() throws IOException
    {
        return getServer(Type.Anbieter);
    }

    /**
     * The name must match an enum constant exactly, including case, such as "Geoscoring". Unknown
     * names return null without sending a request.
     */
    public static String getServer(String type) throws IOException
    {
        for (Type t : Type.values())
        {
            if (type.equals(t.name()))
            {
                return getServer(t);
            }
        }
        return null;
    }
}
