/*
 * Checks the message composer in three situations: a reply started from the inbox, a send to
 * picked friends plus a typed gamertag, and the cases where nothing may be delivered. Delivery is
 * judged by reading the recipients' message lists in XboxLive, and the outcome by the latest
 * toast.
 */
package ar.com.lorvabex.xbox.pro.ui;

import static ar.com.lorvabex.xbox.pro.ui.MessagesActivityTest.inbox;
import static ar.com.lorvabex.xbox.pro.ui.MessagesActivityTest.signIn;
import static ar.com.lorvabex.xbox.pro.ui.MessagesActivityTest.tap;
import static ar.com.lorvabex.xbox.pro.ui.Steps.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.TextView;
import ar.com.lorvabex.xbox.pro.Device;
import ar.com.lorvabex.xbox.pro.R;
import standin.xbox.XboxLive;

/** Sending a message to the Xbox Live stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MessageSendActivityTest {

	/**
	 * Returns the gamer's message list from XboxLive, so its size shows whether a send arrived.
	 * Friend One holds two messages before any send, so a delivered one lands at index 2.
	 */
	static List<XboxLive.Message> inboxOf(String tag) {
		return XboxLive.gamer(tag).messages;
	}

	/**
	 * Opens the composer with the given intent, fills the other-gamertag and text fields, then
	 * presses OK. The screen is returned so callers can check isFinishing, which is true for the
	 * valid sends here and false for the rejected ones.
	 */
	static MessageSendActivity send(Intent intent, String other, String text) {
		MessageSendActivity screen = Robolectric.buildActivity(MessageSendActivity.class, intent).setup().get();
		((TextView) screen.findViewById(R.id.txtOtherUser)).setText(other);
		((TextView) screen.findViewById(R.id.txtMessage)).setText(text);
		screen.findViewById(R.id.ok_button).performClick();
		return screen;
	}

	@Test
	public void replySendsTheTextToTheSender() throws Exception {
		MessagesActivity inbox = inbox("standin@example.com", "secret");
		tap(inbox, 101, R.string.res_response);
		// The reply item starts the composer with the sender's gamertag in the MessageTo extra, so
		// the typed recipient can stay empty.
		Intent reply = shadowOf(inbox).getNextStartedActivity();
		assertEquals("Friend One", reply.getStringExtra("ar.com.lorvabex.xbox.MessageTo"));
		assertTrue(send(reply, "", "Yes, at nine").isFinishing());
		until(() -> inboxOf("Friend One").size() == 3);
		XboxLive.Message got = inboxOf("Friend One").get(2);
		assertEquals("Stand In", got.from);
		assertEquals("Yes, at nine", got.text);
		until(() -> RuntimeEnvironment.getApplication().getString(R.string.res_MessageSent).equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void theFriendsPickedAndTheOtherGamertagAllReceiveIt() throws Exception {
		signIn("standin@example.com", "secret");
		MessageSendActivity screen = Robolectric.buildActivity(MessageSendActivity.class).setup().get();
		// The friends field opens a choice dialog. Item 0 (Friend One) is checked and confirmed
		// with the positive button, and idling the looper lets the field show the choice.
		screen.findViewById(R.id.txtFriends).performClick();
		AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(picker).clickOnItem(0);
		picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("Friend One", ((TextView) screen.findViewById(R.id.txtFriends)).getText().toString());
		((TextView) screen.findViewById(R.id.txtOtherUser)).setText("New Guy");
		((TextView) screen.findViewById(R.id.txtMessage)).setText("Party at eight");
		screen.findViewById(R.id.ok_button).performClick();
		until(() -> inboxOf("New Guy").size() == 1 && inboxOf("Friend One").size() == 3);
		assertEquals("Party at eight", inboxOf("Friend One").get(2).text);
		// Both recipients get the message, yet only one toast is shown.
		until(() -> ShadowToast.shownToastCount() == 1);
	}

	@Test
	public void nothingIsSentWithoutTextOrRecipientsToAnUnknownGamertagOrOffline() throws Exception {
		signIn("standin@example.com", "secret");
		Intent toFriend = new Intent(RuntimeEnvironment.getApplication(), MessageSendActivity.class).putExtra("ar.com.lorvabex.xbox.MessageTo", "Friend One");
		ConnectivityManager network = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
		NetworkInfo online = network.getActiveNetworkInfo();
		// With no active network the send fails with the not-sent toast. The saved network info is
		// put back afterwards so the later cases run online.
		shadowOf(network).setActiveNetworkInfo(null);
		send(toFriend, "", "Hello?");
		until(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.res_MessageNotSent), ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		shadowOf(network).setActiveNetworkInfo(online);

		// Empty text, or no recipient at all (a bare intent and an empty gamertag), keeps the
		// screen open, and after the settle no toast has appeared.
		assertFalse(send(toFriend, "", "").isFinishing());
		assertFalse(send(new Intent(), "", "Hello?").isFinishing());
		Device.settle(300);
		assertNull(ShadowToast.getTextOfLatestToast());

		// The intent still names Friend One, yet the unknown gamertag stops the whole send: the
		// toast names that gamertag and Friend One's count stays at two.
		send(toFriend, "Nobody Here", "Hello?");
		until(() -> ShadowToast.getTextOfLatestToast() != null);
		assertTrue(ShadowToast.getTextOfLatestToast().contains("Nobody Here"));

		assertEquals(2, inboxOf("Friend One").size());
	}
}
