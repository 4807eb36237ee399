package ar.com.lorvabex.xbox.pro;

import static org.robolectric.Shadows.shadowOf;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;

/**
 * Plays the device's part under Robolectric, which runs no started service by itself: external
 * storage is mounted, the services the app starts are run, and the main looper is let run.
 */
public class Device {

	public static void prepare() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/** Runs the started services and the main looper until nothing has happened for quietMillis. */
	public static void settle(long quietMillis) throws Exception {
		Application app = (Application) XBOXApplication.INSTANCE.getApplicationContext();
		long quietSince = System.currentTimeMillis();
		while (System.currentTimeMillis() - quietSince < quietMillis) {
			ShadowLooper.idleMainLooper();
			Intent intent = shadowOf(app).getNextStartedService();
			if (intent == null) {
				Thread.sleep(20);
				continue;
			}
			quietSince = System.currentTimeMillis();
			run(intent);
		}
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static void run(Intent intent) throws Exception {
		Class service = Class.forName(intent.getComponent().getClassName());
		if (IntentService.class.isAssignableFrom(service))
			Robolectric.buildIntentService(service, intent).create().handleIntent();
		else
			((Service) Robolectric.buildService(service, intent).create().get()).onStartCommand(intent, 0, 1);
	}
}
