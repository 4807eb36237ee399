package ar.com.lorvabex.xbox.pro.model;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import android.app.AlertDialog;
import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

/**
 * A ListPreference that lets the user tick several entries. The ticked values are stored joined
 * by SEPARATOR; parseStoredValue splits them again.
 */
public class MultipleSelectionList extends ListPreference {

	/**
	 * split takes a regex, where "|" alone would split between every character; parseStoredValue
	 * escapes it.
	 */
	private static final String SEPARATOR = "|";
	private boolean[] checked = new boolean[0];

	public MultipleSelectionList(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setEntries(CharSequence[] entries) {
		super.setEntries(entries);
		// checked follows the entry count; entry values must list the same choices in the same
		// order.
		checked = new boolean[entries.length];
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		CharSequence[] values = getEntryValues();
		String[] stored = parseStoredValue(getValue());
		List<String> selected = Arrays.asList(stored == null ? new String[0] : stored);
		for (int i = 0; i < checked.length; i++)
			checked[i] = selected.contains(values[i].toString());
		// The dialog edits checked in place; nothing is stored until OK.
		builder.setMultiChoiceItems(getEntries(), checked, (dialog, which, isChecked) -> checked[which] = isChecked);
		builder.setPositiveButton(android.R.string.ok, this);
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		if (!positiveResult)
			return;
		CharSequence[] values = getEntryValues();
		StringBuilder value = new StringBuilder();
		for (int i = 0; i < checked.length; i++)
			if (checked[i]) {
				if (value.length() > 0)
					value.append(SEPARATOR);
				value.append(values[i]);
			}
		// Nothing ticked stores "", which parseStoredValue reads back as null.
		if (callChangeListener(value.toString()))
			setValue(value.toString());
	}

	/** The stored values one by one, or null when nothing is stored. */
	public static String[] parseStoredValue(CharSequence value) {
		if (value == null || value.length() == 0)
			return null;
		// "a|b" gives {"a", "b"}.
		return value.toString().split("\\" + SEPARATOR);
	}

	/** The stored values in lower case, each behind a comma: ",tag1,tag2"; null when nothing is stored. */
	public static String commaSeparated(String value) {
		String[] values = parseStoredValue(value);
		if (values == null)
			return null;
		StringBuilder result = new StringBuilder();
		for (String v : values)
			result.append(',').append(v.toLowerCase(Locale.getDefault()));
		return result.toString();
	}
}
