/*
 * Drives MultipleSelectionList through its dialog: with Friend Two already ticked, a click on the
 * third row adds Other, and closing with a positive result stores both ticks. The stored value is
 * read back as an array and as the lower-case comma list, and null or empty input to each reader
 * gives null.
 */
package ar.com.lorvabex.xbox.pro.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.app.AlertDialog;
import android.preference.PreferenceManager;

@RunWith(RobolectricTestRunner.class)
public class MultipleSelectionListTest {

	@Test
	public void ticksAreStoredAndReadBackAsTheLowerCaseCommaListTheFriendAlertsCheck() {
		MultipleSelectionList list = new MultipleSelectionList(RuntimeEnvironment.getApplication(), null);
		list.setKey("wichFriends");
		// Preferences are cleared after setKey so no earlier stored wichFriends value affects the
		// ticks.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().clear().commit();
		list.setEntries(new String[] { "Friend One", "Friend Two", "Other" });
		list.setEntryValues(new String[] { "Friend One", "Friend Two", "Other" });
		list.setValue("Friend Two");

		AlertDialog.Builder builder = new AlertDialog.Builder(RuntimeEnvironment.getApplication());
		list.onPrepareDialogBuilder(builder);
		AlertDialog dialog = builder.create();
		dialog.show();
		// Position 2 is the third entry, Other.
		dialog.getListView().performItemClick(dialog.getListView(), 2, 2);
		// true is the positive result, which keeps the ticks.
		list.onDialogClosed(true);

		assertArrayEquals(new String[] { "Friend Two", "Other" }, MultipleSelectionList.parseStoredValue(list.getValue()));
		// The list starts with a comma and lowercases each tag: Friend Two and Other give ,friend
		// two,other.
		assertEquals(",friend two,other", MultipleSelectionList.commaSeparated(list.getValue()));
		assertNull(MultipleSelectionList.parseStoredValue(null));
		assertNull(MultipleSelectionList.commaSeparated(""));
	}
}
