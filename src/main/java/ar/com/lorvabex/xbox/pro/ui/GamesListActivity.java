/*
 * Shows the games list stored in the local games_list.json file as a scrollable, searchable list,
 * and asks GamesListService for a new list when the stored one is missing or older than a day.
 * Each resume runs PreLoadGames, which reads the file off the UI thread if the list is not yet in
 * memory and then calls writeGamesValues to build the adapter and decide whether to refresh.
 * Search and view intents reach search through onCreate or onNewIntent. A search intent filters
 * the adapter by its query, and a view intent opens the achievements screen for the game id in the
 * intent data. Fresh data comes back through onFinishBackground and replaces the adapter contents
 * via changeAdapter, and tapping a row opens a four-entry popup.
 */
package ar.com.lorvabex.xbox.pro.ui;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SectionIndexer;
import android.widget.TextView;

import ar.com.lorvabex.acionBar.ActionItem;
import ar.com.lorvabex.acionBar.QuickAction;
import ar.com.lorvabex.imageLoader.RemoteImageView;
import ar.com.lorvabex.xbox.pro.R;
import ar.com.lorvabex.xbox.pro.TopActivity;
import ar.com.lorvabex.xbox.pro.logic.BaseArrayAdapter;
import ar.com.lorvabex.xbox.pro.logic.DataManager;
import ar.com.lorvabex.xbox.pro.logic.Parser;
import ar.com.lorvabex.xbox.pro.logic.services.GamesListService;
import ar.com.lorvabex.xbox.pro.model.Game;
import ar.com.lorvabex.xbox.pro.model.Gamer;
import ar.com.lorvabex.xbox.pro.model.ListGames;
import ar.com.lorvabex.xbox.pro.util.LogInternal;
import ar.com.lorvabex.xbox.pro.util.Utilities;

