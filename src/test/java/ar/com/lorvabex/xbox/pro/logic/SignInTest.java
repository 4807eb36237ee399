/*
 * Signs in with the account set up by Accounts.standIn and checks both outcomes: the right
 * password returns the gamer tag and leaves HTTPGet with valid cookies, while the wrong one
 * returns null and leaves error code 1040.
 */
package ar.com.lorvabex.xbox.pro.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ar.com.lorvabex.xbox.pro.Accounts;
import ar.com.lorvabex.xbox.pro.network.HTTPGet;
import ar.com.lorvabex.xbox.pro.util.Utilities;

/** Signing in through the app's own four-step login against the Xbox Live stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

	@Test
	public void theRightPasswordOpensASession() throws Exception {
		Accounts.standIn("standin@example.com", "secret");
		assertEquals("Stand In", DataManager.loginUser());
		// The session is judged by the cookies HTTPGet keeps, not only by the returned tag.
		assertTrue(HTTPGet.validCookies());
	}

	@Test
	public void aWrongPasswordIsError1040() throws Exception {
		Accounts.standIn("standin@example.com", "wrong");
		assertNull(DataManager.loginUser());
		// Failure comes back as a null result plus the static Utilities.iError, with no exception
		// thrown.
		assertEquals(1040, Utilities.iError);
	}
}
