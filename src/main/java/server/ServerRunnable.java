/*
 * Listens on the configured message port and hands each accepted connection to a
 * ClientSocketRunnable on its own thread. The constructor binds the port; if that fails, it logs
 * and shows the error, and isRunning stays false, so run returns at once. Each accepted socket
 * gets a named daemon thread, registered in a list shared with its runnable, which removes itself
 * at the end. stop clears the flag and closes the listening socket, which makes a waiting accept
 * throw so the loop can end.
 */
package server;

import app.MessageReceivedInterface;
import app.ShareShare;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import logger.Log;

public class ServerRunnable implements Runnable {

    private static final String TAG = "ServerRunnable";
    private ServerSocket serverSocket;
    private Socket clientSocket;
    private String inputLine;
    private boolean isRunning;
    private Integer threadCount;
    private ArrayList<Thread> arrayClientSocketThreads;
    /**
     * Holds only the runnable of the most recently accepted connection.
     */
    private ClientSocketRunnable clientSocketRunnable;
    private MessageReceivedInterface messageReceivedInterface;

    public ServerRunnable(MessageReceivedInterface messageReceivedInterface) {
        try {
            this.messageReceivedInterface = messageReceivedInterface;
            arrayClientSocketThreads = new ArrayList<>();
            threadCount = 0;
            clientSocketRunnable = null;
            Log.d(TAG, "Starting server");
            serverSocket = new ServerSocket(ShareShare.settings.getPort());
            // A timeout of 0 means accept waits without limit for the next connection.
            serverSocket.setSoTimeout(0);
            isRunning = true;
            Log.d(TAG, "Server started on port " + ShareShare.settings.getPort());
        } catch (IOException ex) {
            Logger.getLogger(ServerRunnable.class.getName()).log(Level.SEVERE, null, ex);
            // Without its server this device gets no messages; the user is told so.
            messageReceivedInterface.displayError(ex.getMessage());
        }
    }

    @Override
    public void run() {
        while (isRunning) {
            try {
                clientSocket = serverSocket.accept();
                clientSocket.setKeepAlive(true);
                clientSocket.setTcpNoDelay(true);
                Log.d(TAG, "Accepted socket connection " + clientSocket.getInetAddress().getHostAddress());
                clientSocketRunnable = new ClientSocketRunnable(clientSocket, messageReceivedInterface,
                        arrayClientSocketThreads);
                Thread thread = new Thread(clientSocketRunnable);
                // Post-increment, so threads are numbered from 0.
                thread.setName("ClientSocketRunnable Thread " + threadCount++);
                // Set before start, so that the runnable can remove this exact thread from the
                // shared list when it finishes.
                clientSocketRunnable.setRunningInThisThread(thread);
                synchronized (arrayClientSocketThreads) {
                    arrayClientSocketThreads.add(thread);
                }
                // Daemon threads don't keep the JVM running after the application exits.
                thread.setDaemon(true);
                thread.start();                
            } catch (Exception ex) {
                // Any failure while accepting or starting a connection is logged and the loop goes
                // on. After stop, this is the path by which the loop reaches its isRunning check
                // and exits.
                Log.d(TAG, ex.getMessage());
            }
        }
        Log.d(TAG, "Server stopped");
    }

    public void stop() {
        isRunning = false;
        try {
            // there is no socket when the port couldn't be bound
            if (serverSocket != null) {
                serverSocket.close();
            }
        } catch (IOException e) {
        }
    }
}
