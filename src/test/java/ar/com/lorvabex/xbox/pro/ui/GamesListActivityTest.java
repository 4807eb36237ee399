/*
 * Checks that the games list screen filters its saved titles by a search query and that the sort
 * button brings the full list back. The test saves four titles, opens the screen and sends two
 * search intents to the same activity. After each step it polls the list adapter, because the rows
 * appear only after looper work finishes.
 */
package ar.com.lorvabex.xbox.pro.ui;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import android.app.SearchManager;
import android.content.Intent;
import android.widget.ListView;
import ar.com.lorvabex.xbox.pro.Device;
import ar.com.lorvabex.xbox.pro.R;
import ar.com.lorvabex.xbox.pro.model.Game;
import ar.com.lorvabex.xbox.pro.model.ListGames;
import ar.com.lorvabex.xbox.pro.util.Utilities;

@RunWith(RobolectricTestRunner.class)
public class GamesListActivityTest {

	/**
	 * Polls up to 500 times, 20 ms apart (about 10 s), idling the main looper each time so posted
	 * results reach the list. It returns -1 while there is no adapter, otherwise the count
	 * reached, so a timeout shows the actual count in the assertion.
	 */
	private static int countWhenSettled(ListView list, int expected) throws InterruptedException {
		for (int i = 0; i < 500 && (list.getAdapter() == null || list.getAdapter().getCount() != expected); i++) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
		}
		return list.getAdapter() == null ? -1 : list.getAdapter().getCount();
	}

	@Test
	public void searchKeepsTitlesWithAWordStartingWithTheQueryAndTheSearchButtonClearsIt() throws Exception {
		Device.prepare();
		ArrayList<Game> titles = new ArrayList<Game>();
		for (String title : new String[] { "Halo: Reach", "Gears of War 3", "halo wars", "Shalom" }) {
			Game g = new Game();
			g.setTitle(title);
			titles.add(g);
		}
		ListGames games = new ListGames();
		games.setGames(titles);
		games.setUpdateDate(new Date());
		Utilities.save(games, "games_list.json");

		ActivityController<GamesListActivity> controller = Robolectric.buildActivity(GamesListActivity.class).setup();
		ListView list = controller.get().findViewById(R.id.listViewItems);
		assertEquals(4, countWhenSettled(list, 4));

		// HALO matches Halo: Reach and halo wars whatever the case, but not Shalom, whose halo is
		// inside a word. The query war then matches Gears of War 3 and halo wars.
		controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "HALO"));
		assertEquals(2, countWhenSettled(list, 2));
		controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "war"));
		assertEquals(2, countWhenSettled(list, 2));

		controller.get().findViewById(R.id.btnSort).performClick();
		assertEquals(4, countWhenSettled(list, 4));
	}
}
