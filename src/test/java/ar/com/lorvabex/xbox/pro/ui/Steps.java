/*
 * Shared steps for the job tests: signing in against the Maker server loaded from jobs.json,
 * cutting the network, polling a condition while the device runs, and reading or tapping list rows
 * and QuickAction items. until is the waiting step the other tests rely on for every asynchronous
 * load.
 */
package ar.com.lorvabex.xbox.pro.ui;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import ar.com.lorvabex.xbox.pro.Accounts;
import ar.com.lorvabex.xbox.pro.Device;
import ar.com.lorvabex.xbox.pro.R;
import ar.com.lorvabex.xbox.pro.model.Gamer;
import ar.com.lorvabex.xbox.pro.util.Utilities;
import standin.maker.Maker;

/** What the maker-server job tests share: that stand-in with src/test/resources/maker/jobs.json, Xbox Live's (for pictures) and a loaded gamer. */
public class Steps {

	/**
	 * Registers an account, starts the server with the job data and saves a profile for "Stand In"
	 * with an avatar picture, so screens find a gamer already cached.
	 */
	static void signedIn() throws Exception {
		Accounts.standIn("standin@example.com", "secret");
		Maker.start("src/test/resources/maker/jobs.json");
		Utilities.setPreferenceString("GamerTag", "Stand In", false);
		Gamer gamer = new Gamer();
		gamer.setGamerTag("Stand In");
		gamer.setGamerPic("http://avatar.xboxlive.com/avatar/StandIn/avatarpic-l.png");
		Utilities.save(gamer, "Stand In_gamer.json");
	}

	static void offline() {
		Context app = RuntimeEnvironment.getApplication();
		// A null active network is how these tests make the app see itself offline.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}

	/** Lets the device run until the condition holds (at most 10 s). */
	public static void until(BooleanSupplier done) throws Exception {
		// Checks up to 500 times with 20 ms of device time between checks, and 500 × 20 ms gives
		// the 10 s bound; the final assertion fails the test if the condition still does not hold.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++)
			Device.settle(20);
		assertTrue(done.getAsBoolean());
	}

	static String text(ListView list, int row, int id) {
		return ((TextView) list.getAdapter().getView(row, null, list).findViewById(id)).getText().toString();
	}

	static void tapRow(ListView list, int row) {
		// Passes the row index as both the position and the id.
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
	}

	/** Taps the item of the shown QuickAction pop-up that holds this title. */
	public static void pick(String title) {
		// Only the latest pop-up window is searched, so the menu must be the one opened last.
		ViewGroup tracks = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.tracks);
		for (int i = 0; i < tracks.getChildCount(); i++) {
			View item = tracks.getChildAt(i);
			if (title.equals(((TextView) item.findViewById(R.id.tv_title)).getText().toString())) {
				item.performClick();
				return;
			}
		}
		// Reached only when no item's title matches.
		fail("no pop-up item " + title);
	}
}
