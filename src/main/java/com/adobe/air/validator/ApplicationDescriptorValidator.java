package com.adobe.air.validator;

import com.adobe.air.Utils;

import java.awt.Dimension;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Source;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * A descriptor validator for AIR application descriptors
 */
public abstract class ApplicationDescriptorValidator extends DescriptorValidator {

	/**
	 * Set only by validateRootContentURI. The root-content checks below look this value up in the
	 * sources map, so that method must run first.
	 */
	private String _rootContent;

	public ApplicationDescriptorValidator()
	{
		/* Populate the set of banned info.plist tags */
		_bannedInfoPlistTags.add("CFBundleVersion");
		_bannedInfoPlistTags.add("CFBundleShortVersionString");
		_bannedInfoPlistTags.add("CFBundleIdentifier");
		_bannedInfoPlistTags.add("CFBundleInfoDictionaryVersion");
		_bannedInfoPlistTags.add("CFBundleExecutable");
		_bannedInfoPlistTags.add("CFBundleDisplayName");
		_bannedInfoPlistTags.add("CFBundlePackageType");
		_bannedInfoPlistTags.add("CFBundleIconFiles");
		_bannedInfoPlistTags.add("CFBundleSupportedPlatforms");
		_bannedInfoPlistTags.add("CFBundleResourceSpecification");
		_bannedInfoPlistTags.add("CTAutoOrients");
		_bannedInfoPlistTags.add("CTInitialWindowVisible");
		_bannedInfoPlistTags.add("CTInitialWindowTitle");
		_bannedInfoPlistTags.add("CTNamespaceURI");		
		_bannedInfoPlistTags.add("DTPlatformName");
		_bannedInfoPlistTags.add("DTSDKName");
		_bannedInfoPlistTags.add("DTCompiler");
		_bannedInfoPlistTags.add("DTPlatformBuild");
		_bannedInfoPlistTags.add("DTPlatformName");
		_bannedInfoPlistTags.add("DTPlatformVersion");
		_bannedInfoPlistTags.add("DTXcode");
		_bannedInfoPlistTags.add("DTXcodeBuild");
		_bannedInfoPlistTags.add("LSRequiresIPhoneOS");
		_bannedInfoPlistTags.add("MinimumOSVersion");
		_bannedInfoPlistTags.add("NSMainNibFile");
		_bannedInfoPlistTags.add("UIStatusBarHidden");
		_bannedInfoPlistTags.add("UIInterfaceOrientation");
		_bannedInfoPlistTags.add("UISupportedInterfaceOrientations");
	}
	/**
	 * @return a String description of Mac OS X System Requirements, that
	 *         should be shown to the user if they do not meet them
	 */
	abstract public String getLSMinimumSystemVersion();

	/**
	 * @return the set of paths to icon images that were detected. These
	 *         are represented as Strings. No images need to be added if no
	 *         icons were found in the Application Descriptor
	 */
	public Set<String> getIcons() {
		return _icons.keySet();
	}

	/**
	 * @param path
	 * @return the {@link Dimension} a specified image is supposed to have
	 *         according to the application descriptor
	 */
	public final Dimension getIconDimension(String path) {
		return _icons.get(path);
	}

	/**
	 * @param sources
	 * @return the root content {@link File}.
	 */
	public File getRootContentFile(final Map<String, File> sources) {
		// The sources map must be keyed by the same normalized relative path that
		// validateRootContentURI stores.
		if (!sources.containsKey(_rootContent))
			dispatchError(302, new String[] { _rootContent.trim() });

		return sources.get(_rootContent);
	}

	protected String validateRootContentURI(String attributeValue) {
		URI uri = validateUri(attributeValue);
		if (uri == null) {
			return null;
		}

		// Drops the first character of the URI path, expecting a leading '/'. For example,
		// "/main.swf" becomes "main.swf". The result is normalized so it can match keys in the
		// sources map.
		_rootContent = Utils.performPlatformUnicodePathNormalization(uri.getPath().substring(1));

		return _rootContent;
	}

