/*
 * Sets up this machine's networking and fans outgoing data out to the known peer Devices. The
 * constructor reads the host name and usable local addresses, starts two listener threads, opens
 * the relay websocket connector only when the mandatory settings exist, and starts multicast
 * discovery last. Discovery callbacks pass incoming data to the app and send a relay ping once
 * discovery ends. Each send walks recognizedDevices: direct peers get the data through their own
 * connectors, and the rest are gathered into the shared destinations list and reached by relay
 * messages. destinations and buf are reused by every send, so overlapping sends would mix their
 * contents.
 */
package device;

import app.ShareShare;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import connector.RemoteMultiAppConnectConnector;

import data.Base64EncoderDecoder;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import json.FileContent;
import json.Message;
import json.Ping;
import json.Start;
import json.Stop;

import logger.Log;

import multicast.Multicast;
import multicast.MulticastNotificationInterface;

import server.FileChannelServerRunnable;
import server.ServerRunnable;

import settings.Settings;

public class DeviceNet implements MulticastNotificationInterface {

	private final static String TAG = "DeviceNet";

	private String hostname;
	private ArrayList<String> listOfIps;
	/**
	 * Plain ArrayList with no locking; the remove methods rely on stopping iteration right after
	 * removing.
	 */
	private final ArrayList<Device> recognizedDevices;
	/**
	 * Recipients of the current relay message, refilled by each send method; some sends store
	 * connection ids and others device names.
	 */
	private final ArrayList<String> destinations;
	private final Settings settings;
	private final ObjectMapper mapper;
	/**
	 * Stays null when the mandatory settings are missing; sendPing, start and waitTillRmacReady
	 * call it without checking.
	 */
	private RemoteMultiAppConnectConnector rmac;
	private final ShareShare app;
	private Thread worker;
	private Thread threadFileChannel;
	private final static String WORKER_NAME = "Data receive thread";
	private final static String WORKER_NAME_FILE_CHANNEL = "File data receive thread";
	private ServerRunnable server;
	private FileChannelServerRunnable fileChannelServerRunnable;
	private final Multicast multicast;
	/**
	 * Chunk buffer for zip relaying, so each FileContent message carries at most 100000 raw bytes
	 * before Base64.
	 */
	private final byte[] buf;
	private final static int SEND_BUFFER_SIZE = 100000;
	private final Base64EncoderDecoder base64EncoderDecoder;

	public DeviceNet(ShareShare app) throws Exception {

		recognizedDevices = new ArrayList<>();
		destinations = new ArrayList<>();
		this.app = app;
		this.settings = ShareShare.settings;
		this.mapper = new ObjectMapper();
		this.buf = new byte[SEND_BUFFER_SIZE];
		this.base64EncoderDecoder = new Base64EncoderDecoder();

		// Order matters: setListIps throws when no usable address exists, which aborts
		// construction before any listener or connector is started.
		setHostname();
		setListIps();
		startListeningOnPorts();

		if (settings.doMandatorySettingsExist()) {
			rmac = new RemoteMultiAppConnectConnector(settings.getFullWebsocketUrl(), this.app);
			rmac.connect();
		}

		// Created last because its callbacks use rmac and settings, which are set by now.
		multicast = new Multicast(settings.getMulticastGroupIp(), settings.getMulticastPort(), this, app);
	}

	public void addDevice(Device device) {
		recognizedDevices.add(device);

	}

	private void clearDestinations() {
		destinations.clear();
	}

	public String getDeviceNameFromConnectionId(String connId) {

		String deviceName = null;

		// Returns the name of the first match, or null when no device has that connection id.
		for (Device device : recognizedDevices) {

			if (device.macConnectionIdEquals(connId)) {
				deviceName = device.getName();
				break;
			}
		}
		return deviceName;
	}

	public boolean machineNameExistsInRecognizedDevices(String machineName) {
		boolean machineNameExists = false;

		for (Device device : recognizedDevices) {

			if (device.getName().equals(machineName)) {
				machineNameExists = true;
				break;
			}
		}
		return machineNameExists;
	}

	public Device getDeviceBy(String machineName) {
		Device returnedDevice = null;

		for (Device device : recognizedDevices) {

			if (device.getName().equals(machineName)) {
				returnedDevice = device;
				break;
			}
		}
		return returnedDevice;
	}

