package app;

import com.fasterxml.jackson.databind.ObjectMapper;

import data.DataSaver;
import data.DataSaverInterface;
import data.FileSaver;
import data.ListReceivedFiles;

import device.Device;
import device.DeviceNet;
import device.DeviceStatusInterface;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javafx.animation.PauseTransition;
import javafx.application.Application;
import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.fxml.JavaFXBuilderFactory;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Stage;
import javafx.util.Duration;

import logger.Log;

import receiver.MessageReceiver;

import settings.Settings;
import settings.SettingsManager;

/**
 * Main JavaFX application. It also receives callbacks for saved data, incoming messages, transfer
 * progress and device status, and shows their results in the status label and device list. The
 * static mainApplication, mainScene, settings and ZIP_PATH fields are only set once start() runs.
 */
public class ShareShare extends Application implements DataSaverInterface, MessageReceivedInterface, TransferStatusInterface, FileReceivedInterface, DeviceStatusInterface {    
    //this app's TAG for notices, warnings and error loggings
    private static final String TAG = ShareShare.class.getSimpleName();  
    //running application instance
    public static ShareShare mainApplication;
    //the primary stage (a window, where objects for user interaction 
    //of this JavaFX application is placed)
    private Stage mainStage;
    //scene to be displayed as splash scene while starting up application
    private Scene splashScene;
    //scene to be displayed as main scene after starting up application
    public static Scene mainScene;
    //scene to be displayed as settings scene after clicking on "settings"
    //button
    private Scene settingsScene;
    //root pane of the main scene
    private AnchorPane ap;
    //caption labels of the main scene
    private Label labelDevices;
    private Label labelShare;
    /**
     * Hidden in start() when the mandatory settings are missing.
     */
    private CheckBox chkBoxAlwaysSendIndirectly;
    //status label for received data and transfer progress
    private Label labelReceivedData;
    //list view for displaying known devices
    private ListView listDevices;
    //button for sending files to the selected connections
    private Button buttonShareFiles;
    //button for sending clipboard data to the selected connections
    private Button buttonShareClipboard;
    private ProgressIndicator progressIndicator;
    private ImageView splashImage;
    private ImageView logoImage;    
    /* Begin of JavaFX Elements of SettingsSceneController */
    private Label labelSettingsTitle;
    private Label labelListIp;
    private Label labelListPort;
    private Label labelSettingsSmartphoneConnected;
    private Label labelWebsocketUrl;
    private Label labelAppGroupName;
    private Label labelKey;
    private Label labelDigest;
    private Button buttonBack;
    private Button buttonSave;
    private TabPane settingsTabPane;
    /* End of JavaFX Elements of SettingsSceneController */
    /* Constants for each scene name from FXML files*/
    public static final String MAIN_SCENE_FXML = "MainScene.fxml";
    public static final String SPLASH_SCENE_FXML = "SplashScene.fxml";
    public static final String SETTINGS_SCENE_FXML = "SettingsScene.fxml";    
    /* Handling of styling/css changes */
    public static Stylist stylist;
    /* Handling of settings changes */
    public static SettingsManager settingsManager;
    public static Settings settings;
    public ObjectMapper mapper;
    //this class is responsible for managing connection between device and
    //other devices in same network segment 
    public DeviceNet deviceNet;
    //this class is responsible for saving received data
    public DataSaver dataSaver;
    private static final String RECEIVED_CLIPBOARD = "Received clipboard data @ ";
    private static final String RECEIVED_FILE = "Received files(s)";
    //list of received files
    private ListReceivedFiles listReceivedFiles;    
    //thread for processing received messages in background
    private Thread messageReceivedThread;  
    private MessageReceiver messageReceiver;
    //display transfer progress
    private long transferSize = 0L;
    private long currentTransfer = 0L;
    /**
     * Progress is computed as a whole percentage on this 0..100 scale, then divided back down to
     * 0.0..1.0 for the indicator.
     */
    private final static Integer PROGRESS_BAR_MAX_VAL = 100;
    private Long receivedBytes;
    private Long receiveSize;
    /**
     * Assigned in start(): the download path plus "files.zip". Received archives are read from
     * here and deleted after unpacking.
     */
    public static String ZIP_PATH;

