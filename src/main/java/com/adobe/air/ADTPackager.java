package com.adobe.air;

import com.adobe.ucf.Packager;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;

/**
 * Superclass for all ADTPackager objects.
 */
public abstract class ADTPackager extends Packager {
	
	protected static final String PACKAGER_SUBTYPE_AIR = "AIR";
	protected static final String PACKAGER_SUBTYPE_ANE = "ANE";

    /**
     * Creates a new instance of ADTPackager for the given subtype.
     * @param subtype the directory name used under META-INF
     */
    protected ADTPackager(String subtype) {
        // Used as the folder under META-INF. "AIR" gives paths that start with "META-INF/AIR/".
        m_subtype=subtype;
    }    
    
    /**
     * Will create the package specified by the current options.
     * All necessary options (signing cert, descriptor, etc) must be set.
     * @throws IOException  If an I/O error occurs
     */
    public abstract void createPackage() throws IOException, GeneralSecurityException;

    /**
     * Creates an intermediate file with the current options.
     * This implementation throws UnsupportedOperationException.
     * @throws IOException  If an I/O error occurs
     */
    public void createIntermediate() throws IOException {
        throw new UnsupportedOperationException();
    }

    /**
     * Sets the location of the input intermediate file.
     * @param airiFile The location of the input intermediate file.
     */
    public abstract void setIntermediateFile(File airiFile);
        
    /**
     * Add a file or a directory to this packager. This is similar to {@link Packager#addFileOrDir(File, File, String, boolean)} 
     * except that the file or directory is placed under META-INF/&lt;subtype&gt;/, followed by
     * the <code>pathPrefix</code> parameter.
     * 
     * @param file The file or directory to add
     * @param root The root of the file
     * @param pathPrefix The path under META-INF/&lt;subtype&gt;/
     */
    protected void addMetaFileOrDir(File file, File root, String pathPrefix) {
        if (pathPrefix == null) pathPrefix = "";
        // For example, subtype "AIR" with prefix "icons/" gives "META-INF/AIR/icons/". A null
        // prefix gives "META-INF/AIR/".
        pathPrefix = "META-INF/" + m_subtype + "/" + pathPrefix;
        
        addFileOrDir(file, root, pathPrefix, true /* treatNotFoundAsError */);
    }
    
    /**
     * Adds a file at the given path under META-INF/&lt;subtype&gt;/.
     * 
     * @param path The file to add
     * @param pathPrefix The path under META-INF/&lt;subtype&gt;/
     */
    protected void addMetaWithPath(File path, String pathPrefix) {
        if (pathPrefix == null) pathPrefix = "";
        pathPrefix = "META-INF/" + m_subtype + "/" + pathPrefix;
        
        addFileWithPath(path, pathPrefix, true);
    }        

    /**
     * Set if validation should be performed. By default, validation is on.
     * @param validate
     */
    protected void setValidate(boolean validate) {
        m_validate = validate;
        // This sets the stream's flag too, so the packager and the stream agree. A stream must
        // already be set.
        getADTStream().setValidate(validate);
    }
    
    
    /**
     * Set if extension content should be validated. By default, extension content verification aren't done.
     * @param validateExtensions
     */
    public void setValidateExtensions(boolean validateExtensions) 
    {
        m_validateExtensions = validateExtensions;
    }

    /**
     * Returns the flag that indicates whether internal extension packages would be validated or not
     * @return true if extension packages are validated
     */
    protected boolean validateExtensions()
    {
    	return m_validateExtensions;
    }

    /**
     * Returns the UCF stream. Users should obtain the instance through this call
     * to ensure correct casting.
     * @return The ADTStream
     */
    protected ADTOutputStream getADTStream() {
        // Throws ClassCastException if the stream set is not an ADTOutputStream.
        return (ADTOutputStream) getStream();
    }
    
    /**
     * Checks that the given certificate chain can be used for code signing. 
     * @param certchain
     * @throws IllegalArgumentException if certchain is empty
     * @throws CertificateException if certchain does not start with a code signing certificate
     */
    protected void validateSigningCertificate(Certificate[] certchain) throws CertificateException { 
        // A null or empty chain fails with IllegalArgumentException, not CertificateException.
        if(certchain == null || certchain.length == 0) 
            throw new IllegalArgumentException("empty certificate chain");
        
		// Make sure that the first certificate is a code signing certificate.
		final String CODE_SIGNING_OID = "1.3.6.1.5.5.7.3.3"; 
		// Only the first certificate in the chain is checked. A non-X.509 certificate fails this
		// cast with ClassCastException.
		X509Certificate c = (X509Certificate) certchain[0];
		List<String> extendedKeyUsage = c.getExtendedKeyUsage();
		 
		// getExtendedKeyUsage returns null when the extension is absent, so such a certificate is
		// rejected too.
		if (extendedKeyUsage == null || !extendedKeyUsage.contains(CODE_SIGNING_OID)) {
			throw new CertificateException("not a code signing certificate"); 
		}        
    };
            
    // Whether ADT should validate application descriptors and packages
    protected boolean m_validate = true;
    protected boolean m_validateExtensions = false;
    
    // Whether or not this package will be signed
    protected boolean m_sign = true;
    
    // Subfolder name under META-INF
    private String m_subtype;
}