	/**
	 * Checks whether the root content file in an application is a valid
	 * flash file or not. If not then an error is displayed.
	 *
	 * @param sources
	 * @param desktop
	 */
	public void validateRootContentFile(Map<String, File> sources, boolean desktop)
	{
		if (!sources.containsKey(_rootContent))
			dispatchError(302, new String[] { _rootContent.trim() });
		else
			try {
				File rootContent = sources.get(_rootContent);
				validateRootContentFile(new FileInputStream(rootContent),
						desktop);

			} catch (IOException e) {
				dispatchError(300, new String[] { _rootContent.trim() });
			}
	}
	
	/**
	 * Checks whether the root content file in an application is a valid
	 * flash file or not. If not then an error is displayed.
	 *
	 * @param is
	 * @param desktop
	 */
	public void validateRootContentFile(InputStream is, boolean desktop) {
		try {
			byte[] preamble = new byte[4];
			// A single read of at most 4 bytes; on a shorter file the unread bytes stay 0. The
			// stream is closed here, so callers must not reuse it.
			is.read(preamble);
			is.close();
			
			// "FWS" marks an uncompressed SWF and "CWS" a compressed one. The fourth byte is the
			// SWF version.
			boolean swfHeader = ((preamble[0] == 'F' || preamble[0] == 'C')
					&& preamble[1] == 'W' && preamble[2] == 'S');
			
			if (swfHeader) {
				// check the version
				int version = preamble[3];
				// Version 0 is rejected. A version above getMaximumSWFVersion() reports 305 with
				// the version and the namespace.
				if (version == 0) {
					dispatchError(304, new String[] {});
				
				} else if (version > getMaximumSWFVersion()) {
					dispatchError(305, 
							new String[] { Integer.toString(version), getNamespace() });
				}
			
			} else {
				// not a swf, only allowed when HTML content is permitted
				if (desktop) {
					// is it a gif (GIF87a or GIF89a)
					boolean gifHeader = preamble[0] == 'G'
							&& preamble[1] == 'I' && preamble[2] == 'F';
					boolean tiffHeaderM = preamble[0] == 'M'
							&& preamble[1] == 'M'
							&& preamble[2] == 0 && preamble[3] == 0x2a;
					boolean tiffHeaderI = preamble[0] == 'I'
							&& preamble[1] == 'I'
							&& preamble[2] == 0x2a && preamble[3] == 0x00;
					// JPEG is recognised by its two-byte start marker only.
					boolean jpegHeader = preamble[0] == (byte) 0xff
							&& preamble[1] == (byte) 0xd8;
					boolean pngHeader = preamble[0] == (byte) 0x89
							&& preamble[1] == (byte) 0x50
							&& preamble[2] == (byte) 0x4E
							&& preamble[3] == (byte) 0x47;

					// Known image formats are rejected as root content. Any other non-SWF file
					// passes when desktop is true.
					if (gifHeader || tiffHeaderM || tiffHeaderI
							|| jpegHeader || pngHeader) {
						dispatchError(304, new String[] {});
					}
				
				} else {
					dispatchError(304, new String[] {});
				}
			}
		
		} catch (IOException e) {
			dispatchError(300, new String[] { _rootContent.trim() });
		}
	}

	/**
	 * Records the expected size of an icon path for the later PNG check. A path already registered
	 * reports 201 only when both width and height differ from the stored ones. Callers pass square
	 * sizes, so any size change triggers it and the first size is kept.
	 */
	protected String validateImageUri(String uri, int width, int height)
	{
		URI imageUri = validateUri(uri);
		if (imageUri == null) {
			return null;
		}

		String normalized = Utils.performPlatformUnicodePathNormalization(imageUri.getPath().substring(1));
		if (_icons.get(normalized) != null &&
				(_icons.get(normalized).width != width &&
				_icons.get(normalized).height != height)) {
			dispatchError(201, new String[] { normalized });

			return null;

		} else {
			// Declaring a path again at the same size just replaces the entry, so one file used
			// twice is checked once.
			_icons.put(normalized, new Dimension(width, height));
		}

		return normalized;
	}

	public void validateImageFiles(final Map<String, File> sources, boolean desktop) {
		// _icons is a HashMap, so icon errors come out in no fixed order.
		for (Iterator<String> iter = _icons.keySet().iterator(); iter.hasNext();)
			validateImageFile(sources, iter.next(), desktop);
	}

