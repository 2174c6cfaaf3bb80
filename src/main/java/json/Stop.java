/*
 * Carries a JSON object for Jackson with a stop flag that defaults to true, a name, optional
 * destinations and a source tag. Its constructor filters destinations and sets source in the same
 * way Start does, and only stop and fileName have accessors.
 */
package json;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSetter;

import java.util.List;

public class Stop {

	@JsonProperty("stop")
	private Boolean stop = true;
	@JsonProperty("fileName")
	private String fileName;
	@JsonProperty("destinations")
	private List<String> destinations;
	@JsonProperty("source")
	private String source;

	@JsonCreator
	public Stop(@JsonProperty("fileName") String fileName, @JsonProperty("destinations") List<String> destinations) {
		this.fileName = fileName;

		// Destinations stay null unless the list has at least one non-null entry; for example,
		// [null] gives null.
		this.destinations = null;

		if (destinations != null) {
			Boolean allDestinationsAreNull = true;
			for (int i = 0; i < destinations.size(); ++i) {
				String s = destinations.get(i);
				if (s != null) {
					allDestinationsAreNull = false;
					break;
				}
			}

			if (!allDestinationsAreNull) {
				this.destinations = destinations;
			}
		}

		source = Message.EXPECTED_SOURCE_VALUE;
	}

	@JsonGetter ("stop")
	public Boolean getStop() {
		return stop;
	}

	@JsonSetter ("stop")
	public void setStop(Boolean stop) {
		this.stop = stop;
	}

	@JsonGetter ("fileName")
	public String getFileName() {
		return fileName;
	}

	@JsonSetter ("fileName")
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	@JsonIgnore
	public String getFilenameWithoutSpaces() {
		// Removes only plain spaces; a null fileName throws NullPointerException.
		return fileName.replace(" ", "");
	}
}
