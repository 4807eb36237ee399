/*
 * Checks the feedback screen and the give-away screen against the maker's server from the standin
 * package. The feedback tests cover sending signed feedback, listing the maker's answers newest
 * first, and keeping answers already read when the server answers 503. The give-away tests cover
 * turning the seed into a code, keeping the shown codes listed while a reload is still waiting,
 * and showing a single placeholder when nothing comes back or there is no network. Every test
 * starts signed in through Steps.signedIn and waits for off-thread results with Steps.until.
 */
package ar.com.lorvabex.xbox.pro.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import ar.com.lorvabex.xbox.pro.R;
import ar.com.lorvabex.xbox.pro.util.Utilities;
import standin.StandIn;
import standin.maker.Maker;

/** Feedback and the maker's answers, give-away codes, against the maker's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackAndGiveAwayTest {

	@Before
	public void signedIn() throws Exception {
		Steps.signedIn();
	}

	@Test
	public void feedbackIsSentSignedAndTheMakersAnswersAreListedNewestFirst() throws Exception {
		// The answer is queued before the screen opens, so the first load lists it next to the one
		// already there, with the newest on top.
		Maker.answer("We fixed it", 2);
		FeedbackActivity screen = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
		ListView list = screen.findViewById(R.id.listViewItems);
		Steps.until(() -> list.getAdapter().getCount() == 2);
		assertEquals("We fixed it", Steps.text(list, 0, R.id.txtText));

		EditText text = screen.findViewById(R.id.txtFeedback);
		text.setText("Love it");
		screen.findViewById(R.id.ok_button).performClick();
		// Sending counts as done once the maker holds one feedback entry and the text box has been
		// cleared.
		Steps.until(() -> Maker.feedback().size() == 1 && text.length() == 0);
		// The stored feedback text is the gamertag, then " - ", then what was typed.
		assertEquals("Stand In - Love it", Maker.feedback().get(0).get("text"));
		assertEquals(screen.getString(R.string.res_feedbackSent), ShadowToast.getTextOfLatestToast());

		Maker.answer("Thanks!", 1);
		// The refresh must not start until the screen has saved 2 as minFeedbackId after its
		// earlier loads.
		Steps.until(() -> Utilities.getPreferenceInt("minFeedbackId", -1) == 2);
		// The fetch runs on the calling thread; the shown list changes only once its result is
		// posted to the main thread.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		screen.findViewById(R.id.btnRefresh).performClick();
		// This is checked right after the click: the fetch has already run, but its result has not
		// been posted yet, so the two old rows remain.
		assertEquals(2, list.getAdapter().getCount());
		Steps.until(() -> list.getAdapter().getCount() == 3);
		assertEquals("Thanks!", Steps.text(list, 0, R.id.txtText));
	}

	@Test
	public void withTheMakersServerDownTheAnswersReadBeforeStayListed() throws Exception {
		// A first screen loads the answers while the server is still working, so that there is
		// something already read to keep.
		ListView first = Robolectric.buildActivity(FeedbackActivity.class).setup().get().findViewById(R.id.listViewItems);
		Steps.until(() -> first.getAdapter().getCount() == 1);
		// From here on, every request to the maker's host gets a 503.
		StandIn.register("www.gamerstats.example", x -> StandIn.send(x, 503, "text/plain", "down"));
		FeedbackActivity screen = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
		ListView list = screen.findViewById(R.id.listViewItems);
		// With the server failing, the second screen still lists the one answer loaded earlier and
		// shows its refresh button.
		Steps.until(() -> screen.findViewById(R.id.btnRefresh).getVisibility() == View.VISIBLE && list.getAdapter().getCount() == 1);
	}

	private static GiveAwayActivity giveAways(String code) throws Exception {
		GiveAwayActivity screen = Robolectric.buildActivity(GiveAwayActivity.class).setup().get();
		ListView list = screen.findViewById(R.id.listViewItems);
		// Waits for exactly one row carrying the given code; the placeholder row also counts as
		// that one row.
		Steps.until(() -> list.getAdapter().getCount() == 1 && code.equals(Steps.text(list, 0, R.id.txtCode)));
		return screen;
	}

	@Test
	public void theSeedIsTurnedIntoACodeThatGetsTheMakersGiveAways() throws Exception {
		GiveAwayActivity screen = giveAways("ABCDE-FGHIJ-KLMNO");
		assertEquals("Free theme", Steps.text(screen.findViewById(R.id.listViewItems), 0, R.id.txtMessage));
	}

	@Test
	public void whileTheCodesReloadTheShownOnesStayListedAndLaidOut() throws Exception {
		ActivityController<GiveAwayActivity> controller = Robolectric.buildActivity(GiveAwayActivity.class).setup();
		ListView list = controller.get().findViewById(R.id.listViewItems);
		Steps.until(() -> list.getAdapter().getCount() == 1);
		// asked signals that the reload has reached the server, and answer holds the reply back
		// until the shown row has been checked.
		CountDownLatch asked = new CountDownLatch(1), answer = new CountDownLatch(1);
		StandIn.register("www.gamerstats.example", exchange -> {
			asked.countDown();
			try {
				answer.await();
			} catch (InterruptedException e) {
			}
			StandIn.send(exchange, 503, "text/plain", "");
		});
		// Taking the activity through stop and restart makes it load the codes again.
		controller.pause().stop().restart().start().resume();
		assertTrue(asked.await(10, TimeUnit.SECONDS));
		// A layout pass during the reload must still find the old row with its code.
		list.layout(0, 0, list.getWidth(), list.getHeight());
		assertEquals("ABCDE-FGHIJ-KLMNO", Steps.text(list, 0, R.id.txtCode));
		// Once the held-back 503 is released, the row turns into the placeholder code.
		answer.countDown();
		Steps.until(() -> "XXXXX-XXXXX-XXXXX-XXXXX-XXXXX".equals(Steps.text(list, 0, R.id.txtCode)));
	}

	@Test
	public void nothingFromTheMakerOrNoNetworkShowsOnePlaceholderSayingTheServiceIsDown() throws Exception {
		// Restarted with this catalogue, the maker returns no give-aways, so the screen shows its
		// placeholder with the service-down message.
		Maker.start("src/test/resources/maker/catalogue.json");
		GiveAwayActivity screen = giveAways("XXXXX-XXXXX-XXXXX-XXXXX-XXXXX");
		assertEquals(screen.getString(R.string.res_service_down), Steps.text(screen.findViewById(R.id.listViewItems), 0, R.id.txtMessage));

		// With no network, the screen shows the same single placeholder.
		Steps.offline();
		giveAways("XXXXX-XXXXX-XXXXX-XXXXX-XXXXX");
	}
}
