package com.adobe.air;

import com.adobe.air.validator.DescriptorValidationException;
import com.adobe.ucf.UCF;
import com.adobe.ucf.UCFOutputStream;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * The super class for all ADT Output Stream objects.
 * Contains a set of helper routines that allow ADT files to be read and copied
 * to ADT output streams.
 */
public abstract class ADTOutputStream extends UCFOutputStream {
	
    /**
     * This class represents an InputStream to an entry in an ADT file (in ZIP format).
     */
	private class ZipEntryInputStream extends InputStream { 
		
        /**
         * Creates a new instance of ZipEntryInputStream
         * 
         * @param zip The ZIP file containing the entry
         * @param entry The entry to read
         */
		public ZipEntryInputStream(ZipFile zip, ZipEntry entry) throws IOException {
		    // The ZIP file and entry are kept so that reset() can open a fresh stream on the same
		    // entry.
		    _zip = zip;
			_entry = entry;
			_in = _zip.getInputStream(_entry);
		}
		
		// Overridden InputStream methods
		public int read() throws IOException {
			return _in.read();
		}

		public int read(byte[] b, int off, int len) throws IOException {
			return _in.read(b, off, len);
		}

		public int read(byte[] b) throws IOException {
			return _in.read(b);
		}

		public int available() throws IOException {
			return _in.available();
		}

		public void close() throws IOException {
			_in.close();
		}

		// Reopens the entry so it can be read again from the start
		public void reset() throws IOException {
            // Rewinding works by closing the current stream and opening a new one on the same
            // entry. It does not use mark, so any point in the entry is lost and reading starts
            // again at byte 0.
            _in.close();
            _in = _zip.getInputStream(_entry);
        }
		
		// The underlying InputStream
		private InputStream _in;
		private ZipFile _zip;
		private ZipEntry _entry;
	}

	// Special well-known file names
	protected static final String ICON_PNG  = "Icon.png";
	protected static final String ICON_2X_PNG = "Icon@2x.png";
    protected static final String ICON_SMALL_PNG = "Icon-Small.png";
    protected static final String ICON_SMALL_50 = "Icon-Small-50.png";
    protected static final String ICON_LARGE_PNG = "Icon-Large.png";
    protected static final String ITUNES_ARTWORK = "iTunesArtwork";
    
