/*
 * Drives the inbox screen and checks each row action by reading the XboxLive data back. Tests sign
 * in through DataManager and open MessagesActivity. They act on a row through tap, which clicks
 * the row and then a labelled item of the pop-up it opens, and yes answers confirmation dialogs.
 * For the first account the inbox starts with three rows: unread message 101, a friend request,
 * and read picture message 100.
 */
package ar.com.lorvabex.xbox.pro.ui;

import static ar.com.lorvabex.xbox.pro.ui.Steps.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import ar.com.lorvabex.xbox.pro.Accounts;
import ar.com.lorvabex.xbox.pro.Device;
import ar.com.lorvabex.xbox.pro.R;
import ar.com.lorvabex.xbox.pro.Start;
import ar.com.lorvabex.xbox.pro.logic.DataManager;
import ar.com.lorvabex.xbox.pro.model.Message;
import ar.com.lorvabex.xbox.pro.util.Utilities;
import standin.xbox.XboxLive;

/** The messages screen against the Xbox Live stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MessagesActivityTest {

	/** Signs in through the app's login and caches the gamer and the friends, as the home screen does. */
	public static String signIn(String email, String password) throws Exception {
		// The gamertag is stored as the GamerTag preference before the gamer and friends are
		// fetched, so screens opened later use this account. The asserts fail the test early if
		// either fetch returns null.
		Accounts.standIn(email, password);
		String tag = DataManager.loginUser();
		Utilities.setPreferenceString("GamerTag", tag, false);
		assertNotNull(DataManager.getGamer(tag));
		assertNotNull(DataManager.getFriends(tag));
		return tag;
	}

	static MessagesActivity inbox(String email, String password) throws Exception {
		signIn(email, password);
		MessagesActivity screen = Robolectric.buildActivity(MessagesActivity.class).setup().get();
		// Returns only once the list has an adapter, so callers can read rows right away.
		until(() -> list(screen).getAdapter() != null);
		return screen;
	}

	static ListView list(MessagesActivity screen) {
		return screen.findViewById(R.id.listViewItems);
	}

	static String row(MessagesActivity screen, int row, int id) {
		ListView list = list(screen);
		// Builds a fresh row view from the adapter with no view to recycle, so the read does not
		// depend on which rows are on screen.
		return ((TextView) list.getAdapter().getView(row, null, list).findViewById(id)).getText().toString();
	}

	/** Taps the message's row, then that item of its pop-up. */
	static void tap(MessagesActivity screen, int messageId, int action) {
		ListView list = list(screen);
		// Clicks every row whose Message id matches, then clicks the entry whose text equals the
		// action's label in the latest pop-up window. The assertion fails when Start.click finds
		// no such label.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (((Message) list.getAdapter().getItem(i)).getId() == messageId)
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
		assertTrue(Start.click(shadowOf(screen.getApplication()).getLatestPopupWindow().getContentView(), screen.getString(action)));
	}

	static XboxLive.Friend relation(String tag, String other) {
		// Returns the entry for other in tag's friend list, or null when there is none. The tests
		// read its state as friend, pending or waiting.
		return XboxLive.gamer(tag).friends.stream().filter(f -> f.gamertag.equals(other)).findFirst().orElse(null);
	}

	static XboxLive.Message message(String tag, int id) {
		return XboxLive.gamer(tag).messages.stream().filter(m -> m.id == id).findFirst().orElse(null);
	}

	static void yes() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void theInboxShowsTheServersUnreadMessagesRequestsAndReadMessagesUnderTheirHeaders() throws Exception {
		MessagesActivity screen = inbox("standin@example.com", "secret");
		// Expected rows in order: unread, then the request, then read, each with its section
		// header. In the list the texts end in ...
		String[] tags = { "Friend One", "New Guy", "Friend One" }, texts = { "Want to play tonight?...", "sent you a friend request", "Look at this..." };
		int[] headers = { R.string.res_unread, R.string.res_request, R.string.res_read };
		assertEquals(3, list(screen).getAdapter().getCount());
		for (int i = 0; i < 3; i++) {
			assertEquals(tags[i], row(screen, i, R.id.txtFriendGamerTag));
			assertEquals(texts[i], row(screen, i, R.id.txtText));
			assertEquals(screen.getString(headers[i]), row(screen, i, R.id.txtHeader));
		}
		assertEquals(View.VISIBLE, screen.findViewById(R.id.btnAdd).getVisibility());
	}

	@Test
	public void readShowsTheTextAndMarksItReadAndAPictureMessageOpensItsScreenWithTextAndImage() throws Exception {
		MessagesActivity screen = inbox("standin@example.com", "secret");
		tap(screen, 101, R.string.res_readM);
		until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("Want to play tonight?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertTrue(message("Stand In", 101).read);
		// Reading 101 moves it out of the unread section, so row 1 now carries the read header.
		assertEquals(screen.getString(R.string.res_read), row(screen, 1, R.id.txtHeader));

		tap(screen, 100, R.string.res_readM);
		// A picture message opens MessagePictureActivity instead of a dialog. Its text lacks the
		// list's trailing ..., and the image view's drawable stops being the xboxcom resource once
		// the picture is set.
		until(() -> shadowOf(screen).peekNextStartedActivity() != null);
		Intent picture = shadowOf(screen).getNextStartedActivity();
		assertEquals(MessagePictureActivity.class.getName(), picture.getComponent().getClassName());
		MessagePictureActivity shown = Robolectric.buildActivity(MessagePictureActivity.class, picture).setup().get();
		assertEquals("Look at this", ((TextView) shown.findViewById(R.id.txtMessage)).getText().toString());
		until(() -> shadowOf(((ImageView) shown.findViewById(R.id.imgMessage)).getDrawable()).getCreatedFromResId() != R.drawable.xboxcom);
	}

	@Test
	public void deleteAcceptAndBlockChangeTheServersData() throws Exception {
		MessagesActivity screen = inbox("standin@example.com", "secret");
		tap(screen, 101, R.string.res_delete);
		until(() -> list(screen).getAdapter().getCount() == 2);
		assertNull(message("Stand In", 101));

		// With 101 deleted, the request is the first row.
		int request = ((Message) list(screen).getAdapter().getItem(0)).getId();
		tap(screen, request, R.string.res_accept);
		until(() -> "friend".equals(relation("Stand In", "New Guy").state));
		assertEquals("friend", relation("New Guy", "Stand In").state);
		until(() -> ShadowToast.shownToastCount() == 1);

		// Block changes nothing until the confirmation is answered. Then the sender is blocked and
		// every message of the signed-in gamer is gone.
		tap(screen, 100, R.string.res_block);
		assertTrue(XboxLive.gamer("Stand In").blocked.isEmpty());
		yes();
		until(() -> XboxLive.gamer("Stand In").blocked.contains("Friend One"));
		assertTrue(XboxLive.gamer("Stand In").messages.isEmpty());
		until(() -> ShadowToast.shownToastCount() == 2);
	}

	@Test
	public void aDeleteWithNoMessagesTokenYetWorksAndOneTheSiteRefusesKeepsTheMessageAndSaysSo() throws Exception {
		MessagesActivity screen = inbox("standin@example.com", "secret");
		// With the messages token cleared, a delete still succeeds. After expireSessions the
		// server refuses, so the unexpected-error toast appears and 101 stays both in the list and
		// in XboxLive.
		DataManager.TOKEN_MESSAGES = null;
		tap(screen, 100, R.string.res_delete);
		until(() -> message("Stand In", 100) == null);
		XboxLive.expireSessions();
		tap(screen, 101, R.string.res_delete);
		until(() -> ShadowToast.shownToastCount() == 1);
		assertEquals(screen.getString(R.string.res_unexpected), ShadowToast.getTextOfLatestToast());
		assertEquals(2, list(screen).getAdapter().getCount());
		assertNotNull(message("Stand In", 101));
	}

	@Test
	public void declineAsksFirstThenDropsTheRequest() throws Exception {
		MessagesActivity screen = inbox("standin@example.com", "secret");
		// The request is row 1 before any action. The settle shows that decline waits for
		// confirmation; after yes, both gamers lose the relation.
		int request = ((Message) list(screen).getAdapter().getItem(1)).getId();
		tap(screen, request, R.string.res_decline);
		Device.settle(300);
		assertEquals("pending", relation("Stand In", "New Guy").state);
		yes();
		until(() -> relation("Stand In", "New Guy") == null);
		assertNull(relation("New Guy", "Stand In"));
		until(() -> ShadowToast.shownToastCount() == 1);
	}

	@Test
	public void addFriendSendsTheSenderARequest() throws Exception {
		MessagesActivity screen = inbox("friend@example.com", "hunter2");
		// Signed in as the second account, add friend on message 99 leaves the sender's side
		// waiting and the receiver's side pending.
		tap(screen, 99, R.string.res_addFriend);
		until(() -> relation("Friend One", "New Guy") != null);
		assertEquals("waiting", relation("Friend One", "New Guy").state);
		assertEquals("pending", relation("New Guy", "Friend One").state);
		until(() -> ShadowToast.shownToastCount() == 1);
	}

	@Test
	public void offlineTheInboxSaysSoInRed() throws Exception {
		signIn("standin@example.com", "secret");
		// With no active network the screen sets no adapter and shows the no-network text in red.
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		MessagesActivity screen = Robolectric.buildActivity(MessagesActivity.class).setup().get();
		TextView status = screen.findViewById(R.id.txtMessages);
		until(() -> status.getCurrentTextColor() == Color.RED);
		assertEquals(screen.getString(R.string.res_noNetwork), status.getText().toString());
		assertNull(list(screen).getAdapter());
	}
}
