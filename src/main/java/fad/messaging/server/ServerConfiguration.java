package fad.messaging.server;

/**
 * Where a local server of the program listens: host and port (a bean, set from the application's
 * object configuration).
 */
public class ServerConfiguration {

    private String host = "127.0.0.1";
    private int port;

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }
}