	/**
	 * Adds an input ADT file's contents to this ADT output stream.
	 * 
	 * If the input ADT file does not have a signature, this method adds the AIRI descriptor to this ADT
	 * output stream and copies the contents of the application directory into the application directory
	 * of this output stream.
	 * 
	 * If the input ADT file is signed, this method adds the AIR descriptor to this ADT output stream,
	 * copies the contents of the application directory into the application directory of this output stream,
	 * and adds the signature file to this output stream.
	 * 
	 * In this case, the signature file is assumed to have been created for the input file without 
	 * the addition of any new files, so the filenames in the contained manifests are assumed to be 
	 * correct.
	 * 
	 * The input ADT file must have the correct mimetype and must not contain a signature if 
	 * expectedMimetype is application/vnd.adobe.air-application-intermediate-package+zip. If an invalid descriptor or malformed 
	 * AIR file is encountered, an exception is thrown.
	 *
	 * @param inputFile The ADT file to add
	 * @param expectedMimetype the mime-type of the input file 
     * @throws InvalidInputException if the source file cannot be processed by ADT
     * @throws SDKDamagedException if an internal ADT error occurs
	 */
    public void addAIRFile(ZipFile inputFile, String expectedMimetype) throws InvalidInputException, SDKDamagedException
    {
        addAIRFile(inputFile, expectedMimetype, "ALL", null);
    }
    
    
    /**
     * Adds an input ADT file's contents to this ADT output stream, excluding the contents of any given platform.
     * This is similar to {@link ADTOutputStream#addAIRFile(ZipFile, String)}, with an added restriction that
     * any native extension library that does not target a given platform will not be added to the output stream.
     * 
     * @param inputFile The ADT file to add
     * @param expectedMimetype the mime-type of the input file
     * @param targetPlatform The platform to target; no content for other platforms will be copied
     * @param exclusionSet Set of paths to exclude from adding to the package.
     * @throws InvalidInputException if the source file cannot be processed by ADT
     * @throws SDKDamagedException if an internal ADT error occurs
     */
    protected void addAIRFile(ZipFile inputFile, String expectedMimetype, String targetPlatform, Set<String> exclusionSet) throws InvalidInputException, SDKDamagedException
    {
    	// Starts as null so the finally block closes the reader only if its constructor succeeded.
    	CentralDirectoryReader cdr = null;
        try {
        	// Group 1 is the platform folder of a bundled extension. For example,
        	// "META-INF/AIR/extensions/ext/META-INF/ANE/iPhone-ARM/lib.a" gives "iPhone-ARM". A
        	// file lying directly in META-INF/ANE, such as ".../META-INF/ANE/extension.xml", has
        	// no further slash, so it does not match and is copied for every platform.
        	Pattern platformSpecificExtensionFile = Pattern.compile("META-INF/AIR/extensions/[^/]+/META-INF/ANE/([^/]+)/.+");
        	cdr = new CentralDirectoryReader(inputFile);
        	// Get each entry in the contents file
            Enumeration<? extends ZipEntry> entries = inputFile.entries();
            // Only the intermediate mimetype forbids a signature. Any other expected mimetype
            // requires one.
            boolean expectSignature = !expectedMimetype.equals("application/vnd.adobe.air-application-intermediate-package+zip");
            
            // The following loop is one giant state machine
            boolean sawInitialContent = false;
            Set<String> seenIconPaths = new HashSet<String>();
            // Declared outside the loop so that afterwards it holds the total number of entries,
            // which the completeness checks below rely on.
            int index = 0;
            for(; entries.hasMoreElements(); index++) {
                // Get the next entry
                ZipEntry entry = entries.nextElement();
                
                String name = entry.getName();
                // Advanced once for every entry, in the same order as the enumeration, before any
                // getPermissions call below reads this entry's permissions.
                cdr.advanceHeader(name);
                
                // Get an input stream to the entry
                InputStream is = new ZipEntryInputStream(inputFile, entry);
                
                // The mimetype must be the first entry
                if(name.equals("mimetype")) {
                    // If the mimetype isn't first or its contents are wrong, reject the package
                    if(index != 0) {
                        throw new InvalidInputException("mimetype out of place");
                    }
                    // The input's mimetype entry is only checked, never copied to this stream.
                    String currentMimetype = UCF.stringFromInputStream(is);
                    if(!currentMimetype.equals(expectedMimetype)) {
                        throw new InvalidInputException("wrong mimetype");
                    }                    
                }
                // The application descriptor must be the second entry 
                else if(name.equals("META-INF/AIR/application.xml")) {
                    // The descriptor must be second (mimetype is first)
                    if(index != 1) {
                        throw new InvalidInputException("application descriptor out of place");
                    }
                    
                    // Add the application descriptor and the hash file
                    addDescriptorFromZipEntry(entry, is);                    
                    // The input's own hash entry is only position-checked below; its contents are
                    // never copied.
                    addHashFile("META-INF/AIR/hash");
                }
                else if(name.equals("META-INF/AIR/hash")) {
                    // The hashes must be third
                    if(index != 2) {
                        throw new InvalidInputException("hash file out of place");
                    }
                }
                // Handle all other files
                else {
                	
                    // Any file other than mimetype, application descriptor, or signature must come after
                    // hashes (third in the file). If one is encountered before a hashes file, the file is
                    // rejected.
                    if(index < 3) {
                        // Together with the slot checks above, this means the first three entries
                        // must be exactly mimetype, descriptor and hash, each in its own slot.
                        throw new InvalidInputException("incorrect file order");
                    }                	
                	                	
                    // A handle to the signature file, if we encounter one
                    if(name.equals("META-INF/signatures.xml")) {
                        // We shouldn't see a signature if we don't expect one
                        if(!expectSignature) {
                            throw new InvalidInputException("intermediate file contains a signature");
                        }
                        // The field belongs to the stream, not to this call. A signature recorded
                        // by an earlier add on the same stream therefore also triggers this error.
                        if (m_signatureEntry != null) {
                            throw new InvalidInputException("contains more than one signature file");
                        }
                        // The signature is recorded rather than copied; callers obtain it through
                        // getSignatureEntry.
                        m_signatureEntry = entry;
                    }
                    // Handle the initial content, if this descriptor knows about it
                    else if(m_applicationDescriptor != null &&
                    		m_applicationDescriptor.initialContent().equals(name)) {
                        // Make a new entry and copy in the contents
                        addInitialContentFromZipEntry(entry, is, cdr.getPermissions());
                        // If the descriptor names initial content that never appears, the package
                        // is rejected after the loop.
                        sawInitialContent = true;
                    }
                    // Handle the icons, if this descriptor knows about them
                    else if(m_applicationDescriptor != null &&
                    		m_applicationDescriptor.icons().contains(name)) {
                        addIconFromZipEntry(entry, is, cdr.getPermissions());
                        // Recorded so that, after the loop, every icon listed in the descriptor
                        // can be checked for presence.
                        seenIconPaths.add(name);
                    }
                    // Handle any other entry: it is copied unless excluded or it belongs
                    // to an extension for a different platform.
                    else {
                    	// Don't include files blocked by the input set
                    	if ((exclusionSet != null) && (exclusionSet.contains(name)))
                    	{
                    		// do nothing
                    	}
                    	else if (targetPlatform.equals("ALL"))
                    	{
                    		// Copy in the entry
                            addFileFromZipEntry(entry, is, cdr.getPermissions());
                    	}
                    	else {
                    		// if the name does not match platform specific regex, or matches the
                    		// platform we are targetting, then copy it
                    		Matcher m = platformSpecificExtensionFile.matcher(name);
                    		// A non-matching name is ordinary content and is always copied. A
                    		// matching name is copied only when its platform folder equals
                    		// targetPlatform exactly.
                    		if ((!m.matches()) || (m.group(1).equals(targetPlatform))) {
	                            // Copy in the entry
	                            addFileFromZipEntry(entry, is, cdr.getPermissions());
                    		}
                    	}
                    }
                }
                
                is.close();
            }
            
            // Check whether we have all the parts we expect
            if(!expectSignature && index < 3) {
                throw new InvalidInputException("not a complete airi file");
            }
            // A signed package needs the three fixed entries plus at least one more, and one of
            // those must be signatures.xml.
            if(expectSignature && (index < 4 || m_signatureEntry == null)) {
                throw new InvalidInputException("not a complete air(n) file");
            }
            if(!sawInitialContent) {
                throw new InvalidInputException("initial content missing: " +
                		m_applicationDescriptor.initialContent());
            }
            for(String iconPath: m_applicationDescriptor.icons()) {
                if(!seenIconPaths.contains(iconPath)) {
                    throw new InvalidInputException("icon missing: " + iconPath);
                }
            }
            
        } catch (DescriptorValidationException e) {
            throw new InvalidInputException ("File " + inputFile.getName() + " has an invalid descriptor: " + e.getMessage());
        } catch (InvalidInputException e) {
            // This rethrows with the file name prepended and keeps the inner message. The
            // IOException case below drops the message entirely.
            throw new InvalidInputException ("File " + inputFile.getName() + " is malformed: " + e.getMessage());
        } catch (IOException e) {
            throw new InvalidInputException ("File " + inputFile.getName() + " is malformed");
        }
        finally
		{
        	try
        	{
        		// A failure while closing is swallowed so that it cannot replace an exception
        		// already thrown from the try block.
        		if (cdr != null) cdr.close();
        	}
			catch (IOException e)
        	{
				// swallow and close silently
        	}
		}
    }
    
    
	/**
	 * Adds an input ANE file's contents to this ADT output stream. It can handle both signed and unsigned inputs.
	 * 
	 * If the input ANE file does not have a signature and if expected (that is, te inputSigned flag is not set), this method copies the contents of 
	 * the ANE file into this ADT output stream.
	 * 
	 * If the input ANE file is signed and if expected (that is, te inputSigned flag is set), this method copies the contents of 
	 * the input ANE file into this ADT output stream, and adds the signature file to this output stream. In this case, 
	 * the signature file is assumed to have been created for the input file without the addition of any new files, so the 
	 * filenames in the contained manifests are assumed to be correct.
	 * 
     * The input ANE file must not contain a signature unless inputSigned flag is set
	 * If an invalid descriptor or malformed ANE file is encountered, an exception is thrown.
	 *
	 * @param inputFile the input ANE file.
	 * @param inputSigned whether the input ANE file is signed, and is expected to be signed
     * @throws InvalidInputException if the source file cannot be processed by ADT
	 */
    public void addANEFile(ZipFile inputFile, boolean inputSigned) throws InvalidInputException
    {
    	
    	CentralDirectoryReader cdr = null;
        try {        	
        	cdr = new CentralDirectoryReader(inputFile);
        	// Get each entry in the contents file
            Enumeration<? extends ZipEntry> entries = inputFile.entries();
            
            // The following loop is one giant state machine
            int index = 0;
            // Unlike addAIRFile, only mimetype and the descriptor have fixed positions here. Any
            // other entry may appear at any index, and only the total count is checked after the
            // loop.
            for(; entries.hasMoreElements(); index++) {
                // Get the next entry
                ZipEntry entry = entries.nextElement();
		
                String name = entry.getName();
                cdr.advanceHeader(name);
                
                // Get an input stream to the entry
                InputStream is = new ZipEntryInputStream(inputFile, entry);
                
                // The mimetype must be the first entry
                if(name.equals("mimetype")) {
                    // If the mimetype isn't first or its contents are wrong, reject the package
                    // The contents must be exactly "application/vnd.adobe.air-native-extension-package+zip"
                    if(index != 0) {
                        throw new InvalidInputException("mimetype out of place");
                    }
                    String expectedMimeType = "application/vnd.adobe.air-native-extension-package+zip";
                    String currentMimeType = UCF.stringFromInputStream(is);
                    if(!currentMimeType.equals(expectedMimeType)) {
                        throw new InvalidInputException("wrong mimetype");
                    }
                    // Rewind the entry before copying it
                    is.reset();
                    // Unlike addAIRFile, the ANE mimetype is copied into the output, using default
                    // permissions rather than the entry's own.
                    addFileFromZipEntry(entry, is, ADTOutputStream.DEFAULT_FILE_PERMISSONS);
                }
                // The extension descriptor must be the second entry 
                else if(name.equals("META-INF/ANE/extension.xml")) {
                    // The descriptor must be second (mimetype is first)
                    if(index != 1) {
                        throw new InvalidInputException("extension descriptor out of place");
                    }                         
                    addFileFromZipEntry(entry, is, ADTOutputStream.DEFAULT_FILE_PERMISSONS);
                }
                else {
                    // A handle to the signature file, if we encounter one
                    if(name.equals("META-INF/signatures.xml")) {
                        // We shouldn't see a signature if we don't expect one
                        if(!inputSigned) {
                            throw new InvalidInputException("intermediate file contains a signature");
                        }
                        if (m_signatureEntry != null) {
                            throw new InvalidInputException("contains more than one signature file");
                        }
                        m_signatureEntry = entry;
                    } else {                    
                        // Copy in the entry
                        addFileFromZipEntry(entry, is, cdr.getPermissions());
                        
                    }
                }                
                is.close();
            }
            
            // Check whether we have all the parts we expect
            if(!inputSigned && index < 3) {
                throw new InvalidInputException("not a complete ane file");
            }
            if(inputSigned && (index < 4 || m_signatureEntry == null)) {
                throw new InvalidInputException("not a complete air file");
            }
                      
        } catch (DescriptorValidationException e) {
            throw new InvalidInputException ("File " + inputFile.getName() + " has an invalid descriptor: " + e.getMessage());
        } catch (InvalidInputException e) {
            throw new InvalidInputException ("File " + inputFile.getName() + " is malformed: " + e.getMessage());
        } catch (IOException e) {
            throw new InvalidInputException ("File " + inputFile.getName() + " is malformed");
        } finally {
        	try {
        		if (cdr != null) cdr.close();
        	}
			catch (IOException e) {
				// swallow and close silently
        	}
		}
    }    
        
