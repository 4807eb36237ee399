/*
 * Saves a crash through DefaultExceptionHandler and adds a second, hand-written stack trace file.
 * Calling ExceptionHandler.register again must then send the saved crash to Maker and remove it,
 * while the refused file stays on disk.
 */
package ar.com.lorvabex.xbox.pro.errors;

import static ar.com.lorvabex.xbox.pro.ui.Steps.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.Context;
import standin.maker.Maker;

/** A crash saved by DefaultExceptionHandler is sent to the maker's error reports at the next start, then deleted. */
@RunWith(RobolectricTestRunner.class)
public class ExceptionHandlerTest {

	@Test
	public void aSavedCrashIsSentAtTheNextStartAndDeletedOnlyOnceAccepted() throws Exception {
		Maker.start(null);
		Context app = RuntimeEnvironment.getApplication();
		// The test expects false here, before any trace is saved, and true below once one exists.
		assertFalse(ExceptionHandler.register(app));
		// The delegate handler does nothing, so the test thread carries on after the trace is
		// written.
		new DefaultExceptionHandler((thread, e) -> {}).uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
		File crash = app.getFilesDir().listFiles((dir, name) -> name.endsWith(".stacktrace"))[0];
		File refused = new File(app.getFilesDir(), "1.0-7.stacktrace");
		try (FileWriter w = new FileWriter(refused)) {
			w.write("15\nPhone\n");
		}

		assertTrue(ExceptionHandler.register(app));
		// The saved crash must be both deleted and received as the only report.
		until(() -> !crash.exists() && Maker.crashReports().size() == 1);
		Map<String, String> report = Maker.crashReports().get(0);
		assertTrue(report.get("stacktrace").startsWith("java.lang.IllegalStateException: boom\n"));
		assertEquals(app.getPackageName(), report.get("package_name"));
		assertEquals(app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName, report.get("package_version"));
		// This file was not accepted, so it must still exist.
		assertTrue(refused.exists());
	}
}