    //main method, which registers this class for application
    //running (a JavaFX-based application) and creating stylist object
    public static void main(String[] args) throws IOException {
        //init stylist
        stylist = new Stylist();
        //init settings manager
        settingsManager = new SettingsManager();
        //start application
        launch(args);
    }
    
    /** primary method for running this class
     * initialization of thread for message listener (Message Received Thread)
     * initialization of scenes for GUI (Graphical User Interface) 
     * **/
    @Override
    public void start(Stage stage) {
        // Set first so code reached during start-up can already use the static instance.
        mainApplication = this;
        listReceivedFiles = new ListReceivedFiles(this);
        mapper = new ObjectMapper();
        mainStage = stage;
        receivedBytes = 0L;
        receiveSize = 0L;
        //read settings, or fall back to default settings
        try {
        	dataSaver = new DataSaver(this);
        	// Depends on DataSaver.downloadPath, so it is computed only after the DataSaver is
        	// constructed.
        	ZIP_PATH = DataSaver.downloadPath.toString() + File.separator + MainSceneController.ZIP_FILENAME;
            if (SettingsManager.settingsFileExists()) {
                SettingsManager.readSettings();
            } else {
                SettingsManager.setDefaultSettings();
                SettingsManager.writeDefaultSettings();
            }
        } catch (Exception e) {
            Log.d(TAG, e.getMessage());
            SettingsManager.deleteSettingsFile();
            try {
                SettingsManager.setDefaultSettings();
                SettingsManager.writeDefaultSettings();
            } catch (IOException ex) {
                Log.d(TAG, e.getMessage());
            }
        }
        //create splash, settings and main scene for GUI
        try {
            // Must be assigned before the create*Scene calls, because they all read colours and
            // sizes from settings.
            settings = SettingsManager.getSettings();
            createSplashScene();
            createMainScene();
            createSettingsScene();
            stage.setResizable(false);
            //set splash scene to be shown first to user
            stage.setScene(splashScene);            
            //show stage on primary display to user
            stage.show();
            // Only valid after createMainScene() has looked up the checkbox.
            if (!settings.doMandatorySettingsExist()) {
                chkBoxAlwaysSendIndirectly.setVisible(false);
            } 
        } catch (Exception e) {
            Log.d(TAG, e.getMessage());
        }
        //switch from splash scene to main scene after the splash timeout
        PauseTransition wait = new PauseTransition(Duration.seconds(settings.getSplashTimeout()));
        wait.setOnFinished((e) -> {
            stage.setScene(mainScene);
        });
        wait.play();       
        //create thread for processing received messages
        messageReceiver = new MessageReceiver(this);
        // Incoming messages are queued by messageReceived() and handled on this thread, not on the
        // FX thread.
        messageReceivedThread = new Thread(messageReceiver);
        messageReceivedThread.setName("Message Received Thread");
        messageReceivedThread.setPriority(Thread.MAX_PRIORITY);
        messageReceivedThread.start();    
        //start connection handling with other devices in same
        //network segment
        try {
            deviceNet = new DeviceNet(this);
            //send out multicast ping to other devices
            deviceNet.sendMulticastPing();
        } catch (Exception e) {
            System.out.println(e.getMessage());
            e.printStackTrace();
        }
    }

    @Override
    public void stop() throws Exception {
        Log.d(TAG, "STOPPING APPLICATION - method stop invoked.");
        // Shuts down the device network handling when the window closes; it is missing when its
        // start failed.
        if (deviceNet != null) {
            deviceNet.stop();
        }
        messageReceiver.stop();
    }

    /**
     * method to return stage of this class
     *
     * @return the main stage of this application
     */
    public Stage getMainStage() {
        return mainStage;
    }

