/*
 * Accepts connections on the file-transfer port and runs each one on its own
 * FileChannelClientSocketRunnable thread. The port is the settings port plus one, which places it
 * beside the message port; the constructor binds it and throws if that fails. Each accepted socket
 * gets a named daemon thread, registered in a list shared with its runnable, which removes itself
 * when done. stop closes the listening socket, which makes accept throw and lets the loop see the
 * cleared flag.
 */
package server;

import app.ShareShare;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;

import logger.Log;

import settings.Settings;

public class FileChannelServerRunnable implements Runnable {
    private static final String TAG = "FileChannelServerRunnable";
    private ServerSocket serverSocket;
    private Socket clientSocket;
    private String inputLine;
    private boolean isRunning;
    private Integer threadCount;
    private ArrayList<Thread> arrayClientSocketThreads;
    private FileChannelClientSocketRunnable fileChannelClientSocketRunnable;
    private ShareShare app;

    public FileChannelServerRunnable(Settings settings, ShareShare app) throws IOException {
        this.app = app;
        arrayClientSocketThreads = new ArrayList<>();
        threadCount = 0;
        fileChannelClientSocketRunnable = null;
        Log.d(TAG, "Starting FileChannelServerRunnable");
        // For example, a message port of 5000 gives a file port of 5001.
        int fileChannelPort = settings.getPort().intValue() + 1;
        serverSocket = new ServerSocket(fileChannelPort);
        isRunning = true;
        Log.d(TAG, "FileChannelServerRunnable started on port " + fileChannelPort);
    }

    @Override
    public void run() {
        while (isRunning) {
            try {
                clientSocket = serverSocket.accept();
                clientSocket.setKeepAlive(true);
                clientSocket.setTcpNoDelay(true);
                Log.d(TAG, "Accepted socket connection");
                Log.d(TAG, "Thread count " + arrayClientSocketThreads.size());
                // The app is passed twice: once as the transfer status listener and once as the
                // object told when a zip is saved.
                fileChannelClientSocketRunnable = new FileChannelClientSocketRunnable(clientSocket, app, app,
                        arrayClientSocketThreads);
                Thread thread = new Thread(fileChannelClientSocketRunnable);
                // Post-increment, so the first thread is numbered 0 and the next 1.
                thread.setName("FileChannelClientSocketRunnable Thread " + threadCount++);
                // Set before start, so that the runnable can remove this exact thread from the
                // list when it ends.
                fileChannelClientSocketRunnable.setRunningInThisThread(thread);
                synchronized (arrayClientSocketThreads) {
                    arrayClientSocketThreads.add(thread);
                }
                // Daemon threads don't keep the JVM alive if the application exits during a
                // transfer.
                thread.setDaemon(true);
                thread.start();
            } catch (IOException ex) {
                // An accept failure, including the one caused by stop, is logged, and the loop
                // then checks isRunning again.
                Log.d(TAG, ex.getMessage());
            }
        }
        Log.d(TAG, "Server stopped");
    }

    public void stop() {
        isRunning = false;
        try {
            serverSocket.close();
        } catch (IOException e) {
        }
    }
}
