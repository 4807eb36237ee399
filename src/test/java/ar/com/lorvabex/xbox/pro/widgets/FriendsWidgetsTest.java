package ar.com.lorvabex.xbox.pro.widgets;

import static ar.com.lorvabex.xbox.pro.widgets.CardWidgetsTest.deliver;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import java.util.Calendar;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.TextView;
import ar.com.lorvabex.xbox.pro.Accounts;
import ar.com.lorvabex.xbox.pro.Device;
import ar.com.lorvabex.xbox.pro.MainActivity;
import ar.com.lorvabex.xbox.pro.R;
import ar.com.lorvabex.xbox.pro.logic.DataManager;
import ar.com.lorvabex.xbox.pro.logic.services.FriendsService;
import ar.com.lorvabex.xbox.pro.ui.FriendsActivity;
import ar.com.lorvabex.xbox.pro.ui.MessagesActivity;
import ar.com.lorvabex.xbox.pro.util.Utilities;
import ar.com.lorvabex.xbox.pro.widgets.friends.friends;
import ar.com.lorvabex.xbox.pro.widgets.friends.friends2x2;
import ar.com.lorvabex.xbox.pro.widgets.friends.friends2x4;
import ar.com.lorvabex.xbox.pro.widgets.friends.friendsAndMessages;
import ar.com.lorvabex.xbox.pro.widgets.friends.messages;

