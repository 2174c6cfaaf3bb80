package receiver;

import app.ShareShare;

import data.ListReceivedFiles;
import data.ReceivedFile;

import device.Device;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentLinkedDeque;

import json.FileContent;
import json.Logoff;
import json.Message;
import json.Ping;
import json.Start;
import json.Stop;

import logger.Log;

import multicast.MulticastPing;

/**
 * This class is used as the center of activity that processes the json messages. These are json messages received from other devices.
 * It handles stream logic for each message. For example, it uses the ListReceivedFiles class to keep track of file messages coming
 * in as a stream.
 */

public class MessageReceiver implements Runnable {

    /**
     * Tag used to identify this class to the system environment.
     */
    private static final String TAG = "MessageReceiver";

    /**
     * This is part of the run loop boolean. The main thread can stop the message receiver by setting it to false.
     */
    private volatile boolean isRunning;

    /**
     * Reference to the parent class.
     */
    private ShareShare app;

    /**
     * Our queue for storing the object holding the {@code json} from another device and its IP.
     */
    private ConcurrentLinkedDeque<MessageReceiverInfo> queue;

    /**
     * This is an instance of the ListReceivedFiles class.
     */
    private ListReceivedFiles listReceivedFiles;

    /**
     * Constructor for the MessageReceiver class.
     * @param app This provides a reference to the parent class.
     */
    public MessageReceiver(ShareShare app) {
        isRunning = true;
        this.app = app;
        queue = new ConcurrentLinkedDeque<>();
        listReceivedFiles = new ListReceivedFiles(app);
    }

    /*
     * This is what runs in the thread. It processes queued messages until isRunning is set to false.
     */
    @Override
    public void run() {
        Log.d(TAG, "Starting MessageReceiver");
        while (isRunning) {
            MessageReceiverInfo messageReceiverInfo = queue.poll();
            if (messageReceiverInfo != null) {
                messageReceived(messageReceiverInfo);
            }
        }
    }

    /**
     * This method will add a new message to the queue.
     * @param json This is the json coming from another device that needs to be processed.
     * @param multicastIp This is the IP address of the device sending in the json.
     */
    public void addMessage(String json, String multicastIp) {
        MessageReceiverInfo messageReceiverInfo = new MessageReceiverInfo(json, multicastIp);
        queue.add(messageReceiverInfo);
    }

    /**
     * Method to stop processing messages.
     */
    public void stop() {
        isRunning = false;
    }

    /**
     * Method used to process the json from another device. Each known message type is tried in turn.
     * @param messageReceiverInfo The information about the message from the other device.
     */
    private void messageReceived(MessageReceiverInfo messageReceiverInfo) {
        Log.d(TAG, "Message Received");
        String json = messageReceiverInfo.getJson();
        String multicastIp = messageReceiverInfo.getMulticastIp();
        Log.d(TAG, json);
        // Test for a FileContent object.
        try {
            FileContent fileContent = app.mapper.readValue(json, FileContent.class);
            ReceivedFile receivedFile = listReceivedFiles.getReceivedFileFromList(fileContent.getFilenameWithoutSpaces());
            // When processing a FileContent object, set the amount of data received by this device.
            if (receivedFile != null) {
                Integer fileContentSize = receivedFile.getFileContentSize();
                if (fileContentSize != null) {
                    app.received(fileContentSize, false);
                }
            }
            listReceivedFiles.add(fileContent);
            return;
        } catch (Exception e) {
            Log.d(TAG, e.getMessage());
        }

        // Test for a PING
        try {
            Ping ping = app.mapper.readValue(json, Ping.class);
            if (isThisDevice(ping.getMachineName())) {
                return;
            }
            // If the device is already known, update its connection id.
            Device remoteDevice = app.deviceNet.getDeviceBy(ping.getMachineName());
            if (remoteDevice != null) {
                remoteDevice.setMacConnectionId(ping.getMacConnectionId());
            }
            Boolean reconnect = false;
            if (ping.getReconnect() != null) {
                reconnect = ping.getReconnect();
            }
            // Check to see if this device is already in our list of known machines. If it isn't, add. If it is and ping is a reconnect add.
            if (!app.deviceNet.machineNameExistsInRecognizedDevices(ping.getMachineName()) || reconnect) {
                ArrayList<String> activeIps = new ArrayList<>(ping.getMachineIPs());
                Device device = new Device(ping.getMachineName(), activeIps, ping.getPort(),
                    ping.getMacConnectionId(), app, app);
                app.deviceNet.addDevice(device);
                // Let all devices know there is a new device in our network by sending a ping.
                app.deviceNet.sendPing(app.deviceNet.getListKnownMachines(), false);
                device.tryToConnectDirectly();
                app.addItemToListDevices(device);
            }
            return;
        } catch (Exception e) {
            Log.d(TAG, e.getMessage());
        }
        // Test for a message.
        try {
            Message msg = app.mapper.readValue(json, Message.class);
            app.dataSaver.processMessage(msg);
            return;
        } catch (Exception e) {
        }
        // Test for a multicast ping.
        try {
            MulticastPing multicastPing = app.mapper.readValue(json, MulticastPing.class);
            if (isThisDevice(multicastPing.getMachineName())) {
                return;
            }
            // Add the new device endpoint information.
            // Check to see if this device is already in our list of known machines. if it is not, create the device and add it.
            if (!app.deviceNet.machineNameExistsInRecognizedDevices(multicastPing.getMachineName())) {
                ArrayList<String> activeIps = new ArrayList<>();
                activeIps.add(multicastIp);
                Device device = new Device(multicastPing.getMachineName(), activeIps,
                    multicastPing.getDirectConnectSocketPort(), null, app, app);
                app.deviceNet.addDevice(device);
                app.deviceNet.sendMulticastPing();
                device.tryToConnectDirectly();
                app.addItemToListDevices(device);
            }
        } catch (Exception e) {
            Log.d(TAG, e.getMessage());
        }
        // Test for a START
        try {
            Start start = app.mapper.readValue(json, Start.class);
            app.receiveStart();
            listReceivedFiles.add(start);
            return;
        } catch (Exception e) {
            Log.d(TAG, e.getMessage());
        }
        // Test for a STOP
        try {
            Stop stop = app.mapper.readValue(json, Stop.class);
            listReceivedFiles.add(stop);
            app.zipSaved();
            return;
        } catch (Exception e) {
            Log.d(TAG, e.getMessage());
        }
        // Test for a LOGOFF
        try {
            Logoff logoff = app.mapper.readValue(json, Logoff.class);
            app.removeItemFromListDevicesByConnectionId(logoff.getLogoffMachineNameWithConnectionId());
            return;
        } catch (Exception e) {
        }
    }

    /**
     * Method to check if the message being received is from this device.
     * @param deviceName This is the name of the device that is in the json coming from the other device.
     * @return This method will return true if it is the same device or false if it isn't.
     * @throws UnknownHostException This is thrown when the local host name cannot be determined.
     */
    private Boolean isThisDevice(String deviceName) throws UnknownHostException {
        String hostname = InetAddress.getLocalHost().getHostName();
        return deviceName.equals(hostname);
    }

}
