/*
 * Derives an Android package name from an application id.
 */
package com.adobe.air.apk;

/**
 * The Android package (.apk) of an application.
 */
public class APKOutputStream
{
    /**
     * Maps an application id to its Android package name: "air." + the id, with each character
     * that cannot stand in a Java package name made '_' and a '_' put before each dot-separated
     * part that starts with a digit. For "com.example.my-app.2d" this gives
     * "air.com.example.my_app._2d".
     */
    public static String getPackageName(String appId)
    {
        StringBuilder name = new StringBuilder("air");
        // The -1 limit keeps empty parts, so doubled or trailing dots survive: "a..b" gives
        // "air.a..b".
        for (String part : appId.split("\\.", -1))
        {
            name.append('.');
            // Only the first character of each part is checked for a digit; "a.9x" gives
            // "air.a._9x", while "a.x9" stays "air.a.x9".
            if (part.length() > 0 && part.charAt(0) >= '0' && part.charAt(0) <= '9')
            {
                name.append('_');
            }
            for (int i = 0; i < part.length(); i++)
            {
                char c = part.charAt(i);
                // Only ASCII letters, digits and '_' are kept, so a non-ASCII letter such as 'é'
                // also becomes '_'.
                boolean allowed = (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')
                        || (c >= '0' && c <= '9') || c == '_';
                name.append(allowed ? c : '_');
            }
        }
        return name.toString();
    }
}
