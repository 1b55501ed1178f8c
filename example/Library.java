/*
 * Runs two library calls in turn. First it opens an AIROutputStream on a file, adds one extension
 * zip to it and closes it. Then it calls the manifest handler with a listener that prints each
 * message to standard error and ignores progress, and prints what the handler returns.
 */
import com.adobe.air.AIROutputStream;
import com.adobe.air.Listener;
import com.adobe.air.Message;
import com.adobe.air.apk.AppManifestHandler;

import java.io.File;
import java.util.zip.ZipFile;

/**
 * The library calls: copies Vibe.ane into out/Vibe-copy.zip, and rewrites AndroidManifest.xml
 * for one app into AndroidManifest.xmlAppSpecific.
 */
public class Library {
    public static void main(String[] args) throws Exception {
        // The out folder must exist before the stream opens a file inside it; mkdirs does nothing
        // when the folder is already there.
        new File("out").mkdirs();
        AIROutputStream out = new AIROutputStream();
        out.open(new File("out/Vibe-copy.zip"));
        out.addANEFile(new ZipFile("Vibe.ane"), false);
        out.close();

        Listener listener = new Listener() {
            public void message(Message message) {
                System.err.println(message);
            }

            public void progress(int done, int total) {
            }
        };
        System.out.println(AppManifestHandler.createAppSpecificManifestXml("AndroidManifest.xml",
                "air.com.example.Other", 12, listener, "app.xml", true));
    }
}
