package app;

import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.stage.Stage;

import relay.RelayStandIn;

import settings.SettingsManager;

/**
 * Starts the program in the test JVM as ShareShare.main and JavaFX join it, on a config.yaml
 * that the test writes into the working directory (target/test-run, see pom.xml).
 */
final class TestApp {

    static final Path CONFIG = Path.of("config.yaml");

    private TestApp() {
    }

    /** a free TCP port whose next port (the file channel) is free too */
    static int freePortPair() throws IOException {
        while (true) {
            int port;
            try (ServerSocket socket = new ServerSocket(0)) {
                port = socket.getLocalPort();
            }
            try (ServerSocket next = new ServerSocket(port + 1)) {
                return port;
            } catch (IOException taken) {
                // try another pair
            }
        }
    }

    /** config.yaml lines for a run on free ports and a test multicast group */
    static List<String> config(int port, String... more) throws IOException {
        int multicastPort;
        try (DatagramSocket socket = new DatagramSocket(0)) {
            multicastPort = socket.getLocalPort();
        }
        List<String> lines = new ArrayList<>(List.of("port: " + port, "splashTimeout: 1",
                "bgColor: \"#0094FF\"", "fontColor: \"#ffffff\"", "multicastGroupIp: \"239.255.77.77\"",
                "multicastPort: \"" + multicastPort + "\""));
        lines.addAll(Arrays.asList(more));
        return lines;
    }

    /** config.yaml lines that turn the relay on, with the relay at this machine's port */
    static String[] relaySettings(int relayPort) {
        return new String[] {"appGroupName: \"team\"", "key: \"k\"", "digest: \"d\"",
                "websocketUrl: \"ws://127.0.0.1:" + relayPort + "\""};
    }

    /** the relay stand-in on a free loopback port, once it accepts connections */
    static RelayStandIn startRelay() throws Exception {
        int port = freePortPair();
        RelayStandIn relay = new RelayStandIn(new InetSocketAddress("127.0.0.1", port));
        relay.start();
        waitFor("the relay", () -> {
            try (Socket probe = new Socket("127.0.0.1", port)) {
                return true;
            } catch (IOException e) {
                return false;
            }
        });
        return relay;
    }

    static ShareShare start(List<String> configLines) throws Exception {
        if (configLines == null) {
            Files.deleteIfExists(CONFIG);
        } else {
            Files.write(CONFIG, configLines);
        }
        return start();
    }

    static ShareShare start() throws Exception {
        ShareShare.stylist = new Stylist();
        ShareShare.settingsManager = new SettingsManager();
        startPlatform();
        return onFx(() -> {
            ShareShare app = new ShareShare();
            app.start(new Stage());
            return app;
        });
    }

    static void stop(ShareShare app) throws Exception {
        onFx(() -> {
            app.stop();
            app.getMainStage().close();
            return null;
        });
    }

    /** looks a node up once the scene has its skins, so that tab contents are found too */
    static <T> T lookup(Scene scene, String id) throws Exception {
        return onFx(() -> {
            scene.getRoot().applyCss();
            @SuppressWarnings("unchecked")
            T node = (T) scene.lookup(id);
            return node;
        });
    }

    static void startPlatform() {
        try {
            Platform.startup(() -> {
            });
        } catch (IllegalStateException alreadyStarted) {
            // one JavaFX start per JVM
        }
        Platform.setImplicitExit(false);
    }

    static <T> T onFx(Callable<T> callable) throws Exception {
        FutureTask<T> task = new FutureTask<>(callable);
        Platform.runLater(task);
        return task.get(20, TimeUnit.SECONDS);
    }

    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(50);
        }
        fail("timed out waiting for " + what);
    }

    /** puts text on the clipboard and presses "Clipboard" */
    static void shareClipboard(String text) throws Exception {
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(text), null);
        onFx(() -> {
            ((Button) ShareShare.mainScene.lookup("#button_share_clipboard")).fire();
            return null;
        });
    }

    /** a zip of the given names and contents, in this order */
    static byte[] zip(String... namesAndContents) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (int i = 0; i < namesAndContents.length; i += 2) {
                zip.putNextEntry(new ZipEntry(namesAndContents[i]));
                zip.write(namesAndContents[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return bytes.toByteArray();
    }

    /** the status bar of the main scene */
    static String status() {
        return ((Label) ShareShare.mainScene.lookup("#label_received_data")).getText();
    }

    static List<String> devices() {
        try {
            return onFx(() -> {
                List<String> items = new ArrayList<>();
                ((ListView<?>) ShareShare.mainScene.lookup("#list_devices")).getItems()
                        .forEach(item -> items.add((String) item));
                return items;
            });
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
