/*
 * Exercises the two gamercard widget providers, card and card4x4, through Robolectric's app widget
 * and alarm managers, with the Maker server loaded from cards.json. Broadcasts go through deliver,
 * which finds the one receiver the manifest matches and calls its onReceive. Updates finish on
 * threads of their own, so the tests wait with Steps.until on the drawn card, the message text or
 * the runningCard busy flag. Each widget's settings are preferences keyed by its id (GamerTag_,
 * IdTemplate_, refreshTimeCard). The tests also cover the dialog a tap opens and the settings
 * screen that writes those keys and schedules the alarms.
 */
package ar.com.lorvabex.xbox.pro.widgets;

import static ar.com.lorvabex.xbox.pro.ui.Steps.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.SystemClock;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.webkit.WebView;
import ar.com.lorvabex.xbox.pro.Device;
import ar.com.lorvabex.xbox.pro.MainActivity;
import ar.com.lorvabex.xbox.pro.R;
import ar.com.lorvabex.xbox.pro.ui.FriendActivity;
import ar.com.lorvabex.xbox.pro.util.Utilities;
import standin.maker.Maker;

/** The gamercard widgets, their dialog and settings, against the maker's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CardWidgetsTest {

	private Application app;
	/**
	 * Shadow of the widget manager: it places widgets, binds ids and gives the views last drawn
	 * for an id.
	 */
	private ShadowAppWidgetManager host;
	/**
	 * Shadow of the alarm manager, whose scheduled list cardAlarms filters.
	 */
	private ShadowAlarmManager alarms;

	@Before
	public void makerUp() throws Exception {
		Maker.start("src/test/resources/maker/cards.json");
		Device.prepare();
		app = RuntimeEnvironment.getApplication();
		host = shadowOf(AppWidgetManager.getInstance(app));
		alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	}

	/** The widget's update has ended: its busy flag is released (the app writes it on a thread of its own). */
	static void done(int id) throws Exception {
		// The flag is read with a default of true, so a flag never written counts as busy and the
		// wait lasts until the update writes false.
		until(() -> !Utilities.getPreferenceBoolean("runningCard" + id, true));
	}

	private String message(int id) {
		// The view is fetched anew on each call, so polling sees what later updates draw.
		return ((TextView) host.getViewFor(id).findViewById(R.id.txtMessage)).getText().toString();
	}

	private int cardWidth(int id, int view) {
		ImageView image = host.getViewFor(id).findViewById(view);
		// Gives 0 before any picture is set; a drawn card has 360 in the portrait image and 540 in
		// the landscape one.
		return image.getDrawable() == null ? 0 : image.getDrawable().getIntrinsicWidth();
	}

	private void update(Class<? extends AppWidgetProvider> provider, int id) throws Exception {
		// Sends the standard update broadcast, aimed at the provider class, for this one id.
		deliver(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(app, provider)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { id }));
	}

	private List<ScheduledAlarm> cardAlarms() {
		// Keeps only alarms whose pending intent is an APPWIDGET_UPDATE broadcast and drops any
		// other alarm.
		return alarms.getScheduledAlarms().stream().filter(a -> a.operation != null
				&& AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(shadowOf(a.operation).getSavedIntent().getAction())).toList();
	}

	/** Placed, the widget asks for a gamertag; given one, it shows the maker's card and re-updates on its own alarm until removed. */
	private void showsTheCardAndRefreshesOnItsAlarm(Class<? extends AppWidgetProvider> provider, String scheme) throws Exception {
		// Placing the widget runs a first update with no gamertag, which shows the configure
		// prompt; done waits for it to end, so it does not run alongside the update that follows.
		int id = host.createWidget(provider, R.layout.main_widget);
		until(() -> message(id).equals(app.getString(R.string.res_configureWidget)));
		done(id);

		Utilities.setPreferenceString("GamerTag_" + id, "Stand In", false);
		Utilities.setPreferenceInt("IdTemplate_" + id, 1, false);
		Utilities.setPreferenceInt("refreshTimeCard" + id, 3600, false);
		// With gamertag, template 1 and a 3600 s refresh written, this update must draw both
		// pictures and set exactly one alarm.
		update(provider, id);
		until(() -> cardWidth(id, R.id.imgWidgetPort) == 360 && cardWidth(id, R.id.imgWidgetLand) == 540);
		until(() -> cardAlarms().size() == 1);

		ScheduledAlarm alarm = cardAlarms().get(0);
		assertEquals(3600, (alarm.triggerAtTime - SystemClock.elapsedRealtime()) / 1000);
		assertEquals(scheme + "://widget/id/" + id, shadowOf(alarm.operation).getSavedIntent().getDataString());
		done(id);
		// Drains the started-service queue so the next read can only be the service the alarm
		// starts.
		while (shadowOf(app).getNextStartedService() != null)
			;
		// The alarm's broadcast must start the provider's nested UpdateService for this widget id.
		deliver(shadowOf(alarm.operation).getSavedIntent());
		Intent refresh = shadowOf(app).getNextStartedService();
		assertEquals(provider.getName() + "$UpdateService", refresh.getComponent().getClassName());
		assertEquals(id, refresh.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));

		// Deleting the widget must cancel its alarm.
		deliver(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).setClass(app, provider)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
		assertTrue(cardAlarms().isEmpty());
	}

	@Test
	public void cardShowsTheGamercardAndRefreshesOnItsAlarm() throws Exception {
		showsTheCardAndRefreshesOnItsAlarm(card.class, card.URI_SCHEME);
	}

	@Test
	public void card4x4ShowsTheGamercardAndRefreshesOnItsAlarm() throws Exception {
		showsTheCardAndRefreshesOnItsAlarm(card4x4.class, card4x4.URI_SCHEME);
	}

	/** The widget's alarm goes off: it leaves the alarm list and its broadcast is delivered. */
	private void alarmGoesOff(int id) throws Exception {
		// Picks the alarm whose data ends in "/<id>" and cancels it so it leaves the list as a
		// fired alarm would; the update its intent triggers schedules a new one for the next step
		// to find.
		ScheduledAlarm alarm = cardAlarms().stream().filter(a -> shadowOf(a.operation).getSavedIntent().getDataString().endsWith("/" + id)).findFirst().get();
		((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).cancel(alarm.operation);
		deliver(shadowOf(alarm.operation).getSavedIntent());
	}

	/** A refresh that finds no storage, then one that finds no network, says so and sets the next alarm, whose refresh shows the card. */
	@Test
	public void aRefreshWithoutStorageOrNetworkKeepsTheWidgetsAlarm() throws Exception {
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The network present at start, kept so it can be restored after the offline step.
		NetworkInfo online = connectivity.getActiveNetworkInfo();
		for (Class<? extends AppWidgetProvider> provider : List.of(card.class, card4x4.class)) {
			int id = host.createWidget(provider, R.layout.main_widget);
			done(id);
			Utilities.setPreferenceString("GamerTag_" + id, "Stand In", false);
			Utilities.setPreferenceInt("refreshTimeCard" + id, 3600, false);
			// Unknown storage must give the SD-card message; mounted storage with no network gives
			// the no-network message; with the network back, the next alarm's refresh draws the
			// card. Each step needs the refresh before it to have set a new alarm.
			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNKNOWN);
			update(provider, id);
			until(() -> message(id).equals(app.getString(R.string.res_sdCardNeeded)));
			done(id);
			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
			shadowOf(connectivity).setActiveNetworkInfo(null);
			alarmGoesOff(id);
			until(() -> message(id).equals(app.getString(R.string.res_NoNetworkError)));
			done(id);
			shadowOf(connectivity).setActiveNetworkInfo(online);
			alarmGoesOff(id);
			until(() -> cardWidth(id, R.id.imgWidgetPort) == 360);
		}
	}

	/** Restarted by the system after its process was killed, the update service gets no intent: it stops. */
	@Test
	public void theUpdateServicesStopWhenRestartedWithoutAnIntent() throws Exception {
		for (Class<? extends Service> type : List.of(card.UpdateService.class, card4x4.UpdateService.class)) {
			Service service = Robolectric.buildService(type).create().get();
			// A null intent is what onStartCommand gets when the system restarts a sticky service;
			// the service must stop itself.
			service.onStartCommand(null, 0, 1);
			assertTrue(shadowOf(service).isStoppedBySelf());
		}
	}

	/**
	 * A busy flag left by a process killed mid-update does not hold back the widget's updates in the next process (ids no
	 * other test uses, as the widget classes stay loaded from test to test).
	 */
	@Test
	public void aCardLeftBusyByAKilledProcessStillUpdates() throws Exception {
		for (Class<? extends AppWidgetProvider> provider : List.of(card.class, card4x4.class)) {
			// Fixed ids are bound by hand rather than created, with runningCard preset to true as
			// a killed process would leave it.
			int id = provider == card.class ? 4901 : 4902;
			Utilities.setPreferenceBoolean("runningCard" + id, true, false);
			Utilities.setPreferenceString("GamerTag_" + id, "Stand In", false);
			host.bindAppWidgetId(id, new ComponentName(app, provider));
			update(provider, id);
			// The update must go ahead despite the preset flag and draw the card.
			until(() -> host.getViewFor(id) != null && cardWidth(id, R.id.imgWidgetPort) == 360);
		}
	}

	/** The card's update thread, while it runs. */
	private static Thread worker() {
		// Looks for a live thread with card.UpdateService's run method in its stack, and gives
		// null when none runs.
		return Thread.getAllStackTraces().entrySet().stream().filter(t -> Arrays.stream(t.getValue())
				.anyMatch(f -> f.getClassName().equals(card.UpdateService.class.getName()) && f.getMethodName().equals("run")))
				.map(t -> t.getKey()).findFirst().orElse(null);
	}

	/** A card removed while its pictures download (the maker's answer held back) leaves the next card updating. */
	@Test
	public void aCardRemovedWhileItsPicturesDownloadLeavesTheNextOneUpdating() throws Exception {
		int removed = host.createWidget(card.class, R.layout.main_widget);
		done(removed);
		Utilities.setPreferenceString("GamerTag_" + removed, "Stand In", false);
		Thread worker;
		// While this block holds the Maker class monitor the server's answers wait, so the widget
		// is deleted while its worker is mid-download.
		synchronized (Maker.class) {
			update(card.class, removed);
			until(() -> worker() != null);
			worker = worker();
			deliver(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).setClass(app, card.class)
					.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, removed));
		}
		// join returns after 20 s even if the worker still runs; what follows only needs the next
		// widget to draw.
		worker.join(20000);

		int id = host.createWidget(card.class, R.layout.main_widget);
		done(id);
		Utilities.setPreferenceString("GamerTag_" + id, "Stand In", false);
		update(card.class, id);
		until(() -> cardWidth(id, R.id.imgWidgetPort) == 360);
	}

	@Test
	public void offlineTheCardSaysSoAndTheNextUpdateStillRuns() throws Exception {
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = connectivity.getActiveNetworkInfo();
		// Offline from the start, the first update when the widget is placed must show the
		// no-network error; with the network back, the next update draws the card.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		int id = host.createWidget(card.class, R.layout.main_widget);
		until(() -> message(id).equals(app.getString(R.string.res_NoNetworkError)));
		done(id);
		Utilities.setPreferenceString("GamerTag_" + id, "Stand In", false);

		shadowOf(connectivity).setActiveNetworkInfo(online);
		update(card.class, id);
		until(() -> cardWidth(id, R.id.imgWidgetPort) == 360);
	}

	/** Routes a broadcast as the system does, by the manifest (Robolectric's own routing drops the filters' data schemes and the target component). */
	static void deliver(Intent intent) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(intent, 0);
		// Exactly one receiver must match, and the message shows the intent if not; a new receiver
		// is made by reflection from the manifest name on every call.
		assertEquals(intent.toString(), 1, receivers.size());
		((BroadcastReceiver) Class.forName(receivers.get(0).activityInfo.name).getDeclaredConstructor().newInstance()).onReceive(app, intent);
		Device.writesLand();
	}

	private MainDialog tapCard(int id) throws Exception {
		// The tap on the main layout sends a broadcast; the last one sent is delivered, and the
		// provider must start MainDialog, which is then built from that intent.
		host.getViewFor(id).findViewById(R.id.mainLayout).performClick();
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		deliver(sent.get(sent.size() - 1));
		Intent dialog = shadowOf(app).getNextStartedActivity();
		assertEquals(MainDialog.class.getName(), dialog.getComponent().getClassName());
		return Robolectric.buildActivity(MainDialog.class, dialog).setup().get();
	}

	@Test
	public void tappingTheCardOpensItsDialogWithHelpSettingsRefreshAndProfile() throws Exception {
		Utilities.setPreferenceString("GamerTag", "Stand In", false);
		int id = host.createWidget(card.class, R.layout.main_widget);
		Utilities.setPreferenceString("GamerTag_" + id, "Stand In", false);
		done(id);
		MainDialog dialog = tapCard(id);
		// The help text in the dialog comes from the server data.
		until(() -> ((TextView) dialog.findViewById(R.id.text)).getText().toString().equals("Pick a gamertag in Settings\nRefresh reloads the card"));

		dialog.findViewById(R.id.settings_button).performClick();
		Intent settings = shadowOf(dialog).getNextStartedActivity();
		assertEquals(Preferences.class.getName(), settings.getComponent().getClassName());
		assertEquals(id, settings.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
		dialog.findViewById(R.id.profile_button).performClick();
		assertEquals(MainActivity.class.getName(), shadowOf(dialog).getNextStartedActivity().getComponent().getClassName());

		// The busy flag is set and the service queue drained; the refresh button must still start
		// UpdateService for this id and close the dialog.
		Utilities.setPreferenceBoolean("runningCard" + id, true, false);
		while (shadowOf(app).getNextStartedService() != null)
			;
		dialog.findViewById(R.id.refresh_button).performClick();
		Intent refresh = shadowOf(app).getNextStartedService();
		assertEquals(card.UpdateService.class.getName(), refresh.getComponent().getClassName());
		assertEquals(id, refresh.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
		assertTrue(dialog.isFinishing());
	}

	@Test
	public void theDialogOffersNothingOfflineAndAForeignTagsProfileIsTheFriendScreen() throws Exception {
		Utilities.setPreferenceString("GamerTag", "Stand In", false);
		int id = host.createWidget(card.class, R.layout.main_widget);
		// The widget shows Friend One while the app's gamertag is Stand In; offline, the settings
		// button shows the no-network error and all three buttons are disabled; online, profile
		// opens FriendActivity with Friend One.
		Utilities.setPreferenceString("GamerTag_" + id, "Friend One", false);
		done(id);
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = connectivity.getActiveNetworkInfo();
		shadowOf(connectivity).setActiveNetworkInfo(null);
		MainDialog offline = tapCard(id);
		Button settings = offline.findViewById(R.id.settings_button);
		assertEquals(app.getString(R.string.res_NoNetworkError), settings.getText().toString());
		for (int button : new int[] { R.id.settings_button, R.id.refresh_button, R.id.profile_button })
			assertFalse(offline.findViewById(button).isEnabled());

		shadowOf(connectivity).setActiveNetworkInfo(online);
		MainDialog dialog = tapCard(id);
		dialog.findViewById(R.id.profile_button).performClick();
		Intent profile = shadowOf(dialog).getNextStartedActivity();
		assertEquals(FriendActivity.class.getName(), profile.getComponent().getClassName());
		assertEquals("Friend One", profile.getStringExtra("ar.com.lorvabex.xbox.FriendGamerTag"));
	}

	@Test
	public void settingsLoadTheTemplatesAndSaveTagTemplateAndRefreshWithAnAlarmForTheCard() throws Exception {
		// Id 7 is never placed as a widget; the settings screen is opened for it directly.
		int id = 7;
		Intent open = new Intent(app, Preferences.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
		Preferences settings = Robolectric.buildActivity(Preferences.class, open).setup().get();
		Spinner templates = settings.findViewById(R.id.spinner);
		// The template list loads from the server with three entries, Green selected first;
		// choosing position 2 loads the preview page with idt=2 once the looper idles.
		until(() -> templates.getAdapter() != null && templates.getAdapter().getCount() == 3);
		assertEquals("Green", templates.getSelectedItem());
		templates.setSelection(2);
		ShadowLooper.idleMainLooper();
		assertEquals(app.getString(R.string.http_templates_preview) + "?idt=2",
				shadowOf((WebView) settings.findViewById(R.id.webView)).getLastLoadedUrl());
		((EditText) settings.findViewById(R.id.txtGamerTag)).setText(" Stand In ");
		((Spinner) settings.findViewById(R.id.spinnerTime)).setSelection(2);
		settings.findViewById(R.id.save_button).performClick();

		assertTrue(settings.isFinishing());
		assertEquals("Stand In", Utilities.getPreferenceString("GamerTag_" + id, null));
		assertEquals(2, Utilities.getPreferenceInt("IdTemplate_" + id, -1));
		assertEquals(7200, Utilities.getPreferenceInt("refreshTimeCard" + id, -1));
		// Saving sets one alarm for each provider class, both for id 7 and due in 7200 s, sorted
		// as text so the order is fixed.
		List<String> due = cardAlarms().stream().map(a -> shadowOf(a.operation).getSavedIntent().getDataString()
				+ " in " + (a.triggerAtTime - SystemClock.elapsedRealtime()) / 1000).sorted().toList();
		assertEquals(List.of("xbox_pro_widgets_card4x4://widget/id/7 in 7200", "xbox_pro_widgets_card://widget/id/7 in 7200"), due);

		// Reopening must show the saved tag and time, and select the saved template once the list
		// arrives.
		Preferences again = Robolectric.buildActivity(Preferences.class, open).setup().get();
		assertEquals("Stand In", ((EditText) again.findViewById(R.id.txtGamerTag)).getText().toString());
		assertEquals(2, ((Spinner) again.findViewById(R.id.spinnerTime)).getSelectedItemPosition());
		Spinner saved = again.findViewById(R.id.spinner);
		until(() -> saved.getAdapter() != null && saved.getSelectedItemPosition() == 2);

		// Saved again before the templates arrive (the maker's answer held back), the template stays.
		synchronized (Maker.class) {
			Preferences early = Robolectric.buildActivity(Preferences.class, open).setup().get();
			early.findViewById(R.id.save_button).performClick();
		}
		assertEquals(2, Utilities.getPreferenceInt("IdTemplate_" + id, -1));
	}
}