    /**
     * Gets the signature entry, if this package had one.
     *
     * @return The signature ZipEntry
     */
    public ZipEntry getSignatureEntry() {
        return m_signatureEntry;
    }
    
    /**
     * Sets the ApplicationDescriptor for this package.
     * 
     * @param descriptor The ApplicationDescriptor to add, if any
     * @param sign True if the file should be signed; false otherwise
     * @throws IOException
     */
    public void addApplicationDescriptor(ApplicationDescriptor descriptor, boolean sign) throws IOException {
    
    	// Stored before getValidationParams runs, because that call receives this descriptor.
    	m_applicationDescriptor = descriptor;
        // Validation parameters set explicitly beforehand are kept; otherwise they come from the
        // packager.
        if(m_validationParams == null) 
            setValidationParams(m_packager.getValidationParams(m_applicationDescriptor));
                        
        // Prevent users from adding entries with the same name as the application's executable.
        if (m_validate) {
        	// Both names go into the static pattern set, quoted, as case-insensitive patterns.
        	// They therefore restrict every stream in the process from now on and are never
        	// removed.
        	addRestrictedFileName(Pattern.quote(getApplicationDescriptor().filename() + ".exe"));
        	addRestrictedFileName(Pattern.quote(getApplicationDescriptor().filename()));
        }
    }    
    