/** The friends and messages widgets, fed by FriendsService / MessagesService from the Xbox Live stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FriendsWidgetsTest.Host.class)
public class FriendsWidgetsTest {

	/** The home screen also takes the updates the app addresses to a provider: each of its widgets shows them. */
	@Implements(AppWidgetManager.class)
	public static class Host extends ShadowAppWidgetManager {
		/**
		 * Only ids bound at the time of the call get these views, so a widget bound afterwards
		 * shows nothing until the next update.
		 */
		@Implementation
		protected void updateAppWidget(ComponentName provider, RemoteViews views) {
			updateAppWidget(getAppWidgetIds(provider), views);
		}
	}

	private Application app;
	private Host host;

	/** Friend One signs in: of the friends, Stand In is online playing Halo: Reach and sent one unread message, Third Wheel is offline. */
	@Before
	public void signedIn() throws Exception {
		Accounts.standIn("friend@example.com", "hunter2");
		app = RuntimeEnvironment.getApplication();
		// This cast holds only because @Config installs Host as the shadow of AppWidgetManager.
		host = Shadow.extract(AppWidgetManager.getInstance(app));
	}

	/**
	 * The home screen places the first widget of a provider (APPWIDGET_ENABLED, then APPWIDGET_UPDATE); the services it starts
	 * are run and their worker threads (FriendsService / MessagesService) waited for.
	 */
	private void place(Class<? extends AppWidgetProvider> provider) throws Exception {
		// A snapshot of the threads taken beforehand, so that only the workers started by this
		// placement are joined below.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		// The id is bound before the broadcasts, so the views the provider sends by component
		// reach widget 1.
		host.bindAppWidgetId(1, new ComponentName(app, provider));
		// ENABLED comes before UPDATE, as when a home screen places the first widget of a
		// provider.
		for (String action : new String[] { AppWidgetManager.ACTION_APPWIDGET_ENABLED, AppWidgetManager.ACTION_APPWIDGET_UPDATE })
			deliver(new Intent(action).setClass(app, provider).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { 1 }));
		Device.settle(100);
		// Only threads whose class name contains "Service$" are waited for. The 20-second cap lets
		// a hung worker fail the assertions instead of hanging the run.
		for (Thread worker : Thread.getAllStackTraces().keySet())
			if (!before.contains(worker) && worker.getClass().getName().contains("Service$"))
				worker.join(20000);
	}

	private <T extends View> T view(int id) {
		// Always widget 1, the only id that place binds. A view of another type fails with
		// ClassCastException at the caller.
		return host.getViewFor(1).findViewById(id);
	}

	/** The text of that view, if it is shown. */
	private String shown(int id) {
		TextView text = view(id);
		// Hidden views, whether GONE or INVISIBLE, give null, so assertNull checks that a line is
		// not shown.
		return text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
	}

	private void tapOpens(Class<?> screen) {
		host.getViewFor(1).findViewById(R.id.mainLayout).performClick();
		// Runs the click's pending work, so the start of the activity is recorded before it is
		// read.
		ShadowLooper.idleMainLooper();
		// This is null when nothing was started, and the next line then throws.
		Intent opened = shadowOf(app).getNextStartedActivity();
		assertEquals(screen.getName(), opened.getComponent().getClassName());
	}

	@Test
	public void friendsCounterShowsWhoIsOnlineAndOpensTheFriendsScreen() throws Exception {
		place(friends.class);
		assertEquals("1", shown(R.id.txtCount));
		tapOpens(FriendsActivity.class);
	}

	private void listsTheFriendsAndOpensTheFriendsScreen(Class<? extends AppWidgetProvider> provider) throws Exception {
		place(provider);
		assertEquals("Stand In", shown(R.id.txtFriendTitle0));
		// An online friend is drawn in opaque green.
		assertEquals(Color.argb(255, 0, 128, 0), ((TextView) view(R.id.txtFriendTitle0)).getCurrentTextColor());
		assertEquals("Online playing Halo: Reach", shown(R.id.txtFriendGame0));
		assertEquals("Third Wheel", shown(R.id.txtFriendTitle1));
		// An offline friend is drawn half-transparent (alpha 128).
		assertEquals(Color.argb(128, 171, 1, 5), ((TextView) view(R.id.txtFriendTitle1)).getCurrentTextColor());
		assertNull(shown(R.id.txtFriendGame1));
		// If the refresh line is hidden, shown gives null and this throws, which also fails the
		// test.
		assertFalse(shown(R.id.txtLstRefresh).isEmpty());
		// Read whatever its visibility: the message must be empty, not merely hidden.
		assertEquals("", ((TextView) view(R.id.txtMessage)).getText().toString());
		tapOpens(FriendsActivity.class);
	}

	@Test
	public void friends2x2ListsTheFriendsAndOpensTheFriendsScreen() throws Exception {
		listsTheFriendsAndOpensTheFriendsScreen(friends2x2.class);
	}

	@Test
	public void friends2x4ListsTheFriendsAndOpensTheFriendsScreen() throws Exception {
		listsTheFriendsAndOpensTheFriendsScreen(friends2x4.class);
	}

	/** Of two friends lists placed, the home screen removes the second: the first still refreshes on the next update. */
	@Test
	public void removingOneOfTwoFriendsListsLeavesTheOtherRefreshing() throws Exception {
		place(friends2x2.class);
		// Id 2 was never bound; the provider only has to take a deletion for another widget.
		deliver(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).setClass(app, friends2x2.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 2));
		deliver(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(app, friends2x2.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { 1 }));
		Intent refresh = shadowOf(app).getNextStartedService();
		// Comparing with null rather than dereferencing gives a failed assertion when no service
		// was started.
		assertEquals(FriendsService.class.getName(), refresh == null ? null : refresh.getComponent().getClassName());
	}

	@Test
	public void messagesCounterShowsTheUnreadMessagesAndOpensThem() throws Exception {
		place(messages.class);
		assertEquals("1", shown(R.id.txtCount));
		tapOpens(MessagesActivity.class);
	}

	@Test
	public void friendsAndMessagesShowsBothCountsAndOpensTheApp() throws Exception {
		// Signed in already: the two services it starts at once would sign in together on one cookie jar.
		assertEquals("Friend One", DataManager.loginUser());
		place(friendsAndMessages.class);
		assertEquals("1", shown(R.id.txtCount));
		assertEquals("1", shown(R.id.txtCountMessages));
		assertEquals(Color.WHITE, ((TextView) view(R.id.txtLstRefresh)).getCurrentTextColor());
		tapOpens(MainActivity.class);
	}

	/** Quiet hours from three minutes from now round to two minutes from now: they cross midnight and hold now. */
	@Test
	public void inQuietHoursTheFriendsListSaysItIsPaused() throws Exception {
		// At 10:00, quiet hours run from 10:03 to 10:02 the next day, so only 10:02 to 10:03 is
		// outside them. The test must reach place() within two minutes.
		Calendar start = Calendar.getInstance();
		start.add(Calendar.MINUTE, 3);
		Calendar end = Calendar.getInstance();
		end.add(Calendar.MINUTE, 2);
		Utilities.setPreferenceInt("startOffPeakHoursFriends", start.get(Calendar.HOUR_OF_DAY), false);
		Utilities.setPreferenceInt("startOffPeakMinutesFriends", start.get(Calendar.MINUTE), false);
		Utilities.setPreferenceInt("endOffPeakHoursFriends", end.get(Calendar.HOUR_OF_DAY), false);
		Utilities.setPreferenceInt("endOffPeakMinutesFriends", end.get(Calendar.MINUTE), false);
		place(friends2x2.class);
		assertEquals(app.getString(R.string.res_offPeak), shown(R.id.txtMessage));
		// In quiet hours only the message is shown, not the friends list.
		assertEquals(View.GONE, view(R.id.layoutContent).getVisibility());
	}
}
