/*
 * Holds this build's constants: log tag, free-version flag, full-version and own package names,
 * and preferences file name.
 */
package valrarix.storm_free;

public class VersionDefinition
{
	final static String TAG = "storm";
	final static boolean IS_FREE_VERSION = true;
	final static String FULL_VERSION_PACKAGE = "valrarix.storm";
	final static String PACKAGE_NAME = "valrarix.storm_free";
	final static String SHARED_PREFS_NAME = "WallpaperPrefs";
}
