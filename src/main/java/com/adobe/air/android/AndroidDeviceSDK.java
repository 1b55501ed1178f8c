/*
 * Wraps an Android SDK folder and builds the path of the adb tool inside its platform-tools
 * folder.
 */
package com.adobe.air.android;

import java.io.File;

/**
 * An Android SDK folder, as given by -platformsdk.
 */
public class AndroidDeviceSDK
{
    private File m_dir;

    public AndroidDeviceSDK(File dir)
    {
        m_dir = dir;
    }

    /**
     * @return dir/platform-tools/adb (it may not exist)
     */
    public File getADBLocation()
    {
        return new File(new File(m_dir, "platform-tools"), "adb");
    }
}
