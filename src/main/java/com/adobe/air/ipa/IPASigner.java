/*
 * Produces both signatures of an iOS package. createSignatureDocument turns the per-entry digests
 * gathered in the CodeSigner base into the CodeResources plist. The caller then feeds the
 * Info.plist and CodeResources bytes to the update methods, sets the key, chain, app id,
 * entitlements and executable, and calls prepareToSign before signMacho, which reads the
 * entitlements blob that prepareToSign builds. signMacho edits the executable in memory: it hashes
 * every page and the special slots into a CodeDirectory, signs that with CMS, and writes the file
 * back only after every check has passed.
 */
package com.adobe.air.ipa;

import com.adobe.air.Plist;
import com.adobe.ucf.CodeSigner;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Map;

import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/**
 * Signs an .ipa: the signature document is _CodeSignature/CodeResources (the SHA-1 of every
 * signed entry and the resource rules), and signMacho embeds a code signature in the
 * application's 32-bit Mach-O executable that binds its pages, the Info.plist, CodeResources and
 * the entitlements.
 */
public class IPASigner extends CodeSigner
{
    /**
     * Each code slot hashes one 4096-byte page of the executable.
     */
    private static final int PAGE_SIZE = 4096;
    /**
     * Length of a SHA-1 digest, which is the size of every CodeDirectory slot.
     */
    private static final int HASH_SIZE = 20;
    /**
     * Load command types, compared with the first word of each command.
     */
    private static final int LC_SEGMENT = 0x1;
    private static final int LC_CODE_SIGNATURE = 0x1d;
    /** The empty requirement set: magic, length, count 0. */
    private static final byte[] REQUIREMENTS = { (byte) 0xfa, (byte) 0xde, 0x0c, 0x01, 0, 0, 0, 12, 0, 0, 0, 0 };

    @Override
    protected String getDigestAlgorithm()
    {
        // SHA-1, the same hash that sha1 uses for the CodeDirectory slots.
        return "SHA-1";
    }

    /**
     * @return the CodeResources plist: "files" maps each signed path to its SHA-1, then the
     *         "rules" of ResourceRules.plist
     */
    @Override
    public byte[] createSignatureDocument() throws IOException, GeneralSecurityException
    {
        Plist plist = new Plist();
        Plist.DictionaryNode files = plist.getRootDictionary().putDictionary("files");
        // Each key is an entry path and each value its digest, written as a data node in the map's
        // iteration order.
        for (Map.Entry<String, byte[]> entry : m_digests.entrySet())
        {
            files.putData(entry.getKey(), entry.getValue());
        }

        // getResourceAsStream gives null when the resource is absent, so the rules file must be
        // packaged with these classes.
        InputStream in = IPASigner.class.getResourceAsStream(IPAOutputStream.RESOURCE_RULES_PLIST);
        String rules = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        in.close();
        // Only the text between the first <dict> and the last </dict> is kept (6 is the length of
        // "<dict>"), so the rules' keys sit in the root dictionary beside "files" instead of
        // nesting a second root.
        plist.getRootDictionary().addDictionaryFragment(rules.substring(rules.indexOf("<dict>") + 6, rules.lastIndexOf("</dict>")));

        return plist.getXMLString().getBytes(StandardCharsets.UTF_8);
    }

    public void updateInfoPlistDigest(byte[] bytes, int numBytes)
    {
        // Only the first numBytes of the buffer are hashed, so a larger, reused buffer can be
        // passed in.
        m_infoPlistDigest = sha1(bytes, 0, numBytes);
    }

    public void updateCodeResourcesDigest(byte[] bytes, int numBytes)
    {
        m_codeResourcesDigest = sha1(bytes, 0, numBytes);
    }

    public void setEntitlementsPlist(EntitlementsPlist plist)
    {
        m_entitlementsPlist = plist;
    }

    public void setAppIdentifier(String appId)
    {
        m_appIdentifier = appId;
    }

    public void setMachoFile(File file)
    {
        m_machoFile = file;
    }

