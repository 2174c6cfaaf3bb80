/*
 * Opens the settings screen from the main scene's cog and checks that its fields show the config
 * values. It then saves twice: an invalid port is marked and leaves config.yaml unchanged byte for
 * byte, while a valid port and a new group name are written and reported as needing a restart.
 * Finally Back returns to the main scene. Every UI action runs on the FX thread through onFx, and
 * controls are found with lookup after CSS is applied, so those inside tabs are found too.
 */
package app;

import static app.TestApp.CONFIG;
import static app.TestApp.lookup;
import static app.TestApp.onFx;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;

import java.nio.file.Files;

import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import settings.Settings;

/** Job 2: the settings screen. */
class SettingsScreenTest {

    /**
     * Set by the test and stopped after it by stopApp.
     */
    private ShareShare app;

    @AfterEach
    void stopApp() throws Exception {
        TestApp.stop(app);
    }

    @Test
    void cogShowsTheValuesSaveChecksThePortAndWritesTheConfigBackReturns() throws Exception {
        int port = TestApp.freePortPair();
        app = TestApp.start(TestApp.config(port, "appGroupName: \"team\""));
        Stage stage = app.getMainStage();
        // The cog lives on the main scene, so the splash (splashTimeout 1 in the config) must give
        // way first.
        TestApp.waitFor("the main scene", () -> stage.getScene() == ShareShare.mainScene);
        ImageView cog = (ImageView) ShareShare.mainScene.lookup("#settings_cog");
        Scene settings = onFx(() -> {
            // Calls the cog's click handler directly with a null event instead of simulating a
            // click.
            cog.getOnMouseClicked().handle(null);
            return stage.getScene();
        });
        TextField portField = lookup(settings, "#textfieldPort");
        TextField groupField = lookup(settings, "#textfieldAppGroupName");
        Label message = lookup(settings, "#labelMissingSettings");
        Button save = lookup(settings, "#buttonSave");

        assertEquals(String.valueOf(port), portField.getText());
        assertEquals("team", groupField.getText());
        // The value TestApp.config writes as multicastGroupIp.
        assertEquals("239.255.77.77", ((TextField) lookup(settings, "#textFieldGroupIp")).getText());

        byte[] before = Files.readAllBytes(CONFIG);
        onFx(() -> {
            // "80a" is not a number, so saving has to refuse it.
            portField.setText("80a");
            save.fire();
            return null;
        });
        // A refused field has #ccff00 in its style.
        assertTrue(portField.getStyle().contains("#ccff00"));
        assertTrue(message.isVisible());
        assertEquals("Port missing or invalid", message.getText());
        // The file must keep the exact bytes it had before the refused save.
        assertArrayEquals(before, Files.readAllBytes(CONFIG));

        onFx(() -> {
            portField.setText("12345");
            groupField.setText("crew");
            save.fire();
            return null;
        });
        assertFalse(portField.getStyle().contains("#ccff00"));
        assertTrue(message.isVisible());
        assertEquals("For settings to take effect restart the app", message.getText());
        // The file is read back as YAML into Settings to check that both new values were written.
        Settings written = new ObjectMapper(new YAMLFactory()).readValue(CONFIG.toFile(), Settings.class);
        assertEquals(12345, written.getPort());
        assertEquals("crew", written.getAppGroupName());

        onFx(() -> {
            ((Button) settings.lookup("#buttonBack")).fire();
            return null;
        });
        assertSame(ShareShare.mainScene, stage.getScene());
    }
}
