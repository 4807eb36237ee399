/*
 * Drives the home screen: the signed-in gamer's profile, a cover flow of friends or of games, and
 * a strip of option buttons whose badges count online friends and unread messages. Data is first
 * read from JSON files cached under the gamer tag through Utilities.load. When a file is missing,
 * or older than a minutes limit read from preferences, a service is started with startService, and
 * its result comes back through onFinishBackground with an action string. That handler stores it
 * in the shared fields gamer, friends, messages or games and calls the matching show method. The
 * chain runs tryToShowSomething, then showProfile and showFriends, then showMessages or showGames,
 * so gamer must be set before any later step; every button, menu item and quick action ends in
 * setAction.
 */
package ar.com.lorvabex.xbox.pro;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import ar.com.lorvabex.acionBar.ActionItem;
import ar.com.lorvabex.acionBar.QuickAction;
import ar.com.lorvabex.coverflow.CoverFlow;
import ar.com.lorvabex.imageLoader.RemoteImageView;
import ar.com.lorvabex.xbox.pro.logic.DataManager;
import ar.com.lorvabex.xbox.pro.logic.FastListAdapter;
import ar.com.lorvabex.xbox.pro.logic.Parser;
import ar.com.lorvabex.xbox.pro.logic.services.FriendsService;
import ar.com.lorvabex.xbox.pro.logic.services.GamerService;
import ar.com.lorvabex.xbox.pro.logic.services.GamesService;
import ar.com.lorvabex.xbox.pro.logic.services.LoginService;
import ar.com.lorvabex.xbox.pro.logic.services.MessagesService;
import ar.com.lorvabex.xbox.pro.model.Game;
import ar.com.lorvabex.xbox.pro.model.Gamer;
import ar.com.lorvabex.xbox.pro.model.ListFriends;
import ar.com.lorvabex.xbox.pro.model.ListGames;
import ar.com.lorvabex.xbox.pro.model.ListMessages;
import ar.com.lorvabex.xbox.pro.model.OptionsItem;
import ar.com.lorvabex.xbox.pro.ui.AchievementsActivity;
import ar.com.lorvabex.xbox.pro.ui.BlogActivity;
import ar.com.lorvabex.xbox.pro.ui.EventsActivity;
import ar.com.lorvabex.xbox.pro.ui.FeedbackActivity;
import ar.com.lorvabex.xbox.pro.ui.FriendActivity;
import ar.com.lorvabex.xbox.pro.ui.FriendsActivity;
import ar.com.lorvabex.xbox.pro.ui.GamesActivity;
import ar.com.lorvabex.xbox.pro.ui.GamesListActivity;
import ar.com.lorvabex.xbox.pro.ui.GiveAwayActivity;
import ar.com.lorvabex.xbox.pro.ui.MessagesActivity;
import ar.com.lorvabex.xbox.pro.ui.Preferences;
import ar.com.lorvabex.xbox.pro.ui.ProfileActivity;
import ar.com.lorvabex.xbox.pro.ui.RankingActivity;
import ar.com.lorvabex.xbox.pro.ui.UserReviewsActivity;
import ar.com.lorvabex.xbox.pro.ui.WallActivity;
import ar.com.lorvabex.xbox.pro.util.LogInternal;
import ar.com.lorvabex.xbox.pro.util.Utilities;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Extends TopActivity, which supplies the fields Up, Down, Left, Right and gestureListener used
 * here, and calls the overridden hooks initializeEvents, setAction and onFinishBackground.
 */
public class MainActivity extends TopActivity
{
	/* Activity Globals */
 
	private ArrayList<OptionsItem> Options;

	
	/**
	 * Shared with the friends cover-flow adapter built in initializeEvents; updateAdapter clears
	 * and refills this same instance instead of assigning a new list, then notifies that adapter.
	 */
	ArrayList<Gamer> listFriends = new ArrayList<Gamer>();
	/**
	 * Same arrangement as listFriends, for the games adapter and updateAdapterGames.
	 */
	ArrayList<Game> listGames = new ArrayList<Game>();

	private Gallery CoverFlowOptions;
	private CoverFlow coverFlowItems;
	/**
	 * Latest data of each kind, filled from the cached JSON files by the show methods or from
	 * service results in onFinishBackground; null until the first load succeeds.
	 */
	ListFriends friends;
	Gamer gamer;
	ListMessages messages;
	ListGames games;
	/**
	 * Set in onResume: true when no lastVersion is stored or it differs, ignoring case, from the
	 * package version; showNews stores the current version, so the next resume sees false.
	 */
	private boolean bShowNews;
	
	/**
	 * Created on the UI thread by SetInitialize.onProgressUpdate and dismissed in its
	 * onPostExecute.
	 */
	ProgressDialog progressDialog;
	
    /**
     * Compared with the stored Initialize preference in onResume; any stored value below this
     * number triggers one cache and image reset, so raising it forces a new reset on every install
     * at the next resume.
     */
    private int InitiliazeIndex = 11;
    
	/**
	 * Each counter is 1 while the first fetch of its kind may still start on an empty cache; the
	 * show method bumps it to 2 when it fetches, so a second empty result does not start the
	 * service again, and a stale-cache refresh sets it back to 1. times does the same for login
	 * when no gamer can be drawn.
	 */
	int timesFriends = 1;
	int timesMessages = 1;
	int timesGames = 1;
	int times = 1;
	
	/**
	 * Called from onCreate only, so once per activity creation; it shows up to two timed prompts,
	 * both keyed on timestamps that are overwritten with now at the end of every call, so each gap
	 * is measured from the previous call rather than from install.
	 */
	private void checkPRO()
	{
		Calendar cal = Calendar.getInstance();
		if (!DataManager.isAppPro())
		{
			// A stored 0, as on the first run, fails the lLastTime > 0 test and skips the prompt;
			// otherwise more than 604800000 ms (seven days) since the last call shows the buy
			// dialog.
			long lLastTime = Utilities.getPreferenceLong("lastTimeBuyPRO",0);
			if ((lLastTime > 0) && ((cal.getTimeInMillis() - lLastTime) > 604800000))
			{
				Utilities.showBuyPro(this,true);
			}
			// alreadyChecked is set right after, so the transaction check runs at most once per
			// install.
			if (!Utilities.getPreferenceBoolean("alreadyChecked",false))
				Utilities.checkTransaction(this);
			Utilities.setPreferenceLong("lastTimeBuyPRO", cal.getTimeInMillis());
			Utilities.setPreferenceBoolean("alreadyChecked",true);
		}
		
		// onResume sets firstInstall to 0 when the Initialize index rises, so after such a reset
		// the next call only stores now, and the review prompt needs a later call more than
		// 172800000 ms (two days) after that; alreadyCheckedReview then limits it to one showing.
		long lLastTime = Utilities.getPreferenceLong("firstInstall",0);

		if ((lLastTime > 0) && ((cal.getTimeInMillis() - lLastTime) > 172800000))
		{
			if (!Utilities.getPreferenceBoolean("alreadyCheckedReview",false))
				showReview();
			Utilities.setPreferenceBoolean("alreadyCheckedReview",true);
		}
		Utilities.setPreferenceLong("firstInstall",cal.getTimeInMillis());

	}
	
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Up = true;
		Down = true;
		Left = true;
		Right = true;
		setContentView(R.layout.main);
		
