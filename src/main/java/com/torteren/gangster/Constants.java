package com.torteren.gangster;

/**
 * App-wide constants. Every URL the app calls starts at URL_SERVER, which comes from the
 * "gangster.server" setting (a Java system property) and defaults to this machine.
 */
public class Constants {
	public static final String	APP_IDENTIFIER			= "com.torteren.gangster";
	public static final String	APP_NAME				= "Gangster";
	public static final String	APP_PLATFORM			= "android";
	public static final String	APP_VERSION				= "1.0";
	public static final String	PURCHASE_IDENTIFIER		= "gangster-android";
	public static final String	HOCKEY_APP_IDENTIFIER	= "00000000000000000000000000000000";

	public static final String	URL_SERVER				= System.getProperty("gangster.server", "http://127.0.0.1:8080");
	public static final String	URL_CONFIG_FILE			= URL_SERVER + "/config.json";
	public static final String	FILENAME_CONFIG			= "config.json";

	public static final String	PREFERENCES_GLOBAL		= "global";
	public static final String	PREFERENCES_USER		= "user";

	public static final int		MINIMUM_PASSCODE_LENGTH	= 4;
	public static final int		MINIMUM_PIN_LENGTH		= 4;
	public static final boolean	USE_SIX_STARS			= true;
}
