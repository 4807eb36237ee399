/*
 * Settings screen that loads its preference layout, wires click handlers for cache clearing,
 * off-peak time pickers and Facebook and Twitter authorization, and keeps every summary line in
 * step with the stored values. onCreate attaches the handlers and fills the friend choice list
 * from a saved friends file. onResume registers the shared-preference listener, finishes any
 * pending Twitter OAuth callback carried by the current intent, and then redraws all summaries
 * through setValues. Writes to certain keys arrive in onSharedPreferenceChanged, which starts or
 * stops background alarms, resets credentials, and sets RESULT_OK when login details change. The
 * Twitter consumer and provider are static, so they outlive any single instance of the activity
 * within the process, and the request token held between opening the browser and receiving the
 * callback lives in that shared consumer.
 */
package ar.com.lorvabex.xbox.pro.ui;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.RingtonePreference;
import android.widget.TimePicker;
import android.widget.Toast;

import ar.com.lorvabex.xbox.pro.Constants;
import ar.com.lorvabex.xbox.pro.R;
import ar.com.lorvabex.xbox.pro.logic.DataManager;
import ar.com.lorvabex.xbox.pro.logic.services.BackgroundUpdateService;
import ar.com.lorvabex.xbox.pro.logic.services.FriendsService;
import ar.com.lorvabex.xbox.pro.logic.services.LoginService;
import ar.com.lorvabex.xbox.pro.logic.services.MessagesService;
import ar.com.lorvabex.xbox.pro.model.Gamer;
import ar.com.lorvabex.xbox.pro.model.ListFriends;
import ar.com.lorvabex.xbox.pro.model.MultipleSelectionList;
import ar.com.lorvabex.xbox.pro.util.LogInternal;
import ar.com.lorvabex.xbox.pro.util.Utilities;

import com.facebook.android.Facebook;
import com.facebook.android.SessionStore;

import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.commonshttp.CommonsHttpOAuthProvider;
import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;
import oauth.signpost.exception.OAuthNotAuthorizedException;

/**
 * Acts as its own listener in two roles: for shared-preference writes, registered in onResume and
 * removed in onPause, and for changes to the two ringtone preferences, attached in onCreate.
 */
public class Preferences extends PreferenceActivity implements OnSharedPreferenceChangeListener, OnPreferenceChangeListener {

	String sUser;
	String sPassword;
	String sPSNId;
	/**
	 * Created in onCreate. It starts login from the authorize click, receives the login result in
	 * onActivityResult, and has its stored session restored in setValues on every redraw.
	 */
	public Facebook mFacebook;
	
	/**
	 * Ids passed to showDialog by the four off-peak time preferences. onCreateDialog matches each
	 * id to one stored hour and minute pair and to one time listener.
	 */
	private static final int DIALOG_TIME_START_MESSAGES = 1;
	private static final int DIALOG_TIME_END_MESSAGES = 2;
	private static final int DIALOG_TIME_START_FRIENDS = 3;
	private static final int DIALOG_TIME_END_FRIENDS = 4;

	/**
	 * Keys of the two ringtone preferences. onPreferenceChange compares against them, and onCreate
	 * uses them to read the initial values.
	 */
	public static final String KEY_RINGTONE_PREFERENCE = "ringtoneMessages";
	public static final String KEY_RINGTONE_PREFERENCE_FRIENDS = "ringtoneFriends";
	
	private RingtonePreference mNotificationRingtone;
	private RingtonePreference mNotificationRingtoneFriends;
	
	/**
	 * Last access token and secret obtained in dealWithTwitter. They are also written to
	 * preferences under the same names, and setValues and the authorize handler read those
	 * preference copies, not these fields.
	 */
	private static String    ACCESS_KEY  = null;
    private static String    ACCESS_SECRET  = null;

    /**
     * The consumer carries token state between the two OAuth steps. retrieveRequestToken leaves
     * the request token in it, and retrieveAccessToken later replaces that with the access token
     * and secret, which dealWithTwitter reads back.
     */
    private static final CommonsHttpOAuthConsumer consumer = new CommonsHttpOAuthConsumer(Constants.getConsumerKey(), Constants.getConsumerSecret());
    private static final CommonsHttpOAuthProvider provider = new CommonsHttpOAuthProvider("https://api.twitter.com/oauth/request_token",
    					  "https://api.twitter.com/oauth/access_token",
            			  "https://api.twitter.com/oauth/authorize");
    
    /**
     * When the browser callback is delivered to an instance that already exists, setIntent makes
     * getIntent return the callback intent so dealWithTwitter can see its URI. onResume runs
     * afterwards and calls dealWithTwitter again, so the URI is consumed there only once.
     */
    @Override
	protected void onNewIntent(Intent intent) {
    	super.onNewIntent(intent);
    	setIntent(intent);
    	
    	LogInternal.error("ONNEWINTENT PREFERENCES");
    	
    	dealWithTwitter();
	}

