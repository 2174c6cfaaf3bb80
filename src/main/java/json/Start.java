/*
 * Carries a JSON object for Jackson with a start flag that defaults to true, a name, a length, a
 * total transfer size, optional destinations and a source tag. The annotated constructor filters
 * destinations and sets source in the same way Message does. Destinations and source have no
 * accessors and reach JSON only through their annotated fields.
 */
package json;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSetter;

import java.util.List;

public class Start {

	@JsonProperty("start")
	private Boolean start = true;
	@JsonProperty("fileName")
	private String fileName;
	/**
	 * A primitive long, unlike Message's Long lengths, so neither this nor totalTransferSize can
	 * be null.
	 */
	@JsonProperty("fileLength")
	private long fileLength;
	@JsonProperty("totalTransferSize")
	private long totalTransferSize;
	@JsonProperty("destinations")
	private List<String> destinations;
	@JsonProperty("source")
	private String source;

	@JsonCreator
	public Start(@JsonProperty("fileName") String fileName, @JsonProperty("fileLength") long fileLength, @JsonProperty("totalTransferSize") long totalTransferSize, @JsonProperty("destinations") List<String> destinations) {
		this.fileName = fileName;
		this.fileLength = fileLength;
		this.totalTransferSize = totalTransferSize;

		// Null, empty or all-null lists leave this null; [null, "x"] is kept as passed.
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

	@JsonGetter ("start")
	public Boolean getStart() {
		return start;
	}

	@JsonSetter ("start")
	public void setStart(Boolean start) {
		this.start = start;
	}

	@JsonGetter ("fileName")
	public String getFileName() {
		return fileName;
	}

	@JsonSetter ("fileName")
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	@JsonGetter ("fileLength")
	public long getFileLength() {
		return fileLength;
	}

	@JsonSetter ("fileLength")
	public void setFileLength(long fileLength) {
		this.fileLength = fileLength;
	}

	@JsonGetter ("totalTransferSize")
	public long getTotalTransferSize() {
		return totalTransferSize;
	}

	@JsonSetter ("totalTransferSize")
	public void setTotalTransferSize(long totalTransferSize) {
		this.totalTransferSize = totalTransferSize;
	}

	@JsonIgnore
	public String getFilenameWithoutSpaces() {
		// A null fileName throws NullPointerException here.
		return fileName.replace(" ", "");
	}
}