	public void removeDeviceByName(String machineName) {

		for (Device device : recognizedDevices) {

			if (device.getName().equals(machineName)) {
				// Removing during the for-each is tolerated only because break ends the loop
				// before the iterator is used again; continuing would throw
				// ConcurrentModificationException.
				recognizedDevices.remove(device);
				break;
			}
		}
	}

	public void removeDeviceByConnectionId(String connId) {

		for (Device device : recognizedDevices) {

			if (device.macConnectionIdEquals(connId)) {
				recognizedDevices.remove(device);
				break;
			}
		}
	}

	public ArrayList<String> getListKnownMachines() {

		ArrayList<String> listKnownMachines = new ArrayList<>();

		recognizedDevices.forEach((device) -> {
			listKnownMachines.add(device.getName());
		});

		return listKnownMachines;
	}

	public void sendPing(List<String> paramRecognizedMachines, Boolean reconnect) throws IOException {

		// rmac must be non-null here, and paramRecognizedMachines may be null, as
		// multicastDiscoveryFinished passes.
		Ping ping = new Ping(hostname, settings.getPort(), listOfIps, this.rmac.getConnectionId(),
				paramRecognizedMachines, reconnect);

		String json = mapper.writeValueAsString(ping);
		Log.d(TAG, "SENDING PING ...");
		Log.d(TAG, json);
		this.rmac.send(json);
	}

	private void sendIndirectly(String json) {
		Log.d(TAG, "Sending json indirectly ...");
		Log.d(TAG, json);
		this.rmac.send(json);
	}

	private void sendIndirectly(byte[] data) {
		Log.d(TAG, "Sending data indirectly ...");
		Log.d(TAG, new String(data));
		this.rmac.send(data);
	}

	public void sendToAllDevices(String pasteData, Boolean alwaysSendIndirectly) throws IOException {

		clearDestinations();

		// encode data tranfer in Base64
		String dataToTransferB64 = this.base64EncoderDecoder.encodeToBase64(pasteData.getBytes());

		// calculate the message size
		long totalTransferSizeLong = pasteData.length();

		// The directly delivered copy names every recognized connection id as recipient, or null
		// when no device is known.
		Message message = new Message(null, dataToTransferB64, Message.MSG_TYPE_CLIPBOARD, 0L, totalTransferSizeLong,
				getRecognizedDevicesMacConnectionIds());
		String json = this.mapper.writeValueAsString(message);
		Log.d(TAG, "SENDING JSON ...");
		Log.d(TAG, json);

		for (Device device : recognizedDevices) {

			// alwaysSendIndirectly routes every device through the relay, ignoring its type.
			if (alwaysSendIndirectly) {
				destinations.add(device.getMacConnectionId());
			} else if (device.isIndirectType()) {
				destinations.add(device.getMacConnectionId());
			} else {
				device.sendDirectly(json);
			}

		}

		// One relay message reaches every device in destinations, so the devices that got the
		// data directly don't get it twice.
		if (this.destinations.size() > 0) {
			// Progress is reported only for the relay path, as one whole transfer.
			this.app.transferSize(totalTransferSizeLong);
			sendIndirectly(this.mapper.writeValueAsString(new Message(null, dataToTransferB64, Message.MSG_TYPE_CLIPBOARD, 0L,
					totalTransferSizeLong, destinations)));
			this.app.finishedTransfer();
		}
	}

	public void sendZipFileToAllDevices(File zipFile, Boolean alwaysSendIndirectly) throws IOException {

		clearDestinations();

		for (Device device : recognizedDevices) {

			// Collects connection ids, as the clipboard send does.
			if (alwaysSendIndirectly) {
				destinations.add(device.getMacConnectionId());
			} else if (device.isIndirectType()) {
				destinations.add(device.getMacConnectionId());
			} else {
				device.sendZipFileDirectly(zipFile);
			}

		}

		if (this.destinations.size() > 0) {

			// The relay sequence is Start, then one FileContent per chunk, then Stop, all
			// addressed to the same destinations.
			sendStart(zipFile);

			// update app
			this.app.transferSize(zipFile.length());

			Log.d(TAG, "Sending the zip file " + zipFile);

			// send zipfile
			FileInputStream fis = new FileInputStream(zipFile);
			BufferedInputStream bis = new BufferedInputStream(fis);

			int bytesRead;

			try {
				// A 250000-byte file is read as 100000, 100000 and 50000 bytes, giving three
				// FileContent messages; only the first bytesRead bytes of buf are used, since the
				// tail holds stale data.
				while ((bytesRead = bis.read(this.buf)) != -1) {
					sendFileContent(bytesRead, buf, zipFile);
				}
			} finally {
				// Closing the buffered stream also closes fis. If reading throws, finishedTransfer
				// and Stop are not sent.
				bis.close();
			}

			// update app
			this.app.finishedTransfer();

			sendStop(zipFile);

		}

	}

