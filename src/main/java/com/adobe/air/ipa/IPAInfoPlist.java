/*
 * Builds the starting Info.plist for an iOS package. newTemplate fills the root dictionary of a
 * fresh plist with fixed bundle, platform and tool entries, and leaves the app's identity fields
 * empty.
 */
package com.adobe.air.ipa;

import com.adobe.air.Plist;

/**
 * Manages IPA Info.plist file
 */
public class IPAInfoPlist extends Plist
{
	/**
	 * Create new IPAInfoPlist instance filled with default entries
	 */
	public static IPAInfoPlist newTemplate()
	{
		IPAInfoPlist plist;
		DictionaryNode dict;

		plist = new IPAInfoPlist();
		dict = plist.getRootDictionary();

		dict.putBoolean("CFBundleAllowMixedLocalizations", true);
		// The version strings, identifier, executable and display name start as empty strings;
		// nothing in this method gives them real values.
		dict.putString("CFBundleVersion", "");
		dict.putString("CFBundleShortVersionString", "");
		dict.putString("CFBundleIdentifier", "");
		dict.putString("CFBundleInfoDictionaryVersion", "6.0");
		dict.putString("CFBundleExecutable", "");
		dict.putString("CFBundleDisplayName", "");
		dict.putString("CFBundlePackageType", "APPL");
		dict.putString("DTCompiler", "4.2");
		dict.putString("DTPlatformBuild", "8C134");
		dict.putString("DTPlatformName", "iphoneos");
		dict.putString("DTPlatformVersion", "4.2 Seed 2");
		dict.putString("DTSDKName", "iphoneos4.2");
		dict.putString("DTXcode", "0325");
		dict.putString("DTXcodeBuild", "10M2423");
		dict.putBoolean("LSRequiresIPhoneOS", true);
		dict.putString("MinimumOSVersion", "4.0");
		dict.putString("NSMainNibFile", "MainWindow");
		// The "~ipad" suffix is the iOS key convention for a device-specific value, so iPad
		// devices read MainWindow-iPad in place of MainWindow.
		dict.putString("NSMainNibFile~ipad", "MainWindow-iPad");
		dict.putString("CFBundleResourceSpecification", "ResourceRules.plist");

		return plist;
	}
}
