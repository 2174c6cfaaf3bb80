package json;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

import org.junit.jupiter.api.Test;

/**
 * The destinations rule of the payloads that go through the relay: no list, an empty list or a
 * list of only nulls leave destinations null, so that the relay hands the payload to the whole
 * group; any other list is kept as given.
 */
class DestinationsTest {

    private final ObjectMapper mapper = new ObjectMapper();

    private final List<Function<List<String>, Object>> payloads = List.of(
            destinations -> new Message(null, "", Message.MSG_TYPE_CLIPBOARD, 0L, 0L, destinations),
            destinations -> new Start("files.zip", 1L, 1L, destinations),
            destinations -> new FileContent("files.zip", "", destinations),
            destinations -> new Stop("files.zip", destinations));

    @Test
    void missingEmptyOrAllNullDestinationsGoToTheWholeGroup() throws Exception {
        for (Function<List<String>, Object> payload : payloads) {
            List<List<String>> groupWide = Arrays.asList(null, new ArrayList<>(), Arrays.asList((String) null, null));
            for (List<String> destinations : groupWide) {
                assertTrue(mapper.valueToTree(payload.apply(destinations)).get("destinations").isNull());
            }
        }
    }

    @Test
    void otherDestinationsAreKeptAsGiven() throws Exception {
        for (Function<List<String>, Object> payload : payloads) {
            assertEquals("[\"7\",null]",
                    mapper.valueToTree(payload.apply(Arrays.asList("7", null))).get("destinations").toString());
        }
    }
}
