/*
 * Parses a SWF once, in the constructor, into an uncompressed body and a list of tag offsets that
 * getABCs and exportToFile then read. The constructor inflates a CWS body, skips the frame header,
 * and walks tag headers until the End tag or the body's end, checking each length against the
 * body. getABCs copies out the ABC bytes. exportToFile rebuilds the body tag by tag, rewriting
 * only DoABC tags when stripping, and writes a fresh 8-byte header.
 */
package com.adobe.air.ipa;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

/**
 * Reads an uncompressed (FWS) or zlib compressed (CWS) SWF, gives the ABC bytes of its DoABC
 * tags and writes the SWF back with each ABC replaced by its SHA-1.
 */
public class SWFUtils
{
	/** DoABC without a header: the tag body is the ABC. */
	private static final int TAG_DO_ABC = 72;
	/** DoABC with a header: 4 bytes of flags and a NUL-terminated name precede the ABC. */
	private static final int TAG_DO_ABC2 = 82;
	private static final int TAG_END = 0;

	/** One tag of the SWF body: offsets into m_body; abcStart is -1 when the tag holds no ABC. */
	private static class Tag
	{
		/**
		 * start is the tag header, dataStart the body after the short or long length, and end one
		 * past the body.
		 */
		int code, start, dataStart, abcStart, end;
	}

	private boolean m_compress;
	private boolean m_strip;
	private int m_version;
	/** The SWF after its 8-byte header, uncompressed. */
	private byte[] m_body;
	/** Offset in m_body of the first tag (after the frame size, rate and count). */
	private int m_tagsStart;
	private List<Tag> m_tags = new ArrayList<Tag>();
	/**
	 * Reused for every stripped ABC; digest() resets it between tags.
	 */
	private MessageDigest m_digest;

	/**
	 * @param swf the SWF; read to its end, not closed
	 * @param compress whether exportToFile writes a compressed (CWS) SWF
	 * @param strip whether exportToFile replaces each ABC by its SHA-1
	 * @throws IOException when the stream is not an FWS or CWS SWF
	 */
	public SWFUtils(InputStream swf, boolean compress, boolean strip)
		throws IOException, NoSuchAlgorithmException
	{
		m_compress = compress;
		m_strip = strip;
		m_digest = MessageDigest.getInstance("SHA-1");

		byte[] bytes = swf.readAllBytes();
		// Only the signature letters and minimum length are checked; the version byte is kept as
		// given.
		if (bytes.length < 8 || (bytes[0] != 'F' && bytes[0] != 'C') || bytes[1] != 'W' || bytes[2] != 'S')
			throw new IOException("Invalid swf: not an uncompressed or zlib compressed SWF file");
		m_version = bytes[3] & 0xff;
		if (bytes[0] == 'C')
		{
			// In a CWS file everything after the 8-byte header is one zlib stream; the header's
			// length field is never read.
			InputStream in = new InflaterInputStream(new ByteArrayInputStream(bytes, 8, bytes.length - 8));
			m_body = in.readAllBytes();
			in.close();
		}
		else
			m_body = Arrays.copyOfRange(bytes, 8, bytes.length);

		// frame size: a RECT of 5 + 4 * nbits bits, then frame rate and frame count (2 bytes each)
		int nbits = m_body.length > 0 ? (m_body[0] & 0xff) >>> 3 : 0;
		m_tagsStart = (5 + 4 * nbits + 7) / 8 + 4;
		checkBounds(m_tagsStart);

		int pos = m_tagsStart;
		while (pos < m_body.length)
		{
			Tag tag = new Tag();
			tag.start = pos;
			checkBounds(pos + 2);
			// The 16-bit header holds the code in its top 10 bits and a short length in the low 6;
			// 0x123F gives code 72 (DoABC) and length 63.
			int codeAndLength = readUnsigned(pos, 2);
			tag.code = codeAndLength >>> 6;
			long length = codeAndLength & 0x3f;
			tag.dataStart = pos + 2;
			// A short length of 63 means the real length follows as a 32-bit little-endian value.
			if (length == 0x3f)
			{
				checkBounds(tag.dataStart + 4);
				// The mask reads the length as unsigned, so a huge value fails checkBounds instead
				// of turning negative.
				length = readUnsigned(tag.dataStart, 4) & 0xffffffffL;
				tag.dataStart += 4;
			}
			// A tag that runs past the body throws before it is recorded.
			checkBounds(tag.dataStart + length);
			tag.end = (int) (tag.dataStart + length);

			tag.abcStart = -1;
			if (tag.code == TAG_DO_ABC)
				tag.abcStart = tag.dataStart;
			else if (tag.code == TAG_DO_ABC2)
			{
				// The 4 flag bytes are skipped, then the scan finds the name's NUL; the ABC starts
				// right after it.
				int p = tag.dataStart + 4;
				while (p < tag.end && m_body[p] != 0)
					p++;
				if (p >= tag.end)
					throw new IOException("Invalid swf: DoABC tag without a name");
				tag.abcStart = p + 1;
			}
			m_tags.add(tag);
			pos = tag.end;
			// Parsing stops at the End tag, and bytes after it are neither kept nor written back.
			if (tag.code == TAG_END)
				break;
		}
	}

