package ar.com.lorvabex.xbox.pro.logic.services;

import static ar.com.lorvabex.xbox.pro.ui.MessagesActivityTest.signIn;
import static ar.com.lorvabex.xbox.pro.ui.Steps.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.SystemClock;
import ar.com.lorvabex.xbox.pro.ui.MessagesActivity;
import ar.com.lorvabex.xbox.pro.util.Utilities;
import standin.xbox.XboxLive;

/** The messages poll: its alarm and its "new message" notifications. */
@RunWith(RobolectricTestRunner.class)
public class MessagesServiceTest {

	private final Application app = RuntimeEnvironment.getApplication();

	/** Runs the service as its alarm does, until its worker stops it. */
	private IntentServiceController<MessagesService> poll() throws Exception {
		IntentServiceController<MessagesService> service = Robolectric.buildIntentService(MessagesService.class, new Intent(app, MessagesService.class));
		service.create().handleIntent();
		// Returns once the worker has stopped the service, leaving the controller for the caller
		// to destroy or not.
		until(() -> shadowOf(service.get()).isStoppedBySelf());
		return service;
	}

	private List<Notification> notifications() {
		return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
	}

	/**
	 * Finds the armed alarm whose saved intent targets MessagesService, skipping other services'
	 * alarms, or null when none is armed.
	 */
	private ShadowAlarmManager.ScheduledAlarm alarm() {
		return shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().stream()
				.filter(a -> shadowOf(a.operation).getSavedIntent().getComponent().getClassName().equals(MessagesService.class.getName())).findFirst().orElse(null);
	}

	@Test
	public void aNewMessageIsNotifiedItsTapReadsItAndTheNextPollIsArmed() throws Exception {
		signIn("standin@example.com", "secret");
		Utilities.setPreferenceString("refreshTimeMessages", "300", false);
		Utilities.setPreferenceBoolean("enableNotificationsMessages", true, false);
		poll().destroy();
		ShadowAlarmManager.ScheduledAlarm alarm = alarm();
		// 300 seconds gives a trigger 300000 ms past now, with one second of tolerance for the
		// time the poll took.
		assertEquals(SystemClock.elapsedRealtime() + 300000, alarm.triggerAtTime, 1000);

		assertEquals(2, notifications().size());
		Notification first = notifications().get(0);
		assertEquals("New message from Friend One", first.tickerText.toString());
		Intent tap = shadowOf(first.contentIntent).getSavedIntent();
		// The tap carries the message id, 101, in the MessageId extra.
		assertEquals(101, tap.getIntExtra("ar.com.lorvabex.xbox.MessageId", -1));
		// Opening MessagesActivity with that same intent shows the message body in a dialog.
		Robolectric.buildActivity(MessagesActivity.class, tap).setup();
		until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("Want to play tonight?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		// A refresh time of 0 makes the poll leave no alarm behind.
		Utilities.setPreferenceString("refreshTimeMessages", "0", false);
		poll().destroy();
		assertNull(alarm());
	}

	@Test
	public void quietHoursAndNotificationsOffNotifyNothingAndNoMessageIsNotifiedTwice() throws Exception {
		signIn("standin@example.com", "secret");
		Utilities.setPreferenceBoolean("enableNotificationsMessages", true, false);
		Calendar now = Calendar.getInstance();
		// A window from one hour ago to one hour ahead: at 14:00 start is 13 and end 15, and the
		// +23 and +1 modulo 24 wrap at midnight, so at 00:00 they are 23 and 1.
		Utilities.setPreferenceInt("startOffPeakHoursMessages", (now.get(Calendar.HOUR_OF_DAY) + 23) % 24, false);
		Utilities.setPreferenceInt("endOffPeakHoursMessages", (now.get(Calendar.HOUR_OF_DAY) + 1) % 24, false);
		poll();
		assertTrue(notifications().isEmpty());

		// End is moved to equal start, and this poll also has notifications turned off.
		Utilities.setPreferenceInt("endOffPeakHoursMessages", (now.get(Calendar.HOUR_OF_DAY) + 23) % 24, false);
		Utilities.setPreferenceBoolean("enableNotificationsMessages", false, false);
		poll();
		assertTrue(notifications().isEmpty());
		// The id the poll should record: the greater of 101 and the highest id among Stand In's
		// friends in XboxLive.
		String newest = "" + Math.max(101, XboxLive.gamer("Stand In").friends.stream().mapToInt(f -> f.id).max().getAsInt());
		// Even with notifications off, the poll stores that id in LastUnreadMessages; waiting for
		// it means the next poll has nothing newer to show.
		until(() -> newest.equals(Utilities.getPreferenceString("LastUnreadMessages", "0")));

		Utilities.setPreferenceBoolean("enableNotificationsMessages", true, false);
		poll();
		// Notifications are on again, yet no message is newer than LastUnreadMessages, so none
		// appear.
		assertTrue(notifications().isEmpty());
	}
}
