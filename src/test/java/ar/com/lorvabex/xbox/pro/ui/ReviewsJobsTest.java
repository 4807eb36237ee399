/*
 * Runs the review screens against the Maker server loaded from jobs.json. The tests list a game's
 * reviews with their average, write the user's own review through the send screen and see it
 * listed, and show the user's and a friend's review lists and the offline message. Each test
 * starts from Steps.signedIn. Loads finish off the main thread, so the tests wait with Steps.until
 * on the list adapter instead of idling the looper.
 */
package ar.com.lorvabex.xbox.pro.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;
import ar.com.lorvabex.xbox.pro.R;
import ar.com.lorvabex.xbox.pro.logic.DataManager;
import ar.com.lorvabex.xbox.pro.model.Game;
import ar.com.lorvabex.xbox.pro.util.Utilities;

/** Reading reviews, writing one, my reviews, against the maker's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ReviewsJobsTest {

	@Before
	public void signedIn() throws Exception {
		Steps.signedIn();
	}

	/**
	 * Builds the reviews screen for one game as the gamer "Stand In"; ownGame decides the add
	 * button, which is gone for false and tapped for true.
	 */
	private static ActivityController<ReviewsActivity> reviewsOfHalo(boolean ownGame) {
		Intent intent = new Intent().putExtra("ar.com.lorvabex.xbox.Game", new Game("1297287142", "Halo: Reach", "http://tiles.xbox.com/g/1.jpg", ""))
				.putExtra("ar.com.lorvabex.xbox.GamerTag", "Stand In").putExtra("ar.com.lorvabex.xbox.ownGame", ownGame);
		return Robolectric.buildActivity(ReviewsActivity.class, intent).setup();
	}

	/**
	 * Reads the review-count label, which these tests expect in the form "(2)".
	 */
	private static String count(Activity screen) {
		return ((TextView) screen.findViewById(R.id.txtReviews)).getText().toString();
	}

	@Test
	public void aGamesReviewsAreListedWithTheirAverageAndNoAddButtonForAnotherGamersGame() throws Exception {
		ReviewsActivity screen = reviewsOfHalo(false).get();
		ListView list = screen.findViewById(R.id.listViewItems);
		// The adapter is set only once the reviews have arrived, so its being non-null marks the
		// end of the load.
		Steps.until(() -> list.getAdapter() != null);
		assertEquals("(2)", count(screen));
		// The rating bar holds the average of the listed reviews, 3 here for two reviews.
		assertEquals(3f, ((RatingBar) screen.findViewById(R.id.ratingGame)).getRating(), 0.01);
		assertEquals("Friend One", Steps.text(list, 0, R.id.txtGamerTag));
		assertEquals("Great game", Steps.text(list, 0, R.id.txtText));
		assertEquals(View.GONE, screen.findViewById(R.id.btnAdd).getVisibility());
	}

	@Test
	public void aReviewWithAPictureIsListedAndSoAreTheReviewsWithNoProfileOfMineCached() throws Exception {
		// Rewrites Friend One's review with an img tag after the words; the list must render the
		// picture as the object-replacement character U+FFFC.
		DataManager.setGameReview("Friend One", "", "1297287142", "Great game <img src=\"http://tiles.xbox.com/g/1.jpg\">", 4);
		// The second pass runs after the cached profile file of "Stand In" is overwritten with
		// null, so the listing must also work with no profile of the user cached.
		for (int i = 0; i < 2; i++) {
			ListView list = reviewsOfHalo(false).get().findViewById(R.id.listViewItems);
			Steps.until(() -> list.getAdapter() != null);
			assertEquals("Great game \uFFFC", Steps.text(list, 0, R.id.txtText));
			Utilities.save(null, "Stand In_gamer.json");
		}
	}

	@Test
	public void myReviewIsPrefilledAnEmptyOneIsRefusedAndTheSentOneIsListed() throws Exception {
		// With ownGame true the add button is shown, and its tap starts the send screen, whose
		// intent is then driven by hand.
		ActivityController<ReviewsActivity> controller = reviewsOfHalo(true);
		ReviewsActivity reviews = controller.get();
		ListView list = reviews.findViewById(R.id.listViewItems);
		Steps.until(() -> list.getAdapter() != null);
		reviews.findViewById(R.id.btnAdd).performClick();
		Intent write = shadowOf(reviews).getNextStartedActivity();
		// Pausing and stopping the reviews screen plays it being covered by the send screen, so
		// the later restart and resume play the return.
		controller.pause().stop();
		ActivityController<ReviewSendActivity> writer = Robolectric.buildActivity(ReviewSendActivity.class, write).setup();
		ReviewSendActivity screen = writer.get();
		EditText text = screen.findViewById(R.id.txtReview);
		RatingBar stars = screen.findViewById(R.id.ratingGame);
		// The text box is enabled only once the user's earlier review has loaded, here "Too hard"
		// with 2 stars.
		Steps.until(() -> text.isEnabled());
		assertEquals("Too hard", text.getText().toString());
		assertEquals(2f, stars.getRating(), 0.01);

		// An empty text must be refused with the write-review toast, and the screen stays open.
		text.setText("");
		screen.findViewById(R.id.btnSend).performClick();
		Steps.until(() -> screen.getString(R.string.res_write_review).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(screen.isFinishing());

		text.setText("Better in co-op");
		stars.setRating(4);
		screen.findViewById(R.id.btnSend).performClick();
		// A sent review finishes the screen with RESULT_OK and the review-sent toast.
		Steps.until(() -> screen.isFinishing());
		assertEquals(screen.getString(R.string.res_review_sent), ShadowToast.getTextOfLatestToast());
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());

		writer.pause().stop().destroy();
		// The result is handed back by hand before restart and resume; the reload must show the
		// new text first, keep the count at 2 because the user's review is replaced rather than
		// added, and move the average to 4.
		shadowOf(reviews).receiveResult(write, Activity.RESULT_OK, null);
		controller.restart().resume();
		Steps.until(() -> list.getAdapter() != null && "Better in co-op".equals(Steps.text(list, 0, R.id.txtText)));
		assertEquals("(2)", count(reviews));
		assertEquals(4f, ((RatingBar) reviews.findViewById(R.id.ratingGame)).getRating(), 0.01);
	}

	@Test
	public void myReviewsListTheirGamesAndOpenThatGamesReviews() throws Exception {
		Intent intent = new Intent().putExtra("ar.com.lorvabex.xbox.GamerTag", "Stand In");
		UserReviewsActivity screen = Robolectric.buildActivity(UserReviewsActivity.class, intent).setup().get();
		ListView list = screen.findViewById(R.id.listViewItems);
		Steps.until(() -> list.getAdapter() != null);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Halo: Reach", Steps.text(list, 0, R.id.txtGameTitle));
		assertEquals("Too hard", Steps.text(list, 0, R.id.txtText));

		// Steps.tapRow clicks with a freshly made row view; the started intent must carry that
		// row's game as a serializable extra.
		Steps.tapRow(list, 0);
		Intent reviews = shadowOf(screen).getNextStartedActivity();
		assertEquals(ReviewsActivity.class.getName(), reviews.getComponent().getClassName());
		assertEquals("1297287142", ((Game) reviews.getSerializableExtra("ar.com.lorvabex.xbox.Game")).getIdGame());
	}

	@Test
	public void aFriendsReviewsWithNoProfileCachedShowThatFriendAndOnRefreshTheirReviews() throws Exception {
		Intent intent = new Intent().putExtra("ar.com.lorvabex.xbox.GamerTag", "Friend One");
		UserReviewsActivity screen = Robolectric.buildActivity(UserReviewsActivity.class, intent).setup().get();
		// With no profile cached for Friend One the header still shows that gamertag; only the
		// refresh tap then loads that gamer's reviews.
		Steps.until(() -> "Friend One".equals(((TextView) screen.findViewById(R.id.txtGamerTag)).getText().toString()));
		screen.findViewById(R.id.btnRefresh).performClick();
		ListView list = screen.findViewById(R.id.listViewItems);
		Steps.until(() -> list.getAdapter() != null);
		assertEquals("Great game", Steps.text(list, 0, R.id.txtText));
	}

	@Test
	public void withNoNetworkTheReviewsScreenSaysSoInRed() throws Exception {
		// Clearing the active network before the screen is built makes the load end with an empty
		// adapter and the no-network message shown in red.
		Steps.offline();
		ReviewsActivity screen = reviewsOfHalo(false).get();
		ListView list = screen.findViewById(R.id.listViewItems);
		Steps.until(() -> list.getAdapter() != null);
		assertEquals(0, list.getAdapter().getCount());
		TextView status = screen.findViewById(R.id.txtMessages);
		assertEquals(screen.getString(R.string.res_noNetwork), status.getText().toString());
		assertEquals(Color.RED, status.getCurrentTextColor());
	}
}