import java.io.Serializable;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class GamesListActivity extends  TopActivity {
	/**
	 * Created at most once, by search or writeGamesValues, from whichever list is loaded first;
	 * later lists are pushed into it by changeAdapter.
	 */
	MyGamesListAdapter adapter;
	/**
	 * In-memory game list, null until read from the file or received from the service; each loader
	 * skips the file read once it is set.
	 */
	ListGames games;
	Gamer gamer;
	public String GameId="";
	private String GamerTag;
	/**
	 * Current search filter text; null means the list is unfiltered.
	 */
	private String query=null;
	/**
	 * Runs on every resume: doInBackground reads the file only while games is still null, and
	 * onPostExecute then builds or checks the adapter on the UI thread.
	 */
	class PreLoadGames extends AsyncTask<Void, Void, Void> {
		@Override
		protected void onProgressUpdate(Void... progress) {
			Working(true);
		}		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			Working(false);
			writeGamesValues();
		}
		@Override
		protected Void doInBackground(Void... params) {
			// publishProgress makes onProgressUpdate show the progress bar on the UI thread, since
			// doInBackground must not touch views.
			publishProgress();
			if (games==null) {
				games=Utilities.load("games_list.json");
			}
			return null;
		}
		
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		LogInternal.log("CREATE");
		Up=false;Down=false;Right=false;
		super.onCreate(savedInstanceState);
		// The layout must be set before initializeEvents and search look up views by id.
		setContentView(R.layout.games_list);
		// The gamer tag is read before initializeEvents, which needs it to load the gamer file for
		// the header.
		GamerTag= Utilities.getPreferenceString("GamerTag",null);	
		initializeEvents();
		Intent intent = getIntent();
		// Only an intent carrying a data string is handled here, with exit true, so the activity
		// closes when no list can be loaded or after it opens the achievements screen.
		if (intent!=null && intent.getDataString()!=null) {
			LogInternal.log(intent.getAction());
			LogInternal.log(intent.getDataString());
			search(intent,true);
		} else {
			LogInternal.error("INTENT ES NULL");
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		LogInternal.log("CONFIGCHANGED");
		super.onConfigurationChanged(newConfig);
		
		
	}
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
	public void onNewIntent(Intent intent){
		LogInternal.log("NEWINTENT");
		super.onNewIntent(intent);
		if (intent!=null) {
			// exit is false here, so the list stays open behind the achievements screen that a
			// view intent starts.
			search(intent,false);	
		}		
	}
	/**
	 * Loads the list if needed, makes sure the adapter exists, then acts on the intent action.
	 * With exit true, a missing list or a handled view request finishes this activity.
	 */
	private void search(Intent intent,boolean exit) {
		if (games==null) {
			games=Utilities.load("games_list.json");
		}
		if (games==null) {
			if (exit)
				this.finish();
			return;
		}
		if (adapter==null) {
			Game[] t = new Game[games.getGames().size()];
			games.getGames().toArray(t);
			adapter=new MyGamesListAdapter(this, R.layout.gameitem, t); 
			adapter.setAdapterData(t);
			final ListView sv = (ListView) findViewById(R.id.listViewItems);
			sv.setAdapter(adapter);
		}
		LogInternal.log(intent.getAction());
		LogInternal.log(""+intent.getDataString());
		final ImageView imgCancel = (ImageView)findViewById(R.id.imgCancel);
		if (games!=null) {		
			if(Intent.ACTION_SEARCH.equals(intent.getAction())) {
				// A non-null query shows the cancel icon, which the sort button later checks to
				// choose between clearing the filter and opening search.
				query = intent.getStringExtra(SearchManager.QUERY);
				if (query!=null)
					imgCancel.setVisibility(View.VISIBLE);
				LogInternal.log(query);
				if (adapter!=null) {
					LogInternal.log("Debo buscar aca");
					adapter.getFilter().filter(query);	
					adapter.notifyDataSetChanged();	
				}			    
			    
			}
			if (Intent.ACTION_VIEW.equalsIgnoreCase(intent.getAction())) {
				imgCancel.setVisibility(View.GONE);
				if (games==null) 
					games=Utilities.load("games_list.json");
				if (games==null) {
					this.finish();
					return;
				}
				// The data string is the game id; its position in the list selects the Game sent,
				// with the gamer tag, to AchievementsListActivity.
				String GameId=intent.getDataString();
				Game g = games.getGames().get(games.getGamePosition(GameId));
				Intent myAchievements=new Intent(this, AchievementsListActivity.class);	       	       
				myAchievements.putExtra("ar.com.lorvabex.xbox.Game", g);
				myAchievements.putExtra("ar.com.lorvabex.xbox.GamerTag", GamerTag);		
				startActivity(myAchievements);
				if (exit)
					this.finish();
			}			    
		}		
	}
	
	@Override
	public void onStart() {
		LogInternal.log("onStart");
		super.onStart();			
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
		new PreLoadGames().execute();
	}
	/**
	 * Swaps the progress bar and the refresh button so that only one of them is visible at a time.
	 */
	private void Working(boolean bWork) {
		ProgressBar pbWorking=(ProgressBar)findViewById(R.id.pbWorking);
		ImageView btnRefresh=(ImageView)findViewById(R.id.btnRefresh);
		if (bWork) {
			pbWorking.setVisibility(View.VISIBLE);
			btnRefresh.setVisibility(View.GONE); 
		} else {
			pbWorking.setVisibility(View.GONE);
			btnRefresh.setVisibility(View.VISIBLE);
		}
		
	}
	/**
	 * Guards the request made when no list exists. It is sent only while times is 1, then times
	 * becomes 2, so later resumes without data do not ask again until the refresh button or a
	 * stale list sets it back to 1.
	 */
	int times=1;
	/**
	 * Copies the current games into a fresh array and hands it to the existing adapter. If that
	 * throws, for example because no adapter has been built yet, writeGamesValues builds one from
	 * games instead.
	 */
	public void changeAdapter() {
		try {		
			Game[] t = new Game[games.getGames().size()];
			games.getGames().toArray(t);
			adapter.setAdapterData(t);
			adapter.notifyDataSetChanged();
		} catch(Exception ex) {
			ex.printStackTrace();
			writeGamesValues();
		}
	}
	/**
	 * Shows the working state and starts GamesListService with the gamer tag under the extra
	 * xbox_data; onFinishBackground hides the working state when the xbox_get_games_list action
	 * arrives.
	 */
	private void getGames() {
		Working(true);
		Intent gamesService=new Intent(this, GamesListService.class);
		gamesService.putExtra("xbox_data", GamerTag);
		startService(gamesService);
	}
	private void writeGamesValues() {
		if (games==null) {
			games=Utilities.load("games_list.json");
		}		
		if (games!=null) {
			LogInternal.log("games no es null");
			if (adapter==null) {
				Game[] t = new Game[games.getGames().size()];
				games.getGames().toArray(t);
				adapter=new MyGamesListAdapter(this, R.layout.gameitem, t); 
				adapter.setAdapterData(t);
				final ListView sv = (ListView) findViewById(R.id.listViewItems);
				sv.setAdapter(adapter);
			}
			// A list older than 1440 minutes, that is 24 hours, is fetched again. For example, a
			// list saved 25 hours ago gives 1500 and triggers getGames, while one saved 23 hours
			// ago gives 1380 and is kept.
			if (Utilities.diffMinutes(games.getUpdateDate(),new Date())>1440) {
				times=1;
				getGames();
			}
		} else {
			LogInternal.log("games es FUCKIN null");
			if (times==1) {
				times++;
				getGames();
			}
		}		
	}
	/**
	 * Builds a popup anchored on the tapped row. The order of the addActionItem calls fixes the
	 * positions the click listener switches on: 0 achievements, 1 guide, 2 videos, 3 review.
	 */
	private void setQuickActions(View v,final Game g) {
		ActionItem games_guide   = new ActionItem();    
		games_guide.setTitle(getString(R.string.res_guide));
        games_guide.setIcon(getResources().getDrawable(R.drawable.guide));
        ActionItem games_achievements	= new ActionItem();    
        games_achievements.setTitle(getString(R.string.res_achievements));
        games_achievements.setIcon(getResources().getDrawable(R.drawable.trofeos));
        ActionItem games_videos      = new ActionItem();    
        games_videos.setTitle(getString(R.string.res_youtube));
        games_videos.setIcon(getResources().getDrawable(R.drawable.youtube));
        ActionItem review_action	= new ActionItem();    
        review_action.setTitle(getString(R.string.res_Review));
        review_action.setIcon(getResources().getDrawable(R.drawable.star_on));
        final QuickAction  quickAction = new QuickAction(v.getContext());
        quickAction.addActionItem(games_achievements);
        quickAction.addActionItem(games_guide);      
        quickAction.addActionItem(games_videos);
        quickAction.addActionItem(review_action);
        quickAction.setAnimStyle(5);
        quickAction.show(v);
        quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {			
			@Override
			public void onItemClick(int pos,ActionItem tag) {
				switch (pos) {
					case 0:
						Intent myAchievements=new Intent(GamesListActivity.this, AchievementsListActivity.class);	       	       
						myAchievements.putExtra("ar.com.lorvabex.xbox.Game", g);
						myAchievements.putExtra("ar.com.lorvabex.xbox.GamerTag", GamerTag);		
						startActivity(myAchievements);
					break; 
					case 1:
						// Guide and video searches run only in the pro app; otherwise the buy-pro
						// prompt is shown.
						if (DataManager.isAppPro()) {
			            	// The title is URL-encoded so spaces and symbols survive inside the
			            	// search query.
			            	String urlGuide="http://www.google.com/search?hl=en&q="+URLEncoder.encode(g.getTitle())+"+guide+xbox360achievements.org&btnI=I";
							Intent proIntent=new Intent(Intent.ACTION_VIEW,Uri.parse(urlGuide));        
							proIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
							startActivity(proIntent);  
							} else {
								Utilities.showBuyPro(GamesListActivity.this,false);			
							}
					break;
					case 2:
						if (DataManager.isAppPro()) {
			            	String urlVideos="http://m.youtube.com/results?search_type=videos&search_category=20&uni=3&suggested_categories=20&search_query="+URLEncoder.encode(g.getTitle())+" achievements xbox";
							Intent proIntent=new Intent(Intent.ACTION_VIEW,Uri.parse(urlVideos));        
							proIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
							startActivity(proIntent);  
							} else {
								Utilities.showBuyPro(GamesListActivity.this,false);			
							}
					break;
					case 3:
					{
						// The review screen is opened with ownGame set to false for games picked
						// from this list.
						Intent myReview=new Intent(GamesListActivity.this, ReviewsActivity.class);	       	       
						myReview.putExtra("ar.com.lorvabex.xbox.Game", g);
						myReview.putExtra("ar.com.lorvabex.xbox.GamerTag", GamerTag);		
						myReview.putExtra("ar.com.lorvabex.xbox.ownGame", false);
						startActivity(myReview);
					}
					break;
				}
				// The popup is closed after every choice, including positions the switch does not
				// handle.
				quickAction.dismiss();
			}
		});
	}
	
	/**
	 * Holds the row views found once in createHolder, so bindHolder can fill them without another
	 * lookup by id.
	 */
	static class MyGameHolder extends BaseArrayAdapter.ViewHolder {
		TextView title;
		TextView progress;
		ProgressBar pb;
		TextView points;
		TextView score;
		TextView lastPlayed;
		RemoteImageView icon;
		public MyGameHolder(TextView Title,TextView Progress,TextView Points,
				TextView Score,RemoteImageView Image,ProgressBar progressBar,TextView last)
		{
			title=Title;
			progress=Progress;
			points=Points;
			score=Score;
			icon=Image;
			pb=progressBar;
			lastPlayed=last;
		}
	}
	private class MyGamesListAdapter extends BaseArrayAdapter<Game> 
		implements SectionIndexer
	{		
		 /**
		  * Maps each first character of a title to the lowest index that starts with it;
		  * getPositionForSection reads from it.
		  */
		 HashMap<String, Integer> alphaIndexer;
		 String[] sections;
		public MyGamesListAdapter(Context context,
				int viewid, Game[] objects) { 
			
			super(context, viewid, objects);
			LogInternal.log("DEBERIA DISPARAR ESTO");
		    alphaIndexer = new HashMap<String, Integer>();
		    int size = objects.length;
		    int ix=0;
		    // Walk backwards so each initial letter ends up mapped to its first position
		    for (int i = size - 1; i >= 0; i--) {
		    	Game element = objects[i];
		    	ix++;
		        // Keys are the first character as written, so case matters, and every empty title
		        // shares a single space key.
		        if (element.getTitle().length()>0)
		        	alphaIndexer.put(element.getTitle().substring(0, 1), i);
		        else
		        	alphaIndexer.put(" ", i);
		    }    
		    // Example: titles Army, Alan Wake and Bayonetta at indexes 0 to 2 give A mapped to 0
		    // and B to 2, so sections become A then B. The sort uses String order, so a space key
		    // comes first and lowercase initials come after all uppercase ones.
		    Set<String> keys = alphaIndexer.keySet();
		    Iterator<String> it = keys.iterator();
		    ArrayList<String> keyList = new ArrayList<String>();

		    while (it.hasNext()) {
		        String key = it.next();
		        keyList.add(key);
		    }

		    Collections.sort(keyList);
		   
		    sections = new String[keyList.size()];
		    keyList.toArray(sections);
		    LogInternal.log(""+sections.length);
			
		}

		@Override
		public int getPositionForSection(int section) {
			  Log.e("getPositionForSection", "called: " +String.valueOf(section));
			  String letter = sections[section];
			  return alphaIndexer.get(letter);
		}

		@Override
		public int getSectionForPosition(int position) {
			  Log.e("getSectionForPosition", "called");
			  return 0;
		}

		@Override
		public Object[] getSections() {
			  Log.e("getSections", "called");
			  return sections;
		}
		
		@Override
		protected void bindHolder(ViewHolder h) {
			MyGameHolder mvh=(MyGameHolder)h;
			Game mo=(Game)mvh.data;	
			LogInternal.error("entrando a bind de "+mo.getTitle());
			mvh.title.setText(mo.getTitle());	
			mvh.progress.setVisibility(View.GONE);
			//Seteo el progress bar
			mvh.pb.setVisibility(View.GONE);			  
			mvh.points.setText(""+mo.getPoints());
			mvh.score.setText(""+mo.getAchievements());
			mvh.lastPlayed.setVisibility(View.GONE);
			mvh.icon.loadImage(mo.getImage(), R.drawable.xboxcom,""+mo.getIdGame()+".jpg");
		}
		@Override
		protected ViewHolder createHolder(View v) {
			TextView text=(TextView)v.findViewById(R.id.txtGameTitle);
			TextView progress=(TextView)v.findViewById(R.id.txtGameProgress);
			TextView points=(TextView)v.findViewById(R.id.txtPointsGame);
			TextView score=(TextView)v.findViewById(R.id.txtScoreGame);
			RemoteImageView riv=(RemoteImageView)v.findViewById(R.id.imgGame);
			ProgressBar pb=(ProgressBar)v.findViewById(R.id.prGameProgress);
			TextView last=(TextView)v.findViewById(R.id.txtLastPlayed);
			ViewHolder mvh=new MyGameHolder(text, progress, points, score, riv,pb,last);
			return mvh;
		}
	}
	@Override
	protected void initializeEvents() {
		ListView sv=(ListView)findViewById(R.id.listViewItems);
		sv.setOnTouchListener(gestureListener);
		sv.setFastScrollEnabled(true);
		sv.setOnItemClickListener( new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
									long id) {				
				final Game gg=adapter.getItem(position);
				// A position with no game opens no popup.
				if (gg!=null) {					
					setQuickActions(view, gg);
				}
			}
		
        });	 
		LinearLayout LLMain=(LinearLayout)findViewById(R.id.LLMain);        
		LLMain.setClickable(true);
		LLMain.setOnTouchListener(gestureListener);
		
		ImageView btnRefresh=(ImageView)findViewById(R.id.btnRefresh);
		btnRefresh.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Resetting times lets a manual refresh run even after the one automatic request
				// for a missing list has been used.
				times=1;
				getGames();		
				
			}
		});
		LinearLayout btnSort=(LinearLayout)findViewById(R.id.btnSort);
		btnSort.setBackgroundResource(R.drawable.search_selector);
		btnSort.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				final ImageView imgCancel = (ImageView)findViewById(R.id.imgCancel);
				// The cancel icon doubles as the filter flag. When it is visible, the button
				// clears the filter by passing a null query; otherwise it opens the search dialog.
				if(imgCancel.getVisibility()==View.VISIBLE) {;
					imgCancel.setVisibility(View.GONE);
					query=null;
					adapter.getFilter().filter(query);
					adapter.notifyDataSetChanged();
				} else onSearchRequested();
			}
		});
		if (gamer==null) {
			if (GamerTag==null)
				return;
			// The gamer is read from a file named after the tag plus _gamer.json, and only when it
			// is not already in memory.
			gamer=Utilities.load(GamerTag+"_gamer.json");			
		}
		if (gamer!=null) {
			RemoteImageView riv = (RemoteImageView)findViewById(R.id.imgSmallAvatar);
			riv.loadImage(Parser.NoSpaces(gamer.getGamerPic()), R.drawable.head_2,
					"avatar_"+Parser.NoSpaces(gamer.getGamerTag())+".png");
			TextView txt=(TextView)findViewById(R.id.txtGamerTag);
			txt.setText(""+gamer.getGamerTag());		 
		 
			// Gold status picks the gold background for the main layout; otherwise the plain one
			// is used.
			if (gamer.isGold())
				LLMain.setBackgroundResource(R.drawable.background_gold);			
			else
				LLMain.setBackgroundResource(R.drawable.background);
		}
		
	}
	@Override
	protected void setAction(int action) {
		LogInternal.log("Set Action: "+action);
		// Only action 2 closes the activity; any other value is just logged.
		if (action==2)
			this.finish();		
	}
	
	@Override
	protected void onFinishBackground(String action, Serializable data) {
		LogInternal.log("action:"+action);
		// Only the games-list action is handled. A null payload keeps the current list and only
		// hides the working state.
		if ("xbox_get_games_list".equalsIgnoreCase(action)) {
			Working(false);
			if (data!=null) 
			{
				games=(ListGames)data;						
				changeAdapter();
			}			
		}
	}
}
