/*
 * Holds the values of a JSON object exchanged through Jackson: a machine name, a port, an address
 * list, a connection id, a list of recognized names and a reconnect flag. Jackson builds it
 * through the annotated constructor, which stores every argument unchanged, so any field is null
 * when its key is absent. Paired getters and setters then read and replace each value, with no
 * checks.
 */
package json;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSetter;

import java.util.List;

public class Ping {

	@JsonProperty("machineName")
	private String machineName;

	@JsonProperty("port")
	private Integer port;

	@JsonProperty("machineIPs")
	private List<String> machineIPs;

	@JsonProperty("recognizedMachines")
	private List<String> recognizedMachines;

	@JsonProperty("macConnectionId")
	private String macConnectionId;

	@JsonProperty("reconnect")
	private Boolean reconnect;
	
	/**
	 * The list parameters are raw types, so assigning them to the List<String> fields is
	 * unchecked; the rawtypes warning is suppressed here, and Jackson fills the lists from JSON
	 * arrays.
	 */
	@SuppressWarnings("rawtypes")
	@JsonCreator
	public Ping(@JsonProperty("machineName") String machineName,
				@JsonProperty("port") Integer port,
				@JsonProperty("machineIPs") List machineIPs,
				@JsonProperty("macConnectionId") String macConnectionId,
				@JsonProperty("recognizedMachines") List recognizedMachines,
				@JsonProperty("reconnect") Boolean reconnect) {

		this.machineName = machineName;
		this.port = port;
		// Unlike the destination lists in the other classes, these lists are kept exactly as
		// given, with no null filtering.
		this.machineIPs = machineIPs;
		this.macConnectionId = macConnectionId;
		this.recognizedMachines = recognizedMachines;
		this.reconnect = reconnect;
	}
	
	@JsonGetter("port")
	public Integer getPort() {
		return port;
	}

	@JsonSetter("port")
	public void setPort(Integer port) {
		this.port = port;
	}


	@JsonGetter("machineName")
	public String getMachineName() {
		return machineName;
	}

	@JsonSetter("machineName")
	public void setMachineName(String machineName) {
		this.machineName = machineName;
	}
	
	@JsonGetter("machineIPs")
	public List<String> getMachineIPs() {
		return machineIPs;
	}

	@JsonSetter("machineIPs")
	public void setMachineIPs(List<String> machineIPs) {
		this.machineIPs = machineIPs;
	}

	@JsonGetter("macConnectionId")
	public String getMacConnectionId() {
		return macConnectionId;
	}
	
	@JsonSetter("macConnectionId")
	public void setMacConnectionId(String macConnectionId) {
		this.macConnectionId = macConnectionId;
	}
	
	@JsonGetter("recognizedMachines")
	public List<String> getRecognizedMachines() {
		return recognizedMachines;
	}

	@JsonSetter("recognizedMachines")
	public void setRecognizedMachines(List<String> recognizedMachines) {
		this.recognizedMachines = recognizedMachines;
	}


	@JsonGetter("reconnect")
	public Boolean getReconnect() {
		// Returns a Boolean that is null when the JSON leaves out reconnect, so unboxing it
		// directly can throw NullPointerException.
		return reconnect;
	}
	
	@JsonSetter("reconnect")
	public void setReconnect(Boolean reconnect) {
		this.reconnect = reconnect;
	}
}
