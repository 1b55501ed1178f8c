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
        this(path, false, false);
    }

    /**
     * @param path the missing SDK file
     * @param unused kept for the callers' form
     * @param gplComponentMissing true when the file is a separately distributed GPL component
     */
    public SDKDamagedException(String path, boolean unused, boolean gplComponentMissing) {
        super((gplComponentMissing ? "A required GPL component is missing from the SDK: "
                : "The SDK is damaged, a file is missing: ") + path);
    }
}
