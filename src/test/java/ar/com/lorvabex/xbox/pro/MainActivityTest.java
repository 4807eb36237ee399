/*
 * Checks MainActivity in two states. With no stored account it shows the no-email message. With a
 * cached, freshly dated gamer, its action codes start the matching screens. withAGamerLoaded is
 * also used by TopActivityTest.
 */
package ar.com.lorvabex.xbox.pro;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.widget.TextView;
import ar.com.lorvabex.xbox.pro.model.Gamer;
import ar.com.lorvabex.xbox.pro.ui.FriendsActivity;
import ar.com.lorvabex.xbox.pro.ui.RankingActivity;
import ar.com.lorvabex.xbox.pro.ui.WallActivity;
import ar.com.lorvabex.xbox.pro.util.Utilities;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void withNoAccountTheMainScreenAsksForOne() throws Exception {
		Device.prepare();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Lets the device run for a second so the start-up check can write its status message.
		Device.settle(1000);
		TextView status = main.findViewById(R.id.txtMessages);
		assertEquals(main.getString(R.string.res_noEmail), status.getText().toString());
	}

	/** The main screen of a signed-in user whose gamer is cached and fresh, past the first-run steps. */
	static MainActivity withAGamerLoaded() {
		Device.prepare();
		Utilities.setPreferenceString("GamerTag", "Stand In", false);
		Utilities.setPreferenceInt("Initialize", 11, false);
		Gamer gamer = new Gamer();
		gamer.setGamerTag("Stand In");
		gamer.setUpdateDate(new Date());
		gamer.setProfileDate(new Date());
		Utilities.save(gamer, "Stand In_gamer.json");
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	@Test
	public void withAGamerLoadedTheActionCodesOpenFriendsWallAndRanking() throws Exception {
		MainActivity main = withAGamerLoaded();
		int[] codes = { Constants.FRIENDS, Constants.SOCIAL, Constants.RANKING };
		Class<?>[] screens = { FriendsActivity.class, WallActivity.class, RankingActivity.class };
		// Codes and screens are paired by index. Each setAction must start exactly the screen at
		// the same position, read from the next started intent.
		for (int i = 0; i < codes.length; i++) {
			main.setAction(codes[i]);
			assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		}
	}
}
