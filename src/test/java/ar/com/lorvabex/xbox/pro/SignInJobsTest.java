/*
 * Runs sign-in end to end against XboxLive seeded by Accounts.standIn, with LoginService and
 * MainActivity working as on a device. signedIn() opens the home screen with the right password
 * and waits until dashboard() renders the expected summary string. Later tests use that state as
 * their starting point. Any test that starts LoginService a second time first ends the earlier
 * instance through loginServiceEnded().
 */
package ar.com.lorvabex.xbox.pro;

import static ar.com.lorvabex.xbox.pro.ui.Steps.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import ar.com.lorvabex.xbox.pro.logic.services.LoginService;
import ar.com.lorvabex.xbox.pro.ui.ProfileActivity;
import ar.com.lorvabex.xbox.pro.util.Utilities;
import standin.xbox.XboxLive;

/** Signing in with the account typed into Settings, the dashboard it opens, editing the profile, signing out. */
@RunWith(RobolectricTestRunner.class)
public class SignInJobsTest {

	/**
	 * Shared application context for the preference, connectivity and alarm services.
	 */
	private final Context app = RuntimeEnvironment.getApplication();

	/** The device ends a LoginService that stopped itself (Device.settle does not), else the next login is refused. */
	@Before
	public void loginServiceEnded() {
		Robolectric.buildIntentService(LoginService.class).create().destroy();
	}

	private static MainActivity open(String password) throws Exception {
		Accounts.standIn("standin@example.com", password);
		// The preset Initialize value puts the screen past the first-run steps, so it goes
		// straight to sign-in.
		Utilities.setPreferenceInt("Initialize", 11, false);
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}


	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private static AdapterView<?> inside(Activity screen, int id) {
		// Assumes the list or gallery is the first child of the container with that id; another
		// layout would make this cast fail.
		return (AdapterView<?>) ((ViewGroup) screen.findViewById(id)).getChildAt(0);
	}

	/** Gold background, gamercard, friends in the cover flow, and the friends and messages badges. */
	private static String dashboard(MainActivity main) {
		Drawable back = main.findViewById(R.id.LLMain).getBackground();
		// The field is "Gold" only when the background drawable came from background_gold.
		// Otherwise it is empty, but the separator stays so every field keeps its position.
		String s = back != null && shadowOf(back).getCreatedFromResId() == R.drawable.background_gold ? "Gold|" : "|";
		for (int id : new int[] { R.id.txtGamerTag, R.id.txtMSPoints, R.id.txtScore, R.id.txtName, R.id.txtLocation, R.id.txtBalloon, R.id.txtStatus })
			s += text(main, id) + "|";
		AdapterView<?> friends = inside(main, R.id.llGames);
		for (int i = 0; i < friends.getCount(); i++)
			s += ((TextView) friends.getAdapter().getView(i, null, friends).findViewById(R.id.txtFriendGamerTag)).getText() + ",";
		AdapterView<?> options = inside(main, R.id.llOptions);
		// Option rows 0 and 2 hold the friends and messages badges. A hidden badge adds an empty
		// field.
		for (int i : new int[] { 0, 2 }) {
			TextView badge = options.getAdapter().getView(i, null, options).findViewById(R.id.txtBadge);
			s += "|" + (badge.getVisibility() == View.VISIBLE ? badge.getText() : "");
		}
		return s;
	}

	/**
	 * The fields in order are background, gamertag, points, score, name, location, balloon and
	 * status. Then come the friends with a trailing comma, an empty friends badge, and a messages
	 * badge of 2.
	 */
	private static final String SIGNED_IN = "Gold|Stand In|400|10|Stand In Real Name|Buenos Aires|Always be gaming|Online playing Halo: Reach|New Guy,Friend One,||2";

	private MainActivity signedIn() throws Exception {
		MainActivity main = open("secret");
		until(() -> SIGNED_IN.equals(dashboard(main)));
		return main;
	}

	private void validatedLongAgo() {
		// Writes directly with commit so the zero is stored before the next step reads it.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putLong("lastTimeValid", 0).commit();
	}

	@Test
	public void theAccountTypedInSettingsSignsInAndTheDashboardShowsGamercardFriendsAndUnreadBadge() throws Exception {
		signedIn();
		assertTrue(XboxLive.signedIn("Stand In"));
	}

