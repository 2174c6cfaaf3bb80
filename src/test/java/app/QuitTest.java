package app;

import static app.TestApp.onFx;
import static app.TestApp.waitFor;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import relay.RelayStandIn;

/** Job 10: closing the window stops the networking and leaves no thread that keeps the process alive. */
class QuitTest {

    private static Set<Thread> threadsThatKeepTheProcessAlive() {
        return Thread.getAllStackTraces().keySet().stream().filter(thread -> !thread.isDaemon())
                .collect(Collectors.toSet());
    }

    private static void quitEndsTheProgramsThreads(List<String> config) throws Exception {
        TestApp.startPlatform();
        Set<Thread> before = threadsThatKeepTheProcessAlive();
        ShareShare app = TestApp.start(config);
        // a peer on this machine, so that the sockets between peers are open too
        app.deviceNet.received(LanPeer.multicastPing("peer", ShareShare.settings.getPort()), "127.0.0.1");
        waitFor("the peer's sockets", () -> TestApp.devices().contains("peer | direct"));

        onFx(() -> {
            app.stop();
            return null;
        });

        waitFor("the program's threads to end", () -> before.containsAll(threadsThatKeepTheProcessAlive()));
    }

    @Test
    void withoutRelaySettings() throws Exception {
        quitEndsTheProgramsThreads(TestApp.config(TestApp.freePortPair()));
    }

    @Test
    void withRelaySettings() throws Exception {
        int relayPort = TestApp.freePortPair();
        RelayStandIn relay = new RelayStandIn(new InetSocketAddress("127.0.0.1", relayPort));
        relay.start();
        waitFor("the relay", () -> {
            try (Socket probe = new Socket("127.0.0.1", relayPort)) {
                return true;
            } catch (Exception e) {
                return false;
            }
        });

        quitEndsTheProgramsThreads(TestApp.config(TestApp.freePortPair(), "appGroupName: \"team\"",
                "key: \"k\"", "digest: \"d\"", "websocketUrl: \"ws://127.0.0.1:" + relayPort + "\""));
        relay.stop();
    }
}
