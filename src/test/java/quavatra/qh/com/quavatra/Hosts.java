package quavatra.qh.com.quavatra;

import java.io.IOException;
import java.net.URI;

import broker.Broker;
import cloud.CloudServer;

/**
 * The stand-ins from stubs/, started once for all tests on the addresses that the app's settings
 * (the pom's surefire systemPropertyVariables) name.
 */
public final class Hosts {
    public static final CloudServer cloud = startCloud();
    public static final Broker broker = startBroker();

    private Hosts() {
    }

    private static CloudServer startCloud() {
        CloudServer server = new CloudServer(URI.create(System.getProperty("app.cloud.url")).getPort());
        try {
            server.start();
        } catch (IOException e) {
            throw new IllegalStateException("cloud stand-in", e);
        }
        return server;
    }

    private static Broker startBroker() {
        try {
            return Broker.start(Integer.getInteger("app.mqtt.port"));
        } catch (IOException e) {
            throw new IllegalStateException("broker stand-in", e);
        }
    }
}
