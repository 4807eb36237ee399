package ar.com.lorvabex.xbox.pro;

import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.os.Environment;

/**
 * Plays the device's part under Robolectric, which runs no started service by itself: external
 * storage is mounted, the services the app starts are run, and the main looper is let run.
 */
public class Device {

	private static final List<ServiceController<?>> running = new ArrayList<ServiceController<?>>();

	public static void prepare() {
		running.clear();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/** Runs the started services and the main looper until nothing has happened for quietMillis. */
	public static void settle(long quietMillis) throws Exception {
		Application app = (Application) XBOXApplication.INSTANCE.getApplicationContext();
		long quietSince = System.currentTimeMillis();
		while (System.currentTimeMillis() - quietSince < quietMillis) {
			ShadowLooper.idleMainLooper();
			for (Iterator<ServiceController<?>> it = running.iterator(); it.hasNext();) {
				ServiceController<?> service = it.next();
				if (shadowOf(service.get()).isStoppedBySelf()) {
					service.destroy();
					it.remove();
				}
			}
			Intent intent = shadowOf(app).getNextStartedService();
			if (intent == null) {
				Thread.sleep(20);
				continue;
			}
			quietSince = System.currentTimeMillis();
			run(intent);
		}
	}

	/** An IntentService stops once it has handled its intent; another service when it stops itself. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static void run(Intent intent) throws Exception {
		Class service = Class.forName(intent.getComponent().getClassName());
		if (IntentService.class.isAssignableFrom(service))
			Robolectric.buildIntentService(service, intent).create().handleIntent().destroy();
		else
			running.add(Robolectric.buildService(service, intent).create().startCommand(0, 1));
	}
}
