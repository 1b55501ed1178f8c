/*
 * Drives the Android Debug Bridge executable to list devices and to install, uninstall, launch and
 * read the version of apps and the runtime on one device. Each public operation builds an argument
 * list with getADBCommandArgs, which picks or checks the target device and caches it in m_device.
 * The list is then run through _execADB, which starts the adb server, captures both output streams
 * and returns stdout as text. Results are read by matching patterns in that text, and failures
 * become ADTException with a numeric code. setADBLocation or setAndroidDeviceSDK must run first,
 * since every command needs m_adb to point at an existing file.
 */
package com.adobe.air.android;

import com.adobe.air.ADTDeviceOperations;
import com.adobe.air.ADTException;
import com.adobe.air.InvalidInputException;
import com.adobe.air.SDKDamagedException;
import com.adobe.air.Utils;
import com.adobe.air.apk.APKOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AndroidDeviceOperations implements ADTDeviceOperations
{

    /**
     * Path to the adb executable; getADBCommandArgs refuses to build any command while it is null
     * or the file does not exist.
     */
    private File m_adb;

    /**
     * Serial of the target device as listed by adb devices. It is set by setDeviceID, or filled in
     * by getADBCommandArgs when exactly one device is attached, and later commands reuse it.
     */
    private String m_device;
    
    public AndroidDeviceOperations()
    {
    }

    /**
     * Every id other than com.adobe.air, compared ignoring case, is converted by
     * APKOutputStream.getPackageName.
     */
    private static String getPackageName(String appID){
	// Special case: the runtime's id is already its package name
	if ( appID.equalsIgnoreCase("com.adobe.air") ){ 
	    return appID; 
	}
	
	return APKOutputStream.getPackageName(appID);
    }
    
    /**
     * Returns capture group 1 of the first match, with ^ and $ matching at each line. Empty source
     * or no match throws IOException quoting both the pattern and the text, and callers wrap that
     * in their own error.
     */
    private static String getFirstGroup(String pattern, String source) throws IOException{
	Pattern regex = Pattern.compile(pattern, Pattern.MULTILINE);
	Matcher match = regex.matcher(source);

	if (source.length() == 0 || match.find() == false){	    
	    throw new IOException("Pattern (" + regex + ") not found in (" + source + ")" );
	}else{
	    return match.group(1);
	}
    }
    
    
    /**
     * Picks the only attached device: none gives ADTException code 15, and more than one asks for
     * -device instead of guessing.
     */
    private String getADBDevice() throws IOException, InvalidInputException
    {
        List<String> devices = getADBDevices();
        if(devices.size() == 0)
        {
            throw new ADTException("No Devices Detected", 15);
        }

        if(devices.size() > 1)
        {
            throw new InvalidInputException("Must specify -device parameter when more than one device is available");
        }
        
        return devices.get(0);
    }

    
    /**
     * Runs adb devices and collects the first column of each line. The pattern needs a tab
     * followed by a state with no further tab, so a line like emulator-5554, tab, device yields
     * emulator-5554, while a header line with no tab is skipped.
     */
    private List<String> getADBDevices() throws IOException, InvalidInputException
    {
        // A null param keeps getADBCommandArgs from choosing a device here, which would call back
        // into this method.
        List<String> command = getADBCommandArgs("devices", null);
        
        String stdout;
        try
        {
            stdout = execADB(command);
        }
        catch (Exception e)
        {
            // Any failure of adb, including any text on stderr, becomes code 13.
            throw new ADTException("Unable to enumerate devices", 13);
        }

        Pattern devicePatt = Pattern.compile("^([^\t\n\r]+)\t[^\t]+$", Pattern.MULTILINE);
        Matcher match = devicePatt.matcher(stdout);
        List<String> results = new ArrayList<String>();

        while(match.find())
        {
            results.add(match.group(1));
        }

        return results;
    }

    
    /**
     * Builds the list adb, then -s and the serial if known, the command, and param when it is
     * non-empty; callers append more arguments to the returned list. When param is non-null the
     * device is settled first, so commands such as install never run against an ambiguous target.
     */
    private List<String> getADBCommandArgs(String ADBCommand, String param) throws IOException, InvalidInputException
    {
        if(null == m_adb || m_adb.exists() == false)
        {
            throw new ADTException("Could not locate adb: " + m_adb, 13);
        }
        
        List<String> command = new ArrayList<String>();
        command.add(m_adb.getAbsolutePath());

        if(param != null)
        {
            // An explicitly set serial must appear in the current adb devices output.
            if(m_device != null && m_device.length() != 0)
            {
                // Check parameter
                List<String> devices = getADBDevices();
                if(!devices.contains(m_device))
                {
                    throw new InvalidInputException("Invalid <device> specified");
                }
            }
            else
            {
                // Caching the single detected device means later commands keep targeting it even
                // if more devices are attached afterwards.
                m_device = getADBDevice();
            }
        }

        // This also applies to the null-param devices listing once m_device is set.
        if(m_device != null && m_device.length() > 0)
        {
            command.add("-s");
            command.add(m_device);
        }

        command.add(ADBCommand);

        if((param != null) && (param.length() > 0))
        {
            command.add(param);
        }

        return command;
    }

    
    private static String execADB(List<String> command) throws InterruptedException, IOException, ADTException
    {
        return _execADB(command, false);
    }

    private static String execADB(List<String> command, boolean ignoreStdErr) throws InterruptedException, IOException, ADTException
    {
        return _execADB(command, ignoreStdErr);
    }
    
    /**
     * Every call first runs adb start-server and waits for it, so the server's start-up messages
     * do not mix into the real command's output. Any stderr text is an error unless ignoreStdErr
     * is set; stdout is returned decoded as UTF-8.
     */
    private static String _execADB(List<String> command, boolean ignoreStdErr) throws InterruptedException, IOException, ADTException
    {
        List<String> startServerCmd = new ArrayList<String>();
        startServerCmd.add(command.get(0));
        startServerCmd.add("start-server");

        Process adb = Utils.execSafely(null, startServerCmd);
        adb.waitFor();
        // Closing all three streams of the finished start-server process releases its pipes.
        adb.getOutputStream().close();
        adb.getInputStream().close();
        adb.getErrorStream().close();

        adb = Utils.execSafely(null, command);

        ByteArrayOutputStream adbOutBytes = new ByteArrayOutputStream();
        ByteArrayOutputStream adbErrBytes = new ByteArrayOutputStream();

        // Both streams are drained in full before waitFor(), stderr on its own thread. Output is
        // buffered in memory and decoded as UTF-8.
        com.adobe.ucf.Utils.OutputEater errEater = new com.adobe.ucf.Utils.OutputEater(adb.getErrorStream(), adbErrBytes);
        errEater.start();
        new com.adobe.ucf.Utils.OutputEater(adb.getInputStream(), adbOutBytes).run();
        errEater.join();

        adb.waitFor();

        // Code 14 carries the full stderr text in its message.
        if (!ignoreStdErr && adbErrBytes.size() > 0 ){
            throw new ADTException("Error executing:"
                    + command.get(0) + " error:" + adbErrBytes.toString(), 14);
        }

        return adbOutBytes.toString("UTF-8");
    }

    
    /**
     * Installs an APK through adb install using its canonical path. Stderr is ignored because
     * success is judged from stdout alone: any line starting with Failure makes the install fail.
     */
    public void installApplication(File application) throws IOException, InvalidInputException
    {
        if(application == null)
        {
            throw new InvalidInputException("Missing <apk-file> ");
        }
        
        if(application.exists() == false)
        {
            throw new InvalidInputException("Cannot find <apk-file> " + application.getPath());
        }
        
        List<String> command = getADBCommandArgs("install", application.getCanonicalPath());

        try
        {
            String stdout = execADB(command, true);

            Pattern failurePatt = Pattern.compile("^Failure.*$", Pattern.MULTILINE);
            Matcher match = failurePatt.matcher(stdout);

            if(match.find())
            {
                // The whole stdout becomes the message, so the catch below can extract the Failure
                // text from it.
                throw new Exception(stdout);
            }
        }
        catch (Exception e)
        {
            String err = e.getMessage();

            // Report adb's own failure text when it is present
            int index = err.lastIndexOf("Failure");
            // lastIndexOf takes the final Failure, so output ending in Failure [X] is reported
            // from that word to the end; any other error gets a generic message with code 14.
            if(index >= 0)
            {
                throw new ADTException(err.substring(index), 14);
            }
            throw new ADTException("Failed to install " + application.getCanonicalPath(), 14);
        }
    }

    
    /**
     * Installs the runtime APK. With a null file it uses the one bundled in the SDK that holds the
     * running jar, choosing the emulator build when the device serial contains emulator.
     */
    public void installRuntime(File runtime) throws IOException, InvalidInputException, SDKDamagedException
    {

        String adbDevice = m_device;
        if(adbDevice == null || adbDevice.length() == 0)
        {
            adbDevice = getADBDevice();
        }

        if(runtime == null)
        {
            String runtimePath;
            if(adbDevice.indexOf("emulator") > -1)
            {
                runtimePath = "emulator" + File.separator + "Runtime.apk";
            }
            else
            {
                runtimePath = "device" + File.separator + "Runtime.apk";
            }

            try
            {
                // Goes two levels above the jar: a jar in sdk/lib resolves to
                // sdk/runtimes/air/android/device/Runtime.apk.
                runtimePath = Utils.getJarFile().getParentFile().getParentFile() + File.separator + "runtimes" + File.separator
                                + "air" + File.separator + "android" + File.separator + runtimePath;
                runtime = new File(runtimePath);
            }
            catch (IOException e)
            {
                throw new SDKDamagedException(runtimePath);
            }

            // A missing bundled runtime is reported as a damaged SDK rather than as bad input.
            if(runtime.exists() == false)
            {
                throw new SDKDamagedException(runtimePath);
            }
        }

        installApplication(runtime);
    }

    
    /**
     * Uninstalls by package name. A Failure in stdout, or any adb error, triggers a package
     * listing that picks the message: still installed means the uninstall failed, absent means the
     * package was not found.
     */
    public void uninstallApplication(String application) throws IOException, InvalidInputException
    {
        if(application == null || application.equals(""))
        {
            throw new InvalidInputException("<app-id> must be non-zero length");
        }

        String packageName = getPackageName(application);

        List<String> command = getADBCommandArgs("uninstall", packageName);

        try
        {
            String stdout = execADB(command);
            if(stdout.indexOf("Failure") > -1)
            {
                throw new Exception();
            }
        }
        catch (Exception e)
        {
            List<String> packages = getInstalledPackages();
            if(packages.contains(packageName))
            {
                throw new ADTException("Failed to uninstall " + application, 14);
            }
            throw new ADTException("Failed to find package " + application, 14);
        }
    }

    
    public void uninstallRuntime() throws IOException, InvalidInputException
    {
        uninstallApplication("com.adobe.air");
    }

    
    public void launchApplication(String application) throws InvalidInputException, IOException
    {
        launchApplication(application, -1);
    }

    /**
     * A debuggerPort other than -1 first forwards that host TCP port to the same port on the
     * device; 7936 gives adb forward tcp:7936 tcp:7936, and only then is the app started.
     */
    public void launchApplication(String application, int debuggerPort) throws InvalidInputException, IOException
    {
        if(application == null || application.equals(""))
        {
            throw new InvalidInputException("<app-id> must be non-zero length");
        }

        if(debuggerPort != -1)
        {
            List<String> portForwardCommand = getADBCommandArgs("forward", "tcp:" + debuggerPort);
            portForwardCommand.add("tcp:" + debuggerPort);

            try
            {
                String stdout = execADB(portForwardCommand);
                if(stdout.indexOf("Failure") > -1)
                {
                    throw new Exception();
                }
            }
            catch (Exception e)
            {
                throw new ADTException("Failed to launch " + application, 14);
            }
        }

	String packageName = APKOutputStream.getPackageName(application);

        // Starts the activity packageName/packageName.AppEntry through the activity manager with
        // the MAIN action; output containing Error type 3 counts as a failed launch.
        List<String> command = getADBCommandArgs("shell", "am");
        command.add("start");
        command.add("-a");
        command.add("android.intent.action.MAIN");
        command.add("-n");
        command.add(packageName + "/" + packageName + ".AppEntry");

        try
        {
            String stdout = execADB(command);
            if(stdout.indexOf("Error type 3") > -1)
            {
                throw new Exception();
            }
        }
        catch (Exception e)
        {
            throw new ADTException("Failed to launch " + application, 14);
        }
    }

    /**
     * Collects names from pm list packages, one per line starting with package:. Any failure
     * returns what was collected so far, usually an empty list, instead of throwing.
     */
    private List<String> getInstalledPackages() throws InvalidInputException, FileNotFoundException, IOException
    {
        List<String> results = new ArrayList<String>();

        try
        {
            List<String> command = getADBCommandArgs("shell", "pm");
            command.add("list");
            command.add("packages");

            String stdout = execADB(command);

            Pattern packagePatt = Pattern.compile("^package:(.*)$", Pattern.MULTILINE);
            Matcher match = packagePatt.matcher(stdout);

            while(match.find())
            {
                results.add(match.group(1));
            }
        }
        catch (Exception e)
        {
        }

        return results;
    }

    
    /**
     * Reads the version code in two adb steps: pm path finds the installed APK, then dalvikvm runs
     * the package's GetVersionCode class from that APK. Failure at either step is reported as a
     * missing package with code 14.
     */
    public String getApplicationVersion(String application) throws FileNotFoundException, InvalidInputException, IOException
    {
        if(application == null || application.equals(""))
        {
            throw new InvalidInputException("<app-id> must be non-zero length");
        }
                
	String packageName = getPackageName(application);
	String packagePath;

        //Get path to application installation directory
        List<String> command = getADBCommandArgs("shell", "pm");
        command.add("path");
        command.add(packageName);

	try{
	    String stdout = execADB(command);
	    // Output such as package:/data/app/x.apk yields /data/app/x.apk as the classpath for the
	    // next step.
	    packagePath = AndroidDeviceOperations.getFirstGroup("^package:(.*)$", stdout);
	}catch (Exception e){
	    throw new ADTException("Failed to find package " + application, 14);
	}
	
        //Instantiate GetVersionCode.java and call it to get the Version Code
        command = getADBCommandArgs("shell", "/system/bin/dalvikvm");
        command.add("-classpath");
        command.add(packagePath);
        command.add(packageName + ".GetVersionCode");

	try{
	    String stdout = execADB(command);
	    
	    // A missing version class means the package can't be queried
	    if(stdout.indexOf("java.lang.NoClassDefFoundError") > -1)
            {
		throw new Exception();
            }
	    
	    //The version code is the first line of output
	    String versionCode = AndroidDeviceOperations.getFirstGroup("^(.*)$", stdout);

	    return versionCode;
	} catch (Exception e){
	    throw new ADTException("Failed to find package " + application, 14);
	}
    }

    /**
     * Runs the same two-step lookup on the runtime's own id.
     */
    public String getRuntimeVersion() throws IOException
    {
        return getApplicationVersion("com.adobe.air");
    }

    
    /**
     * No check is made here; the serial is tested against adb devices the next time a command with
     * a parameter is built.
     */
    public void setDeviceID(String deviceID)
    {
        m_device = deviceID;
    }

    
    public void setAndroidDeviceSDK(AndroidDeviceSDK sdk) throws InvalidInputException
    {
        if(sdk == null)
        {
            throw new InvalidInputException("sdk must be non-null");
        }

        // Replaces any adb path set earlier.
        m_adb = sdk.getADBLocation();
    }

    
    public void setADBLocation(File adb) throws InvalidInputException
    {
        if(adb == null)
        {
            throw new InvalidInputException("adb must be non-null");
        }

        m_adb = adb;
    }
    
}
