/*
 * Builds an iOS .ipa package on top of the generic package stream: entries go under
 * Payload/<filename>.app/, each parent folder entry is written before its files, and a repeated
 * package path is rejected. Adding the application descriptor generates Info.plist, the
 * resource-rules plist, the CodeResources link, the two window nibs, a copy of the descriptor and
 * the localized strings. Icons declared in the descriptor are also copied under fixed iOS icon
 * names as they pass through. The setters only store options that addInfoPlist, addFile and
 * createIosBinary read later, so they have to be called before the descriptor is added or the
 * signature is finalized. finalizeSig adds the provisioning profile, sets up entitlements,
 * compiles or copies the executable, signs it and packages it last.
 */
package com.adobe.air.ipa;

import com.adobe.air.ADTOutputStream;
import com.adobe.air.ApplicationDescriptor;
import com.adobe.air.InvalidInputException;
import com.adobe.air.Message;
import com.adobe.air.Plist;
import com.adobe.air.SDK;
import com.adobe.air.SDKDamagedException;
import com.adobe.air.Utils;
import com.adobe.air.validator.DescriptorValidationException;
import com.adobe.argv.Arguments;
import com.adobe.argv.UsageError;
import com.adobe.png.PNGUtils;
import com.adobe.ucf.CodeSigner;
import com.adobe.ucf.UCFOutputStream;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Scanner;
import java.util.Set;
import java.util.zip.ZipEntry;

public class IPAOutputStream extends ADTOutputStream
{
    @Override
    protected CodeSigner getCodeSigner()
    {
        return new IPASigner();
    }

    /**
     * Zero-length content: read() returns -1 at once, so the parent folder entries written in
     * addFile(FileRecord, ...) carry no bytes.
     */
    private class EmptyInputStream extends InputStream
    {
        @Override
        public int read() throws IOException
        {
            return -1;
        }
    }

    /**
     * Name of the symlink entry that addCodeResources writes; its content is SIGNATURES_PATH.
     */
    protected static final String CODE_RESOURCES_LINK = "CodeResources";

    protected static final String MAIN_WINDOW_NIB = "MainWindow.nib";
    protected static final String MAIN_WINDOW_IPAD_NIB = "MainWindow-iPad.nib";
    protected static final String RESOURCE_RULES_PLIST = "ResourceRules.plist";
    protected static final String EMBEDDED_PROVISIONING_PROFILE = "embedded.mobileprovision";
    protected static final String INFO_PLIST = "Info.plist";
    protected static final String SIGNATURES_PATH = "_CodeSignature/CodeResources";
    protected static final String IOS_SDK_FOLDER_NAME = "lib/aot";
    protected static final String APP_CONTENT_PATH="appContent/";

    /**
     * For each language here, addLocalizationResources packages <lang>.lproj/Localizable.strings
     * from a classpath resource next to this class, for example "fr" gives
     * fr.lproj/Localizable.strings.
     */
    protected static final String localizationLanguages[] = {"cs",
                                                             "de",
                                                             "en",
                                                             "es",
                                                             "fr",
                                                             "it",
                                                             "ja",
                                                             "ko",
                                                             "nl",
                                                             "pl",
                                                             "pt",
                                                             "ru",
                                                             "sv",
                                                             "tr",
                                                             "zh_Hans",
                                                             "zh_Hant"};

    /**
     * PORTRAIT and LANDSCAPE are compared with the descriptor's aspect ratio; the
     * UIInterfaceOrientation* values are what goes into Info.plist.
     */
    public static final String PORTRAIT = "portrait";
    public static final String LANDSCAPE = "landscape";
    public static final String ORIENTATION_PORTRAIT = "UIInterfaceOrientationPortrait";
    public static final String ORIENTATION_PORTRAIT_UPSIDE_DOWN = "UIInterfaceOrientationPortraitUpsideDown";
    public static final String ORIENTATION_LANDSCAPE_LEFT = "UIInterfaceOrientationLandscapeLeft";
    public static final String ORIENTATION_LANDSCAPE_RIGHT = "UIInterfaceOrientationLandscapeRight";
    public static final String DEVICE_FAMILY = "UIDeviceFamily";
    public static final String REQUIRED_DEVICE_CAPABILITIES = "UIRequiredDeviceCapabilities";
    public static final String ARMV7 = "armv7";
    public static final String OPENGLES2 = "opengles-2";

    /**
     * The response file for this app id may hold only "-Xlinker <option>" pairs, for example
     * ["-Xlinker", "-ObjC"] adds "-ObjC" as a linker option. Any other token raises UsageError,
     * which is rethrown as InvalidInputException. Options are collected first and added only after
     * the whole list parses, so a bad token leaves no options from the file added. A null result
     * means there is no response file, and nothing happens.
     */
    private void addExtraLinkerArgsFromResponseFile() throws InvalidInputException
    {
        String[] responseFileArgs = ResponseFileDatabase.getArgumentsForAppId(getApplicationDescriptor().id());
        if (responseFileArgs != null)
        {
            List<String> extraLinkerOptions = new ArrayList<String>();
            Arguments args = new Arguments(responseFileArgs);
            try
            {
                while (args.peek())
                {
                    if (!args.acceptEquals("-Xlinker"))
                    {
                        throw new UsageError("Unsupported option or argument in response file.");
                    }
                    extraLinkerOptions.add(args.accept());
                }
                for (String extraLinkerOption : extraLinkerOptions)
                {
                    addLinkerOption(extraLinkerOption);
                }
            }
            catch (UsageError e)
            {
                throw new InvalidInputException(e.getMessage());
            }
        }
    }

