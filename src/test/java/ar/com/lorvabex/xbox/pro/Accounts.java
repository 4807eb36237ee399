package ar.com.lorvabex.xbox.pro;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

import ar.com.lorvabex.xbox.pro.util.Utilities;
import standin.xbox.XboxLive;

/** Starts the Xbox Live stand-in with the tests' data (src/test/resources/xbox/xbox.json) and types an account into Settings. */
public class Accounts {

	/**
	 * Resets the device before loading the data. The reader is closed as soon as XboxLive.start
	 * returns.
	 */
	public static void standIn(String email, String password) throws Exception {
		Device.prepare();
		try (Reader data = new InputStreamReader(Accounts.class.getResourceAsStream("/xbox/xbox.json"), StandardCharsets.UTF_8)) {
			XboxLive.start(data);
		}
		Utilities.setPreferenceString("xboxLogin", email, false);
		Utilities.setPreferenceString("xboxPassword", password, false);
	}
}
