/*
 * Parses the adt command line and dispatches on its first argument: -package, -sign, or one of the
 * Android device commands. Packaging and signing share the option fields: readOptions fills them,
 * and runPackage and applySigning read them afterwards, so readOptions has to run first.
 * runPackage chooses an AIRPackager or an IPAPackager from the target. It feeds the packager
 * either an intermediate file or a descriptor plus content files, then writes an unsigned
 * intermediate or a signed package. Device commands read their own options and act through
 * ADTDeviceOperations. main turns every failure into a printed message and an exit code.
 */
package com.adobe.air;

import com.adobe.air.android.AndroidDeviceOperations;
import com.adobe.air.android.AndroidDeviceSDK;
import com.adobe.air.ipa.IPAPackager;
import com.adobe.argv.Arguments;
import com.adobe.argv.UsageError;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

/**
 * The command line: packages applications and works with Android devices.
 */
public class ADT {

    /**
     * Printed after the message of every UsageError, so a wrong command line always shows the full
     * syntax.
     */
    private static final String USAGE = "usage: adt -package -target air|airi|ipa-test|ipa-debug|ipa-ad-hoc|ipa-app-store|"
            + "ipa-test-interpreter|ipa-debug-interpreter [SIGNING] [-provisioning-profile <file>] [-connect <host>] "
            + "[-extdir <dir>] [-platformsdk <dir>] <output> (<app.xml> <file-or-dir>... | <input.airi>)"
            + " | -sign SIGNING <input.airi> <output.air>"
            + " | -installApp|-uninstallApp|-launchApp|-appVersion|-installRuntime|-uninstallRuntime|-runtimeVersion"
            + " -platform android [-platformsdk <dir>] [-device <serial>] [-appid <id>] [-package <apk>]"
            + "; SIGNING: -storetype <pkcs12|jks> -keystore <file> -storepass <password> [-tsa none|<url>]";

    /**
     * run tries these in this order against the first argument; the matched string is passed on to
     * runDeviceCommand as the command.
     */
    private static final String[] DEVICE_COMMANDS = { "-installApp", "-uninstallApp", "-launchApp", "-appVersion",
            "-installRuntime", "-uninstallRuntime", "-runtimeVersion" };

    /**
     * Handed to the IPA packager together with the -connect host for an outgoing debugging
     * connection.
     */
    private static final int DEBUG_PORT = 7936;

    /**
     * Always ends the JVM through System.exit, with 0 on success. Usage errors exit with 2, an
     * ADTException with its own code, and any other exception with 1.
     */
    public static void main(String[] argv) {
        int exitCode = 0;
        try {
            new ADT().run(new Arguments(argv));
        } catch (UsageError e) {
            System.err.println(e.getMessage());
            System.err.println(USAGE);
            exitCode = 2;
        } catch (ADTException e) {
            System.err.println(e.getMessage());
            exitCode = e.getExitCode();
        } catch (Exception e) {
            // Some exceptions, such as a NullPointerException, may carry no message; the class
            // name from toString is printed instead of "null".
            System.err.println(e.getMessage() != null ? e.getMessage() : e.toString());
            exitCode = 1;
        }
        System.exit(exitCode);
    }

    /**
     * Each test checks the same leading argument; the loop and the chain of ifs rely on
     * acceptEquals moving past an argument only when it matches.
     */
    private void run(Arguments args) throws Exception {
        if (args.acceptEquals("-package")) {
            // -target must come directly after -package, and the argument after it is the target
            // name.
            if (!args.acceptEquals("-target"))
                throw new UsageError("-package needs -target");
            runPackage(args.accept(), args);
            return;
        }
        // Example: -sign -storetype pkcs12 -keystore k.p12 -storepass pw in.airi out.air. The
        // options come first, then the intermediate file, then the output.
        if (args.acceptEquals("-sign")) {
            readOptions(args);
            AIRPackager packager = new AIRPackager();
            packager.setListener(LISTENER);
            packager.setIntermediateFile(new File(args.accept()));
            packager.setOutput(new File(args.accept()));
            applySigning(packager);
            packager.createPackage();
            return;
        }
        for (String command : DEVICE_COMMANDS) {
            if (args.acceptEquals(command)) {
                runDeviceCommand(command, args);
                return;
            }
        }
        // When arguments remain, the unknown word is consumed so it can be named in the message.
        throw new UsageError(args.peek() ? "Unknown command " + args.accept() : "No command given");
    }

