package app;

/**
 * Callback that reports a received file, identified only by its sender.
 */
public interface FileReceivedInterface {
    public void fileReceivedStatus(String sender);
}