    /**
     * The base call must run first because every step after it reads getApplicationDescriptor().
     * Response-file linker options are merged here, before finalizeSig builds the binary.
     * addInfoPlist reads m_useInterpreter, m_debug, m_debugHost and m_remoteContentURI at this
     * point, so those must already be set.
     */
    public void addApplicationDescriptor(ApplicationDescriptor descriptor, boolean sign) throws IOException
    {
        super.addApplicationDescriptor(descriptor, sign);

        addExtraLinkerArgsFromResponseFile();

        addInfoPlist();
        addResourceRulesPlist();
        addCodeResources();
        addMainWindowNib();

        // The descriptor itself is stored under META-INF/AIR inside the app folder, because the
        // record is not absolute and getZipPath prefixes it.
        addData(descriptor.getBytes(), "META-INF/AIR/application.xml", new Date(), sign, true);

        // One strings file per localized name: for language "fr" and name "Jeu" the entry
        // fr.lproj/InfoPlist.strings holds CFBundleDisplayName = "Jeu"; encoded as UTF-8.
        for (String lang : getApplicationDescriptor().localizedNames().keySet())
        {
            String name = getApplicationDescriptor().localizedNames().get(lang);
            String entry = "CFBundleDisplayName = \"" + name + "\";";
            addData(entry.getBytes("UTF-8"), lang + ".lproj/InfoPlist.strings", new Date(), true, true);
        }
        addLocalizationResources();
    }

    /**
     * Left empty, so the base stream's hash file never reaches the package.
     */
    public void addHashFile(String path) throws IOException
    {
        // override so no hash file is added
    }

    /**
     * Left empty, so the base stream's mimetype entry never reaches the package.
     */
    public void addMimeTypeFile(String mimeType, boolean addToSignature) throws IOException
    {
        // override so no mimetype file is added
    }

    /**
     * Unlike other package types, the validation parameters come from the IPA packager only once
     * the descriptor is known, because getValidationParams takes the descriptor. They are created
     * only if nothing set them before.
     */
    public void addDescriptorFromZipEntry(ZipEntry entry, InputStream data) throws IOException
    {
        addApplicationDescriptor(new ApplicationDescriptor(data), true);

        // for ipa packaging we wait until now to initialize the validation param
        // set
        if (m_validationParams == null)
        {
            setValidationParams(((IPAPackager) m_packager).getValidationParams(m_applicationDescriptor));
        }

        getApplicationDescriptor().validate(m_validationParams);
    }

    /**
     * The stream is read three times (validation, special-icon copy, normal entry), so it must
     * support reset(); each reset rewinds it to its start before the next reader.
     */
    public void addIconFromZipEntry(ZipEntry entry, InputStream data, long permissions) throws IOException
    {
        getApplicationDescriptor().validateIcon(data, entry.getName(), false);
        data.reset();
        addSpecialIcon(data, entry.getName());
        data.reset();

        addFileFromZipEntry(entry, data, permissions);
    }

    /**
     * Under AOT, the initial SWF is not stored as a package entry. It is written to a temp file that
     * becomes the compiler's root SWF, and close() deletes it.
     */
    public void addInitialContentFromZipEntry(ZipEntry entry, InputStream data, long permissions) throws IOException
    {
        // Validate first, then rewind so the temp-file copy gets the whole SWF.
        getApplicationDescriptor().validateInitialContent(data, false);
        data.reset();
        // Both fields point to the same temp file: m_rootSwf feeds the compiler options in
        // createIosBinary, and m_tempSwf lets close() delete it.
        m_rootSwf = m_tempSwf = File.createTempFile("swf", null, outputDir);
        Utils.writeOut(data, m_tempSwf);
        // the interpreter loads the SWF from the package, as addFile packages it
        if (m_useInterpreter)
        {
            data.reset();
            addFileFromZipEntry(entry, data, permissions);
        }
    }

    /**
     * When the path is the descriptor's initial content and the interpreter is off, the file is
     * not packaged at all and only becomes the compiler's root SWF. Every other file is first
     * checked by addSpecialIcon and then packaged normally.
     */
    public void addFile(File file, String path, boolean addToSignature) throws IOException
    {
        // use InitialContent if it is specified. don't do it if we are loading
        // the swf externally.
        if (path.equals(getApplicationDescriptor().initialContent()) && !m_useInterpreter)
        {
            m_rootSwf = file;
        }
        else
        {
            try
            {
                // This stream is used only for the special-icon copy and is closed in finally;
                // super.addFile opens the file again on its own.
                InputStream in = new FileInputStream(file);
                try
                {
                    addSpecialIcon(in, path);
                }
                finally
                {
                    in.close();
                }
                super.addFile(file, path, addToSignature);
            }
            catch (FileNotFoundException e)
            {
                // A missing source file is reported as invalid input rather than as a plain I/O
                // error.
                throw new InvalidInputException(e.getMessage());
            }
        }
    }

