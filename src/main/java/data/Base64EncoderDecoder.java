/*
 * Encodes a whole byte array, or just its first numberOfBytes bytes, as a standard Base64 string.
 */
package data;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

/**
 * Use this class to encode binary data as base64
 */
public class Base64EncoderDecoder {

    public Base64EncoderDecoder() {
    }

    public String encodeToBase64(byte[] data, int numberOfBytes) {
        // A count above data.length pads the copy with zero bytes; a negative count throws.
        byte[] newData = Arrays.copyOf(data, numberOfBytes);
        return encodeToBase64(newData);
    }

    public String encodeToBase64(byte[] data) {
        byte[] encoded = Base64.getEncoder().encode(data);
        return new String(encoded, StandardCharsets.UTF_8);
    }

}
