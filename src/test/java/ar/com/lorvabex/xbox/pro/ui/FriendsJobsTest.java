/*
 * Drives the friends list, a friend's profile and a friend's friends against XboxLive from the
 * standin package. It also supplies helpers that the other job tests share: signedIn, rows, text,
 * tap, awaitToast and the FRIEND extra key. signedIn only sets up the account, the gamertag and a
 * cached gold gamer, so each screen opened afterwards logs in by itself. A friend request is
 * checked both by its toast and by the friend states that XboxLive records on each side.
 */
package ar.com.lorvabex.xbox.pro.ui;

import static ar.com.lorvabex.xbox.pro.ui.Steps.until;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import ar.com.lorvabex.xbox.pro.Accounts;
import ar.com.lorvabex.xbox.pro.Device;
import ar.com.lorvabex.xbox.pro.R;
import ar.com.lorvabex.xbox.pro.logic.DataManager;
import ar.com.lorvabex.xbox.pro.model.Gamer;
import ar.com.lorvabex.xbox.pro.util.Utilities;
import standin.xbox.XboxLive;

/** Against the Xbox Live stand-in: my friends list, a friend's profile, a friend's friends. */
@RunWith(RobolectricTestRunner.class)
public class FriendsJobsTest {

	/**
	 * The intent extra key under which the screens pass a friend's gamertag.
	 */
	static final String FRIEND = "ar.com.lorvabex.xbox.FriendGamerTag";

	/** Signs in as the given account, which has been on the home screen before (gamertag and gold gamer cached). */
	static void signedIn(String email, String password, String tag) throws Exception {
		Accounts.standIn(email, password);
		// Stores the gamertag as if the home screen had shown it; the screens name their cache
		// files after it.
		Utilities.setPreferenceString("GamerTag", tag, false);
		Gamer me = new Gamer();
		me.setGamerTag(tag);
		me.setGold(true);
		me.setUpdateDate(new Date());
		// The gamer is cached as the gamertag plus _gamer.json, dated now, with gold set.
		Utilities.save(me, tag + "_gamer.json");
	}