    /**
     * Copies an icon declared in the descriptor under the fixed name iOS looks for, for example a
     * 57-pixel icon at "icons/57.png" is also stored as Icon.png. The else-if chain picks only the
     * first size whose declared path matches. When the path already equals the fixed name, no copy
     * is made, which would otherwise clash with the duplicate check in addFile(FileRecord, ...).
     * The caller must pass a stream positioned at the file's start.
     */
    private void addSpecialIcon(InputStream in, String path) throws IOException
    {
        ApplicationDescriptor appDescriptor = getApplicationDescriptor();

        // The 512-pixel artwork copy is made for every configuration except ipa-app-store, and is
        // checked before the other sizes.
        if (!m_configType.equals("ipa-app-store") && path.equals(appDescriptor.getIcon(512)) && !path.equals("iTunesArtwork"))
        // iTunesArtwork is not added for app-store packages
        {
            addFileFromStream("iTunesArtwork", in, DEFAULT_FILE_PERMISSONS, true);
        }
        else if (path.equals(appDescriptor.getIcon(72)) && !path.equals("Icon-Large.png"))
        {
            addFileFromStream("Icon-Large.png", in, DEFAULT_FILE_PERMISSONS, true);
        }
        else if (path.equals(appDescriptor.getIcon(57)) && !path.equals("Icon.png"))
        {
            addFileFromStream("Icon.png", in, DEFAULT_FILE_PERMISSONS, true);
        }
        else if (path.equals(appDescriptor.getIcon(114)) && !path.equals("Icon@2x.png"))
        {
            addFileFromStream("Icon@2x.png", in, DEFAULT_FILE_PERMISSONS, true);
        }
        else if (path.equals(appDescriptor.getIcon(48)) && !path.equals("Icon-Small-50.png"))
        {
            addFileFromStream("Icon-Small-50.png", in, DEFAULT_FILE_PERMISSONS, true);
        }
        else if (path.equals(appDescriptor.getIcon(29)) && !path.equals("Icon-Small.png"))
        {
            addFileFromStream("Icon-Small.png", in, DEFAULT_FILE_PERMISSONS, true);
        }
    }

    /**
     * Returns a temporary executable: a copy of the prebuilt interpreter when the interpreter is
     * on and no extension libraries are set, otherwise the output of the ahead-of-time compiler.
     * When createShellApp is true, namespace and filename are left null so the compiler builds
     * without the application's own identity.
     */
    private File createIosBinary(Boolean createShellApp) throws IOException
    {
        // force an optimize level of 3 for ad-hoc and app-store packages
        if ((m_optimizeLevel == 0) && (m_configType.equals("ipa-ad-hoc") || m_configType.equals("ipa-app-store")))
            m_optimizeLevel = 3;

        // Any extension library forces the compiled path even when the interpreter is requested.
        if (m_useInterpreter && m_extensionLibs.isEmpty())
        {
            File interpreter = new File(getAirIosSDKDir() + "/lib/AIRInterpreter");
            if (!interpreter.exists())
            {
                throw new SDKDamagedException(interpreter.getAbsolutePath());
            }

            // Copy interpreter to temp file
            File executable = File.createTempFile("non-aot", null, outputDir);
            Utils.copyTo(interpreter, executable);
            return executable;
        }

        AOTCompilerOptions opt = new AOTCompilerOptions();
        opt.target = m_target;
        opt.namespaceURI = createShellApp ? null : getApplicationDescriptor().getNamespaceURI();
        opt.filename = createShellApp ? null : getApplicationDescriptor().filename();
        opt.airIosSdkRoot = getAirIosSDKDir().getAbsolutePath();
        opt.platformSdkRoot = (m_platformSDKLocation != null) ? m_platformSDKLocation.getAbsolutePath() : null;
        opt.outputPath = outputDir.getAbsolutePath();
        opt.optLevel = m_optimizeLevel;
        opt.verbosity = m_verbose;
        opt.compressSWF = m_compressSWF;
        // Symbols are always kept for ipa-debug, whatever m_noStrip says.
        opt.noStrip = m_noStrip || m_configType.equals("ipa-debug");
        opt.enableSSC = m_enableSSC;
        opt.moduleSplitLimit = m_moduleSplitLimit;
        opt.force32Bit = m_force32Bit;
        opt.dryRun = m_dryRun;
        opt.interpreter = m_useInterpreter;
        opt.linkerOptions = m_linkerOptions;
        opt.extLibDir = m_extLibDir;
        opt.extensionLibs = m_extensionLibs;
        opt.exportedSymbols = m_exportedSymbols;
        opt.linkAllFrameworks = m_linkAllFrameworks;
        opt.timeoutSeconds = m_timeoutSeconds;
        // With the interpreter, the debugger and debug-runtime flags are turned off and no extra
        // or extension ABCs are passed, whatever the setters stored.
        opt.debugger = m_useInterpreter ? false : m_debug;
        opt.debugRuntime = m_useInterpreter ? false : m_debugRuntime;
        opt.debugBuiltins = m_useInterpreter ? false : m_debugBuiltins;
        opt.shellAbcs = m_useInterpreter ? null : m_extraABCs;
        opt.extensionAbcs = m_useInterpreter ? null : m_extensionAbcs;
        opt.stackSize = m_stackSize;
        opt.logPerf = m_logPerf;
        opt.rootSwf = m_rootSwf;

        AOTCompiler compiler = new AOTCompiler(opt);

        if (m_listener != null)
        {
            compiler.setListener(m_listener);
        }

        File executable = null;
        // InvalidInputException, SDKDamagedException and runtime exceptions pass through
        // unchanged; any other exception is printed and wrapped in an IOException whose message
        // starts with "Error:".
        try
        {
            compiler.generateMachineBinaries();
            executable = compiler.getExecutable();
        }
        catch (InvalidInputException e)
        {
            throw e;
        }
        catch (SDKDamagedException e)
        {
            throw e;
        }
        catch (RuntimeException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw new IOException("Error:" + e.getMessage());
        }

        return executable;
    }