	private void sendFileContent(int bytesRead, byte[] buf, File file) throws JsonProcessingException {

		// Encodes only the first bytesRead bytes of buf.
		String encoded = this.base64EncoderDecoder.encodeToBase64(buf, bytesRead);

		FileContent fileContent = new FileContent(file.getName(), encoded, destinations);
		String json = this.mapper.writeValueAsString(fileContent);

		sendIndirectly(json);

		// update the app transfer
		this.app.transferred(bytesRead);

	}

	public void sendFilesToAllDevices(String data, Boolean alwaysSendIndirectly) throws IOException {

		clearDestinations();

		for (Device device : recognizedDevices) {

			if (alwaysSendIndirectly) {
				// Collects device names, unlike the connection ids used by the clipboard and zip
				// sends; the list only decides whether the relay send happens, because data goes
				// out unchanged.
				destinations.add(device.getName());
			} else if (device.isIndirectType()) {
				destinations.add(device.getName());
			} else {
				device.sendFilesDirectly(data);
			}

		}

		if (this.destinations.size() > 0) {
			sendIndirectly(data);
		}

	}

	public void sendFilesToAllDevices(byte[] data, Boolean alwaysSendIndirectly) throws IOException {

		clearDestinations();

		for (Device device : recognizedDevices) {

			// Same routing as the String overload, but each direct device writes the bytes at once
			// through its file channel instead of queuing them.
			if (alwaysSendIndirectly) {
				destinations.add(device.getName());
			} else if (device.isIndirectType()) {
				destinations.add(device.getName());
			} else {
				device.sendFilesDirectly(data);
			}

		}

		if (this.destinations.size() > 0) {
			sendIndirectly(data);
		}

	}

	public void sendToSelectedDevices(ArrayList<Device> selectedDevices, String json) throws IOException {

		clearDestinations();

		for (Device device : selectedDevices) {

			// No alwaysSendIndirectly flag here: a device's own type alone picks the route. As
			// with the file sends, destinations only decides whether json is relayed unchanged.
			if (device.isIndirectType()) {
				destinations.add(device.getName());
			} else {
				device.sendDirectly(json);
			}

		}

		if (this.destinations.size() > 0) {
			sendIndirectly(json);
		}

	}

	private void sendStart(File file) throws JsonProcessingException {

		// The file length is passed twice, once for each of two size fields of Start.
		Start start = new Start(file.getName(), file.length(), file.length(), destinations);

		String json = this.mapper.writeValueAsString(start);

		sendIndirectly(json);

	}

	private void sendStop(File file) throws JsonProcessingException {
		Stop stop = new Stop(file.getName(), destinations);
		String json = this.mapper.writeValueAsString(stop);

		sendIndirectly(json);

	}

	private void setHostname() throws UnknownHostException {
		// Overwritten at once; if getLocalHost throws, the exception leaves the constructor with
		// hostname still "Unknown".
		hostname = "Unknown";

		InetAddress addr = InetAddress.getLocalHost();

		// Get hostname
		hostname = addr.getHostName();
		Log.d(TAG, hostname);

	}

	public void sendMulticastPing() {
		multicast.sendPing(3, 1L);
	}

