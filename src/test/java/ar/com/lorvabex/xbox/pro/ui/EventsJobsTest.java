/*
 * Drives the events screen and the add-event form with Robolectric against the maker's server and
 * XboxLive. The tests cover joining an event with a calendar reminder, leaving it, deleting an
 * event, creating one at a chosen time with an invitation, showing an event's time in another
 * zone, and the form's refusals. Most tests start with openEvents, which signs in and then builds
 * the screen through showEvents. The row helpers find rows by their description text, so they rely
 * on the list field that showEvents sets. Results that arrive later are awaited with Steps.until
 * rather than asserted at once.
 */
package ar.com.lorvabex.xbox.pro.ui;

import static ar.com.lorvabex.xbox.pro.ui.Steps.pick;
import static ar.com.lorvabex.xbox.pro.ui.Steps.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import ar.com.lorvabex.xbox.pro.Accounts;
import ar.com.lorvabex.xbox.pro.Device;
import ar.com.lorvabex.xbox.pro.R;
import ar.com.lorvabex.xbox.pro.logic.DataManager;
import ar.com.lorvabex.xbox.pro.util.Utilities;
import standin.xbox.XboxLive;

/** Gaming events against the maker's server stand-in, invitations through the Xbox Live stand-in. */
@RunWith(RobolectricTestRunner.class)
public class EventsJobsTest {

	/** Signs Stand In in on the Xbox Live stand-in and starts the maker's (SocialJobsTest.makerUp). */
	public static void signIn() throws Exception {
		Accounts.standIn("standin@example.com", "secret");
		SocialJobsTest.makerUp();
		// loginUser is expected to return the signed-in gamertag, so every test that uses signIn
		// stops here if the sign-in did not take.
		assertEquals("Stand In", DataManager.loginUser());
		Device.writesLand();
	}

	/**
	 * Both fields are set by showEvents, and every row helper reads them, so no helper can be used
	 * before showEvents has run.
	 */
	private EventsActivity screen;
	private ListView list;

	private void openEvents() throws Exception {
		signIn();
		showEvents();
	}

	private void showEvents() throws Exception {
		// The screen's tasks refill its list off the main thread; run them in turn (as the device
		// does) but on the calling thread, so that the test reads the list only between them.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// setup takes the activity through create, start and resume, so its first refresh task
		// runs here on the calling thread.
		screen = Robolectric.buildActivity(EventsActivity.class).setup().get();
		list = screen.findViewById(R.id.listViewItems);
		// The screen counts as loaded once both events are listed and the add button is visible,
		// so every test starts from the same state.
		until(() -> list.getAdapter().getCount() == 2 && screen.findViewById(R.id.btnAdd).getVisibility() == View.VISIBLE);
	}

	/**
	 * Searches the rows in order by their description and returns -1 when none matches;
	 * participants turns -1 into an empty string, while tap passes it on unchecked.
	 */
	private int position(String description) {
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (text(i, R.id.txtDescription).equals(description))
				return i;
		return -1;
	}

	private String text(int row, int id) {
		// Passing a null convertView builds a fresh row on each call, so the text comes from the
		// adapter's current data and not from what was laid out earlier.
		return ((TextView) list.getAdapter().getView(row, null, list).findViewById(id)).getText().toString();
	}

	private String participants(String description) {
		// Returns an empty string once the event is gone, so until conditions can keep polling
		// while rows are being removed.
		return position(description) < 0 ? "" : text(position(description), R.id.txtParticipants);
	}

	private void tap(String description) {
		shadowOf(list).performItemClick(position(description));
	}