		// Must follow setContentView, since initializeEvents looks up views of R.layout.main;
		// checkPRO may then put dialogs over the finished layout.
		initializeEvents();
		checkPRO();
	}

	@Override
	public void onResume()
	{
		super.onResume();

		LogInternal.error("EXTERNAL: " + Utilities.isExternalAvailable());
		// Without external storage nothing is loaded at all; noExternal shows a dialog whose
		// button finishes the activity.
		if (!Utilities.isExternalAvailable())
		{
			noExternal();
		}
		else
		{
			String sNews = Utilities.getPreferenceString("lastVersion", null);

			bShowNews = (sNews == null) || (!sNews.equalsIgnoreCase(Utilities.getPackageVersion()));

			// A fresh install reads 0 and any older install reads a value below 11; either way the
			// index is stored as 11 and SetInitialize clears cache and images. On this path the
			// news and tryToShowSomething are left to the task's onPostExecute, so they are not
			// called here.
			int iInitialize = Utilities.getPreferenceInt("Initialize", 0);
			if (iInitialize < InitiliazeIndex)
			{
				Utilities.setPreferenceLong("firstInstall", 0);
			    Utilities.setPreferenceInt("Initialize", InitiliazeIndex);
			    try
			    {
			    	new SetInitialize().execute();
			    }
			    catch(Exception e)
			    {
			    	//Nothing to do
			    }
			}
			else
			{
				// Normal path: news first when the version changed, then the load chain.
				if (bShowNews)
				{
					showNews();
				}
				tryToShowSomething();
			}		
		}
	}
	
	/**
	 * Starts LoginService after showing the spinner; its result arrives as action xbox_login in
	 * onFinishBackground, which passes the returned value as the gamer tag to getGamer.
	 */
	private void login()
	{
		Working(true);
		Intent login = new Intent(this, LoginService.class);
		startService(login);
	}
	
	/**
	 * The gamer tag travels in the xbox_data extra; GamerService answers with action
	 * xbox_get_gamer, which stores the gamer and re-enters tryToShowSomething.
	 */
	private void getGamer(String gamerTag)
	{
		Working(true);
		Intent getGamer = new Intent(this, GamerService.class);   
		getGamer.putExtra("xbox_data", gamerTag); 
		startService(getGamer);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Reinflating the layout discards the old views, so the galleries and listeners are rebuilt
	 * and the current data redrawn; Working(false) hides the spinner only when no data service is
	 * still running.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
		LogInternal.log("CONFIGCHANGED");
		super.onConfigurationChanged(newConfig);
		setContentView(R.layout.main);
		Working(false);
		initializeEvents();
		tryToShowSomething();
	}

	/**
	 * Builds a new popup anchored to the tapped avatar on each click. The listener's pos follows
	 * the order of the addActionItem calls (0 games, 1 friends, 2 messages, 3 refresh), so adding
	 * or reordering items must keep the switch below in step.
	 */
	private void setQuickActions(View v)
	{
		//titulo
		ActionItem games_action = new ActionItem();
		games_action.setTitle(getString(R.string.res_games));
		games_action.setIcon(this.getResources().getDrawable(R.drawable.juegos));

		//titulo
		ActionItem friends_action = new ActionItem();
		friends_action.setTitle(getString(R.string.res_friends));
		friends_action.setIcon(this.getResources().getDrawable(R.drawable.amigos));

		//titulo
		ActionItem messages_action = new ActionItem();
		messages_action.setTitle(getString(R.string.res_messages));
		messages_action.setIcon(this.getResources().getDrawable(R.drawable.mensajes));
		
		ActionItem refresh_action = new ActionItem();
		refresh_action.setTitle(getString(R.string.res_refresh));
		refresh_action.setIcon(this.getResources().getDrawable(R.drawable.refrescar));

		final QuickAction quickAction = new QuickAction(v.getContext());
		quickAction.addActionItem(games_action);
		quickAction.addActionItem(friends_action);
		quickAction.addActionItem(messages_action);
		quickAction.addActionItem(refresh_action);
		
		quickAction.setAnimStyle(5);
		quickAction.show(v);
		quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
			@Override
			public void onItemClick(int pos, ActionItem tag) 
			{
				switch (pos)
				{
				case 0:
					setAction(Constants.GAMES);
					break;
				case 1:
					setAction(Constants.FRIENDS);
					break;
				case 2:
					setAction(Constants.MESSAGES);
					break;
				case 3:
					setAction(Constants.REFRESH);
					break;
				}
			}
		});
	}
	
	/**
	 * Creates both galleries in code and puts them into llGames and llOptions, clearing those
	 * containers first so a second call after a configuration change does not stack views. The
	 * bootScreen preference picks the item adapter: "0", the default, shows friends and any other
	 * value shows games; the click handler reads the same preference again to choose the matching
	 * cast.
	 */
	@Override
	protected void initializeEvents()
	{
		coverFlowItems = new CoverFlow(this);
        LinearLayout llGames = (LinearLayout)findViewById(R.id.llGames);
        
        coverFlowItems.setEnabled(false);
        
        // Negative spacing makes neighbouring items overlap by 35 pixels.
        coverFlowItems.setSpacing(-35);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT, 1.0f);
        coverFlowItems.setLayoutParams(params);
        coverFlowItems.setAlpha(true);
        if(Utilities.getPreferenceString("bootScreen", "0").equalsIgnoreCase("0"))
        {
        	coverFlowItems.setAdapter(new MyFriendListAdapter(this, R.layout.friend_coverflow_item, listFriends));
        }
        else
        {
        	coverFlowItems.setAdapter(new MyGamesListAdapter(this, R.layout.game_coverflow_item, listGames));
        }
        coverFlowItems.setOnItemClickListener(new OnItemClickListener() 
        {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) 
			{
				CoverFlow c = (CoverFlow)parent;
				if(Utilities.getPreferenceString("bootScreen", "0").equalsIgnoreCase("0"))
				{
					MyFriendListAdapter adapter = (MyFriendListAdapter)c.getAdapter();
					Gamer gamer = (Gamer) adapter.getItem(position);
					if(gamer == null)
					{
						LogInternal.log("ES NULL");
					} 
					else
					{
						Intent myFriend = new Intent(MainActivity.this, FriendActivity.class); 
						// FriendActivity receives the friend's tag under this extra key and is
						// kept out of the recents list.
						myFriend.putExtra("ar.com.lorvabex.xbox.FriendGamerTag", gamer.getGamerTag());
						myFriend.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
						startActivity(myFriend);
					}
				}
				else
				{
					MyGamesListAdapter adapter = (MyGamesListAdapter)c.getAdapter();
					Game game = (Game) adapter.getItem(position);
					if(game == null)
					{
						LogInternal.log("ES NULL");
					} 
					else
					{
						Intent myAchievements = new Intent(MainActivity.this, AchievementsActivity.class); 
						// The whole Game object is passed as an extra, together with the tag of
						// the signed-in gamer held in the field.
						myAchievements.putExtra("ar.com.lorvabex.xbox.Game", game);
						myAchievements.putExtra("ar.com.lorvabex.xbox.GamerTag", gamer.getGamerTag());
						startActivity(myAchievements);
					}
				}
			}
		});
        llGames.removeAllViews();
        llGames.addView(coverFlowItems);
        coverFlowItems.setEnabled(true);

		CoverFlowOptions = new Gallery(this);
	    LinearLayout llOptions = (LinearLayout)findViewById(R.id.llOptions);
	    llOptions.removeAllViews();
	    
	    CoverFlowOptions.setSpacing(3);
	    LinearLayout.LayoutParams paramsOptions = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT, 1.0f);
	    CoverFlowOptions.setLayoutParams(paramsOptions);
        llOptions.addView(CoverFlowOptions);
        
        
        // Runs after CoverFlowOptions is attached, since setOptions installs its adapter and
        // listeners.
        setOptions();

	  	// The inherited gestureListener is attached to the main layout, the bio text and the
	  	// profile block, so touches on any of them reach it.
	  	LinearLayout LLMain = (LinearLayout) findViewById(R.id.LLMain);
	    LLMain.setClickable(true);;
	    LLMain.setOnTouchListener(gestureListener);
	    
	  	TextView txtBio = (TextView) findViewById(R.id.txtBio);
	  	txtBio.setClickable(true);;
	  	txtBio.setOnTouchListener(gestureListener);

	    LinearLayout lProfile = (LinearLayout) findViewById(R.id.lProfile);
	    lProfile.setClickable(true);;
	  	lProfile.setOnTouchListener(gestureListener);
	  	
	  	
		RemoteImageView rivBody = (RemoteImageView) findViewById(R.id.imgBodyAvatar);
		RemoteImageView rivAvatar = (RemoteImageView) findViewById(R.id.imgSmallAvatar);
		
		rivAvatar.setClickable(true);
		rivBody.setClickable(true);
		
		// The body avatar gets both the gesture listener and the quick-action click; the small
		// avatar only the click.
		rivBody.setOnTouchListener(gestureListener);
		rivBody.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v)
			{
				setQuickActions(v);
			}
		});

		rivAvatar.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v)
			{
				setQuickActions(v);
			}
		});

		ImageView imgEdit = (ImageView) findViewById(R.id.imgEdit);
		// The edit icon is optional in the layout; without it no profile shortcut is wired.
		if(imgEdit != null)
		{
			imgEdit.setOnTouchListener(gestureListener);
			imgEdit.setOnClickListener(new OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					setAction(Constants.PROFILE);
				}
			});
		}

		ImageView btnRefresh = (ImageView) findViewById(R.id.btnRefresh);
		btnRefresh.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				setAction(Constants.REFRESH);
			}
		});
	}
	
	/**
	 * Redraws the option strip after badge fields change; any exception from the cast or notify is
	 * only printed.
	 */
	private void UpdateOptions()
	{
		try
		{
			MyGalleryOptionsListAdapter adapter = (MyGalleryOptionsListAdapter)CoverFlowOptions.getAdapter();
			adapter.notifyDataSetChanged();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
    
	/* Setup Action bar */
	private void setOptions()
	{
        // A new list replaces the old one on each call, so badges set before a configuration
        // change are lost until showFriends or showMessages sets them again.
        Options = new ArrayList<OptionsItem>();
        // The fifth constructor argument is the setAction code run on click. Index 0 (friends) and
        // index 2 (messages) carry the badges set in showFriends/updateAdapter and showMessages.
        // Inserting or reordering entries moves those badges.
        Options.add(new OptionsItem(R.drawable.friends_selector,R.drawable.red_button,true,"0",Constants.FRIENDS,Color.WHITE));
        Options.add(new OptionsItem(R.drawable.games_selector,R.drawable.red_button,false,"0",Constants.GAMES,Color.WHITE));
        Options.add(new OptionsItem(R.drawable.messages_selector,R.drawable.red_button,true,"0",Constants.MESSAGES,Color.WHITE));
        Options.add(new OptionsItem(R.drawable.social_selector,R.drawable.red_button,false,"0",Constants.SOCIAL,Color.WHITE));
        Options.add(new OptionsItem(R.drawable.rss_selector,R.drawable.red_button,false,"0",Constants.RSS,Color.WHITE));
        Options.add(new OptionsItem(R.drawable.rating_selector,R.drawable.red_button,false,"0",Constants.REVIEWS,Color.WHITE));
        Options.add(new OptionsItem(R.drawable.settings,R.drawable.red_button,false,"0",Constants.PREFERENCES,Color.WHITE));
        Options.add(new OptionsItem(R.drawable.siguiente_selector,R.drawable.red_button,false,"0",Constants.SIGNOUT,Color.WHITE));
        
        CoverFlowOptions.setAdapter(new MyGalleryOptionsListAdapter(this, R.layout.options_item, Options));
        
        CoverFlowOptions.setOnItemSelectedListener(new OnItemSelectedListener() 
        {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) 
            {
            	LogInternal.log("SELECTED: " + position);
            }

            public void onNothingSelected(AdapterView<?> parent) 
            {
            }
        });
        
        // Reads the tapped OptionsItem and forwards its stored action code to setAction, so an
        // entry's behaviour is fixed by the fifth constructor argument above.
        CoverFlowOptions.setOnItemClickListener(new OnItemClickListener() 
        {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) 
			{
				LogInternal.log("CLICK");
				Gallery c = (Gallery)parent;
				MyGalleryOptionsListAdapter adapter = (MyGalleryOptionsListAdapter)c.getAdapter();
				OptionsItem option = (OptionsItem) adapter.getItem(position);
				if(option == null)
				{
					LogInternal.log("ES NULL");
				}
				LogInternal.log("option.getOption()" + option.getOption());
				setAction(option.getOption());
			}
		});
		// Starts with entry 2, messages, centred in the strip.
		CoverFlowOptions.setSelection(2, true);
	}
	
    /**
     * For the pro version the item at index 10 is hidden each time the menu opens; items 7 to 9
     * are only logged. This index access needs options_menu to hold at least eleven items in this
     * order, otherwise getItem throws.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) 
    {
		LogInternal.error("on  menu prepare: " + DataManager.isAppPro());
		if(DataManager.isAppPro())
		{
			LogInternal.error("menu: " + menu.getItem(7).getTitle());
			LogInternal.error("menu: " + menu.getItem(8).getTitle());
			LogInternal.error("menu: " + menu.getItem(9).getTitle());
			menu.getItem(10).setVisible(false);
		}
        return true;
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		// Inflates the menu and applies the same pro-version hiding of item 10 as
		// onPrepareOptionsMenu.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.options_menu, menu);
		LogInternal.log("es pro" + DataManager.isAppPro());
		if(DataManager.isAppPro())
		{
			LogInternal.error("menu: " + menu.getItem(7).getTitle());
			LogInternal.error("menu: " + menu.getItem(8).getTitle());
			LogInternal.error("menu: " + menu.getItem(9).getTitle());

			menu.getItem(10).setVisible(false);	
		}
		return true;
	}
	
		
	/**
	 * Maps menu ids to the action codes used by the option strip; news and the transaction check
	 * run directly, so they are not subject to setAction's gates. Unknown ids return false,
	 * leaving them to the framework.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		boolean bRet = true;
		switch (item.getItemId()) 
		{
		case R.id.mnu_settings:
			setAction(Constants.PREFERENCES);
			break;
		case R.id.mnu_giveAway:
			setAction(Constants.GIVEAWAY);
			break;
		case R.id.mnu_wall:
			setAction(Constants.SOCIAL);
			break;
		case R.id.mnu_Ranking:
			setAction(Constants.RANKING);
			break;
		case R.id.mnu_userEvents:
			setAction(Constants.EVENTS);
			break;
		case R.id.mnu_Games:
			setAction(Constants.GUIDES);
			break;
		case R.id.mnu_feedBack:
			setAction(Constants.FEEDBACK);
			break;
		case R.id.mnu_help:
			setAction(Constants.HELP);
			break;
		case R.id.mnu_news:
			showNews();
			break;
		case R.id.mnu_logout:
			setAction(Constants.SIGNOUT);
			break;
		case R.id.mnu_check:
			Utilities.checkTransaction(this);
			break;
		default:
			bRet = false;
			break;
		}
		return bRet;
	}

	/**
	 * Storing the current version here is what turns bShowNews false on the next resume.
	 */
	private void showNews()
	{
		Utilities.showDialog(this, getString(R.string.app_name), getString(R.string.news));
		LogInternal.log("SHOwNEWS");
		Utilities.setPreferenceString("lastVersion", Utilities.getPackageVersion());
	}
	
	private void noExternal()
	{
		Utilities.showDialog(this, getString(R.string.app_name),getString(R.string.res_sdCardNeeded),new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
	}
	
	private void showReview()
	{
		Utilities.showDialog(this, getString(R.string.app_name), getString(R.string.review));
		LogInternal.log("showReviews");
	}
	
	private void ShowNoMarket()
	{
		Utilities.showDialog(this, getString(R.string.app_name), getString(R.string.no_market));
	}

	/**
	 * Central dispatcher. If installCheckPassed is false, every code except 5 only shows the
	 * no-market dialog; without external storage every code is silently dropped. Codes needing a
	 * loaded gamer do nothing while gamer is null, and RSS, reviews, ranking, guides, giveaway and
	 * profile also need DataManager.isAppPro(), otherwise the buy prompt is shown. Sign-out,
	 * refresh, preferences, feedback and help need neither.
	 */
	@Override
	protected void setAction(int iAction) 
	{
		if ((!Utilities.installCheckPassed) && (iAction != 5))
		{
			ShowNoMarket();
			return;
		}
		
		if (!Utilities.isExternalAvailable())
			return;
		
		LogInternal.log("setaction:"+iAction+":5");
		switch (iAction) 
		{
		case Constants.SIGNOUT:
		{
			// Clears the session through DataManager, then closes the home screen.
			DataManager.logOut();
			finish();
			break;
		}
		case Constants.REFRESH:
			// Refresh restarts the whole chain from login rather than refetching single lists.
			login();
			break;
		case Constants.PREFERENCES:
			Intent settings = new Intent(this, Preferences.class); 
			startActivity(settings);
			break;
		case Constants.RSS:
			if(gamer != null)
			{
				if(DataManager.isAppPro())
				{
					Intent rss = new Intent(this, BlogActivity.class); 
					rss.putExtra("ar.com.lorvabex.xbox.GamerTag", gamer.getGamertag());
					startActivity(rss);
				}
				else
					Utilities.showBuyPro(this,false);
			}
			break;
		case Constants.MESSAGES:
			if(gamer != null)
			{
				Intent messages = new Intent(this, MessagesActivity.class); 
				startActivity(messages);
			}
			break;
		case Constants.FRIENDS:
			if(gamer != null)
			{
				Intent friends = new Intent(this, FriendsActivity.class); 
				startActivity(friends);
			}
			break;
		case Constants.REVIEWS:
			if(gamer != null)
			{
				if(DataManager.isAppPro())
				{
					Intent rating = new Intent(this, UserReviewsActivity.class); 
					rating.putExtra("ar.com.lorvabex.xbox.GamerTag", gamer.getGamertag());
					startActivity(rating);
				}
				else
					Utilities.showBuyPro(this,false);
			}
			break;
		case Constants.SOCIAL:
			if(gamer != null)
			{
				Intent wall = new Intent(this, WallActivity.class); 
				startActivity(wall);
			}
			break;
		case Constants.GAMES:
			if(gamer != null)
			{
				Intent games = new Intent(this, GamesActivity.class); 
				startActivity(games);
			}
			break;
		case Constants.FEEDBACK:
		{
			Intent feed = new Intent(this, FeedbackActivity.class);
			startActivity(feed);
			break;
		}
	    case Constants.EVENTS:
	    	if(gamer != null)
	    	{
	    		Intent events = new Intent(this, EventsActivity.class); 
	    		startActivity(events);
	    	}
	    	break;	
	    case Constants.RANKING:
	    {
	    	if(gamer != null)
	    	{
	    		if(!DataManager.isAppPro())
					Utilities.showBuyPro(this,false);
	    		else
	    		{
	    			Intent ranking = new Intent(this, RankingActivity.class); 
	    			startActivity(ranking);
	    		}
	    	}
	    	break;	
	    }
		case Constants.GUIDES:
	    {
	    	if(gamer != null)
	    	{
	    		LogInternal.error("Cargando guides");
	    		if(DataManager.isAppPro())
	    		{
	    			Intent guides = new Intent(this, GamesListActivity.class);
	    			startActivity(guides);
	    		}
	    		else
					Utilities.showBuyPro(this,false);
	    	}
	    	break;
	    }
	    case Constants.GIVEAWAY:
	    {
			if(gamer != null)
			{
		    	if(DataManager.isAppPro())
		    	{
		    		Intent giveAway = new Intent(this, GiveAwayActivity.class); 
		    		startActivity(giveAway);
		    	}
		    	else
					Utilities.showBuyPro(this,false);
			}
			break;
	    }
	    case Constants.HELP:
	    {
	    	// Hands the address to whichever app handles ACTION_VIEW, kept out of recents.
	    	Intent proIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://blog.example/xbox-live-statistics-for-android-updated/"));
			proIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
			startActivity(proIntent);
	    	break;
	    }
	    case Constants.PROFILE:
	    {
			if(gamer != null)
			{
				if(DataManager.isAppPro())
				{
					Intent profile = new Intent(this, ProfileActivity.class); 
					profile.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
					// The spinner is shown before the profile screen opens; it is hidden by a
					// later Working(false), such as the xbox_get_profile or xbox_update_profile
					// handler in onFinishBackground.
					Working(true);
					startActivityForResult(profile,9);
				}
				else
					Utilities.showBuyPro(this,false);
			}
			break;
	    }
	    default:
			break;
		}
	}
	
	/**
	 * True while any of the four data services reports running through its static isRunning;
	 * LoginService is not among them.
	 */
	private boolean isWorking()
	{
		return (FriendsService.isRunning()) || (MessagesService.isRunning()) || GamerService.isRunning() || GamesService.isRunning();
	}
	
	/**
	 * The spinner replaces the refresh button unless both show is false and no service runs.
	 * Example: Working(false) while FriendsService still runs keeps the spinner; once it stops,
	 * the next Working(false) restores the button. Returns whether a service is running, not the
	 * show argument.
	 */
	private boolean Working(boolean show)
	{
	  	ProgressBar pbWorking = (ProgressBar) findViewById(R.id.pbWorking);
	  	ImageView btnRefresh = (ImageView) findViewById(R.id.btnRefresh);

		if ((!isWorking()) && (!show))
		{
			pbWorking.setVisibility(View.GONE);
			btnRefresh.setVisibility(View.VISIBLE);
		}
		else
		{
			pbWorking.setVisibility(View.VISIBLE);
			btnRefresh.setVisibility(View.GONE);
		}
		return isWorking();
	}
	
	/**
	 * Entry point of the load chain, skipped while a data service is busy so a fetch is not
	 * started twice. With no gamer in memory it uses the stored GamerTag preference: none means
	 * login, and a cached file whose load throws is overwritten with null before login starts. A
	 * drawn gamer then leads to showProfile and showFriends.
	 */
	private void tryToShowSomething()
	{	
		if(isWorking())
			return;

		if(gamer == null)
		{
			String sGamerTag = Utilities.getPreferenceString("GamerTag", null);
			if(sGamerTag == null)
			{
				login();
				return;
			}
			else
			{
				try
				{
					gamer =	Utilities.load(sGamerTag+"_gamer.json");
				}
				catch(Exception e)
				{
					Utilities.save(null, sGamerTag+"_gamer.json");
					login();
					return;
				}
			}
		}
		if(gamer != null)
		{
		  	LinearLayout LLMain = (LinearLayout) findViewById(R.id.LLMain);
		  	if(gamer.isGold())
		  		LLMain.setBackgroundResource(R.drawable.background_gold);
		  	else
		  		LLMain.setBackgroundResource(R.drawable.background);

		  	TextView txt = (TextView)findViewById(R.id.txtGamerTag);
		  	txt.setText("" + gamer.getGamerTag());

		  	TextView txt1 = (TextView)findViewById(R.id.txtMSPoints);
		  	txt1.setText(""+ gamer.getMSPoints());

		  	TextView txt2 = (TextView)findViewById(R.id.txtScore);
		  	txt2.setText("" + gamer.getGamerScore());


		  	RemoteImageView riv = (RemoteImageView) findViewById(R.id.imgSmallAvatar);
		  	riv.loadImage(Parser.NoSpaces(gamer.getGamerPic()),R.drawable.head_2,"avatar_"+Parser.NoSpaces(gamer.getGamerTag())+".png");
		  	
		  	RemoteImageView riv1 = (RemoteImageView) findViewById(R.id.imgBodyAvatar);
		  	riv1.loadImage(Parser.NoSpaces(gamer.getBodyGamerPic()),R.drawable.avatar_body,"avatar_body_"+Parser.NoSpaces(gamer.getGamerTag())+".png");
		  	
		  	// Up to five recent game images, one per fixed slot; slots past the list size are left
		  	// untouched.
		  	if(gamer.getLastGames() != null)
		  	{
		  		RemoteImageView riv2 = (RemoteImageView)findViewById(R.id.imgGameOne);
		  		if(gamer.getLastGames().size() > 0)
		  			riv2.loadImage(gamer.getLastGames().get(0),R.drawable.juegos);
		  		RemoteImageView riv3 = (RemoteImageView)findViewById(R.id.imgGameTwo);
		  		if(gamer.getLastGames().size() > 1)
		  			riv3.loadImage(gamer.getLastGames().get(1),R.drawable.juegos);
		  		RemoteImageView riv4 = (RemoteImageView)findViewById(R.id.imgGameThree);
		  		if(gamer.getLastGames().size() > 2)
		  			riv4.loadImage(gamer.getLastGames().get(2),R.drawable.juegos);
		  		RemoteImageView riv5 = (RemoteImageView)findViewById(R.id.imgGameFour);
		  		if(gamer.getLastGames().size() > 3)
		  			riv5.loadImage(gamer.getLastGames().get(3),R.drawable.juegos);
		  		RemoteImageView riv6 = (RemoteImageView)findViewById(R.id.imgGameFive);
		  		if(gamer.getLastGames().size() > 4)
		  			riv6.loadImage(gamer.getLastGames().get(4),R.drawable.juegos);
		  				   		
		  	}
		  	LogInternal.log("La diferencia en usuario es : " + Utilities.diffMinutes(gamer.getUpdateDate(), Calendar.getInstance().getTime()),Log.WARN);
		  	// The preference is stored as a string and parsed here, so a non-numeric value throws
		  	// NumberFormatException; 0 or less disables the refresh. Example: update date 75
		  	// minutes ago with the default 60 gives 75 > 60, so the gamer is refetched and drawing
		  	// stops here until xbox_get_gamer re-enters this method.
		  	long refreshProfileInsideApp = Long.parseLong(Utilities.getPreferenceString("refreshProfileInsideApp", "60"));
		  	if(refreshProfileInsideApp > 0 && Utilities.diffMinutes(gamer.getUpdateDate(), Calendar.getInstance().getTime()) > refreshProfileInsideApp)
		  	{
		  		times = 1;
		  		getGamer(gamer.getGamertag());
		  		return;
		  	}

		  	showProfile();
		  	showFriends();
		}
		else
		{
			// gamer is still null when the cached file loaded as null; login is tried only once
			// while times is 1.
			if(times == 1)
			{
				times++;
				login();
			}
		}
	}
	
	/**
	 * Copies the friend list into the shared list, sets badge 0 to the online count and notifies
	 * the adapter. The cast assumes the friends adapter chosen by bootScreen "0"; any exception is
	 * only printed. setSelection(1) centres the second item.
	 */
	private void updateAdapter()
	{
		if (friends != null)
		{
			LogInternal.error("Update adapter");
			listFriends.clear();
			listFriends.addAll(friends.getFriends());
			
			int iOnline = friends.getOnline();
			if(iOnline > 0)
			{
				Options.get(0).setShowBadge(true);
				Options.get(0).setTextBadge("" + iOnline);
			}
			else
			{
				Options.get(0).setShowBadge(false);
			}
		  	UpdateOptions();
			
		  	try
		  	{
		  		MyFriendListAdapter adapter = (MyFriendListAdapter)coverFlowItems.getAdapter();
		  		adapter.notifyDataSetChanged();
		  		coverFlowItems.setSelection(1, true);
		  	}
		  	catch(Exception ex)
		  	{
		  		ex.printStackTrace();
		  	}
		}
	}
	
	/**
	 * Same as updateAdapter for games, without a badge; the cast assumes the games adapter.
	 */
	private void updateAdapterGames()
	{
		if (games != null)
		{
			LogInternal.error("Update adapter games");
			listGames.clear();
			listGames.addAll(games.getGames());
			
		  	try
		  	{
		  		MyGamesListAdapter adapter = (MyGamesListAdapter)coverFlowItems.getAdapter();
		  		adapter.notifyDataSetChanged();
		  		coverFlowItems.setSelection(1, true);
		  	}
		  	catch(Exception ex)
		  	{
		  		ex.printStackTrace();
		  	}
		}
	}
	
  	/**
  	 * Reads the friends cache; a null or empty list starts one FriendsService fetch, guarded by
  	 * timesFriends, and stops here, so messages load only when xbox_get_friends calls back.
  	 * Otherwise the online badge is set and the cover flow filled: bootScreen "1" sends it through
  	 * showGames, any other value through updateAdapter.
  	 */
  	private void showFriends()
  	{
  		LogInternal.error("showFriends");
		friends = Utilities.load(gamer.getGamertag()+"_friends.json");
		if (friends == null || friends.getFriends()==null || friends.getFriends().size() <= 0)
		{
			if(timesFriends == 1)
			{
				timesFriends++;
				getFriends();
			}
			return;
		}
		LogInternal.log("muestro cantidad de amigos", Log.WARN);
		int iOnline = friends.getOnline();
		if(iOnline > 0)
		{
			Options.get(0).setShowBadge(true);
			Options.get(0).setTextBadge("" + iOnline);
		}
		else
		{
			Options.get(0).setShowBadge(false);
		}
	  	UpdateOptions();
	  	LogInternal.log("BootOption: " + Utilities.getPreferenceString("bootScreen", "0"));
	  	if(Utilities.getPreferenceString("bootScreen", "0").equalsIgnoreCase("1"))
	  	{
	  		showGames();
	  	}
	  	else
	  	{
	  		updateAdapter();
	  	}
	  	LogInternal.log("La diferencia en friends es : " + Utilities.diffMinutes(friends.getUpdateDate(),  Calendar.getInstance().getTime()),Log.WARN);
	  	// Default 15 minutes. When the cache is older, friends are refetched and this returns;
	  	// showMessages then runs from the xbox_get_friends callback, otherwise it runs now.
	  	long refreshFriendsInsideApp = Long.parseLong(Utilities.getPreferenceString("refreshFriendsInsideApp", "15"));
	  	if(refreshFriendsInsideApp > 0 && Utilities.diffMinutes(friends.getUpdateDate(), Calendar.getInstance().getTime()) > refreshFriendsInsideApp)
	  	{
	  		timesFriends = 1;
	  		getFriends();
	  		return;
	  	}
	  	
	  	showMessages();
  	}
  	
  	private void getFriends()
  	{
  		Working(true);
		Intent friendsService = new Intent(this, FriendsService.class);   
		startService(friendsService);
  	}
  	
  	/**
  	 * Reads the messages cache from file on every call, including after xbox_get_messages, so the
  	 * value that handler assigned is replaced by this load. Unlike friends, an empty list is
  	 * accepted; only a null file or null list starts the single guarded fetch.
  	 */
  	private void showMessages()
  	{
  		LogInternal.error("show Messages");
  		if(gamer == null)
  			return;
  		
		messages = Utilities.load(gamer.getGamerTag()+"_messages.json");
		
		if (messages == null || messages.getMessages()==null)
		{
			if(timesMessages == 1)
			{
				timesMessages++;
				getMessages();
			}
			return;
		}
		// calculate runs before the unread count is read for badge 2.
		messages.calculate();
		int iUnRead = messages.getUnRead();
		LogInternal.error("muestro cantidad de mensajes " + iUnRead);

		if(iUnRead> 0)
		{
			Options.get(2).setShowBadge(true);
			Options.get(2).setTextBadge("" + iUnRead);
		}
		else
		{
			Options.get(2).setShowBadge(false);
		}
	  	UpdateOptions();
	  	LogInternal.log("La diferencia en messages es : " + Utilities.diffMinutes(messages.getUpdateDate(),  Calendar.getInstance().getTime()),Log.WARN);
	  	// Default 15 minutes; a stale cache starts a refetch, and nothing follows it in this
	  	// method, so no return is needed.
	  	long refreshMessagesInsideApp = Long.parseLong(Utilities.getPreferenceString("refreshMessagesInsideApp", "15"));
	  	LogInternal.log("La diferencia en messages es : " + refreshMessagesInsideApp,Log.WARN);
	  	if(refreshMessagesInsideApp > 0 && Utilities.diffMinutes(messages.getUpdateDate(),  Calendar.getInstance().getTime()) > refreshMessagesInsideApp)
	  	{
	  		timesMessages = 1;
	  		getMessages();
	  	}
  	}
  	
  	private void getMessages()
  	{
  		Working(true);
		Intent messagesService = new Intent(this, MessagesService.class);   
		startService(messagesService);
  	}
  	
  	/**
  	 * Reads the games cache; a null file or list starts one guarded fetch. Otherwise the cover
  	 * flow is refilled, and a cache older than refreshGamesInsideApp minutes (default 120) starts
  	 * a refetch whose callback calls this method again.
  	 */
  	private void showGames()
  	{
		games = Utilities.load(gamer.getGamerTag()+"_games.json");
		if (games == null || games.getGames()==null)
		{
			if(timesGames == 1)
			{
				timesGames++;
				getGames();
			}
			return;
		}
		updateAdapterGames();
		long refreshGamesInsideApp = Long.parseLong(Utilities.getPreferenceString("refreshGamesInsideApp", "120"));
		if(refreshGamesInsideApp > 0 && Utilities.diffMinutes(games.getUpdateDate(),Calendar.getInstance().getTime()) > refreshGamesInsideApp)
		{
			timesGames = 1;
			getGames();
		}
  	}
  	
  	/**
  	 * The gamer tag is passed in the xbox_data extra, so gamer must be non-null when this is
  	 * called.
  	 */
  	private void getGames()
  	{
  		Working(true);
		Intent gamesService = new Intent(this, GamesService.class);   
		gamesService.putExtra("xbox_data", gamer.getGamerTag()); 
		startService(gamesService);
  	}

  	/**
  	 * Each text is written only when its value is non-null, so a missing value keeps the previous
  	 * text. The motto balloon is styled and shown when a motto exists and is not hidden again
  	 * here; a status equal to the string "null", in any case, is skipped.
  	 */
  	private void showProfile()
  	{
		TextView txt = (TextView)findViewById(R.id.txtName);
		if(gamer.getName() != null)
			txt.setText("" + gamer.getName());

		TextView txt1 = (TextView)findViewById(R.id.txtLocation);
		if(gamer.getLocation() != null)
			txt1.setText(""+ gamer.getLocation());

		TextView txt2 = (TextView)findViewById(R.id.txtBio);
		if(gamer.getBio() != null)
			txt2.setText("" + gamer.getBio());
		
		TextView txt3 = (TextView)findViewById(R.id.txtBalloon);
		if(gamer.getMotto() != null)
		{
			txt3.setText(gamer.getMotto());
			txt3.setTextColor(getResources().getColor(R.color.white));
		    txt3.setBackgroundResource(R.drawable.motto_balloon_new);

			txt3.setVisibility(View.VISIBLE);
		}
		if(gamer.getStatus() != null && !"null".equalsIgnoreCase(gamer.getStatus()))
		{
			TextView txt4 = (TextView)findViewById(R.id.txtStatus);
			txt4.setText("" + gamer.getStatus());
		}		  	
	  }
  

  	/**
  	 * Dispatches service results by action string. Each branch first calls Working(false), which
  	 * hides the spinner only when no data service still runs; null data ends the chain for that
  	 * action. The login result's toString is used as the gamer tag for the next fetch.
  	 */
  	@Override
  	protected void onFinishBackground(String action, Serializable data) 
  	{
		LogInternal.log("BROADCAST DATA: " + data);
  	    if ("xbox_login".equalsIgnoreCase(action))
  	    {
  	    	
  	    	Working(false);
  	    	if (data != null)
  	    	{
  	    		getGamer(data.toString());
  	    	}
  	    }
  	    if ("xbox_get_gamer".equalsIgnoreCase(action))
  	    {
  	    	Working(false);
  	    	if (data != null)
  	    	{
  	    		gamer = (Gamer) data;
  	    		tryToShowSomething();
  	    	}
  	    }
  	    if ("xbox_get_profile".equalsIgnoreCase(action))
  	    {
  	    	Working(false);
  	    	if (data != null)
  	    	{
  	    		gamer = (Gamer) data;
  	    		showProfile();
  	    	}
  	    }
  	    if ("xbox_update_profile".equalsIgnoreCase(action))
  	    {
  	    	Working(false);
  	    	if (data != null)
  	    	{
  	    		gamer = (Gamer) data;
  	    		showProfile();
  	    	}
  	    }
  		if ("xbox_get_friends".equalsIgnoreCase(action))
  		{
  			Working(false);
  			if (data != null)
  			{
  				// A friends result always goes through updateAdapter, whatever bootScreen says,
  				// then continues to messages.
  				friends= (ListFriends) data;
  				updateAdapter();
  				showMessages();
  			}
  		}
  		if ("xbox_get_messages".equalsIgnoreCase(action))
  		{
  			Working(false);
  			if (data != null)
  			{
  				messages = (ListMessages) data;				
  				showMessages();
  			}
  		}
  		if ("xbox_get_games".equalsIgnoreCase(action))
  		{
  			Working(false);
  			if (data != null)
  			{
  				games = (ListGames) data;
  				LogInternal.error("Finalice getGames");
  				showGames();
  			}
  		}
	}
  	
	/**
	 * Keeps the four views looked up once in createHolder so bindHolder does not search the item
	 * layout again.
	 */
	static class MyFriendHolder extends FastListAdapter.ViewHolder
	{
		TextView title;
		TextView points;
		RemoteImageView icon;
		LinearLayout tb;
		public MyFriendHolder(TextView Title, TextView Points, RemoteImageView Image, LinearLayout Table)
		{
			this.title = Title;
			this.points = Points;
			this.icon = Image;
			this.tb = Table;
		}
	}
	
	/**
	 * Binds friends in the cover flow from R.layout.friend_coverflow_item; the body avatar is
	 * cached under a file name built from the tag with spaces removed by Parser.NoSpaces.
	 */
	private class MyFriendListAdapter extends FastListAdapter 
	{
		public MyFriendListAdapter(Context context, int viewid, List<Gamer> objects) 
		{
			super(context, viewid, objects);
		}  
		
		@Override
		protected void bindHolder(ViewHolder h)
		{
			MyFriendHolder mvh = (MyFriendHolder)h;
			Gamer mo = (Gamer)mvh.data;
			mvh.title.setText(mo.getGamerTag());
			mvh.points.setText(mo.getGamerScore() + " ");
			mvh.icon.loadImage(Parser.NoSpaces(mo.getBodyGamerPic()),R.drawable.avatar_body,"avatar_body_"+Parser.NoSpaces(mo.getGamerTag())+".png");
			
			// Background priority: online wins, then pending or waiting, then the default
			// background.
			if(mo.isOnline())
				mvh.tb.setBackgroundResource(R.drawable.friend_online);
			else
			{
				if (mo.isPending() || mo.isWaiting())
					mvh.tb.setBackgroundResource(R.drawable.friend_pending);
				else
					mvh.tb.setBackgroundResource(R.drawable.bio);
			}
		}

		@Override
		protected ViewHolder createHolder(View v) 
		{
			TextView text = (TextView)v.findViewById(R.id.txtFriendGamerTag);
			TextView points = (TextView)v.findViewById(R.id.txtFriendAchievements);
			RemoteImageView riv = (RemoteImageView) v.findViewById(R.id.imgBodyAvatar);
			LinearLayout tb = (LinearLayout) v.findViewById(R.id.tbFriendBack);
			ViewHolder mvh = new MyFriendHolder(text,points,riv, tb);
			return mvh; 
		}
	}
	
	/**
	 * Keeps the button background and badge text views of one option entry.
	 */
	static class MyOptionHolder extends FastListAdapter.ViewHolder
	{	
		LinearLayout Back;
		TextView Badge;		
		
		public MyOptionHolder(LinearLayout back,TextView badge)
		{
			this.Back = back;
			this.Badge = badge;
		}
	}
	
	private class MyGalleryOptionsListAdapter extends FastListAdapter 
	{
		public MyGalleryOptionsListAdapter(Context context, int viewid, ArrayList<OptionsItem> objects) 
		{
			super(context, viewid, objects);
		}  
		

        /**
         * The badge is set INVISIBLE on every bind and made visible only when isShowBadge is true,
         * so a hidden badge keeps its layout space.
         */
        @Override
		protected void bindHolder(ViewHolder h) 
		{
			MyOptionHolder mvh = (MyOptionHolder)h;
			OptionsItem mo = (OptionsItem)mvh.data;
			mvh.Back.setBackgroundResource(mo.getBackground());
			mvh.Badge.setBackgroundResource(mo.getBackgroundBadge());
			mvh.Badge.setText(mo.getTextBadge());
			mvh.Badge.setVisibility(View.INVISIBLE);	
			mvh.Badge.setTextColor(mo.getBadgeColor());
			if(mo.isShowBadge())
			{
				mvh.Badge.setVisibility(View.VISIBLE);
			}
		} 
        
		@Override	
		protected ViewHolder createHolder(View v) {
			LinearLayout Back = (LinearLayout) v.findViewById(R.id.btnOption);
			TextView Badge = (TextView)v.findViewById(R.id.txtBadge);
			ViewHolder mvh =  new MyOptionHolder(Back,Badge);
			return mvh;
		}
	}
	
	/**
	 * Keeps the title, score and image views of one game entry.
	 */
	static class MyGameHolder extends FastListAdapter.ViewHolder
	{
		TextView title;
		TextView points;
		RemoteImageView icon;
		public MyGameHolder(TextView Title, TextView Points, RemoteImageView Image)
		{
			this.title = Title;
			this.points = Points;
			this.icon = Image;
		}
	}
	
	private class MyGamesListAdapter extends FastListAdapter 
	{
		public MyGamesListAdapter(Context context, int viewid, List<Game> objects) 
		{
			super(context, viewid, objects);
		}  
		
		@Override
		protected void bindHolder(ViewHolder h)
		{
			MyGameHolder mvh = (MyGameHolder)h;
			Game mo = (Game)mvh.data;
			mvh.title.setText(mo.getTitle());
			// Shows earned over total points, for example 250/1000.
			mvh.points.setText(mo.getMyPoints() + "/" + mo.getPoints());
			// The image is cached under the game id followed by large.jpg.
			mvh.icon.loadImage(mo.getImage(),R.drawable.xboxcom,mo.getIdGame()+"large.jpg");
		}

		@Override
		protected ViewHolder createHolder(View v) 
		{
			TextView text = (TextView)v.findViewById(R.id.txtGameOne);
			TextView points = (TextView)v.findViewById(R.id.txtScoreGameOne);
			RemoteImageView riv = (RemoteImageView) v.findViewById(R.id.imgLargeGameOne);
			ViewHolder mvh = new MyGameHolder(text,points,riv);
			return mvh; 
		}
	}
	
	/**
	 * One-time reset started from onResume. doInBackground publishes progress first so the modal
	 * dialog is built on the UI thread in onProgressUpdate, then clears cache and images off the
	 * UI thread; onPostExecute dismisses the dialog, starts the load chain and shows the news.
	 */
	class SetInitialize extends AsyncTask<Void, Integer, Integer> {
        @Override
        protected void onProgressUpdate(Integer... progress) {
            // A new dialog is created per publishProgress call; doInBackground publishes exactly
            // once.
            progressDialog  = new ProgressDialog(MainActivity.this);
            progressDialog.setMessage(getString(R.string.res_Initializing));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected Integer doInBackground(Void... params) {
            publishProgress(0);
            Utilities.clearCache();
            Utilities.clearImages();
            // The result is unused; onPostExecute ignores it.
            return null;
        }
        
        @Override
        protected void onPostExecute(Integer result) {
        	if(progressDialog != null)
        		progressDialog.dismiss();
        	tryToShowSomething();
        	showNews();
        }
    }
}
