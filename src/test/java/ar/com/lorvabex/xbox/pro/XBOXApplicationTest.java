/*
 * Checks the alarms and the pinned notification that XBOXApplication sets up, and supplies helpers
 * for other tests. alarms() turns Robolectric's scheduled alarms into service names and minutes,
 * reboot() clears them, and awaitPreference polls a stored boolean. Tests call onCreate again by
 * hand to replay process start after changing preferences.
 */
package ar.com.lorvabex.xbox.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.SystemClock;
import ar.com.lorvabex.xbox.pro.ui.WallActivity;
import ar.com.lorvabex.xbox.pro.util.Utilities;

@RunWith(RobolectricTestRunner.class)
public class XBOXApplicationTest {

	/**
	 * Minutes until each service's alarm fires when the app starts with default settings.
	 */
	public static final Map<String, Long> DEFAULT_ALARMS = Map.of("LoginService", 61L, "BackgroundUpdateService", 5L);

	private static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	/** The alarms pending on the device: service simple name → minutes (rounded up) until it fires. */
	public static Map<String, Long> alarms() {
		Map<String, Long> due = new TreeMap<String, Long>();
		for (ScheduledAlarm alarm : shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms())
			due.put(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().replaceAll(".*\\.", ""),
					(long) Math.ceil((alarm.triggerAtTime - SystemClock.elapsedRealtime()) / 60000.0));
		return due;
	}

	/** The device forgets its alarms and notifications, as on a reboot. */
	public static void reboot() {
		AlarmManager alarmManager = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
		for (ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms())
			alarmManager.cancel(alarm.operation);
		((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
	}

	public static Notification pinnedWall() {
		// Null when no notification with this id is posted.
		return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(123);
	}

	public static void awaitPreference(String key, boolean value) throws InterruptedException {
		// The default is the opposite of the wanted value, so a missing key counts as not yet
		// written. It polls up to 500 × 20 ms.
		for (int i = 0; i < 500 && Utilities.getPreferenceBoolean(key, !value) != value; i++)
			Thread.sleep(20);
		// Fails with the key in the message when the value never arrived.
		assertEquals(key, value, Utilities.getPreferenceBoolean(key, !value));
	}

	@Test
	public void processStartArmsTheReLoginAndUpdateAlarmsByDefault() {
		assertEquals(DEFAULT_ALARMS, alarms());
		assertNull(pinnedWall());
	}

	@Test
	public void processStartFollowsTheStoredSchedulingChoices() {
		Utilities.setPreferenceBoolean("keepMeLogged", false, false);
		Utilities.setPreferenceBoolean("runUpdateService", false, false);
		// These values are seconds: 300 becomes 5 minutes and 900 becomes 15, as the assertion
		// below expects.
		Utilities.setPreferenceString("refreshTimeFriends", "300", false);
		Utilities.setPreferenceString("refreshTimeMessages", "900", false);
		((XBOXApplication) app()).onCreate();
		assertEquals(Map.of("FriendsService", 5L, "MessagesService", 15L), alarms());
	}

	@Test
	public void pinnedWallIsOngoingOpensTheWallAndIsRepostedAtProcessStart() throws Exception {
		Device.writesLand();
		XBOXApplication.pinWall(app(), true);
		Notification pinned = pinnedWall();
		assertNotNull(pinned);
		int sticky = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
		// Masks out other flags so only these two bits are compared, and both must be set.
		assertEquals(sticky, pinned.flags & sticky);
		assertEquals(app().getString(R.string.res_notificationWall), pinned.tickerText);
		assertTrue(shadowOf(pinned.contentIntent).isActivityIntent());
		assertEquals(WallActivity.class.getName(), shadowOf(pinned.contentIntent).getSavedIntent().getComponent().getClassName());
		awaitPreference("pinnedWall", true);

		// The reboot drops the notification. onCreate must post it again because pinnedWall stayed
		// true.
		reboot();
		((XBOXApplication) app()).onCreate();
		assertNotNull(pinnedWall());

		XBOXApplication.pinWall(app(), false);
		assertNull(pinnedWall());
	}
}
