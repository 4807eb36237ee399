/*
 * Signs in before each test and drives the games catalogue screens. GamesListActivity loads two
 * titles, a search intent filters them to one, and choosing achievements on that row starts
 * AchievementsListActivity with the filtered game. The suggestion provider named in searchable.xml
 * is queried directly, and a picked suggestion sent back as a view intent opens that game's
 * achievements. AchievementsListActivity fetches a game's achievements, and its picture offers
 * reviews flagged as not the user's own game.
 */
package ar.com.lorvabex.xbox.pro.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import android.app.SearchManager;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.net.Uri;
import android.widget.ListView;
import ar.com.lorvabex.xbox.pro.R;
import ar.com.lorvabex.xbox.pro.model.Game;

/** The games catalogue and its search, a catalogue game's achievements, against the maker's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CatalogueJobsTest {

	@Before
	public void signedIn() throws Exception {
		Steps.signedIn();
	}

	@Test
	public void theCatalogueIsFetchedSearchedAndAFilteredRowOpensItsOwnGame() throws Exception {
		ActivityController<GamesListActivity> controller = Robolectric.buildActivity(GamesListActivity.class).setup();
		GamesListActivity screen = controller.get();
		ListView list = screen.findViewById(R.id.listViewItems);
		Steps.until(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
		assertEquals("Halo: Reach", Steps.text(list, 0, R.id.txtGameTitle));

		// newIntent sends the search to the running screen; gears matches only Gears of War 3,
		// whatever the case.
		controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "gears"));
		Steps.until(() -> list.getAdapter().getCount() == 1);
		Steps.tapRow(list, 0);
		// Tapping a row shows a chooser; picking the achievements entry starts that screen.
		Steps.pick(screen.getString(R.string.res_achievements));
		Intent achievements = shadowOf(screen).getNextStartedActivity();
		assertEquals(AchievementsListActivity.class.getName(), achievements.getComponent().getClassName());
		// The game passed is Gears of War 3, so the tapped position was read from the filtered
		// list, not the full one.
		assertEquals("Gears of War 3", ((Game) achievements.getSerializableExtra("ar.com.lorvabex.xbox.Game")).getTitle());
	}

	/** The search box asks the authority that searchable.xml names, with the typed text as the selection argument. */
	private static Cursor suggestions(String typed) throws Exception {
		// Skips ahead to the root searchable element, whose attributes hold the authority and the
		// selection.
		XmlResourceParser searchable = RuntimeEnvironment.getApplication().getResources().getXml(R.xml.searchable);
		while (searchable.next() != XmlResourceParser.START_TAG)
			;
		String android = "http://schemas.android.com/apk/res/android";
		Uri uri = Uri.parse("content://" + searchable.getAttributeValue(android, "searchSuggestAuthority") + "/" + SearchManager.SUGGEST_URI_PATH_QUERY);
		// The selection is passed as searchable.xml declares it, with the typed text as its only
		// argument.
		return RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, searchable.getAttributeValue(android, "searchSuggestSelection"),
				new String[] { typed }, null);
	}

	@Test
	public void theSearchBoxSuggestsCataloguedTitlesAndAPickedOneOpensThatGame() throws Exception {
		ActivityController<GamesListActivity> controller = Robolectric.buildActivity(GamesListActivity.class).setup();
		ListView list = controller.get().findViewById(R.id.listViewItems);
		// The catalogue is fully loaded before suggestions are queried.
		Steps.until(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);

		// zelda matches no catalogued title, while Ha matches only Halo: Reach.
		assertEquals(0, suggestions("zelda").getCount());
		Cursor rows = suggestions("Ha");
		assertEquals(1, rows.getCount());
		rows.moveToFirst();
		assertEquals("Halo: Reach", rows.getString(rows.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_TEXT_1)));
		// The second line sums up the game's points and its achievement count.
		assertEquals("Points: 1000 / Achievements: 59", rows.getString(rows.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_TEXT_2)));

		// The suggestion's intent data comes back as a view intent, as picking it in the search
		// box would deliver it.
		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(rows.getString(rows.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_INTENT_DATA)))));
		Intent achievements = shadowOf(controller.get()).getNextStartedActivity();
		assertNotNull(achievements);
		assertEquals(AchievementsListActivity.class.getName(), achievements.getComponent().getClassName());
		assertEquals("Halo: Reach", ((Game) achievements.getSerializableExtra("ar.com.lorvabex.xbox.Game")).getTitle());
	}

	@Test
	public void aGamesAchievementsComeFromTheMakerAndItsPictureOffersItsReviews() throws Exception {
		// The game is built by hand with an id, title and image URL, and the GamerTag extra names
		// whose achievements to fetch.
		Intent intent = new Intent().putExtra("ar.com.lorvabex.xbox.Game", new Game("1480656897", "Gears of War 3", "http://tiles.xbox.com/g/2.jpg", ""))
				.putExtra("ar.com.lorvabex.xbox.GamerTag", "Stand In");
		AchievementsListActivity screen = Robolectric.buildActivity(AchievementsListActivity.class, intent).setup().get();
		ListView list = screen.findViewById(R.id.listViewItems);
		Steps.until(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
		assertEquals("Welcome to Jacinto", Steps.text(list, 0, R.id.txtAchievementTitle));

		// Tapping the game picture shows a chooser; picking reviews starts ReviewsActivity.
		screen.findViewById(R.id.imgGame).performClick();
		Steps.pick(screen.getString(R.string.res_Review));
		Intent reviews = shadowOf(screen).getNextStartedActivity();
		assertEquals(ReviewsActivity.class.getName(), reviews.getComponent().getClassName());
		// The read defaults to true, so false here means the screen set ownGame explicitly.
		assertFalse(reviews.getBooleanExtra("ar.com.lorvabex.xbox.ownGame", true));
	}
}
