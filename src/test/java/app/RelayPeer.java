/*
 * Plays a far peer as a Java-WebSocket client of the relay, with the group name and a fixed key
 * and digest in the query string. The constructor blocks for up to 20 s while connecting. onOpen
 * keeps the ConnectionId header from the handshake, and every text message is parsed as JSON and
 * queued for next to pick out by field.
 */
package app;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

/** A peer elsewhere, played by the test: a websocket connection to the relay in the program's group. */
final class RelayPeer extends WebSocketClient {

    private final ObjectMapper mapper = new ObjectMapper();
    private final BlockingQueue<JsonNode> received = new LinkedBlockingQueue<>();
    /**
     * Set in onOpen on the client's thread, and read by tests after connectBlocking has returned.
     */
    String connectionId;

    RelayPeer(int relayPort, String appGroupName) throws Exception {
        super(new URI("ws://127.0.0.1:" + relayPort + "?appGroupName=" + appGroupName + "&key=k&digest=d"));
        // A daemon thread, so an open connection doesn't keep the JVM alive.
        setDaemon(true);
        connectBlocking(20, TimeUnit.SECONDS);
    }

    void send(Object payload) throws Exception {
        send(mapper.writeValueAsString(payload));
    }

    /** the next received message that has the given field, skipping the others */
    JsonNode next(String field) throws InterruptedException {
        // Messages without the field are dropped for good; polls every 100 ms and throws
        // AssertionError once 20 s pass.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            JsonNode message = received.poll(100, TimeUnit.MILLISECONDS);
            if (message != null && message.has(field)) {
                return message;
            }
        }
        throw new AssertionError("no message with " + field);
    }

    @Override
    public void onOpen(ServerHandshake handshake) {
        connectionId = handshake.getFieldValue("ConnectionId");
    }

    @Override
    public void onMessage(String message) {
        try {
            received.add(mapper.readTree(message));
        } catch (Exception e) {
            // Thrown on the websocket thread, not the test's, so the message is simply not queued.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
    }

    @Override
    public void onError(Exception e) {
    }
}
