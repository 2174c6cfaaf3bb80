/*
 * Sends queued byte arrays and zip files to one remote host over TCP from a single daemon sender
 * thread. The caller supplies both queues and send adds to them; connect starts the thread, which
 * opens the first socket, reports the outcome through RemoteSocketConnectionInterface and then
 * polls both queues while the running flag stays set. Each item travels on its own connection: it
 * is written, the stream is closed, and a fresh socket is opened for the next item. Any exception
 * on the sender thread ends it, records a failure message and reports false through the same
 * interface.
 */
package connector;

import app.ShareShare;
import app.TransferStatusInterface;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.concurrent.ConcurrentLinkedDeque;

import logger.Log;

/**
 * Use this class to connect via Socket to the remote computer.
 * <p>
 * Use the send function to send data to the remote computer.
 */
public class RemoteSocketConnector {

    private static final String TAG = "RemoteSocketConnector";

    private static final String MSG_NOT_ABLE_CONNECT_REMOTE_DEVICE = "Could not connect to the remote device";
    private static final String MSG_ABLE_CONNECT_REMOTE_DEVICE = "Connected to the remote device";

    /**
     * Chunk size for reading zip files: at most 1,000,000 bytes are read and written per pass of
     * the copy loop.
     */
    private static final int SEND_BUFFER_SIZE = 1000000;
    /**
     * volatile because stopRemoteSocketConnector clears it from another thread while the sender
     * loop reads it on each pass.
     */
    private volatile boolean isThreadSenderRunning;
    private Socket socket;
    private OutputStream outputStream;
    private String toastMsg;
    private String host;
    private Integer port;
    private RemoteSocketConnectionInterface remoteSocketConnectionInterface;
    private ConcurrentLinkedDeque<byte[]> queue;
    private ConcurrentLinkedDeque<File> queueZipFilenames;
    private InetAddress serverAddr;
    private Thread threadSender;
    private byte[] buf;
    private TransferStatusInterface transferStatusInterface;

    /**
     * @param ipAddress                     - IP Address of the remote computer.
     * @param port                          - Port to connect to.
     * @param remoteSocketConnectionInterface - The object to notify after the socket was created.
     */
    public RemoteSocketConnector(String ipAddress, Integer port,
                                 RemoteSocketConnectionInterface remoteSocketConnectionInterface,
                                 ConcurrentLinkedDeque<byte[]> queue,
                                 ConcurrentLinkedDeque<File> queueZipFilenames,
                                 TransferStatusInterface transferStatusInterface) {
        this.host = ipAddress;
        this.port = port;
        this.remoteSocketConnectionInterface = remoteSocketConnectionInterface;
        this.buf = new byte[SEND_BUFFER_SIZE];
        this.queue = queue;
        this.queueZipFilenames = queueZipFilenames;
        this.transferStatusInterface = transferStatusInterface;
        try {
            // A failed lookup is only logged and leaves serverAddr null.
            serverAddr = InetAddress.getByName(ipAddress);
        } catch (UnknownHostException e) {
            Log.d(TAG, e.getMessage());
        }
    }

    public String getToastMsg() {
        return toastMsg;
    }

    public void removeToastMsg() {
        this.toastMsg = null;
    }

    /**
     * True only once a socket exists that has connected and has not been closed since.
     */
    public boolean isConnected() throws InterruptedException {
        if (socket == null) {
            return false;
        } else {

            if (socket.isConnected() && !socket.isClosed()) {
                return true;
            } else {
                return false;
            }
        }
    }