	public void setListIps() throws Exception {

		Log.d(TAG, "Setting the list of device IPs with internet connectivity ...");

		listOfIps = new ArrayList<>();

		NetworkInterface ni;
		Enumeration<NetworkInterface> niEnum = NetworkInterface.getNetworkInterfaces();

		while (niEnum.hasMoreElements()) {
			ni = niEnum.nextElement();

			// Keeps only interfaces that are up and neither loopback, point-to-point nor virtual;
			// both IPv4 and IPv6 addresses of those are added.
			if (!ni.isLoopback() && !ni.isPointToPoint() && !ni.isVirtual() && ni.isUp()) {

				for (Enumeration<InetAddress> addresses = ni.getInetAddresses(); addresses.hasMoreElements();) {
					InetAddress addr = addresses.nextElement();
					String host = null;

					// Removes the IPv6 zone suffix, the same way Device does, so both sides
					// compare bare addresses.
					if (addr.getHostAddress().contains("%")) {
						host = addr.getHostAddress().substring(0, addr.getHostAddress().indexOf("%"));
					} else {
						host = addr.getHostAddress();
					}

					listOfIps.add(host);
					Log.d(TAG, "Added host " + host + " to the list of IPs");

				}

			}

		}

		if (listOfIps.isEmpty()) {
			throw new Exception("No wifi or internet connectivity");
		}

	}

	public void stop() throws IOException {
		// rmac exists only when the mandatory settings were present at construction.
		if (rmac != null) {
			rmac.stop();
		}
		stopServer();
	}

	public void start() throws IOException, URISyntaxException, InterruptedException {
		rmac.connect();

	}

	public void waitTillRmacReady() {

		// busy-wait until the websocket is open or has failed
		while (true) {

			// Spins without sleeping, holding a CPU until the websocket opens or reports an error,
			// and never returns if neither happens.
			if (rmac.isWebsocketOpen()) {
				break;
			} else if (rmac.hasErrorOccured()) {
				break;
			}

		}

	}

	public ArrayList<String> getRecognizedDevicesMacConnectionIds() {

		if (recognizedDevices.isEmpty()) {
			// Returns null rather than an empty list when no device is known; that null goes
			// straight into the clipboard Message.
			return null;
		}

		ArrayList<String> arr = new ArrayList<>();
		recognizedDevices.forEach((device) -> {
			arr.add(device.getMacConnectionId());
		});

		return arr;

	}

	/**
	 * An IOException here is only logged and shown, so DeviceNet still comes up without these
	 * listeners.
	 */
	private void startListeningOnPorts() {

		try {

			// DATA RECIEVE
			server = new ServerRunnable(this.app);

			// start thread for listening to incoming data
			worker = new Thread(server);
			worker.setName(WORKER_NAME);
			worker.start();

			// FILE CHANNEL
			fileChannelServerRunnable = new FileChannelServerRunnable(this.settings, this.app);

			// start thread for listening to incoming FILE data
			threadFileChannel = new Thread(fileChannelServerRunnable);
			threadFileChannel.setName(WORKER_NAME_FILE_CHANNEL);
			threadFileChannel.start();

		} catch (IOException ex) {
			Logger.getLogger(DeviceNet.class.getName()).log(Level.SEVERE, null, ex);
			// The failure is shown to the user; whichever listener did not start stays null, which
			// stopServer checks for.
			this.app.displayError(ex.getMessage());
		}

	}

	private void stopServer() {

		try {

			if (server != null) {
				// Both stops sit in one try, so if the first throws, the file-channel server is
				// not stopped.
				server.stop();
			}

			if (fileChannelServerRunnable != null) {
				fileChannelServerRunnable.stop();
			}

		} catch (Exception ex) {
			Logger.getLogger(DeviceNet.class.getName()).log(Level.SEVERE, null, ex);
		}
	}

	@Override
	public void received(byte[] data, String remoteAddress) throws Exception {

		// Data with no sender address, or empty data, is dropped before reaching the app.
		if (remoteAddress == null) {
			return;
		}

		if (data == null || data.length == 0) {
			return;
		}

		if (app != null) {

			// Incoming bytes are always decoded as UTF-8, whatever charset the sender used.
			String json = new String(data, StandardCharsets.UTF_8);
			app.messageReceived(json, remoteAddress);

		}
	}

	@Override
	public void multicastDiscoveryFinished() {
		Log.d(TAG, "Multicast discovery finished");

		if (settings.doMandatorySettingsExist()) {
			// Blocks the discovery callback's thread until the relay is ready, then sends a ping
			// with no machine list and reconnect set to false.
			waitTillRmacReady();
			try {
				sendPing(null, false);
			} catch (IOException e) {
				Log.d(TAG, e.getMessage());
			}
		}

	}

	@Override
	public void unableCreateMulticastGroup(String msg) {
		Log.d(TAG, msg);

	}

}
