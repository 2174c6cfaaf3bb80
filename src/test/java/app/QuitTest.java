/*
 * Checks that stopping the program ends every non-daemon thread it started, in three setups:
 * plain, with its port already taken, and with a relay configured. Each run records the non-daemon
 * threads alive before start, starts the program and makes it list a peer that is itself on
 * loopback, so the sockets between peers are open. It then calls stop on the FX thread and waits
 * until no non-daemon thread outside the recorded set is left.
 */
package app;

import static app.TestApp.onFx;
import static app.TestApp.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.ServerSocket;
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
        // Started before the snapshot, so threads JavaFX starts are in the before set rather than
        // counted as the program's.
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

        // containsAll lets threads from before end meanwhile; only threads that were not there
        // before must be gone.
        waitFor("the program's threads to end", () -> before.containsAll(threadsThatKeepTheProcessAlive()));
    }

    @Test
    void withoutRelaySettings() throws Exception {
        quitEndsTheProgramsThreads(TestApp.config(TestApp.freePortPair()));
    }

    @Test
    void withThePortTaken() throws Exception {
        int port = TestApp.freePortPair();
        // The port stays taken for the whole run, and the status read afterwards must report it.
        try (ServerSocket taken = new ServerSocket(port)) {
            quitEndsTheProgramsThreads(TestApp.config(port));
        }
        assertEquals("Address already in use", TestApp.status());
    }

    @Test
    void withRelaySettings() throws Exception {
        RelayStandIn relay = TestApp.startRelay();

        quitEndsTheProgramsThreads(TestApp.config(TestApp.freePortPair(), TestApp.relaySettings(relay.getPort())));
        relay.stop();
    }
}