    /**
     * Resolves to <SDK>/lib/aot. When no SDK location was set, the parent of the SDK lib directory
     * is stored in m_SDKLocation, so a setSDKLocation call made after the first lookup no longer
     * has any effect.
     */
    private File getAirIosSDKDir() throws IOException
    {
        if (m_SDKLocation == null)
        {
            m_SDKLocation = Utils.getSDKLibDir().getParentFile();
        }

        return new File(m_SDKLocation, IOS_SDK_FOLDER_NAME);
    }

    /**
     * Joins the elements' string forms with the delimiter between them and not after the last: [1,
     * 2, 0] with "." gives "1.2.0", and an empty collection gives "".
     */
    private String join(Collection<?> s, String delimiter)
    {
        StringBuilder builder = new StringBuilder();
        Iterator<?> iter = s.iterator();
        while (iter.hasNext())
        {
            builder.append(iter.next());
            if (!iter.hasNext())
            {
                break;
            }
            builder.append(delimiter);
        }
        return builder.toString();
    }

    private String parsePlistVersion(String versionNumber)
    {
        List<Integer> numbers = new ArrayList<Integer>();
        String[] versionArray = versionNumber.split("\\.");
        int versionArrayLength = versionArray.length;
        if (versionArrayLength > 0)
        {
            for (int i = 0; i < 3; ++i)
            {
                if (i < versionArrayLength)
                {
                    numbers.add(new Integer(versionArray[i]));
                }
                else
                {
                    numbers.add(new Integer(0));
                }
            }
        }
        else
        {
            // Reached only when split returns no elements, as for ".", where Java drops trailing
            // empty strings; the version then becomes 1.1.1.
            numbers = Arrays.asList(new Integer[] { 1, 1, 1 });
        }

        if ((numbers.size() > 1) && (numbers.get(1) > 99))
        {
            numbers.set(1, 99);
        }
        if ((numbers.size() > 2) && (numbers.get(2) > 99))
        {
            numbers.set(2, 99);
        }

        return join(numbers, ".");
    }
    
    /**
     * Returns true when the UIDeviceFamily node holds anything but "1" or "2". A node that is not
     * an array, or an element that is not a string, causes a ClassCastException that is also
     * reported as invalid.
     */
    private boolean containsInvalidDeviceFamilyValues(Plist.PlistNode deviceFamilyArray)
    {
        try
        {
            Plist.ArrayNode deviceFamilyArrayNode = (Plist.ArrayNode)deviceFamilyArray;
            int nodeCount = deviceFamilyArrayNode.nodeCount();
            Plist.StringNode deviceFamily_default = new Plist.StringNode("1");
            Plist.StringNode deviceFamily_iPad = new Plist.StringNode("2");
            for(int index = 0; index < nodeCount; index++ )
            {
                Plist.StringNode deviceFamilyNode = (Plist.StringNode)deviceFamilyArrayNode.getNode(index);              
                if( !(deviceFamilyNode.equals(deviceFamily_default)) && !(deviceFamilyNode.equals(deviceFamily_iPad)))
                {
                    return true;
                }
            }

            return false;
        }
        catch(ClassCastException e)
        {
            return true;
        } 
    }

