/*
 * Tests relay jobs: a RelayPeer joins the relay over a websocket and plays a peer that the program
 * can only reach indirectly. One relay, program and RelayPeer are shared by the class. The @Order
 * numbers fix the sequence: test 1 stores the program's connection id, tests 2 and 3 address
 * messages to it, and test 4 closes the peer. Messages to the program are JSON objects sent by
 * far.send, and messages from it are picked from far's queue by a field they carry.
 */
package app;

import static app.TestApp.onFx;
import static app.TestApp.waitFor;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import data.DataSaver;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.scene.control.Label;

import json.FileContent;
import json.Message;
import json.Ping;
import json.Start;
import json.Stop;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import relay.RelayStandIn;

/**
 * Jobs 6 to 9: a peer that the program can't reach directly, played by the test through the
 * relay stand-in on loopback. The jobs build on each other, so they run in order.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class RelayJobsTest {

    private static RelayStandIn relay;
    private static ShareShare app;
    private static RelayPeer far;
    /**
     * Set by the first test from the program's ping and null until then, so tests 2 and 3 need it
     * to have run.
     */
    private static String programConnectionId;

    @BeforeAll
    static void start() throws Exception {
        relay = TestApp.startRelay();
        app = TestApp.start(TestApp.config(TestApp.freePortPair(), TestApp.relaySettings(relay.getPort())));
        // The peer uses the group name "team", the same appGroupName that relaySettings writes for
        // the program.
        far = new RelayPeer(relay.getPort(), "team");
    }

    @AfterAll
    static void stop() throws Exception {
        TestApp.stop(app);
        relay.stop();
    }

    @Test
    @Order(1)
    void aPeerThatCantBeReachedDirectlyIsListedAsIndirect() throws Exception {
        // The Ping advertises this port with no listener behind it, so the program can't connect
        // directly and lists the peer as indirect.
        int closedPort = TestApp.freePortPair(); // nothing listens there

        far.send(new Ping("farhost", closedPort, List.of("127.0.0.1"), far.connectionId, null, false));

        waitFor("farhost | indirect", () -> TestApp.devices().contains("farhost | indirect"));
        // The first message with machineName is the program's own ping through the relay, and its
        // macConnectionId is the id used to address the program.
        JsonNode ping = far.next("machineName");
        assertEquals(InetAddress.getLocalHost().getHostName(), ping.get("machineName").asText());
        programConnectionId = ping.get("macConnectionId").asText();
    }

    @Test
    @Order(2)
    void clipboardTextGoesThroughTheRelayBothWays() throws Exception {
        TestApp.shareClipboard("to the far peer");
        JsonNode sent = far.next("type");
        // The program addresses the clipboard message to the indirect peer's connection id.
        assertEquals(far.connectionId, sent.get("destinations").get(0).asText());
        assertEquals("to the far peer", new String(Base64.getDecoder().decode(sent.get("data").asText()),
                StandardCharsets.UTF_8));
        waitFor("Sent 100%", () -> "Sent 100%".equals(TestApp.status()));

        String text = "from the far peer";
        // The destination list holds only the program's id.
        far.send(new Message(null, Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8)),
                "clipboard", 0L, (long) text.length(), List.of(programConnectionId)));
        waitFor("the status bar", () -> TestApp.status().startsWith("Received clipboard data @ "));
        assertEquals(text, Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));
    }

    @Test
    @Order(3)
    void filesGoThroughTheRelayInChunksBothWays() throws Exception {
        // The listener adds from the FX thread while the test thread reads, hence a list that is
        // safe to read while it is written.
        List<String> statusTexts = new CopyOnWriteArrayList<>();
        Label status = (Label) ShareShare.mainScene.lookup("#label_received_data");
        onFx(() -> {
            // Records every text the status label takes during the send, so that each progress
            // value can be checked afterwards.
            status.textProperty().addListener((property, old, text) -> statusTexts.add(text));
            return null;
        });
        byte[] random = new byte[250000];
        // A fixed seed gives the same bytes on each run.
        new Random(7).nextBytes(random);
        // Base64 text of random bytes stays over 100 kB when zipped, so it goes in several chunks
        String big = Base64.getEncoder().encodeToString(random);
        Path outgoing = Path.of("outgoing-relay.zip");
        Files.write(outgoing, TestApp.zip("small.txt", "small", "big.txt", big));
        byte[] zipBytes = Files.readAllBytes(outgoing);

        app.deviceNet.sendZipFileToAllDevices(outgoing.toFile(), false);

        // The start message announces the zip's length; the loop below reads content chunks until
        // their decoded total reaches it.
        assertEquals(zipBytes.length, far.next("start").get("fileLength").asLong());
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        int chunks = 0;
        for (; content.size() < zipBytes.length; chunks++) {
            // Each chunk carries a slice of the zip as Base64 text.
            content.write(Base64.getDecoder().decode(far.next("content").get("content").asText()));
        }
        // A stop message follows the last chunk.
        far.next("stop");
        assertTrue(chunks > 1);
        assertArrayEquals(zipBytes, content.toByteArray());
        waitFor("Sent 100%", () -> "Sent 100%".equals(TestApp.status()));
        for (String text : statusTexts) {
            // Removing non-digits turns "Sent 100%" into "100", so no progress text above 100% may
            // have been shown.
            assertTrue(!text.startsWith("Sent ") || Integer.parseInt(text.replaceAll("\\D", "")) <= 100, text);
        }

        byte[] incoming = TestApp.zip("far1.txt", "one", "far2.txt", big);
        List<String> toProgram = List.of(programConnectionId);
        // The length is given twice and the destination list holds the program's id.
        far.send(new Start("files.zip", incoming.length, incoming.length, toProgram));
        // For an odd length the second slice gets the extra byte; both slices together are the
        // whole zip.
        int half = incoming.length / 2;
        far.send(new FileContent("files.zip", Base64.getEncoder().encodeToString(
                Arrays.copyOfRange(incoming, 0, half)), toProgram));
        far.send(new FileContent("files.zip", Base64.getEncoder().encodeToString(
                Arrays.copyOfRange(incoming, half, incoming.length)), toProgram));
        far.send(new Stop("files.zip", toProgram));
        Path downloads = DataSaver.downloadPath;
        waitFor("the unpacked files", () -> Files.exists(downloads.resolve("far2.txt")));
        assertEquals("one", Files.readString(downloads.resolve("far1.txt")));
        // The file can exist before all of it is written, so the content is awaited separately and
        // a failed read counts as not yet.
        waitFor("the whole second file", () -> {
            try {
                return big.equals(Files.readString(downloads.resolve("far2.txt")));
            } catch (Exception e) {
                return false;
            }
        });
    }

    @Test
    @Order(4)
    void aPeerThatLeavesTheRelayIsDroppedFromTheList() throws Exception {
        // closeBlocking waits until the websocket is closed.
        far.closeBlocking();

        waitFor("farhost to leave the list", () -> !TestApp.devices().contains("farhost | indirect"));
    }
}
