/*
 * Looks up an app's extra packaging arguments in a response file named after its app id under the
 * SDK's lib folder, and splits them into words.
 */
package com.adobe.air.ipa;

import com.adobe.air.InvalidInputException;
import com.adobe.air.Utils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Finds the extra arguments an application is packaged with: the file
 * <sdk lib>/aot/<app-id>.rsp.
 */
public class ResponseFileDatabase
{
    /**
     * @return the file's arguments split on white space, or null when the app has no file
     */
    public static String[] getArgumentsForAppId(String appId) throws InvalidInputException
    {
        try
        {
            File file = new File(Utils.getSDKLibDir(), "aot" + File.separator + appId + ".rsp");
            // A missing file, or a folder with that name, means the app has no arguments.
            if (!file.isFile())
            {
                return null;
            }
            String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim();
            // A blank file gives an empty array, not null; quotes are not treated specially, so
            // "-x  1\n-y" gives three arguments.
            return text.isEmpty() ? new String[0] : text.split("\\s+");
        }
        catch (IOException e)
        {
            // Any read failure, including failing to find the lib folder, is reported as an
            // InvalidInputException that names the app id.
            throw new InvalidInputException("Unable to read the response file for " + appId + ": " + e.getMessage());
        }
    }
}