    /**
     * After the options the positional order is fixed: output, then the descriptor or .airi, then
     * every remaining argument as a content file or folder.
     */
    private void runPackage(String target, Arguments args) throws Exception {
        readOptions(args);
        File output = new File(args.accept());
        File input = new File(args.accept());
        List<File> files = new ArrayList<File>();
        while (args.peek())
            files.add(new File(args.accept()));

        ApplicationPackager packager;
        // air and airi use the same packager; they differ only at the final step, where airi skips
        // signing.
        if (target.equals("air") || target.equals("airi")) {
            packager = new AIRPackager();
        } else if (target.startsWith("ipa-")) {
            IPAPackager ipa = new IPAPackager();
            // The whole target string, such as "ipa-ad-hoc", is passed on as the configuration.
            ipa.setPackageConfiguration(target);
            // "ipa-test-interpreter" sets the interpreter flag and "ipa-test" clears it; the
            // suffix is the only difference.
            ipa.setUseInterpreter(target.endsWith("-interpreter"));
            // Each IPA option is applied only when it was given, so the packager keeps its own
            // settings otherwise.
            if (m_profile != null)
                ipa.setMobileProvisioningProfile(m_profile);
            if (m_connectHost != null)
                ipa.setForOutgoingDebuggingConnection(m_connectHost, DEBUG_PORT);
            if (m_platformSDK != null)
                ipa.setDeviceSDKDirectory(m_platformSDK);
            packager = ipa;
        } else {
            throw new UsageError("Unknown target " + target);
        }
        packager.setListener(LISTENER);
        if (m_extdir != null)
            packager.addExtensionDirectory(m_extdir);

        // The choice rests on the file name alone: "app.airi" is treated as an intermediate file,
        // and any other name as a descriptor.
        if (input.getName().endsWith(".airi")) {
            packager.setIntermediateFile(input);
        } else {
            packager.setApplicationDescriptor(input);
            // Both the root (the current folder) and each content path are made absolute, so paths
            // given relative to the working folder line up with the root.
            File root = new File(".").getAbsoluteFile();
            for (File f : files)
                packager.addFileOrDir(f.getAbsoluteFile(), root, "", true);
        }
        packager.setOutput(output);

        // An intermediate is written unsigned, so airi needs no keystore options; every other
        // target goes through applySigning, which throws when they are missing.
        if (target.equals("airi")) {
            packager.createIntermediate();
        } else {
            applySigning(packager);
            packager.createPackage();
        }
    }

    /**
     * Options may come in any order; a repeated option keeps its last value, and any unknown
     * argument ends the command with a UsageError.
     */
    private void runDeviceCommand(String command, Arguments args) throws Exception {
        String platform = null;
        File platformSDK = null;
        String device = null;
        String appid = null;
        File apk = null;
        while (args.peek()) {
            if (args.acceptEquals("-platform"))
                platform = args.accept();
            else if (args.acceptEquals("-platformsdk"))
                platformSDK = new File(args.accept());
            else if (args.acceptEquals("-device"))
                device = args.accept();
            else if (args.acceptEquals("-appid"))
                appid = args.accept();
            else if (args.acceptEquals("-package"))
                apk = new File(args.accept());
            else
                throw new UsageError("Unknown option " + args.accept());
        }
        // Writing the test as "android".equals(platform) also covers a missing -platform, where
        // platform is still null.
        if (!"android".equals(platform))
            throw new UsageError(command + " needs -platform android");

        AndroidDeviceOperations android = new AndroidDeviceOperations();
        if (platformSDK != null)
            android.setAndroidDeviceSDK(new AndroidDeviceSDK(platformSDK));
        // From here on only the interface is used; without -device no device ID is set.
        ADTDeviceOperations operations = android;
        if (device != null)
            operations.setDeviceID(device);

        // apk and appid are passed on as given and are null when their option was absent. Because
        // the command always comes from DEVICE_COMMANDS, only -runtimeVersion reaches the final
        // else.
        if (command.equals("-installApp"))
            operations.installApplication(apk);
        else if (command.equals("-uninstallApp"))
            operations.uninstallApplication(appid);
        else if (command.equals("-launchApp"))
            operations.launchApplication(appid);
        else if (command.equals("-appVersion"))
            System.out.println(operations.getApplicationVersion(appid));
        else if (command.equals("-installRuntime"))
            operations.installRuntime(apk);
        else if (command.equals("-uninstallRuntime"))
            operations.uninstallRuntime();
        else
            System.out.println(operations.getRuntimeVersion());
    }