    /**
     * Checks that everything signMacho needs is set, and builds the entitlements blob.
     */
    public void prepareToSign() throws IOException
    {
        // The checks run in this order and only the first gap is named; with neither key nor chain
        // the message says "no private key". m_privateKey and m_certificateChain belong to the
        // base class.
        String missing = m_privateKey == null ? "private key"
                : m_certificateChain == null || m_certificateChain.length == 0 ? "certificate"
                : m_appIdentifier == null ? "application identifier"
                : m_entitlementsPlist == null ? "entitlements"
                : m_infoPlistDigest == null ? IPAOutputStream.INFO_PLIST
                : m_codeResourcesDigest == null ? "CodeResources" : null;
        if (missing != null)
        {
            throw new IOException("Cannot sign the application: no " + missing + ".");
        }
        byte[] xml = m_entitlementsPlist.getXMLString().getBytes(StandardCharsets.UTF_8);
        // An 8-byte header (magic, then the total length, big-endian by ByteBuffer's default) is
        // followed by the XML; 300 bytes of XML give a 308-byte blob whose length field is 308.
        m_entitlementsBlob = ByteBuffer.allocate(8 + xml.length).putInt(0xfade7171).putInt(8 + xml.length).put(xml).array();
    }

    /**
     * Embeds the code signature: adds an LC_CODE_SIGNATURE command in the free space after the
     * load commands, appends the signature (16-aligned) at the end of the file, and grows the
     * __LINKEDIT segment, which must be the last, over it. The signature is a SuperBlob holding
     * the CodeDirectory, the empty requirement set, the entitlements and a CMS signature of the
     * CodeDirectory.
     */
    public void signMacho() throws IOException, GeneralSecurityException
    {
        byte[] file = Files.readAllBytes(m_machoFile.toPath());
        // The Mach-O header is read little-endian, unlike the big-endian signature blobs built
        // later.
        ByteBuffer macho = ByteBuffer.wrap(file).order(ByteOrder.LITTLE_ENDIAN);
        // The header is 28 bytes: ncmds is read at 16, sizeofcmds at 20, and load commands start
        // at 28.
        if (file.length < 28 || macho.getInt(0) != 0xfeedface)
        {
            throw new IOException(m_machoFile + " is not a 32-bit Mach-O file.");
        }
        int ncmds = macho.getInt(16);
        int sizeofcmds = macho.getInt(20);
        // The new 16-byte LC_CODE_SIGNATURE command is written at commandsEnd.
        int commandsEnd = 28 + sizeofcmds;

        // find __LINKEDIT and where the first segment or section content starts
        int linkedit = -1;
        // contentStart shrinks to the lowest non-zero segment or section file offset, which bounds
        // the free space after the load commands.
        long contentStart = file.length;
        long segmentsEnd = 0;
        // A command's size is its second word, so adding it steps offset to the next command.
        for (int i = 0, offset = 28; i < ncmds; i++, offset += macho.getInt(offset + 4))
        {
            int cmd = macho.getInt(offset);
            // A file that already has a signature command is rejected rather than signed twice.
            if (cmd == LC_CODE_SIGNATURE)
            {
                throw new IOException(m_machoFile + " is already signed.");
            }
            if (cmd != LC_SEGMENT)
            {
                continue;
            }
            // fileoff (+32) and filesize (+36) are unsigned 32-bit values, masked into longs so
            // that large values stay positive.
            long fileoff = macho.getInt(offset + 32) & 0xffffffffL;
            long filesize = macho.getInt(offset + 36) & 0xffffffffL;
            // A segment whose content starts at offset 0 also covers the header; counting it would
            // set contentStart to 0 and leave no room for the new command.
            if (fileoff > 0 && filesize > 0)
            {
                contentStart = Math.min(contentStart, fileoff);
            }
            // segmentsEnd is the furthest byte that any segment covers.
            segmentsEnd = Math.max(segmentsEnd, fileoff + filesize);
            // The section count is at +48, and 68-byte section headers follow the 56-byte segment
            // command, each with its file offset at +40; sections at offset 0 are skipped.
            for (int s = 0; s < macho.getInt(offset + 48); s++)
            {
                long sectionOffset = macho.getInt(offset + 56 + 68 * s + 40) & 0xffffffffL;
                if (sectionOffset > 0)
                {
                    contentStart = Math.min(contentStart, sectionOffset);
                }
            }
            // segname is a 16-byte field at +8; the NUL in the prefix stops a longer name that
            // begins with __LINKEDIT from matching.
            if (new String(file, offset + 8, 16, StandardCharsets.US_ASCII).startsWith("__LINKEDIT\0"))
            {
                linkedit = offset;
            }
        }
        if (linkedit < 0)
        {
            throw new IOException(m_machoFile + " has no __LINKEDIT segment.");
        }
        long linkeditOff = macho.getInt(linkedit + 32) & 0xffffffffL;
        // __LINKEDIT must end where the last segment ends, because the signature is appended there
        // and the segment is grown to cover it.
        if (linkeditOff + (macho.getInt(linkedit + 36) & 0xffffffffL) != segmentsEnd)
        {
            throw new IOException(m_machoFile + ": __LINKEDIT is not the last segment.");
        }
        // At least 16 zero bytes must lie between the load commands and the first content, the
        // exact size of the new command.
        if (contentStart - commandsEnd < 16 || !Arrays.equals(Arrays.copyOfRange(file, commandsEnd, commandsEnd + 16), new byte[16]))
        {
            throw new IOException(m_machoFile + " has no room for the code signature load command.");
        }

        // the signature's size is fixed before hashing, with room for the CMS signature
        int codeLimit = (int) ((Math.max(file.length, segmentsEnd) + 15) & ~15);
        // Pages round up: 10016 bytes give 3 slots, and the last one hashes 1824 bytes.
        int nCodeSlots = (codeLimit + PAGE_SIZE - 1) / PAGE_SIZE;
        byte[] identifier = (m_appIdentifier + "\0").getBytes(StandardCharsets.UTF_8);
        // A 44-byte header, the identifier, 5 special slots and one slot per page; a 16-byte
        // identifier and 3 pages give 44 + 16 + 8 * 20 = 220.
        int cdLength = 44 + identifier.length + (5 + nCodeSlots) * HASH_SIZE;
        int certsLength = 0;
        for (Certificate cert : m_certificateChain)
        {
            certsLength += cert.getEncoded().length;
        }
        // The size is estimated before the CMS signature exists: 44 for the SuperBlob header and
        // its four index entries, the blobs, 8 for the CMS blob header, the certificates and 4096
        // spare bytes, rounded up to 16. It must be fixed now, because the load command that
        // records it lies in the hashed first page.
        int dataSize = (44 + cdLength + REQUIREMENTS.length + m_entitlementsBlob.length + 8 + certsLength + 4096 + 15) & ~15;

        // the load command and the grown __LINKEDIT are part of the first page's hash
        file = Arrays.copyOf(file, codeLimit);
        macho = ByteBuffer.wrap(file).order(ByteOrder.LITTLE_ENDIAN);
        // The command records its size 16, the signature offset codeLimit and the reserved size
        // dataSize.
        macho.putInt(commandsEnd, LC_CODE_SIGNATURE).putInt(commandsEnd + 4, 16).putInt(commandsEnd + 8, codeLimit).putInt(commandsEnd + 12, dataSize);
        macho.putInt(16, ncmds + 1).putInt(20, sizeofcmds + 16);
        // __LINKEDIT's filesize grows to reach the signature's end, and its vmsize (+28) is that
        // size rounded up to a page; 5000 gives 8192.
        long linkeditSize = codeLimit + dataSize - linkeditOff;
        macho.putInt(linkedit + 36, (int) linkeditSize).putInt(linkedit + 28, (int) ((linkeditSize + PAGE_SIZE - 1) & ~(PAGE_SIZE - 1)));

        // the CodeDirectory: header, identifier, special slots 5..1, then one hash per page
        int hashOffset = 44 + identifier.length + 5 * HASH_SIZE;
        ByteBuffer cd = ByteBuffer.allocate(cdLength);
        // Written big-endian: 44 is the identifier's offset, 5 the special slot count, nCodeSlots
        // and codeLimit the hashed range, then hash size and type, a zero byte, and 12 because
        // 2^12 is PAGE_SIZE.
        cd.putInt(0xfade0c02).putInt(cdLength).putInt(0x20001).putInt(0).putInt(hashOffset).putInt(44)
                .putInt(5).putInt(nCodeSlots).putInt(codeLimit).put((byte) HASH_SIZE).put((byte) 1).put((byte) 0).put((byte) 12).putInt(0)
                .put(identifier)
                .put(sha1(m_entitlementsBlob, 0, m_entitlementsBlob.length)).put(new byte[HASH_SIZE]).put(m_codeResourcesDigest)
                .put(sha1(REQUIREMENTS, 0, REQUIREMENTS.length)).put(m_infoPlistDigest);
        for (int page = 0; page < nCodeSlots; page++)
        {
            // The edited bytes are hashed, so the new command and the grown __LINKEDIT fields are
            // covered; the last page stops at codeLimit.
            cd.put(sha1(file, page * PAGE_SIZE, Math.min(PAGE_SIZE, codeLimit - page * PAGE_SIZE)));
        }
        // The CMS signature covers the finished CodeDirectory, so no slot may change after this
        // line.
        byte[] cms = signCodeDirectory(cd.array());

        // the SuperBlob: CodeDirectory (0), requirements (2), entitlements (5), CMS (0x10000)
        int[] types = { 0, 2, 5, 0x10000 };
        byte[][] blobs = { cd.array(), REQUIREMENTS, m_entitlementsBlob,
                ByteBuffer.allocate(8 + cms.length).putInt(0xfade0b01).putInt(8 + cms.length).put(cms).array() };
        // A 12-byte SuperBlob header plus 8 bytes per index entry (type and offset).
        int total = 12 + 8 * blobs.length;
        for (byte[] blob : blobs)
        {
            total += blob.length;
        }
        // The estimate must hold the real SuperBlob; if the CMS is larger, nothing is written to
        // disk.
        if (total > dataSize)
        {
            throw new IOException("The code signature is larger than the room reserved for it.");
        }
        // The file grows by the whole reserve, and any bytes past total stay zero.
        file = Arrays.copyOf(file, codeLimit + dataSize);
        // The wrapped view starts writing at codeLimit and is big-endian by default.
        ByteBuffer superBlob = ByteBuffer.wrap(file, codeLimit, dataSize);
        superBlob.putInt(0xfade0cc0).putInt(total).putInt(blobs.length);
        // Offsets count from the SuperBlob's start: the first blob follows the index, and each
        // later one follows the previous blob's length.
        for (int i = 0, offset = 12 + 8 * blobs.length; i < blobs.length; offset += blobs[i].length, i++)
        {
            superBlob.putInt(types[i]).putInt(offset);
        }
        for (byte[] blob : blobs)
        {
            superBlob.put(blob);
        }
        Files.write(m_machoFile.toPath(), file);
    }

