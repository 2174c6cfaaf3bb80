package app;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import multicast.MulticastPing;

/**
 * Another machine on the LAN, played by the test on loopback: it listens on a port and on the
 * port after it, as the program does, and keeps what each connection brings.
 */
final class LanPeer implements AutoCloseable {

    final int port;
    private final ServerSocket dataServer;
    private final ServerSocket fileServer;
    private final BlockingQueue<byte[]> messages = new LinkedBlockingQueue<>();
    private final BlockingQueue<byte[]> zips = new LinkedBlockingQueue<>();
    /** connections the program made to either port */
    final AtomicInteger connections = new AtomicInteger();

    LanPeer() throws IOException {
        port = TestApp.freePortPair();
        InetAddress loopback = InetAddress.getLoopbackAddress();
        dataServer = new ServerSocket(port, 50, loopback);
        fileServer = new ServerSocket(port + 1, 50, loopback);
        accept(dataServer, messages);
        accept(fileServer, zips);
    }

    /** what MulticastListener hands on when the machine called name pings the group */
    static byte[] multicastPing(String name, int port) throws IOException {
        MulticastPing ping = new MulticastPing(port);
        ping.setMachineName(name);
        return new ObjectMapper().writeValueAsBytes(ping);
    }

    /** pings the program as name and waits until it has opened both sockets to this peer */
    void discoveredBy(ShareShare app, String name) throws Exception {
        app.deviceNet.received(multicastPing(name, port), "127.0.0.1");
        TestApp.waitFor("the peer's two sockets", () -> connections.get() >= 2);
    }

    private void accept(ServerSocket server, BlockingQueue<byte[]> received) {
        Thread thread = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    connections.incrementAndGet();
                    Thread reader = new Thread(() -> {
                        try (InputStream in = socket.getInputStream()) {
                            byte[] bytes = in.readAllBytes();
                            if (bytes.length > 0) {
                                received.add(bytes);
                            }
                        } catch (IOException closed) {
                            // the program went away
                        }
                    });
                    reader.setDaemon(true);
                    reader.start();
                } catch (IOException closed) {
                    return;
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    byte[] nextMessage() throws InterruptedException {
        return messages.poll(20, TimeUnit.SECONDS);
    }

    byte[] nextZip() throws InterruptedException {
        return zips.poll(20, TimeUnit.SECONDS);
    }

    @Override
    public void close() throws IOException {
        dataServer.close();
        fileServer.close();
    }
}
