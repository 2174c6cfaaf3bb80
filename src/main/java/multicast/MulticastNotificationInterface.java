package multicast;

/**
 * Interface to have the {@code MulticastListener} class notify the caller that an event has occurred.
 */

public interface MulticastNotificationInterface {

    public void received(byte[] buf, String remoteIp) throws Exception;

    public void unableCreateMulticastGroup(String reason);

    public void multicastDiscoveryFinished();

}
