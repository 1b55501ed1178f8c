/*
 * Holds public string constants giving the version number and the simulator SDK path.
 */
package com.adobe.air;

public class ADTProperties {
	public static final String AIR_VERSION = "3.1.0.4660";
	public static final String AIR_PATH_TO_SIMULATOR_SDK = "${env.AIR_PATH_TO_SIMULATOR_SDK}";
}
