/*
 * Lists the signed-in gamer's user events and lets them register, unregister, delete, create
 * events and set calendar reminders. onCreate loads the cached gamer and games, then starts
 * GetUserEvents. Each background task calls DataManager off the UI thread and passes the refreshed
 * list to showUserEvents, which refills the userEvents list behind the adapter. The event field
 * holds the last tapped item and is read later by the tasks, askReminder and DeleteCalendarEntry.
 * Reminder rows are tracked in the preference "Reminder_Event_<id>", where -1 means none, and
 * onStart fills calNames and calIds before any reminder dialog can use them.
 */
package ar.com.lorvabex.xbox.pro.ui;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import ar.com.lorvabex.acionBar.CustomActionItem;
import ar.com.lorvabex.acionBar.CustomQuickAction;
import ar.com.lorvabex.imageLoader.RemoteImageView;
import ar.com.lorvabex.xbox.pro.R;
import ar.com.lorvabex.xbox.pro.TopActivity;
import ar.com.lorvabex.xbox.pro.logic.DataManager;
import ar.com.lorvabex.xbox.pro.logic.FastListAdapter;
import ar.com.lorvabex.xbox.pro.logic.FastListAdapter.ViewHolder;
import ar.com.lorvabex.xbox.pro.logic.Parser;
import ar.com.lorvabex.xbox.pro.logic.services.GamesService;
import ar.com.lorvabex.xbox.pro.model.Gamer;
import ar.com.lorvabex.xbox.pro.model.ListGames;
import ar.com.lorvabex.xbox.pro.model.Message;
import ar.com.lorvabex.xbox.pro.model.MultipleSelectionList;
import ar.com.lorvabex.xbox.pro.model.UserEvent;
import ar.com.lorvabex.xbox.pro.util.LogInternal;
import ar.com.lorvabex.xbox.pro.util.Utilities;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Screen for user events; uses the gesture listener and the direction flags from TopActivity.
 */
public class EventsActivity extends TopActivity {

	Gamer gamer;
	private ListGames games;
	/**
	 * Backing list shared with the adapter; it is refilled in place so the adapter keeps the same
	 * reference.
	 */
	private ArrayList<UserEvent> userEvents = new ArrayList<UserEvent>();

	String GamerTag;

	/**
	 * Request code for AddEventsActivity, matched in onActivityResult.
	 */
	private int CREATE_EVENT = 1000;

	/**
	 * Event chosen by the last list tap; the register, unregister and delete tasks, askReminder
	 * and DeleteCalendarEntry all act on it.
	 */
	private UserEvent event;

	/**
	 * Parallel arrays of calendar names and ids filled by getCalendarUriBase; the dialog index
	 * picked in askReminder selects the matching id.
	 */
	String[] calNames = null;
	int[] calIds = null;
	AlertDialog ad;
	EditText ed;

	/**
	 * Builds a quick-action popup for the tapped event, adding only the actions its state allows.
	 */
	private AdapterView.OnItemClickListener mEventsClickedHandler = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			event = userEvents.get(position);
			
			LogInternal.log("CLICK A ITEM ");
			final CustomQuickAction qa = new CustomQuickAction(v);

