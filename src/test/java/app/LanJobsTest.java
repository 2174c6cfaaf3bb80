/*
 * Tests the program's direct LAN jobs (discovery, clipboard and file transfer) against a LanPeer
 * that listens on loopback. One started program and one peer are shared by every test in the
 * class. Discovery is driven by handing a multicast ping straight to deviceNet.received, after
 * which the program opens two sockets to the peer's port pair, and clipboard text and zips then
 * arrive in the peer's queues. Data for the program goes over fresh loopback connections to the
 * settings port (messages) and the next port (files). Results are read back from the device list,
 * the status label, the system clipboard, the download folder and live thread names; since the
 * tests set no order, a test that calls discoverPeer may find the peer already listed.
 */
package app;

import static app.TestApp.onFx;
import static app.TestApp.waitFor;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;

import data.DataSaver;

import device.Device;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import json.Message;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Jobs 3, 4 and 5: discovery, clipboard and files over direct sockets. The other machine on the
 * LAN is played by the test on loopback; its multicast ping enters where MulticastListener hands
 * it on.
 */
class LanJobsTest {

    /**
     * Started once in start and stopped once in stop, so state such as listed devices and the
     * status text carries over between tests.
     */
    private static ShareShare app;
    private static LanPeer peer;
    private final ObjectMapper mapper = new ObjectMapper();

    @BeforeAll
    static void start() throws Exception {
        // freePortPair returns a port whose next port is free too, because the program listens on
        // the settings port for messages and on port + 1 for zips, as the sendToProgram calls
        // below use.
        app = TestApp.start(TestApp.config(TestApp.freePortPair()));
        // The peer binds its own free pair, distinct from the program's, so both can listen on
        // loopback at once.
        peer = new LanPeer();
    }

    @AfterAll
    static void stop() throws Exception {
        TestApp.stop(app);
        // Closing the peer's server sockets makes their accept calls fail, which ends the peer's
        // accept threads.
        peer.close();
    }

    /**
     * Waits twice: discoveredBy waits for the two connections, then this waits for the row, and
     * the "direct" suffix marks a peer reached by socket, unlike the "indirect" rows further down.
     */
    private static void discoverPeer() throws Exception {
        peer.discoveredBy(app, "lanpeer");
        waitFor("the peer in the list", () -> TestApp.devices().contains("lanpeer | direct"));
    }

