/*
 * Carries a name and Base64-encoded content as a JSON object mapped by Jackson, plus an optional
 * destination list and a source tag. Jackson builds it through the annotated constructor, which
 * drops a destination list with no non-null entries and sets source to
 * Message.EXPECTED_SOURCE_VALUE. The ignored helpers derive a space-free name and the decoded
 * bytes, and neither is serialized.
 */
package json;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSetter;

import java.util.Base64;
import java.util.List;

public class FileContent {

	@JsonProperty("fileName")
	private String fileName;
	@JsonProperty("content")
	private String content;
	@JsonProperty("destinations")
	private List<String> destinations;
	@JsonProperty("source")
	private String source;

	@JsonCreator
	public FileContent(@JsonProperty("fileName") String fileName, @JsonProperty("content") String content, @JsonProperty("destinations") List<String> destinations) {

		this.content = content;
		this.fileName = fileName;

		// Stays null for a null list, for an empty list (the loop runs zero times) or for [null,
		// null]; ["a", null] is kept as the same list object.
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

	@JsonGetter ("fileName")
	public String getFileName() {
		return fileName;
	}

	@JsonSetter ("fileName")
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	@JsonGetter ("content")
	public String getContent() {
		return content;
	}

	@JsonSetter ("content")
	public void setContent(String content) {
		this.content = content;
	}

	@JsonIgnore
	public String getFilenameWithoutSpaces() {
		return fileName.replace(" ", "");
	}

	@JsonIgnore
	public byte[] getDecodedContent() {
		Base64.Decoder decoder = Base64.getDecoder();
		// Throws IllegalArgumentException if content is not valid Base64, and NullPointerException
		// if content is null.
		return decoder.decode(content);
	}
}
