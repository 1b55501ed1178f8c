/*
 * Drives an IPAPackager through a shell-app compile: it sets the output and the target, adds two
 * extra ABC files in that order, and then calls compileShellApp.
 */
import com.adobe.air.ipa.IPAPackager;

import java.io.File;

/**
 * Compiles a shell application from two .abc files; writes out/Two, named after the last one.
 */
public class ShellApp {
    public static void main(String[] args) throws Exception {
        // Creates the out folder before the packager is given a path inside it.
        new File("out").mkdirs();
        IPAPackager packager = new IPAPackager();
        packager.setOutput(new File("out/Shell.ipa"));
        packager.setTarget("arm-shell");
        packager.addExtraABC("one.abc");
        packager.addExtraABC("Two.abc");
        packager.compileShellApp();
    }
}