    /** sends bytes to the program as a peer does: one connection, closed when done */
    private static void sendToProgram(int port, byte[] bytes) throws Exception {
        // try-with-resources closes the socket after the write, so the program's reader sees end
        // of stream; the clipboard test relies on that when it waits for its reader thread to end.
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port);
                OutputStream out = socket.getOutputStream()) {
            out.write(bytes);
        }
    }

    private static void flushFx() throws Exception {
        // Platform.runLater runs tasks in order, so when this empty task has run, every UI update
        // queued before it has run too.
        onFx(() -> null);
    }

    /** waits until no live thread's name starts with prefix */
    private static void waitForThreadsToEnd(String prefix) throws Exception {
        // Polls through waitFor (every 50 ms, up to 20 s) over all live threads, and passes at
        // once if no such thread was ever started.
        waitFor(prefix + " threads to end", () -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(thread -> thread.getName().startsWith(prefix)));
    }

    @Test
    void discoveryListsThePeerOnceItsSocketsConnect() throws Exception {
        discoverPeer();

        // Exactly one row may start with "lanpeer ", so a discovery repeated by another test must
        // not add a second row.
        assertEquals(1, TestApp.devices().stream().filter(d -> d.startsWith("lanpeer ")).count());
    }

    @Test
    void aSecondPingSeriesStartedBeforeTheFirstEndsLetsBothEnd() throws Exception {
        // The second series starts before the first ends; "Timer-" is the default name
        // java.util.Timer gives its threads, so a series left running times the test out.
        app.deviceNet.sendMulticastPing();
        app.deviceNet.sendMulticastPing();

        waitForThreadsToEnd("Timer-");
    }

    @Test
    void pingsOfThisMachineAreIgnored() throws Exception {
        String thisMachine = InetAddress.getLocalHost().getHostName();
        app.deviceNet.received(LanPeer.multicastPing(thisMachine, peer.port), "127.0.0.1");
        // handled in order, so once the next ping has listed its machine the first one is done
        app.deviceNet.received(LanPeer.multicastPing("nextpeer", peer.port), "127.0.0.1");
        waitFor("the next peer", () -> TestApp.devices().contains("nextpeer | direct"));

        // Checks both the program's set of recognized devices and the shown list, since either
        // could keep the local machine.
        assertFalse(app.deviceNet.machineNameExistsInRecognizedDevices(thisMachine));
        assertFalse(TestApp.devices().stream().anyMatch(d -> d.startsWith(thisMachine + " |")));
    }

    @Test
    void clipboardTextGoesToThePeerAndComesBackIntoTheClipboard() throws Exception {
        discoverPeer();
        TestApp.shareClipboard("from the program");
        Message sent = mapper.readValue(peer.nextMessage(), Message.class);
        assertEquals("clipboard", sent.getType());
        // getUnencodedData gives the bytes behind the Base64 data field, compared here as UTF-8
        // text.
        assertEquals("from the program", new String(sent.getUnencodedData(), StandardCharsets.UTF_8));

        // The é makes the UTF-8 byte count differ from the character count: 15 characters become
        // 16 bytes, while the message below carries 15 as its length, so the check on the
        // clipboard fails if only 15 bytes are taken.
        String text = "from the peer \u00e9";
        // The last argument, a destination list in the relay tests, is null here because the
        // message goes straight over a socket.
        Message message = new Message(null, Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8)),
                "clipboard", 0L, (long) text.length(), null);
        sendToProgram(ShareShare.settings.getPort(), mapper.writeValueAsBytes(message));
        // The status must end in a time of two-digit hours, minutes and seconds.
        waitFor("the status bar", () -> TestApp.status().matches("Received clipboard data @ \\d\\d:\\d\\d:\\d\\d"));
        assertEquals(text, Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));
        // the peer closed its connection, so the program's reader of it ends
        waitForThreadsToEnd("ClientSocketRunnable Thread");
    }

    @Test
    void connectionsThatResetMidTransferAreGivenUp() throws Exception {
        int port = ShareShare.settings.getPort();
        // One reader for each channel: the message port and the file port after it.
        assertReaderEndsWhenItsConnectionResets(port, "ClientSocketRunnable Thread");
        assertReaderEndsWhenItsConnectionResets(port + 1, "FileChannelClientSocketRunnable Thread");
    }

    private static void assertReaderEndsWhenItsConnectionResets(int port, String reader) throws Exception {
        // Not in try-with-resources, because the socket has to be closed with linger 0 below.
        Socket socket = new Socket(InetAddress.getLoopbackAddress(), port);
        // An unterminated JSON fragment leaves the reader waiting mid-message when the connection
        // dies.
        socket.getOutputStream().write("{\"partial".getBytes(StandardCharsets.UTF_8));
        // Waiting for the reader to exist first keeps waitForThreadsToEnd from passing before the
        // thread has started.
        waitFor(reader, () -> Thread.getAllStackTraces().keySet().stream()
                .anyMatch(thread -> thread.getName().startsWith(reader)));
        // With linger 0 the close sends a reset, so the program's read fails with an exception
        // instead of meeting end of stream.
        socket.setSoLinger(true, 0); // closing now resets the connection
        socket.close();

        waitForThreadsToEnd(reader);
    }

    @Test
    void messagesOfNoKnownKindAreDroppedAndTheNextOneIsStillHandled() throws Exception {
        // Neither string is a known message; the ping that follows is only listed if handling goes
        // on past both.
        app.messageReceived("not json", null);
        app.messageReceived("{\"unknown\": 1}", null);
        app.deviceNet.received(LanPeer.multicastPing("afterjunk", peer.port), "127.0.0.1");

        waitFor("the peer after the junk", () -> TestApp.devices().contains("afterjunk | direct"));
    }

    @Test
    void filesGoToThePeerAndAZipFromThePeerIsUnpacked() throws Exception {
        discoverPeer();
        Path outgoing = Path.of("outgoing.zip");
        Files.write(outgoing, TestApp.zip("a.txt", "a"));
        // Read back as bytes so the zip the peer receives can be compared byte for byte.
        byte[] outgoingBytes = Files.readAllBytes(outgoing);

        app.deviceNet.sendZipFileToAllDevices(outgoing.toFile(), false);
        // nextZip returns everything one connection to the peer's file port brought, or null after
        // 20 s.
        assertArrayEquals(outgoingBytes, peer.nextZip());
        waitFor("Sent 100%", () -> "Sent 100%".equals(TestApp.status()));

        Path downloads = DataSaver.downloadPath;
        // kept.txt already exists with "old", so the incoming kept.txt must be stored as kept1.txt
        // and the old file left as it was.
        Files.writeString(downloads.resolve("kept.txt"), "old");
        sendToProgram(ShareShare.settings.getPort() + 1,
                TestApp.zip("kept.txt", "new", "second.txt", "second", "../outside.txt", "outside"));
        waitFor("Received files(s)", () -> "Received files(s)".equals(TestApp.status()));
        assertEquals("old", Files.readString(downloads.resolve("kept.txt")));
        assertEquals("new", Files.readString(downloads.resolve("kept1.txt")));
        assertEquals("second", Files.readString(downloads.resolve("second.txt")));
        // The entry "../outside.txt" would land in the parent of the download folder; the test
        // expects nothing written there.
        assertFalse(Files.exists(downloads.resolveSibling("outside.txt")));
        // The received zip is gone once its files are unpacked.
        assertFalse(Files.exists(Path.of(ShareShare.ZIP_PATH)));
    }

    @Test
    void aDeviceNameIsListedOnceAndOnlyTheSameNameIsReplaced() throws Exception {
        // With an empty address list and port 1 the direct attempt does not succeed, so both
        // devices are listed as "indirect".
        Device laptop = new Device("laptop", new ArrayList<>(), 1, "c1", app, app);
        Device lap = new Device("lap", new ArrayList<>(), 1, "c2", app, app);
        laptop.tryToConnectDirectly();
        lap.tryToConnectDirectly();

        app.addItemToListDevices(laptop);
        app.addItemToListDevices(lap);
        // laptop is added twice and "lap" is a prefix of "laptop": the counts show the second add
        // replaced only the row of the same name.
        app.addItemToListDevices(laptop);
        // addItemToListDevices updates the list on the FX thread, so the queue is drained before
        // reading it.
        flushFx();

        List<String> devices = TestApp.devices();
        assertEquals(1, devices.stream().filter("laptop | indirect"::equals).count());
        assertEquals(1, devices.stream().filter("lap | indirect"::equals).count());
    }

    @Test
    void receivedBytesAreShownInDecimalUnits() throws Exception {
        assertShownAfterReceiving(999, false, "Received 999 B");
        // Adds 1 to the 999 before it: 1000 bytes is shown as 1 KB, so units step by 1000, not
        // 1024.
        assertShownAfterReceiving(1, true, "Received 1 KB");
        // 2345678 is shown as 2 MB, with the fraction dropped.
        assertShownAfterReceiving(2345678, false, "Received 2 MB");
        assertShownAfterReceiving(2000000000, false, "Received 2 GB");
        // 1248 more adds of 2000000000 on top of the 2000000000 already shown give 2.498e12, well
        // past the int range, and the next add makes 2.5e12.
        for (int i = 1; i < 1249; i++) {
            app.received(2000000000, true);
        }
        // 2.5e12 bytes is shown as 2 TB, so the figure is not rounded half up.
        assertShownAfterReceiving(2000000000, true, "Received 2 TB");
    }

    private static void assertShownAfterReceiving(int bytes, boolean addTogether, String shown) throws Exception {
        app.received(bytes, addTogether);
        flushFx();
        assertEquals(shown, TestApp.status());
    }
}
