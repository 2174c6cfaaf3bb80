package json;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class Logoff {

	@JsonProperty("logoffMachineNameWithConnectionId")
	private String logoffMachineNameWithConnectionId;
	
	@JsonCreator
	public Logoff(@JsonProperty("logoffMachineNameWithConnectionId") String logoffMachineName) {
		this.logoffMachineNameWithConnectionId = logoffMachineName;
	}

	public String getLogoffMachineNameWithConnectionId() {
		return logoffMachineNameWithConnectionId;
	}
}
