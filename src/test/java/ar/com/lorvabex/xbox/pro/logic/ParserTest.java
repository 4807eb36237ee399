/*
 * Feeds hand-built HTML to Parser's static helpers and checks what each extracts: from a sign-in
 * page, the post URL, a hidden form value and a script variable; from a reply without those
 * fields, nulls; and from a month abbreviation, its index.
 */
package ar.com.lorvabex.xbox.pro.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ParserTest {

	private static final String SIGN_IN_PAGE = "<html><head><script>var srf_sRBlob='Pas_';"
			+ "var ServerData={urlPost:'https://login.live.com/ppsecure/post.srf?wa=wsignin1.0&bk=13_'};</script>"
			+ "</head><body><form><input type=\"hidden\" name=\"PPFT\" id=\"i0327\" value=\"Token-1\"/></form></body></html>";

	@Test
	public void signInPageGivesPostUrlAndFormTokens() {
		// The expected URL stops before the trailing underscore that the page's urlPost value
		// carries, so getPostURL drops it.
		assertEquals("https://login.live.com/ppsecure/post.srf?wa=wsignin1.0&bk=13", Parser.getPostURL(SIGN_IN_PAGE, null));
		assertEquals("Token-1", Parser.GetTagValueId(SIGN_IN_PAGE, "input", "value", "PPFT", ""));
		// getJSvar likewise returns the value without the underscore that ends it in the page.
		assertEquals("Pas", Parser.getJSvar(SIGN_IN_PAGE, "var srf_sRBlob='"));
	}

	@Test
	public void replyWithoutTokenFieldGivesNoTokenSoTheUserIsWrong() {
		String reply = "<form><input type=\"hidden\" name=\"NAP\" id=\"NAP\" value=\"V=1\"></form>";
		assertEquals("V=1", Parser.GetTagValueId(reply, "input", "value", "NAP", ""));
		// With a null default, a missing field gives null rather than an empty string, which is
		// how a reply with no token is detected.
		assertNull(Parser.GetTagValueId(reply, "input", "value", "t", null));
		assertNull(Parser.getPostURL(reply, null));
	}

	@Test
	public void septemberAbbreviationGivesItsMonth() {
		// Months count from zero, as with java.util.Calendar, so Sep gives 8.
		assertEquals(8, Parser.GetMonth("Sep"));
	}
}
