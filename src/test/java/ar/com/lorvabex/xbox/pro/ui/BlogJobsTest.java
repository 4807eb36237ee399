/*
 * Signs in before each test, then drives the blog screens. BlogActivity lists the first blog's
 * posts; its blog button picks Xbox Wire, which is stored as selectedBlog 2 and reloads the list,
 * and tapping a row starts BlogItemActivity with that post. BlogItemActivity shows the author,
 * opens the post's link, and its refresh button opens the comments screen, which still loads when
 * no gamer tag is saved.
 */
package ar.com.lorvabex.xbox.pro.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;
import ar.com.lorvabex.xbox.pro.R;
import ar.com.lorvabex.xbox.pro.logic.DataManager;
import ar.com.lorvabex.xbox.pro.model.BlogItem;
import ar.com.lorvabex.xbox.pro.util.Utilities;

/** The blogs and their chooser, a blog post and its comments, against the maker's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BlogJobsTest {

	@Before
	public void signedIn() throws Exception {
		Steps.signedIn();
	}

	@Test
	public void theFirstBlogIsListedAnotherIsChosenAndItsPostOpens() throws Exception {
		BlogActivity screen = Robolectric.buildActivity(BlogActivity.class).setup().get();
		ListView list = screen.findViewById(R.id.listViewItems);
		// The list and sBlogsTitles are both filled asynchronously, so the test waits for both
		// before using the blog button.
		Steps.until(() -> list.getAdapter() != null && screen.sBlogsTitles != null);
		assertEquals("New update is out", Steps.text(list, 0, R.id.txtTitle));

		screen.findViewById(R.id.btnBlogs).performClick();
		Steps.pick("Xbox Wire");
		// The wait needs the stored selection, a single row and its new title together, so a list
		// still showing the old blog does not pass.
		Steps.until(() -> "2".equals(Utilities.getPreferenceString("selectedBlog", "1")) && list.getAdapter().getCount() == 1
				&& "Spring sale".equals(Steps.text(list, 0, R.id.txtTitle)));
		Steps.tapRow(list, 0);
		Intent post = shadowOf(screen).getNextStartedActivity();
		assertEquals(BlogItemActivity.class.getName(), post.getComponent().getClassName());
		// The started intent carries the whole BlogItem as a serializable extra; the chosen post's
		// id is 2001.
		assertEquals("2001", ((BlogItem) post.getSerializableExtra("ar.com.lorvabex.xbox.BlogItem")).getIdItem());
	}

	@Test
	public void aPostShowsItsAuthorOpensItsLinkAndListsItsComments() throws Exception {
		// The post is fetched straight through DataManager, without going through the list screen.
		BlogItem item = DataManager.getBlogItems().get(0);
		Intent intent = new Intent().putExtra("ar.com.lorvabex.xbox.BlogItem", item);
		BlogItemActivity screen = Robolectric.buildActivity(BlogItemActivity.class, intent).setup().get();
		// txtTime begins with the author followed by a line break.
		assertTrue(((TextView) screen.findViewById(R.id.txtTime)).getText().toString().startsWith("Editor, Staff\n"));
		// Tapping the title starts an activity whose data is the post's link.
		screen.findViewById(R.id.txtTitle).performClick();
		assertEquals("http://blog.example/1001", shadowOf(screen).getNextStartedActivity().getDataString());

		// The refresh button opens the comments screen; its intent is then used to build that
		// screen.
		screen.findViewById(R.id.btnRefresh).performClick();
		Intent open = shadowOf(screen).getNextStartedActivity();
		BlogItemCommentsActivity comments = Robolectric.buildActivity(BlogItemCommentsActivity.class, open).setup().get();
		ListView list = comments.findViewById(R.id.listViewItems);
		Steps.until(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
		assertEquals("reader1", Steps.text(list, 0, R.id.txtGamerTag));
		assertEquals("Nice", Steps.text(list, 0, R.id.txtText));
	}

	@Test
	public void withNoGamerTagSavedAPostStillOpensItsComments() throws Exception {
		// With GamerTag cleared, the comments screen must still load without a saved tag.
		Utilities.setPreferenceString("GamerTag", null, false);
		Intent intent = new Intent().putExtra("ar.com.lorvabex.xbox.BlogItem", DataManager.getBlogItems().get(0));
		BlogItemActivity screen = Robolectric.buildActivity(BlogItemActivity.class, intent).setup().get();
		screen.findViewById(R.id.btnRefresh).performClick();
		Intent open = shadowOf(screen).getNextStartedActivity();
		BlogItemCommentsActivity comments = Robolectric.buildActivity(BlogItemCommentsActivity.class, open).setup().get();
		ListView list = comments.findViewById(R.id.listViewItems);
		// Reaching one listed comment is the whole check here.
		Steps.until(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
	}
}
