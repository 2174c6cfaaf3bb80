package app;

import static app.TestApp.onFx;
import static app.TestApp.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.nio.charset.StandardCharsets;

import javafx.scene.control.Button;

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
            app.deviceNet.received(LanPeer.multicastPing("lanpeer", peer.port), "127.0.0.1");
            waitFor("the peer's two sockets", () -> peer.connections.get() >= 2);
            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection("direct"), null);
            onFx(() -> {
                ((Button) ShareShare.mainScene.lookup("#button_share_clipboard")).fire();
                return null;
            });

            Message sent = new ObjectMapper().readValue(peer.nextMessage(), Message.class);
            assertEquals("direct", new String(sent.getUnencodedData(), StandardCharsets.UTF_8));
        }
        TestApp.stop(app);
    }
}