    /**
     * Adds a hash file to this ADT Output Stream at the indicated location.
     * @param path The place to add the file
     */
    public abstract void addHashFile(String path) throws IOException;
    
    /**
     * Adds the indicated entry to the ADT as initial content.
     * 
     * @param contents The entry to use as initial content
     * @param is The entry input stream
     * @param permissions The permissions on the entry
     * @throws IOException If the entry data can't be processed
     */
    public abstract void addInitialContentFromZipEntry(ZipEntry contents, InputStream is, long permissions) 
	throws IOException;

    /**
     * Adds the indicated icon to this ADT.
     * @param contents The entry 
     * @param is input stream
     * @param permissions permissions
     * @throws IOException
     */
    public abstract void addIconFromZipEntry(ZipEntry contents, InputStream is, long permissions) throws IOException;

    /**
     * Adds the application descriptor for an AIR file to the ADT.
     * @param contents the descriptor's Zip entry
     * @param is an input stream containing the descriptor
     * @throws IOException
     */
    public abstract void addDescriptorFromZipEntry(ZipEntry contents, InputStream is) throws IOException;
        
    /**
     * Adds a ZipEntry to this ADT with the default permissions.
     * 
     * @param contents The entry to add
     * @param file The file containing the entry
     * @param name The name to use for the entry in the package
     * @throws IOException If an error occurs reading the input file, or if the path is restricted
     */
    public void addFileFromZipEntry(ZipEntry contents, ZipFile file, String name) 
        throws IOException
    {    	
    	addFileFromZipEntry(contents, file, name, DEFAULT_FILE_PERMISSONS);
    }
                
