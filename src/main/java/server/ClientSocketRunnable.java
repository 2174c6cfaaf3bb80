/*
 * Receives one text message per inbound TCP connection and hands it to a MessageReceivedInterface
 * listener. run reads the socket's characters until the end of the stream, passes all the
 * collected text on as one message, and then leaves its loop. On exit it removes its own thread
 * from the list it shares with the accepting server, then closes the reader and the socket.
 * setRunningInThisThread has to be called before the thread starts, so that the final removal
 * finds the right entry.
 */
package server;

import app.MessageReceivedInterface;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import json.Message;

import logger.Log;

public class ClientSocketRunnable implements Runnable {

    private final static String TAG = "ClientSocketRunnable";
    private final Socket clientSocket;
    private BufferedReader in;
    boolean isRunning;
    /**
     * Holds one chunk of a read, ten times Message.MAX_MSG_SIZE long. A longer message still
     * arrives whole, because the chunks are appended to stringBuffer.
     */
    private final char[] cbuf;
    /**
     * Starts at 0, so the outer loop is entered; it becomes -1 at the end of the stream, which
     * ends that loop.
     */
    private int actualReadChars;
    private MessageReceivedInterface messageReceivedInterface;
    private ArrayList<Thread> arrayClientSocketThreads;
    private StringBuffer stringBuffer;
    private Thread runningInThisThread;

    public ClientSocketRunnable(Socket clientSocket, MessageReceivedInterface messageReceivedInterface,
            ArrayList<Thread> arrayClientSocketThreads) {
        this.clientSocket = clientSocket;
        isRunning = true;
        cbuf = new char[Message.MAX_MSG_SIZE * 10];
        this.messageReceivedInterface = messageReceivedInterface;
        this.arrayClientSocketThreads = arrayClientSocketThreads;
        stringBuffer = new StringBuffer();
    }

    @Override
    public void run() {
        Log.d(TAG, "Starting ClientSocketRunnable");
        try {
            in = new BufferedReader(new InputStreamReader(clientSocket.getInputStream()));
            // A peer sends one message a connection and then closes it, so the loop ends at the
            // end of the stream.
            while (isRunning && actualReadChars != -1) {
                try {
                    // read blocks until data or the end of the stream arrives
                    actualReadChars = in.read(cbuf);
                    // read returns -1 only at the end of the stream, so this collects every chunk
                    // the peer sent before closing.
                    while (actualReadChars > 0) {
                        stringBuffer.append(cbuf, 0, actualReadChars);
                        actualReadChars = in.read(cbuf);
                    }
                    // A connection that sent nothing, or a runnable with no listener, delivers
                    // nothing.
                    if (stringBuffer.length() > 0 && messageReceivedInterface != null) {
                        Log.d(TAG, stringBuffer.toString());
                        messageReceivedInterface.messageReceived(
                                stringBuffer.toString(), null);
                        // Clearing the buffer keeps a later pass from sending the same text again.
                        stringBuffer.delete(0, stringBuffer.length());
                    }
                } catch (Exception ex) {
                    Log.d(TAG, ex.getMessage());
                    Log.d(TAG, ex.getLocalizedMessage());
                    if (Log.IS_DEBUG_MODE) {
                        ex.printStackTrace();
                    }
                    // a failed connection doesn't recover; it is closed below
                    isRunning = false;
                }

            }
        } catch (Exception ex) {
            Log.d(TAG, ex.getMessage());
        } finally {
            try {
                // The accepting thread adds to this list, so both sides lock on the list itself.
                synchronized (arrayClientSocketThreads) {
                    arrayClientSocketThreads.remove(runningInThisThread);
                }
                stop();
            } catch (Exception e) {
                Log.d(TAG, e.getMessage());
            }
            Log.d(TAG, "ClientSocketRunnable stopped");
        }
    }

    /**
     * Closing the socket from another thread makes a blocked read throw, which ends run through
     * its catch block.
     */
    public void stop() {
        isRunning = false;
        try {
            in.close();
            if (clientSocket != null) {
                clientSocket.close();
            }
        } catch (IOException ex) {
            Logger.getLogger(ClientSocketRunnable.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    public void setRunningInThisThread(Thread runningInThisThread) {
        this.runningInThisThread = runningInThisThread;
    }
}
