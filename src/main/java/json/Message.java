/*
 * Carries a JSON message for Jackson with a type, a name, Base64 data, two length values, optional
 * destinations and a source tag, plus constants shared with the other classes here. The annotated
 * constructor filters destinations and sets source to EXPECTED_SOURCE_VALUE. Unlike the other
 * classes, it has setters for both, so a caller can replace either later without that filtering.
 * The ignored helpers check the type and decode the data, and they are not serialized.
 */
package json;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSetter;

import java.util.Base64;
import java.util.List;

public class Message {

	@JsonProperty("fileName")
	private String fileName;
	@JsonProperty("data")
	private String data;
	@JsonProperty("type")
	private String type;
	@JsonProperty("fileLength")
	private Long fileLength;
	@JsonProperty("size")
	private Long size;
	@JsonProperty("destinations")
	private List<String> destinations;
	@JsonProperty("source")
	private String source;

	public static final Integer MAX_MSG_SIZE = 500000;
	public static final String MSG_TYPE_CLIPBOARD = "clipboard";
	public static final String MSG_TYPE_FILE = "file";
	/**
	 * FileContent, Start and Stop also assign this value to their source field in their
	 * constructors.
	 */
	public static final String EXPECTED_SOURCE_VALUE = "shareshare";

	@JsonCreator
	public Message(@JsonProperty("fileName") String fileName, @JsonProperty("data") String data, @JsonProperty("type") String type, @JsonProperty("fileLength") Long fileLength, @JsonProperty("size") Long size, @JsonProperty("destinations") List<String> destinations) {
		this.fileName = fileName;
		this.data = data;
		this.type = type;
		this.fileLength = fileLength;
		this.size = size;

		// A null, empty or all-null list leaves destinations null; otherwise the caller's list
		// object is kept.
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

		source = EXPECTED_SOURCE_VALUE;
	}

	@JsonGetter("data")
	public String getData() {
		return data;
	}

	@JsonSetter("data")
	public void setData(String data) {
		this.data = data;
	}

	@JsonGetter("fileName")
	public String getFileName() {
		return fileName;
	}

	@JsonSetter("fileName")
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	@JsonGetter("type")
	public String getType() {
		return type;
	}

	@JsonSetter("type")
	public void setType(String type) {
		this.type = type;
	}

	@JsonGetter("fileLength")
	public Long getFileLength() {
		return fileLength;
	}

	@JsonSetter("fileLength")
	public void setFileLength(Long fileLength) {
		this.fileLength = fileLength;
	}

	@JsonGetter("size")
	public Long getSize() {
		return size;
	}

	@JsonSetter("size")
	public void setSize(Long size) {
		this.size = size;
	}

	@JsonGetter("destinations")
	public List<String> getDestinations() {
		return destinations;
	}

	@JsonSetter("destinations")
	public void setDestinations(List<String> destinations) {
		// Stores the list as given, without the all-null check that the constructor applies.
		this.destinations = destinations;
	}

	@JsonGetter("source")
	public String getSource() {
		return source;
	}

	@JsonSetter("source")
	public void setSource(String source) {
		this.source = source;
	}

	@JsonIgnore
	public Boolean isClipboardType() {
		// Throws NullPointerException when type is null; the comparison is case-sensitive.
		return type.equals(Message.MSG_TYPE_CLIPBOARD);
	}

	@JsonIgnore
	public byte[] getUnencodedData() {
		Base64.Decoder decoder = Base64.getDecoder();
		// Throws IllegalArgumentException for malformed Base64 in data.
		return decoder.decode(data);
	}

	@JsonIgnore
	public String getFilenameWithoutSpaces() {
		// Removes only plain spaces, so "my file.txt" becomes "myfile.txt" while tabs stay; a null
		// fileName throws NullPointerException.
		return fileName.replace(" ", "");
	}
}
