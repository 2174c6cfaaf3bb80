package data;

/**
 * Implement this interface to be notified by FileSaver about the fact that the transfer was done and no more data is coming.
 */
public interface FileSaverStatusInterface {

    /**
     * Called once per file, after its stream has been closed.
     */
    void notifyDoneSaving(String fileSaverKeyName);

}
