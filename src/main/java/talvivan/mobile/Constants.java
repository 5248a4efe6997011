/*
 * Holds app-wide constants: a version string, the app name, and two parameter keys.
 */
package talvivan.mobile;

public class Constants {
	//INFO APP
	public static final String VERSION = "3.3";
	public static String NAME = "TalvivanMobile";
	//PARAMETERS
	public static final String PARAM_DOWNLOAD = "download";
	public static final String PARAM_LOGO = "logo";
}
