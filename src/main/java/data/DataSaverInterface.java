package data;

/**
 * Implement this class to be notified by DataSaver - when text was copied to the clipboard and when a file was
 * saved to disk.
 */
public interface DataSaverInterface {

    void notifyDoneSavingInClipboard();

    /**
     * filename is the name of the file that was saved.
     */
    void notifyDoneSavingFile(String filename);

}
