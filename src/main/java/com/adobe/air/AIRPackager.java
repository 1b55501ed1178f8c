package com.adobe.air;

import com.adobe.air.validator.DescriptorValidationException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;

/**
 * The `AIRPackager` object creates a `.air` (`AIR`) file or an `.airi` (`AIRI`) file.
 * 
 * <p>Use the AIRPackager to create:</p>
 * <ul>
 * 
 * <li>An unsigned <code>.airi</code> (AIRI) file that must have a
 * signature applied before the file can be installed.</li>
 * 
 * <li>A signed <code>.air</code> file.</li>
 * </ul>
 */
public class AIRPackager extends ApplicationPackager  {

    /**
     * The default validation parameters for an `air` file
     */  
    public static final ApplicationDescriptor.ValidationParams AIR_VALIDATION_PARAMS = new ApplicationDescriptor.ValidationParams(
            "http://ns.adobe.com/air/application/1.0",
            null,
            new String[] {"desktop", "mobileDevice", "extendedMobileDevice", "tv"},
            true,
            false);
            
    /**
     * The default validation parameters for an `airi` file
     */    
    public static final ApplicationDescriptor.ValidationParams AIRI_VALIDATION_PARAMS = new ApplicationDescriptor.ValidationParams(
                "http://ns.adobe.com/air/application/1.0",
                "http://ns.adobe.com/air/application/2.5",
                new String[] {},
                true,
                true);
    
    /*
     * Creates a new instance of `AIRPackager`.
     * @param allowAppBundledExtensions whether the package is allowed to bundle extension packages.
     * @param allowDeviceBundledExtensions whether the package is allowed to use extensions bundled with the device.
     */
   protected AIRPackager(boolean allowAppBundledExtensions, boolean allowDeviceBundledExtensions) 
    {
        // "ALL" means no platform filtering, the same value addAIRFile treats as "copy every
        // platform".
        this("ALL", allowAppBundledExtensions, allowDeviceBundledExtensions);
    }

    protected AIRPackager(String platform, boolean allowAppBundledExtensions, boolean allowDeviceBundledExtensions) 
    {
        // The "AIR" subtype places meta files under META-INF/AIR/.
        super("AIR", platform, allowAppBundledExtensions, allowDeviceBundledExtensions);
        // Initialize the output stream
        setStream(newStream());
    }

    /**
     * Called from the constructor, so an override must not rely on subclass fields that are not
     * yet initialized.
     */
    protected AIROutputStream newStream() {
        return new AIROutputStream();
    }
    
    /*
     * Creates a new instance of `AIRPackager`.
     */
    public AIRPackager() {
        // By default, neither app-bundled nor device-bundled extensions are allowed.
        this(false, false);
    }
	
	private static String Adobe_patent_P817="AdobePatentId=\"P817\"";
    
    @Override
    public void setPrivateKey(PrivateKey privateKey) {
        // Every call overwrites the timestamp URL, so any URL set before setPrivateKey is lost.
        super.setPrivateKey(privateKey);
        // Use the GeoTrust timestamp service
        setTimestampURL("https://timestamp.geotrust.com/tsa");
    }
    
    @Override    
    public void setCertificateChain(Certificate [] certificateChain) throws CertificateException{
	    // Checked before the superclass stores the chain, so a rejected chain is never kept.
	    validateSigningCertificate(certificateChain);
	    super.setCertificateChain(certificateChain);
    }
    
    /**
     * Sets the application descriptor to use for the package.
     * 
     * @param appDescriptor the application descriptor to use for the package.
     * @throws IllegalStateException if an .airi input has already been set.
     */    
     @Override
     public void setApplicationDescriptor(File appDescriptor)  {
        // A descriptor and an .airi input cannot both be set.
        if(m_airiFile != null)
            throw new IllegalStateException(".airi input already set");
            
        super.setApplicationDescriptor(appDescriptor);
     }
     
    /**
     * Returns the appropriate validation parameters to use for package validation
     * based on whether the file will be signed or not.
     * 
     * @param appDescriptor The descriptor used for this package
     * @return The validation parameters to use for this package
     */
    @Override 
    protected ApplicationDescriptor.ValidationParams getValidationParams(ApplicationDescriptor appDescriptor) 
    {
        // The choice depends only on whether signing is on. The descriptor argument is not
        // consulted.
        return m_sign ? AIR_VALIDATION_PARAMS : AIRI_VALIDATION_PARAMS;
    }
    
    /**
     * Sets the descriptor file to be used for the package. 
     * Same as setApplicationDescriptor(File).
     * @param descriptor The descriptor to use
     */
    @Override
    public void setDescriptor(File descriptor) {
        setApplicationDescriptor(descriptor);
    }
        
    /**
     * Will create an unsigned intermediate package with the current options.
     * 
     * @throws IOException If an I/O error occurs.
     */
    @Override
    public void createIntermediate() throws IOException {
    
        // Prepare the package for creation 
        m_sign = false;

        // An intermediate package may contain both kinds of extension.
        setAllowAppBundledExtensions(true);
        setAllowDeviceBundledExtensions(true);
        try
        {
            // With signing off, the only source of GeneralSecurityException is not expected to
            // fire.
            createPackage();
        } catch (GeneralSecurityException ex) {
            // Shouldn't happen - signing is turned off
            throw new RuntimeException("certificate exception with signing disabled");
        }
    }

