/*
 * Packages an AIR application as an iOS IPA by extending ApplicationPackager and installing an
 * IPAOutputStream as its stream. Most setters simply forward to that stream, so configuration has
 * to be applied before createPackage runs. createPackage checks the host Mac OS version and then
 * defers to the superclass. Native extensions take two passes: processExtensions extracts each
 * extension's static library into a temporary directory and collects linker options and exported
 * symbols, and addExtensions copies each extension's platform files into the package. When the
 * compiler is used rather than the interpreter, addExtensions also splits the extension SWF into
 * ABC files and a stripped SWF. Both passes register their temporary directories for cleanup.
 */
package com.adobe.air.ipa;

import com.adobe.air.ADTException;
import com.adobe.air.ANEFile;
import com.adobe.air.ApplicationDescriptor;
import com.adobe.air.ApplicationPackager;
import com.adobe.air.InvalidInputException;
import com.adobe.air.Utils;
import com.adobe.air.validator.DescriptorValidationException;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class IPAPackager extends ApplicationPackager
{
	/**
	 * Returned unchanged by getValidationParams for every descriptor. It names the two application
	 * namespaces, the mobileDevice profile and two flags.
	 */
	public static final ApplicationDescriptor.ValidationParams IPA_VALIDATION_PARAMS =
		new ApplicationDescriptor.ValidationParams(
				"http://ns.adobe.com/air/application/2.0",
				"http://ns.adobe.com/air/application/3.0",
				new String[] { "mobileDevice" },
				false, true);

	public IPAPackager()
	{
		super("AIR", "iPhone-ARM", true, false);
		// The stream is installed here because getIPAStream casts getStream() to IPAOutputStream;
		// any other stream type would make every forwarding setter throw ClassCastException.
		setStream(new IPAOutputStream());
	}

	public void setOutput(File output) throws FileNotFoundException, IOException
	{
		super.setOutput(output);
		initTempFile("air");
	}

	protected ApplicationDescriptor.ValidationParams getValidationParams(ApplicationDescriptor appDescriptor)
	{
		return IPA_VALIDATION_PARAMS;
	}

	public void setOptimizeLevel(int optLevel)
	{
		getIPAStream().setOptimizeLevel(optLevel);
	}

	public void setCompressSWF(boolean compressFlag)
	{
		getIPAStream().setCompressSWF(compressFlag);
	}

	public void setVerbose(int verbosity)
	{
		getIPAStream().setVerbose(verbosity);
	}

	public int getVerbose()
	{
		return getIPAStream().getVerbose();
	}

	public void setDebug(boolean debugFlag)
	{
		getIPAStream().setDebug(debugFlag);
	}

	public void setNoStrip(boolean noStrip)
	{
		getIPAStream().setNoStrip(noStrip);
	}

	public void setEnableSSC(boolean enableSSC)
	{
		getIPAStream().setEnableSSC(enableSSC);
	}

	public void setModuleSplitLimit(int splitLimit)
	{
		getIPAStream().setModuleSplitLimit(splitLimit);
	}

	public void setForce32Bit(boolean force32Bit)
	{
		getIPAStream().setForce32Bit(force32Bit);
	}

	public void setStackSize(String stackSize)
	{
		getIPAStream().setStackSize(stackSize);
	}

	public void setLogAOTPerf(boolean logPerf)
	{
		getIPAStream().setLogAOTPerf(logPerf);
	}

	public void setDebugRuntime(boolean debugRuntimeFlag)
	{
		getIPAStream().setDebugRuntime(debugRuntimeFlag);
	}

	public void setDebugBuiltins(boolean debugBuiltinsFlag)
	{
		getIPAStream().setDebugBuiltins(debugBuiltinsFlag);
	}

	public void setForOutgoingDebuggingConnection(
		String debugHost,
		int debugPort)
	{
		getIPAStream().setForOutgoingDebuggingConnection(debugHost, debugPort);
	}

    public void setUseInterpreter(boolean interpreterFlag)
    {
        getIPAStream().setUseInterpreter(interpreterFlag);
    }

	public void setDryRun(boolean dryRun)
	{
		getIPAStream().setDryRun(dryRun);
	}

	public void setTarget(String target)
	{
		getIPAStream().setTarget(target);
	}

	public void setSDKLocation(String location)
	{
		// Wraps the string in a File with no checks, unlike setDeviceSDKDirectory below.
		getIPAStream().setSDKLocation(new File(location));
	}

	public void setDeviceSDKDirectory(File sdkDir)
		throws InvalidInputException
	{
		// Existence is tested first, so a missing path reports "does not exist" rather than "is
		// not a directory", since isDirectory is also false for missing paths.
		if (!sdkDir.exists())
			throw new InvalidInputException("Directory " + sdkDir.getPath()
				+ " does not exist.");

		if (!sdkDir.isDirectory())
			throw new InvalidInputException(sdkDir.getPath()
				+ " is not a directory.");

		getIPAStream().setPlatformSDKLocation(sdkDir);
	}

	public void setRemoteContentURI(String remoteContent)
	{
		getIPAStream().setRemoteContentURI(remoteContent);
	}

	public void setTimeout(int timeoutSeconds)
	{
		getIPAStream().setTimeout(timeoutSeconds);
	}

	public void addExtraABC(String abc)
	{
		getIPAStream().addExtraABC(abc);
	}

	public void addLinkerOption(String linkoption)
	{
		getIPAStream().addLinkerOption(linkoption);
	}

    public void compileShellApp() throws IOException
    {
        getIPAStream().compileShellApp();
    }

	public void setPackageConfiguration(String configType)
	{
		getIPAStream().setPackageConfiguration(configType);
	}

	public void setMobileProvisioningProfile(File profile)
	{
		getIPAStream().setMobileProvisioningProfile(profile);
	}

	/**
	 * Same as createPackage, including the host OS check.
	 */
	public void createIPA() throws GeneralSecurityException, IOException
	{
		createPackage();
	}

	public void createPackage() throws IOException, GeneralSecurityException
	{
		/*	Only Mac OS X is checked: packaging there needs version 10.5 or later. */
		String osName = System.getProperty("os.name"); 

		// Only hosts whose os.name contains "Mac" are version-checked; every other OS goes
		// straight to the base packaging.
		if (osName.indexOf("Mac") != -1)
		{
			// The version is split on dots and compared as major.minor. For example, "10.4.11"
			// gives maj 10 and min 4 and is rejected; "10.6" gives min 6 and passes; "11.2" passes
			// on maj alone.
			String[] numbers = System.getProperty("os.version").split("\\.");
			int maj = Integer.parseInt(numbers[0]);
			int min = Integer.parseInt(numbers[1]);
			
			if (maj < 10 || (maj == 10 && min < 5))
			{
				throw new ADTException(
					"IPA packaging is not supported on mac 10.4 and earlier", 5);
			}
		}
		
		super.createPackage();
	}

	public void setValidate(boolean validate)
	{
		super.setValidate(validate);
	}

	protected void processExtensions()
		throws IOException,
				DescriptorValidationException,
				InvalidInputException
	{
		// The base processing runs before the loop below reads getExtensions().
		super.processExtensions();

		final String TARGET = "iPhone-ARM";
		// One temporary directory collects a lib<id>.a file per extension; its path is handed to
		// the stream after the loop.
		File tempDir = Utils.createTempDirectory();
		addFileForCleanup(tempDir);

		// extract native libraries and read platform options files
		byte[] buf = new byte[1024];
		for (ANEFile ane : getExtensions())
		{
			try
			{
				String path = ane.getNativeLibraryPath(TARGET);
				// An extension without an iPhone-ARM native library is skipped entirely, so it
				// adds no library, linker options or exported symbols.
				if (path == null)
					continue;

				ZipFile zip = new ZipFile(ane.getFile());
				ZipEntry entry = zip.getEntry(path);
				InputStream in = zip.getInputStream(entry);

				// The file name is "lib" + id + ".a", for example libcom.example.ext.a for id
				// com.example.ext. This matches the id passed to addExtensionsLib further down.
				OutputStream out =
					new BufferedOutputStream(
						new FileOutputStream(
							new File(tempDir, "lib" + ane.id() + ".a")));

				int n = 0;
				// Copies in chunks of up to 1024 bytes until read returns -1 at the end of the
				// entry.
				while ((n = in.read(buf, 0, buf.length)) > -1)
				{
					out.write(buf, 0, n);
				}

				in.close();
				out.close();

				// Descriptors at or above the 3.1 extension namespace may carry platform.xml
				// linker options; older ones set link-all-frameworks instead.
				if (ane.getDescriptor().namespaceCompare(
						"http://ns.adobe.com/air/extension/3.1") >= 0)
				{
					String optionsPath =
						ane.getPlatformPath(TARGET) + "/" + "platform.xml";
					entry = zip.getEntry(optionsPath);

					// platform.xml is optional: without it, a 3.1 or later extension adds no
					// linker options and does not switch on link-all-frameworks.
					if (entry != null)
					{
						IosExtensionDescriptor desc =
							new IosExtensionDescriptor(
								zip.getInputStream(entry),
								true,
								entry.getName());

						for (String option : desc.linkerOptions())
							getIPAStream().addLinkerOption(option);
					}
				}
				else
				{
					// extensions older than 3.1 have no platform options,
					// so all frameworks are linked
					getIPAStream().setLinkAllFrameworks(true);
				}
				zip.close();
				getIPAStream().addExtensionsLib(ane.id());
				// The initializer and finalizer names for iPhone-ARM are both added as exported
				// symbols.
				getIPAStream().addExportedSymbol(ane.getInitializer(TARGET));
				getIPAStream().addExportedSymbol(ane.getFinalizer(TARGET));
			}
			catch (IOException e)
			{
				// Any IOException from reading the archive is reported as an invalid extension
				// file, and the loop stops at the first failing extension.
				throw new InvalidInputException(ane.getFile().getAbsoluteFile()
					+ " is not a valid native extension file.");
			}
		}

		// Set once after the loop, even when no extension supplied a library.
		getIPAStream().setExtLibDir(tempDir.getPath());
	}

	protected void addExtensions()
		throws IOException,
				DescriptorValidationException,
				InvalidInputException
	{
		final String TARGET = "iPhone-ARM";
		// Files kept under the extension are placed under META_IPHONE + id + "/". Files found
		// under the ANE_IPHONE prefix have that prefix stripped so they land at the package root.
		final String META_IPHONE = "META-INF/AIR/extensions/";
		final String ANE_IPHONE = "META-INF/ANE/" + TARGET + "/";

		File tempDir = Utils.createTempDirectory();
		addFileForCleanup(tempDir);

		for (ANEFile ane : getExtensions())
		{
			String optionsPath =
				ane.getPlatformPath(TARGET) + "/" + "platform.xml";

			// This ZipFile is opened only to read the extension SWF; copied entries come from
			// iter.getZipFile().
			ZipFile zip = new ZipFile(ane.getFile());
			ANEFile.ZipEntryIterator iter = ane.getFilesForPlatform(TARGET);
			for (ZipEntry entry : iter)
			{
				// Each entry is handled in one of four ways. The native library and library.swf
				// are skipped. The extension SWF gets special handling. Entries under ANE_IPHONE
				// go to the root, for example META-INF/ANE/iPhone-ARM/img/a.png becomes img/a.png,
				// except platform.xml of a 3.1 or later descriptor. Everything else keeps its full
				// path under META_IPHONE + id.
				String entryName = entry.getName();

				if (entryName.equals(ane.getNativeLibraryPath(TARGET))
					|| entryName.equals("library.swf"))
				{
					// skip
					continue;
				}

				if (entryName.equals(ane.getExtensionSwfPath(TARGET)))
				{
					// In interpreter mode the SWF is copied unchanged under the extension's path.
					if (getIPAStream().getUseInterpreter())
					{
						// put the swf in the package with full path
						getADTStream().addFileFromZipEntry(
							entry,
							iter.getZipFile(),
							META_IPHONE + ane.id() + "/" + entryName);
					}
					else
					{
						// the ABCs are handed to the compiler as extension abcs
						InputStream swfStream = zip.getInputStream(entry);

						SWFUtils util=null;
	
						try {
							// read the swf
							util = new SWFUtils(
								swfStream, ((IPAOutputStream) getADTStream()).getCompressSWF(), true);
						}
						catch (NoSuchAlgorithmException e)
						{
							throw new InvalidInputException(
								"Invalid swf " + entry.getName()
									+ " in extension "
									+ ane.id());
						}

						// write the abcs out to temp abc files
						int i=0;
						for(byte[] abc : util.getABCs())
						{
							// ABC files are numbered in the order getABCs returns them. For
							// example, id ext with two blocks gives ext-0.abc and ext-1.abc, and
							// each is registered with the stream before its bytes are written.
							File temp = new File(tempDir, ane.id()+ "-" + i + ".abc");
							((IPAOutputStream) getADTStream()).addExtensionAbc(temp);
							FileOutputStream fop = new FileOutputStream(temp);
							fop.write(abc);
							fop.flush();
							fop.close();
							++i;
						}

						// save the stripped swf to the package
						File strippedSwfFile = new File(tempDir, ane.id()+"-stripped.swf");
						util.exportToFile(strippedSwfFile);
						
						getADTStream().addFile(
							strippedSwfFile,
							META_IPHONE
							+ ane.id()
							+ "/"
							+ entryName, true);
					}	
				}
				else if (
					entryName.startsWith(ANE_IPHONE)
						&& (ane.getDescriptor().namespaceCompare("http://ns.adobe.com/air/extension/3.1") < 0  || !entryName.equals(optionsPath)))
				{
					// put resources at the root of the package
					getADTStream().addFileFromZipEntry(
						entry,
						iter.getZipFile(),
						entryName.substring(ANE_IPHONE.length()));
				}
				else
				{
					// put everything else in the package with full path
					getADTStream().addFileFromZipEntry(
						entry,
						iter.getZipFile(),
						META_IPHONE + ane.id() + "/" + entryName);
				}
			}
			// Closed only after every entry of this extension has been handled.
			zip.close();
		}
	}

	/**
	 * Convenience function to return the IPA specific output stream.
	 * 
	 * @return the IPAOutputStream
	 */
	private IPAOutputStream getIPAStream()
	{
		// Relies on the constructor having installed an IPAOutputStream.
		return (IPAOutputStream) getStream();
	}
}
