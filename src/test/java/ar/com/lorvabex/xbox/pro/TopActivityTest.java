/*
 * Sends synthetic swipes to the main layout of MainActivity and WallActivity, then checks what
 * each direction does under the gesture preferences. fling builds one touch sequence.
 * startedScreen reads the next started activity by class name, or by data string when the intent
 * has no component.
 */
package ar.com.lorvabex.xbox.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import ar.com.lorvabex.xbox.pro.logic.services.LoginService;
import ar.com.lorvabex.xbox.pro.ui.FriendsActivity;
import ar.com.lorvabex.xbox.pro.ui.GamesActivity;
import ar.com.lorvabex.xbox.pro.ui.MessagesActivity;
import ar.com.lorvabex.xbox.pro.ui.WallActivity;
import ar.com.lorvabex.xbox.pro.util.Utilities;

@RunWith(RobolectricTestRunner.class)
public class TopActivityTest {

	/** A finger swiping dx, dy pixels across the view in 40 ms. */
	private static void fling(Activity screen, float dx, float dy) {
		// Every swipe starts at (500, 500) on LLMain and takes four 10 ms steps, the last an
		// ACTION_UP. For example, dx -400 moves x to 400, 300, 200 and then 100.
		View view = screen.findViewById(R.id.LLMain);
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 500, 500, 0));
		for (int i = 1; i <= 4; i++)
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, i < 4 ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP,
					500 + dx * i / 4, 500 + dy * i / 4, 0));
	}

	private static String startedScreen(Activity screen) {
		Intent started = shadowOf(screen).getNextStartedActivity();
		return started == null ? null : started.getComponent() == null ? started.getDataString() : started.getComponent().getClassName();
	}

	@Test
	public void homeFlingsRunTheActionChosenForEachDirectionUnlessGesturesAreOff() {
		MainActivity main = MainActivityTest.withAGamerLoaded();
		ShadowApplication device = shadowOf(RuntimeEnvironment.getApplication());
		// Drains the services queued during start-up, so the later check sees only the one the
		// downward fling starts.
		while (device.getNextStartedService() != null)
			;

		fling(main, -400, 0);
		assertEquals(FriendsActivity.class.getName(), startedScreen(main));
		fling(main, 400, 0);
		assertEquals(GamesActivity.class.getName(), startedScreen(main));
		fling(main, 0, -400);
		assertEquals(MessagesActivity.class.getName(), startedScreen(main));
		fling(main, 0, 400);
		// The downward fling starts LoginService rather than an activity.
		assertEquals(LoginService.class.getName(), device.getNextStartedService().getComponent().getClassName());

		// With leftGesture "7", the left fling starts a view intent with no component, so
		// startedScreen returns its data string.
		Utilities.setPreferenceString("leftGesture", "7", false);
		fling(main, -400, 0);
		assertEquals("http://blog.example/xbox-live-statistics-for-android-updated/", startedScreen(main));
		// A 100-pixel swipe over the same 40 ms starts nothing.
		fling(main, -100, 0);
		assertNull(startedScreen(main));

		Utilities.setPreferenceBoolean("enableGestures", false, false);
		fling(main, -400, 0);
		assertNull(startedScreen(main));
	}

	@Test
	public void aSubScreenClosesOnlyOnALeftFlingSetToTwo() {
		Device.prepare();
		Utilities.setPreferenceString("GamerTag", "Stand In", false);
		WallActivity wall = Robolectric.buildActivity(WallActivity.class).setup().get();
		// A right fling and a left fling under the default setting leave the screen open. Only
		// once leftGesture is "2" does the left fling finish it.
		fling(wall, 400, 0);
		fling(wall, -400, 0);
		assertFalse(wall.isFinishing());
		Utilities.setPreferenceString("leftGesture", "2", false);
		fling(wall, -400, 0);
		assertTrue(wall.isFinishing());
	}
}
