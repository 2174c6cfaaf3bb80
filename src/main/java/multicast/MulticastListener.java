package multicast;

import app.ShareShare;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;

import logger.Log;

/**
 * This class is the listener for messages coming into the Multicast Group. This class also passes any messages to the main
 * parent thread. It does this using the reference passed into the constructor interface.
 */
public class MulticastListener implements Runnable {

    /**
     * This is the tag to identify this class when logging to system environment.
     */
    private static final String TAG = "MulticastListener";

    /**
     * Reference to the parent app.
     */
    private final ShareShare app;

    /**
     * This is the socket used to receive data from the Multicast Group.
     */
    private final MulticastSocket multicastSocket;

    /**
     * This is the interface passed into the constructor. This can be used to notify another thread of data arriving.
     * The meaning of the data will be unknown to this class. This will let the parent/calling thread know what it is.
     */
    private final MulticastNotificationInterface multicastNotificationInterface;

    /**
     * This is a boolean to tell the method running in a separate thread if it is done. If it is done,
     * it will leave the Multicast Group and stop flow.
     */
    private volatile Boolean done;

    /**
     * This is the InetAddress of the Multicast Group.
     */
    private InetAddress group;

    /**
     * This is the constructor for the MulticastListener.
     * @param multicastSocket This is the MulticastSocket used for this class.
     * @param group This is the InetAddress of the Multicast Group.
     * @param multicastNotificationInterface This is an interface passed into the constructor. It is used to make a
     *                                       callback to a parent thread. It is up to the user to create this.
     * @param app Reference to the parent app.
     * @throws IOException Declared for callers of the constructor.
     */
    public MulticastListener(MulticastSocket multicastSocket, InetAddress group,
                             MulticastNotificationInterface multicastNotificationInterface, ShareShare app)
                            throws IOException {
        this.multicastSocket = multicastSocket;
        this.app = app;
        this.done = false;
        this.group = group;
        this.multicastNotificationInterface = multicastNotificationInterface;
    }

    /**
     * This is the method that loops on the multicastSocket reading anything that is received from the Multicast Group.
     * The data and the IP address of the sender are passed to the notification interface.
     *
     * At the conclusion of the loop or if an exception is caught, it will remove this app from the Multicast Group.
     */
    @Override
    public void run() {
        try {
            while (!done) {
                byte[] buf = new byte[multicastSocket.getReceiveBufferSize()];
                DatagramPacket recv = new DatagramPacket(buf, buf.length);
                multicastSocket.receive(recv);
                InetAddress addr = recv.getAddress();
                String remoteIp = addr.getHostAddress();
                if (multicastNotificationInterface != null) {
                    multicastNotificationInterface.received(recv.getData(), remoteIp);
                }
            }
        } catch (IOException e) {
            Log.d(TAG, e.getMessage());
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            if (multicastSocket != null) {
                try {
                    multicastSocket.leaveGroup(group);
                } catch (IOException e) {
                    Log.d(TAG, e.getMessage());
                }
            }
        }
    }

    /**
     * This is a setter method used by a parent thread to tell this method to stop and exit.
     * @param done This boolean tells the method's loop to continue looping or to exit and stop processing.
     */
    public void setDone(Boolean done) {
        this.done = done;
    }

}
