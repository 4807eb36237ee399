/*
 * Runs BackgroundUpdateService as its alarm would and checks one pass at a time. With
 * runUpdateService off a pass posts nothing and arms no alarm; with it on, new achievements go
 * once to Twitter and Facebook and the next run is armed about a day ahead. A repeat pass, and a
 * due pass with no network, add no posts, and the offline one arms a short retry instead. The
 * second test turns statistics on and checks the upload records Maker receives.
 */
package ar.com.lorvabex.xbox.pro.logic.services;

import static ar.com.lorvabex.xbox.pro.XBOXApplicationTest.alarms;
import static ar.com.lorvabex.xbox.pro.ui.Steps.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import ar.com.lorvabex.xbox.pro.ui.EventsJobsTest;
import ar.com.lorvabex.xbox.pro.ui.SocialJobsTest;
import ar.com.lorvabex.xbox.pro.util.Utilities;
import standin.maker.Facebook;
import standin.maker.Maker;
import standin.maker.Twitter;

/** Daily achievement posts to Facebook and Twitter, the statistics upload, against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundUpdateServiceTest {

	/** The alarm fires: the service runs its pass until done holds, then stops and is destroyed. */
	private static void pass(BooleanSupplier done) throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		IntentServiceController<BackgroundUpdateService> service = Robolectric
				.buildIntentService(BackgroundUpdateService.class, new Intent(app, BackgroundUpdateService.class)).create().handleIntent();
		// runningService defaults to true so an unset flag keeps the wait going; the pass is over
		// only when the service has cleared it and the caller's condition also holds.
		until(() -> !Utilities.getPreferenceBoolean("runningService", true) && done.getAsBoolean());
		service.destroy();
	}

	@Test
	public void newAchievementsArePostedOnceADayWhenEnabledAndOnline() throws Exception {
		EventsJobsTest.signIn();
		SocialJobsTest.authorizeTwitter();
		SocialJobsTest.authorizeFacebook();
		// With the run flag off, the pass below should post nothing and leave no
		// BackgroundUpdateService alarm.
		Utilities.setPreferenceBoolean("runUpdateService", false, false);
		pass(() -> true);
		assertTrue(Twitter.statuses().isEmpty());
		assertFalse(alarms().containsKey("BackgroundUpdateService"));

		Utilities.setPreferenceBoolean("runUpdateService", true, false);
		// The wait ends once lastTimeService has been stamped with a non-zero time.
		pass(() -> Utilities.getPreferenceLong("lastTimeService", 0) != 0);
		// Twitter gets one summary with the count of new achievements, while the Facebook post
		// names the game and carries the achievement and its points, Heroic(10), as its caption.
		assertEquals(List.of("Stand In earned 1 new achievements. http://www.gamerstats.example/XBOX/gamer.aspx?gt=Stand%20In"), Twitter.statuses());
		assertEquals(1, Facebook.posts().size());
		Map<String, String> post = Facebook.posts().get(0);
		assertEquals("Stand In earned 1 achievement in Halo: Reach. Stats: http://www.gamerstats.example/XBOX/gamer.aspx?gt=Stand%20In", post.get("message"));
		assertEquals("Heroic(10)", post.get("caption"));
		// alarms() reports minutes (ReceiversTest shows a 900-second refresh as 15), so 1439 is
		// one minute short of a day.
		assertTrue(alarms().get("BackgroundUpdateService") >= 1439);
		// UpdateStatistics was never turned on in this test, so nothing was uploaded.
		assertTrue(Maker.statistics().isEmpty());

		// A second pass straight after the first adds no posts, as the counts checked below show.
		pass(() -> true);
		// Setting lastTimeService to 1 makes the last run look long past; the wait holds until the
		// stored value reads back as 1.
		Utilities.setPreferenceLong("lastTimeService", 1);
		until(() -> Utilities.getPreferenceLong("lastTimeService", 0) == 1);
		// With no active network, the due pass posts nothing and the alarm is armed 10 minutes
		// ahead rather than a day.
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		pass(() -> true);
		assertEquals(1, Twitter.statuses().size());
		assertEquals(1, Facebook.posts().size());
		assertEquals(10L, (long) alarms().get("BackgroundUpdateService"));
	}

	@Test
	public void withStatisticsOnThePassUploadsTheGamerItsGamesAndEarnedAchievements() throws Exception {
		EventsJobsTest.signIn();
		Utilities.save(null, "Stand In_gamer.json");
		Utilities.setPreferenceBoolean("UpdateStatistics", true, false);
		// The pass starts only once processShellData has a value.
		until(() -> Utilities.getPreferenceString("processShellData", null) != null);
		pass(() -> Utilities.getPreferenceLong("lastTimeService", 0) != 0);
		// Three uploads in order: the user, its game, and its earned achievements keyed by the
		// gamer tag and a number after the bar, each read back from Maker's o and data fields.
		assertEquals(List.of("user Stand In", "game Stand In", "achievements Stand In|1297287142"),
				Maker.statistics().stream().map(s -> s.get("o") + " " + s.get("data")).toList());
	}
}
