/*
 * Covers the wall, the ranking, and the Twitter and Facebook authorizations made from Settings,
 * against the Maker server. makerUp has to come first, because it prepares the device, starts the
 * server with social.json and saves a profile for "Stand In". Twitter's authorization leaves
 * through a browser intent and comes back as an ACTION_VIEW intent to Preferences. The token
 * exchange ends off the main thread, so the helpers and tests wait for the stored access key and
 * secret. Facebook's sign-in result is carried back to Settings by hand.
 */
package ar.com.lorvabex.xbox.pro.ui;

import static ar.com.lorvabex.xbox.pro.ui.Steps.pick;
import static ar.com.lorvabex.xbox.pro.ui.Steps.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Date;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import ar.com.lorvabex.xbox.pro.Device;
import ar.com.lorvabex.xbox.pro.R;
import ar.com.lorvabex.xbox.pro.logic.DataManager;
import ar.com.lorvabex.xbox.pro.model.Gamer;
import ar.com.lorvabex.xbox.pro.util.Utilities;
import com.facebook.android.Facebook;
import com.facebook.android.SessionStore;
import com.facebook.android.SignInActivity;
import standin.maker.Maker;
import standin.maker.Twitter;

/** The wall and the ranking against the maker's server stand-in; Twitter and Facebook authorization from Settings. */
@RunWith(RobolectricTestRunner.class)
public class SocialJobsTest {

	/** The maker's server stand-in with the test data, and Stand In as the gamer the app has loaded. */
	public static void makerUp() throws Exception {
		Device.prepare();
		Maker.start("src/test/resources/maker/social.json");
		Utilities.setPreferenceString("GamerTag", "Stand In", false);
		Gamer me = new Gamer();
		me.setGamerTag("Stand In");
		me.setUpdateDate(new Date());
		me.setProfileDate(new Date());
		// The profile file is named after the gamertag, the same file ReviewsJobsTest overwrites
		// with null to test a gamer with no profile cached.
		Utilities.save(me, "Stand In_gamer.json");
	}

	/** Settings → authorize Twitter; the browser approves and hands the callback back to Settings. */
	public static Preferences authorizeTwitter() throws Exception {
		Preferences settings = Robolectric.buildActivity(Preferences.class).setup().get();
		settings.findPreference("authorizeTwitter").performClick(settings.getPreferenceScreen());
		// The tapped preference starts an activity whose data is the authorization page; the
		// server's Twitter object approves that page's oauth_token and returns the callback URL.
		Uri page = shadowOf(settings).getNextStartedActivity().getData();
		String callback = Twitter.authorize(page.getQueryParameter("oauth_token"));
		// A fresh Preferences built with the callback as ACTION_VIEW data plays the browser's
		// return; the helper waits until both ACCESS_KEY and ACCESS_SECRET are stored.
		Preferences back = Robolectric.buildActivity(Preferences.class, new Intent(Intent.ACTION_VIEW, Uri.parse(callback))).setup().get();
		until(() -> Utilities.getPreferenceString("ACCESS_KEY", null) != null && Utilities.getPreferenceString("ACCESS_SECRET", null) != null);
		return back;
	}

	/** Settings → authorize Facebook; the sign-in screen's answer goes back to Settings. */
	public static void authorizeFacebook() {
		Preferences settings = Robolectric.buildActivity(Preferences.class).setup().get();
		settings.findPreference("authorizeFacebook").performClick(settings.getPreferenceScreen());
		// Sign-in is started for a result; the code and intent the sign-in activity sets during
		// setup are passed back through receiveResult, since Robolectric does not route results
		// between activities on its own.
		IntentForResult signIn = shadowOf(settings).getNextStartedActivityForResult();
		Activity facebook = Robolectric.buildActivity(SignInActivity.class, signIn.intent).setup().get();
		shadowOf(settings).receiveResult(signIn.intent, shadowOf(facebook).getResultCode(), shadowOf(facebook).getResultIntent());
	}

	private static String text(ListView list, int row, int id) {
		// Asks the adapter for a new row view at that position, so it reads what the row would
		// show even if the ListView has not laid it out.
		return ((TextView) list.getAdapter().getView(row, null, list).findViewById(id)).getText().toString();
	}

	@Test
	public void aPostReachesTheWallAndAnotherPosterCanBeReported() throws Exception {
		makerUp();
		WallActivity wall = Robolectric.buildActivity(WallActivity.class).setup().get();
		ListView list = wall.findViewById(R.id.listViewItems);
		// The server data gives the wall one post; sending raises the count to two, with the new
		// post from "Stand In" in row 0.
		until(() -> list.getAdapter().getCount() == 1);
		((EditText) wall.findViewById(R.id.txtMessage)).setText("Count me in");
		wall.findViewById(R.id.btnSend).performClick();
		until(() -> list.getAdapter().getCount() == 2);
		assertEquals("Stand In", text(list, 0, R.id.txtGamerTag));
		assertEquals("Count me in", text(list, 0, R.id.txtText));

		// Tapping one's own post must open no pop-up; tapping the other gamer's post opens the
		// QuickAction menu, where block is picked and then confirmed.
		shadowOf(list).performItemClick(0);
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
		shadowOf(list).performItemClick(1);
		pick(wall.getString(R.string.res_block));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The report reaches the server asynchronously; the recorded request names the reporter
		// under "id" and the blocked gamer under "bl".
		until(() -> Maker.spamReports().size() == 1);
		Map<String, String> report = Maker.spamReports().get(0);
		assertEquals("Stand In", report.get("id"));
		assertEquals("Friend One", report.get("bl"));
	}

