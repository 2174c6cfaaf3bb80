/*
 * STAND-IN for the websocket relay that RemoteMultiAppConnectConnector talks to. The real relay
 * server is not part of this project; this small server lets the relay jobs run on one machine
 * and in the tests. It
 * - sends a "ConnectionId" header in the opening handshake,
 * - groups connections by the (URL-encoded) appGroupName query parameter (key and digest are not
 *   checked),
 * - forwards a text message to the connection ids listed in its "destinations", or to every other
 *   connection of its group when there are none,
 * - sends the rest of the group {"logoffMachineNameWithConnectionId": "<id>"} when a connection
 *   closes.
 *
 * Start it with: mvn -q test-compile exec:java -Dexec.args="ADDRESS PORT"
 */
package relay;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.java_websocket.WebSocket;
import org.java_websocket.drafts.Draft;
import org.java_websocket.exceptions.InvalidDataException;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.handshake.ServerHandshakeBuilder;
import org.java_websocket.server.WebSocketServer;

public class RelayStandIn extends WebSocketServer {

    private static final String CONNECTION_ID_HEADER_NAME = "ConnectionId";

    private record Peer(String connectionId, String appGroupName) {
    }

    private final AtomicInteger lastConnectionId = new AtomicInteger();
    private final ObjectMapper mapper = new ObjectMapper();

    public RelayStandIn(InetSocketAddress address) {
        super(address);
        setReuseAddr(true);
    }

    @Override
    public ServerHandshakeBuilder onWebsocketHandshakeReceivedAsServer(WebSocket conn, Draft draft,
            ClientHandshake request) throws InvalidDataException {
        ServerHandshakeBuilder response = super.onWebsocketHandshakeReceivedAsServer(conn, draft, request);
        String connectionId = String.valueOf(lastConnectionId.incrementAndGet());
        conn.setAttachment(new Peer(connectionId, appGroupName(request.getResourceDescriptor())));
        response.put(CONNECTION_ID_HEADER_NAME, connectionId);
        return response;
    }

    private static String appGroupName(String resourceDescriptor) {
        String query = URI.create(resourceDescriptor).getRawQuery();
        if (query != null) {
            for (String parameter : query.split("&")) {
                if (parameter.startsWith("appGroupName=")) {
                    return URLDecoder.decode(parameter.substring("appGroupName=".length()), StandardCharsets.UTF_8);
                }
            }
        }
        return "";
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        Peer peer = conn.getAttachment();
        System.out.println("Connection " + peer.connectionId() + " joined group " + peer.appGroupName());
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        JsonNode destinations;
        try {
            destinations = mapper.readTree(message).get("destinations");
        } catch (IOException e) {
            System.out.println("Dropping a message that is not JSON: " + e.getMessage());
            return;
        }
        boolean toWholeGroup = destinations == null || !destinations.isArray() || destinations.isEmpty();
        for (WebSocket other : restOfGroup(conn)) {
            Peer receiver = other.getAttachment();
            if (toWholeGroup || isListed(destinations, receiver.connectionId())) {
                other.send(message);
            }
        }
    }

    /** the other connections of conn's group */
    private List<WebSocket> restOfGroup(WebSocket conn) {
        String appGroupName = ((Peer) conn.getAttachment()).appGroupName();
        List<WebSocket> rest = new ArrayList<>();
        for (WebSocket other : getConnections()) {
            if (other != conn && ((Peer) other.getAttachment()).appGroupName().equals(appGroupName)) {
                rest.add(other);
            }
        }
        return rest;
    }

    private static boolean isListed(JsonNode destinations, String connectionId) {
        for (JsonNode destination : destinations) {
            if (connectionId.equals(destination.asText())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        Peer peer = conn.getAttachment();
        if (peer == null) {
            return;
        }
        System.out.println("Connection " + peer.connectionId() + " left group " + peer.appGroupName());
        String logoff;
        try {
            logoff = mapper.writeValueAsString(Map.of("logoffMachineNameWithConnectionId", peer.connectionId()));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        for (WebSocket other : restOfGroup(conn)) {
            other.send(logoff);
        }
    }

    @Override
    public void onError(WebSocket conn, Exception e) {
        System.out.println("Relay error: " + e.getMessage());
    }

    @Override
    public void onStart() {
        System.out.println("Relay stand-in listening on " + getAddress());
    }

    public static void main(String[] args) {
        new RelayStandIn(new InetSocketAddress(args[0], Integer.parseInt(args[1]))).start();
    }
}
