/*
 * Checks the games and achievements screens, both the user's own and the comparisons with Friend
 * One. Some tests run against XboxLive and others against pages served through StandIn. The tests
 * reuse the sign-in and row helpers from FriendsJobsTest, build each screen with Robolectric and
 * wait on Steps.until for background loads. They edit the JSON cache files named after a gamertag,
 * such as Stand In_games.json, to age or seed what a screen reads before it asks the server.
 * Further cases are hidden zero-progress games, sorting, progress marks kept in the achievements
 * cache, box art fetched only when a preference allows it, and answers that are partial or failed.
 */
package ar.com.lorvabex.xbox.pro.ui;

import static ar.com.lorvabex.xbox.pro.ui.FriendsJobsTest.rows;
import static ar.com.lorvabex.xbox.pro.ui.FriendsJobsTest.signedIn;
import static ar.com.lorvabex.xbox.pro.ui.FriendsJobsTest.tap;
import static ar.com.lorvabex.xbox.pro.ui.FriendsJobsTest.text;
import static ar.com.lorvabex.xbox.pro.ui.Steps.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import ar.com.lorvabex.imageLoader.ImageLoader;
import ar.com.lorvabex.xbox.pro.Device;
import ar.com.lorvabex.xbox.pro.R;
import ar.com.lorvabex.xbox.pro.logic.DataManager;
import ar.com.lorvabex.xbox.pro.model.Game;
import ar.com.lorvabex.xbox.pro.model.GameFriend;
import ar.com.lorvabex.xbox.pro.model.ListAchievements;
import ar.com.lorvabex.xbox.pro.model.ListFriendAchievements;
import ar.com.lorvabex.xbox.pro.model.ListFriendGames;
import ar.com.lorvabex.xbox.pro.model.ListGames;
import ar.com.lorvabex.xbox.pro.util.Utilities;
import standin.StandIn;
import standin.xbox.XboxLive;

