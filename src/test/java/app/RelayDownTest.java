package app;

import static app.TestApp.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;

import json.Message;

import org.junit.jupiter.api.Test;

/** The relay settings are set but no relay listens: the program says so and the LAN jobs go on. */
class RelayDownTest {

    @Test
    void theStatusBarTellsAndDirectPeersStillGetTheClipboard() throws Exception {
        int closedPort = TestApp.freePortPair(); // nothing listens there
        ShareShare app = TestApp.start(TestApp.config(TestApp.freePortPair(), TestApp.relaySettings(closedPort)));
        waitFor("the relay error", () -> "Failed to receive message from MultiAppConnect".equals(TestApp.status()));

        try (LanPeer peer = new LanPeer()) {
            peer.discoveredBy(app, "lanpeer");
            TestApp.shareClipboard("direct");

            Message sent = new ObjectMapper().readValue(peer.nextMessage(), Message.class);
            assertEquals("direct", new String(sent.getUnencodedData(), StandardCharsets.UTF_8));
        }
        TestApp.stop(app);
    }
}
