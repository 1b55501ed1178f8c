/*
 * Finds the end-of-central-directory record near the end of the file and reads the whole central
 * directory into memory. For each file header it keeps the entry name and its Unix mode in two
 * parallel lists. Callers then walk the zip's entries in order, calling advanceHeader with each
 * name before getPermissions. The forward-only cursor makes repeated names match their headers one
 * after another.
 */
package com.adobe.air;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

/**
 * Reads the Unix permissions of a zip's entries from its central directory, which
 * java.util.zip does not expose. The headers are visited in central-directory order, the order
 * in which ZipFile enumerates its entries.
 */
public class CentralDirectoryReader {

    private static final int END_SIGNATURE = 0x06054b50;
    private static final int HEADER_SIGNATURE = 0x02014b50;
    private static final int HOST_UNIX = 3;

    /**
     * Reads the central directory of an open zip file.
     * @param zip the zip, read again from its file
     * @throws IOException if the file cannot be read or has no central directory
     */
    public CentralDirectoryReader(ZipFile zip) throws IOException {
        RandomAccessFile file = new RandomAccessFile(zip.getName(), "r");
        try {
            // The end record is the last 22 bytes, followed by a comment of up to 65535 bytes.
            int tailLength = (int) Math.min(file.length(), 22 + 65535);
            byte[] tail = new byte[tailLength];
            file.seek(file.length() - tailLength);
            file.readFully(tail);
            // Scanned backward from the latest place the record can start; a file shorter than 22
            // bytes leaves end negative and fails below.
            int end = tailLength - 22;
            while (end >= 0 && readInt(tail, end) != END_SIGNATURE)
                end--;
            if (end < 0)
                throw new IOException("no zip central directory in " + zip.getName());

            // Offsets 12 and 16 of the end record hold the directory's size and its start, and the
            // start is read as unsigned.
            byte[] directory = new byte[readInt(tail, end + 12)];
            file.seek(readInt(tail, end + 16) & 0xffffffffL);
            file.readFully(directory);
            // Each header is 46 fixed bytes followed by the name, extra field and comment, whose
            // lengths at offsets 28, 30 and 32 give the step to the next header; the loop stops at
            // the first bytes that are not a header.
            for (int p = 0; p + 46 <= directory.length && readInt(directory, p) == HEADER_SIGNATURE;) {
                int nameLength = readShort(directory, p + 28);
                // The high byte of "version made by" is the host system; on Unix the high 16
                // bits of the external attributes hold the file mode.
                boolean unix = (directory[p + 5] & 0xff) == HOST_UNIX;
                m_names.add(new String(directory, p + 46, nameLength, StandardCharsets.UTF_8));
                // e.g. external attributes 0x81A40000 give mode 0x81A4, which is octal 100644.
                m_permissions.add(unix ? (readInt(directory, p + 38) >>> 16) & 0xffffL : 0L);
                p += 46 + nameLength + readShort(directory, p + 30) + readShort(directory, p + 32);
            }
        } finally {
            file.close();
        }
    }

    /**
     * Moves to the next header with the given name; getPermissions then returns its mode.
     * @param name the entry name, as ZipFile enumerates it
     */
    public void advanceHeader(String name) {
        // Reset first, so a name that is not found gives 0 and leaves the cursor where it was.
        m_current = 0;
        for (int i = m_next; i < m_names.size(); i++) {
            if (m_names.get(i).equals(name)) {
                m_current = m_permissions.get(i);
                m_next = i + 1;
                return;
            }
        }
    }

    /**
     * @return the Unix mode of the current entry, or 0 when the zip was not made on Unix
     */
    public long getPermissions() {
        return m_current;
    }

    public void close() throws IOException {
        m_names.clear();
        m_permissions.clear();
    }

    private static int readShort(byte[] b, int i) {
        // Little-endian, as zip fields are: bytes 0x34 then 0x12 give 0x1234.
        return (b[i] & 0xff) | (b[i + 1] & 0xff) << 8;
    }

    private static int readInt(byte[] b, int i) {
        return readShort(b, i) | readShort(b, i + 2) << 16;
    }

    private List<String> m_names = new ArrayList<String>();
    private List<Long> m_permissions = new ArrayList<Long>();
    private int m_next = 0;
    private long m_current = 0;
}