	/** The ABC bytes of each DoABC tag, in tag order. */
	public List<byte[]> getABCs()
	{
		List<byte[]> abcs = new ArrayList<byte[]>();
		for (Tag tag : m_tags)
			if (tag.abcStart >= 0)
				abcs.add(Arrays.copyOfRange(m_body, tag.abcStart, tag.end));
		return abcs;
	}

	/** Writes the SWF, each ABC replaced by its SHA-1 when stripping, compressed when asked. */
	public void exportToFile(File f) throws IOException
	{
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// The frame header is copied unchanged.
		body.write(m_body, 0, m_tagsStart);
		for (Tag tag : m_tags)
		{
			// Tags without ABC, and every tag when not stripping, are copied byte for byte with
			// their original headers.
			if (tag.abcStart < 0 || !m_strip)
			{
				body.write(m_body, tag.start, tag.end - tag.start);
				continue;
			}
			m_digest.update(m_body, tag.abcStart, tag.end - tag.abcStart);
			byte[] digest = m_digest.digest();
			// The new length is the DoABC2 flags and name (none for DoABC) plus the 20-byte
			// digest; a DoABC2 named "frame1" gives 4 + 7 + 20 = 31 and takes a short header.
			int length = tag.abcStart - tag.dataStart + digest.length;
			// The short form is used only below 63, because 63 marks the long form.
			if (length < 0x3f)
				writeUnsigned(body, (tag.code << 6) | length, 2);
			else
			{
				writeUnsigned(body, (tag.code << 6) | 0x3f, 2);
				writeUnsigned(body, length, 4);
			}
			body.write(m_body, tag.dataStart, tag.abcStart - tag.dataStart);
			body.write(digest);
		}

		OutputStream out = new FileOutputStream(f);
		try
		{
			out.write(new byte[] { (byte) (m_compress ? 'C' : 'F'), 'W', 'S', (byte) m_version });
			// The length field is the uncompressed size including the 8-byte header, even when the
			// body is compressed.
			writeUnsigned(out, 8 + body.size(), 4);
			if (m_compress)
			{
				DeflaterOutputStream zout = new DeflaterOutputStream(out);
				body.writeTo(zout);
				// finish completes the zlib stream without closing it; the finally block closes
				// the file.
				zout.finish();
			}
			else
				body.writeTo(out);
		}
		finally
		{
			out.close();
		}
	}

	private void checkBounds(long end) throws IOException
	{
		if (end > m_body.length)
			throw new IOException("Invalid swf: truncated SWF file");
	}

	/** Little-endian unsigned value of n bytes at pos. */
	private int readUnsigned(int pos, int n)
	{
		int value = 0;
		// The bytes are read from the highest one down while shifting, so they are taken
		// little-endian: 0x3F then 0x12 gives 0x123F.
		for (int i = n - 1; i >= 0; i--)
			value = (value << 8) | (m_body[pos + i] & 0xff);
		return value;
	}

	private static void writeUnsigned(OutputStream out, int value, int n) throws IOException
	{
		for (int i = 0; i < n; i++)
			out.write(value >>> (8 * i));
	}
}