    /**
     * Reads the options that stand before the output file, in any order.
     */
    private void readOptions(Arguments args) throws UsageError {
        // The loop stops at the first argument that is not one of these options and leaves it
        // unread, so it becomes the output path. A repeated option overwrites the earlier value.
        while (true) {
            if (args.acceptEquals("-storetype"))
                m_storetype = args.accept();
            else if (args.acceptEquals("-keystore"))
                m_keystore = new File(args.accept());
            else if (args.acceptEquals("-storepass"))
                m_storepass = args.accept();
            else if (args.acceptEquals("-tsa"))
                m_tsa = args.accept();
            else if (args.acceptEquals("-provisioning-profile"))
                m_profile = new File(args.accept());
            else if (args.acceptEquals("-connect"))
                m_connectHost = args.accept();
            else if (args.acceptEquals("-extdir"))
                m_extdir = new File(args.accept());
            else if (args.acceptEquals("-platformsdk"))
                m_platformSDK = new File(args.accept());
            else
                return;
        }
    }

    /**
     * Hands the keystore's first key and its chain to the packager. The timestamp URL is set
     * after the key, because setting the key sets the packager's default URL.
     */
    private void applySigning(ApplicationPackager packager) throws Exception {
        // -tsa is optional; the other three are required before the keystore can be opened.
        if (m_storetype == null || m_keystore == null || m_storepass == null)
            throw new UsageError("Signing needs -storetype, -keystore and -storepass");
        // The -storetype value goes straight to KeyStore.getInstance, so "pkcs12" and "jks" work,
        // and an unknown type throws an exception that main reports with exit code 1.
        KeyStore store = KeyStore.getInstance(m_storetype);
        InputStream in = new FileInputStream(m_keystore);
        // The finally block closes the file even when load fails, for example on a wrong password.
        try {
            store.load(in, m_storepass.toCharArray());
        } finally {
            in.close();
        }
        // The first key entry in alias order is used; entries that hold only certificates are
        // skipped.
        for (Enumeration<String> aliases = store.aliases(); aliases.hasMoreElements();) {
            String alias = aliases.nextElement();
            if (store.isKeyEntry(alias)) {
                // The store password also unlocks the key, so a key with a different password
                // cannot be used.
                packager.setPrivateKey((PrivateKey) store.getKey(alias, m_storepass.toCharArray()));
                packager.setCertificateChain(store.getCertificateChain(alias));
                // When -tsa is absent the packager's default URL stays; "none" sets null.
                if (m_tsa != null)
                    packager.setTimestampURL(m_tsa.equals("none") ? null : m_tsa);
                return;
            }
        }
        throw new InvalidInputException("No key entry in keystore " + m_keystore.getPath());
    }

    /**
     * Prints each message.
     */
    private static final Listener LISTENER = new Listener() {
        // Shared by every packager that ADT creates; a Message is printed through its toString.
        public void message(Message message) {
            System.err.println(message);
        }

        public void progress(int done, int total) {
        }
    };

    /**
     * These stay null until readOptions sees the option; applySigning and runPackage treat null as
     * "not given".
     */
    private String m_storetype;
    private File m_keystore;
    private String m_storepass;
    private String m_tsa;
    private File m_profile;
    private String m_connectHost;
    private File m_extdir;
    private File m_platformSDK;
}