	@Test
	public void rankingIsByScoreAndFriendsOnlyOnceTheFriendsAreUploaded() throws Exception {
		// Friends-statistics upload is switched on and the friends list fetched before the screen
		// opens; the full ranking then shows three gamers led by Top Gun with 9000, and the
		// friends ranking shows Stand In and Friend One at their places 2 and 3.
		EventsJobsTest.signIn();
		Utilities.setPreferenceBoolean("UpdateStatisticsFriends", true, false);
		DataManager.getFriends("Stand In");
		RankingActivity screen = Robolectric.buildActivity(RankingActivity.class).setup().get();
		ListView list = screen.findViewById(R.id.listViewItems);
		until(() -> list.getAdapter().getCount() == 3);
		assertEquals("Top Gun", text(list, 0, R.id.txtGamerTag));
		assertEquals("9000", text(list, 0, R.id.txtScore));

		shadowOf(screen).clickMenuItem(R.id.mnu_FriendsRanking);
		until(() -> list.getAdapter().getCount() == 2);
		assertEquals("2 Stand In", text(list, 0, R.id.txtRanking) + " " + text(list, 0, R.id.txtGamerTag));
		assertEquals("3 Friend One", text(list, 1, R.id.txtRanking) + " " + text(list, 1, R.id.txtGamerTag));

		// With the network gone, the refresh must show the no-network message and keep the two
		// friends already listed.
		shadowOf((ConnectivityManager) screen.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		screen.findViewById(R.id.btnRefresh).performClick();
		TextView status = screen.findViewById(R.id.txtMessages);
		until(() -> status.getText().toString().equals(screen.getString(R.string.res_noNetwork)));
		assertEquals(2, list.getAdapter().getCount());
	}

	@Test
	public void twitterAuthorizationKeepsTheAccessTokenUntilTappedAgain() throws Exception {
		makerUp();
		Preferences settings = authorizeTwitter();
		// After authorizing, the preference summary turns to the deauthorize text, and
		// runUpdateService is set to true.
		assertEquals(settings.getString(R.string.res_deauthorize), settings.findPreference("authorizeTwitter").getSummary().toString());
		until(() -> Utilities.getPreferenceBoolean("runUpdateService", false));

		// A second tap deauthorizes: the access key is removed and the summary goes back to the
		// authorize text.
		settings.findPreference("authorizeTwitter").performClick(settings.getPreferenceScreen());
		until(() -> Utilities.getPreferenceString("ACCESS_KEY", null) == null);
		assertEquals(settings.getString(R.string.res_authorize), settings.findPreference("authorizeTwitter").getSummary().toString());

		// A callback with a token that was never issued must fail with a toast and store no key.
		Robolectric.buildActivity(Preferences.class, new Intent(Intent.ACTION_VIEW, Uri.parse("XBOXOauthTwitter://twitt?oauth_token=x&oauth_verifier=y"))).setup();
		assertEquals(settings.getString(R.string.res_twitterFailed), ShadowToast.getTextOfLatestToast());
		assertNull(Utilities.getPreferenceString("ACCESS_KEY", null));
	}

	@Test
	public void twitterAnsweringTheOpenSettingsAuthorizesOnceAndALaterReturnAsksNothingMore() throws Exception {
		makerUp();
		// Here the callback reaches the Settings screen already open, through onNewIntent; the
		// pause and resume after it must not repeat the exchange, so no failure toast appears.
		ActivityController<Preferences> controller = Robolectric.buildActivity(Preferences.class).setup();
		Preferences settings = controller.get();
		settings.findPreference("authorizeTwitter").performClick(settings.getPreferenceScreen());
		Uri page = shadowOf(settings).getNextStartedActivity().getData();
		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(Twitter.authorize(page.getQueryParameter("oauth_token")))));
		until(() -> Utilities.getPreferenceString("ACCESS_KEY", null) != null);
		controller.pause().resume();
		assertFalse(ShadowToast.showedToast(settings.getString(R.string.res_twitterFailed)));
		assertEquals(settings.getString(R.string.res_deauthorize), settings.findPreference("authorizeTwitter").getSummary().toString());
	}

	@Test
	public void facebookSignInKeepsTheSessionForTheAutoPosts() throws Exception {
		Device.prepare();
		Context app = RuntimeEnvironment.getApplication();
		// No session is stored before sign-in; restore returns true once authorizeFacebook has
		// run.
		assertFalse(SessionStore.restore(new Facebook("YOUR_FACEBOOK_APP_ID"), app));
		authorizeFacebook();
		assertTrue(SessionStore.restore(new Facebook("YOUR_FACEBOOK_APP_ID"), app));
	}
}
