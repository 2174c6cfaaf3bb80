/*
 * Lets the user share files they pick, or the current clipboard text, with all connected devices
 * from the main JavaFX scene. Picked files are zipped into one archive at a fixed path, replacing
 * any earlier archive, and that File is passed to the application's device network. The
 * indirect-sending choice read from the checkbox goes with it. Clipboard text goes to the same
 * network as a string. initAppObj must run before either action, because it supplies the
 * application object and creates the archive File that the static helper and zip use.
 */
package app;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.List;
import java.util.ResourceBundle;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javafx.application.Application;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.stage.FileChooser;

import json.Message;

import logger.Log;

public class MainSceneController implements Initializable
{

   private static final String TAG = "MainSceneController";

   private static final String NO_CONNECTED_DEVICE = "No connected device";

   private static final String CLIPBOARD_EMPTY = "Clipboad is empty";

   public static final String ZIP_FILENAME = "files.zip";

   @FXML
   private Label label_devices;

   @FXML
   private Label label_received_data;

   @FXML
   private Label label_share;

   @FXML
   private Label label_missing_settings;

   @FXML
   private CheckBox chkBoxAlwaysSendIndirectly;

   @FXML
   private ListView list_devices;

   @FXML
   private Button button_share_files;

   @FXML
   private Button button_share_clipboard;

   @FXML
   private ProgressIndicator progress_indicator;

   @FXML
   private ImageView settings_cog;

   private ShareShare appObj;

   private FileChooser fileChooser;

   private byte buffer [] = new byte [Message.MAX_MSG_SIZE.intValue()]; 

   /**
    * Static so delZipFileIfExists can be called without a controller instance; it stays null until
    * initAppObj runs, and both helpers need it set.
    */
   public static File zipFile;
   
   @FXML
   private void shareFiles(ActionEvent event)
   {   
      final List<File> files = fileChooser.showOpenMultipleDialog(appObj.getMainStage());
      // The dialog returns null when it is cancelled
      if (files == null)
      {
         return;
      }
      // Zipping and sending run off the JavaFX thread so the window stays responsive; an
      // IOException is shown in the status bar.
      Thread thread = new Thread(new Runnable()
      {
         @Override
         public void run()
         {
            try
            {
               Log.d(TAG, "NUMBER OF FILES = " + files.size());
               delZipFileIfExists();
               zip(files);
               // Runs only after zip has returned and closed its streams, so the archive on disk
               // is complete when the network reads it.
               appObj.deviceNet.sendZipFileToAllDevices(
                     zipFile, shouldSendIndirectly());
            }
            catch(IOException e)
            {
               Log.d(TAG, e.getMessage());
               appObj.failed(e);
            }
         }
      });
      thread.start();
   }

   public static void delZipFileIfExists()
   {
      // Only a regular file is removed; a directory at the archive path is left in place.
      if (zipFile.exists() && !zipFile.isDirectory())
      {
         zipFile.delete();
      }
   }

   /**
    * Each file becomes one entry named by its bare file name, with no folder path. Two chosen
    * files with the same name from different folders make putNextEntry throw a ZipException, which
    * shareFiles catches as an IOException.
    */
   private void zip(List<File> files) throws FileNotFoundException, 
                                             IOException
   {
      FileOutputStream fos = new FileOutputStream(zipFile);
      ZipOutputStream zipOut = new ZipOutputStream(fos);
      final byte [] buffer = new byte [1024];
      int bytesRead;

      try
      {
         for (File file : files)
         {
            FileInputStream fis = new FileInputStream(file);
            try
            {
               ZipEntry zipEntry = new ZipEntry(file.getName());
               zipOut.putNextEntry(zipEntry);
               // Copies in 1024-byte chunks until read returns -1; for example, a 2500-byte file
               // is written as 1024, 1024 and 452 bytes.
               while ((bytesRead = fis.read(buffer)) >= 0)
               {
                  zipOut.write(buffer, 0, bytesRead);
               }
            }
            finally
            {
               fis.close();
            }
         }
      }
      finally
      {
         // Closing the ZipOutputStream writes the archive's central directory; fos is closed after
         // it, so a failure while copying still releases both streams.
         zipOut.close();
         fos.close();
      }
   }

   @FXML
   private void shareClipboard(ActionEvent event)
   {
      Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
      // Returns null when the clipboard holds nothing, which is reported in the status label
      // instead of sending.
      Transferable transferable = clipboard.getContents(this);
      if(transferable == null)
      {
         label_received_data.setText(CLIPBOARD_EMPTY);
         return;
      }

      String data;
      try
      {
         // Non-text contents, such as an image, make this throw UnsupportedFlavorException;
         // nothing is then sent and only a log entry records it.
         data = (String) transferable.getTransferData(DataFlavor.stringFlavor);
         appObj.deviceNet.sendToAllDevices(data, shouldSendIndirectly());
      }
      catch (UnsupportedFlavorException | IOException e)
      {
         Log.d(TAG, e.getMessage());
         if(Log.IS_DEBUG_MODE)
         {
            e.printStackTrace();
         }
      }
   }

   @FXML
   private void handleSettingsCogAction(MouseEvent event)
   {
      appObj.showSettingsScene();
   }

   public void initAppObj(Application app)
   {
      // The Application passed in must be a ShareShare, or the cast throws ClassCastException.
      appObj = (ShareShare) app;
      zipFile = new File(ShareShare.ZIP_PATH);
   }

   @Override
   public void initialize(URL url, ResourceBundle rb)
   {
      fileChooser = new FileChooser();
   }

   /**
    * An indeterminate checkbox counts as unchecked. For example, selected with the indeterminate
    * flag set gives false, and only selected without it gives true.
    */
   private Boolean shouldSendIndirectly()
   {
      if(chkBoxAlwaysSendIndirectly.isSelected() && !chkBoxAlwaysSendIndirectly.isIndeterminate())
      {
         return true;
      }
      return false;
   }
}
