/*
 * Finds the YAML settings file for the current operating system, keeps one shared Settings
 * instance in static state, and loads or saves it through a Jackson YAML mapper. The constructor
 * must run before any static method, because it sets settingsFile and mapper. getSettings returns
 * null until readSettings or setDefaultSettings has filled the shared instance. After a load that
 * lacks multicast values, readSettings writes the defaults back to the file.
 */
package settings;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import com.fasterxml.jackson.dataformat.yaml.YAMLGenerator;

import java.io.File;
import java.io.IOException;

import logger.Log;

public class SettingsManager {

    private final static String TAG = "SettingsManager";
    /**
     * Not final because the constructor prefixes it with a per-user folder on macOS and Windows;
     * on other systems it stays relative and resolves against the working directory.
     */
    private static String SETTINGS_FILENAME = "config.yaml";
    private static File settingsFile;
    private static ObjectMapper mapper;
    private static Settings settings;

    //default settings
    private final static Integer DEFAULT_PORT = 11111;
    /**
     * Package-private so the field initializer in Settings can use it as the default relay
     * address.
     */
    final static String DEFAULT_WEBSOCKET_URL = "wss://ws-relay.example";
    private final static Short DEFAULT_SPLASH_TIMEOUT = 5;
    private final static String DEFAULT_LOGO_LINK= "https://www.vendor-site.example";

    public final static String DEFAULT_BG_COLOR = "#0094FF";
    public final static String DEFAULT_FONT_COLOR = "#ffffff";
    public final static String DEFAULT_ERR_COLOR =  "#ccff00";
    public final static String DEFAULT_MULTICAST_IP =  "224.168.100.2";
    public final static String DEFAULT_MULTICAST_PORT = "11000";


    public SettingsManager() {
        // Lower-cased so that values such as "Mac OS X" match the contains checks below.
        String operatingSystemName = System.getProperty("os.name").toLowerCase();
        Log.d(TAG, operatingSystemName);

        if (operatingSystemName.contains("mac")) {
            String applicationSupportDirectory = System.getProperty("user.home") + "/Library/Application Support/ExampleApp/";

            File directory = new File(applicationSupportDirectory);
            if (!directory.exists()){
                directory.mkdir();
            }
            SETTINGS_FILENAME = applicationSupportDirectory + SETTINGS_FILENAME;
            Log.d(TAG, SETTINGS_FILENAME);
        }
        // A separate if rather than else-if; a name containing neither substring leaves the bare
        // file name.
        if (operatingSystemName.contains("win")){
            String applicationSupportDirectory = System.getProperty("user.home") + "\\ExampleApp\\";
            File directory = new File(applicationSupportDirectory);
            if (!directory.exists()){
                directory.mkdir();
            }
            SETTINGS_FILENAME = applicationSupportDirectory + SETTINGS_FILENAME;
            Log.d(TAG, SETTINGS_FILENAME);
        }
        settingsFile = new File(SETTINGS_FILENAME);
        // With the document-start marker disabled, the written file does not begin with "---".
        mapper = new ObjectMapper(new YAMLFactory().disable(YAMLGenerator.Feature.WRITE_DOC_START_MARKER));
    }

    public static Settings getSettings() {
        return settings;
    }

    public static boolean settingsFileExists() {
        // Throws NullPointerException if no SettingsManager has been constructed yet.
        return settingsFile.exists();
    }

    public static void deleteSettingsFile() {
        // The result of delete is ignored, and the in-memory settings remain as they were.
        settingsFile.delete();
    }


    /**
     * Reads the shared instance, so it must only run after settings has been assigned.
     */
    private static Boolean isGroupIpOrGroupPortMissing(){
        String groupIp = settings.getMulticastGroupIp();
        String groupPort = settings.getMulticastPort();

        if (groupIp == null || groupIp.length() == 0 ){
            return true;
        }
        if (groupPort == null || groupPort.length() == 0){
            return true;
        }
        return false;
    }

    public static void readSettings() throws IOException {
        // Builds a new Settings from the file. Keys the file omits keep their field defaults, for
        // example websocketUrl. An unknown key makes Jackson throw by default, and that exception
        // is an IOException.
        settings = mapper.readValue(settingsFile, Settings.class);

        //if Group Ip or Group Port is missing, load default values
        if (isGroupIpOrGroupPortMissing()){
            // Both values are reset even if only one was missing, so a custom IP paired with an
            // empty port also returns to the default.
            settings.setMulticastGroupIp(SettingsManager.DEFAULT_MULTICAST_IP);
            settings.setMulticastPort(SettingsManager.DEFAULT_MULTICAST_PORT);
            SettingsManager.writeSettings();
        }
    }

    public static void writeSettings() throws IOException {
        // Writes every getter-backed property, including nulls; the @JsonIgnore on
        // getFullWebsocketUrl keeps the derived URL out of the file.
        mapper.writeValue(settingsFile, settings);
    }

    public static void setDefaultSettings() throws IOException {
        // Fields not set below, such as buttonBgColor and the image fields, stay null;
        // websocketUrl keeps its initializer value.
        settings = new Settings();
        settings.setPort(DEFAULT_PORT);
        settings.setSplashTimeout(DEFAULT_SPLASH_TIMEOUT);
        settings.setLogoLink(DEFAULT_LOGO_LINK);
        settings.setBgColor(DEFAULT_BG_COLOR);
        settings.setFontColor(DEFAULT_FONT_COLOR);

        // Explicit nulls so that doMandatorySettingsExist reports false for a fresh configuration.
        settings.setAppGroupName(null);
        settings.setKey(null);
        settings.setDigest(null);


        settings.setMulticastGroupIp(DEFAULT_MULTICAST_IP);
        settings.setMulticastPort(DEFAULT_MULTICAST_PORT);

    }

    public static void writeDefaultSettings() throws IOException {
        // Replaces the in-memory settings before writing, so any existing file content is
        // overwritten.
        setDefaultSettings();
        writeSettings();
    }


}
