/*
 * Tracks one peer machine and tries to reach it over two sockets at its first known address: a
 * message channel on the given port, fed from a byte-array deque, and a file channel on port plus
 * one, fed from a deque of zip files. Connection results come back through
 * notifyAfterSocketCreation. On success it marks the peer DIRECT and reports it. On failure it
 * drops that address, stops both connectors and retries with the next one. Once no address is
 * left, the peer stays INDIRECT and the DeviceStatusInterface is told.
 */
package device;

import app.TransferStatusInterface;

import connector.RemoteSocketConnectionInterface;
import connector.RemoteSocketConnector;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentLinkedDeque;

import logger.Log;

public class Device implements RemoteSocketConnectionInterface {

    private final static String TAG = "Device";

    private String name;
    /**
     * Zone-stripped addresses still worth trying; index 0 is the next one tried, and entries are
     * removed as they fail.
     */
    private ArrayList<String> activeIPs;
    private Integer port;
    /**
     * Stays null until tryToConnectDirectly runs, and isIndirectType needs it set.
     */
    private DeviceType type;
    private RemoteSocketConnector remoteSocketConnector;
    private RemoteSocketConnector remoteFileChannelSocketConnector;
    private String macConnectionId;
    private DeviceStatusInterface deviceStatusInterface;
    /**
     * Outgoing message bytes; the same deque instance is handed to remoteSocketConnector, so
     * adding here is how a message is sent.
     */
    private ConcurrentLinkedDeque<byte[]> queue;
    /**
     * Outgoing zip files; shared with remoteFileChannelSocketConnector the same way as queue.
     */
    private ConcurrentLinkedDeque<File> queueZipFilenames;
    private TransferStatusInterface transferStatusInterface;

    public Device(String name, ArrayList<String> activeIPs, Integer port, String macConnectionId,
            DeviceStatusInterface deviceStatusInterface, TransferStatusInterface transferStatusInterface) {

        this.name = name;
        this.port = port;
        this.deviceStatusInterface = deviceStatusInterface;
        this.activeIPs = new ArrayList<>();
        this.macConnectionId = macConnectionId;
        this.queue = new ConcurrentLinkedDeque<>();
        this.queueZipFilenames = new ConcurrentLinkedDeque<>();
        this.transferStatusInterface = transferStatusInterface;

        // The caller's list is copied, not kept. An IPv6 zone suffix is cut off, so "fe80::1%eth0"
        // is stored as "fe80::1"; an address without "%" is kept unchanged.
        for (String ip : activeIPs) {
            String host = null;

            if (ip.indexOf("%") > -1) {
                host = ip.substring(0, ip.indexOf("%"));

            } else {
                host = ip;
            }
            Log.d(TAG, host);
            this.activeIPs.add(host);
        }

    }

    public boolean macConnectionIdEquals(String connId) {
        // Throws NullPointerException if this device was built with a null connection id.
        return this.macConnectionId.equals(connId);
    }