/** Against the Xbox Live stand-in: games and achievements, mine and compared with a friend's. */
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
		// Each row shows the user's earned points over the game's total: 10 of 80 in Halo: Reach
		// and 0 of 105 in Gears of War 3.
		assertEquals(List.of("10/80", "0/105"), rows(list, R.id.txtPoints));
		// The friend-played mark is visible on the second row, Gears of War 3.
		assertEquals(View.VISIBLE, list.getAdapter().getView(1, null, list).findViewById(R.id.txtFriendPlayed).getVisibility());

		shadowOf(list).performItemClick(0);
		Intent detail = shadowOf(games).getNextStartedActivity();
		// Tapping the first row opens the comparison for that game's id.
		assertEquals("1297287142", detail.getStringExtra("ar.com.lorvabex.xbox.GameId"));
		FriendAchievementsActivity compared = Robolectric.buildActivity(FriendAchievementsActivity.class, detail).setup().get();
		ListView achievements = compared.findViewById(R.id.listViewItems);
		until(() -> rows(achievements, R.id.txtPoints).size() == 3);
		// The game totals are 10 of 80 for the user against 30 of 80 for the friend, which is 10
		// plus 20 from the rows below.
		assertEquals("10/80 vs 30/80", text(compared, R.id.txtPoints) + " vs " + text(compared, R.id.txtFriendPoints));
		// An unearned achievement shows "- -"; the user has earned only the first of the three,
		// and Friend One the first two.
		assertEquals(List.of("10", "- -", "- -"), rows(achievements, R.id.txtPoints));
		assertEquals(List.of("10", "20", "- -"), rows(achievements, R.id.txtFriendPoints));
	}

	/**
	 * With zero-progress games hidden, the screen lists only Halo: Reach, after its refresh too, and
	 * so it does opened again over a list cached 90 minutes ago: that list is fetched once more, and
	 * the service's cached answer asks for nothing more.
	 */
	private static void onlyHaloIsListedWithZeroProgressHidden(Class<? extends Activity> screen, Intent intent, int refreshId, Runnable ageCache)
			throws Exception {
		signedIn("standin@example.com", "secret", "Stand In");
		// With ShowZeroProgress off, games in which the user has no points are hidden.
		Utilities.setPreferenceBoolean("ShowZeroProgress", false, false);
		// There are two rounds: the second opens the screen again after ageCache has backdated the
		// cache, so the list must be fetched once more.
		for (int i = 0; i < 2; i++) {
			Activity games = Robolectric.buildActivity(screen, intent).setup().get();
			ListView list = games.findViewById(R.id.listViewItems);
			View refresh = games.findViewById(refreshId);
			// A load counts as finished once rows are shown and the refresh view is visible.
			until(() -> rows(list, R.id.txtGameTitle).size() > 0 && refresh.getVisibility() == View.VISIBLE);
			assertEquals(List.of("Halo: Reach"), rows(list, R.id.txtGameTitle));
			refresh.performClick();
			until(() -> refresh.getVisibility() == View.VISIBLE);
			assertEquals(List.of("Halo: Reach"), rows(list, R.id.txtGameTitle));
			ageCache.run();
		}
	}

	private static Date ninetyMinutesAgo() {
		// 90 minutes is 90 × 60,000 = 5,400,000 ms, which makes the cache older than the hour that
		// the test names treat as its age limit.
		return new Date(System.currentTimeMillis() - 90 * DateUtils.MINUTE_IN_MILLIS);
	}

	@Test
	public void withZeroProgressHiddenTheComparisonAndItsRefreshListOnlyGamesBothHavePointsIn() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), FriendGamesActivity.class).putExtra(FriendsJobsTest.FRIEND, "Friend One");
		// On the comparison screen, the friend's small avatar serves as the refresh control.
		onlyHaloIsListedWithZeroProgressHidden(FriendGamesActivity.class, intent, R.id.imgFriendSmallAvatar, () -> {
			ListFriendGames cached = Utilities.load("Friend One_games.json");
			cached.setUpdateDate(ninetyMinutesAgo());
			Utilities.save(cached, "Friend One_games.json");
		});
	}

	@Test
	public void withZeroProgressHiddenMyGamesTheirRefreshAndAListCachedAnHourAgoShowOnlyGamesWithPoints() throws Exception {
		// The user's own games need no intent, and that screen refreshes from btnRefresh.
		onlyHaloIsListedWithZeroProgressHidden(GamesActivity.class, null, R.id.btnRefresh, () -> {
			ListGames cached = Utilities.load("Stand In_games.json");
			cached.setUpdateDate(ninetyMinutesAgo());
			Utilities.save(cached, "Stand In_games.json");
		});
	}

	@Test
	public void aComparisonCachedOverAnHourAgoIsReplacedOnScreenByTheCurrentOne() throws Exception {
		signedIn("standin@example.com", "secret", "Stand In");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), FriendAchievementsActivity.class).putExtra(FriendsJobsTest.FRIEND, "Friend One")
				.putExtra("ar.com.lorvabex.xbox.GameId", "1297287142");
		FriendAchievementsActivity first = Robolectric.buildActivity(FriendAchievementsActivity.class, intent).setup().get();
		until(() -> rows(first.findViewById(R.id.listViewItems), R.id.txtFriendPoints).size() == 3);
		ListFriendAchievements cached = Utilities.load("Friend One_achievements_1297287142.json");
		// A date of 0, the epoch, makes the cached comparison older than any limit, so the next
		// screen must fetch it again.
		cached.setUpdateDate(new Date(0));
		Utilities.save(cached, "Friend One_achievements_1297287142.json");
		// Friend One earns achievement 3 on the server after the first load, so only a new fetch
		// can show its 50 points.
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
		// btnSort opens a pop-up whose items are picked by their title.
		games.findViewById(R.id.btnSort).performClick();
		tap(games.getString(R.string.res_sortTitle));
		// Sorted by title, Gears of War 3 comes before Halo: Reach; sorted by date, Halo: Reach
		// comes first again.
		assertEquals(List.of("Gears of War 3", "Halo: Reach"), rows(list, R.id.txtGameTitle));
		games.findViewById(R.id.btnSort).performClick();
		tap(games.getString(R.string.res_sortDate));
		assertEquals(List.of("Halo: Reach", "Gears of War 3"), rows(list, R.id.txtGameTitle));

		shadowOf(list).performItemClick(0);
		// Tapping a game row opens a pop-up, and its achievements item starts the achievements
		// screen.
		tap(games.getString(R.string.res_achievements));
		Intent detail = shadowOf(games).getNextStartedActivity();
		AchievementsActivity mine = Robolectric.buildActivity(AchievementsActivity.class, detail).setup().get();
		// Of the three achievements, one is earned, none is in progress and two are missing.
		until(() -> text(mine, R.id.txtMissing).equals("2"));
		assertEquals("1 0", text(mine, R.id.txtEarned) + " " + text(mine, R.id.txtProgress));

		mine.findViewById(R.id.btnSort).performClick();
		tap(mine.getString(R.string.res_sortTitle));
		String[] marks = { mine.getString(R.string.res_inProgress), mine.getString(R.string.res_dismiss) };
		int[] statuses = { 0, -1 };
		// Marking Legendary in progress moves it from missing to in progress (1 and 1); dismissing
		// it moves it back (0 and 2). Each mark is saved in the cache as status 0 or -1.
		for (int i = 0; i < marks.length; i++) {
			ListView achievements = mine.findViewById(R.id.listViewItems);
			// The row index is looked up by title each time, because the list was sorted by title.
			shadowOf(achievements).performItemClick(rows(achievements, R.id.txtAchievementTitle).indexOf("Legendary"));
			tap(marks[i]);
			assertEquals(1 - i + " " + (1 + i), text(mine, R.id.txtProgress) + " " + text(mine, R.id.txtMissing));
			ListAchievements saved = Utilities.load("Stand In_achievements_1297287142.json");
			assertEquals(statuses[i], saved.getAchievements().get(saved.getAchievementPosition("Legendary")).getStatus());
		}

		ListAchievements cached = Utilities.load("Stand In_achievements_1297287142.json");
		// The cache is backdated to the epoch and achievement 3 is earned on the server, so the
		// refresh fetches again and the earned count rises to 2.
		cached.setUpdated(new Date(0));
		Utilities.save(cached, "Stand In_achievements_1297287142.json");
		XboxLive.gamer("Stand In").games.get(0).earned.put("3", 1300700000000L);
		mine.findViewById(R.id.btnRefresh).performClick();
		until(() -> text(mine, R.id.txtEarned).equals("2"));
	}

	@Test
	public void aGameWithPointsButNoAchievementsCountedShowsNoProgressInMyListAndTheComparison() throws Exception {
		signedIn("standin@example.com", "secret", "Stand In");
		// The cached game has 80 points but no achievement counts; the cache is current, so the
		// row is there right after setup and its progress reads 0%.
		Game game = new Game("1297287142", "Halo: Reach", null, "");
		game.setPoints(80);
		ListGames mine = new ListGames();
		mine.getGames().add(game);
		mine.setUpdateDate(new Date());
		Utilities.save(mine, "Stand In_games.json");
		GamesActivity games = Robolectric.buildActivity(GamesActivity.class).setup().get();
		assertEquals(List.of("0%"), rows(games.findViewById(R.id.listViewItems), R.id.txtGameProgress));

		// The comparison is seeded the same way, and both progress columns read 0%.
		GameFriend both = new GameFriend();
		both.setTitle("Halo: Reach");
		both.setPoints(80);
		ListFriendGames compared = new ListFriendGames();
		compared.getGames().add(both);
		compared.setUpdateDate(new Date());
		Utilities.save(compared, "Friend One_games.json");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), FriendGamesActivity.class).putExtra(FriendsJobsTest.FRIEND, "Friend One");
		FriendGamesActivity friend = Robolectric.buildActivity(FriendGamesActivity.class, intent).setup().get();
		ListView list = friend.findViewById(R.id.listViewItems);
		assertEquals("0% 0%", rows(list, R.id.txtProgress).get(0) + " " + rows(list, R.id.txtFriendProgress).get(0));
	}

	@Test
	public void boxArtComesOverMobileDataOnlyWhenAllowedAndLeavesNoFileOpen() throws Exception {
		signedIn("standin@example.com", "secret", "Stand In");
		// Clears the image cache so that a download from an earlier test cannot make the box art
		// already present.
		ImageLoader.clearCache();
		// With downloadImages off, no box art file may appear after the list has loaded.
		Utilities.setPreferenceBoolean("downloadImages", false, false);
		GamesActivity games = Robolectric.buildActivity(GamesActivity.class).setup().get();
		ListView list = games.findViewById(R.id.listViewItems);
		until(() -> rows(list, R.id.txtGameTitle).contains("Halo: Reach"));
		// The pause gives any download time to start before the file's absence is checked.
		Device.settle(500);
		File boxArt = new File(Utilities.getPathImages(), "1297287142.jpg");
		assertFalse(boxArt.exists());

		Utilities.setPreferenceBoolean("downloadImages", true, false);
		until(() -> rows(list, R.id.txtGameTitle).contains("Halo: Reach") && ImageLoader.get().exists(boxArt.getName()));
		// Counts the entries in /proc/self/fd that resolve to the box-art file; zero means that no
		// open descriptor still points at it.
		int open = 0;
		for (File fd : new File("/proc/self/fd").listFiles())
			open += fd.getCanonicalPath().equals(boxArt.getCanonicalPath()) ? 1 : 0;
		assertEquals(0, open);
	}

	@Test
	public void anEmptyGamesListAndNoNetworkAreShownAsErrors() throws Exception {
		// This account has no games on XboxLive, so loading ends with the cannot-retrieve message
		// in red.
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

	/** Xbox Live answers every GET with page, and every POST with post, or with a server error when post is null. */
	private static void site(String page, String post) {
		// A GET always gets 200 and the page. A POST gets 200 and post, or, when post is null, 500
		// and the body "null" from String.valueOf.
		StandIn.register("live.xbox.com", x -> StandIn.send(x, post != null || x.getRequestMethod().equals("GET") ? 200 : 500, "text/html",
				x.getRequestMethod().equals("GET") ? page : String.valueOf(post)));
	}

	@Test
	public void aGamesListShorterThanItsCountAndAComparisonTheSiteFailsStillGiveWhatCame() throws Exception {
		signedIn("standin@example.com", "secret", "Stand In");
		// The JSON reports a GameCount of 2 but lists only one game, and getGames must still
		// return that one game.
		site("<html></html>", "{\"Data\":{\"Players\":[{\"Gamertag\":\"Stand In\",\"GameCount\":2}],"
				+ "\"Games\":[{\"Id\":1297287142,\"Name\":\"Halo: Reach\",\"Progress\":{\"Stand In\":{\"Score\":10}}}]}}");
		assertEquals("Halo: Reach", DataManager.getGames("Stand In").getGames().get(0).getTitle());

		// The page embeds the comparison in a broker.publish call while every POST gets a 500, yet
		// the achievements read from the page are still returned.
		site("<script>broker.publish(routes.activity.details.load, {\"Players\":[{\"Gamertag\":\"Friend One\"},{\"Gamertag\":\"Stand In\"}],"
				+ "\"Achievements\":[{\"Id\":1,\"Name\":\"Heroic\",\"Score\":10,\"EarnDates\":{}}]});</script>", null);
		assertEquals("Heroic", DataManager.getAchievementsFriend("Friend One", "1297287142").getAchievements().get(0).getTitle());
	}
}
