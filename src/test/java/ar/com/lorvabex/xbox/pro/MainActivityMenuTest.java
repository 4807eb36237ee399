/*
 * Drives MainActivity's start-up dialogs and options menu under Robolectric, steering it through
 * stored preferences. Each test first seeds preferences, then builds the activity with open() and
 * reads the newest alert dialog through dialogText(). The helpers poll stored values with short
 * sleeps before and after opening, because the activity's own start-up bookkeeping may be written
 * after the call returns. Asserting at once would race those writes.
 */
package ar.com.lorvabex.xbox.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import android.app.AlertDialog;
import android.content.Intent;
import android.text.format.DateUtils;
import ar.com.lorvabex.xbox.pro.util.Utilities;

@RunWith(RobolectricTestRunner.class)
public class MainActivityMenuTest {

	private static MainActivity open() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/**
	 * Null when no alert dialog was shown since the last reset, so assertNull here means no dialog
	 * appeared.
	 */
	private static String dialogText() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog == null ? null : shadowOf(dialog).getMessage().toString();
	}

	/** Opens the home screen when the app was last opened the given hours ago (by the stored open time). */
	private static void openHoursAfterTheLastOpen(int hours) throws InterruptedException {
		// For example, 49 hours puts the stored time 49 × 3,600,000 = 176,400,000 ms before now.
		long last = Calendar.getInstance().getTimeInMillis() - hours * DateUtils.HOUR_IN_MILLIS;
		Utilities.setPreferenceLong("firstInstall", last);
		// Polls up to 500 times at 20 ms, about 10 s, until the write is visible, so the activity
		// reads the intended time.
		for (int i = 0; i < 500 && Utilities.getPreferenceLong("firstInstall", 0) != last; i++)
			Thread.sleep(20);
		// Clears earlier dialogs so that dialogText only sees one that this open shows.
		ShadowAlertDialog.reset();
		open();
		// Waits for the activity to replace the stored time, so the next call starts from a
		// settled value.
		for (int i = 0; i < 500 && Utilities.getPreferenceLong("firstInstall", 0) == last; i++)
			Thread.sleep(20);
	}

	/** A returning user on the current version: no wipe and no what's-new on open. */
	private static void upToDate() {
		Device.prepare();
		Utilities.setPreferenceInt("Initialize", 11, false);
		Utilities.setPreferenceString("lastVersion", Utilities.getPackageVersion(), false);
	}

	@Test
	public void menuOpensHelpInTheBrowserAndShowsWhatsNew() {
		upToDate();
		MainActivity main = open();
		assertNull(dialogText());
		shadowOf(main).clickMenuItem(R.id.mnu_help);
		Intent help = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, help.getAction());
		assertEquals("http://blog.example/xbox-live-statistics-for-android-updated/", help.getDataString());
		shadowOf(main).clickMenuItem(R.id.mnu_news);
		assertEquals(main.getString(R.string.news), dialogText());
	}

	@Test
	public void whatsNewShowsOnceAfterAVersionChange() throws Exception {
		upToDate();
		Utilities.setPreferenceString("lastVersion", "ar.com.lorvabex.xbox.pro0.9", false);
		MainActivity main = open();
		AlertDialog news = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.news), dialogText());
		// Waits until the activity stores the current version. The second open must then show
		// nothing new, so the latest dialog is still the same object.
		for (int i = 0; i < 500 && !Utilities.getPackageVersion().equals(Utilities.getPreferenceString("lastVersion", "")); i++)
			Thread.sleep(20);
		open();
		assertSame(news, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void ratePromptShowsOnceWhenTheAppWasLastOpenedOver48HoursAgo() throws Exception {
		upToDate();
		openHoursAfterTheLastOpen(47);
		assertNull(dialogText());
		// 47 hours gives no prompt and 49 hours does. Once alreadyCheckedReview is stored, a third
		// open at 49 hours shows none.
		openHoursAfterTheLastOpen(49);
		assertEquals(Utilities.getString(R.string.review), dialogText());
		XBOXApplicationTest.awaitPreference("alreadyCheckedReview", true);
		openHoursAfterTheLastOpen(49);
		assertNull(dialogText());
	}

	@Test
	public void firstRunWipesCachedDataAndImagesThenShowsWhatsNew() throws Exception {
		Device.prepare();
		// No Initialize value is preset here, so the first open must delete every one of these
		// files.
		String[] cached = { "STAND IN_GAMER.JSON", "COOKIES.TXT", "AVATAR-STAND IN.PNG", "TILE.JPG" };
		for (String name : cached)
			assertTrue(new File(Utilities.getPathImages(), name).createNewFile());
		MainActivity main = open();
		// Up to 250 rounds of 20 ms, running queued main-looper tasks each round, because the
		// dialog is posted only after the start-up work.
		for (int i = 0; i < 250 && dialogText() == null; i++) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
		}
		assertEquals(main.getString(R.string.news), dialogText());
		assertEquals(0, new File(Utilities.getPathImages()).list().length);
		assertEquals(11, Utilities.getPreferenceInt("Initialize", 0));
	}
}
