/*
 * Checks that the games list fetched for a gamer tag is built from the catalogue file Maker is
 * started with, and that the fetch stores the game count in preferences.
 */
package ar.com.lorvabex.xbox.pro.logic;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ar.com.lorvabex.xbox.pro.Device;
import ar.com.lorvabex.xbox.pro.model.Game;
import ar.com.lorvabex.xbox.pro.util.Utilities;
import standin.maker.Maker;

@RunWith(RobolectricTestRunner.class)
public class MakerServerTest {

	@Before
	public void makerServerUp() throws Exception {
		// Maker is started before anything else here, so the list fetched below comes from this
		// catalogue file.
		Maker.start("src/test/resources/maker/catalogue.json");
		Device.prepare();
		Utilities.setPreferenceString("GamerTag", "Stand In", false);
	}

	@Test
	public void theCatalogueComesFromTheMakersData() {
		List<Game> games = DataManager.getGamesList("Stand In").getGames();
		assertEquals(List.of("Halo: Reach", "Gears of War 3"), games.stream().map(Game::getTitle).toList());
		// gamesQty is written by the fetch itself: the two catalogued titles give 2.
		assertEquals(2, Utilities.getPreferenceInt("gamesQty", 0));
	}
}