    public void connect() throws Exception {

        threadSender = new Thread(new Runnable() {
            @Override
            public void run() {

                try {

                    isThreadSenderRunning = true;

                    socket = new Socket(serverAddr, port);
                    socket.setKeepAlive(true);
                    socket.setTcpNoDelay(true);
                    socket.setSoTimeout(0);
                    outputStream = socket.getOutputStream();

                    if (remoteSocketConnectionInterface != null) {
                        // isConnected is true here because the Socket constructor just returned; a
                        // failed connect skips this call and reports false from the catch block
                        // instead.
                        remoteSocketConnectionInterface.notifyAfterSocketCreation(isConnected(), host);
                    }

                    if (socket != null) {
                        toastMsg = MSG_ABLE_CONNECT_REMOTE_DEVICE + " " + host;
                        Log.d(TAG, toastMsg);
                    }

                    // Each pass takes at most one byte array and then at most one zip file, so the
                    // two queues interleave when both hold items.
                    while (isThreadSenderRunning) {

                        if (queue != null) {
                            byte[] message = queue.poll();
                            if (message != null) {
                                Log.d(TAG, "Sending to computer data " + message);
                                outputStream.write(message);
                                outputStream.flush();
                                // Closing the stream ends this transfer; a new socket is opened for the next one.
                                outputStream.close();
                                socket = new Socket(serverAddr, port);
                                socket.setKeepAlive(true);
                                socket.setTcpNoDelay(true);
                                outputStream = socket.getOutputStream();
                            }
                        }

                        if (queueZipFilenames != null) {
                            File zipFile = queueZipFilenames.poll();
                            if (zipFile != null) {
                                Log.d(TAG, "Sending the zip file " + zipFile.getName());

                                if (transferStatusInterface != null) {
                                    // The full file length is reported before any bytes so
                                    // progress can be measured against it; a 2,500,000-byte file
                                    // then reports counts summing to 2,500,000 over at least three
                                    // reads.
                                    transferStatusInterface.transferSize(zipFile.length());
                                }
                                FileInputStream fis = new FileInputStream(zipFile);
                                BufferedInputStream bis = new BufferedInputStream(fis);
                                int bytesAmount;
                                try {
                                    while ((bytesAmount = bis.read(buf)) != -1) {
                                        outputStream.write(buf, 0, bytesAmount);
                                        outputStream.flush();
                                        if (transferStatusInterface != null) {
                                            transferStatusInterface.transferred(bytesAmount);
                                        }
                                    }
                                } finally {
                                    // Closing the buffered stream also closes the FileInputStream
                                    // beneath it, even when a read or write fails.
                                    bis.close();
                                }
                                // Closing the socket's output stream closes the socket, which
                                // gives the remote side end of stream for this file.
                                outputStream.close();
                                if (transferStatusInterface != null) {
                                    transferStatusInterface.finishedTransfer();
                                }

                                // Reconnect for the next transfer.
                                socket = new Socket(serverAddr, port);
                                socket.setKeepAlive(true);
                                socket.setTcpNoDelay(true);
                                outputStream = socket.getOutputStream();

                            }
                        }

                    }

                    // stop may have closed the socket before the one made after the last transfer
                    socket.close();

                } catch (Exception e) {
                    // Any failure, whether on the first connect, a write or a reconnect, lands
                    // here and ends the thread, because run returns afterwards.
                    isThreadSenderRunning = false;
                    toastMsg = MSG_NOT_ABLE_CONNECT_REMOTE_DEVICE;
                    ShareShare.mainApplication.displayError(e.getMessage());
                    Log.d(TAG, MSG_NOT_ABLE_CONNECT_REMOTE_DEVICE);
                    Log.d(TAG, e.getMessage());

                    if (threadSender != null) {
                        // Interrupts the sender thread itself, which is the thread running this
                        // block.
                        threadSender.interrupt();
                    }

                    // The device drops this address and tries its next one, or turns INDIRECT.
                    if (remoteSocketConnectionInterface != null) {
                        remoteSocketConnectionInterface.notifyAfterSocketCreation(false, host);
                    }

                    if (Log.IS_DEBUG_MODE) {
                        e.printStackTrace();
                    }

                }

            }
        });

        threadSender.setPriority(Thread.MAX_PRIORITY);
        // As a daemon the sender does not keep the JVM running on exit.
        threadSender.setDaemon(true);
        threadSender.start();

    }

    public void send(File zipFile) throws IOException {
        // connect must have been called first, since threadSender is read for logging; the file is
        // only queued and is sent later by the sender thread.
        queueZipFilenames.add(zipFile);
        Log.d(TAG, "Is Alive =  " + threadSender.isAlive());
        Log.d(TAG, "Is Interrupted =  " + threadSender.isInterrupted());
    }

    public void send(byte[] data) throws IOException {
        // Queued data goes out as one connection per array, in queue order.
        queue.add(data);
        Log.d(TAG, "Is Alive =  " + threadSender.isAlive());
        Log.d(TAG, "Is Interrupted =  " + threadSender.isInterrupted());
    }

    public void stopRemoteSocketConnector() throws IOException {
        Log.d(TAG, "stopRemoteSocketConnector invoked");
        // Cleared before closing so the loop stops after its current pass; if a write is in
        // progress, closing the socket makes it fail and the catch path runs.
        isThreadSenderRunning = false;
        if (outputStream != null) {
            outputStream.close();
        }
        if (socket != null) {
            socket.close();
        }
    }

}
