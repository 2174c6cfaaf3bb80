/*
 * Pairs a received JSON text with the sender's IP address so both travel together through the
 * message receiver's queue.
 */
package receiver;

public class MessageReceiverInfo {

    private String json;
    private String multicastIp;

    public MessageReceiverInfo(String json, String multicastIp) {
        this.json = json;
        this.multicastIp = multicastIp;
    }

    public String getJson() {
        return json;
    }

    public String getMulticastIp() {
        return multicastIp;
    }

}
