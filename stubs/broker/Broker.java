// Stand-in for the MQTT broker the app's light-control clients connect to (the host a light's `ip` names).
// Runs an embedded moquette on 127.0.0.1 (plain TCP, anonymous, no persistence, no telemetry) and plays the
// presence events of an EMQ node: when a client connects or goes away it publishes
// PRESENCE_PREFIX + <clientid> + "/connected" or "/disconnected" (small JSON payload; the app reads only the topic).
package broker;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.moquette.interception.AbstractInterceptHandler;
import io.moquette.interception.messages.InterceptConnectMessage;
import io.moquette.interception.messages.InterceptConnectionLostMessage;
import io.moquette.interception.messages.InterceptDisconnectMessage;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.mqtt.MqttMessageBuilders;
import io.netty.handler.codec.mqtt.MqttQoS;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

public class Broker {
    /** Topic prefix of the presence events; the cloud's login reply hands it to the app as `ip`. */
    public static final String PRESENCE_PREFIX = "$SYS/brokers/emq@127.0.0.1/clients/";
    public static final int DEFAULT_PORT = 18830;

    private final Server server = new Server();
    private final int port;

    private Broker(int port) { this.port = port; }

    /** Starts a broker on 127.0.0.1:port. */
    public static Broker start(int port) throws IOException {
        Broker b = new Broker(port);
        Properties p = new Properties();
        p.setProperty("host", "127.0.0.1");
        p.setProperty("port", String.valueOf(port));
        p.setProperty("websocket_port", "disabled");
        p.setProperty("allow_anonymous", "true");
        p.setProperty("persistence_enabled", "false");
        p.setProperty("netty.epoll", "false");
        p.setProperty("telemetry_enabled", "false");
        b.server.startServer(new MemoryConfig(p), List.of(b.new Presence()));
        return b;
    }

    public int getPort() { return port; }

    public void stop() { server.stopServer(); }

    /** Publishes a message as the broker itself (QoS 0, not retained). */
    public void publish(String topic, byte[] payload) {
        server.internalPublish(MqttMessageBuilders.publish().topicName(topic).retained(false)
                .qos(MqttQoS.AT_MOST_ONCE).payload(Unpooled.copiedBuffer(payload)).build(), "broker");
    }

    private void presence(String clientId, String event, String extra) {
        String json = "{\"clientid\":\"" + clientId + "\",\"ts\":" + System.currentTimeMillis() + extra + "}";
        publish(PRESENCE_PREFIX + clientId + "/" + event, json.getBytes(StandardCharsets.UTF_8));
    }

    private class Presence extends AbstractInterceptHandler {
        @Override public String getID() { return "presence"; }
        @Override public void onSessionLoopError(Throwable error) { error.printStackTrace(); }
        @Override public void onConnect(InterceptConnectMessage m) { presence(m.getClientID(), "connected", ""); }
        // moquette reports a clean DISCONNECT twice (onDisconnect, then onConnectionLost when the socket closes);
        // its interceptor events arrive in order on one thread, so the second report is skipped here.
        private final Set<String> cleanlyGone = new HashSet<>();
        @Override public void onDisconnect(InterceptDisconnectMessage m) {
            cleanlyGone.add(m.getClientID());
            presence(m.getClientID(), "disconnected", ",\"reason\":\"normal\"");
        }
        @Override public void onConnectionLost(InterceptConnectionLostMessage m) {
            if (!cleanlyGone.remove(m.getClientID())) presence(m.getClientID(), "disconnected", ",\"reason\":\"lost\"");
        }
    }

    /** Usage: broker.Broker [port]  (default 18830). Runs until killed. */
    public static void main(String[] args) throws IOException {
        Broker b = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        Runtime.getRuntime().addShutdownHook(new Thread(b::stop));
        System.out.println("broker on 127.0.0.1:" + b.port + ", presence under " + PRESENCE_PREFIX);
    }
}
