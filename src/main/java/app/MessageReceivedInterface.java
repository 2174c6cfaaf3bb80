package app;

/**
 * Callbacks for incoming json, with the sender's address when it is known, and for errors to
 * display.
 */
public interface MessageReceivedInterface
{
   public void messageReceived(String json, String multicastIp) throws Exception;
   public void displayError(String messageToShow);
}
