/*
 * Routes incoming messages either to the system clipboard or to disk, and resolves the folder that
 * received files go into. Clipboard messages are decoded as UTF-8 text and placed on the clipboard
 * at once. File messages go to one FileSaver per file name, kept in a table until that saver calls
 * notifyDoneSaving, which drops the entry and passes the name on to the DataSaverInterface.
 */
package data;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Hashtable;

import json.Message;

import logger.Log;

/**
 * Use this class to save files to disk and to copy text to clipboard
 */
public class DataSaver implements FileSaverStatusInterface {

    private static final String TAG = "DataSaver";

    private static final String DOWNLOADS_FOLDER_NAME = "Downloads";
    private static final String RECEIVED_FOLDER_NAME = "Received";

    /**
     * Static and set by the constructor; FileSaver builds and checks every output path against it,
     * so a DataSaver must exist before any file is written.
     */
    public static Path downloadPath;

    /**
     * Hashtable is synchronized; keys are the names from message.getFileName, the same names
     * notifyDoneSaving removes.
     */
    private Hashtable<String, FileSaver> listFileSavers = new Hashtable<>();

    private DataSaverInterface dataSaverInterface;

    public DataSaver(DataSaverInterface dataSaverInterface) throws IOException {
        this.dataSaverInterface = dataSaverInterface;
        downloadPath = Paths.get(System.getProperty("user.home"), DOWNLOADS_FOLDER_NAME);
        // With NOFOLLOW_LINKS, a Downloads entry that is a symbolic link counts as present even
        // when its target is missing.
        if (!Files.exists(downloadPath, LinkOption.NOFOLLOW_LINKS)) {
            // If there is no Downloads directory in the user home, use a directory
            // named Received in the working directory.
            downloadPath = Paths.get(RECEIVED_FOLDER_NAME);
            Files.createDirectories(downloadPath);
        }
        Log.d(TAG, downloadPath.toString());
    }

    private FileSaver getFileSaver(String filename) throws IOException {
        FileSaver fileSaver = listFileSavers.get(filename);
        if (fileSaver == null) {
            fileSaver = new FileSaver(this);
            listFileSavers.put(filename, fileSaver);
        }
        return fileSaver;
    }


    private void setValueInClipBoard(String value) {
        StringSelection stringSelection = new StringSelection(value);
        Clipboard clpbrd = Toolkit.getDefaultToolkit().getSystemClipboard();
        clpbrd.setContents(stringSelection, null);
    }

    private void handleClipboard(Message message) {
        Log.d(TAG, "handleClipboard");
        byte[] data = message.getUnencodedData();
        String s = new String(data, StandardCharsets.UTF_8);
        setValueInClipBoard(s);
    }

    private void handleFile(Message message) throws IOException {
        FileSaver fileSaver = getFileSaver(message.getFileName());
        fileSaver.save(message);
    }

    public void processMessage(Message message) throws IOException {
        if (message.isClipboardType()) {
            handleClipboard(message);
            dataSaverInterface.notifyDoneSavingInClipboard();
        } else {
            handleFile(message);
        }
    }

    @Override
    public void notifyDoneSaving(String fileSaverKeyName) {
        // Removing the entry first means a later message with the same name gets a fresh FileSaver
        // instead of the finished, closed one.
        listFileSavers.remove(fileSaverKeyName);
        dataSaverInterface.notifyDoneSavingFile(fileSaverKeyName);
    }


}
