/*
 * Checks the manifest wiring and the effect of the two broadcast receivers. Boot resolves to
 * BootReceiver and the app requests the boot permission; after reboot(), the application's
 * onCreate and the boot broadcast arm the default alarms. A connectivity change resolves to
 * ConnectivityReceiver and arms the alarms and the pinned wall only when a network is active.
 */
package ar.com.lorvabex.xbox.pro.network;

import static ar.com.lorvabex.xbox.pro.XBOXApplicationTest.DEFAULT_ALARMS;
import static ar.com.lorvabex.xbox.pro.XBOXApplicationTest.alarms;
import static ar.com.lorvabex.xbox.pro.XBOXApplicationTest.pinnedWall;
import static ar.com.lorvabex.xbox.pro.XBOXApplicationTest.reboot;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import ar.com.lorvabex.xbox.pro.Device;
import ar.com.lorvabex.xbox.pro.XBOXApplication;
import ar.com.lorvabex.xbox.pro.util.Utilities;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {

	/**
	 * Resolves the one receiver the manifest declares for an action, failing with the action as
	 * the message if there are none or several.
	 */
	private static String receiverOf(Application app, String action) {
		List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(new Intent(action), 0);
		assertEquals(action, 1, receivers.size());
		return receivers.get(0).activityInfo.name;
	}

	@Test
	public void bootStartsTheAppWhoseProcessStartReArmsTheAlarms() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		assertEquals(BootReceiver.class.getName(), receiverOf(app, Intent.ACTION_BOOT_COMPLETED));
		String[] permissions = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
		assertTrue(Arrays.asList(permissions).contains(Manifest.permission.RECEIVE_BOOT_COMPLETED));

		// onCreate is called by hand to run the process-start path after reboot().
		reboot();
		((XBOXApplication) app).onCreate();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// Broadcasts are delivered on the main looper, so it is idled before the alarms are read.
		ShadowLooper.idleMainLooper();
		assertEquals(DEFAULT_ALARMS, alarms());
	}

	@Test
	public void connectivityChangeReArmsAlarmsAndThePinnedWallOnlyWhenOnline() throws InterruptedException {
		Device.writesLand();
		Application app = RuntimeEnvironment.getApplication();
		assertEquals(ConnectivityReceiver.class.getName(), receiverOf(app, ConnectivityManager.CONNECTIVITY_ACTION));
		// A 900-second messages refresh, which alarms() shows as 15 below, so its values are
		// minutes.
		Utilities.setPreferenceString("refreshTimeMessages", "900", false);
		Utilities.setPreferenceBoolean("pinnedWall", true, false);
		reboot();
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);

		// With no active network the broadcast arms nothing and no pinned wall appears.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		ShadowLooper.idleMainLooper();
		assertTrue(alarms().isEmpty());
		assertNull(pinnedWall());

		// A connected Wi-Fi network makes the same broadcast arm the defaults, the messages alarm
		// and the pinned wall.
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		ShadowLooper.idleMainLooper();
		// Copies DEFAULT_ALARMS so adding the messages entry leaves the shared map unchanged.
		Map<String, Long> expected = new HashMap<String, Long>(DEFAULT_ALARMS);
		expected.put("MessagesService", 15L);
		assertEquals(expected, alarms());
		assertNotNull(pinnedWall());
	}
}