    /**
     * Builds Info.plist from a template with values from the descriptor and the packaging options,
     * then adds it without marking it for signing; processBytes feeds its bytes to the signer
     * separately.
     */
    public void addInfoPlist() throws IOException, DescriptorValidationException
    {
        ApplicationDescriptor appDescriptor = getApplicationDescriptor();

        IPAInfoPlist plist = IPAInfoPlist.newTemplate();
        Plist.DictionaryNode dict = plist.getRootDictionary();
        // CFBundleVersion gets the normalized three-part form, while the short version string
        // keeps the descriptor's text unchanged.
        dict.putString("CFBundleVersion", parsePlistVersion(appDescriptor.versionNumber()));
        dict.putString("CFBundleShortVersionString", appDescriptor.versionNumber());

        dict.putString("CFBundleIdentifier", appDescriptor.id());
        dict.putString("CFBundleExecutable", appDescriptor.filename());
        // For namespaces at 3.1 or later the name goes into CFBundleName and the filename is shown
        // as the display name; older descriptors use the name as the display name.
        if (appDescriptor.namespaceCompare("http://ns.adobe.com/air/application/3.1") >= 0)
        {
            dict.putString("CFBundleName", appDescriptor.name());
            dict.putString("CFBundleDisplayName", appDescriptor.filename());
        }
        else
        {
            dict.putString("CFBundleDisplayName", appDescriptor.name());
        }
        dict.putBoolean("UIStatusBarHidden", appDescriptor.fullscreen() == null ? false : appDescriptor.fullscreen().booleanValue());
        if (appDescriptor.aspectRatio() != null)
        {
            // Any aspect ratio other than "landscape" gives portrait as the initial orientation.
            String orientation = appDescriptor.aspectRatio().equals(LANDSCAPE) ? ORIENTATION_LANDSCAPE_RIGHT : ORIENTATION_PORTRAIT;
            dict.putString("UIInterfaceOrientation", orientation);
        }
        if (appDescriptor.renderMode() != null)
        {
            dict.putString("renderMode", appDescriptor.renderMode());
        }
        if (appDescriptor.iosDisplayTagVal() != null)
        {
            dict.putString("CTRequestedDisplayResolution", appDescriptor.iosDisplayTagVal());
        }
        if (m_debugHost != null)
        {
            dict.putString("DebugHost", m_debugHost);
        }

        dict.putBoolean("DebugMode", m_debug);

        if (appDescriptor.softKeyboardBehavior() != null)
        {
            dict.putString("CTSoftKeyboardBehavior", appDescriptor.softKeyboardBehavior());
        }
        dict.putString("CTNamespaceURI", appDescriptor.getNamespaceURI());
        dict.putBoolean("CTAutoOrients", appDescriptor.autoOrients() == null ? false : appDescriptor.autoOrients().booleanValue());

        dict.putString("CTInitialWindowTitle", appDescriptor.initialWindowTitle());

        // A remote content URI wins; otherwise, with the interpreter, the window content points at
        // the packaged initial SWF, for example "MyApp.app/main.swf". With neither, no key is
        // written.
        if (m_remoteContentURI != null)
        {
            dict.putString("CTInitialWindowContent", m_remoteContentURI);
        }
        else if (m_useInterpreter)
        {
            dict.putString("CTInitialWindowContent", appDescriptor.filename() + ".app/" + appDescriptor.initialContent());
        }

        dict.putString("CTMaxSWFMajorVersion", String.valueOf(appDescriptor.maxSWFVersion()));

        Plist.ArrayNode supportedPlatformsArray = dict.putArray("CFBundleSupportedPlatforms");
        supportedPlatformsArray.addString("iPhoneOS");

        // The descriptor's Info additions are merged only after the keys above are set, so the
        // device-family and capability handling below works on the merged dictionary.
        if (appDescriptor.iosInfoAdditions() != null)
        {
            dict.addDictionaryFragment(appDescriptor.iosInfoAdditions());
        }

        // A missing UIDeviceFamily defaults to an array holding "1"; a given one may hold only "1"
        // and "2", or validation message 105 is raised.
        if (dict.getNode(DEVICE_FAMILY) == null)
        {
            Plist.ArrayNode deviceFamilyArray = dict.putArray(DEVICE_FAMILY);
            deviceFamilyArray.addNode(new Plist.StringNode("1"));
        }
        else
        {
            if (containsInvalidDeviceFamilyValues(dict.getNode(DEVICE_FAMILY)))
            {
                throw new DescriptorValidationException(new Message(105, "ERROR",
                        new String[]{ DEVICE_FAMILY }));
            }
        }

        // An existing capabilities collection gets armv7 and opengles-2 marked as supported; when
        // the key is missing or not a collection, a new array with these two values is put under
        // the key.
        Plist.PlistNode capabilitiesNode = dict.getNode(REQUIRED_DEVICE_CAPABILITIES);
        if (capabilitiesNode != null && capabilitiesNode.isCollection())
        {
            capabilitiesNode.setSupport(ARMV7);
            capabilitiesNode.setSupport(OPENGLES2);
        }
        else
        {
            Plist.ArrayNode capabilitiesArray = dict.putArray(REQUIRED_DEVICE_CAPABILITIES);
            capabilitiesArray.addString(ARMV7);
            capabilitiesArray.addString(OPENGLES2);
        }

        // Icon file names and supported orientations are added only when the device family
        // includes "2". The icon list names only sizes the descriptor declares, matching the
        // copies addSpecialIcon makes.
        if (dict.getNode(DEVICE_FAMILY).indicatesSupportFor("2"))
        {
            if (appDescriptor.getIcon(57) != null || appDescriptor.getIcon(72) != null || appDescriptor.getIcon(48) != null
                    || appDescriptor.getIcon(114) != null)
            {
                Plist.ArrayNode iconsArray = dict.putArray("CFBundleIconFiles");
                if (appDescriptor.getIcon(114) != null)
                {
                    iconsArray.addString("Icon@2x.png");
                }
                if (appDescriptor.getIcon(72) != null)
                {
                    iconsArray.addString("Icon-Large.png");
                }
                if (appDescriptor.getIcon(57) != null)
                {
                    iconsArray.addString("Icon.png");
                }
                if (appDescriptor.getIcon(48) != null)
                {
                    iconsArray.addString("Icon-Small-50.png");
                }
            }
            
            Plist.ArrayNode  orientationsArray = dict.putArray("UISupportedInterfaceOrientations");
            
            // A null aspect ratio falls into both branches and lists all four orientations;
            // "portrait" or "landscape" lists only its two.
            if (appDescriptor.aspectRatio() == null || appDescriptor.aspectRatio().equals(PORTRAIT))
            {
                orientationsArray.addString(ORIENTATION_PORTRAIT);
                orientationsArray.addString(ORIENTATION_PORTRAIT_UPSIDE_DOWN);
            }
            if (appDescriptor.aspectRatio() == null || appDescriptor.aspectRatio().equals(LANDSCAPE))
            {
                orientationsArray.addString(ORIENTATION_LANDSCAPE_RIGHT);
                orientationsArray.addString(ORIENTATION_LANDSCAPE_LEFT);
            }
        }

        // A null set writes no Extensions key; an empty set writes an empty array.
        Set<String> extensions = appDescriptor.getRequiredExtensions();
        if (extensions != null)
        {
            Plist.ArrayNode extensionsArray = dict.putArray("Extensions");

            for (String extensionid : extensions)
            {
                extensionsArray.addString(extensionid);
            }
        }

        addData(plist.getXMLString().getBytes("UTF-8"), INFO_PLIST, new Date(), false, true);
    }