    /**
     * Will create an AIR package from the current options.
     *
     * @throws IOException If an I/O error occurs.
     */    
    public void createAIR() throws GeneralSecurityException, IOException {
        createPackage();
    }
    
    /**
     * Sets the file to use as the output of the packager. 
     * 
     * @param output the output file
     * @throws FileNotFoundException
     */
     @Override
     public void setOutput(File output) throws FileNotFoundException, IOException {
        super.setOutput(output);

        // The temporary file is prepared after the superclass has recorded the output.
        initTempFile("air");
    }
    
    /**
     * Returns the intermediate (.airi) file, if one is set.
     */
    public File getIntermediate() {
        return m_airiFile;
    }

    /**
     * Validates the application descriptor file specified with `setApplicationDescriptor`. 
     * @throws DescriptorValidationException if the descriptor is invalid and no listener is set
     */
	@Override
    protected void validateApplicationDescriptor() throws DescriptorValidationException { 
        try {
            // The descriptor is parsed with the validation flag, and it is validated against the
            // parameters only when validation is on.
            m_applicationDescriptor = new ApplicationDescriptor(m_applicationDescriptorFile, m_validate);
            if(m_validate)
                getApplicationDescriptor().validate(getValidationParams(m_applicationDescriptor),getSources());
        } catch (DescriptorValidationException e) {
            // When a listener is set, only the first message is reported and this method returns
            // normally.
            if (m_listener == null) 
                throw e;
            m_listener.message(e.getFirstMessage());     
        }
    }
    
    /**
     * Gets the mimetype to use for this package
     *
     * @return The mimetype
     */    
    @Override
    protected String getMimetype() {
        // addAIRFile accepts a signature only when the mimetype is not the intermediate one, so
        // this choice decides whether a signature may appear.
        if(m_sign) {
            return "application/vnd.adobe.air-application-installer-package+zip";
        }
        else {
            return "application/vnd.adobe.air-application-intermediate-package+zip";
        }
    }    

    /**
     * Adds AIR-specific files to the package. This includes the mimetype, the
     * application descriptor, and the hash file.
     */    
    @Override
    protected void addSpecialFiles() throws IOException {
        
  		// Add the mimetype first for AIR files
		getStream().addMimeTypeFile(getMimetype(), m_sign);
		
        // Add application descriptor, initial and secondary content, and icons
        super.addSpecialFiles();
        
        // Add the hash file
        getStream().addHashFile("META-INF/AIR/hash");
        
        // If debugging is specified, add the debug file
        if(m_debug)
            getStream().addDebugFile("META-INF/AIR/debug",m_sign);
    }
    
    /**
     * This method is provided for compatibility with the Packager class, and
     * has no effect other than causing an exception to be thrown immediately.
     * There is no way to input an installer package to an application packager.
     */
    @Override
    public void setAIRFile(File file) {
        // This shouldn't happen, ever 
        throw new IllegalStateException("Tried to set an air file as input on an AIRPackager");
    }
    
    /**
     * Gets the current ADT output stream. Users should obtain the instance
     * through this method to ensure the correct casting.
     * @return The ADT output stream currently in use.
     */
    @Override
    protected AIROutputStream getStream() {
        // Throws ClassCastException if a subclass set a stream that is not an AIROutputStream.
        return (AIROutputStream) super.getStream();
    }
    
    /**
     * Validates the application descriptor specified by `setApplicationDescriptor`. 
     */
    public void validate() throws DescriptorValidationException {
        try {
            // This always validates, whatever the validation flag says. Without a listener, a
            // failure is thrown.
            ApplicationDescriptor appDescriptor = new ApplicationDescriptor(m_applicationDescriptorFile); 
            appDescriptor.validate(getValidationParams(appDescriptor), getSources());
        } catch (DescriptorValidationException e) {
            if (m_listener != null) 
                m_listener.message(e.getFirstMessage());
            else
                throw e;
        }
    }

    /**
     * Adds a file at the given path under the META-INF directory.
     * @param path The file to add 
     * @param pathPrefix The path under META-INF/AIR/ 
     */
	@Override
	public void addMetaWithPath(File path, String pathPrefix)
	{
		// Overridden to make the inherited protected method public.
		super.addMetaWithPath(path,pathPrefix);
	}	

    /**
     * Add a file or a directory under the META-INF directory. See {@link Packager#addFileOrDir(File, File, String, boolean)} 
     * for more details.
     *  
     * @param f The file or directory to add
     * @param reference The root of the file to use in the package
     * @param pathPrefix The path prefix to use for all files added by this call, or null
     */    
    @Override
    public void addMetaFileOrDir(File f, File reference, String pathPrefix) 
    {
        // Overridden to make the inherited protected method public.
        super.addMetaFileOrDir(f, reference, pathPrefix);
    }
    
}
