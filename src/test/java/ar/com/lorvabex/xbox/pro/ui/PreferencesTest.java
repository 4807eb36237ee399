/*
 * Checks the settings screen in five areas: the summaries built from stored values, the alarms set
 * by the scheduling switches and refresh lists, the account reset, the quiet-hours time pickers,
 * and the maintenance entries that delete files. Tests store values through Utilities, open
 * Preferences and act through performClick or setValue. They then poll the stored preferences,
 * because some writes land after the click returns.
 */
package ar.com.lorvabex.xbox.pro.ui;

import static ar.com.lorvabex.xbox.pro.XBOXApplicationTest.DEFAULT_ALARMS;
import static ar.com.lorvabex.xbox.pro.XBOXApplicationTest.alarms;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.Map;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import ar.com.lorvabex.xbox.pro.Device;
import ar.com.lorvabex.xbox.pro.R;
import ar.com.lorvabex.xbox.pro.model.Gamer;
import ar.com.lorvabex.xbox.pro.model.ListFriends;
import ar.com.lorvabex.xbox.pro.util.Utilities;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

	private static Preferences open() {
		Device.prepare();
		return Robolectric.buildActivity(Preferences.class).setup().get();
	}

	private static String summary(Preferences settings, String key) {
		// String.valueOf turns a missing summary into the text null instead of throwing.
		return String.valueOf(settings.findPreference(key).getSummary());
	}

	private static void click(Preferences settings, String key) {
		// Idles the main looper so dialogs and handlers posted by the click run before the test
		// checks anything.
		settings.findPreference(key).performClick(settings.getPreferenceScreen());
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Polls up to 500 times, 20 ms apart. Comparing through String.valueOf lets a null expected
	 * value match a missing preference, and the assertion names the key on a mismatch.
	 */
	private static void awaitString(String key, String value) throws InterruptedException {
		for (int i = 0; i < 500 && !String.valueOf(value).equals(String.valueOf(Utilities.getPreferenceString(key, null))); i++)
			Thread.sleep(20);
		assertEquals(key, value, Utilities.getPreferenceString(key, null));
	}

	private static void awaitInt(String key, int value) throws InterruptedException {
		// Reads with default -2 so a missing key is told apart from the -1 that a wall reset
		// stores.
		for (int i = 0; i < 500 && Utilities.getPreferenceInt(key, -2) != value; i++)
			Thread.sleep(20);
		assertEquals(key, value, Utilities.getPreferenceInt(key, -2));
	}

	@Test
	public void opensWithTheSummariesOfTheStoredChoicesAndTheFriendsToPickFrom() throws Exception {
		Utilities.setPreferenceInt("startOffPeakHoursFriends", 7, false);
		Utilities.setPreferenceInt("startOffPeakMinutesFriends", 5, false);
		Utilities.setPreferenceBoolean("time24", true, false);
		Utilities.setPreferenceString("leftGesture", "7", false);
		Utilities.setPreferenceString("refreshTimeMessages", "900", false);
		Utilities.setPreferenceBoolean("runningService", true, false);
		Utilities.setPreferenceLong("lastTimeKeepMeLogged", new GregorianCalendar(2011, 2, 13, 12, 0).getTimeInMillis());
		// This setter takes no flag like the others, so the test waits until the long reads back
		// non-zero before going on.
		for (int i = 0; i < 500 && Utilities.getPreferenceLong("lastTimeKeepMeLogged", 0) == 0; i++)
			Thread.sleep(20);
		Utilities.setPreferenceString("GamerTag", "Stand In", false);
		ArrayList<Gamer> friends = new ArrayList<Gamer>();
		for (String tag : new String[] { "zed", "Bob", "alice" }) {
			Gamer friend = new Gamer();
			friend.setGamerTag(tag);
			friends.add(friend);
		}
		ListFriends list = new ListFriends();
		list.setFriends(friends);
		Device.prepare();
		// The file is saved under the gamertag plus _friends.json, and the screen's friend choices
		// come from it.
		Utilities.save(list, "Stand In_friends.json");

		Preferences settings = open();
		// Stored 7 and 5 show as 07:05; an unset end time shows 00:00.
		assertEquals("07:05", summary(settings, "startTimeOffPeakFriends"));
		assertEquals("00:00", summary(settings, "endTimeOffPeakMessages"));
		assertEquals("13:00", summary(settings, "time24"));
		// Gesture summaries show entry names both for a stored value and for an unset one, and 900
		// seconds shows as 15 minutes.
		assertEquals("Help", summary(settings, "leftGesture"));
		assertEquals("Games", summary(settings, "rightGesture"));
		assertEquals("15 minutes", summary(settings, "refreshTimeMessages"));
		assertEquals(settings.getString(R.string.res_running), summary(settings, "runUpdateService"));
		// While the running flag is set, the update-service entry says running and is disabled.
		assertFalse(settings.findPreference("runUpdateService").isEnabled());
		// Calendar months count from zero, so month 2 shows as 03 in the month/day/year text.
		assertTrue(summary(settings, "keepMeLogged").startsWith(settings.getString(R.string.res_lastRun) + " 03/13/2011 "));
		// Friend gamertags are offered sorted without regard to case.
		assertArrayEquals(new CharSequence[] { "alice", "Bob", "zed" }, ((ListPreference) settings.findPreference("wichFriends")).getEntryValues());
	}

	@Test
	public void schedulingChoicesSetAndClearTheirAlarms() {
		Preferences settings = open();
		assertEquals(DEFAULT_ALARMS, alarms());
		click(settings, "keepMeLogged");
		click(settings, "runUpdateService");
		// Turning off both the keep-logged and update-service switches clears every alarm.
		assertTrue(alarms().isEmpty());

		click(settings, "runUpdateService");
		((ListPreference) settings.findPreference("refreshTimeFriends")).setValue("300");
		((ListPreference) settings.findPreference("refreshTimeMessages")).setValue("900");
		// With the service back on, refresh values of 300 and 900 seconds give 5 and 15 for the
		// friends and messages alarms, matching the 5 minutes summary.
		assertEquals(Map.of("BackgroundUpdateService", 1L, "FriendsService", 5L, "MessagesService", 15L), alarms());
		assertEquals("5 minutes", summary(settings, "refreshTimeFriends"));

		click(settings, "keepMeLogged");
		((ListPreference) settings.findPreference("refreshTimeFriends")).setValue("0");
		((ListPreference) settings.findPreference("refreshTimeMessages")).setValue("0");
		// A refresh value of 0 removes that alarm and reads Off, while keep-logged switched back
		// on adds the login alarm.
		assertEquals(Map.of("LoginService", 61L, "BackgroundUpdateService", 1L), alarms());
		assertEquals("Off", summary(settings, "refreshTimeMessages"));
	}

	@Test
	public void changingTheAccountForgetsTheGamerAndTellsTheCaller() throws Exception {
		Utilities.setPreferenceString("GamerTag", "Stand In", false);
		Preferences settings = open();
		// The result stays canceled until the login text changes; then GamerTag is cleared and the
		// result turns OK.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(settings).getResultCode());
		((EditTextPreference) settings.findPreference("xboxLogin")).setText("other@example.com");
		awaitString("GamerTag", null);
		assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
	}

	@Test
	public void quietHoursPickersStoreTheChosenTimeAndShowIt() throws Exception {
		Preferences settings = open();
		String[] pickers = { "startTimeOffPeakMessages", "endTimeOffPeakMessages", "startTimeOffPeakFriends", "endTimeOffPeakFriends" };
		String[] stored = { "startOffPeakHoursMessages", "endOffPeakHoursMessages", "startOffPeakHoursFriends", "endOffPeakHoursFriends" };
		for (int i = 0; i < pickers.length; i++) {
			click(settings, pickers[i]);
			TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
			// Picker i gets hour 20+i and minute 5i+1, so i=2 gives 22:11. The minute key is the
			// hour key with Hours replaced by Minutes.
			picker.updateTime(20 + i, 5 * i + 1);
			picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			ShadowLooper.idleMainLooper();
			awaitInt(stored[i], 20 + i);
			awaitInt(stored[i].replace("Hours", "Minutes"), 5 * i + 1);
			assertEquals(String.format("%02d:%02d", 20 + i, 5 * i + 1), summary(settings, pickers[i]));
		}
	}

	@Test
	public void maintenanceEntriesDeleteWhatTheySayAndReportDone() throws Exception {
		Preferences settings = open();
		String[] files = { "STANDIN_GAMER.JSON", "WALL_ITEMS.JSON", "NOTES.TXT", "AVATARSTANDIN.PNG", "BOX.PNG", "TILE.JPG" };
		// entry, files it deletes, whether it forgets the account, whether it resets the wall
		Object[][] cases = { { "clearAvatar", "AVATARSTANDIN.PNG", false, false },
				{ "clearImages", "AVATARSTANDIN.PNG BOX.PNG TILE.JPG", false, false },
				{ "clearWall", "WALL_ITEMS.JSON", false, true },
				{ "clearWidgets", "", false, false },
				{ "clearCredentials", "", true, false },
				{ "clearCache", "STANDIN_GAMER.JSON WALL_ITEMS.JSON NOTES.TXT", true, true } };
		File dir = new File(Utilities.getPathImages());
		// Each case starts from the same state: all six files in the images directory, a cookies
		// file, the gamertag and a wall id of 7.
		for (Object[] c : cases) {
			for (String name : files)
				new File(dir, name).createNewFile();
			settings.openFileOutput("cookies.txt", Context.MODE_PRIVATE).close();
			Utilities.setPreferenceString("GamerTag", "Stand In", false);
			Utilities.setPreferenceInt("minWallId_", 7, false);
			ShadowToast.reset();
			click(settings, (String) c[0]);
			// Waits up to 5 s for the Done toast, and the progress toast must also have been
			// shown.
			for (int i = 0; i < 250 && !"Done".equals(ShadowToast.getTextOfLatestToast()); i++) {
				Thread.sleep(20);
				ShadowLooper.idleMainLooper();
			}
			assertTrue(c[0] + " done", ShadowToast.showedToast(settings.getString(R.string.res_deletingCache)));
			assertEquals(c[0] + " done", "Done", ShadowToast.getTextOfLatestToast());
			TreeSet<String> left = new TreeSet<String>(Arrays.asList(files));
			// Splitting an empty string gives one empty name, which removes nothing. The rest must
			// equal the directory listing exactly, so clearImages leaves the two JSON files and
			// NOTES.TXT, and any extra file fails.
			left.removeAll(Arrays.asList(((String) c[1]).split(" ")));
			assertEquals((String) c[0], left, new TreeSet<String>(Arrays.asList(dir.list())));
			// Forgetting the account clears GamerTag and deletes cookies.txt; resetting the wall
			// stores -1.
			awaitString("GamerTag", (Boolean) c[2] ? null : "Stand In");
			assertEquals(c[0] + " cookies", !(Boolean) c[2], settings.getFileStreamPath("cookies.txt").exists());
			awaitInt("minWallId_", (Boolean) c[3] ? -1 : 7);
		}
	}
}
