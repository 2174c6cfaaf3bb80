/*
 * Wraps one string, read from and written to JSON under the key logoffMachineNameWithConnectionId;
 * Jackson fills it through the annotated constructor, and there is no setter.
 */
package json;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class Logoff {

	@JsonProperty("logoffMachineNameWithConnectionId")
	private String logoffMachineNameWithConnectionId;
	
	@JsonCreator
	public Logoff(@JsonProperty("logoffMachineNameWithConnectionId") String logoffMachineNameWithConnectionId) {
		this.logoffMachineNameWithConnectionId = logoffMachineNameWithConnectionId;
	}

	public String getLogoffMachineNameWithConnectionId() {
		return logoffMachineNameWithConnectionId;
	}
}
