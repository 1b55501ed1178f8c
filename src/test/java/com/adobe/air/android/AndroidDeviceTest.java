/*
 * Drives the Android device commands of adt against a scripted adb chosen by environment
 * variables. ADB_STUB_STATE names a path whose state survives between separate runs, and
 * ADB_STUB_DEVICES lists the attached serials. Each command runs in its own child JVM, so install,
 * query and uninstall steps only see each other through that shared state.
 */
package com.adobe.air.android;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adobe.air.Fixtures;
import com.adobe.air.Fixtures.Result;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Android device commands, run through the jar against the stand-in adb. */
class AndroidDeviceTest {

    /**
     * Builds "command -platform android [-platformsdk SDK] opts"; when sdk is false the SDK option
     * is left out, which the refusal cases use.
     */
    private static Result adb(File dir, Map<String, String> env, boolean sdk, String command, String... opts)
            throws Exception {
        List<String> args = new ArrayList<>(List.of(command, "-platform", "android"));
        if (sdk)
            args.addAll(List.of("-platformsdk", Fixtures.ANDROID_SDK.getPath()));
        args.addAll(Arrays.asList(opts));
        return Fixtures.adt(dir, env, args.toArray(new String[0]));
    }

    /**
     * Fails with the tool's output on a nonzero exit; the output is trimmed so that a bare value
     * such as a version code compares exactly.
     */
    private static String ok(File dir, Map<String, String> env, String command, String... opts) throws Exception {
        Result r = adb(dir, env, true, command, opts);
        assertEquals(0, r.code(), command + ": " + r.out());
        return r.out().trim();
    }

    @Test
    void appAndRuntimeLifecycle(@TempDir File dir) throws Exception {
        // A single device is listed, so no command needs -device.
        Map<String, String> env = Map.of("ADB_STUB_STATE", dir.getPath() + "/state", "ADB_STUB_DEVICES", "emulator-5554");
        File apk = Fixtures.zip(new File(dir, "Hello.apk"), "AndroidManifest.xml",
                "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
                        + " package=\"air.com.example.Hello\" android:versionCode=\"7\"/>");
        ok(dir, env, "-installApp", "-package", apk.getPath());
        // The app id is given without the air. prefix that the package name carries, and the
        // reported version is the manifest's versionCode 7.
        assertEquals("7", ok(dir, env, "-appVersion", "-appid", "com.example.Hello"));
        ok(dir, env, "-launchApp", "-appid", "com.example.Hello");
        ok(dir, env, "-uninstallApp", "-appid", "com.example.Hello");
        // A second uninstall must fail, which proves the first one really removed the package from
        // the shared state.
        Result again = adb(dir, env, true, "-uninstallApp", "-appid", "com.example.Hello");
        assertTrue(again.code() != 0 && again.out().contains("Failed to find package"), again.out());

        ok(dir, env, "-installRuntime");
        assertEquals("3101", ok(dir, env, "-runtimeVersion")); // the emulator Runtime.apk's versionCode
        ok(dir, env, "-uninstallRuntime");
        // Once the runtime is uninstalled, asking for its version must fail.
        assertTrue(adb(dir, env, true, "-runtimeVersion").code() != 0);
    }

    @Test
    void refusals(@TempDir File dir) throws Exception {
        String state = dir.getPath() + "/state";
        Map<String, String> one = Map.of("ADB_STUB_STATE", state, "ADB_STUB_DEVICES", "emulator-5554");
        Map<String, String> two = Map.of("ADB_STUB_STATE", state, "ADB_STUB_DEVICES", "emulator-5554 0123ABCD");
        // Columns are: environment, whether to pass the SDK, text the output must contain, exact
        // exit code (or -1 for any nonzero), and the command with its options. With two devices
        // and no choice the output must mention -device; without the SDK the exit must be 13.
        Object[][] cases = {
                { two, true, "-device", -1, new String[] { "-appVersion", "-appid", "com.example.Hello" } },
                { one, false, "Could not locate adb", 13, new String[] { "-runtimeVersion" } },
                { one, true, "Cannot find <apk-file>", -1, new String[] { "-installApp", "-package", "missing.apk" } } };
        for (Object[] c : cases) {
            String[] a = (String[]) c[4];
            @SuppressWarnings("unchecked")
            Result r = adb(dir, (Map<String, String>) c[0], (Boolean) c[1], a[0], Arrays.copyOfRange(a, 1, a.length));
            assertTrue(r.out().contains((String) c[2]) && r.code() != 0, r.out());
            // A negative expected code means only the nonzero check above applies.
            if ((Integer) c[3] >= 0)
                assertEquals(c[3], r.code());
        }
    }
}
