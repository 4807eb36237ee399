/*
 * Runs at start-up to record app, device and storage details and to look for crash traces left in
 * the app's files directory. Each trace is uploaded in a background thread.
 * DefaultExceptionHandler is then put in place as the default uncaught-exception handler, and is
 * given whatever handler was there before. The return value reports only whether trace files
 * existed, not whether they were sent.
 */
package ar.com.lorvabex.xbox.pro.errors;

import ar.com.lorvabex.xbox.pro.network.HTTPGet;
import ar.com.lorvabex.xbox.pro.util.LogInternal;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

/**
 * Fills G, sends the stack traces that DefaultExceptionHandler saved after an earlier crash to
 * G.URL, and installs DefaultExceptionHandler once.
 */
public class ExceptionHandler {

	public static boolean register(Context ctx) {
		try {
			PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
			G.APP_VERSION = pi.versionName;
			G.APP_PACKAGE = pi.packageName;
		} catch (Exception e) {
			// A failed package lookup is only logged; the version fields keep their earlier values
			// and the rest still runs.
			LogInternal.error(e.getMessage());
		}
		G.FILES_PATH = ctx.getFilesDir().getAbsolutePath();
		G.PHONE_MODEL = Build.MODEL;
		G.ANDROID_VERSION = Build.VERSION.RELEASE;

		// listFiles returns null when the directory can't be read, so found covers that case and
		// the empty one alike.
		final File[] traces = new File(G.FILES_PATH).listFiles((dir, name) -> name.endsWith(".stacktrace"));
		boolean found = traces != null && traces.length > 0;

		if (found)
			new Thread() {
				@Override
				public void run() {
					for (File trace : traces)
						submit(trace);
				}
			}.start();

		// register runs on every onCreate and widget update: install the handler only once.
		Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
		if (!(current instanceof DefaultExceptionHandler))
			Thread.setDefaultUncaughtExceptionHandler(new DefaultExceptionHandler(current));
		return found;
	}

	// The file holds the Android version, the phone model, then the trace (DefaultExceptionHandler).
	private static void submit(File trace) {
		try {
			BufferedReader reader = new BufferedReader(new FileReader(trace));
			String androidVersion = reader.readLine();
			String phoneModel = reader.readLine();
			StringBuilder stack = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null)
				stack.append(line).append('\n');
			reader.close();

			String name = trace.getName();
			List<NameValuePair> values = new ArrayList<NameValuePair>();
			values.add(new BasicNameValuePair("package_name", G.APP_PACKAGE));
			// The version is the file name before its last '-', e.g. 2.1 from 2.1-1234.stacktrace.
			// A name without '-' makes substring throw, and the file stays for the next run.
			values.add(new BasicNameValuePair("package_version", name.substring(0, name.lastIndexOf('-'))));
			values.add(new BasicNameValuePair("phone_model", phoneModel));
			values.add(new BasicNameValuePair("android_version", androidVersion));
			values.add(new BasicNameValuePair("stacktrace", stack.toString()));
			HTTPGet.PostData(G.URL, values, "");
			// The file is deleted only after PostData returns. Any exception before that keeps the
			// file, so the next register sends it again.
			trace.delete();
		} catch (Exception e) {
			LogInternal.error(e.getMessage());
		}
	}
}