    public void tryToConnectDirectly() {

        // Set before connecting, so the device reads as direct while an attempt is in progress.
        this.type = DeviceType.DIRECT;

        if (this.activeIPs.size() > 0) {
            String ip = this.activeIPs.get(0);
            Log.d(TAG, "Trying to connect to " + ip);

            this.remoteSocketConnector = new RemoteSocketConnector(ip, this.port, this, this.queue, null, this.transferStatusInterface);
            // For example, port 5000 gives a file channel on 5001.
            Integer fileChannelPort = this.port + 1;
            this.remoteFileChannelSocketConnector = new RemoteSocketConnector(ip, fileChannelPort, this, null, this.queueZipFilenames, this.transferStatusInterface);
            try {
                // If the message channel throws, the file channel is never connected, but the
                // catch below still stops both connectors.
                this.remoteSocketConnector.connect();
                this.remoteFileChannelSocketConnector.connect();

            } catch (Exception e) {
                // This path does not remove the address, so it does not move on to the next one;
                // only notifyAfterSocketCreation does that.
                this.type = DeviceType.INDIRECT;
                Log.d(TAG, "Not able to connect to  " + ip + ". Exception raised.");

                if (this.remoteSocketConnector != null) {

                    try {
                        this.remoteSocketConnector.stopRemoteSocketConnector();
                    } catch (IOException ex) {
                        Log.d(TAG, "tryToConnectDirectly - Could not stop the remoteSocketConnector. It is ok.");
                    }
                }

                if (this.remoteFileChannelSocketConnector != null) {

                    try {
                        this.remoteFileChannelSocketConnector.stopRemoteSocketConnector();
                    } catch (IOException ex) {
                        Log.d(TAG, "tryToConnectDirectly - Could not stop the remoteFileChannelSocketConnector. It is ok.");
                    }
                }

            }
        } else {
            // Reached when the list started empty or every address has been removed by failed
            // attempts.
            this.type = DeviceType.INDIRECT;
            Log.d(TAG, "Exhausted all possibilities for direct connection.");
            // The device list shows the device as indirect from now on.
            this.deviceStatusInterface.directConnectionMadeByDevice(this);
        }

    }

    public void sendDirectly(String json) throws IOException {
        // Only enqueues the bytes, encoded with the platform default charset; the connector that
        // shares the deque does the writing.
        this.queue.add(json.getBytes());
    }

    public void sendFilesDirectly(String data) throws IOException {
        this.queue.add(data.getBytes());
    }

    public void sendZipFileDirectly(File zipFile) throws IOException {
        this.queueZipFilenames.add(zipFile);
    }

    public void sendFilesDirectly(byte[] data) throws IOException {
        // Unlike the other send methods, this writes at once through the file-channel connector,
        // bypassing both deques. It needs a prior connection attempt, because before that the
        // connector is null.
        remoteFileChannelSocketConnector.send(data);
    }

    public boolean isIndirectType() {
        // Throws NullPointerException if called before tryToConnectDirectly has set type.
        if (this.type.equals(DeviceType.INDIRECT)) {
            return true;
        } else {
            return false;
        }
    }

    public String getNameWithDeviceTypeUserFriendly() {
        String name = this.name + " | ";

        if (isIndirectType()) {
            name += "indirect";
        } else {
            name += "direct";
        }

        return name;
    }

    public String getName() {
        return this.name;

    }

    public void stop() throws IOException {
        // Both connectors exist only after tryToConnectDirectly has run with at least one address.
        this.remoteSocketConnector.stopRemoteSocketConnector();
        this.remoteFileChannelSocketConnector.stopRemoteSocketConnector();
    }

    @Override
    public void notifyAfterSocketCreation(boolean isConnected, String host) {

        if (isConnected) {
            Log.d(TAG, "Remote socket successfully connected to  " + host);
            this.type = DeviceType.DIRECT;
            this.deviceStatusInterface.directConnectionMadeByDevice(this);
        } else if (this.activeIPs.remove(host)) {
            // Both connectors of an address report a failure; the first report drops the address,
            // the second finds it gone and changes nothing.
            this.type = DeviceType.INDIRECT;
            Log.d(TAG, "Not able to connect to  " + host);

            try {
                this.remoteSocketConnector.stopRemoteSocketConnector();
            } catch (IOException e) {
                Log.d(TAG, "notifyAfterSocketCreation - Could not stop the remoteSocketConnector. It is ok.");
                Log.d(TAG, e.getMessage());
            }

            try {
                this.remoteFileChannelSocketConnector.stopRemoteSocketConnector();
            } catch (IOException e) {
                Log.d(TAG, "notifyAfterSocketCreation - Could not stop the remoteFileChannelSocketConnector. It is ok.");
                Log.d(TAG, e.getMessage());
            }

            // The address that just failed is gone, so the retry moves on to the next one.
            tryToConnectDirectly();
        }

    }

    public String getMacConnectionId() {
        return macConnectionId;
    }

    public void setMacConnectionId(String macConnectionId) {
        this.macConnectionId = macConnectionId;
    }

}
