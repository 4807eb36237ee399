/*
 * Drives FriendsService one poll at a time, signed in as the account whose friend Stand In is
 * online in XboxLive. A ticked friend who is online is notified once, the tap opens FriendActivity
 * for that tag, and the poll arms its next alarm from refreshTimeFriends. A later poll after Stand
 * In went offline and came back announces again. Quiet hours, notifications turned off, or the
 * friend not ticked give no notification. Preferences, cached files and the XboxLive gamer objects
 * carry state from one poll to the next within a test.
 */
package ar.com.lorvabex.xbox.pro.logic.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Date;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import ar.com.lorvabex.xbox.pro.Accounts;
import ar.com.lorvabex.xbox.pro.Device;
import ar.com.lorvabex.xbox.pro.model.ListFriends;
import ar.com.lorvabex.xbox.pro.ui.FriendActivity;
import ar.com.lorvabex.xbox.pro.util.Utilities;
import standin.xbox.XboxLive;

/** The friends poll alarm and the "is online" notifications, for "Friend One", whose friend "Stand In" is online. */
@RunWith(RobolectricTestRunner.class)
public class FriendsOnlineNotificationsTest {

	private Application app;
	private NotificationManager manager;
	/**
	 * Shadow over manager used to count and read posted notifications; cancelAll on manager
	 * empties what it reports.
	 */
	private ShadowNotificationManager notifications;

	@Before
	public void friendOneWantsToKnowWhenStandInIsOnline() throws Exception {
		Accounts.standIn("friend@example.com", "hunter2");
		app = RuntimeEnvironment.getApplication();
		manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		notifications = shadowOf(manager);
		Utilities.setPreferenceBoolean("enableNotificationsFriends", true, false);
		// wichFriends holds the ticked gamer tags; the last test shows that an unticked online
		// friend is not notified.
		Utilities.setPreferenceString("wichFriends", "Stand In", false);
	}

	/** One poll, as the alarm starts it; the system destroys the service once it has stopped itself. */
	private void poll(Intent intent) throws Exception {
		IntentServiceController<FriendsService> service = Robolectric.buildIntentService(FriendsService.class, intent).create();
		service.handleIntent();
		// Polls up to 400 times at 50 ms, 20 seconds in all, for the worker to stop the service.
		for (int i = 0; i < 400 && !shadowOf(service.get()).isStoppedBySelf(); i++)
			Thread.sleep(50);
		// Fails here rather than going on if the service never stopped itself.
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
		service.destroy();
		Device.writesLand();
	}

	@Test
	public void aTickedFriendComingOnlineIsNotifiedOnceAndThePollReArmsItsAlarm() throws Exception {
		// 300 seconds, which the re-armed alarm turns into a trigger 300_000 ms from now.
		Utilities.setPreferenceString("refreshTimeFriends", "300", false);
		poll(new Intent(app, FriendsService.class));
		assertEquals(1, notifications.size());
		Notification n = notifications.getAllNotifications().get(0);
		assertEquals("Stand In is online", n.tickerText.toString());
		Intent tap = shadowOf(n.contentIntent).getSavedIntent();
		// The tap intent targets FriendActivity and carries the friend's tag in the FriendGamerTag
		// extra.
		assertEquals(FriendActivity.class.getName(), tap.getComponent().getClassName());
		assertEquals("Stand In", tap.getStringExtra("ar.com.lorvabex.xbox.FriendGamerTag"));

		ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
		assertEquals(300_000, alarm.triggerAtTime - SystemClock.elapsedRealtime());
		// Clearing notifications and then running the alarm's own saved intent shows that a friend
		// still online is not notified a second time.
		manager.cancelAll();
		poll(shadowOf(alarm.operation).getSavedIntent());
		assertEquals(0, notifications.size());
	}

	/** The next poll comes after the friends list cached by this one has gone stale. */
	private static void later() {
		ListFriends cached = Utilities.load("Friend One_friends.json");
		// Date(0) is the epoch, so the cached list is older than any refresh window.
		cached.setUpdateDate(new Date(0));
		Utilities.save(cached, "Friend One_friends.json");
	}

	@Test
	public void aFriendBackOnlineAfterAPollWithNobodyOnlineIsAnnouncedAgain() throws Exception {
		poll(new Intent(app, FriendsService.class));
		// The first poll announced Stand In; clearing lets the counts below start from zero.
		manager.cancelAll();
		XboxLive.Gamer standIn = XboxLive.gamer("Stand In");
		// Taking Stand In offline with no presence makes the next poll find nobody online.
		standIn.online = false;
		standIn.presence = null;
		later();
		poll(new Intent(app, FriendsService.class));
		assertEquals(0, notifications.size());

		// Back online after that empty poll counts as new, so exactly one notification follows.
		standIn.online = true;
		later();
		poll(new Intent(app, FriendsService.class));
		assertEquals(1, notifications.size());
		assertEquals("Stand In is online", notifications.getAllNotifications().get(0).tickerText.toString());
	}

	@Test
	public void quietHoursNotificationsOffOrAFriendNotTickedGiveNone() throws Exception {
		TimeZone zone = TimeZone.getDefault();
		// Picks a zone where local time is noon: at 09 UTC hoursToNoon is 3 and Etc/GMT-3 is three
		// hours ahead of UTC, putting local time at 12, inside the 11 to 13 quiet window; at 15
		// UTC it is -3 and Etc/GMT+3.
		int hoursToNoon = 12 - ZonedDateTime.now(ZoneOffset.UTC).getHour();
		try {
			TimeZone.setDefault(TimeZone.getTimeZone("Etc/GMT" + (hoursToNoon > 0 ? "-" : "+") + Math.abs(hoursToNoon)));
			Utilities.setPreferenceInt("startOffPeakHoursFriends", 11, false);
			Utilities.setPreferenceInt("endOffPeakHoursFriends", 13, false);
			poll(new Intent(app, FriendsService.class));
			assertEquals(0, notifications.size());
		} finally {
			// Restored in finally so no later code runs in the shifted zone.
			TimeZone.setDefault(zone);
		}
		Utilities.setPreferenceInt("startOffPeakHoursFriends", 0, false);
		Utilities.setPreferenceInt("endOffPeakHoursFriends", 0, false);
		Utilities.setPreferenceBoolean("enableNotificationsFriends", false, false);
		poll(new Intent(app, FriendsService.class));
		assertEquals(0, notifications.size());

		Utilities.setPreferenceBoolean("enableNotificationsFriends", true, false);
		Utilities.setPreferenceString("wichFriends", "Third Wheel", false);
		// friendsOnline is cleared so Stand In is not already counted online from the earlier
		// polls, leaving the untick as the only reason for silence.
		Utilities.setPreferenceString("friendsOnline", null, false);
		poll(new Intent(app, FriendsService.class));
		assertEquals(0, notifications.size());
	}
}
