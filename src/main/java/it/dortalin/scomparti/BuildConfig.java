package it.dortalin.scomparti;

public final class BuildConfig {
	/**
	 * True if the application is built in debug mode.
	 */
	public final static boolean DEBUG = false;

	/**
	 * Application ID.
	 */
	public final static String APPLICATION_ID = "it.dortalin.scomparti";

	/**
	 * Application build type.
	 */
	public final static String BUILD_TYPE = "release";

	/**
	 * Application version name.
	 */
	public final static String VERSION_NAME = "0.015";

	/**
	 * Application version code.
	 */
	public final static int VERSION_CODE = 15;
}