    /**
     * Adds an entry into this ADT. 
     * 
     * @param contents The entry to add
     * @param file The file containing the entry
     * @param name The name to use for the entry in the package
     * @param permissions The Unix-like permissions to give the file
     * @throws IOException If an error occurs reading the input file, or if the path is restricted
     */
    public void addFileFromZipEntry(ZipEntry contents, ZipFile file, String name, long permissions) 
        throws IOException
    {
        // Just copy the ZIP entry
    	checkPath(name);
        InputStream in = file.getInputStream(contents);
        // getSize returns -1 when the entry's size is not recorded.
        addFileFromStream(name, in, contents.getSize(), permissions, contents.getTime(), true);
    }
    
    /**
     * Adds an entry into this ADT under the entry's own name.
     * 
     * @param contents The entry to add
     * @param is The InputStream containing the entry
     * @param permissions The Unix-like permissions to give the file
     * @throws IOException If an error occurs reading the input file, or if the path is restricted
     */
    public void addFileFromZipEntry(ZipEntry contents, InputStream is, long permissions) throws IOException {
        // This overload always checks the path, whether or not validation is on.
        checkPath(contents.getName());
        addFileFromStream(contents.getName(), is, contents.getSize(), permissions, contents.getTime(), true);
    }
    
    
    /**
     * Adds a stream to this ADT at the indicated location. 
     * 
     * @param fileName The ADT-relative path at which to place the file
     * @param is The stream to add
     * @param permissions The Unix-like permissions to give the file
     * @param addToSignature Whether the file should be added to the signature file
     * @throws IOException If an error occurs reading the source file
     */
    protected void addFileFromStream(String fileName, InputStream is, long permissions, boolean addToSignature) throws IOException
    {
       	// The size passed is whatever available() reports at this moment, and the modification
       	// time is the current time.
       	addFileFromStream(fileName, is, is.available(), permissions, new Date().getTime(), addToSignature);
    }
    
