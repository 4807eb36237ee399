/*
 * Collects the fields of a new event on a preference screen and keeps each row's summary in step
 * with the stored values. onCreate loads the screen and wires the date and time rows to picker
 * dialogs, whose listeners store the chosen parts as separate int preferences. setValues rebuilds
 * the summaries from those preferences, and it runs again after every shared-preference change
 * while the activity is resumed. onStart hands FillArrays to the handler so the game and friend
 * lists are filled from cached JSON files for the stored gamer tag. The OK button finishes with
 * RESULT_OK only when description, game and slots are all stored; otherwise the RESULT_CANCELED
 * set in onResume stands.
 */
package ar.com.lorvabex.xbox.pro.ui;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TimePicker;
import android.widget.Toast;

import ar.com.lorvabex.xbox.pro.R;
import ar.com.lorvabex.xbox.pro.logic.Comparators;
import ar.com.lorvabex.xbox.pro.model.Game;
import ar.com.lorvabex.xbox.pro.model.Gamer;
import ar.com.lorvabex.xbox.pro.model.ListFriends;
import ar.com.lorvabex.xbox.pro.model.ListGames;
import ar.com.lorvabex.xbox.pro.model.MultipleSelectionList;
import ar.com.lorvabex.xbox.pro.util.Utilities;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;

