/*
 * Static strings used by the crash handler: the file path, version and device fields that name and
 * head each stacktrace file.
 */
package ar.com.lorvabex.xbox.pro.errors;

public class G {
	public static String FILES_PATH = "";
	public static String APP_VERSION = "";
	public static String APP_PACKAGE = "";
	public static String PHONE_MODEL = "";
	public static String ANDROID_VERSION = "";
	
	public static String URL = "http://www.error-reports.example/xbox/errors.aspx";
	
	public static String TraceVersion = "0.3.0";
}
