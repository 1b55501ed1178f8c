/*
 * Turns a stream of package bytes into text.
 */
package com.adobe.ucf;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Helpers for reading UCF (zip container) parts.
 */
public class UCF {

    /**
     * Reads the rest of the stream as UTF-8 text. The stream is not closed.
     * @param in The stream to read
     * @return The text read
     * @throws IOException If the stream cannot be read
     */
    public static String stringFromInputStream(InputStream in) throws IOException {
        // Reads to the end into memory. Malformed UTF-8 bytes become replacement characters rather
        // than an exception.
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
}
