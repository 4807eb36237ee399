/*
 * Drives the ranking screen with no server behind it. It checks the request bundle the screen
 * gives its started service for the whole ranking, the friends ranking and the user's own place.
 * It then feeds a result list by broadcast and checks that tapping a row opens the friend screen
 * for that row's gamertag.
 */
package ar.com.lorvabex.xbox.pro.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;
import ar.com.lorvabex.xbox.pro.Constants;
import ar.com.lorvabex.xbox.pro.Device;
import ar.com.lorvabex.xbox.pro.R;
import ar.com.lorvabex.xbox.pro.logic.DataManager;
import ar.com.lorvabex.xbox.pro.model.RankingItem;
import ar.com.lorvabex.xbox.pro.util.Utilities;

@RunWith(RobolectricTestRunner.class)
public class RankingActivityTest {

	@Test
	public void asksForEachKindOfListAndOpensARankedGamer() {
		Device.prepare();
		Application app = RuntimeEnvironment.getApplication();
		Utilities.setPreferenceString("GamerTag", "Stand In");
		// setup() runs create, start and resume, so the first request, with rowstart "0", is
		// already queued when its bundle is read.
		RankingActivity screen = Robolectric.buildActivity(RankingActivity.class).setup().get();
		Bundle all = shadowOf(app).getNextStartedService().getBundleExtra("xbox_data");
		assertEquals("0", all.getString("rowstart"));

		// Each getNextStartedService call takes the oldest queued start, so each menu click is
		// read right after it; skipping one would shift every later assertion onto the wrong
		// request.
		shadowOf(screen).clickMenuItem(R.id.mnu_FriendsRanking);
		assertTrue(shadowOf(app).getNextStartedService().getBundleExtra("xbox_data").getBoolean("fs"));
		shadowOf(screen).clickMenuItem(R.id.mnu_MeRanking);
		Bundle me = shadowOf(app).getNextStartedService().getBundleExtra("xbox_data");
		assertTrue(me.getBoolean("me"));
		// The own-place request carries, as "friend", the gamertag stored in preferences before
		// the screen was built.
		assertEquals("Stand In", me.getString("friend"));

		ArrayList<RankingItem> items = new ArrayList<RankingItem>();
		RankingItem first = new RankingItem();
		first.setGamerTag("Friend One");
		items.add(first);
		// The list is broadcast first and a null payload after it, and the main looper is idled
		// after each so its receiver runs; the count of 1 shows the null broadcast leaves the
		// shown list in place.
		DataManager.sendBroadCast(Constants.ACTION_GET_RANKING, items, Constants.SCHEME);
		ShadowLooper.idleMainLooper();
		DataManager.sendBroadCast(Constants.ACTION_GET_RANKING, null, Constants.SCHEME);
		ShadowLooper.idleMainLooper();
		ListView list = screen.findViewById(R.id.listViewItems);
		assertEquals(1, list.getAdapter().getCount());

		// Tapping row 0 must start FriendActivity with that row's gamertag in the FriendGamerTag
		// extra.
		shadowOf(list).performItemClick(0);
		Intent friend = shadowOf(app).getNextStartedActivity();
		assertEquals(FriendActivity.class.getName(), friend.getComponent().getClassName());
		assertEquals("Friend One", friend.getStringExtra("ar.com.lorvabex.xbox.FriendGamerTag"));
	}
}
