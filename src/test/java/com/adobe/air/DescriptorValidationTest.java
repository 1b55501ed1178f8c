/*
 * Checks that packaging refuses bad application descriptors, both through the command line and
 * through the packager object. Each command-line case writes app.xml and runs adt in a temporary
 * folder using the shared Fixtures helpers. It then expects a nonzero exit, an error line that
 * names app.xml with the expected code, and no package left behind. The library case shows that
 * validate throws the first message when no listener is set, and hands that message to the
 * listener once one is registered.
 */
package com.adobe.air;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.adobe.air.validator.DescriptorValidationException;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A bad application descriptor is refused with a numbered message.
 */
public class DescriptorValidationTest {

    /**
     * Minimal window body pointing at Hello.swf, which every test writes, so each case differs
     * only in what it adds after this.
     */
    private static final String CONTENT = "<initialWindow><content>Hello.swf</content></initialWindow>";
    /**
     * Names icon.png, which the tests write as a 57-pixel square; both places that use this entry
     * expect code 201.
     */
    private static final String ICON = "<icon><image48x48>icon.png</image48x48></icon>";

    /**
     * JUnit makes one fresh folder per test method, so all cases in the loop share it, and later
     * cases would see anything an earlier one wrote.
     */
    @TempDir
    File dir;

    @Test
    void refusesEachBadDescriptorWithItsNumber() throws Exception {
        File store = Fixtures.keystore(dir, true);
        // Hello.swf is SWF version 11 and New.swf is version 12; the 305 case points content at
        // New.swf, so the two versions differ on purpose.
        Files.write(new File(dir, "Hello.swf").toPath(), Fixtures.swf(11, new byte[] { 1 }));
        Files.write(new File(dir, "New.swf").toPath(), Fixtures.swf(12, new byte[] { 1 }));
        Fixtures.png(new File(dir, "icon.png"), 57);

        // Each row pairs an expected code with a descriptor. Code 105 appears twice: once for an
        // aspectRatio of diagonal and once for a CFBundleVersion key inside iPhone InfoAdditions.
        // The 104 row removes the filename element from the generated text, and the 101 row uses
        // the namespace version 9.9.
        String[][] cases = {
            { "105", Fixtures.descriptor("2.6", "<initialWindow><content>Hello.swf</content>"
                    + "<aspectRatio>diagonal</aspectRatio></initialWindow>") },
            { "201", Fixtures.descriptor("2.6", CONTENT + ICON) },
            { "304", Fixtures.descriptor("2.6", "<initialWindow><content>icon.png</content></initialWindow>") },
            { "305", Fixtures.descriptor("2.6", "<initialWindow><content>New.swf</content></initialWindow>") },
            { "105", Fixtures.descriptor("2.6", CONTENT
                    + "<iPhone><InfoAdditions><![CDATA[<key>CFBundleVersion</key><string>9</string>]]></InfoAdditions></iPhone>") },
            { "102", Fixtures.descriptor("2.6", CONTENT + "<colour>red</colour>") },
            { "104", Fixtures.descriptor("2.6", CONTENT).replace("<filename>Hello</filename>", "") },
            { "101", Fixtures.descriptor("9.9", CONTENT) },
            { "110", Fixtures.descriptor("2.6", CONTENT + "<extensions><extensionID>x.y</extensionID></extensions>") },
        };
        // Every case overwrites the same app.xml and targets the same out.air.
        for (String[] c : cases) {
            Fixtures.write(new File(dir, "app.xml"), c[1]);
            List<String> args = new ArrayList<String>(List.of("-package", "-target", "air"));
            args.addAll(List.of(Fixtures.signing(store, "none")));
            // All files are passed in every case, so only the descriptor changes from one case to
            // the next.
            args.addAll(List.of("out.air", "app.xml", "Hello.swf", "New.swf", "icon.png"));
            Fixtures.Result result = Fixtures.adt(dir, args.toArray(new String[0]));
            // The descriptor text is the failure message, so a broken case identifies itself.
            assertNotEquals(0, result.code(), c[1]);
            // The trailing colon keeps a shorter code from matching a longer one: "error 10:" does
            // not occur inside "error 105:".
            assertTrue(result.out().contains("app.xml") && result.out().contains("error " + c[0] + ":"), result.out());
            // Checked after every case: because the folder is shared, a package written by any
            // case would still be there for the next check.
            assertFalse(new File(dir, "out.air").exists());
        }
    }

    /**
     * A descriptor in the 2.6 namespace packaged for the airi target must fail with code 108 and
     * leave no out.airi.
     */
    @Test
    void intermediateTakesNamespacesUpTo25() throws Exception {
        Files.write(new File(dir, "Hello.swf").toPath(), Fixtures.swf(11, new byte[] { 1 }));
        Fixtures.write(new File(dir, "app.xml"), Fixtures.descriptor("2.6", CONTENT));
        Fixtures.Result result = Fixtures.adt(dir, "-package", "-target", "airi", "out.airi", "app.xml", "Hello.swf");
        assertNotEquals(0, result.code());
        assertTrue(result.out().contains("error 108:"), result.out());
        assertFalse(new File(dir, "out.airi").exists());
    }

    /**
     * Uses the same descriptor as the 201 case, but drives AIRPackager in-process instead of the
     * command line.
     */
    @Test
    void validateReportsTheFirstMessageToTheListenerOrThrowsIt() throws Exception {
        Files.write(new File(dir, "Hello.swf").toPath(), Fixtures.swf(11, new byte[] { 1 }));
        Fixtures.png(new File(dir, "icon.png"), 57);
        File descriptor = Fixtures.write(new File(dir, "app.xml"), Fixtures.descriptor("2.6", CONTENT + ICON));
        List<Message> messages = new ArrayList<Message>();
        AIRPackager packager = new AIRPackager();
        packager.setApplicationDescriptor(descriptor);
        packager.addFileOrDir(new File(dir, "Hello.swf"), dir, "", true);
        packager.addFileOrDir(new File(dir, "icon.png"), dir, "", true);
        try {
            // With no listener set, validate must throw; reaching the fail call means it returned
            // normally.
            packager.validate();
            fail("without a listener the failure is thrown");
        } catch (DescriptorValidationException e) {
            assertEquals(201, e.getFirstMessage().getCode());
        }
        // After a listener is registered, the same validation returns normally and delivers
        // exactly one message carrying the code the exception carried.
        packager.setListener(new Listener() {
            public void message(Message message) {
                messages.add(message);
            }

            // Listener requires this method, but the test ignores progress.
            public void progress(int done, int total) {
            }
        });
        packager.validate();
        assertEquals(1, messages.size());
        assertEquals(201, messages.get(0).getCode());
    }
}