	/**
	 * The Handler is built while the activity is constructed on the main thread, so handleMessage
	 * runs on the UI thread. The cleanup threads post an empty message here to show the final
	 * toast, and the message contents are ignored.
	 */
	private Handler myHandler = new Handler() {
    	@Override
    	public void handleMessage(Message msg) {
    		Toast.makeText(Preferences.this, "Done", Toast.LENGTH_LONG).show();
    	}
	 };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    
        mFacebook = new Facebook("YOUR_FACEBOOK_APP_ID");
	    
        // Must run before any findPreference call, because the keys looked up below exist only
        // once this layout has been inflated.
        addPreferencesFromResource(R.xml.preferences);
        
        // Each cleanup entry follows the same pattern. It shows the starting toast at once, does
        // the file work on a new thread so the UI thread is not blocked, and then reports
        // completion through myHandler.
        Preference customPref = findPreference("clearCache");
        customPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {

        public boolean onPreferenceClick(Preference preference) {
        	Toast.makeText(Preferences.this, getString(R.string.res_deletingCache), Toast.LENGTH_LONG).show();
            
        	Thread t = new Thread(new Runnable() {
                public void run() {
                    Utilities.clearCache();
                    
                    myHandler.sendEmptyMessage(0);
                }
            });
        	
        	t.start();
        	
            return true;
           }
        });
        
        Preference customPrefWall = findPreference("clearWall");
        customPrefWall.setOnPreferenceClickListener(new OnPreferenceClickListener() {

        public boolean onPreferenceClick(Preference preference) {
        	Toast.makeText(Preferences.this, getString(R.string.res_deletingCache), Toast.LENGTH_LONG).show();
            
        	Thread t = new Thread(new Runnable() {
                public void run() {
                    Utilities.clearWall();
                    
                    myHandler.sendEmptyMessage(0);
                }
            });
        	
        	t.start();
        	
            return true;
           }
        });
        
        Preference customPrefCredentials = findPreference("clearCredentials");
        customPrefCredentials.setOnPreferenceClickListener(new OnPreferenceClickListener() {

        public boolean onPreferenceClick(Preference preference) {
        	Toast.makeText(Preferences.this, getString(R.string.res_deletingCache), Toast.LENGTH_LONG).show();

            // Unlike the other cleanup entries, credentials are cleared directly on the UI thread.
            // The completion message is still queued, so "Done" appears after this click handler
            // returns.
            Utilities.clearCredentials(true);
            
            myHandler.sendEmptyMessage(0);
            
            return true;
           }
        });
        
        Preference clearAvatars = findPreference("clearAvatar");
        clearAvatars.setOnPreferenceClickListener(new OnPreferenceClickListener() {

        public boolean onPreferenceClick(Preference preference) {
        	Toast.makeText(Preferences.this, getString(R.string.res_deletingCache), Toast.LENGTH_LONG).show();
        	
        	Thread t = new Thread(new Runnable() {
                public void run() {
                	Utilities.clearFiles("avatar");
                    
                	myHandler.sendEmptyMessage(0);
                }
            });
        	
        	t.start();

            return true;
           }
        });
        
        Preference clearImages = findPreference("clearImages");
        clearImages.setOnPreferenceClickListener(new OnPreferenceClickListener() {

        public boolean onPreferenceClick(Preference preference) {
        	Toast.makeText(Preferences.this, getString(R.string.res_deletingCache), Toast.LENGTH_LONG).show();
        	
        	Thread t = new Thread(new Runnable() {
                public void run() {
                	Utilities.clearImages();
                    
                	myHandler.sendEmptyMessage(0);
                }
            });
        	
        	t.start();

            return true;
           }
        });
        
        Preference clearWidgets = findPreference("clearWidgets");
        clearWidgets.setOnPreferenceClickListener(new OnPreferenceClickListener() {

        public boolean onPreferenceClick(Preference preference) {
        	Toast.makeText(Preferences.this, getString(R.string.res_deletingCache), Toast.LENGTH_LONG).show();

        	Thread t = new Thread(new Runnable() {
                public void run() {
                	Utilities.cleanWidgets();
                    
                	myHandler.sendEmptyMessage(0);
                }
            });
        	
        	t.start();

            return true;
           }
        });
        
        // The four time entries only open managed dialogs. The activity keeps the dialog for each
        // id after the first onCreateDialog call, so a reopened picker shows whatever the dialog
        // last held, not a fresh read of the stored preferences.
        Preference startTimeOffPeakMessage = findPreference("startTimeOffPeakMessages");
        startTimeOffPeakMessage.setOnPreferenceClickListener(new OnPreferenceClickListener() {

        public boolean onPreferenceClick(Preference preference) {
        	showDialog(DIALOG_TIME_START_MESSAGES);

            return true;
           }
        });
        
        Preference endTimeOffPeakMessage = findPreference("endTimeOffPeakMessages");
        endTimeOffPeakMessage.setOnPreferenceClickListener(new OnPreferenceClickListener() {

        public boolean onPreferenceClick(Preference preference) {
        	showDialog(DIALOG_TIME_END_MESSAGES);

            return true;
           }
        });
        
        Preference startTimeOffPeakFriend = findPreference("startTimeOffPeakFriends");
        startTimeOffPeakFriend.setOnPreferenceClickListener(new OnPreferenceClickListener() {

        public boolean onPreferenceClick(Preference preference) {
        	showDialog(DIALOG_TIME_START_FRIENDS);

            return true;
           }
        });
        
        Preference endTimeOffPeakFriend = findPreference("endTimeOffPeakFriends");
        endTimeOffPeakFriend.setOnPreferenceClickListener(new OnPreferenceClickListener() {

        public boolean onPreferenceClick(Preference preference) {
        	showDialog(DIALOG_TIME_END_FRIENDS);

            return true;
           }
        });
        
        findPreference("authorizeFacebook").setOnPreferenceClickListener(new OnPreferenceClickListener() {
        public boolean onPreferenceClick(Preference preference) {
        	// Starts Facebook login from this activity. The outcome comes back through
        	// onActivityResult, which hands it to authorizeCallback.
        	mFacebook.authorize(Preferences.this);
            return true;
           }
        });

        Preference authorizeTwitter = findPreference("authorizeTwitter");
        authorizeTwitter.setOnPreferenceClickListener(new OnPreferenceClickListener() {

        public boolean onPreferenceClick(Preference preference) {
        	// Toggles on the stored ACCESS_KEY preference. When a key is present, only that key is
        	// set to null, which is the value setValues and this check test. When no key is
        	// present, a new OAuth flow is started.
        	String sACCESS_KEY = Utilities.getPreferenceString("ACCESS_KEY", null);
        	
        	if (sACCESS_KEY != null) {
        		Utilities.setPreferenceString("ACCESS_KEY", null);
        		
        		findPreference("authorizeTwitter").setSummary(R.string.res_authorize);
			} else {
				try {
	                // Contacts the token endpoint on the calling thread and returns the
	                // authorization page URL. The callback URI given here must begin with the same
	                // prefix that dealWithTwitter checks, or the returning intent is ignored.
	                String authURL = provider.retrieveRequestToken(consumer, "XBOXOauthTwitter://twitt");
	                Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse(authURL));
	                // NO_HISTORY keeps the browser page out of the back stack, so the user is not
	                // returned to it after the callback comes back to this activity.
	                browser.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
	                startActivity(browser);
	            } catch (OAuthMessageSignerException e) {
	                // Any OAuth failure here is only printed. No browser opens and the summary
	                // keeps its current text.
	                e.printStackTrace();
	            } catch (OAuthNotAuthorizedException e) {
	                e.printStackTrace();
	            } catch (OAuthExpectationFailedException e) {
	                e.printStackTrace();
	            } catch (OAuthCommunicationException e) {
	                e.printStackTrace();
	            }
			}
            return true;
           }
        });
        

        // Both ringtone preferences send their changes to onPreferenceChange, which writes the new
        // ringtone title into the summary before the value is saved.
        mNotificationRingtone = (RingtonePreference)getPreferenceScreen().findPreference(
                Preferences.KEY_RINGTONE_PREFERENCE);
        mNotificationRingtone.setOnPreferenceChangeListener(this);
        
        mNotificationRingtoneFriends = (RingtonePreference)getPreferenceScreen().findPreference(
                Preferences.KEY_RINGTONE_PREFERENCE_FRIENDS);
        mNotificationRingtoneFriends.setOnPreferenceChangeListener(this);
        
        // The friend choice list uses gamertags as both labels and values, taken from a friends
        // file named after the stored GamerTag. If no GamerTag is stored, or the file yields no
        // list, the single entry "No Friends" is used instead.
        MultipleSelectionList hubSpinner = (MultipleSelectionList) getPreferenceScreen().findPreference("wichFriends");
        
        String sGamerTag = Utilities.getPreferenceString("GamerTag", null);
        
        if (sGamerTag != null) {
            ListFriends friendsList = Utilities.load(sGamerTag + "_friends.json");
            
            if (friendsList != null && friendsList.getFriends() != null) {
                // Sorts the loaded list in place by gamertag, ignoring case. For example, "bob"
                // and "Alice" become "Alice", "bob".
                Collections.sort(friendsList.getFriends(), comparator);
                
                String arrayValues[] = new String[friendsList.getFriends().size()];

                for (int i = 0; i < friendsList.getFriends().size(); i++) {                              
                    arrayValues[i] = friendsList.getFriends().get(i).getGamerTag();

                }
                
                hubSpinner.setEntries(arrayValues);
                hubSpinner.setEntryValues(arrayValues);
            } else {
    			String arrayValues[] = new String[]{"No Friends"};
    			
    			hubSpinner.setEntries(arrayValues);
                hubSpinner.setEntryValues(arrayValues);
    		}
    	} else {
    		String arrayValues[] = new String[]{"No Friends"};
            
    		hubSpinner.setEntries(arrayValues);
    		hubSpinner.setEntryValues(arrayValues);
    	}
        
        // Sets the initial ringtone summaries from the stored URIs. A key that was never set reads
        // as null, which leaves its summary unchanged.
        updateRingtone(getPreferenceScreen().getSharedPreferences().getString(Preferences.KEY_RINGTONE_PREFERENCE, null));
        updateRingtoneFriends(getPreferenceScreen().getSharedPreferences().getString(Preferences.KEY_RINGTONE_PREFERENCE_FRIENDS, null));
    }
    
    /**
     * Zero-pads a number below 10 to two characters for HH:MM summaries. For example, 7 gives "07"
     * and 15 gives "15".
     */
    private String TwoDigits(int iValue) {
		return (iValue < 10)?"0" + iValue : "" + iValue;
	}
    
    /**
     * Each of the four time listeners saves the picked hour and minute under its own pair of int
     * keys, then rewrites the matching summary. For example, 9 and 5 become "09:05".
     */
    private TimePickerDialog.OnTimeSetListener startMessageListener =
    	    new TimePickerDialog.OnTimeSetListener() {
    	        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
    	        	Utilities.setPreferenceInt("startOffPeakHoursMessages", hourOfDay);
    	        	Utilities.setPreferenceInt("startOffPeakMinutesMessages", minute);

    	        	String sHour = TwoDigits(hourOfDay);
    	        	String sMinute = TwoDigits(minute);
    	        	
    	        	findPreference("startTimeOffPeakMessages").setSummary(sHour + ":" + sMinute);
    	        }
    	    };
    	    
   private TimePickerDialog.OnTimeSetListener endMessageListener =
    	    new TimePickerDialog.OnTimeSetListener() {
    	        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
    	        	Utilities.setPreferenceInt("endOffPeakHoursMessages", hourOfDay);
    	        	Utilities.setPreferenceInt("endOffPeakMinutesMessages", minute);

    	        	String sHour = TwoDigits(hourOfDay);
    	        	String sMinute = TwoDigits(minute);
    	        	
    	        	findPreference("endTimeOffPeakMessages").setSummary(sHour + ":" + sMinute);
    	        }
    	    };
    	    
    	    
   private TimePickerDialog.OnTimeSetListener startFriendsListener =
        	    new TimePickerDialog.OnTimeSetListener() {
        	        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        	        	Utilities.setPreferenceInt("startOffPeakHoursFriends", hourOfDay);
        	        	Utilities.setPreferenceInt("startOffPeakMinutesFriends", minute);

        	        	String sHour = TwoDigits(hourOfDay);
        	        	String sMinute = TwoDigits(minute);
        	        	
        	        	findPreference("startTimeOffPeakFriends").setSummary(sHour + ":" + sMinute);
        	        }
        	    };
        	    
       private TimePickerDialog.OnTimeSetListener endFriendsListener =
        	    new TimePickerDialog.OnTimeSetListener() {
        	        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        	        	Utilities.setPreferenceInt("endOffPeakHoursFriends", hourOfDay);
        	        	Utilities.setPreferenceInt("endOffPeakMinutesFriends", minute);

        	        	String sHour = TwoDigits(hourOfDay);
        	        	String sMinute = TwoDigits(minute);
        	        	
        	        	findPreference("endTimeOffPeakFriends").setSummary(sHour + ":" + sMinute);
        	        }
        	    };
    
    @Override
	protected Dialog onCreateDialog(int id) {
    	Dialog dialog = null;
    	int iStartHoursMessages;
    	int iStartMinutesMessages;
    	int iEndHoursMessages;
    	int iEndMinutesMessages;
    	
    	int iStartHoursFriends;
    	int iStartMinutesFriends;
    	int iEndHoursFriends;
    	int iEndMinutesFriends;
		
		switch(id) {
        case DIALOG_TIME_START_MESSAGES:
        	iStartHoursMessages = Utilities.getPreferenceInt("startOffPeakHoursMessages", 0);
    		iStartMinutesMessages = Utilities.getPreferenceInt("startOffPeakMinutesMessages", 0);
    		
            dialog = new TimePickerDialog(this, startMessageListener, iStartHoursMessages, iStartMinutesMessages, true);            
            break;
        case DIALOG_TIME_END_MESSAGES:
        	iEndHoursMessages = Utilities.getPreferenceInt("endOffPeakHoursMessages", 0);
    		iEndMinutesMessages = Utilities.getPreferenceInt("endOffPeakMinutesMessages", 0);
    		
            dialog = new TimePickerDialog(this, endMessageListener, iEndHoursMessages, iEndMinutesMessages, true);            
            break;
            
        case DIALOG_TIME_START_FRIENDS:
        	iStartHoursFriends = Utilities.getPreferenceInt("startOffPeakHoursFriends", 0);
    		iStartMinutesFriends = Utilities.getPreferenceInt("startOffPeakMinutesFriends", 0);
    		
            dialog = new TimePickerDialog(this, startFriendsListener, iStartHoursFriends, iStartMinutesFriends, true);            
            break;
        case DIALOG_TIME_END_FRIENDS:
        	iEndHoursFriends = Utilities.getPreferenceInt("endOffPeakHoursFriends", 0);
    		iEndMinutesFriends = Utilities.getPreferenceInt("endOffPeakMinutesFriends", 0);
    		
            dialog = new TimePickerDialog(this, endFriendsListener, iEndHoursFriends, iEndMinutesFriends, true);            
            break;
          
        }
        return dialog;
	}
		
		
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The result is passed on so the Facebook SDK can finish the login started by the
		// authorize click.
		super.onActivityResult(requestCode, resultCode, data);

		LogInternal.error("on activity resume");
		
	   mFacebook.authorizeCallback(requestCode, resultCode, data);
	}
	
	/**
	 * Finishes the Twitter OAuth flow when the current intent carries the callback URI. It reads
	 * the verifier query parameter, exchanges it for an access token through the shared consumer,
	 * stores the key and secret, switches the summary to deauthorize, and turns on
	 * runUpdateService. Intents without matching data are ignored.
	 */
	private void dealWithTwitter() {
		Uri uri = getIntent().getData();
    	
    	LogInternal.error("URI: " + uri);
    	
    	boolean errorTwitter = false;
    	
        if (uri != null && uri.toString().startsWith("XBOXOauthTwitter://twitt")) {
            // The callback is taken once: a later resume finds no data and exchanges nothing.
            getIntent().setData(null);
            LogInternal.log(uri.toString());
            // The verifier is taken from the callback's query string. If it is absent, this yields
            // null and the exchange below is expected to fail into the error toast.
            String verifier = uri.getQueryParameter(oauth.signpost.OAuth.OAUTH_VERIFIER);

            LogInternal.log(consumer.getConsumerKey());
            LogInternal.log(consumer.getToken());
            LogInternal.log(verifier);
           
            try {
            	  /*
                  * This method populates the consumer object with
                  * the newly acquired access token and token secret.
                  */
                  provider.retrieveAccessToken(consumer, verifier);
                  
                  // After retrieveAccessToken, the consumer holds the access token in place of the
                  // request token, so these reads return the final credentials.
                  ACCESS_KEY = consumer.getToken();
                  ACCESS_SECRET = consumer.getTokenSecret();
                  
                  Utilities.setPreferenceString("ACCESS_KEY",ACCESS_KEY);
                  Utilities.setPreferenceString("ACCESS_SECRET",ACCESS_SECRET);
                  
                  findPreference("authorizeTwitter").setSummary(R.string.res_deauthorize);
                  Utilities.setPreferenceBoolean("runUpdateService", true);
            } catch (OAuthMessageSignerException e)  {
                  e.printStackTrace();
                  
                  errorTwitter = true;
            } catch (OAuthNotAuthorizedException e) {
                  e.printStackTrace();
                  
                  errorTwitter = true;
            } catch (OAuthExpectationFailedException e) {
                  e.printStackTrace();
                  
                  errorTwitter = true;
            } catch (OAuthCommunicationException e) {
                  e.printStackTrace();
                  
                  errorTwitter = true;
            } catch (Exception e) {
            	e.printStackTrace();
            	
            	errorTwitter = true;
            }
            
            if (errorTwitter) {
            	Toast.makeText(this,
                        getString(R.string.res_twitterFailed),
                        Toast.LENGTH_LONG).show();
            }
        }
	}
	
    @Override
    protected void onResume() {
    	super.onResume();
    	
    	LogInternal.log("ONRESUME");
    	
    	// Defaults the result to canceled on every resume. Only a login or password change made
    	// after the latest resume leaves RESULT_OK for the caller.
    	setResult(RESULT_CANCELED);
    	
    	getPreferenceScreen().getSharedPreferences()
        .registerOnSharedPreferenceChangeListener(this);
    	
    	dealWithTwitter();
    	
    	setValues();
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        
        // Stop listening for preference changes while paused
        getPreferenceScreen().getSharedPreferences()
                .unregisterOnSharedPreferenceChangeListener(this);
    }
    
    
    /**
     * Reacts to writes by key, matched without regard to case. Several keys start or stop service
     * alarms, and every call, whatever the key, ends by redrawing the summaries.
     */
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
            String key) {
    	
    	// Changing either login field invalidates the cached identity. It clears GamerTag and
    	// credentials and reports RESULT_OK so the caller can react.
    	if ((key.equalsIgnoreCase("xboxLogin")) || (key.equalsIgnoreCase("xboxPassword"))) {
    		Utilities.setPreferenceString("GamerTag", null);
    		Utilities.clearCredentials(true);
    		
			setResult(RESULT_OK);
		}

		if (key.equalsIgnoreCase("runUpdateService")) {
			// Reads the new value with a default of true, so an absent key counts as enabled and
			// schedules the alarm.
			if (Utilities.getPreferenceBoolean("runUpdateService", true)) {
				BackgroundUpdateService.SetAlarm(this, 1);
			} else {
				BackgroundUpdateService.ClearAlarm(this);
			}
		}
		
		if (key.equalsIgnoreCase("refreshTimeFriends")) {
			// A stored interval of "0" means off and cancels the alarm. Any other value schedules
			// it again. An absent key counts as "0".
			if ("0".equalsIgnoreCase(Utilities.getPreferenceString("refreshTimeFriends", "0"))) {
				FriendsService.ClearAlarm(this);
			}  else {
				FriendsService.SetAlarm(this);
			}
		}
		
		if (key.equalsIgnoreCase("refreshTimeMessages")) {
			if ("0".equalsIgnoreCase(Utilities.getPreferenceString("refreshTimeMessages", "0"))) {
				MessagesService.ClearAlarm(this);
			}  else {
				MessagesService.SetAlarm(this);
			}
		}
		
		if (key.equalsIgnoreCase("keepMeLogged")) {
			// Absent keepMeLogged counts as true, so the login alarm is scheduled unless the flag
			// is explicitly false.
			if (Utilities.getPreferenceBoolean("keepMeLogged", true)) {
				LoginService.SetAlarm(this);
			}  else {
				LoginService.ClearAlarm(this);
			}
		}
    	
    	try {
    		// Redraws all summaries after each change. Any exception thrown by setValues is caught
    		// and dropped here.
    		setValues();
    	}  catch (Exception  e) {
    		
    	}
    	
    }
   
    /**
     * Orders friends by gamertag without regard to case. onCreate uses it to sort the friend
     * choice list.
     */
    public Comparator<Gamer> comparator = new Comparator<Gamer>() {
        public int compare(Gamer arg0, Gamer arg1) {
                return arg0.getGamerTag().compareToIgnoreCase(arg1.getGamerTag());
        }
	};
	
	/**
	 * Redraws every summary from stored values. List-style entries use two parallel resource
	 * arrays: the stored value is matched, ignoring case, against the values array, and the label
	 * at the same index becomes the summary. For example, if leftGesture is "1" and "1" sits at
	 * index 1 of the values array, the summary is the label at index 1. When nothing matches, the
	 * summary is left unchanged.
	 */
	public void setValues( ) {
		   Preference authorizeFacebook = findPreference("authorizeFacebook");
		   Preference authorizeTwitter = findPreference("authorizeTwitter");
		   Preference enableNotificationsMessages = findPreference("enableNotificationsMessages");
		   Preference enableNotificationsFriends = findPreference("enableNotificationsFriends");
		   
		   // Reloads the saved Facebook session into mFacebook. Its validity is only logged here.
		   SessionStore.restore(mFacebook, this);
		   
		   LogInternal.log("Facebook valid:" + mFacebook.isSessionValid());
		   
		   String sACCESS_KEY = Utilities.getPreferenceString("ACCESS_KEY", null);

       	// Only ACCESS_KEY decides the Twitter label, the same test the authorize click uses to
       	// choose between clearing and starting OAuth.
       	if (sACCESS_KEY == null) {
       		authorizeTwitter.setSummary(R.string.res_authorize);
			} else {
       		authorizeTwitter.setSummary(R.string.res_deauthorize);
			}
    	
    	// Without the pro edition, sharing and notification entries are disabled and their
    	// summaries replaced. This runs after the Twitter label is set, so that label is
    	// overwritten as well.
    	if (!DataManager.isAppPro()) {
    		authorizeTwitter.setEnabled(false);
    		authorizeFacebook.setEnabled(false);

    		enableNotificationsMessages.setSummary(R.string.res_buy_pro_not_lite_small);
    		enableNotificationsFriends.setSummary(R.string.res_buy_pro_not_lite_small);
    		authorizeTwitter.setSummary(R.string.res_buy_pro_not_lite_small);
    		authorizeFacebook.setSummary(R.string.res_buy_pro_not_lite_small);
    		
    		enableNotificationsMessages.setEnabled(false);
    		enableNotificationsFriends.setEnabled(false);
    	}
    	
    	int hourOfDay = Utilities.getPreferenceInt("startOffPeakHoursMessages", 0);
		int minute = Utilities.getPreferenceInt("startOffPeakMinutesMessages", 0);
    	
		String sHour = TwoDigits(hourOfDay);
    	String sMinute = TwoDigits(minute);
    	
    	findPreference("startTimeOffPeakMessages").setSummary(sHour + ":" + sMinute);
		
		hourOfDay = Utilities.getPreferenceInt("endOffPeakHoursMessages", 0);
		minute = Utilities.getPreferenceInt("endOffPeakMinutesMessages", 0);
		
		sHour = TwoDigits(hourOfDay);
    	sMinute = TwoDigits(minute);
    	
    	findPreference("endTimeOffPeakMessages").setSummary(sHour + ":" + sMinute);
		
    	hourOfDay = Utilities.getPreferenceInt("startOffPeakHoursFriends", 0);
		minute = Utilities.getPreferenceInt("startOffPeakMinutesFriends", 0);
    	
		sHour = TwoDigits(hourOfDay);
    	sMinute = TwoDigits(minute);
    	
    	findPreference("startTimeOffPeakFriends").setSummary(sHour + ":" + sMinute);
		
		hourOfDay = Utilities.getPreferenceInt("endOffPeakHoursFriends", 0);
		minute = Utilities.getPreferenceInt("endOffPeakMinutesFriends", 0);
		
		sHour = TwoDigits(hourOfDay);
    	sMinute = TwoDigits(minute);
    	
    	findPreference("endTimeOffPeakFriends").setSummary(sHour + ":" + sMinute);
    	
    	// The summary shows a sample time in the chosen format, either the 24-hour or the 12-hour
    	// style.
    	boolean b24 = Utilities.getPreferenceBoolean("time24", false);
    	
    	if (b24) {
    		findPreference("time24").setSummary("13:00");
    	} else {
    		findPreference("time24").setSummary("1:00 pm");
    	}
    	
    	String[] sGestures = getResources().getStringArray(R.array.gesture_Options);
		String[] sGesturesValues = getResources().getStringArray(R.array.gesture_Options_values);
		
		// Each gesture has its own default value, so a gesture that was never set still shows a
		// label, provided the default appears in the values array.
		String gestureValue = Utilities.getPreferenceString("leftGesture", "1");
		for (int i=0; i < sGestures.length; i++) {
			if (sGesturesValues[i].equalsIgnoreCase(gestureValue)) {
				findPreference("leftGesture").setSummary(sGestures[i]);
			}
		}
		
		String gestureValue1 = Utilities.getPreferenceString("rightGesture", "2");
		for (int i=0; i < sGestures.length; i++) {
			if (sGesturesValues[i].equalsIgnoreCase(gestureValue1)) {
				findPreference("rightGesture").setSummary(sGestures[i]);
			}
		}
		
		String gestureValue2 = Utilities.getPreferenceString("upGesture", "0");
		for (int i=0; i < sGestures.length; i++) {
			if (sGesturesValues[i].equalsIgnoreCase(gestureValue2)) {
				findPreference("upGesture").setSummary(sGestures[i]);
			}
		}
		
		String gestureValue3 = Utilities.getPreferenceString("downGesture", "4");
		for (int i=0; i < sGestures.length; i++) {
			if (sGesturesValues[i].equalsIgnoreCase(gestureValue3)) {
				findPreference("downGesture").setSummary(sGestures[i]);
			}
		}
		
		String[] sIntervals = getResources().getStringArray(R.array.refreshInterval);
		String[] sIntervalsValues = getResources().getStringArray(R.array.refreshInterval_values);
		
		String tempValue = Utilities.getPreferenceString("refreshTimeMessages", "0");
		for (int i=0; i < sIntervals.length; i++) {
			if (sIntervalsValues[i].equalsIgnoreCase(tempValue)) {
				findPreference("refreshTimeMessages").setSummary(sIntervals[i]);
			}
		}
		
		tempValue = Utilities.getPreferenceString("refreshTimeFriends", "0");
		for (int i=0; i < sIntervals.length; i++) {
			if (sIntervalsValues[i].equalsIgnoreCase(tempValue)) {
				findPreference("refreshTimeFriends").setSummary(sIntervals[i]);
			}
		}	
		
		String[] sLights = getResources().getStringArray(R.array.lights_colors);
		String[] sLightsValues = getResources().getStringArray(R.array.lights_colors_values);
		
		// A null default never matches, because equalsIgnoreCase returns false for null. An unset
		// light color therefore keeps its existing summary.
		tempValue = Utilities.getPreferenceString("lightColorMessages", null);
		for (int i=0; i < sLights.length; i++) {
			if (sLightsValues[i].equalsIgnoreCase(tempValue)) {
				findPreference("lightColorMessages").setSummary(sLights[i]);
			}
		}
		
		tempValue = Utilities.getPreferenceString("lightColorFriends", null);
		for (int i=0; i < sLights.length; i++) {
			if (sLightsValues[i].equalsIgnoreCase(tempValue)) {
				findPreference("lightColorFriends").setSummary(sLights[i]);
			}
		}
		
		String[] sDateFormat = getResources().getStringArray(R.array.dateFormat_Options);
		String[] sDateFormatValues = getResources().getStringArray(R.array.dateFormat_Options_Values);
		
		tempValue = Utilities.getPreferenceString("dateFormat", null);
		for (int i=0; i < sDateFormat.length; i++) {
			if (sDateFormatValues[i].equalsIgnoreCase(tempValue)) {
				findPreference("dateFormat").setSummary(sDateFormat[i]);
			}
		}
		
		String[] sBootScreen = getResources().getStringArray(R.array.boot_screen);
		String[] sBootScreenValues = getResources().getStringArray(R.array.boot_screen_values);
		
		tempValue = Utilities.getPreferenceString("bootScreen", null);
		for (int i=0; i < sBootScreen.length; i++) {
			if (sBootScreenValues[i].equalsIgnoreCase(tempValue)) {
				findPreference("bootScreen").setSummary(sBootScreen[i]);
			}
		}
		
		long lLastRun = Utilities.getPreferenceLong("lastTimeService", 0);
		
		LogInternal.log("lastTime:" + lLastRun);
		
		// While the service is running, its entry shows the running text and is disabled.
		// Otherwise it is enabled and, when a last-run time greater than 0 is stored, it shows
		// that time.
		boolean bRunning = Utilities.getPreferenceBoolean("runningService", false);
		
		if (bRunning) {
			findPreference("runUpdateService").setSummary(getString(R.string.res_running));
			
			findPreference("runUpdateService").setEnabled(false);
		} else {
			findPreference("runUpdateService").setEnabled(true);
		   	
			if (lLastRun > 0) {
		    	Date d = new Date(lLastRun);	
		    	// The last run is formatted with the stored dateFormat, parsed as an int with
		    	// default "0", followed by the time of day.
		    	String sDate = Utilities.getDate(Integer.parseInt(Utilities.getPreferenceString("dateFormat", "0")), d) + " " + Utilities.getTime(d);
		    	
				findPreference("runUpdateService").setSummary(getString(R.string.res_lastRun) + " " + sDate);
			}
		}
		
		// The keep-logged entry shows its last-run time only when a nonzero timestamp is stored.
		// Otherwise the summary is left untouched.
		lLastRun = Utilities.getPreferenceLong("lastTimeKeepMeLogged", 0);
		
		if (lLastRun != 0) {
			Date d = new Date(lLastRun);	
	    	String sDate = Utilities.getDate(Integer.parseInt(Utilities.getPreferenceString("dateFormat", "0")), d) + " " + Utilities.getTime(d);
	    	
			findPreference("keepMeLogged").setSummary(getString(R.string.res_lastRun) + " " + sDate);
		}
		
		String[] sTimes = getResources().getStringArray(R.array.refreshTimes);
		String[] sTimesValues = getResources().getStringArray(R.array.refreshTimes_values);
		
		// Each in-app refresh entry has its own default ("60", "15", "15", "120", "120") and is
		// labeled from the refreshTimes arrays.
		String timeValue = Utilities.getPreferenceString("refreshProfileInsideApp", "60");
		for (int i=0; i < sIntervals.length; i++) {
			if (sTimesValues[i].equalsIgnoreCase(timeValue)) {
				findPreference("refreshProfileInsideApp").setSummary(sTimes[i]);
			}
		}
		
		timeValue = Utilities.getPreferenceString("refreshFriendsInsideApp", "15");
		for (int i=0; i < sIntervals.length; i++) {
			if (sTimesValues[i].equalsIgnoreCase(timeValue)) {
				findPreference("refreshFriendsInsideApp").setSummary(sTimes[i]);
			}
		}
		
		timeValue = Utilities.getPreferenceString("refreshMessagesInsideApp", "15");
		for (int i=0; i < sIntervals.length; i++) {
			if (sTimesValues[i].equalsIgnoreCase(timeValue)) {
				findPreference("refreshMessagesInsideApp").setSummary(sTimes[i]);
			}
		}
		
		timeValue = Utilities.getPreferenceString("refreshGamesInsideApp", "120");
		for (int i=0; i < sIntervals.length; i++) {
			if (sTimesValues[i].equalsIgnoreCase(timeValue)) {
				findPreference("refreshGamesInsideApp").setSummary(sTimes[i]);
			}
		}
		
		timeValue = Utilities.getPreferenceString("refreshAchievementsInsideApp", "120");
		for (int i=0; i < sIntervals.length; i++) {
			if (sTimesValues[i].equalsIgnoreCase(timeValue)) {
				findPreference("refreshAchievementsInsideApp").setSummary(sTimes[i]);
			}
		}
	}
	
	@Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        boolean result = false;

        if (preference.getKey().equals(Preferences.KEY_RINGTONE_PREFERENCE)) {
            updateRingtone(newValue);
            result = true;
        } else if (preference.getKey().equals(Preferences.KEY_RINGTONE_PREFERENCE_FRIENDS)) {
            updateRingtoneFriends(newValue);
            result = true;
        }

        return result;
    }
    
    /**
     * Null leaves the summary unchanged. An empty string clears the summary. Any other value is
     * parsed as a ringtone URI, and its title becomes the summary only if a ringtone can be
     * resolved for it.
     */
    protected void updateRingtone(Object newValue) {
        String ringtone = (String) newValue;

        if (ringtone == null) {
            RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALL);
        } else if ("".equals(ringtone)) {
            mNotificationRingtone.setSummary("");
        } else {
            Uri uri = Uri.parse(ringtone);
            Ringtone rt = RingtoneManager.getRingtone(this, uri);
            if (rt != null) {
                mNotificationRingtone.setSummary(rt.getTitle(this));
            }
        }
    }
    
    /**
     * Same rules as updateRingtone, applied to the friends ringtone preference.
     */
    protected void updateRingtoneFriends(Object newValue) {
        String ringtone = (String) newValue;

        if (ringtone == null) {
            RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALL);
        } else if ("".equals(ringtone)) {
            mNotificationRingtoneFriends.setSummary("");
        } else {
            Uri uri = Uri.parse(ringtone);
            Ringtone rt = RingtoneManager.getRingtone(this, uri);
            if (rt != null) {
                mNotificationRingtoneFriends.setSummary(rt.getTitle(this));
            }
        }
    }
    
    @Override
    protected void onDestroy() {
		super.onDestroy();
	}
	

}
