package ar.com.lorvabex.xbox.pro.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ar.com.lorvabex.xbox.pro.Device;
import ar.com.lorvabex.xbox.pro.network.HTTPGet;
import ar.com.lorvabex.xbox.pro.util.Utilities;
import standin.xbox.XboxLive;

/** Signing in through the app's own four-step login against the Xbox Live stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

	@Before
	public void standIn() throws Exception {
		Device.prepare();
		try (Reader data = new InputStreamReader(SignInTest.class.getResourceAsStream("/xbox/xbox.json"), StandardCharsets.UTF_8)) {
			XboxLive.start(data);
		}
		Utilities.setPreferenceString("xboxLogin", "standin@example.com", false);
	}

	@Test
	public void theRightPasswordOpensASession() {
		Utilities.setPreferenceString("xboxPassword", "secret", false);
		assertEquals("Stand In", DataManager.loginUser());
		assertTrue(HTTPGet.validCookies());
	}

	@Test
	public void aWrongPasswordIsError1040() {
		Utilities.setPreferenceString("xboxPassword", "wrong", false);
		assertNull(DataManager.loginUser());
		assertEquals(1040, Utilities.iError);
	}
}