    /**
     * Both nibs must exist under <SDK>/lib/aot/lib; a missing one raises SDKDamagedException
     * naming that nib before the rest is added.
     */
    public void addMainWindowNib() throws IOException, SDKDamagedException
    {
        File mainWindowNib = new File(getAirIosSDKDir(), "lib" + File.separator + MAIN_WINDOW_NIB);
        if (!mainWindowNib.exists())
        {
            throw new SDKDamagedException(MAIN_WINDOW_NIB);
        }
        addFile(mainWindowNib, MAIN_WINDOW_NIB, true, DEFAULT_FILE_PERMISSONS);

        File mainWindowIPadNib = new File(getAirIosSDKDir(), "lib" + File.separator + MAIN_WINDOW_IPAD_NIB);
        if (!mainWindowIPadNib.exists())
        {
            throw new SDKDamagedException(MAIN_WINDOW_IPAD_NIB);
        }
        addFile(mainWindowIPadNib, MAIN_WINDOW_IPAD_NIB, true, DEFAULT_FILE_PERMISSONS);
    }

    public void addResourceRulesPlist() throws IOException
    {
        // Loaded from a classpath resource next to this class and not marked for signing.
        addFileFromResource(RESOURCE_RULES_PLIST, false);
    }

    private void addFileFromResource(String name, boolean addToSignature) throws IOException
    {
        addFileFromStream(name, getClass().getResourceAsStream(name), DEFAULT_FILE_PERMISSONS, addToSignature);
    }

    // CodeResources is added as a symlink pointing to the signatures file
    public void addCodeResources() throws IOException
    {
        // The entry's bytes are the text of SIGNATURES_PATH and it carries symlink permissions, so
        // it resolves to _CodeSignature/CodeResources; it is not marked for signing.
        addFileFromStream(CODE_RESOURCES_LINK, new ByteArrayInputStream(SIGNATURES_PATH.getBytes()), SYMLINK_FILE_PERMISSIONS, false);
    }

    /**
     * Each localization file is added with signing on.
     */
    private void addLocalizationResources() throws IOException
    {
        for (int index = 0; index < localizationLanguages.length; ++index)
        {
            String localizationPath = localizationLanguages[index] + ".lproj/Localizable.strings";
            addFileFromResource(localizationPath, true);
        }
    }

    @Override
    protected String getSignaturesPath()
    {
        return SIGNATURES_PATH;
    }

    // we can't have duplicate entries in a zip
    // the way we've set up the IPA will cause that to happen
    // so we need to check for it here
    private HashSet<String> filesInIpa = new HashSet<String>();

    /**
     * Every packaged entry funnels through here. The duplicate check is on record.path before the
     * Payload prefix is applied, and the path is recorded only after super.addFile returns, so a
     * failed write does not mark it as present.
     */
    protected void addFile(FileRecord record, InputStream data, boolean addToSignature, boolean compress) throws IOException,
            InvalidInputException
    {
        String path = record.path;
        if (filesInIpa.contains(path))
        {
            throw new InvalidInputException("Conflict in file name : " + path);
        }

        // Make sure parent directories are created before the files themselves
        String[] pathParts = getZipPath(record).split("/");
        String currentFolder = "";

        for (int i = 0; i < pathParts.length-1; ++i)
        {
            currentFolder += pathParts[i] + "/";
            if (!m_addedFolders.contains(currentFolder))
            {
                FileRecord parentRecord = new FileRecord(record);
                parentRecord.path = currentFolder;
                parentRecord.permissions = FOLDER_FILE_PERMISSIONS;
                // Folder records are marked absolute so getZipPath keeps the already-prefixed
                // path; they go straight to super.addFile, skipping the duplicate check, unsigned
                // and uncompressed.
                parentRecord.absolute = true;
                super.addFile(parentRecord, new EmptyInputStream(), false, false);
                m_addedFolders.add(currentFolder);
            }
        }

        // This icon's data is passed through PNGUtils.addTransparentBorder with 1 before it is
        // stored.
        if (record.path.equals("Icon-Small-50.png"))
        {
            data = PNGUtils.addTransparentBorder(data, 1);
        }

        String[] iconPaths = {"Icon.png", "Icon@2x.png", "Icon-Small.png", "Icon-Large.png", "Icon-Small-50.png",
                "iTunesArtwork"};
        // Each fixed icon name gets a Software text entry in its PNG metadata, with the SDK
        // version.
        if (Arrays.asList(iconPaths).contains(record.path))
        {
            data = PNGUtils.updatePNGMetadata(data,"Software","Adobe AIR for iOS ",SDK.getVersion());
        }

        super.addFile(record, data, addToSignature, compress);
        filesInIpa.add(path);
    }

    @Override
    protected String getZipPath(FileRecord record)
    {
        // Absolute records are stored at their path as given; all others go under
        // Payload/<filename>.app/.
        if (record.absolute)
        {
            return record.path;
        }
        else
        {
            return "Payload/" + getApplicationDescriptor().filename() + ".app/" + record.path;
        }
    }
    
    // feed the Info.plist and CodeResources bytes into the signer's digests
    @Override
    protected void processBytes(String path, byte[] bytes, int numBytes)
    {
        // Only Info.plist and the CodeResources signature path feed the signer's digests; bytes
        // for any other path are ignored here.
        if (path.equals(INFO_PLIST))
        {
            ((IPASigner) codeSigner).updateInfoPlistDigest(bytes, numBytes);
        }
        else if (path.equals(SIGNATURES_PATH))
        {
            ((IPASigner) codeSigner).updateCodeResourcesDigest(bytes, numBytes);
        }
    }