    protected void addFileFromStream(String fileName, InputStream is, long bytes, long permissions, long lastModified, boolean addToSignature) 
        throws IOException
    {
        // Create a file record    	
        FileRecord record = new FileRecord(new Date(lastModified));
        record.path = fileName;
        // A permissions value of 0 means "use the default".
        record.permissions = (permissions != 0) ? permissions : DEFAULT_FILE_PERMISSONS;           
        addFile(record, is, addToSignature, true);
    }
    
    /**
     * In addition to normal UCF restrictions, also rejects restricted paths when validation is enabled.
     */
    @Override
    public void addFile(File f, String relativePath, boolean addToSignature) throws IOException {
        // Unlike the ZIP-entry overloads, which always call checkPath, this path skips the check
        // when validation is off.
        if (m_validate) checkPath(relativePath);
        super.addFile(f, relativePath, addToSignature);
    }
    
    protected void checkPath(String path) throws InvalidInputException {
    	
    	// Special icon names must match in case and must be the icon set in the descriptor
    	// for the corresponding size.
    	for (String s : SPECIAL_ICON_SIZES.keySet()) {
    		// Matching ignores case here, so a name such as "icon.png" is caught. The case check
    		// that follows then rejects it.
    		if (s.compareToIgnoreCase(path) == 0) {
    			int size = SPECIAL_ICON_SIZES.get(s);
    			
            	// For example, "Icon.png" passes this check, but only if the descriptor's 57x57
            	// icon is exactly "Icon.png".
            	if (s.compareTo(path) != 0)
            		throw new InvalidInputException("The path " + path + " is restricted. If you were trying to package " + s + " you should correct the case.");
            	
            	// Throw an error if the descriptor does not use this file as the icon of that size
            	if (path.equals(getApplicationDescriptor().getIcon(size)) == false) {
            		// The size builds the field name. iTunesArtwork maps to 512, giving
            		// application.icon.image512x512.
            		throw new InvalidInputException("The file with the path " + path + " cannot be packaged unless the descriptor field application.icon.image" +
            				size + "x" + size + " is set to " + path);
            	}
            }
    	}
    	
        // Each pattern must match the whole path. "setup.msi" therefore blocks only a root-level
        // file, not "sub/setup.msi".
        for(Pattern p: RESTRICTED_PATTERNS) {
            if(p.matcher(path).matches()) {
                throw new InvalidInputException("The path " + path + " is restricted. Choose another name for this file.");
            }
        }
    }
    
