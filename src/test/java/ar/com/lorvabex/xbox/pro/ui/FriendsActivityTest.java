/*
 * Checks the two sources of the friends list screen. A fresh cached list in Stand In_friends.json
 * is shown without starting any service. Without that cache, the screen starts FriendsService and
 * fills its list from ACTION_GET_FRIENDS broadcasts, keeping the list it has when a broadcast
 * carries null. The friends helper builds the ListFriends that this test and FriendActivityTest
 * save as the cache.
 */
package ar.com.lorvabex.xbox.pro.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import android.app.Application;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;
import ar.com.lorvabex.xbox.pro.Constants;
import ar.com.lorvabex.xbox.pro.Device;
import ar.com.lorvabex.xbox.pro.R;
import ar.com.lorvabex.xbox.pro.logic.DataManager;
import ar.com.lorvabex.xbox.pro.logic.services.FriendsService;
import ar.com.lorvabex.xbox.pro.model.Gamer;
import ar.com.lorvabex.xbox.pro.model.ListFriends;
import ar.com.lorvabex.xbox.pro.util.Utilities;

@RunWith(RobolectricTestRunner.class)
public class FriendsActivityTest {

	private Application app;

	@Before
	public void signedIn() {
		Device.prepare();
		app = RuntimeEnvironment.getApplication();
		Utilities.setPreferenceString("GamerTag", "Stand In");
	}

	/**
	 * Each gamer gets only a gamertag, and the update date is set to now, so screens that check
	 * the cache's age treat the list as current.
	 */
	static ListFriends friends(String... tags) {
		ArrayList<Gamer> list = new ArrayList<Gamer>();
		for (String tag : tags) {
			Gamer g = new Gamer();
			g.setGamerTag(tag);
			list.add(g);
		}
		ListFriends friends = new ListFriends();
		friends.setFriends(list);
		friends.setUpdateDate(new Date());
		return friends;
	}

	private static String rowTag(ListView list, int row) {
		// Builds the row view anew on each call, so it reads the adapter's data at the time of the
		// call.
		return ((TextView) list.getAdapter().getView(row, null, list).findViewById(R.id.txtFriendGamerTag)).getText().toString();
	}

	@Test
	public void listsTheCachedFriendsWithoutAskingTheServer() {
		Utilities.save(friends("Friend One", "Friend Two"), "Stand In_friends.json");
		FriendsActivity screen = Robolectric.buildActivity(FriendsActivity.class).setup().get();
		ListView list = screen.findViewById(R.id.listViewItems);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Friend One", rowTag(list, 0));
		// No service start is recorded, which shows that the cache alone filled the list.
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void withNoCacheAsksFriendsServiceAndShowsItsResultButKeepsTheListOnNull() {
		FriendsActivity screen = Robolectric.buildActivity(FriendsActivity.class).setup().get();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(FriendsService.class.getName(), started.getComponent().getClassName());

		// The broadcast is delivered through the main looper, which must be idled before the list
		// is read.
		DataManager.sendBroadCast(Constants.ACTION_GET_FRIENDS, friends("Friend Three"), Constants.SCHEME);
		ShadowLooper.idleMainLooper();
		ListView list = screen.findViewById(R.id.listViewItems);
		assertEquals("Friend Three", rowTag(list, 0));

		// A broadcast carrying null leaves the earlier row in place.
		DataManager.sendBroadCast(Constants.ACTION_GET_FRIENDS, null, Constants.SCHEME);
		ShadowLooper.idleMainLooper();
		assertEquals(1, list.getAdapter().getCount());
	}
}