    /**
     * @return a detached CMS signature of the CodeDirectory by the packager's key, with its chain
     */
    private byte[] signCodeDirectory(byte[] codeDirectory) throws IOException, GeneralSecurityException
    {
        try
        {
            // The key's algorithm names the signature: an "RSA" key gives SHA256withRSA, and "EC"
            // is mapped to SHA256withECDSA.
            String keyAlgorithm = m_privateKey.getAlgorithm();
            CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
            // The first certificate of the chain is the signer's.
            generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
                    .build(new JcaContentSignerBuilder("SHA256with" + (keyAlgorithm.equals("EC") ? "ECDSA" : keyAlgorithm)).build(m_privateKey),
                            (X509Certificate) m_certificateChain[0]));
            // The whole chain is embedded in the signature.
            generator.addCertificates(new JcaCertStore(Arrays.asList(m_certificateChain)));
            // false makes the signature detached, so the CodeDirectory itself is left out and only
            // the signature and certificates are DER-encoded.
            return generator.generate(new CMSProcessableByteArray(codeDirectory), false).getEncoded("DER");
        }
        catch (OperatorCreationException e)
        {
            throw new GeneralSecurityException("Unable to sign the executable: " + e.getMessage(), e);
        }
        catch (CMSException e)
        {
            throw new GeneralSecurityException("Unable to sign the executable: " + e.getMessage(), e);
        }
    }

    private static byte[] sha1(byte[] bytes, int offset, int length)
    {
        try
        {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            digest.update(bytes, offset, length);
            return digest.digest();
        }
        catch (NoSuchAlgorithmException e)
        {
            // Every Java platform must provide SHA-1, so this is treated as unreachable.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Null until the setters and update methods run; prepareToSign checks every one except
     * m_machoFile.
     */
    private EntitlementsPlist m_entitlementsPlist = null;
    private String m_appIdentifier = null;
    private File m_machoFile = null;
    private byte[] m_infoPlistDigest = null;
    private byte[] m_codeResourcesDigest = null;
    /**
     * Built by prepareToSign and read by signMacho.
     */
    private byte[] m_entitlementsBlob = null;
}
