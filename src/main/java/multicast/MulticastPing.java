package multicast;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSetter;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * This class is the ping sent to the Multicast group explaining how the other devices can connect directly to this
 * device over the network.
 */

public class MulticastPing {

    /**
     * What is the machine name of this device?
     */
    @JsonProperty("machineName")
    private String machineName;

    /**
     * What is the socket port of this device for direct connections?
     */
    @JsonProperty("directConnectSocketPort")
    private Integer directConnectSocketPort;

    /**
     * Constructor for the class.
     * @param directConnectSocketPort This is the port for the socket connection with the other devices.
     * @throws UnknownHostException This exception is thrown when the IP address of a local host cannot be determined.
     */
    @JsonCreator
    public MulticastPing(@JsonProperty("directConnectSocketPort") Integer directConnectSocketPort) throws UnknownHostException {
        machineName = InetAddress.getLocalHost().getHostName();
        this.directConnectSocketPort = directConnectSocketPort;
    }

    @JsonGetter("machineName")
    public String getMachineName() {
        return machineName;
    }

    @JsonSetter("machineName")
    public void setMachineName(String machineName) {
        this.machineName = machineName;
    }

    @JsonGetter("directConnectSocketPort")
    public Integer getDirectConnectSocketPort() {
        return directConnectSocketPort;
    }

    @JsonSetter("directConnectSocketPort")
    public void setDirectConnectSocketPort(Integer directConnectSocketPort) {
        this.directConnectSocketPort = directConnectSocketPort;
    }

}