	@Test
	public void joinWithACalendarReminderThenLeaveAndDeleteOwnEvent() throws Exception {
		openEvents();
		// Halo night starts with one participant; after the join it shows two, and a dialog
		// appears whose first item asks for a calendar reminder.
		tap("Halo night");
		pick("Join");
		until(() -> participants("Halo night").equals("Participants: 2") && ShadowAlertDialog.getLatestAlertDialog() != null);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// The calendar id of the reminder entry is kept in a preference named after the event;
		// here the entry got id 41 and its reminder row id 42, as the lookups below show.
		until(() -> Utilities.getPreferenceLong("Reminder_Event_1", -1) == 41);
		ContentValues entry = Device.Calendar.rows.get(41L), reminder = Device.Calendar.rows.get(42L);
		// The entry goes into calendar 7 with the game title as its title and the event start in
		// epoch milliseconds, and the reminder is set 15 minutes ahead of it.
		assertEquals("7 Halo: Reach 1900000000000", entry.get("calendar_id") + " " + entry.get("title") + " " + entry.get("dtstart"));
		assertEquals("41 15", reminder.get("event_id") + " " + reminder.get("minutes"));
		assertEquals(View.VISIBLE, list.getAdapter().getView(position("Halo night"), null, list).findViewById(R.id.imgReminder).getVisibility());

		tap("Halo night");
		pick("Leave");
		until(() -> participants("Halo night").equals("Participants: 1") && !Device.Calendar.rows.containsKey(41L));
		// Leaving removes the calendar entry and then resets the preference to -1; the default of
		// 0 in this wait keeps it from passing before that reset.
		until(() -> Utilities.getPreferenceLong("Reminder_Event_1", 0) == -1);

		// Gears co-op belongs to the signed-in gamer, so its menu offers Delete, and the list
		// drops to one row.
		tap("Gears co-op");
		pick("Delete");
		until(() -> list.getAdapter().getCount() == 1);

		shadowOf((ConnectivityManager) screen.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		screen.findViewById(R.id.btnRefresh).performClick();
		// This is checked right after the click: the old row stays until the refresh result
		// reaches the main thread, and only then is the list emptied.
		assertEquals(1, list.getAdapter().getCount());
		until(() -> list.getAdapter().getCount() == 0);
	}

	@Test
	public void withNoCalendarToReadTheScreenOpensAndAJoinWithoutNetworkEmptiesTheList() throws Exception {
		signIn();
		// The provider is registered as null before the screen is built, so the screen has no
		// calendar to read while it loads its list.
		ShadowContentResolver.registerProviderInternal("com.android.calendar", null);
		showEvents();
		// The network goes away after the list has loaded, so the join fails; the screen then
		// empties the list and shows its refresh button.
		shadowOf((ConnectivityManager) screen.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		tap("Halo night");
		pick("Join");
		until(() -> list.getAdapter().getCount() == 0 && screen.findViewById(R.id.btnRefresh).getVisibility() == View.VISIBLE);
	}

	@Test
	public void createsAnEventAtTheChosenTimeAndInvitesAFriend() throws Exception {
		openEvents();
		// These are the form's fields, each preset to a stale value so that the wait below can see
		// the events screen clear them before it opens the form.
		String[] form = { "userEventDescription", "userEventGame", "userEventGameTitle", "userEventMessage", "userEventInvitations" };
		for (String key : form)
			Utilities.setPreferenceString(key, "stale", false);
		// A nonzero minuteEvent shows the reset to 0 in the same way.
		Utilities.setPreferenceInt("minuteEvent", 59, false);
		screen.findViewById(R.id.btnAdd).performClick();
		// The add button starts the form for a result; the request intent is kept so that the
		// form's answer can be handed back later.
		Intent request = shadowOf(screen).getNextStartedActivityForResult().intent;
		until(() -> Arrays.stream(form).allMatch(k -> Utilities.getPreferenceString(k, null) == null) && Utilities.getPreferenceInt("minuteEvent", 0) == 0);

		AddEventsActivity add = Robolectric.buildActivity(AddEventsActivity.class, request).setup().get();
		ListPreference game = (ListPreference) add.findPreference("userEventGame");
		// The game choices come from a background load, and two entries must be present before one
		// can be chosen.
		until(() -> game.getEntryValues() != null && game.getEntryValues().length == 2);
		game.setValue("1297287142");
		((EditTextPreference) add.findPreference("userEventDescription")).setText("Reach night");
		((EditTextPreference) add.findPreference("userEventMessage")).setText("Bring snacks");
		((ListPreference) add.findPreference("userEventInvitations")).setValue("Friend One");
		// Clicking the time preference opens a TimePickerDialog; confirming 21:45 stores
		// hoursEvent and minuteEvent, and the chosen game's title ends up in userEventGameTitle.
		add.findPreference("userEventTime").performClick(add.getPreferenceScreen());
		TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateTime(21, 45);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		until(() -> Utilities.getPreferenceInt("hoursEvent", 0) == 21 && Utilities.getPreferenceInt("minuteEvent", 0) == 45
				&& "Halo: Reach".equals(Utilities.getPreferenceString("userEventGameTitle", null)));
		add.findViewById(R.id.btnOK).performClick();
		// A complete form finishes the activity with a result.
		assertTrue(add.isFinishing());

		// The form's result code and intent are handed to the events screen by hand, using the
		// request started earlier.
		shadowOf(screen).receiveResult(request, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
		until(() -> position("Reach night") >= 0);
		assertEquals("21:45", text(position("Reach night"), R.id.txtTime));
		assertEquals("Halo: Reach", text(position("Reach night"), R.id.txtTitleGame));
		// The invitation reaches Friend One on XboxLive from the signed-in gamer; it holds the
		// message, then the game title, then further lines.
		until(() -> XboxLive.gamer("Friend One").messages.stream().anyMatch(m -> m.from.equals("Stand In") && m.text.startsWith("Bring snacks\nHalo: Reach\n")));
		until(() -> screen.getString(R.string.res_MessagesSent).equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void anEventSetEastOfGreenwichIsListedAtItsTime() throws Exception {
		// The default zone is shared by the whole JVM, so it is saved here and restored in finally
		// so that it does not carry over into later tests.
		TimeZone zone = TimeZone.getDefault();
		try {
			// Etc/GMT-2 is two hours east of Greenwich, because the sign of Etc zone names is
			// inverted; this matches zone=2 in the event.
			TimeZone.setDefault(TimeZone.getTimeZone("Etc/GMT-2"));
			openEvents();
			// The event goes to the server directly with zone=2; shown in a zone with the same
			// offset, it must still read 21:45.
			DataManager.addEvent("Stand In", "gid=1297287142&gt=Halo: Reach&d=Late night&s=2&day=1&month=6&year=2030&hours=21&minutes=45&zone=2");
			screen.findViewById(R.id.btnRefresh).performClick();
			until(() -> position("Late night") >= 0);
			assertEquals("21:45", text(position("Late night"), R.id.txtTime));
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void theFormKeepsAnEventWithoutDescriptionGameOrSlots() {
		AddEventsActivity add = Robolectric.buildActivity(AddEventsActivity.class).setup().get();
		View ok = add.findViewById(R.id.btnOK);
		// The form checks its fields in a fixed order (description, then game, then slots), and
		// each click reports by toast the first one that is missing.
		ok.performClick();
		assertEquals(add.getString(R.string.res_errorDescription), ShadowToast.getTextOfLatestToast());
		((EditTextPreference) add.findPreference("userEventDescription")).setText("Reach night");
		ok.performClick();
		assertEquals(add.getString(R.string.res_errorGame), ShadowToast.getTextOfLatestToast());
		((ListPreference) add.findPreference("userEventGame")).setValue("1297287142");
		// Clearing the slots preference is enough to trigger the slots error, so the form reads
		// the slots from that preference.
		Utilities.setPreferenceString("userEventSlots", null, false);
		ok.performClick();
		assertEquals(add.getString(R.string.res_errorSlots), ShadowToast.getTextOfLatestToast());
		// After all three refusals the form is still open and its result is still cancelled.
		assertFalse(add.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(add).getResultCode());
	}
}