    /**
     * The order matters: the profile must be packaged and the entitlements and app id set before
     * super.finalizeSig gathers the signed data for CodeResources; only then is the executable
     * built, signed and added. The executable is added unsigned and after the signature data, with
     * executable permissions. A missing profile fails before anything is added.
     */
    @Override
    public void finalizeSig() throws IOException, GeneralSecurityException, InvalidInputException
    {
        File executable = null;
        try
        {
            if (m_mobileProvisionProfile == null)
            {
                throw new InvalidInputException("Mobile provisioning profile not specified.");
            }

            addFile(m_mobileProvisionProfile, EMBEDDED_PROVISIONING_PROFILE, true);

            EntitlementsPlist plist = createNewEntitlementPlist();
            ((IPASigner) codeSigner).setEntitlementsPlist(plist);
            ((IPASigner) codeSigner).setAppIdentifier(getApplicationDescriptor().id());

            // add all of the data to the codesigner so we can create a
            // CodeResources file
            super.finalizeSig();

            ((IPASigner) codeSigner).prepareToSign();

            // create an app
            executable = createIosBinary(false);
            // sign the app
            ((IPASigner) codeSigner).setMachoFile(executable);
            ((IPASigner) codeSigner).signMacho();

            // add the signed app
            addFile(executable, getApplicationDescriptor().filename(), false, EXECUTABLE_FILE_PERMISSIONS);
        }
        finally
        {
            // The temporary executable is deleted whether or not signing and packaging succeeded.
            if (executable != null)
            {
                executable.delete();
            }
        }
    }

    /**
     * Entitlements start from a template built from the profile's identifier prefix and the app
     * id; the descriptor's entitlement fragment is merged in, and a fragment that fails to parse
     * is reported as invalid input.
     */
    private EntitlementsPlist createNewEntitlementPlist() throws InvalidInputException
    {
        ApplicationDescriptor appDescriptor = getApplicationDescriptor();

        String applicationIdentifierPrefix = getAppIdentifierPrefix(m_mobileProvisionProfile);

        EntitlementsPlist plist = EntitlementsPlist.newTemplate(applicationIdentifierPrefix, appDescriptor.id());

        Plist.DictionaryNode dict = plist.getRootDictionary();
        if (appDescriptor.iosEntitlements() != null)
        {
            try
            {
                dict.addDictionaryFragment(appDescriptor.iosEntitlements());
            }
            catch (IOException e)
            {
                throw new InvalidInputException("Invalid entitlements fragment: " + e.getMessage());
            }
        }

        return plist;
    }

    /**
     * Scans the profile as whitespace-separated tokens. It needs the exact token
     * "<key>ApplicationIdentifierPrefix</key>", then "<array>", then one token such as
     * "<string>AB12CD</string>", which split on < or > gives "", "string", "AB12CD", "/string", so
     * index 2 is returned. A file that cannot be opened becomes InvalidInputException.
     */
    private String getAppIdentifierPrefix(File mobileProvisioningProfile) throws InvalidInputException
    {
        try
        {
            Scanner s = new Scanner(new BufferedReader(new FileReader(mobileProvisioningProfile)));

            while (true)
            {
                if (!s.hasNext())
                {
                    s.close();
                    throw new InvalidInputException("Malformed provisioning profile: ApplicationIdentifierPrefix not found.");
                }
                if (s.next().equals("<key>ApplicationIdentifierPrefix</key>"))
                {
                    break;
                }
            }

            // start of array text, begins with "<array>"
            if (!s.next().equals("<array>"))
            {
                s.close();
                throw new InvalidInputException("Malformed provisioning profile: unexpected token after ApplicationIdentifierPrefix.");
            }

            // the app prefix string is between tags <string>...</string>
            // after the split the tokens are '', string, prefix, /string
            String tokens[] = s.next().split("<|>");

            s.close();

            return tokens[2];
        }
        catch (InvalidInputException e)
        {
            throw e;
        }
        catch (IOException ie)
        {
            throw new InvalidInputException("Unable to open mobile provisioning profile.");
        }
    }

    /**
     * Removes the temp root SWF made by addInitialContentFromZipEntry before the base stream
     * closes.
     */
    public void close() throws IOException
    {
        if (m_tempSwf != null)
        {
            m_tempSwf.delete();
        }
        super.close();
    }

    public void setOptimizeLevel(int optLevel)
    {
        m_optimizeLevel = optLevel;
    }

    /**
     * Every file gets the default permissions, whatever the source file's own flags.
     */
    protected long determineFilePermissions(File file)
    {
        return DEFAULT_FILE_PERMISSONS;
    }

    public void setVerbose(int verbosity)
    {
        m_verbose = verbosity;
    }

    public int getVerbose()
    {
        return m_verbose;
    }

    public void setCompressSWF(boolean compressSWFFlag)
    {
        m_compressSWF = compressSWFFlag;
    }

    public boolean getCompressSWF()
    {
        return m_compressSWF;
    }

    public void setDebug(boolean debugFlag)
    {
        m_debug = debugFlag;
    }

    public void setNoStrip(boolean noStrip)
    {
        m_noStrip = noStrip;
    }

    public void setEnableSSC(boolean enableSSC)
    {
        m_enableSSC = enableSSC;
    }

    public void setModuleSplitLimit(int splitLimit)
    {
        m_moduleSplitLimit = splitLimit;
    }

    public void setForce32Bit(boolean force32Bit)
    {
        m_force32Bit = force32Bit;
    }
    
    public void setStackSize(String stackSize)
    {
        m_stackSize = stackSize;
    }

    public void setLogAOTPerf(boolean logPerf)
    {
        m_logPerf = logPerf;
    }

    public void setDebugRuntime(boolean debugRuntimeFlag)
    {
        m_debugRuntime = debugRuntimeFlag;
    }

    public void setDebugBuiltins(boolean debugBuiltinsFlag)
    {
        m_debugBuiltins = debugBuiltinsFlag;
    }

