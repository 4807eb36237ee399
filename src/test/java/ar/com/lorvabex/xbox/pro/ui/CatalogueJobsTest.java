package ar.com.lorvabex.xbox.pro.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import android.app.SearchManager;
import android.content.Intent;
import android.widget.ListView;
import ar.com.lorvabex.xbox.pro.R;
import ar.com.lorvabex.xbox.pro.model.Game;

/** J17 games catalogue and its search, J18 a catalogue game's achievements, against the maker's stand-in. */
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

		controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "gears"));
		Steps.until(() -> list.getAdapter().getCount() == 1);
		Steps.tapRow(list, 0);
		Steps.pick(screen.getString(R.string.res_achievements));
		Intent achievements = shadowOf(screen).getNextStartedActivity();
		assertEquals(AchievementsListActivity.class.getName(), achievements.getComponent().getClassName());
		assertEquals("Gears of War 3", ((Game) achievements.getSerializableExtra("ar.com.lorvabex.xbox.Game")).getTitle());
	}

	@Test
	public void aGamesAchievementsComeFromTheMakerAndItsPictureOffersItsReviews() throws Exception {
		Intent intent = new Intent().putExtra("ar.com.lorvabex.xbox.Game", new Game("1480656897", "Gears of War 3", "http://tiles.xbox.com/g/2.jpg", ""))
				.putExtra("ar.com.lorvabex.xbox.GamerTag", "Stand In");
		AchievementsListActivity screen = Robolectric.buildActivity(AchievementsListActivity.class, intent).setup().get();
		ListView list = screen.findViewById(R.id.listViewItems);
		Steps.until(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
		assertEquals("Welcome to Jacinto", Steps.text(list, 0, R.id.txtAchievementTitle));

		screen.findViewById(R.id.imgGame).performClick();
		Steps.pick(screen.getString(R.string.res_Review));
		Intent reviews = shadowOf(screen).getNextStartedActivity();
		assertEquals(ReviewsActivity.class.getName(), reviews.getComponent().getClassName());
		assertFalse(reviews.getBooleanExtra("ar.com.lorvabex.xbox.ownGame", true));
	}
}
