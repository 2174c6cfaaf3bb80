/*
 * Wraps a WebSocket client that exchanges text with a remote relay over one connection. The
 * constructor builds the client and its callbacks but does not connect; connect then blocks until
 * the handshake finishes or fails. The callbacks run on the client's own thread and write the
 * state that the getters read. onOpen marks the socket open and stores the ConnectionId header,
 * onMessage hands each text frame to the MessageReceivedInterface, and onError raises the error
 * flag and shows an error through that same interface.
 */
package connector;

import app.MessageReceivedInterface;

import java.net.URI;
import java.net.URISyntaxException;

import logger.Log;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

/**
 * Use this class to exchange text messages with partners over a websocket.
 * 
 * On opening, the server returns a connectionId in the handshake headers. It identifies this
 * connection so that data going to and from the server can be paired.
 */
public class RemoteMultiAppConnectConnector {

    private static final String TAG = "RemoteMultiAppConnectConnector";

    private static final String CONNECTION_ID_HEADER_NAME = "ConnectionId";    
    private static final String MAC_DOWN = "Failed to receive message from MultiAppConnect";
    public static final String REMOTE_ENDPOINT_URL = "wss://relay.example";    

    private WebSocketClient webSocketClient;
    private String websocketURL;
    private MessageReceivedInterface messageReceivedInterface;
    private String connectionId;
    private Boolean websocketIsOpen;
    private Boolean isError;

    public RemoteMultiAppConnectConnector(String websocketURL, MessageReceivedInterface messageReceivedInterface) throws URISyntaxException {
        this.websocketURL = websocketURL;
        this.messageReceivedInterface = messageReceivedInterface;        
        // connectionId reads "0" until onOpen replaces it with the handshake header value.
        connectionId = "0";
        websocketIsOpen = false;
        isError = false;

        // A malformed URL throws URISyntaxException here, before any client exists.
        URI uri = new URI(websocketURL);
        this.webSocketClient = new WebSocketClient(uri) {

            @Override
            public void onOpen(ServerHandshake serverHandshake) {
                Log.d(TAG, "Websocket opened");
                websocketIsOpen = true;
                connectionId = serverHandshake.getFieldValue(CONNECTION_ID_HEADER_NAME);                
            }

            @Override
            public void onMessage(String message) {
                Log.d(TAG, "Message received " + message);
                if (messageReceivedInterface != null) {
                    try {
                        // The second argument is always null on this path; an exception from the
                        // handler is logged and does not reach the client.
                        messageReceivedInterface.messageReceived(message, null);
                    } catch(Exception e) {
                        Log.d(TAG, "Could not invoke messageReceived");
                        Log.d(TAG, e.getMessage());
                    }
                }   
            }

            @Override
            public void onClose(int code, String reason, boolean b) {
                // Closing only logs; websocketIsOpen is not cleared, so it still reports that the
                // socket was opened.
                Log.d(TAG, "Websocket Closed " + code + " " + reason);
            }            

            @Override
            public void onError(Exception e) {
                isError = true;
                if (messageReceivedInterface != null) {
                    messageReceivedInterface.displayError(MAC_DOWN);                        
                }
                Log.d(TAG, "Websocket Error" + e.getMessage());
            }
        };
    }
    
    public Boolean hasErrorOccured() {
        return isError;
    }

    public void connect() throws URISyntaxException, InterruptedException {
        // Waits for the handshake; its boolean result is not kept, so callers learn the outcome
        // from isWebsocketOpen and hasErrorOccured.
        webSocketClient.connectBlocking();
    }


    public void send(String message) {
        webSocketClient.send(message);
    }

    public void send(byte[] data) {
        webSocketClient.send(data);
    }


    public String getConnectionId() {
        return connectionId;
    }


    /**
     * Returns true once the websocket has been opened.
     */
    public Boolean isWebsocketOpen() {
        return websocketIsOpen;
    }

    public void stop() {
        webSocketClient.close();
    }

}
