/*
 * Helpers that rewrite PNG images held fully in memory. One redraws the image with a transparent
 * margin and re-encodes it. The other splices a tEXt chunk into the raw bytes without decoding the
 * image. Both read the entire input and return the result as a ByteArrayInputStream.
 */
package com.adobe.png;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;

import javax.imageio.ImageIO;

/**
 * Changes to PNG images; each method reads a whole PNG and returns the new one as a stream.
 */
public class PNGUtils
{
    /**
     * Adds a transparent border of px pixels on each side: a 48x48 image becomes 50x50 with px 1.
     */
    public static InputStream addTransparentBorder(InputStream in, int px) throws IOException
    {
        BufferedImage image = ImageIO.read(in);
        // ImageIO returns null when no reader recognizes the data.
        if (image == null)
        {
            throw new IOException("not a readable PNG image");
        }
        // The new ARGB pixels start fully transparent, so only the drawn area is opaque.
        BufferedImage bordered = new BufferedImage(image.getWidth() + 2 * px, image.getHeight() + 2 * px, BufferedImage.TYPE_INT_ARGB);
        bordered.getGraphics().drawImage(image, px, px, null);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(bordered, "png", out);
        return new ByteArrayInputStream(out.toByteArray());
    }

    /**
     * Inserts a tEXt chunk, key = text followed by version, right after the IHDR chunk.
     */
    public static InputStream updatePNGMetadata(InputStream in, String key, String text, String version) throws IOException
    {
        byte[] png = in.readAllBytes();
        ByteBuffer buf = ByteBuffer.wrap(png);
        // 33 bytes is the signature plus a full IHDR chunk; the first chunk's type sits at bytes
        // 12 to 15 and must be IHDR.
        if (png.length < 33 || buf.getLong(0) != 0x89504E470D0A1A0AL || buf.getInt(12) != 0x49484452)
        {
            throw new IOException("not a PNG image");
        }
        // Signature, plus the length, type and CRC fields, plus the IHDR data length; for the
        // standard 13-byte IHDR this is 33.
        int ihdrEnd = 8 + 12 + buf.getInt(8);

        // Key and text are separated by a NUL as tEXt requires, while text and version are joined
        // with nothing between.
        byte[] data = (key + "\0" + text + version).getBytes(StandardCharsets.ISO_8859_1);
        ByteBuffer chunk = ByteBuffer.allocate(12 + data.length);
        chunk.putInt(data.length).put("tEXt".getBytes(StandardCharsets.US_ASCII)).put(data);
        CRC32 crc = new CRC32();
        // The CRC covers the chunk type and data but not the length field, hence offset 4.
        crc.update(chunk.array(), 4, 4 + data.length);
        chunk.putInt((int) crc.getValue());

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The new chunk goes between IHDR and the rest of the file, which is copied unchanged.
        out.write(png, 0, ihdrEnd);
        out.write(chunk.array());
        out.write(png, ihdrEnd, png.length - ihdrEnd);
        return new ByteArrayInputStream(out.toByteArray());
    }
}
