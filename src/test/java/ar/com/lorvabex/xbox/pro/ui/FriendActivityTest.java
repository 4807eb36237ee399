/*
 * Checks the screen for one friend. A profile cached in Friend One_friend.json is shown, with the
 * add-friend bar when the gamer is missing from the cached friends list. When nothing is cached,
 * the screen starts FriendService for that gamertag. After FriendsService has run against
 * XboxLive, the screen fetches the profile details that the cached entry lacks. Each test prepares
 * the device and sets GamerTag, which names the cache files the screens read.
 */
package ar.com.lorvabex.xbox.pro.ui;

import static ar.com.lorvabex.xbox.pro.ui.Steps.until;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import ar.com.lorvabex.xbox.pro.Device;
import ar.com.lorvabex.xbox.pro.R;
import ar.com.lorvabex.xbox.pro.logic.services.FriendService;
import ar.com.lorvabex.xbox.pro.logic.services.FriendsService;
import ar.com.lorvabex.xbox.pro.model.Gamer;
import ar.com.lorvabex.xbox.pro.util.Utilities;

@RunWith(RobolectricTestRunner.class)
public class FriendActivityTest {

	private Application app;

	@Before
	public void signedIn() {
		Device.prepare();
		app = RuntimeEnvironment.getApplication();
		// The gamertag decides which files are read, here Stand In_friends.json.
		Utilities.setPreferenceString("GamerTag", "Stand In");
	}

	private FriendActivity open(String tag) {
		// The screen reads the friend's gamertag from this extra key.
		Intent intent = new Intent(app, FriendActivity.class).putExtra("ar.com.lorvabex.xbox.FriendGamerTag", tag);
		return Robolectric.buildActivity(FriendActivity.class, intent).setup().get();
	}

	@Test
	public void showsTheCachedProfileAndOffersAFriendRequestToAStranger() {
		Gamer g = new Gamer();
		g.setGamerTag("Friend One");
		g.setGamerScore("4321");
		g.setUpdateDate(new Date());
		Utilities.save(g, "Friend One_friend.json");
		// Friend One is missing from the cached friends list, so the screen treats the gamer as a
		// stranger and shows linearAdd.
		Utilities.save(FriendsActivityTest.friends("Someone Else"), "Stand In_friends.json");

		FriendActivity screen = open("Friend One");
		assertEquals("Friend One", ((TextView) screen.findViewById(R.id.txtGamerTag)).getText().toString());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.linearAdd).getVisibility());

		screen.findViewById(R.id.btnGames).performClick();
		// Activities started by the screen are recorded on the application's shadow, not actually
		// opened.
		Intent games = shadowOf(app).getNextStartedActivity();
		assertEquals(FriendGamesActivity.class.getName(), games.getComponent().getClassName());
		assertEquals("Friend One", games.getStringExtra("ar.com.lorvabex.xbox.FriendGamerTag"));
	}

	@Test
	public void withNoCacheAsksFriendServiceForThatGamer() {
		// Friend Two has no cached file, so the screen has to ask the service.
		open("Friend Two");
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(FriendService.class.getName(), started.getComponent().getClassName());
		// The service gets the gamertag under the xbox_data extra.
		assertEquals("Friend Two", started.getStringExtra("xbox_data"));
	}

	@Test
	public void afterTheFriendsPollTheScreenFetchesTheProfileTheGamercardLacks() throws Exception {
		// Signs in against XboxLive; FriendsService then saves Friend One_friend.json, which the
		// screen below opens from.
		FriendsJobsTest.signedIn("standin@example.com", "secret", "Stand In");
		app.startService(new Intent(app, FriendsService.class));
		until(() -> Utilities.load("Friend One_friend.json") != null);

		FriendActivity screen = open("Friend One");
		until(() -> FriendsJobsTest.text(screen, R.id.txtLocation).equals("Rosario"));
		assertEquals("Friend", FriendsJobsTest.text(screen, R.id.txtName));
	}
}
