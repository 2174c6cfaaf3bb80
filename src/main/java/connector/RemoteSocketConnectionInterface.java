package connector;

/**
 * Use this interface to be notified when an attempt was done to create the RemoteSocketConnector to the remote device.
 *
 */
public interface RemoteSocketConnectionInterface {

    /**
     * Called on the sender thread only after the first socket was created without error.
     */
    void notifyAfterSocketCreation(boolean isConnected, String host);

}
