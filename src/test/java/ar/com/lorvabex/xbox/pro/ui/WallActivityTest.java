/*
 * Checks the wall screen with no server behind it. The cached wall file is shown at once and
 * WallService is started. Broadcast results then replace the list. The pin menu posts a
 * notification, and the clear menu empties the list and resets the stored minimum wall id off the
 * main thread.
 */
package ar.com.lorvabex.xbox.pro.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import ar.com.lorvabex.xbox.pro.Constants;
import ar.com.lorvabex.xbox.pro.Device;
import ar.com.lorvabex.xbox.pro.R;
import ar.com.lorvabex.xbox.pro.logic.DataManager;
import ar.com.lorvabex.xbox.pro.logic.services.WallService;
import ar.com.lorvabex.xbox.pro.model.WallItem;
import ar.com.lorvabex.xbox.pro.util.Utilities;

@RunWith(RobolectricTestRunner.class)
public class WallActivityTest {

	/**
	 * Makes one wall item per message, each posted by Friend One with the same date string.
	 */
	private static ArrayList<WallItem> wall(String... messages) {
		ArrayList<WallItem> items = new ArrayList<WallItem>();
		for (String message : messages) {
			WallItem item = new WallItem();
			item.setGamerTag("Friend One");
			item.setMessage(message);
			item.setDatePosted("/Date(1300000000000)/");
			items.add(item);
		}
		return items;
	}

	@Test
	public void showsTheCachedWallThenTheServiceResultPinsAndClears() throws Exception {
		Device.prepare();
		Application app = RuntimeEnvironment.getApplication();
		Utilities.setPreferenceString("GamerTag", "Stand In");
		// The cache is saved before the screen is built, so the first count of 1 comes from the
		// file and not from the service.
		Utilities.save(wall("cached"), "wall_items.json");
		WallActivity screen = Robolectric.buildActivity(WallActivity.class).setup().get();
		ListView list = screen.findViewById(R.id.listViewItems);
		assertEquals(1, list.getAdapter().getCount());
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(WallService.class.getName(), started.getComponent().getClassName());

		// The list broadcast is followed by a null one, each reaching the receiver only after the
		// main looper idles; the count of 2 shows the null one leaves the list as it was.
		DataManager.sendBroadCast(Constants.ACTION_GET_WALL_ITEMS, wall("new", "cached"), Constants.SCHEME);
		ShadowLooper.idleMainLooper();
		DataManager.sendBroadCast(Constants.ACTION_GET_WALL_ITEMS, null, Constants.SCHEME);
		ShadowLooper.idleMainLooper();
		assertEquals(2, list.getAdapter().getCount());

		shadowOf(screen).clickMenuItem(R.id.mnu_Pin);
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The pin menu must post a notification under id 123.
		assertNotNull(shadowOf(notifications).getNotification(123));

		// minWallId_ is set to 7 first so the reset to -1 can be seen; the reset comes off the
		// main thread, so the test polls for up to 10 s (500 × 20 ms).
		Utilities.setPreferenceInt("minWallId_", 7, false);
		shadowOf(screen).clickMenuItem(R.id.mnu_ClearWall);
		assertEquals(0, list.getAdapter().getCount());
		for (int i = 0; i < 500 && Utilities.getPreferenceInt("minWallId_", 0) != -1; i++)
			Thread.sleep(20);
		assertEquals(-1, Utilities.getPreferenceInt("minWallId_", 0));
	}
}