	static List<String> rows(ListView list, int id) {
		List<String> texts = new ArrayList<String>();
		// A null adapter (a list not yet loaded) gives an empty list, so until conditions can poll
		// before the first load.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
			texts.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(id)).getText().toString());
		return texts;
	}

	static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** Taps the item of that title in the QuickAction pop-up last shown. */
	static void tap(String title) throws Exception {
		Steps.pick(title);
		Device.settle(50);
	}

	static String state(String of, String tag) {
		// Returns the state XboxLive records on of's side for tag, or null when tag is not among
		// of's friends.
		for (XboxLive.Friend f : XboxLive.gamer(of).friends)
			if (f.gamertag.equals(tag))
				return f.state;
		return null;
	}

	static void awaitToast(String text) throws Exception {
		// Waits until a toast exists, and compares its text with surrounding whitespace trimmed.
		until(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().trim().equals(text));
	}

	@Test
	public void afterAnExpiredSessionTheListSignsInAgainAndAddsAFriendByGamertag() throws Exception {
		signedIn("standin@example.com", "secret", "Stand In");
		// Logs in once so that the expiry below hits a session the screen then has to replace by
		// signing in again.
		DataManager.loginUser();
		XboxLive.expireSessions();
		FriendsActivity screen = Robolectric.buildActivity(FriendsActivity.class).setup().get();
		ListView list = screen.findViewById(R.id.listViewItems);
		until(() -> rows(list, R.id.txtFriendGamerTag).size() == 2);
		assertEquals(List.of("New Guy", "Friend One"), rows(list, R.id.txtFriendGamerTag));

		screen.findViewById(R.id.btnAdd).performClick();
		Dialog add = ShadowDialog.getLatestDialog();
		((EditText) add.findViewById(R.id.txtFriendGamerTag)).setText(" Third Wheel ");
		add.findViewById(R.id.ok_button).performClick();
		awaitToast("A friend request has been sent to Third Wheel.");
		// The request is recorded as waiting on the sender's side and as pending on the receiver's
		// side.
		assertEquals("waiting", state("Stand In", "Third Wheel"));
		assertEquals("pending", state("Third Wheel", "Stand In"));
	}

	@Test
	public void anEmptyFriendsListAndNoNetworkAreShownAsErrors() throws Exception {
		// This account has no friends on XboxLive, so loading ends with the cannot-retrieve
		// message in red.
		signedIn("lonely@example.com", "alone", "Lonely One");
		FriendsActivity screen = Robolectric.buildActivity(FriendsActivity.class).setup().get();
		TextView status = screen.findViewById(R.id.txtMessages);
		until(() -> status.getText().toString().equals(screen.getString(R.string.res_cannotRetrieveFriends)));
		assertEquals(Color.RED, status.getCurrentTextColor());

		// A refresh with no network replaces that message with the no-network one and lists no
		// rows.
		shadowOf((ConnectivityManager) screen.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		screen.findViewById(R.id.btnRefresh).performClick();
		until(() -> status.getText().toString().equals(screen.getString(R.string.res_noNetwork)));
		assertEquals(0, rows(screen.findViewById(R.id.listViewItems), R.id.txtFriendGamerTag).size());
	}

	@Test
	public void aFriendsProfileComesFromTheSiteAndHisFriendsListOffersToAddOne() throws Exception {
		signedIn("standin@example.com", "secret", "Stand In");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), FriendActivity.class).putExtra(FRIEND, "Friend One");
		FriendActivity profile = Robolectric.buildActivity(FriendActivity.class, intent).setup().get();
		// Only the signed-in gamer is cached, so the location and the score must come from
		// XboxLive.
		until(() -> text(profile, R.id.txtLocation).equals("Rosario"));
		assertEquals("30", text(profile, R.id.txtScore));

		// Three arrays read in step: each button, the screen it opens and the extra that carries
		// Friend One's gamertag; the last intent, for the friend's friends, is reused below.
		int[] buttons = { R.id.btnReviews, R.id.btnMessages, R.id.btnFriends };
		Class<?>[] screens = { UserReviewsActivity.class, MessageSendActivity.class, FriendFriendsActivity.class };
		String[] extras = { "ar.com.lorvabex.xbox.GamerTag", "ar.com.lorvabex.xbox.MessageTo", FRIEND };
		Intent opened = null;
		for (int i = 0; i < buttons.length; i++) {
			profile.findViewById(buttons[i]).performClick();
			opened = shadowOf(profile).getNextStartedActivity();
			assertEquals(screens[i].getName(), opened.getComponent().getClassName());
			assertEquals("Friend One", opened.getStringExtra(extras[i]));
		}

		FriendFriendsActivity friends = Robolectric.buildActivity(FriendFriendsActivity.class, opened).setup().get();
		ListView list = friends.findViewById(R.id.listViewItems);
		until(() -> rows(list, R.id.txtFriendGamerTag).size() == 2);
		// Friend One's friends are the signed-in gamer and Third Wheel, so row 1 is Third Wheel.
		assertEquals(List.of("Stand In", "Third Wheel"), rows(list, R.id.txtFriendGamerTag));
		shadowOf(list).performItemClick(1);
		tap(friends.getString(R.string.res_addFriend));
		awaitToast("A friend request has been sent to Third Wheel.");
		assertEquals("waiting", state("Stand In", "Third Wheel"));
	}

	@Test
	public void withNoCachedProfileOfMineAFriendsFriendStillOffersItsActions() throws Exception {
		// Unlike signedIn, this caches no gamer for Stand In, yet the friend's-friend actions must
		// still be offered.
		Accounts.standIn("standin@example.com", "secret");
		Utilities.setPreferenceString("GamerTag", "Stand In", false);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), FriendFriendsActivity.class).putExtra(FRIEND, "Friend One");
		FriendFriendsActivity friends = Robolectric.buildActivity(FriendFriendsActivity.class, intent).setup().get();
		ListView list = friends.findViewById(R.id.listViewItems);
		until(() -> rows(list, R.id.txtFriendGamerTag).size() == 2);
		shadowOf(list).performItemClick(1);
		tap(friends.getString(R.string.res_addFriend));
		awaitToast("A friend request has been sent to Third Wheel.");
	}
}
