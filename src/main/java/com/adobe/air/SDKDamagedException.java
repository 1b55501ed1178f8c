/*
 * An IOException whose message says the SDK is damaged and names the missing file, worded
 * differently when that file is a separately distributed GPL component.
 */
package com.adobe.air;

import java.io.IOException;

/**
 * Thrown when a file that the SDK should hold is missing.
 */
public class SDKDamagedException extends IOException {

    /**
     * @param path the missing SDK file
     */
    public SDKDamagedException(String path) {
        // Both flags are false, so the message always reads "a file is missing: " followed by the
        // path.
        this(path, false, false);
    }

    /**
     * @param path the missing SDK file
     * @param unused kept for the callers' form
     * @param gplComponentMissing true when the file is a separately distributed GPL component
     */
    public SDKDamagedException(String path, boolean unused, boolean gplComponentMissing) {
        super("The SDK is damaged, " + (gplComponentMissing ? "a required GPL component is missing: "
                : "a file is missing: ") + path);
    }
}
