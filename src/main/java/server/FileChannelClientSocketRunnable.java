/*
 * Receives a zip file over one inbound TCP connection and writes it to disk through a FileSaver.
 * Bytes are read in chunks until the end of the stream. The first chunk triggers receiveStart,
 * deletes any old zip at MainSceneController.ZIP_FILENAME and creates a new file; every chunk is
 * then appended and reported to the TransferStatusInterface. When the stream ends or fails, the
 * finally block closes the file and calls app.zipSaved if a file was created, removes this
 * runnable's thread from the list shared with the accepting server, and closes the socket.
 */
package server;

import app.MainSceneController;
import app.ShareShare;
import app.TransferStatusInterface;

import data.FileSaver;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import json.Message;

import logger.Log;

public class FileChannelClientSocketRunnable implements Runnable {

    private final static String TAG = "FileChannelClientSocketRunnable";
    private final Socket clientSocket;
    boolean isRunning;
    /**
     * Starts at 0, so the outer loop is entered; -1 marks the end of the stream.
     */
    private int actualReadBytes;
    private TransferStatusInterface transferStatusInterface;
    private ShareShare app;
    private DataInputStream in;
    private byte[] buf;
    private ArrayList<Thread> arrayClientSocketThreads;
    private Thread runningInThisThread;
    private FileSaver fileSaver;

    public FileChannelClientSocketRunnable(Socket clientSocket, TransferStatusInterface transferStatusInterface,
            ShareShare app, ArrayList<Thread> arrayClientSocketThreads) throws FileNotFoundException, IOException {
        this.clientSocket = clientSocket;
        isRunning = true;
        this.transferStatusInterface = transferStatusInterface;
        this.app = app;
        this.arrayClientSocketThreads = arrayClientSocketThreads;
        // Sets the chunk size only; the file is written chunk by chunk, so its total size is not
        // bounded by this buffer.
        buf = new byte[Message.MAX_MSG_SIZE * 10];
        fileSaver = new FileSaver(null);
        actualReadBytes = 0;
        Log.d(TAG, Charset.defaultCharset().toString());
    }

    @Override
    public void run() {
        try {
            in = new DataInputStream(new BufferedInputStream(clientSocket.getInputStream()));
            while ((isRunning) && (actualReadBytes != -1)) {
                try {
                    while ((actualReadBytes = in.read(buf)) != -1) {
                        // isFileCreated tells the first chunk apart from later ones. Only the
                        // first removes the old zip and opens a new file, so later chunks append
                        // to that same file.
                        if (!fileSaver.isFileCreated()) {
                            if (transferStatusInterface != null) {
                                transferStatusInterface.receiveStart();
                            }
                            MainSceneController.delZipFileIfExists();
                            fileSaver.createFile(MainSceneController.ZIP_FILENAME);
                        }
                        fileSaver.appendDataToFile(buf, 0, actualReadBytes);
                        if (transferStatusInterface != null) {
                            // Reports each chunk's byte count. For example, reads of 4096, 4096
                            // and 100 bytes give three calls that add up to 8292.
                            transferStatusInterface.received(actualReadBytes, true);
                        }
                    }
                } catch (IOException ex) {
                    Log.d(TAG, ex.getMessage());
                    Log.d(TAG, ex.getLocalizedMessage());
                    if (Log.IS_DEBUG_MODE) {
                        ex.printStackTrace();
                    }
                    transferStatusInterface.failed(ex);
                    // a failed connection doesn't recover; it is closed below
                    isRunning = false;
                }
            }
        } catch (IOException ex) {
            Logger.getLogger(FileChannelClientSocketRunnable.class.getName()).log(Level.SEVERE, null, ex);
            transferStatusInterface.failed(ex);
        } finally {
            try {
                // A connection that closes without data (a peer leaving) has no zip to save.
                if (fileSaver.isFileCreated()) {
                    fileSaver.closeFile();
                    app.zipSaved();
                }
                // The accepting thread adds to this list, so the removal holds the same lock on
                // it.
                synchronized (arrayClientSocketThreads) {
                    arrayClientSocketThreads.remove(runningInThisThread);
                }
                // Closing the socket ends the connection for the peer as well.
                stop();
            } catch (IOException e) {
                Log.d(TAG, e.getMessage());
            }
            Log.d(TAG, "FileChannelClientSocketRunnable stopped");
        }
    }

    /**
     * Closing the socket from another thread makes a blocked read throw, which ends run through
     * its catch block.
     */
    public void stop() throws IOException {
        isRunning = false;
        if (clientSocket != null) {
            clientSocket.close();
        }
    }

    /**
     * Must be set before the thread starts, so that the removal at the end of run finds this
     * thread.
     */
    public void setRunningInThisThread(Thread runningInThisThread) {
        this.runningInThisThread = runningInThisThread;
    }
}
