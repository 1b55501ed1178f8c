/*
 * Reports the SDK's version, read from ADTProperties.AIR_VERSION.
 */
package com.adobe.air;

/**
 * Facts about this SDK.
 */
public class SDK {

    public static String getVersion() {
        return ADTProperties.AIR_VERSION;
    }
}
