package connector;

/**
 * Use this interface to be notified when an attempt was done to create the RemoteSocketConnector to the remote device.
 *
 */
public interface RemoteSocketConnectionInterface {

    /**
     * Called on the sender thread: with true once the first socket was created without error, with
     * false when connecting or sending failed.
     */
    void notifyAfterSocketCreation(boolean isConnected, String host);

}