    //method to add a device to the list, replacing entries with the same device name
    public void addItemToListDevices(Device device) {
        // JavaFX controls may only be changed on the FX application thread. These callbacks can
        // arrive from background threads, so every UI change is posted with runLater.
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < listDevices.getItems().size(); i++) {
                    String existingDeviceNameWithDeviceTypeUserFriendly
                            = (String) listDevices.getItems()
                                    .get(i);

                    // List entries have the form "name |type". Splitting on '|' and dropping the
                    // final character of the first part leaves the bare name. For example, "laptop
                    // |PC" gives "laptop". An entry with the same name is removed first, so a
                    // reconnecting device appears only once.
                    String[] arrayDeviceNameWithSpace
                            = existingDeviceNameWithDeviceTypeUserFriendly
                                    .split("\\|");
                    String existingDeviceName = arrayDeviceNameWithSpace[0]
                            .substring(0, arrayDeviceNameWithSpace[0].length() - 1);
                    if (existingDeviceName.equals(device.getName())) {
                        Log.d(TAG, "Removing device " + device.getName()
                                + " from the list before adding it ");
                        listDevices.getItems().remove(i);
                    }
                }
                listDevices.getItems().add(device.getNameWithDeviceTypeUserFriendly());
                listDevices.refresh();
            }
        });
    }

    //method to remove the device of a connection from the list
    public void removeItemFromListDevicesByConnectionId(String connId) {
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                // The name must be looked up before removeDeviceByConnectionId below, while the
                // connection id still maps to it. An unknown id yields null, and then nothing
                // changes.
                String deviceName = deviceNet.getDeviceNameFromConnectionId(connId);

                if (deviceName != null) {
                    for (int i = 0; i < listDevices.getItems().size(); i++) {
                        String existingDeviceNameWithDeviceTypeUserFriendly
                                = (String) listDevices.getItems()
                                        .get(i);

                        String[] arrayDeviceNameWithSpace
                                = existingDeviceNameWithDeviceTypeUserFriendly
                                        .split("\\|");
                        String existingDeviceName = arrayDeviceNameWithSpace[0]
                                .substring(0, arrayDeviceNameWithSpace[0].length() - 1);
                        if (existingDeviceName.equals(deviceName)) {
                            Log.d(TAG, "Removing device " + existingDeviceName
                                    + " from the UI list before adding it ");
                            listDevices.getItems().remove(i);
                        }
                    }
                    //remove device from device net
                    deviceNet.removeDeviceByConnectionId(connId);
                    //now refresh
                    listDevices.refresh();
                }
            }
        });
    }

    //method to display settings scene
    public void showSettingsScene() {
        mainStage.setScene(settingsScene);
    }

    /** method to style a node with a CSS key value pair
     * @param node
     * @param style 
     * @param value 
     **/
    private void setNodeStyle(Node node, String style, String value) {
        // A null argument is ignored, not applied. setStyle replaces the node's whole inline
        // style. For example, ("-fx-text-fill", "white") sets exactly "-fx-text-fill:white".
        if (node == null || style == null || value == null) {
            return;
        }
        node.setStyle(style + ":" + value);
    }
    
    /** create a splash scene which is shown to user in the beginning
     * of running this application, as long as main scene isn't created
     * @throws IOException 
     **/
    private void createSplashScene() throws IOException {
        AnchorPane ap
                = FXMLLoader.load(getClass()
                        .getResource(SPLASH_SCENE_FXML));
        //style background color
        setNodeStyle(ap, Stylist.BG_COLOR_STYLE, settings.getBgColor());
        //check first if settings for splash screen exist
        if (settings.getSplashImageWidth() != null
                && settings.getSplashImageHeight() != null
                && settings.getSplashImage() != null) {
            File file = new File(settings.getSplashImage());
            if (file.exists()) {
                try {
                    InputStream is = new FileInputStream(file);
                    Image logo = new Image(is);
                    is.close();
                    splashImage = (ImageView) ap.lookup("#splashImage");
                    splashImage.setFitHeight(settings.getSplashImageHeight());
                    splashImage.setFitWidth(settings.getSplashImageWidth());   
                    // The pane takes the image's configured size, so the splash window matches the
                    // image.
                    ap.setPrefSize(settings.getSplashImageWidth(), settings.getSplashImageHeight());
                    splashImage.setImage(logo);
                } catch (FileNotFoundException ex) {
                    Logger.getLogger(ShareShare.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }
        splashScene = new Scene(ap);
    }
    
    /** create a settings scene which is shown to user if pressing
     * on button settings on main screen
     * @throws IOException 
     **/
    private void createSettingsScene() throws IOException {
        AnchorPane ap
                = FXMLLoader.load(getClass()
                        .getResource(SETTINGS_SCENE_FXML));
        //style background color
        setNodeStyle(ap, Stylist.BG_COLOR_STYLE, settings.getBgColor());
        //get references to all Elements
        labelSettingsTitle = (Label) ap.lookup("#settingsTitle");
        labelListIp = (Label) ap.lookup("#labelIp");
        labelListPort = (Label) ap.lookup("#labelPort");
        labelSettingsSmartphoneConnected = (Label) ap.lookup("#labelSmartphoneConnected");
        labelWebsocketUrl = (Label) ap.lookup("#labelWebsocketUrl");
        labelAppGroupName = (Label) ap.lookup("#labelAppGroupName");
        labelKey = (Label) ap.lookup("#labelKey");
        labelDigest = (Label) ap.lookup("#labelDigest");
        buttonBack = (Button) ap.lookup("#buttonBack");
        buttonSave = (Button) ap.lookup("#buttonSave");
        settingsTabPane = (TabPane) ap.lookup("#settingsTabPane");
        setNodeStyle(labelSettingsTitle, Stylist.TEXT_FILL_COLOR_STYLE, settings.getFontColor());
        setNodeStyle(labelListIp, Stylist.TEXT_FILL_COLOR_STYLE, settings.getFontColor());
        setNodeStyle(labelListPort, Stylist.TEXT_FILL_COLOR_STYLE, settings.getFontColor());
        setNodeStyle(labelSettingsSmartphoneConnected, Stylist.TEXT_FILL_COLOR_STYLE, settings.getFontColor());
        setNodeStyle(labelWebsocketUrl, Stylist.TEXT_FILL_COLOR_STYLE, settings.getFontColor());
        setNodeStyle(labelAppGroupName, Stylist.TEXT_FILL_COLOR_STYLE, settings.getFontColor());
        setNodeStyle(labelKey, Stylist.TEXT_FILL_COLOR_STYLE, settings.getFontColor());
        setNodeStyle(labelDigest, Stylist.TEXT_FILL_COLOR_STYLE, settings.getFontColor());
        settingsScene = new Scene(ap);
    }
 
    /** create a main scene which is shown to user after the
     * splash scene has been hidden
     * @throws Exception 
     **/
    private void createMainScene() throws Exception {
        FXMLLoader loader = new FXMLLoader();
        InputStream in
                = ShareShare.class.getResourceAsStream(MAIN_SCENE_FXML);
        loader.setBuilderFactory(new JavaFXBuilderFactory());
        //initialize loader with FXML-file
        loader.setLocation(ShareShare.class.
                getResource(MAIN_SCENE_FXML));
        //initialize each gui element from FXML file
        ap = loader.load(in);
        in.close();
        //get controller for user interaction and pass this
        //application object to it
        MainSceneController controller = loader.getController();  
        // The controller receives this application object so its handlers can call back into it.
        controller.initAppObj(this);
        
        labelReceivedData = (Label) ap.lookup("#label_received_data");
        labelDevices = (Label) ap.lookup("#label_devices");
        labelShare = (Label) ap.lookup("#label_share");
        chkBoxAlwaysSendIndirectly = (CheckBox) ap.lookup("#chkBoxAlwaysSendIndirectly");
        //text color of caption labels
        Label[] labels = {labelDevices, labelShare};
        stylist.setArrLabelsTextFill(labels, settings.getFontColor());
        listDevices = (ListView) ap.lookup("#list_devices");
        
        buttonShareFiles = (Button) ap.lookup("#button_share_files");
        buttonShareClipboard = (Button) ap.lookup("#button_share_clipboard");
        progressIndicator = (ProgressIndicator) ap.lookup("#progress_indicator");
        //create new scene for the main window
        mainScene = new Scene(ap);
    }

    
    //method to set text of a Text Field to a provided string
    private void setTextOfTextField(String fieldName, String value) {
        // Adds the '#' selector prefix when none is present. For example, "ip" becomes "#ip".
        if (!fieldName.contains("#")) {
            fieldName = "#" + fieldName;
        }
        TextField textField = (TextField) ap.lookup(fieldName);
        if (textField != null) {
            // All spaces are stripped before display.
            textField.setText(value.replaceAll(" ", ""));
        }
    }

    @Override
    public void notifyDoneSavingInClipboard() {
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                String currentTime
                        = new SimpleDateFormat("HH:mm:ss",
                                Locale.getDefault()).format(new Date());

                labelReceivedData.setText(
                        RECEIVED_CLIPBOARD + currentTime);
            }
        });
    }
    
    @Override
    public void notifyDoneSavingFile(String filename) {
        Platform.runLater(new Runnable() {
            @Override
            public void run() {                
                labelReceivedData.setText(RECEIVED_FILE);
            }
        });
    }
    
    @Override
    public void messageReceived(String json, String multicastIp) {
        messageReceiver.addMessage(json, multicastIp);
    }
    
    @Override
    public void directConnectionMadeByDevice(Device device) {
        addItemToListDevices(device);
    }
    
    @Override
    public void displayError(String err) {
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                labelReceivedData.setText(err);
            }
        });
    }
    
    public void showTextInStatusBar(String text) {
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                labelReceivedData.setText(text);
            }
        });
    }
    /**
     * method which returns true, if device name matches the local host name
     * @param deviceName
     * @return
     * @throws UnknownHostException
     */
    private Boolean isThisDevice(String deviceName) throws UnknownHostException {
        String hostname = InetAddress.getLocalHost().getHostName();
        return deviceName.equals(hostname);
    }

    @Override
    public void fileReceivedStatus(String msg) {
        //show result of file receiving operation
        Log.d(TAG, msg);
        showTextInStatusBar(msg);
    }
    
    @Override
    public void transferSize(Long size) {
        // Resets the counter for a new outgoing transfer. transferred() needs a nonzero size here,
        // since it divides by it.
        transferSize = size;
        currentTransfer = 0L;
        Platform.runLater(new Runnable() {
            @Override
            public void run() {                
                progressIndicator.setProgress(0);
            }
        });
        showTextInStatusBar("Sent 0%");
    }

    @Override
    public void transferred(Integer numberBytes) {
        currentTransfer += numberBytes;
        // Example: 2,500 of 10,000 bytes gives 2,500 * 100 / 10,000 = 25, shown as 0.25. If
        // transferSize is zero this throws ArithmeticException. toIntExact throws if the result
        // leaves the int range.
        Integer currentProgress = Math.toIntExact(currentTransfer * PROGRESS_BAR_MAX_VAL / transferSize);
        Platform.runLater(new Runnable() {
            @Override
            public void run() {                
                progressIndicator.setProgress(currentProgress / (double) PROGRESS_BAR_MAX_VAL);
            }
        });
        showTextInStatusBar("Sent " + currentProgress  + "%");
    }

    @Override
    public void finishedTransfer() {
        Platform.runLater(new Runnable() {
            @Override
            public void run() {                
                progressIndicator.setProgress(1.0);
            }
        });
        // The outgoing zip is deleted once sending completes.
        MainSceneController.delZipFileIfExists();
        showTextInStatusBar("Sent 100%");
    }
    
    @Override
    public void zipSaved() {
        try {
            // The label is updated only after unpacking returns; an IO error shows instead.
            unpackZip();
            Platform.runLater(new Runnable() {
                @Override
                public void run() {                
                    labelReceivedData.setText(RECEIVED_FILE);
                }
            });
        } catch (IOException e) {
            Log.d(TAG, e.getMessage());
            failed(e);
        }
    }
    
    public void unpackZip() throws IOException {
        FileSaver fileOutput = null;
        ZipInputStream zis = null;
        try
        {
             File zipFile = new File(ZIP_PATH);
             FileInputStream fis = new FileInputStream(zipFile);
             zis = new ZipInputStream(new BufferedInputStream(fis));
             ZipEntry entry;
             final int BUFFER = 8192;
             byte[] buffer = new byte[BUFFER];
             while((entry = zis.getNextEntry()) != null)
             {

                 String filename = entry.getName();
                 Log.d(TAG, filename);
                 // Entries whose names resolve outside the download folder, such as "../x", are
                 // skipped entirely.
                 if (!isInsideDownloadPath(filename)) {
                     Log.d(TAG, "Skipping zip entry outside download path: " + filename);
                     continue;
                 }
                 // Directory entries are created with any missing parents under the download path.
                 if (entry.isDirectory()) {
                     String pathname = DataSaver.downloadPath.toString() + File.separator + filename;
                     // create the directory inside the download path
                     File directory = new File(pathname);
                     directory.mkdirs();
                 } else {
                     // Each file entry is streamed in 8192-byte chunks until the entry ends. The
                     // finally block closes the output even when a read fails.
                     fileOutput = new FileSaver(null);
                     fileOutput.createFile(entry.getName());
                     try {                          
                         int count;
                         while ((count = zis.read(buffer)) != -1)
                             fileOutput.appendDataToFile(buffer, 0, count);
                     } finally {
                         fileOutput.closeFile();
                     }
                     zis.closeEntry();
                 }                 
             }
             zis.close();
             // The archive is deleted only after every entry has been processed. If an exception
             // occurs first, the zip stays on disk.
             zipFile.delete();
        }
        catch(IOException e)
        {
             Log.d(TAG, e.getMessage());
             throw e;
        }
        finally
        {
             if (zis != null) {
                 zis.close();
             }
        }
    }
    
    /** returns true, if the given entry name resolves to a location
     * inside the download path
     **/
    private static boolean isInsideDownloadPath(String name) throws IOException {
        // Canonical paths resolve ".." and symbolic links, so the check applies to where the file
        // would really land. Path.startsWith compares whole name components, so "/dl2" does not
        // count as inside "/dl". The base folder itself is rejected too.
        File base = new File(DataSaver.downloadPath.toString()).getCanonicalFile();
        File target = new File(base, name).getCanonicalFile();
        return !target.equals(base) && target.toPath().startsWith(base.toPath());
    }
    
    @Override
    public void receiveStart() {
        receivedBytes = 0L;
        showTextInStatusBar("Received 0 B");
    }
    
    /** show received bytes in decimal units (1 KB = 1000 bytes)
     **/
    @Override
    public void received(Integer numberBytes, Boolean addTogether) {        
        Double receivedBytesUserFriendlyFormat;
        // addTogether true accumulates chunk sizes. False treats numberBytes as the new total.
        if (addTogether) {
            receivedBytes += numberBytes;
        } else {
            receivedBytes = numberBytes.longValue();
        }
        // Values are truncated, not rounded. For example, 1,500 shows "1 KB" and 2,345,678 shows
        // "2 MB".
        if (receivedBytes < 1000) {
            receivedBytesUserFriendlyFormat = receivedBytes.doubleValue();
            showTextInStatusBar("Received " + receivedBytesUserFriendlyFormat.intValue()  + " B");
        } else if (receivedBytes < 1000000){
            receivedBytesUserFriendlyFormat = receivedBytes.doubleValue() / 1000.0D;
            showTextInStatusBar("Received " + receivedBytesUserFriendlyFormat.intValue()  + " KB");
        } else if (receivedBytes < 1000000000){
            receivedBytesUserFriendlyFormat = receivedBytes.doubleValue() / 1000000.0D;
            showTextInStatusBar("Received " + receivedBytesUserFriendlyFormat.intValue()  + " MB");
        } else if (receivedBytes < 1000000000000L){
            receivedBytesUserFriendlyFormat = receivedBytes.doubleValue() / 1000000000.0D;
            showTextInStatusBar("Received " + receivedBytesUserFriendlyFormat.intValue()  + " GB");
        } else {
            receivedBytesUserFriendlyFormat = receivedBytes.doubleValue() / 1000000000000.0D;
            showTextInStatusBar("Received " + receivedBytesUserFriendlyFormat.intValue()  + " TB");
        }
        Log.d(TAG, "receivedBytes = " + receivedBytes);
    }
    
    @Override
    public void failed(Exception e) {
        showTextInStatusBar(e.getMessage());
    }
    
}
