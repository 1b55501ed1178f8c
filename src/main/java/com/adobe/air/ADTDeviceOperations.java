/*
 * Declares what a device command needs from a platform, so ADT can build a platform implementation
 * and then call it through this type alone. ADT calls setDeviceID, when a serial is given, before
 * the single operation the command asks for. Applications are named by ID, except in
 * installApplication, which takes the package file. The two version queries return text that ADT
 * prints.
 */
package com.adobe.air;

import java.io.File;
import java.io.IOException;

/**
 * The device commands of the command line (-installApp, -uninstallApp, -launchApp,
 * -appVersion, -installRuntime, -uninstallRuntime, -runtimeVersion) for one platform.
 */
public interface ADTDeviceOperations
{
    /**
     * Chooses the device by its serial; null or empty means the single attached device.
     */
    void setDeviceID(String deviceID);

    /**
     * ADT passes the -package file here, and it is null when that option was not given.
     */
    void installApplication(File application) throws IOException, InvalidInputException;

    /**
     * @param runtime the runtime package, or null for the one the SDK holds for the device
     */
    void installRuntime(File runtime) throws IOException, InvalidInputException, SDKDamagedException;

    /**
     * application is the -appid value, which is null when that option is absent.
     */
    void uninstallApplication(String application) throws IOException, InvalidInputException;

    void uninstallRuntime() throws IOException, InvalidInputException;

    void launchApplication(String application) throws InvalidInputException, IOException;

    /**
     * @return the installed application's version code
     */
    String getApplicationVersion(String application) throws InvalidInputException, IOException;

    /**
     * @return the installed runtime's version code
     */
    String getRuntimeVersion() throws IOException;
}
