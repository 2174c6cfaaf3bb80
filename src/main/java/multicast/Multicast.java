package multicast;

import app.ShareShare;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.nio.charset.StandardCharsets;
import java.util.Timer;
import java.util.TimerTask;

import logger.Log;

/**
 * This class contains the code for the Multicast Group. It will handle joining and closing of the Multicast Group. It will
 * also create the {@code MulticastListener} and pass it a reference to itself.
 */

public class Multicast {

    /**
     * Tag used to log to the system environment.
     */
    private static final String TAG = "Multicast";

    /**
     * The IP address for the Multicast Group.
     */
    private String groupIp;

    /**
     * The port number for the Multicast Group.
     */
    private Integer groupPort;

    /**
     * This is the interface passed down to the {@code MulticastListener} so that {@code MulticastListener} can make a callback to the main App.
     */
    private MulticastNotificationInterface multicastNotificationInterface;

    /**
     * This contains the ping message to let other devices on the Multicast Group know there is a device running the app.
     * It is created when initializing the class and does not need to be recreated every time.
     */
    private String multicastPingMessage;

    /**
     * This is a reference to the {@code InetAddress} of the group IP.
     */
    private InetAddress group;

    /**
     * This is the socket used to send and receive data from the other devices on the Multicast Group.
     */
    private MulticastSocket multicastSocket;

    /**
     * This is used by the {@code sendPing} method to tell the method how many times the ping needs to be sent.
     */
    private Integer timerRunCount;

    /**
     * This is the timer class used for sending the multicast ping.
     */
    private Timer timer;

    /**
     * This is the thread for the MulticastListener.
     */
    private Thread multicastListenerThread;

    /**
     * This is the name given to the Multicast Listener thread. It displays in dumps of the threads.
     */
    private static String MULTICAST_THREAD_NAME = "Multicast Receiver Thread";

    /**
     * Constructor for the Multicast class. This will join the Multicast group and start up the Multicast listener.
     * @param groupIp This is the IP address for the Multicast Group.
     * @param groupPort This is the port number for the Multicast Group.
     * @param multicastNotificationInterface This is the interface used for the {@code MulticastListener} to make a
     *                                       call back to this class's parent class.
     * @param app This is the reference to the parent app.
     * @throws Exception Should any exception occur, an exception is thrown in the {@code joinGroup} method or the
     * MulticastPing class when its object is created.
     */
    public Multicast(String groupIp, String groupPort, MulticastNotificationInterface multicastNotificationInterface,
                     ShareShare app) throws Exception {
        this.groupIp = groupIp;
        this.groupPort = Integer.parseInt(groupPort);
        this.multicastNotificationInterface = multicastNotificationInterface;
        timerRunCount = 3;
        MulticastPing multicastPing = new MulticastPing(ShareShare.settings.getPort());
        multicastPingMessage = app.mapper.writeValueAsString(multicastPing);
        group = InetAddress.getByName(groupIp);
        multicastSocket = new MulticastSocket(this.groupPort);
        multicastSocket.joinGroup(group);
        MulticastListener multicastListener = new MulticastListener(multicastSocket, group,
                multicastNotificationInterface, app);
        multicastListenerThread = new Thread(multicastListener);
        multicastListenerThread.setName(MULTICAST_THREAD_NAME);
        multicastListenerThread.setDaemon(true);
        multicastListenerThread.start();
    }

    /**
     * This method sends the message to the Multicast Group.
     * @param message The message to be sent to the Multicast Group.
     * @throws IOException Should an exception occur when sending the Multicast ping, the exception is thrown and
     * needs to be handled by the calling method.
     */
    public void send(String message) throws IOException {
        byte[] bytes = message.getBytes(StandardCharsets.UTF_8);
        DatagramPacket packet = new DatagramPacket(bytes, bytes.length, group, groupPort);
        multicastSocket.send(packet);
    }

    /**
     * Method that will send this app's ping to the multicast group.
     * @throws IOException Should an exception occur when sending the Multicast ping, the exception is thrown and
     * needs to be handled by the calling method.
     */
    public void sendPing() throws IOException {
        send(multicastPingMessage);
    }

    /**
     * Method to send multicast pings. When all pings have been sent, the notification interface is told that
     * discovery has finished.
     * @param numberTries The number of times to send the multicast ping.
     * @param withInterval The time in milliseconds between each multicast ping send out.
     */
    public void sendPing(Integer numberTries, long withInterval) {
        timerRunCount = numberTries;
        timer = new Timer();
        // Each series cancels its own timer, also when a newer series has started meanwhile.
        final Timer seriesTimer = timer;
        timer.schedule(
            new TimerTask() {
                @Override
                public void run() {
                    timerRunCount--;
                    try {
                        sendPing();
                    } catch (IOException e) {
                        Log.d(TAG, e.getMessage());
                    }
                    if (timerRunCount <= 0) {
                        Log.d(TAG, "Multicast Timer stopped");
                        if (multicastNotificationInterface != null) {
                            multicastNotificationInterface.multicastDiscoveryFinished();
                        }
                        seriesTimer.cancel();
                    }
                }
            },
            0,
            withInterval
        );
    }

    /**
     * This method removes this app from the Multicast Group.
     */
    public void close() {
        try {
            multicastSocket.leaveGroup(group);
        } catch (IOException e) {
            Log.d(TAG, e.getMessage());
        }
        // Closing the socket also ends the listener thread, which is blocked in receive.
        multicastSocket.close();
    }

}