    /**
     * Returns the currently set application descriptor.
     * @return the currently set application descriptor.
     */
    public ApplicationDescriptor getApplicationDescriptor() {
    	return m_applicationDescriptor;
    }
    
    public void setListener(Listener listener) {
        m_listener = listener;
    }

    /**
     * Sets the validation parameters to use for application descriptor validation. 
     * @param validationParams
     */
    public void setValidationParams(ApplicationDescriptor.ValidationParams validationParams) {
        m_validationParams = validationParams;
    }
    
    /**
     * Sets the ApplicationPackager for this ADT stream.
     * @param p ApplicationPackager of an AIR or ANE packager
     */

    public void setPackager(ApplicationPackager p) {
        m_packager = p;
    }

    /**
     * Pattern does not override equals, so adding the same name twice keeps two patterns. The
     * check result is the same either way.
     */
    private static void addRestrictedFileName(String file) {
    	RESTRICTED_PATTERNS.add(Pattern.compile(file, Pattern.CASE_INSENSITIVE));
    }
    
    // The set of paths that are not allowed to be used by the packager
    private static Set<Pattern> RESTRICTED_PATTERNS = new HashSet<Pattern>();

    // Special icon file names and their sizes
    protected static final Map<String, Integer> SPECIAL_ICON_SIZES;
    
    static {
        // Initialize the restricted path set
        String[] restrictedPaths = {
            "setup.msi",
            "setup.reg",
            "Adobe AIR",
            "Icon.icns",
            "DocumentIcon\\d*\\.icns",
            "CodeResources",
            "_CodeSignature",
            "_Codesignature/.*",
            "Info.plist",
            "ResourceRules.plist",
            "MainWindow.nib",
            "[^/]*\\.lproj/InfoPlist.strings",
        };
        // These patterns are case-insensitive, so "INFO.PLIST" is blocked as well as "Info.plist".
        for(String path: restrictedPaths) 
            addRestrictedFileName(path);
        
        // Special icons and sizes
        Map<String, Integer> tempMap = new HashMap<String, Integer>();
        // Each value is a square icon edge in pixels. checkPath uses it to name the descriptor
        // field that must point at the file.
        tempMap.put(ICON_PNG, 57);
        tempMap.put(ICON_2X_PNG, 114);
        tempMap.put(ICON_SMALL_PNG, 29);
        tempMap.put(ICON_SMALL_50, 48);
        tempMap.put(ICON_LARGE_PNG, 72);
       	tempMap.put(ITUNES_ARTWORK, 512);
    	// Wrapped as unmodifiable, so later put calls on the returned map throw
    	// UnsupportedOperationException.
    	SPECIAL_ICON_SIZES = Collections.unmodifiableMap(tempMap);
    }

    // Validation parameters for the application descriptor 
    protected ApplicationDescriptor.ValidationParams m_validationParams = null;
    
    // The packager that created this stream
    protected ApplicationPackager m_packager;
    
    // True if paths should be validated before being added to the application
    protected boolean m_validate = true; 

    protected Listener m_listener;
    protected ApplicationDescriptor m_applicationDescriptor;
    private ZipEntry m_signatureEntry = null;
        
    /**
     * Off skips the check in addFile(File, ...) and the executable-name restriction added in
     * addApplicationDescriptor. The ZIP-entry copy methods still check paths.
     */
    protected void setValidate(boolean validate) {
        m_validate = validate;
    }
}
