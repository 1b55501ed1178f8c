/*
 * Builds a small SWF by hand and reads it through SWFUtils. getABCs must return both ABC blocks in
 * order from the FWS and CWS forms. exportToFile with compression must write a CWS whose ABCs are
 * the SHA-1 digests of the originals. A non-SWF or truncated input must throw IOException from the
 * constructor.
 */
package com.adobe.air.ipa;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;
import java.util.zip.DeflaterOutputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * SWFUtils: the ABCs of DoABC (72, body = ABC) and DoABC2 (82, flags and name first) tags, and the
 * stripped SWF that AOT packaging stores in place of the app's SWF.
 */
class SWFUtilsTest {

    static final byte[] ABC1 = "first-abc-bytes".getBytes();
    /**
     * 100 bytes is more than the 62 that the short header can hold.
     */
    static final byte[] ABC2 = new byte[100]; // long-form tag header
    static {
        Arrays.fill(ABC2, (byte) 'x');
    }

    /**
     * A SWF holding DoABC(ABC1) in a short tag, an empty ShowFrame, DoABC2(ABC2) in a long tag, End;
     * CWS (zlib after the 8-byte header) when asked.
     */
    static byte[] swf(boolean compressed) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // After the 8-byte header come a 1-byte empty RECT, a frame rate of 24.0 as little-endian
        // 8.8 fixed point, and a frame count of 1.
        body.write(new byte[] { 0, 0, 24, 1, 0 });
        // The short header is code<<6 | length, little-endian: for code 72 and 15 bytes that is
        // 0x120F, written as 0x0F then 0x12 (72>>2).
        body.write(new byte[] { (byte) ((72 << 6) | ABC1.length), 72 >> 2 });
        body.write(ABC1);
        body.write(new byte[] { 1 << 6, 0 });
        // A length of 0x3f marks the long form; 106 counts the 4 flag bytes, n and its NUL, and
        // the 100 ABC bytes.
        body.write(new byte[] { (byte) ((82 << 6) | 0x3f), 82 >> 2, 106, 0, 0, 0, 0, 0, 0, 0, 'n', 0 });
        body.write(ABC2);
        body.write(new byte[] { 0, 0 });
        // The header's length counts the uncompressed file: 8 + 138 = 146, which fits in the low
        // byte.
        int length = 8 + body.size();
        ByteArrayOutputStream swf = new ByteArrayOutputStream();
        swf.write(new byte[] { (byte) (compressed ? 'C' : 'F'), 'W', 'S', 10, (byte) length, 0, 0, 0 });
        if (compressed)
            try (DeflaterOutputStream z = new DeflaterOutputStream(swf)) {
                body.writeTo(z);
            }
        else
            body.writeTo(swf);
        return swf.toByteArray();
    }

    static SWFUtils read(byte[] swf, boolean compress) throws Exception {
        return new SWFUtils(new ByteArrayInputStream(swf), compress, true);
    }

    @Test
    void getABCsGivesDoABCAndDoABC2InOrderFromFwsAndCws() throws Exception {
        for (boolean compressed : new boolean[] { false, true }) {
            List<byte[]> abcs = read(swf(compressed), false).getABCs();
            assertEquals(2, abcs.size(), "compressed " + compressed);
            assertArrayEquals(ABC1, abcs.get(0));
            assertArrayEquals(ABC2, abcs.get(1));
        }
    }

    @Test
    void exportToFileReplacesEachAbcWithItsSha1AndCompressesWhenAsked(@TempDir File dir) throws Exception {
        File out = new File(dir, "stripped.swf");
        read(swf(false), true).exportToFile(out);
        byte[] written = Files.readAllBytes(out.toPath());
        assertEquals('C', written[0]);
        List<byte[]> abcs = read(written, false).getABCs();
        MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
        assertEquals(2, abcs.size());
        assertArrayEquals(sha1.digest(ABC1), abcs.get(0));
        assertArrayEquals(sha1.digest(ABC2), abcs.get(1));
    }

    @Test
    void inputThatIsNotAWholeSwfIsAnIOException() throws Exception {
        // 40 bytes ends inside the DoABC2 tag, whose declared length runs past the end.
        byte[] truncated = Arrays.copyOf(swf(false), 40);
        for (byte[] bad : new byte[][] { "PK\3\4 not a swf".getBytes(), truncated })
            assertThrows(IOException.class, () -> read(bad, false));
    }
}
