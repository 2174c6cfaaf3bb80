/*
 * Checks start-up from config.yaml: with no file the program writes one with default values and
 * shows a splash first, an unparsable file is replaced by default values, and the splash colour,
 * image and size plus the always-send-indirectly check box follow the config. Each test writes or
 * deletes config.yaml through TestApp.start, and the program is stopped after each test.
 */
package app;

import static app.TestApp.CONFIG;
import static app.TestApp.onFx;
import static app.TestApp.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javafx.scene.Scene;
import javafx.scene.control.CheckBox;
import javafx.scene.image.ImageView;
import javafx.stage.Stage;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import settings.Settings;

/** Job 1: start. */
class StartTest {

    private final ObjectMapper yaml = new ObjectMapper(new YAMLFactory());
    private ShareShare app;

    @AfterEach
    void stopApp() throws Exception {
        TestApp.stop(app);
    }

    /**
     * The check box is on the main scene, so it can be looked up while the splash is still
     * showing.
     */
    private CheckBox alwaysSendIndirectly() {
        return (CheckBox) ShareShare.mainScene.lookup("#chkBoxAlwaysSendIndirectly");
    }

    @Test
    void missingConfigIsWrittenWithDefaultsAndTheSplashGivesWayToTheMainScene() throws Exception {
        // A null list makes TestApp.start delete config.yaml first, so the program starts with no
        // config.
        app = TestApp.start(null);
        Stage stage = app.getMainStage();
        // Read at once after start, before the wait at the end lets the splash turn into the main
        // scene.
        Scene splash = onFx(stage::getScene);

        assertNotSame(ShareShare.mainScene, splash);
        assertEquals("-fx-background-color:#0094FF", splash.getRoot().getStyle());
        Settings written = yaml.readValue(CONFIG.toFile(), Settings.class);
        // The program wrote the missing file with its default values, read back here.
        assertEquals(11111, written.getPort());
        assertEquals("224.168.100.2", written.getMulticastGroupIp());
        // With no relay settings the check box stays hidden.
        assertFalse(alwaysSendIndirectly().isVisible());
        waitFor("the main scene", () -> stage.getScene() == ShareShare.mainScene);
    }

    @Test
    void unreadableConfigIsReplacedByDefaults() throws Exception {
        // An unclosed flow sequence, so the file can't be parsed as YAML.
        Files.writeString(CONFIG, "port: [not a port\n");

        // Starts without lines, so the broken file stays as written.
        app = TestApp.start();

        Settings written = yaml.readValue(CONFIG.toFile(), Settings.class);
        assertEquals(11111, written.getPort());
        // multicastPort is held as a string, hence "11000" in quotes.
        assertEquals("11000", written.getMulticastPort());
    }

    @Test
    void splashImageAndColourComeFromTheConfigAndRelaySettingsShowTheCheckBox() throws Exception {
        File image = new File("splash.png");
        // The image is 20 by 10, so a fit of 200 by 100 can only come from the config.
        ImageIO.write(new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB), "png", image);
        int closedPort = TestApp.freePortPair(); // nothing listens there

        List<String> config = TestApp.config(TestApp.freePortPair(), "bgColor: \"#123456\"",
                "splashImage: \"" + image.getAbsolutePath() + "\"", "splashImageWidth: 200",
                "splashImageHeight: 100");
        // config returns a mutable ArrayList, so the relay lines can be appended.
        config.addAll(List.of(TestApp.relaySettings(closedPort)));

        app = TestApp.start(config);

        Scene splash = onFx(app.getMainStage()::getScene);
        ImageView splashImage = (ImageView) splash.lookup("#splashImage");
        assertEquals("-fx-background-color:#123456", splash.getRoot().getStyle());
        assertNotNull(splashImage.getImage());
        assertEquals(200, splashImage.getFitWidth());
        assertEquals(100, splashImage.getFitHeight());
        // Relay settings make the check box visible even though nothing listens at the relay's
        // port.
        assertTrue(alwaysSendIndirectly().isVisible());
    }
}
