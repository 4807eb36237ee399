package ar.com.lorvabex.xbox.pro;

import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import android.app.Application;
import android.app.IntentService;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import ar.com.lorvabex.xbox.pro.util.Utilities;

/**
 * Plays the device's part under Robolectric, which runs no started service by itself: external
 * storage is mounted, a calendar is there, the services the app starts are run, and the main
 * looper is let run.
 */
public class Device {

	private static final List<ServiceController<?>> running = new ArrayList<ServiceController<?>>();

	public static void prepare() {
		// Clears what a previous run left, so services and calendar rows do not carry over.
		running.clear();
		Calendar.rows.clear();
		Robolectric.setupContentProvider(Calendar.class, "com.android.calendar");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/** Runs the started services and the main looper until nothing has happened for quietMillis. */
	public static void settle(long quietMillis) throws Exception {
		Application app = (Application) XBOXApplication.INSTANCE.getApplicationContext();
		// Reset only when a service is started, so settle returns only after quietMillis with no
		// new start; idle passes sleep 20 ms each.
		long quietSince = System.currentTimeMillis();
		while (System.currentTimeMillis() - quietSince < quietMillis) {
			// Pending preference writes land before the looper runs the events that read them.
			writesLand();
			ShadowLooper.idleMainLooper();
			for (Iterator<ServiceController<?>> it = running.iterator(); it.hasNext();) {
				ServiceController<?> service = it.next();
				if (shadowOf(service.get()).isStoppedBySelf()) {
					// Services that stopped themselves are destroyed and dropped through the
					// iterator, which keeps removal during the loop allowed.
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

	/**
	 * The app writes preferences on threads of their own and reads them back at the next event; a
	 * device lets such a write land before that event comes, so these threads are let end first.
	 */
	public static void writesLand() throws InterruptedException {
		// Waits at most 50 × 20 ms = 1 s, then goes on even if a write is still pending.
		for (int i = 0; i < 50 && writing(); i++)
			Thread.sleep(20);
	}

	/**
	 * A thread of the app runs Utilities' code and has not yet handed its write to the disk queue
	 * (from there on, readers see the value), or it has been started and runs none of its own yet.
	 */
	private static boolean writing() {
		for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
			// started holds only while every frame is in Thread; a "Thread-" thread with an empty
			// stack also counts.
			boolean started = thread.getKey().getName().startsWith("Thread-"), ours = false, queued = false;
			for (StackTraceElement frame : thread.getValue()) {
				ours |= frame.getClassName().startsWith(Utilities.class.getName() + "$");
				// A frame in the disk-write queue or in a CountDownLatch wait means the write has
				// been handed over.
				queued |= frame.getMethodName().contains("enqueueDiskWrite") || frame.getClassName().equals(CountDownLatch.class.getName());
				started &= frame.getClassName().equals(Thread.class.getName());
			}
			if (started || ours && !queued)
				return true;
		}
		return false;
	}

	/** An IntentService stops once it has handled its intent; another service when it stops itself. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static void run(Intent intent) throws Exception {
		// The intent must name its component explicitly; it is resolved by class name.
		Class service = Class.forName(intent.getComponent().getClassName());
		if (IntentService.class.isAssignableFrom(service))
			Robolectric.buildIntentService(service, intent).create().handleIntent().destroy();
		else
			running.add(Robolectric.buildService(service, intent).create().startCommand(0, 1));
	}

	/** The device's calendar: one calendar (id 7); keeps the entries and reminders the app inserts. */
	public static class Calendar extends ContentProvider {
		public static final Map<Long, ContentValues> rows = new HashMap<Long, ContentValues>();

		public boolean onCreate() { return true; }
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			MatrixCursor c = new MatrixCursor(new String[] { "_id", "name" });
			c.addRow(new Object[] { 7, "Personal" });
			return c;
		}
		public Uri insert(Uri uri, ContentValues values) {
			// Without deletes, the keys run 41, 42, … and each returned id matches its key: the
			// first insert is stored under 41 and returns id 41.
			rows.put(41L + rows.size(), values);
			return ContentUris.withAppendedId(uri, 40 + rows.size());
		}
		/**
		 * Removes by the id at the end of the uri; returns 1 if a row was there, otherwise 0.
		 */
		public int delete(Uri uri, String selection, String[] selectionArgs) { return rows.remove(ContentUris.parseId(uri)) != null ? 1 : 0; }
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
		public String getType(Uri uri) { return null; }
	}
}
