/*
 * Rewrites an Android manifest while parsing it with SAX, printing each element and attribute back
 * out with the package and versionCode values replaced. createAppSpecificManifestXml runs the
 * parse. The callbacks open the output in startDocument, gather xmlns declarations as prefixes are
 * mapped, write them onto the manifest element and close the file in endDocument. With a captive
 * runtime, INTERNET and BROADCAST_STICKY permissions missing from the input are added just before
 * the manifest closes. Text content is not copied, since characters is not overridden.
 */
package com.adobe.air.apk;

import com.adobe.air.Listener;
import com.adobe.air.Message;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class AppManifestHandler extends DefaultHandler
{
    private static final String INTERNET_PERMISSION = "android.permission.INTERNET";
    private static final String BROADCAST_STICKY_PERMISSION = "android.permission.BROADCAST_STICKY";
    private FileOutputStream m_outputFileStream;
    private PrintStream m_printStream ;
    
    // One xmlns line for each namespace mapped so far
    private StringBuilder m_namespaceDeclarations = new StringBuilder();

    private File m_outputFile;
    private String m_packageName;
    private String m_applicationVersionCode;
    private boolean m_hasCaptiveRuntime;
    
    /**
     * Writes beside the input with AppSpecific appended, so AndroidManifest.xml becomes
     * AndroidManifest.xmlAppSpecific, and returns that path. Any failure reports message 100 to
     * the listener against the descriptor file and returns null.
     */
    public static String createAppSpecificManifestXml(String inputFile,
	 String packageName,
	 int applicationVersionCode, 
	 Listener listener, 
	 String descriptorFileName,
	 boolean hasCaptiveRuntime){
	String outputFilePath = inputFile + "AppSpecific";
	try {
	    SAXParserFactory factory = SAXParserFactory.newInstance();
	    factory.setNamespaceAware(true);
	    // Don't resolve external entities from the input manifest
	    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
	    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	    SAXParser parser = factory.newSAXParser();
            AppManifestHandler outputHandler = new AppManifestHandler(new File(outputFilePath),
							     packageName,
							     applicationVersionCode,
							     hasCaptiveRuntime);

	    parser.parse(new File(inputFile), outputHandler);
	    return outputFilePath;
	}
	catch(Exception ex){
            listener.message(new Message(100, "ERROR", descriptorFileName, -1, -1, null));
	    return null;
        }
    }
    
    // We only want to do this if we have a captive runtime,  listen for the state with a boolean
    
    private boolean m_sawInternetPermission =
	false;
    /**
     * Set by startElement when the input already requests a permission, so that endElement does
     * not add it a second time.
     */
    private  boolean m_sawBroadcastStickyPermission =
	false;
    
    private String getPermissionString(String permission){
	return "<uses-permission android:name=\""+permission + "\" />";
    }

    // Re-escape a parsed attribute value so it can be written back into XML
    private static String escapeAttribute(String value){
	return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    public AppManifestHandler(File outputFile,
			      String packageName,				  
			      int applicationVersionCode,
			      boolean hasCaptiveRuntime)
    {
        m_outputFile = outputFile;
	m_packageName =  packageName;
	m_applicationVersionCode =String.valueOf(applicationVersionCode);
	m_hasCaptiveRuntime = hasCaptiveRuntime;
    }
    
    public void startDocument() throws SAXException
    {
	try {
	    // startElement writes through this stream, so it must open here, and SAX calls
	    // startDocument before any element.
	    m_outputFileStream = new FileOutputStream(m_outputFile);
	    m_printStream = new PrintStream(m_outputFileStream);
	    m_printStream.println("<?xml version=\"1.0\" encoding=\"utf-8\" ?>");
	}catch(Exception ex){
	    throw new SAXException(ex.getMessage());
	}
	
    }

    /**
     * Mappings arrive before the element that declares them, so the manifest root sees its own;
     * the collected declarations are printed only on manifest.
     */
    public void startPrefixMapping(String prefix, String uri) throws SAXException{
	m_namespaceDeclarations.append("xmlns:" + prefix + "=\"" + uri + "\"\n");
    }

    public void startElement(String uri, String localName, String rawName, Attributes attrs) throws SAXException
    {
	m_printStream.print("<" + rawName + " ");

	// The namespace attributes do not appear in attrs. They are rebuilt from the
	// startPrefixMapping calls.
	if (rawName.equals("manifest")){
	    // It doesn't show up in the attributes
	    // Assumes that we have the android name space
	    m_printStream.print(m_namespaceDeclarations);
	}
	
	// Each attribute goes on its own line under its local name. An attribute with any namespace
	// URI is written with the android prefix, whatever its original prefix.
	for(int i =0 ; i < attrs.getLength(); i++){
	    String name = attrs.getLocalName(i);;
	    String value = attrs.getValue(i);

	    if (!attrs.getURI(i).equals("") ) {
		m_printStream.print( "android:" );
	    }
	    
	    if(rawName.equals("uses-permission") && name.equals("name")){
		// If we see these, don't add them
		if(value.equals(INTERNET_PERMISSION)){
		    m_sawInternetPermission = true;
		}

		if(value.equals(BROADCAST_STICKY_PERMISSION)){
		    m_sawBroadcastStickyPermission = true;
		}
	    }
	    
	    m_printStream.print(name + "=\"");

	    // An attribute named package or versionCode, on any element, takes the new value:
	    // versionCode="1" with code 5 is written as versionCode="5". Other values are re-escaped
	    // because the parser has already unescaped them.
	    if(name.equals("package")){
		m_printStream.print(m_packageName);
	    }else   if(name.equals("versionCode")){
		m_printStream.print(m_applicationVersionCode);
	    }else{
		m_printStream.print(escapeAttribute(value));
	    }

	    m_printStream.println("\"");
	}
	
	m_printStream.println(">");
    }
    
    public void endElement(String uri, String localName, String rawName) throws SAXException
    {
	if (rawName.equals("manifest")){
	    if (m_hasCaptiveRuntime){
		// Write out any added permissions before we quit
		if(m_sawInternetPermission == false)
		    m_printStream.println(getPermissionString(INTERNET_PERMISSION));

		if(m_sawBroadcastStickyPermission == false)
		    m_printStream.println(getPermissionString(BROADCAST_STICKY_PERMISSION));
	    }
	}
	// Every element gets an explicit closing tag, including ones that were self-closing in the
	// input.
	m_printStream.println("</" + rawName + ">");
    }

    public void endDocument() throws SAXException
    {
	// The PrintStream is closed first so its buffered output reaches the file.
	m_printStream.close();
	try{
	m_outputFileStream.close();
	}catch(Exception ex){
	    throw new SAXException(ex.getMessage());
	}
    }
}
