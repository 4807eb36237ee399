package ar.com.lorvabex.xbox.pro;

import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayDeque;
import java.util.Deque;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import android.app.Activity;
import android.content.Intent;
import android.preference.EditTextPreference;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.PopupWindow;
import android.widget.TextView;
import ar.com.lorvabex.xbox.pro.ui.Preferences;
import standin.maker.Maker;
import standin.xbox.XboxLive;

/**
 * The app's start (see README): starts the stand-in servers with the data files given as -Dxbox
 * and -Dmaker (default stubs/data/xbox.json and maker.json), types the account given as -Dlogin and -Dpassword into Settings,
 * opens MainActivity as the launcher does, lets the device run, and prints what the screen shows.
 * -Dsteps then does what a user does, one step after another, printing the screen after each: a
 * view's id name is a tap on it, "menu:<id>" picks an options-menu item, "tap:<id>:<n>" taps item
 * n of the list or gallery in that view, "pick:<title>" picks that item of the open pop-up, "back"
 * leaves the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	/**
	 * Milliseconds given to Device.settle after each step and after opening a follow-up screen;
	 * override with -Dsettle.
	 */
	private static final long SETTLE = Long.getLong("settle", 3000);
	private Activity screen;
	private ActivityController<? extends Activity> shown;
	/**
	 * Earlier screens, paused and stopped but not destroyed, with the most recent on top; "back"
	 * pops from here.
	 */
	private final Deque<ActivityController<? extends Activity>> behind = new ArrayDeque<ActivityController<? extends Activity>>();

	@Test
	public void start() throws Exception {
		Device.prepare();
		XboxLive.start(System.getProperty("xbox", "stubs/data/xbox.json"));
		Maker.start(System.getProperty("maker", "stubs/data/maker.json"));
		String login = System.getProperty("login");
		if (login != null) {
			Preferences settings = Robolectric.buildActivity(Preferences.class).setup().get();
			((EditTextPreference) settings.findPreference("xboxLogin")).setText(login);
			((EditTextPreference) settings.findPreference("xboxPassword")).setText(System.getProperty("password", ""));
			settings.finish();
		}
		open(Robolectric.buildActivity(MainActivity.class));
		show();
		// With no -Dsteps, the split gives one empty string, which the isEmpty check skips, so
		// only the first screen is printed.
		for (String step : System.getProperty("steps", "").split(",")) {
			if (step.isEmpty())
				continue;
			System.out.println("=== " + step + " ===");
			if (step.equals("back")) {
				// The screen handles back first. With nothing behind it, it stays the current
				// screen and is printed again.
				screen.onBackPressed();
				if (!behind.isEmpty()) {
					// The leaving screen runs pause, stop and destroy before the one behind comes
					// back through restart and resume.
					shown.pause().stop().destroy();
					shown = behind.pop().restart().resume();
					screen = shown.get();
				}
			} else if (step.startsWith("menu:"))
				shadowOf(screen).clickMenuItem(id(step.substring(5)));
			else if (step.startsWith("tap:")) {
				// where[1] is the view's id name and where[2] the row. A missing row throws here.
				String[] where = step.split(":");
				// The id may name a container; the first AdapterView found depth-first inside it
				// is used.
				AdapterView<?> list = adapterView(screen.findViewById(id(where[1])));
				int row = Integer.parseInt(where[2]);
				// The row's view is built fresh from the adapter, not taken from the screen, and
				// the row number doubles as the item id.
				list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
			} else if (step.startsWith("pick:"))
				click(shadowOf(screen.getApplication()).getLatestPopupWindow().getContentView(), step.substring(5));
			else
				screen.findViewById(id(step)).performClick();
			show();
		}
	}

	/**
	 * Depth-first and preorder: the view itself if it is one, else the first match among
	 * descendants, else null.
	 */
	private static AdapterView<?> adapterView(View view) {
		if (view instanceof AdapterView)
			return (AdapterView<?>) view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			AdapterView<?> found = adapterView(((ViewGroup) view).getChildAt(i));
			if (found != null)
				return found;
		}
		return null;
	}

	/** Taps the clickable view that holds the text. */
	public static boolean click(View view, String text) {
		// The whole text must match exactly, case included. The tap then goes to the nearest
		// ancestor that has a click listener.
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
			while (!view.hasOnClickListeners())
				view = (View) view.getParent();
			return view.performClick();
		}
		// The first match in depth-first order is tapped; later ones are ignored.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
			if (click(((ViewGroup) view).getChildAt(i), text))
				return true;
		return false;
	}

	/**
	 * setup drives the activity through create, start and resume, as the launcher would.
	 */
	private void open(ActivityController<? extends Activity> controller) {
		shown = controller.setup();
		screen = shown.get();
	}

	/**
	 * getIdentifier returns 0 for a name with no id in the app's package.
	 */
	private int id(String name) {
		return screen.getResources().getIdentifier(name, "id", screen.getPackageName());
	}

	/** Lets the device run, opens the screen the app asked for, and prints it. */
	private void show() throws Exception {
		Device.settle(SETTLE);
		// Only one started activity is taken per step. Only explicit intents into this app's own
		// package are opened; anything else, such as a browser link, is just printed.
		Intent next = shadowOf(screen).getNextStartedActivity();
		if (next != null && next.getComponent() != null && next.getComponent().getPackageName().equals(screen.getPackageName())) {
			@SuppressWarnings("unchecked")
			Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
			// Kept paused and stopped, not destroyed, so "back" can resume it.
			behind.push(shown.pause().stop());
			open(Robolectric.buildActivity(type, next));
			// Settle again so the new screen loads before it is printed.
			Device.settle(SETTLE);
		} else if (next != null)
			System.out.println("opens " + next);
		System.out.println("--- " + screen.getClass().getSimpleName() + " ---");
		print(screen.getWindow().getDecorView());
		// The latest pop-up may already be dismissed, so it is printed only while still showing.
		PopupWindow popup = shadowOf(screen.getApplication()).getLatestPopupWindow();
		if (popup != null && popup.isShowing()) {
			System.out.println("--- pop-up ---");
			print(popup.getContentView());
		}
	}

	private static void print(View view) {
		// A view that is not VISIBLE hides its whole subtree.
		if (view.getVisibility() != View.VISIBLE)
			return;
		// Empty texts are skipped. Views without an id are labelled "text".
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println((view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "text") + ": "
					+ ((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
	}
}