	@Test
	public void editingTheProfileAfterTheSessionExpiredSignsInAgainSavesItAndTheDashboardShowsIt() throws Exception {
		MainActivity main = signedIn();
		XboxLive.expireSessions();
		validatedLongAgo();
		main.findViewById(R.id.imgEdit).performClick();
		// The edit button starts ProfileActivity for a result. That intent is used to build the
		// profile screen here, since Robolectric does not start it by itself.
		Intent edit = shadowOf(main).getNextStartedActivityForResult().intent;
		ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, edit).setup().get();
		assertEquals("Always be gaming", text(profile, R.id.txtMotto));
		Device.settle(1000); // the user takes a moment to type: the screen's own token request ends first
		((TextView) profile.findViewById(R.id.txtMotto)).setText("Back soon");
		((TextView) profile.findViewById(R.id.txtBio)).setText("Edited");
		profile.findViewById(R.id.save_button).performClick();
		// The saved profile must then reach both the dashboard and the gamer stored in XboxLive,
		// both checked below.
		assertEquals(Activity.RESULT_OK, shadowOf(profile).getResultCode());
		until(() -> text(main, R.id.txtBalloon).equals("Back soon"));
		assertEquals("Edited", text(main, R.id.txtBio));
		XboxLive.Gamer saved = XboxLive.gamer("Stand In");
		assertEquals("Back soon|Edited|Stand In Real Name", saved.motto + "|" + saved.bio + "|" + saved.name);
	}

	@Test
	public void signOutEndsTheSessionAndClosesAndRefreshOnTheNextOpenSignsInAgain() throws Exception {
		MainActivity main = signedIn();
		// Item 7 of the options list is sign-out. It finishes the activity, and the test then
		// waits for the session to end.
		inside(main, R.id.llOptions).performItemClick(null, 7, 7);
		assertTrue(main.isFinishing());
		until(() -> !XboxLive.signedIn("Stand In"));
		// Ends the service run started by sign-out, so the refresh below can start a new login.
		loginServiceEnded();
		MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The new screen shows the full dashboard at once from cached data, before any new
		// sign-in.
		assertEquals(SIGNED_IN, dashboard(again));
		again.findViewById(R.id.btnRefresh).performClick();
		// Passes once the server reports a session again and the progress bar is gone.
		until(() -> XboxLive.signedIn("Stand In") && again.findViewById(R.id.pbWorking).getVisibility() == View.GONE);
	}

	@Test
	public void aWrongPasswordAndThenNoNetworkShowTheirErrorInRedAndSignNoOneIn() throws Exception {
		MainActivity main = open("wrong");
		until(() -> text(main, R.id.txtMessages).equals(main.getString(R.string.res_wrongUser)));
		assertEquals(Color.RED, ((TextView) main.findViewById(R.id.txtMessages)).getCurrentTextColor());
		loginServiceEnded();
		Utilities.setPreferenceString("xboxPassword", "secret", false);
		// With no active network info, the app sees no connection.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		main.findViewById(R.id.btnRefresh).performClick();
		until(() -> text(main, R.id.txtMessages).equals(main.getString(R.string.res_noNetwork)));
		assertFalse(XboxLive.signedIn("Stand In"));
	}

	private void runLogin(Intent intent) throws Exception {
		IntentServiceController<LoginService> login = Robolectric.buildIntentService(LoginService.class, intent).create().handleIntent();
		// Waits up to 10 s for the service to stop itself, then destroys it so the next run is not
		// refused.
		for (int i = 0; i < 500 && !shadowOf(login.get()).isStoppedBySelf(); i++)
			Thread.sleep(20);
		login.destroy();
	}

	private void fireTheAlarm() throws Exception {
		// Sends the pending intent of the next scheduled alarm, which starts a service. runLogin
		// then runs that started intent by hand.
		shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm().operation.send();
		runLogin(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
	}

	@Test
	public void keepMeLoggedReArmsTheReLoginAlarmWhoseFiringSignsAnExpiredSessionInAgainUntilTurnedOff() throws Exception {
		Accounts.standIn("standin@example.com", "secret");
		// Clears the alarms set at process start, so the check below sees only what this login
		// arms.
		XBOXApplicationTest.reboot();
		runLogin(new Intent(app, LoginService.class));
		assertTrue(XboxLive.signedIn("Stand In"));
		// The re-login alarm is due in 61 minutes, rounded up.
		assertEquals(Map.of("LoginService", 61L), XBOXApplicationTest.alarms());
		XboxLive.expireSessions();
		validatedLongAgo();
		fireTheAlarm();
		assertTrue(XboxLive.signedIn("Stand In"));
		Utilities.setPreferenceBoolean("keepMeLogged", false, false);
		// With keepMeLogged off, the firing does not arm the alarm again, so no alarm remains.
		fireTheAlarm();
		assertEquals(Map.of(), XBOXApplicationTest.alarms());
	}
}