public class AddEventsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener,
		Preference.OnPreferenceChangeListener {

	/**
	 * Parallel arrays filled by FillArrays in the same sorted order, so the title at index i
	 * belongs to the game id at index i; both stay null until games have been loaded.
	 */
	String[] GamesTitles = null;
	String[] GamesId = null;
	/**
	 * Read in onCreate; while it is null, FillArrays leaves both lists untouched.
	 */
	String sGamerTag = null;

	/**
	 * Ids passed to showDialog and matched in onCreateDialog.
	 */
	private static final int DIALOG_DATE_EVENT = 1;
	private static final int DIALOG_TIME_EVENT = 2;

	@Override
	protected void onStart() {

		super.onStart();
		setValues();

		// The worker thread only posts an empty message, so FillArrays runs through the handler on
		// the handler's own thread, where it may touch the preference views, after setValues has
		// set the summaries.
		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {
				handler.sendEmptyMessage(0);
			}
		});
		thread.start();

	}

	/**
	 * Fills the game list from the <tag>_games.json cache and the invitation list from
	 * <tag>_friends.json. When a file yields nothing, a single placeholder entry serves as both
	 * label and value, and GamesId is left as it was, so choosing the placeholder sets no game
	 * summary.
	 */
	public void FillArrays() {

		ListPreference hubSpinnerGames = (ListPreference) this.getPreferenceScreen().findPreference("userEventGame");

		MultipleSelectionList hubSpinner = (MultipleSelectionList) this.getPreferenceScreen().findPreference(
				"userEventInvitations");

		if (sGamerTag != null) {

			ListGames games = Utilities.load(sGamerTag + "_games.json");

			if (games != null) {

				ArrayList<Game> list = new ArrayList<Game>(games.getGames());
				// Ordeno con el criterio 2 y restauro el anterior
				int iSort = Comparators.SortGames;
				Comparators.SortGames = 2;
				Collections.sort(list, Comparators.comparatorGame);
				Comparators.SortGames = iSort;

				GamesTitles = new String[list.size()];
				GamesId = new String[list.size()];

				// Example: sorted games A with id "10" and B with id "20" give titles {A, B} and
				// ids {"10", "20"}; the ids are what the list stores when one is chosen.
				for (int i = 0; i < list.size(); i++) {
					GamesTitles[i] = list.get(i).getTitle();
					GamesId[i] = list.get(i).getIdGame();
				}

				hubSpinnerGames.setEntries(GamesTitles);
				hubSpinnerGames.setEntryValues(GamesId);

			} else {
				String[] entriesGames = { "No Games" };

				hubSpinnerGames.setEntries(entriesGames);
				hubSpinnerGames.setEntryValues(entriesGames);

			}

			ListFriends friendsList = Utilities.load(sGamerTag + "_friends.json");

			if (friendsList != null && friendsList.getFriends() != null) {

				ArrayList<Gamer> list = new ArrayList<Gamer>(friendsList.getFriends());
				Collections.sort(list, comparator);

				String[] entries = new String[list.size()];

				// Gamer tags serve as both label and stored value, so the chosen invitations are
				// saved as tags.
				for (int i = 0; i < list.size(); i++)
					entries[i] = list.get(i).getGamerTag();

				hubSpinner.setEntries(entries);
				hubSpinner.setEntryValues(entries);
			} else {
				String[] entries = { "No Friends" };
				hubSpinner.setEntries(entries);
				hubSpinner.setEntryValues(entries);
			}
		}
	}

	/**
	 * Comparator to sort Gamer list by gamer tag, ignoring case.
	 */
	public Comparator<Gamer> comparator = new Comparator<Gamer>() {
		public int compare(Gamer gamer1, Gamer gamer2) {

			String gamerTag1 = gamer1.getGamerTag();
			String gamerTag2 = gamer2.getGamerTag();
			return gamerTag1.compareToIgnoreCase(gamerTag2);
		}
	};

	/**
	 * Created during field initialisation, so it is bound to the looper of the thread that builds
	 * the activity; any message, whatever its what value, triggers FillArrays.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			FillArrays();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.addevent);

		sGamerTag = Utilities.getPreferenceString("GamerTag", null);

		setContentView(R.layout.addeventlayout);

		Preference dateEvent = findPreference("userEventDate");
		dateEvent.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {

				showDialog(DIALOG_DATE_EVENT);
				return true;
			}
		});

		Preference timeEvent = findPreference("userEventTime");
		timeEvent.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {

				showDialog(DIALOG_TIME_EVENT);
				return true;
			}
		});

		final Button btnOK = (Button) findViewById(R.id.btnOK);
		btnOK.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				// Fields are checked in this order and the first null one stops with its own
				// toast, so only one error shows per click.
				String sDescription = Utilities.getPreferenceString("userEventDescription", null);
				if (sDescription == null) {
					Toast.makeText(AddEventsActivity.this, R.string.res_errorDescription, Toast.LENGTH_SHORT).show();
					return;
				}

				String sGame = Utilities.getPreferenceString("userEventGame", null);
				if (sGame == null) {
					Toast.makeText(AddEventsActivity.this, R.string.res_errorGame, Toast.LENGTH_SHORT).show();
					return;
				}

				String sSlots = Utilities.getPreferenceString("userEventSlots", null);
				if (sSlots == null) {
					Toast.makeText(AddEventsActivity.this, R.string.res_errorSlots, Toast.LENGTH_SHORT).show();
					return;
				}

				// Replaces the RESULT_CANCELED set in onResume.
				setResult(RESULT_OK);
				SetFinish();
			}

		});
	}

	private void SetFinish() {
		finish();
	}

	/**
	 * Pads to two digits: 7 becomes "07", while 12 stays "12".
	 */
	private String TwoDigits(int iValue) {

		return (iValue < 10) ? "0" + iValue : iValue + "";
	}

	// the callback received when the user "sets" the date in the
	// dialog
	private DatePickerDialog.OnDateSetListener dateEventListener = new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

			// monthOfYear is zero-based as in Calendar, so March is stored as 2 and can go
			// straight back into Calendar.set and DatePickerDialog.
			Utilities.setPreferenceInt("dayEvent", dayOfMonth);
			Utilities.setPreferenceInt("monthEvent", monthOfYear);
			Utilities.setPreferenceInt("yearEvent", year);

			Calendar c = Calendar.getInstance();
			c.set(year, monthOfYear, dayOfMonth);
			// dateFormat is stored as a string and parsed to the int that getDate takes, with "0"
			// when unset.
			String sDate = Utilities.getDate(Integer.parseInt(Utilities.getPreferenceString("dateFormat", "0")),
					c.getTime());
			findPreference("userEventDate").setSummary(sDate);

		}
	};

	private TimePickerDialog.OnTimeSetListener timeEventListener = new TimePickerDialog.OnTimeSetListener() {

		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

			Utilities.setPreferenceInt("hoursEvent", hourOfDay);
			Utilities.setPreferenceInt("minuteEvent", minute);

			String sHour = TwoDigits(hourOfDay);
			String sMinute = TwoDigits(minute);

			findPreference("userEventTime").setSummary(sHour + ":" + sMinute);
		}
	};

	@Override
	protected Dialog onCreateDialog(int id) {

		switch (id) {
		case DIALOG_DATE_EVENT:
			// Unset date parts fall back to today, as in setValues.
			Calendar c = Calendar.getInstance();
			int iDayEvent = Utilities.getPreferenceInt("dayEvent", c.get(Calendar.DAY_OF_MONTH));
			int iMonthEvent = Utilities.getPreferenceInt("monthEvent", c.get(Calendar.MONTH));
			int iYearEvent = Utilities.getPreferenceInt("yearEvent", c.get(Calendar.YEAR));

			// Managed dialogs are created once per id and reused on later showDialog calls, so
			// these stored values only seed the first opening.
			return new DatePickerDialog(this, dateEventListener, iYearEvent, iMonthEvent, iDayEvent);

		case DIALOG_TIME_EVENT:
			int iHoursEvent = Utilities.getPreferenceInt("hoursEvent", 0);
			int iMinutesEvent = Utilities.getPreferenceInt("minuteEvent", 0);

			// true selects the 24-hour view; an unset time opens at 00:00.
			return new TimePickerDialog(this, timeEventListener, iHoursEvent, iMinutesEvent, true);

		}
		// Unknown ids produce no dialog.
		return null;
	}

	@Override
	protected void onResume() {

		super.onResume();
		// Resets the default result on each resume, so leaving by any path other than OK reports
		// cancellation.
		this.setResult(RESULT_CANCELED);

		// Set up a listener whenever a key changes
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Unregister the listener
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

		// Free-text rows show their stored text as the summary.
		if (key.equalsIgnoreCase("userEventDescription") || key.equalsIgnoreCase("userEventMessage")) {
			findPreference(key).setSummary(Utilities.getPreferenceString(key, null));
		}

		if (key.equalsIgnoreCase("userEventGame")) {
			// Recupero el ID de juego
			String sGameId = Utilities.getPreferenceString(key, null);

			// GamesId is null until FillArrays has loaded games, and then no summary or title is
			// set. The id match ignores case and stops at the first hit.
			if (GamesId != null) {
				// Recorro la lista de juegos para saber cual es
				for (int i = 0; i < GamesId.length; i++) {
					if (GamesId[i].equalsIgnoreCase(sGameId)) {
						findPreference(key).setSummary(GamesTitles[i]);
						// Guardo nombre de juego
						Utilities.setPreferenceString("userEventGameTitle", GamesTitles[i]);
						break;
					}
				}
			}
		}
		// Runs for every changed key, including the int parts written by the picker listeners, so
		// the date, time and slots summaries are rebuilt after each change while the listener is
		// registered.
		setValues();

	}

	/**
	 * Rebuilds the time, date and slots summaries from stored values. Example: with hoursEvent 9
	 * and minuteEvent 5 the time reads "09:05"; with nothing stored it reads "00:00" and the date
	 * shows today.
	 */
	void setValues() {

		// Recupero valor anterior de hora
		int hourOfDay = Utilities.getPreferenceInt("hoursEvent", 0);
		int minute = Utilities.getPreferenceInt("minuteEvent", 0);

		String sHour = TwoDigits(hourOfDay);
		String sMinute = TwoDigits(minute);

		findPreference("userEventTime").setSummary(sHour + ":" + sMinute);
		// Recupero valor anterior de fecha

		Calendar c = Calendar.getInstance();
		int iDayEvent = Utilities.getPreferenceInt("dayEvent", c.get(Calendar.DAY_OF_MONTH));
		int iMonthEvent = Utilities.getPreferenceInt("monthEvent", c.get(Calendar.MONTH));
		int iYearEvent = Utilities.getPreferenceInt("yearEvent", c.get(Calendar.YEAR));

		c.set(iYearEvent, iMonthEvent, iDayEvent);
		String sDate = Utilities.getDate(Integer.parseInt(Utilities.getPreferenceString("dateFormat", "0")),
				c.getTime());
		findPreference("userEventDate").setSummary(sDate);

		// Recupero valor anterior de plazas
		findPreference("userEventSlots").setSummary(Utilities.getPreferenceString("userEventSlots", null));

	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {

		// Returning false tells the framework not to store the new value for any preference this
		// listener is attached to.
		return false;
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();
	}

}
