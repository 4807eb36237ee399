/*
 * Turns the error code held in Utilities.iError into a message for display. GetStringError
 * switches on the code constants declared here and returns a localized string resource for each
 * known code. For MANUAL_ERROR it returns the raw text in Utilities.Error, and for anything else
 * it returns the generic unexpected-error string.
 */
package ar.com.lorvabex.xbox.pro.errors;

import ar.com.lorvabex.xbox.pro.R;
import ar.com.lorvabex.xbox.pro.util.LogInternal;
import ar.com.lorvabex.xbox.pro.util.Utilities;

public class ErrorList {

	/**
	 * NO_ERROR has no case of its own, so GetStringError maps 0 to the unexpected-error message.
	 */
	public static final int NO_ERROR = 0;
	
	/**
	 * A new code needs both a constant here and a case in GetStringError, or it shows the
	 * unexpected-error message.
	 */
	public static final int MANUAL_ERROR = 0x1;
	public static final int NO_NETWORK = 0x3E9; // 1001
	public static final int NO_WIFI = 0x3F2; // 1010
	public static final int NO_EMAIL = 0x3FC; // 1020
	public static final int NO_PASSWORD = 0x406; // 1030
	public static final int WRONG_USER = 0x410; // 1040
	public static final int UNEXPECTED = 0x41A; // 1050
	public static final int CANNOT_RETRIEVE_USER = 0x424; // 1060
	public static final int CANNOT_RETRIEVE_MESSAGES = 0x42E; // 1070
	public static final int CANNOT_RETRIEVE_FRIENDS = 0x438; // 1080
	public static final int CANNOT_RETRIEVE_GAMES = 0x442; // 1090
	public static final int CANNOT_RETRIEVE_ACHIEVEMENTS = 0x44C; // 1100
	public static final int CANNOT_SAVE_PROFILE = 0x4B0; // 1200
	public static final int CANNOT_RETRIEVE_ITEMS = 0x514; // 1300
	
	
	public static String GetStringError() {
		String Return = null;
		// Both the code and the manual text are logged on every call, whichever one the switch
		// uses.
		LogInternal.log("GetStringError: " + Utilities.iError);
		LogInternal.log("GetStringError: " + Utilities.Error);
		// For example, an iError of 0x438 (1080) returns res_cannotRetrieveFriends, while 0 or 999
		// reach the default branch and return res_unexpected.
		switch (Utilities.iError) {
			case MANUAL_ERROR:
				// Only this case returns free text instead of a resource, so whatever was stored
				// in Utilities.Error is shown as is.
				Return = Utilities.Error;
				break;
				
			case NO_NETWORK: // No network available
				Return = Utilities.getString(R.string.res_noNetwork);
				break;
			case NO_WIFI: // Wifi is turned off
				Return = Utilities.getString(R.string.res_noWifi);
				break;
			case NO_EMAIL: // Email is required
				Return = Utilities.getString(R.string.res_noEmail);
				break;
			case NO_PASSWORD: // Password is required
				Return = Utilities.getString(R.string.res_noPassword);
				break;
				
			case WRONG_USER: // The user is not valid
				Return = Utilities.getString(R.string.res_wrongUser);
				break;
			case UNEXPECTED: // Unexpected error
				Return = Utilities.getString(R.string.res_unexpected);
				break;
			case CANNOT_RETRIEVE_USER: // The information of the user cannot be retrieved
				Return = Utilities.getString(R.string.res_cannotRetrieve);
				break;
				
			case CANNOT_RETRIEVE_MESSAGES:// The messages cannot be retrieved
				Return = Utilities.getString(R.string.res_cannotRetrieveMessages);
				break;
			case CANNOT_RETRIEVE_FRIENDS:// The friends cannot be retrieved
				Return = Utilities.getString(R.string.res_cannotRetrieveFriends);
				break;
			case CANNOT_RETRIEVE_GAMES:// The games cannot be retrieved
				Return = Utilities.getString(R.string.res_cannotRetrieveGames);
				break;
			case CANNOT_RETRIEVE_ACHIEVEMENTS:// The achievements cannot be retrieved
				Return = Utilities.getString(R.string.res_cannotRetrieveAchievements);
				break;
				
			case CANNOT_SAVE_PROFILE:// Cannot save user profile
				Return = Utilities.getString(R.string.res_cannot_save_profile);
				break;
			case CANNOT_RETRIEVE_ITEMS:// Cannot retrieve items
				Return = Utilities.getString(R.string.res_cannotRetrieve_items);
				break;
				
			default:
				Return = Utilities.getString(R.string.res_unexpected);
				break;
		}
		return Return;
	}
}