    /**
     * Only the host is stored; addInfoPlist writes it as DebugHost, so this must be called before
     * the descriptor is added.
     */
    public void setForOutgoingDebuggingConnection(String debugHost, int debugPort)
    {
        m_debugHost = debugHost;
    }

    /**
     * Controls whether the initial SWF is packaged, which executable createIosBinary produces and
     * what CTInitialWindowContent holds, so it must be set before the descriptor and files are
     * added.
     */
    public void setUseInterpreter(boolean interpreterFlag)
    {
        m_useInterpreter = interpreterFlag;
    }

    public boolean getUseInterpreter()
    {
        return m_useInterpreter;
    }

    public void setMobileProvisioningProfile(File mobileProvisionProfile)
    {
        m_mobileProvisionProfile = mobileProvisionProfile;
    }

    public void setDryRun(boolean dryRun)
    {
        m_dryRun = dryRun;
    }

    public void setTarget(String target)
    {
        m_target = target;
    }

    public void setSDKLocation(File sdkDir)
    {
        m_SDKLocation = sdkDir;
    }

    public void setPlatformSDKLocation(File sdkDir)
    {
        m_platformSDKLocation = sdkDir;
    }

    public void setTimeout(int timeoutSeconds)
    {
        m_timeoutSeconds = timeoutSeconds;
    }

    /**
     * Each path becomes a shell ABC for the compiler; with the interpreter these are not passed at
     * all.
     */
    public void addExtraABC(String abc)
    {
        m_extraABCs.add(new File(abc));
    }

    public void addLinkerOption(String linkoption)
    {
        m_linkerOptions.add(linkoption);
    }

    /**
     * Runs the compiler without the app's namespace and filename; the returned file is not kept.
     */
    public void compileShellApp() throws IOException
    {
        createIosBinary(true);
    }

    public void setRemoteContentURI(String remoteContent)
    {
        m_remoteContentURI = remoteContent;
    }

    /**
     * The assert only checks the name when assertions are enabled. Debug configurations turn
     * m_debug on, but no configuration turns it off again. The name later controls the forced
     * optimize level, symbol stripping and the 512-pixel artwork copy.
     */
    public void setPackageConfiguration(String configType)
    {
        assert configType.equals("ipa-test") || configType.equals("ipa-debug")
                || configType.equals("ipa-app-store") || configType.equals("ipa-ad-hoc")
                || configType.equals("ipa-test-interpreter") || configType.equals("ipa-debug-interpreter");

        if (configType.equals("ipa-debug") || configType.equals("ipa-debug-interpreter"))
        {
            m_debug = true;
        }
        m_configType = configType;
    }

    // various iOS options
    private String m_configType = "ipa-app-store";
    private File m_mobileProvisionProfile = null;
    private boolean m_compressSWF = false;
    private int m_verbose = 0;
    private boolean m_debug = false;
    private boolean m_debugRuntime = false;
    private boolean m_debugBuiltins = false;
    private boolean m_useInterpreter = false;
    private boolean m_dryRun = false;
    private boolean m_noStrip = false;
    private boolean m_enableSSC = false;
    /**
     * Passed to the compiler as given; 0 for m_optimizeLevel means not set, and createIosBinary
     * may raise it to 3.
     */
    private int m_moduleSplitLimit = 10000;
    private boolean m_force32Bit = false;
    private boolean m_logPerf = false;
    private String m_target = "arm-air";
    /**
     * Passed to the compiler as text, unparsed here.
     */
    private String m_stackSize = "1500K";
    private File m_SDKLocation = null;
    private File m_platformSDKLocation = null;
    private int m_optimizeLevel = 0;
    private int m_timeoutSeconds = 0;

    private String m_remoteContentURI = null;

    private ArrayList<String> m_linkerOptions = new ArrayList<String>();
    private ArrayList<File> m_extraABCs = new ArrayList<File>();
    /**
     * Folder paths already written as zip entries, in their full Payload-prefixed form.
     */
    private Set<String> m_addedFolders = new HashSet<String>();
    /**
     * m_rootSwf is the compiler's input and may point at a user file; m_tempSwf is set only for
     * the temp copy that close() deletes.
     */
    private File m_rootSwf = null;
    private File m_tempSwf = null;
    private String m_debugHost = null;
    private String m_extLibDir = null;
    private boolean m_linkAllFrameworks = false;
    private ArrayList<String> m_extensionLibs = new ArrayList<String>();
    private ArrayList<File> m_extensionAbcs = new ArrayList<File>();
    private ArrayList<String> m_exportedSymbols = new ArrayList<String>();

    /**
     * A null library is ignored; a non-empty list makes createIosBinary compile even when the
     * interpreter is on.
     */
    public void addExtensionsLib(String extension)
    {
        if (extension != null)
        {
            m_extensionLibs.add(extension);
        }
    }

    /**
     * Null files are ignored; the list is passed to the compiler only when the interpreter is off.
     */
    public void addExtensionAbc(File abcFile)
    {
        if (abcFile != null)
        {
            m_extensionAbcs.add(abcFile);
        }
    }

    public void addExportedSymbol(String symbol)
    {
        if (symbol != null)
        {
            m_exportedSymbols.add(symbol);
        }
    }

    /**
     * A null directory leaves the previous value in place.
     */
    public void setExtLibDir(String directory)
    {
        if (directory != null)
        {
            m_extLibDir = directory;
        }
    }

    public void setLinkAllFrameworks(boolean value)
    {
        m_linkAllFrameworks = value;
    }

}
