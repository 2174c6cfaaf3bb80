package app;

/**
 * Callback that reports the status of a received file.
 */
public interface FileReceivedInterface {
    public void fileReceivedStatus(String msg);
}