			// Register appears only while a public slot is free; for example, 10 slots with 10
			// used shows no register action.
			if (!event.isRegistered()&&event.getUsedPublicSlots()<event.getPublicSlots()) {
				CustomActionItem register_action = new CustomActionItem();
				register_action.setTitle(getString(R.string.res_register));
				register_action.setIcon(getResources().getDrawable(R.drawable.ok));
				register_action.setTag("0");
				register_action.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						Working(true);
						qa.dismiss();

						// Only the pro build may register; other builds show the buy prompt, and
						// the progress indicator was already switched on.
						if (DataManager.isAppPro()) {
							try {
								new RegisterEvent().execute();
							} catch (Exception e) {
							}
						} else {
							Utilities.showBuyPro(EventsActivity.this, false);
						}
					}
				});
				qa.addActionItem(register_action);

			}
			// Unregister and the reminder action are offered only to registered users.
			if (event.isRegistered()) {
				CustomActionItem unregister_action = new CustomActionItem();
				unregister_action.setTitle(getString(R.string.res_unRegister));
				unregister_action.setIcon(getResources().getDrawable(R.drawable.cancel));
				unregister_action.setTag("1");
				unregister_action.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						Working(true);
						qa.dismiss();

						try {
							new UnRegisterEvent().execute();
						} catch (Exception e) {
						}

					}
				});
				qa.addActionItem(unregister_action);

				// Reminder
				if (Utilities.getPreferenceLong("Reminder_Event_" + event.getIdEvent(), -1) == -1) {
					// Added only when no calendar row is stored for this event.
					CustomActionItem reminder = new CustomActionItem();
					reminder.setTitle(getString(R.string.res_reminder));
					reminder.setIcon(getResources().getDrawable(R.drawable.clock));
					reminder.setTag("2");
					reminder.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {

							qa.dismiss();
							askReminder();

						}
					});
					qa.addActionItem(reminder);
				}

			}
			// Always present: opens the creator's profile in FriendActivity.
			CustomActionItem profile_action = new CustomActionItem();
			profile_action.setTitle(event.getGamerTag());
			profile_action.setTag("3");
			profile_action.setRemoteImage(Parser.NoSpaces(event.getGamerPic()));
			profile_action.setRemote(true);
			profile_action.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					qa.dismiss();
					Intent myFriend = new Intent(EventsActivity.this, 
							FriendActivity.class);
					myFriend.putExtra("ar.com.lorvabex.xbox.FriendGamerTag", event.getGamerTag());
					myFriend.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
					EventsActivity.this.startActivity(myFriend);
				}
			});
			qa.addActionItem(profile_action);

			// One entry per joined user; tag is captured in a final local so each listener opens
			// its own user.
			if (event.getUsers() != null) {
				int iSize = event.getUsers().size();
				for (int ix = 0; ix < iSize; ix++) {
					final String tag = event.getUsers().get(ix).getGamerTag();
					CustomActionItem user_action = new CustomActionItem();
					user_action.setTitle(event.getUsers().get(ix).getGamerTag());
					user_action.setTag("4");
					user_action.setRemoteImage(Parser.NoSpaces(event.getUsers().get(ix).getGamerPic()));
					user_action.setRemote(true);
					user_action.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							qa.dismiss();
							Intent myFriend = new Intent(EventsActivity.this, 
									FriendActivity.class);
							myFriend.putExtra("ar.com.lorvabex.xbox.FriendGamerTag", tag);
							myFriend.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
							EventsActivity.this.startActivity(myFriend);
						}
					});
					qa.addActionItem(user_action);
				}

			}

			// Delete is offered only to the creator, matched ignoring case, and only while fewer
			// than 2 public slots are used.
			if (GamerTag.equalsIgnoreCase(event.getGamerTag()) && event.getUsedPublicSlots()<2) {
				CustomActionItem delete_action = new CustomActionItem();
				delete_action.setTitle(getString(R.string.res_delete));
				delete_action.setIcon(getResources().getDrawable(R.drawable.event_delete));
				delete_action.setTag("5");
				delete_action.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						Working(true);
						qa.dismiss();

						try {
							new DeleteEvent().execute();
						} catch (Exception e) {
						}
					}
				});
				qa.addActionItem(delete_action);

			}

			qa.setAnimStyle(4);
			qa.show();

		}
	};

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		LogInternal.log("SaveInstance");

		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle outState) {
		LogInternal.log("RestoreInstance");

		super.onRestoreInstanceState(outState);
	}

	@Override
	public void onStart() {
		LogInternal.log("onStart");
		super.onStart();
		
				
		// Run on every start so calNames and calIds are ready before askReminder shows the
		// calendar list.
		getCalendarUriBase();
		        

	}

	@Override
	public void onPause() {
		LogInternal.log("onPause");

		super.onPause();

	}

	@Override
	public void onStop() {
		LogInternal.log("onStop");
		super.onStop();
	}

	@Override
	public void onResume() {
		LogInternal.log("onResume");
		super.onResume();

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Of the inherited direction flags, only Left is set.
		Up = false;
		Down = false;
		Right = false;
		Left = true;

		LogInternal.log("onCreate");
		// Null when no gamer tag was saved; initializeEvents then stops early and gamer stays
		// null, so the tasks fetch nothing.
		GamerTag = Utilities.getPreferenceString("GamerTag", null);

		setContentView(R.layout.userevents);
		ListView sv = (ListView) findViewById(R.id.listViewItems);
		sv.setClickable(true);
		sv.setOnItemClickListener(mEventsClickedHandler);

		// The adapter wraps userEvents directly, so later changes need only notifyDataSetChanged.
		sv.setAdapter(new MyUserEventListAdapter(this, R.layout.user_event_item, userEvents));

		DataManager.getTokenMessages();

		// Must run before GetUserEvents, because that task fetches only when initializeEvents has
		// loaded gamer.
		initializeEvents();

		// Ask for events
		try {
			new GetUserEvents().execute();
		} catch (Exception ex) {ex.printStackTrace();
		}
		

	}

	/**
	 * Shows the add button once at least one game is known; with no games, creating an event is
	 * not offered.
	 */
	public void finishGames() {
		if (games != null && games.getGames().size() > 0) {
			LinearLayout btnAdd = (LinearLayout) findViewById(R.id.btnAdd);
			btnAdd.setVisibility(View.VISIBLE);
		}
	}

	

	public void onConfigurationChanged(Configuration newConfig) {

		LogInternal.log("CONFIGCHANGED");

		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Swaps the refresh button for the progress bar while work runs, and back when it ends.
	 */
	private void Working(boolean bWork) {
		ProgressBar pbWorking = (ProgressBar) findViewById(R.id.pbWorking);
		ImageView btnRefresh = (ImageView) findViewById(R.id.btnRefresh);

		if (bWork) {
			pbWorking.setVisibility(View.VISIBLE);
			btnRefresh.setVisibility(View.GONE);
		} else {
			pbWorking.setVisibility(View.GONE);
			btnRefresh.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * If notifying the current adapter throws, for example when it is not a
	 * MyUserEventListAdapter, a new adapter over userEvents is installed.
	 */
	public void ChangeAdapter() {
		ListView sv = (ListView) findViewById(R.id.listViewItems);
		 try{
		((MyUserEventListAdapter) sv.getAdapter()).notifyDataSetChanged();
		 }catch(Exception ex){ex.printStackTrace();
		 sv.setAdapter(new MyUserEventListAdapter(this, R.layout.user_event_item, userEvents));
		 }

	}

	/** Shows the events a task fetched (none when the fetch failed); runs on the UI thread. */
	private void showUserEvents(ArrayList<UserEvent> items) {
		// A null result from a task whose gamer was null leaves the list empty instead of stale.
		userEvents.clear();
		if (items != null)
			userEvents.addAll(items);
		ChangeAdapter();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		 

		// Reads the form values AddEventsActivity left in preferences; initializeEvents reset them
		// to defaults before launching it.
		if (resultCode == RESULT_OK) {
			if (requestCode == CREATE_EVENT) {

				String sDescription = Utilities.getPreferenceString("userEventDescription", null);
				String sGameId = Utilities.getPreferenceString("userEventGame", null);
				String sGameTitle = Utilities.getPreferenceString("userEventGameTitle", null);
				String sSlots = Utilities.getPreferenceString("userEventSlots", null);

				String sMessage = Utilities.getPreferenceString("userEventMessage", null);
				String sInvitations = Utilities.getPreferenceString("userEventInvitations", null);

				// Defaults apply only if a key is missing: day 1, month 1, year 1900, time 00:00.
				int iDay = Utilities.getPreferenceInt("dayEvent", 1);
				int iMonth = Utilities.getPreferenceInt("monthEvent", 1);
				int iYear = Utilities.getPreferenceInt("yearEvent", 1900);

				int iHours = Utilities.getPreferenceInt("hoursEvent", 0);
				int iMinutes = Utilities.getPreferenceInt("minuteEvent", 0);

				
				// The stored month follows Calendar.MONTH numbering, starting at 0, so it is
				// passed to c.set unchanged.
				Calendar c = Calendar.getInstance();
				c.set(iYear, iMonth, iDay, iHours, iMinutes);

				// Offset in whole hours by integer division: -10800000 ms gives "-3", while a
				// +5:30 zone gives "5" because the fraction is dropped.
				String sZone = ""+(c.getTimeZone().getOffset(c.getTimeInMillis()) / (1000 * 60 * 60));

				LogInternal.log(c.getTime().toLocaleString());

				// The request uses months counted from 1, so a stored 2 is sent as month=3.
				iMonth++;
				// Register the event
				String sParameters = "gid=" + sGameId;
				sParameters += "&gt=" + Parser.NoSpaces(sGameTitle);
				sParameters += "&d=" + Parser.NoSpaces(sDescription);
				sParameters += "&s=" + sSlots;
				sParameters += "&day=" + iDay;
				sParameters += "&month=" + iMonth;
				sParameters += "&year=" + iYear;
				sParameters += "&hours=" + iHours;
				sParameters += "&minutes=" + iMinutes;
				sParameters += "&zone=" + sZone;


				LogInternal.log("Parameter:" + sParameters);

				try {
					new AddEvent().execute(sParameters);
				} catch (Exception e) {
				}

				// Send the invitations
				String[] vInvitations = MultipleSelectionList.parseStoredValue(sInvitations);
				// Rebuilt as a semicolon-joined list: ["a","b"] becomes ";a;b", and the leading
				// ";" is cut below to give "a;b".
				sInvitations = "";

				// An empty selection leaves the string empty, so no message is sent.
				if (vInvitations != null) {
					for (int v = 0; v < vInvitations.length; v++) {
						sInvitations += ";" + vInvitations[v];
					}

					if (sInvitations.length() > 0) {
						sInvitations = sInvitations.substring(1);

						final Message m = new Message();

						// Appends the game title and the event's formatted date and time to the
						// user's message text; dateFormat is stored as a string and parsed to an
						// int.
						sMessage += "\n" + sGameTitle + "\n" + Utilities.getDate(Integer.parseInt(Utilities.getPreferenceString("dateFormat", "0")), c.getTime()) + " " + Utilities.getTime(c.getTime());
						m.setMessage(sMessage);
						m.setGamerTagTo(sInvitations);

						try {
							new 
									SendMessage().execute(m);
						} catch (Exception e) {

						}
					}

				}

			}
		}
	}

	/**
	 * Removes the stored calendar entry for the current event and returns the number of rows
	 * deleted, which is 0 when no entry is stored.
	 */
	private int DeleteCalendarEntry() {

		long entryID = Utilities.getPreferenceLong("Reminder_Event_" + event.getIdEvent(), -1);

		int iNumRowsDeleted = 0;

		if (entryID == -1) {
			return iNumRowsDeleted;
		}

		// Row URI is the events table plus the stored id.
		Uri eventsUri = Uri.parse(getCalendarUriBase() +"events");
        Uri eventUri = ContentUris.withAppendedId(eventsUri, entryID);
        iNumRowsDeleted = getContentResolver().delete(eventUri, null, null);
		
		// Reset to -1 so the list hides the reminder icon and the reminder action is offered
		// again.
		Utilities.setPreferenceLong("Reminder_Event_" + event.getIdEvent(), -1);

		return iNumRowsDeleted;

		
	}

	/**
	 * Shows the calendars from calNames; picking one inserts a calendar event for the current
	 * event, with a 15-minute alert reminder.
	 */
	private void askReminder() {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(R.string.res_chooseCalendar);

		builder.setNegativeButton(getString(R.string.res_CANCEL), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

				dialog.cancel();

			}
		});

		// No item is preselected (-1); which indexes calIds in the same order as calNames.
		builder.setSingleChoiceItems(calNames, -1, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

				Calendar c = Calendar.getInstance();
				c.setTime(event.getDateDue());
				// A year above 3000 is reduced by 1900, so 3900+N becomes 2000+N.
				if ( c.get(Calendar.YEAR) > 3000) {
					c.set(Calendar.YEAR, c.get(Calendar.YEAR) -1900);
				}
	  

				ContentValues evento = new ContentValues();

				evento.put( "calendar_id", calIds[which]);
				evento.put("title", event.getGame().getTitle() );
				evento.put("description", (event.getDescription()));
				evento.put( "eventLocation", "");
        
				// Start and end are equal, so the entry has zero length.
				long startTime = c.getTimeInMillis();
				evento.put("dtstart", startTime);
				evento.put("dtend",  startTime );   
          
				evento.put("allDay", 0);     // 0 for false, 1 for true  
				evento.put( "eventStatus", 1); // 0 tentative, 1 confirmed, 2 canceled.  
				evento.put( "visibility", 0); // 0 default, 1 conf, 2 priv, 3 pur.  
  				evento.put("transparency", 0); // opacity, 0 opaco, 1 transparente
				evento.put( "hasAlarm", 1); // 0 false or 1 true   
      
				Uri eventsUri = Uri.parse(getCalendarUriBase() + "events");
				Uri newEvent = getContentResolver().insert(eventsUri, evento);
				// Only a successful insert returns a URI; its last path segment is the new row id,
				// saved per event so DeleteCalendarEntry can remove it later.
				if (newEvent != null)
				{
					long id = Long.parseLong(newEvent.getLastPathSegment());   
					Utilities.setPreferenceLong("Reminder_Event_" + event.getIdEvent(), id);
        			ContentValues values = new ContentValues();
				    values.put( "event_id", id);
				    values.put( "method", 1 ); // 1 - ALERT, 2 - EMAIL, 3 - SMS.
				    values.put( "minutes", 15); // minutos antes
           
				    Uri remindersUri = Uri.parse(getCalendarUriBase() + "reminders");
				    getContentResolver().insert(remindersUri, values);
				}
				
				// Refresh so the row shows its reminder icon.
				ChangeAdapter();
				  
				dialog.cancel();

			}
		});

		// Show
		builder.create().show();

	}

	private String getCalendarUriBase() {

	    String calendarUriBase = null;
	    Uri calendars = Uri.parse("content://calendar/calendars");
	    Cursor managedCursor = null;
	    try {
	        managedCursor = managedQuery(calendars, null, null, null, null);
	    } catch (Exception e) {
	        e.printStackTrace();
	    }
	    // A non-null cursor marks the authority as present; an exception leaves the cursor null
	    // and moves on to the next one.
	    if (managedCursor != null) {
	        calendarUriBase = "content://calendar/";
	    } else {
	        calendars = Uri.parse("content://com.android.calendar/calendars");
	        try {
	            managedCursor = managedQuery(calendars, null, null, null, null);
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
	        if (managedCursor != null) {
	            calendarUriBase = "content://com.android.calendar/";
	        }
	    }
	    LogInternal.log(calendars.toString());
	    if (managedCursor == null)
	        return calendarUriBase;
	    // Queries the working calendars URI again and fills calIds from column 0 and calNames from
	    // column 1, one entry per row; zero rows give empty arrays.
	    managedCursor = managedQuery(calendars, null, null, null, null);
	    calNames = new String[managedCursor.getCount()];
	    calIds = new int[managedCursor.getCount()];
	    if (managedCursor.moveToFirst()) {
	        
	        for (int i = 0; i < calNames.length; i++) {
	            calIds[i] = managedCursor.getInt(0);
	            calNames[i] = managedCursor.getString(1);
	            managedCursor.moveToNext();
	        }
	    }
	    return calendarUriBase;
	}

	/**
	 * Wires the refresh and add buttons, loads the cached gamer and games, and applies the header
	 * avatar, tag and background.
	 */
	protected void initializeEvents() {

		ImageView btnRefresh = (ImageView) findViewById(R.id.btnRefresh);
		btnRefresh.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {

				// Ask for events
				try {
					new GetUserEvents().execute();
				} catch (Exception e) {
				}

			}
		});

		LinearLayout imgAdd = (LinearLayout) findViewById(R.id.btnAdd);
		imgAdd.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {

				if (DataManager.isAppPro()) {

					Intent myNewEvent = new Intent(EventsActivity.this, 
							AddEventsActivity.class);
					myNewEvent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

					// Resets the form preferences to defaults before the add screen opens: 10
					// slots, today's date and 00:00.
					Calendar c = Calendar.getInstance();

					// Borrar
					LogInternal.log("a borrar");
					Utilities.setPreferenceString("userEventDescription", null);
					Utilities.setPreferenceString("userEventGame", null);
					Utilities.setPreferenceString("userEventGameTitle", null);
					Utilities.setPreferenceString("userEventSlots", "10");
					Utilities.setPreferenceInt("dayEvent", c.get(Calendar.DAY_OF_MONTH));
					Utilities.setPreferenceInt("monthEvent", c.get(Calendar.MONTH) );
					Utilities.setPreferenceInt("yearEvent", c.get(Calendar.YEAR));
					Utilities.setPreferenceInt("hoursEvent", 0);
					Utilities.setPreferenceInt("minuteEvent", 0);
					Utilities.setPreferenceString("userEventMessage", null);
					Utilities.setPreferenceString("userEventInvitations", null);
					// Borrado
					LogInternal.log("Todo Borrado");

					startActivityForResult(myNewEvent, CREATE_EVENT);

				} else {
					Utilities.showBuyPro(EventsActivity.this, false);
				}

			}
		});

		// Games come from the cached file when present; otherwise GamesService is started and
		// onFinishBackground picks up the result.
		if (gamer == null) {
			if (GamerTag != null) {
				gamer = Utilities.load(GamerTag + "_gamer.json");

				games = Utilities.load(GamerTag + "_games.json");

				if (games != null) {
					finishGames();
				} else {

					Intent gamesService = new Intent(this, GamesService.class);
					gamesService.putExtra("xbox_data", GamerTag);
					startService(gamesService);
				}
			} else {
				LogInternal.error("no hay gamer o games");
				return;
			}
		}

		// Touches on the main layout go to the inherited gestureListener.
		LinearLayout LLMain = (LinearLayout) findViewById(R.id.LLMain);
		LLMain.setClickable(true);
		LLMain.setOnTouchListener(gestureListener);

		if (gamer != null) {
			RemoteImageView riv = (RemoteImageView) findViewById(R.id.imgSmallAvatar);
			riv.loadImage(Parser.NoSpaces(gamer.getGamerPic()), R.drawable.head_2, "avatar_" + Parser.NoSpaces(GamerTag) + ".png");

			TextView txt = (TextView) findViewById(R.id.txtGamerTag);
			txt.setText("" + GamerTag);

			if (gamer.isGold()) {
				LLMain.setBackgroundResource(R.drawable.background_gold);
			} else {
				LLMain.setBackgroundResource(R.drawable.background);
			}

		}

	}

	/**
	 * Action 2 closes the screen; other values are only logged.
	 */
	protected void setAction(int action) {

		LogInternal.log("Set Action: " + action);
		if (action == 2) {
			finish();
		}
	}

	/**
	 * Handles results for the "xbox_get_games" action: a non-null list is stored and may reveal
	 * the add button.
	 */
	@Override
	protected void onFinishBackground(String action, Serializable data) {
		LogInternal.log("action:" + action);
		// wait for the games list
		if ("xbox_get_games".equalsIgnoreCase(action)) {
			Working(false);
			if (data != null) {
				games = (ListGames) data;

				finishGames();

			}

		}

	}

	/**
	 * Holds the child views of one event row so bindHolder does not look them up again.
	 */
	static class MyUserEventHolder extends ViewHolder {
		LinearLayout llHeader;
		TextView txtDate;
		TextView txtTime;

		RemoteImageView imgAvatar;
		TextView txtGamerTag;

		RemoteImageView imgGame;
		TextView txtTitleGame;
		TextView txtSlots;
		TextView txtParticipants;

		TextView txtDescription;

		ImageView Reminder;
		

		public MyUserEventHolder(LinearLayout pHeader, TextView pDate, TextView pTime, RemoteImageView pAvatar, TextView pGamerTag, RemoteImageView pGame,
				TextView pTitleGame, TextView pSlots, TextView pParticipants, TextView pDescription, ImageView imgReminder) {
			llHeader = pHeader;
			txtDate = pDate;
			txtTime = pTime;

			imgAvatar = pAvatar;
			txtGamerTag = pGamerTag;

			imgGame = pGame;
			txtTitleGame = pTitleGame;
			txtSlots = pSlots;
			txtParticipants = pParticipants;

			txtDescription = pDescription;
			
			Reminder = imgReminder;
			
		}
	}

	/**
	 * Binds UserEvent rows to user_event_item views through FastListAdapter's holder hooks.
	 */
	private class MyUserEventListAdapter extends FastListAdapter {
		public MyUserEventListAdapter(Context context, int viewid, List<UserEvent> objects) {
			super(context, viewid, objects);

		}

		/**
		 * Fills a row from the UserEvent in the holder's data: date, time, creator, game, slot
		 * counts, description and both images.
		 */
		protected void bindHolder(ViewHolder h) {

			MyUserEventHolder mvh = (MyUserEventHolder) h;

			final UserEvent mo = (UserEvent) mvh.data;

			LogInternal.log("Entro para 1 evento:" + mo.isRegistered());
			mvh.txtDate.setText( Utilities.getDate(Integer.parseInt(Utilities.getPreferenceString("dateFormat", "0")), mo.getDateDue()));
			mvh.txtTime.setText(Utilities.getTime(mo.getDateDue()));

			mvh.txtGamerTag.setText(mo.getGamerTag());
			mvh.txtTitleGame.setText(mo.getGame().getTitle());
			mvh.txtSlots.setText( getString(R.string.res_totalSlots) + ": " + mo.getPublicSlots());
			mvh.txtParticipants.setText(getString(R.string.res_participants) + ": " + mo.getUsedPublicSlots());
			mvh.txtDescription.setText(mo.getDescription());

			mvh.imgAvatar.loadImage(Parser.NoSpaces(mo.getGamerPic()), R.drawable.head_2, "avatar_" + Parser.NoSpaces(mo.getGamerTag()) + ".png");
			mvh.imgGame.loadImage(mo.getGame().getImage(), R.drawable.xboxcom, "" + mo.getGame().getIdGame() + ".jpg");
			// The header colour shows whether the user is registered.
			if(mo.isRegistered())
				mvh.llHeader.setBackgroundColor( getResources().getColor(R.color.online));
			else
				mvh.llHeader.setBackgroundColor( getResources().getColor(R.color.offline));

			// Tapping the reminder icon makes this row the current event, deletes its calendar
			// entry and redraws.
			mvh.Reminder.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					event = mo;
					DeleteCalendarEntry();
					ChangeAdapter();
				}
			});

			// Visible only when a calendar row id is stored for this event.
			if (Utilities.getPreferenceLong("Reminder_Event_" + mo.getIdEvent(), -1) != -1) {
			    mvh.Reminder.setVisibility(View.VISIBLE);
			} else {
				mvh.Reminder.setVisibility(View.GONE);
			}
			
		}

		@Override
		protected ViewHolder createHolder(View v) {
			// Looks each child view up once in the inflated row.
			LinearLayout llHeader = (LinearLayout) v.findViewById(R.id.llHeader);
			TextView txtDate = (TextView) v.findViewById(R.id.txtDate);
			TextView txtTime = (TextView) v.findViewById(R.id.txtTime);

			RemoteImageView imgAvatar = (RemoteImageView) v.findViewById(R.id.imgAvatar);
			TextView txtGamerTag = (TextView) v.findViewById(R.id.txtGamerTag);

			RemoteImageView imgGame = (RemoteImageView) v.findViewById(R.id.imgGame);
			TextView txtTitleGame = (TextView) v.findViewById(R.id.txtTitleGame);
			TextView txtSlots = (TextView) v.findViewById(R.id.txtSlots);
			TextView txtParticipants = (TextView) v.findViewById(R.id.txtParticipants);

			TextView txtDescription = (TextView) v.findViewById(R.id.txtDescription);
			ImageView imgReminder = (ImageView) v.findViewById(R.id.imgReminder);
		

			MyUserEventHolder mvh = new MyUserEventHolder(llHeader, txtDate, txtTime, imgAvatar, txtGamerTag, imgGame, txtTitleGame, txtSlots, txtParticipants, txtDescription, imgReminder
					);
			

			return mvh;
		}

	}

	/**
	 * Fetches the gamer's events in the background and shows them; if gamer is null, items stays
	 * null and the list is cleared.
	 */
	class GetUserEvents extends AsyncTask<Void, Integer, Void> {
		ArrayList<UserEvent> items;

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			Working(false);

			showUserEvents(items);

		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			Working(true);

		}

		@Override
		protected Void doInBackground(Void... params) {
			// Goes through onProgressUpdate so the progress bar is switched on from the UI thread.
			publishProgress(0);

			if (gamer != null) {

				// Fetched here; the list the adapter shows is refilled in onPostExecute, on the
				// UI thread.
				items = DataManager.getUserEvents(GamerTag);

			}

			return null;
		}
	}
	
	/**
	 * Registers the user for the current event, then reloads the list; the reminder dialog follows
	 * right after.
	 */
	class RegisterEvent extends AsyncTask<Void, Integer, Void> {
		ArrayList<UserEvent> items;

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			Working(false);

			// Offers a calendar reminder for the event just joined.
			askReminder();

			showUserEvents(items);

		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			Working(true);

		}

		@Override
		protected Void doInBackground(Void... params) {
			publishProgress(0);

			if (gamer != null) {
		 	
				DataManager.registerEvent( GamerTag, gamer.getGamerPic(), ""+event.getIdEvent());

				items = DataManager.getUserEvents(GamerTag);

			}

			return null;
		}
	}
	
	/**
	 * Unregisters the user from the current event, reloads the list, and removes any stored
	 * calendar entry.
	 */
	class UnRegisterEvent extends AsyncTask<Void, Integer, Void> {
		ArrayList<UserEvent> items;

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			Working(false);
			
			//Delete Calendar entry
			DeleteCalendarEntry();

			showUserEvents(items);

		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			Working(true);

		}

		@Override
		protected Void doInBackground(Void... params) {
			publishProgress(0);

			if (gamer != null) {
		 	
				DataManager.unregisterEvent( GamerTag, ""+event.getIdEvent());

				items = DataManager.getUserEvents(GamerTag);

			}

			return null;
		}
	}
	
	/**
	 * Deletes the current event on the server, reloads the list, and removes its calendar entry if
	 * one was stored.
	 */
	class DeleteEvent extends AsyncTask<Void, Integer, Void> {
		ArrayList<UserEvent> items;

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			Working(false);

			DeleteCalendarEntry();
			
			
			showUserEvents(items);

		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			Working(true);

		}

		@Override
		protected Void doInBackground(Void... params) {
			publishProgress(0);

			if (gamer != null) {
		 	
				DataManager.deleteEvent( GamerTag, ""+event.getIdEvent());

				items = DataManager.getUserEvents(GamerTag);

			}

			return null;
		}
	}

	/**
	 * Sends one invitation message and reports the outcome with a toast.
	 */
	class SendMessage extends AsyncTask<Message, Integer, Boolean> {
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);

			// The boolean from DataManager.sendMessage selects the toast text.
			if (result) {
				Toast.makeText(EventsActivity.this, getString(R.string.res_MessagesSent), Toast.LENGTH_SHORT).show();

			} else {
				Toast.makeText(EventsActivity.this, getString(R.string.res_MessagesNotSent), Toast.LENGTH_SHORT).show();

			}
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {

		}

		@Override
		protected Boolean doInBackground(Message... params) {
			publishProgress(0);

			return DataManager.sendMessage(params[0], true);
		}
	}

	/**
	 * Creates the event from the query string built in onActivityResult, then reloads the list.
	 */
	class AddEvent extends AsyncTask<String, Void, String> {
		ArrayList<UserEvent> items;

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			Working(false);
			showUserEvents(items);

		}

		@Override
		protected void onProgressUpdate(Void... values) {
			Working(true);
		}

		@Override
		protected String doInBackground(String... parameters) {
			// Called with no values, so onProgressUpdate only switches the progress bar on.
			publishProgress();
			String sParameters = parameters[0];
			if (gamer != null) {
				
				
				DataManager.addEvent(GamerTag, sParameters);

				items = DataManager.getUserEvents(GamerTag);

			}

			return null;
		}

	}

}
