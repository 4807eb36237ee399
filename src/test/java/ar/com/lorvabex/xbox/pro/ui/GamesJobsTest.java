package ar.com.lorvabex.xbox.pro.ui;

import static ar.com.lorvabex.xbox.pro.ui.FriendsJobsTest.rows;
import static ar.com.lorvabex.xbox.pro.ui.FriendsJobsTest.signedIn;
import static ar.com.lorvabex.xbox.pro.ui.FriendsJobsTest.tap;
import static ar.com.lorvabex.xbox.pro.ui.FriendsJobsTest.text;
import static ar.com.lorvabex.xbox.pro.ui.Steps.until;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import ar.com.lorvabex.xbox.pro.R;
import ar.com.lorvabex.xbox.pro.model.ListAchievements;
import ar.com.lorvabex.xbox.pro.model.ListFriendAchievements;
import ar.com.lorvabex.xbox.pro.model.ListGames;
import ar.com.lorvabex.xbox.pro.util.Utilities;
import standin.xbox.XboxLive;

/** J12-J15 against the Xbox Live stand-in: games and achievements, mine and compared with a friend's. */
@RunWith(RobolectricTestRunner.class)
public class GamesJobsTest {

	@Test
	public void comparingGamesWithAFriendThenOneGamesAchievements() throws Exception {
		signedIn("standin@example.com", "secret", "Stand In");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), FriendGamesActivity.class).putExtra(FriendsJobsTest.FRIEND, "Friend One");
		FriendGamesActivity games = Robolectric.buildActivity(FriendGamesActivity.class, intent).setup().get();
		ListView list = games.findViewById(R.id.listViewItems);
		until(() -> rows(list, R.id.txtGameTitle).size() == 2);
		assertEquals(List.of("Halo: Reach", "Gears of War 3"), rows(list, R.id.txtGameTitle));
		assertEquals("10 2 20% vs 30 1 66%", text(games, R.id.txtAchievements) + " " + text(games, R.id.txtGames) + " " + text(games, R.id.txtProgress)
				+ " vs " + text(games, R.id.txtFriendAchievements) + " " + text(games, R.id.txtFriendGames) + " " + text(games, R.id.txtFriendProgress));
		assertEquals(List.of("10/80", "0/105"), rows(list, R.id.txtPoints));
		assertEquals(View.VISIBLE, list.getAdapter().getView(1, null, list).findViewById(R.id.txtFriendPlayed).getVisibility());

		shadowOf(list).performItemClick(0);
		Intent detail = shadowOf(games).getNextStartedActivity();
		assertEquals("1297287142", detail.getStringExtra("ar.com.lorvabex.xbox.GameId"));
		FriendAchievementsActivity compared = Robolectric.buildActivity(FriendAchievementsActivity.class, detail).setup().get();
		ListView achievements = compared.findViewById(R.id.listViewItems);
		until(() -> rows(achievements, R.id.txtPoints).size() == 3);
		assertEquals("10/80 vs 30/80", text(compared, R.id.txtPoints) + " vs " + text(compared, R.id.txtFriendPoints));
		assertEquals(List.of("10", "- -", "- -"), rows(achievements, R.id.txtPoints));
		assertEquals(List.of("10", "20", "- -"), rows(achievements, R.id.txtFriendPoints));
	}

	@Test
	public void withZeroProgressHiddenTheComparisonAndItsRefreshListOnlyGamesBothHavePointsIn() throws Exception {
		signedIn("standin@example.com", "secret", "Stand In");
		Utilities.setPreferenceBoolean("ShowZeroProgress", false, false);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), FriendGamesActivity.class).putExtra(FriendsJobsTest.FRIEND, "Friend One");
		FriendGamesActivity games = Robolectric.buildActivity(FriendGamesActivity.class, intent).setup().get();
		ListView list = games.findViewById(R.id.listViewItems);
		View refresh = games.findViewById(R.id.imgFriendSmallAvatar);
		until(() -> rows(list, R.id.txtGameTitle).size() > 0 && refresh.getVisibility() == View.VISIBLE);
		assertEquals(List.of("Halo: Reach"), rows(list, R.id.txtGameTitle));

		refresh.performClick();
		until(() -> refresh.getVisibility() == View.VISIBLE);
		assertEquals(List.of("Halo: Reach"), rows(list, R.id.txtGameTitle));
	}

	@Test
	public void withZeroProgressHiddenMyGamesTheirRefreshAndAListCachedAnHourAgoShowOnlyGamesWithPoints() throws Exception {
		signedIn("standin@example.com", "secret", "Stand In");
		Utilities.setPreferenceBoolean("ShowZeroProgress", false, false);
		for (int i = 0; i < 2; i++) {
			GamesActivity games = Robolectric.buildActivity(GamesActivity.class).setup().get();
			ListView list = games.findViewById(R.id.listViewItems);
			View refresh = games.findViewById(R.id.btnRefresh);
			until(() -> rows(list, R.id.txtGameTitle).size() > 0 && refresh.getVisibility() == View.VISIBLE);
			assertEquals(List.of("Halo: Reach"), rows(list, R.id.txtGameTitle));
			refresh.performClick();
			until(() -> refresh.getVisibility() == View.VISIBLE);
			assertEquals(List.of("Halo: Reach"), rows(list, R.id.txtGameTitle));
			ListGames cached = Utilities.load("Stand In_games.json");
			cached.setUpdateDate(new Date(System.currentTimeMillis() - 90 * 60000));
			Utilities.save(cached, "Stand In_games.json");
		}
	}

	@Test
	public void aComparisonCachedOverAnHourAgoIsReplacedOnScreenByTheCurrentOne() throws Exception {
		signedIn("standin@example.com", "secret", "Stand In");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), FriendAchievementsActivity.class).putExtra(FriendsJobsTest.FRIEND, "Friend One")
				.putExtra("ar.com.lorvabex.xbox.GameId", "1297287142");
		FriendAchievementsActivity first = Robolectric.buildActivity(FriendAchievementsActivity.class, intent).setup().get();
		until(() -> rows(first.findViewById(R.id.listViewItems), R.id.txtFriendPoints).size() == 3);
		ListFriendAchievements cached = Utilities.load("Friend One_achievements_1297287142.json");
		cached.setUpdateDate(new Date(0));
		Utilities.save(cached, "Friend One_achievements_1297287142.json");
		XboxLive.gamer("Friend One").games.get(0).earned.put("3", 1300700000000L);

		FriendAchievementsActivity later = Robolectric.buildActivity(FriendAchievementsActivity.class, intent).setup().get();
		ListView achievements = later.findViewById(R.id.listViewItems);
		until(() -> rows(achievements, R.id.txtFriendPoints).equals(List.of("10", "20", "50")));
	}

	@Test
	public void myGamesSortAndAGamesAchievementsKeepMyProgressMarksInTheCache() throws Exception {
		signedIn("standin@example.com", "secret", "Stand In");
		GamesActivity games = Robolectric.buildActivity(GamesActivity.class).setup().get();
		ListView list = games.findViewById(R.id.listViewItems);
		until(() -> rows(list, R.id.txtGameTitle).size() == 2);
		games.findViewById(R.id.btnSort).performClick();
		tap(games.getString(R.string.res_sortTitle));
		assertEquals(List.of("Gears of War 3", "Halo: Reach"), rows(list, R.id.txtGameTitle));
		games.findViewById(R.id.btnSort).performClick();
		tap(games.getString(R.string.res_sortDate));
		assertEquals(List.of("Halo: Reach", "Gears of War 3"), rows(list, R.id.txtGameTitle));

		shadowOf(list).performItemClick(0);
		tap(games.getString(R.string.res_achievements));
		Intent detail = shadowOf(games).getNextStartedActivity();
		AchievementsActivity mine = Robolectric.buildActivity(AchievementsActivity.class, detail).setup().get();
		until(() -> text(mine, R.id.txtMissing).equals("2"));
		assertEquals("1 0", text(mine, R.id.txtEarned) + " " + text(mine, R.id.txtProgress));

		mine.findViewById(R.id.btnSort).performClick();
		tap(mine.getString(R.string.res_sortTitle));
		String[] marks = { mine.getString(R.string.res_inProgress), mine.getString(R.string.res_dismiss) };
		int[] statuses = { 0, -1 };
		for (int i = 0; i < marks.length; i++) {
			ListView achievements = mine.findViewById(R.id.listViewItems);
			shadowOf(achievements).performItemClick(rows(achievements, R.id.txtAchievementTitle).indexOf("Legendary"));
			tap(marks[i]);
			assertEquals(1 - i + " " + (1 + i), text(mine, R.id.txtProgress) + " " + text(mine, R.id.txtMissing));
			ListAchievements saved = Utilities.load("Stand In_achievements_1297287142.json");
			assertEquals(statuses[i], saved.getAchievements().get(saved.getAchievementPosition("Legendary")).getStatus());
		}
	}

	@Test
	public void anEmptyGamesListAndNoNetworkAreShownAsErrors() throws Exception {
		signedIn("lonely@example.com", "alone", "Lonely One");
		GamesActivity games = Robolectric.buildActivity(GamesActivity.class).setup().get();
		TextView status = games.findViewById(R.id.txtMessages);
		until(() -> status.getText().toString().equals(games.getString(R.string.res_cannotRetrieveGames)));
		assertEquals(Color.RED, status.getCurrentTextColor());

		shadowOf((ConnectivityManager) games.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		games.findViewById(R.id.btnRefresh).performClick();
		until(() -> status.getText().toString().equals(games.getString(R.string.res_noNetwork)));
		assertEquals(0, rows(games.findViewById(R.id.listViewItems), R.id.txtGameTitle).size());
	}
}
