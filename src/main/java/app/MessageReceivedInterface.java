package app;

/**
 * Callbacks for incoming text from a sender and for errors to display.
 */
public interface MessageReceivedInterface
{
   public void messageReceived(String sender, String message) throws Exception;
   public void displayError(String messageToShow);
}
