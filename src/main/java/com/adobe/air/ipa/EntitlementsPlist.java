/*
 * Builds the entitlements plist for a signed iOS application from a provisioning prefix and an app
 * id.
 */
package com.adobe.air.ipa;

import com.adobe.air.Plist;

/**
 * The entitlements embedded in the signature of the application's executable.
 */
public class EntitlementsPlist extends Plist
{
    /**
     * Creates the entitlements for the app id under the provisioning profile's prefix. For
     * example, "AB12CD34" and "com.example.app" give "AB12CD34.com.example.app".
     */
    public static EntitlementsPlist newTemplate(String prefix, String appId)
    {
        EntitlementsPlist plist = new EntitlementsPlist();
        DictionaryNode dict = plist.getRootDictionary();
        dict.putString("application-identifier", prefix + "." + appId);
        // The same prefixed id becomes the only entry of keychain-access-groups.
        dict.putArray("keychain-access-groups").addString(prefix + "." + appId);
        return plist;
    }
}