	/**
	 * @param sources
	 * @param iconPath
	 */
	private void validateImageFile(final Map<String, File> sources, final String iconPath, boolean desktop)
	{
		if (!sources.containsKey(iconPath)) {
			dispatchError(303, new String[] { iconPath.trim() });

			return;
		}

		final File iconFile = sources.get(iconPath);
		final String uriValue = iconPath.trim();

		FileInputStream fis = null;

		// This method opens and closes the stream; validateImage leaves it open. Any exception
		// from validateImage is reported as 200.
		try {
			fis = new FileInputStream(iconFile);
			validateImage(fis, uriValue, desktop);
		
		} catch (Exception e) {
			dispatchError(200, new String[] { uriValue });
		} finally {
			try {
				if (fis != null)
					fis.close();
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Precondition: iconPath must have been registered through validateImageUri. Only the
	 * signature and the first chunk headers are read, and the stream is left open.
	 */
	public void validateImage(final InputStream is, final String iconPath, boolean desktop) 
	{
		/*
		 * Check valid icons against icons we've detected. Icon dimensions
		 * should match what the app descriptor says they should.
		 */
		if (!_icons.containsKey(iconPath)) {
			throw new IllegalStateException(
					"Tried to validate an icon that's not in the descriptor");
		}

		int width = _icons.get(iconPath).width;
		int height = _icons.get(iconPath).height;


		try {
			byte[] preamble = new byte[PNG_SIGNATURE.length];

			// A single read must return the full signature; a shorter count is reported as
			// malformed (202).
			if (is.read(preamble) != preamble.length) {
				dispatchError(202, new String[] { iconPath });
				return;
			}


			for (int i = 0; i < PNG_SIGNATURE.length; i++) {
				if (preamble[i] != PNG_SIGNATURE[i]) {
					dispatchError(202, new String[] { iconPath });
					return;
				}
			}

			byte[] chunkHeader = new byte[8];

			if (is.read(chunkHeader) != chunkHeader.length) {
				dispatchError(202, new String[] { iconPath });
				return;
			}


			// A PNG chunk starts with a 4-byte data length followed by a 4-byte type.
			int chunkSize = bytesToInt(chunkHeader, 0);
			int chunkName = bytesToInt(chunkHeader, 4);

			// Crushed PNGs start with a CgBI chunk before IHDR; skip it when allowed.

			if (chunkName == 0x43674249) { // CgBI
				// Crushed PNGs are accepted only when desktop is true.
				if (!desktop) {
					dispatchError(202, new String[] { iconPath });
					return;
				}

				// Skips the CgBI data plus its 4-byte CRC; for example, a 4-byte CgBI chunk skips
				// 8 bytes. A short skip is treated as truncation.
				if (is.skip(chunkSize + 4) != chunkSize + 4) {
					dispatchError(202, new String[] { iconPath });
					return;
				}


				byte[] iHDRHeader = new byte[8];

				if (is.read(iHDRHeader) != iHDRHeader.length) {
					dispatchError(202, new String[] { iconPath });
					return;
				}


				chunkSize = bytesToInt(iHDRHeader, 0);
				chunkName = bytesToInt(iHDRHeader, 4);

			}

			// The chunk after the signature, or after CgBI, must be IHDR.
			if (chunkName != 0x49484452) {
				dispatchError(202, new String[] { iconPath });
				return;
			}

			// IHDR data is 13 bytes: width and height (4 bytes each), then five one-byte fields.
			if (chunkSize != 13) {
				dispatchError(202, new String[] { iconPath });
				return;
			}

			byte[] buf = new byte[chunkSize];

			if (is.read(buf) != buf.length) {
				dispatchError(202, new String[] { iconPath });
				return;
			}


			int widthInt = bytesToInt(buf, 0);
			int heightInt = bytesToInt(buf, 4);


			// Either dimension differing from the descriptor reports 201. The CRC and later chunks
			// are never read.
			if (widthInt != width || heightInt != height) {
				dispatchError(201, new String[] { iconPath });
				return;
			}
		
		} catch (Exception e) {
			// Read errors and any unexpected exception become 200.
			dispatchError(200, new String[] { iconPath });
		} 
	}

	/**
	 * Validate an InfoAdditions string from the application descriptor.
	 *
	 * @param infoAdditions XML snippet containing the contents of the <infoAdditions>
	 *                      tag in the application descriptor. This string should not
	 *                      contain a <plist> block as nested infops will cause
	 *                      validation to fail.
	 * @return true if it's a well-formed InfoAdditions string and false if it's not
	 */
	protected boolean validatePListString(String infoAdditions)
	{
		boolean isValid = true;

		try {
			DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
			/* Do not resolve external entities or DTDs */
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			docBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();

			Document document = docBuilder.parse(new InputSource(
												 new StringReader(infoAdditions)));

			/* Extract key nodes and check for duplicates and use of reserved tags */
			Node rootNode = document.getDocumentElement().getFirstChild();
			// Keys are read from the first child of the root. That child is the <dict> only when
			// <dict> directly follows <plist>, as validateElement builds it. An empty root gives
			// null here, and the resulting exception returns false.
			NodeList keyNodes = rootNode.getChildNodes();
			HashSet<String> usedKeys = new HashSet<String>();

			for (int i = 0; i < keyNodes.getLength(); i++) {
				Node keyNode = keyNodes.item(i);

				// Only direct <key> children are examined, matched case-insensitively; keys inside
				// nested dicts are not checked.
				if ((keyNode.getNodeType() != Node.ELEMENT_NODE) ||
					(!keyNode.getNodeName().equalsIgnoreCase("key"))) {
					continue;
				}

				/* Check for duplicate keys */
				String keyText = keyNode.getTextContent().trim();

				// Key text is trimmed, so surrounding whitespace cannot hide a duplicate or banned
				// key. The first failure stops the loop and skips the schema check.
				if (usedKeys.add(keyText) == false) {
					isValid = false;
					break;
				}

				/* Check for use of reserved tags */
				if (_bannedInfoPlistTags.contains(keyText)) {
					isValid = false;
					break;
				}
			}

			/* Validate the entire chunk as a plist against the schema */
			if (isValid == true) {
				SchemaFactory sf = SchemaFactory.newInstance("http://www.w3.org/2001/XMLSchema");
				// The schema is loaded from the classpath next to this class and is checked
				// against the whole wrapped document.
				Source f = new StreamSource(getClass().getResourceAsStream("PropertyList-1.0.xsd"));
				Schema s = sf.newSchema(f);
				Validator v = s.newValidator();
				v.validate(new DOMSource(document));
			}
		} catch (Exception e) {
			// Parse, schema and resource errors all collapse to false with no detail.
			isValid = false;
		}

		return isValid;
	}

	/**
	 * Checks whether the provided XML snippet is usable as a manifest.xml and EIDManifest.xml
	 * addition.
	 *
	 * @param manifestAdditions XML snippet containing the contents of the <manifestAdditions>
	 *                      tag in the application descriptor. This string should not
	 *                      contain a <manifest> block as nested manifests will cause
	 *                      validation to fail.
	 * @return true if the <manifestAdditions> contents are sane and false otherwise
	 */
	protected boolean validateManifestAdditions(String manifestAdditions)
	{
		boolean isValid = true;
		try {
			DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
			/* Do not resolve external entities or DTDs */
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			docBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			// Only well-formedness is checked: there is no schema, and entity references are left
			// unexpanded.
			docBuilderFactory.setExpandEntityReferences(false);
			DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();

			docBuilder.parse(new InputSource(
				new StringReader(manifestAdditions)));
		} catch (Exception e) {
			isValid = false;
		}

		return isValid;
	}

	/**
	 * Upper bound for the SWF version byte checked in validateRootContentFile.
	 */
	abstract public int getMaximumSWFVersion();

	/**
	 * A Map that keys icon URIs to Dimensions
	 */
	private Map<String, Dimension> _icons = new HashMap<String, Dimension>();


	/* Keys we don't allow in InfoAdditions */
	protected ArrayList<String> _bannedInfoPlistTags = new ArrayList<String>();

}
