/*
 * Shows a gamer's games as a cover-flow gallery in landscape or as a list in portrait, with a sort
 * menu and a per-game action menu. Games come first from a cached "<gamertag>_games.json" loaded
 * by Utilities.load, then from GamesService, whose result arrives in onFinishBackground. Both
 * paths go through writeGamesValues, which copies the games into list, sorts them, can drop games
 * with no points, and binds a new adapter. onResume calls writeGamesValues every time, so the
 * screen is redrawn and a fetch may start whenever it returns. A layout change reinflates the
 * views and rebinds them through initializeEvents and changeAdapter.
 */
package ar.com.lorvabex.xbox.pro.ui;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import ar.com.lorvabex.acionBar.ActionItem;
import ar.com.lorvabex.acionBar.QuickAction;
import ar.com.lorvabex.coverflow.CoverFlow;
import ar.com.lorvabex.imageLoader.RemoteImageView;
import ar.com.lorvabex.xbox.pro.R;
import ar.com.lorvabex.xbox.pro.TopActivity;
import ar.com.lorvabex.xbox.pro.logic.Comparators;
import ar.com.lorvabex.xbox.pro.logic.DataManager;
import ar.com.lorvabex.xbox.pro.logic.FastListAdapter;
import ar.com.lorvabex.xbox.pro.logic.Parser;
import ar.com.lorvabex.xbox.pro.logic.services.GamesService;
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
import java.util.List;

public class GamesActivity  extends TopActivity{
    /**
     * True when the current orientation is landscape. It picks the CoverFlow over the ListView,
     * the row layout and the progress text colour for games not at 100. It is recomputed after
     * each setContentView.
     */
    private boolean Landscape;
    /**
     * Once set, writeGamesValues stops reading the cache file; after that it is replaced only by a
     * service result.
     */
    ListGames games = null;
    /**
     * Sorted and possibly filtered copy of the games that each adapter is built on. Click
     * positions index into it, so it must stay in the order the rows show.
     */
    ArrayList<Game> list = new ArrayList<Game>();
    /**
     * Profile loaded once from "<gamertag>_gamer.json" in initializeEvents; it stays null while
     * there is no gamertag or no cached file.
     */
    Gamer gamer=null; 
    /**
     * The field is assigned only in onCreate; it is passed to the service and to the achievements
     * and review screens.
     */
    String sGamerTag=null;
    /**
     * Limits automatic fetches when no games are loaded: writeGamesValues starts one fetch while
     * this is 1 and then raises it to 2. A manual refresh, or stale data, sets it back to 1. It is
     * 0 while a fetched result is drawn, and then no fetch starts.
     */
    int times=1;
        
    /** Called when the activity is first created. */
	@Override
    public void onCreate(Bundle savedInstanceState) {
		LogInternal.log( "CREATE");		
		Up=false;
    	Down=false;
    	Right=false;
        super.onCreate(savedInstanceState);
        Landscape = (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
        setContentView(R.layout.games);
        // May be null when no gamertag is saved; writeGamesValues and initializeEvents then return
        // before loading anything.
        sGamerTag= Utilities.getPreferenceString("GamerTag", null);
        initializeEvents();
    }
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		LogInternal.log( "CONFIGCHANGED");
		super.onConfigurationChanged(newConfig);
		// Reinflating gives fresh views with no listeners or adapter, so the next three calls are
		// needed.
		setContentView(R.layout.games);
		Landscape = (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
		// Shows the spinner again if GamesService is still running, otherwise the refresh button.
		Working(false);
		initializeEvents();
		// The new views have no adapter yet, so changeAdapter's call on the null adapter throws,
		// and its catch rebuilds through writeGamesValues.
		changeAdapter();
	}
	
	@Override
    protected void onSaveInstanceState(Bundle outState) {    
		LogInternal.log( "SAVE");
		super.onSaveInstanceState(outState);		
	}
	@Override
    protected void onRestoreInstanceState(Bundle outState) {    
		LogInternal.log( "RESTORE");
		super.onRestoreInstanceState(outState);		
	}

	@Override
	public void onStart() {
		LogInternal.log( "START");
		super.onStart();
	}

	@Override
	public void onPause() {
		LogInternal.log( "PAUSE");
		super.onPause();
	}


	@Override
	public void onStop() {
		LogInternal.log( "STOP");
		super.onStop();
	}

	@Override
	public void onResume() {
		LogInternal.log( "RESUME");
		super.onResume();
		// Redraws from memory or cache on each resume, and may start a fetch as times allows.
		writeGamesValues();
	}

	@Override
	public void onRestart() {
		super.onRestart();
		LogInternal.log( "RESTART");		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		LogInternal.log( "DESTROY");
	}
	
	/**
	 * The spinner wins while GamesService is running even when show is false, so Working(false)
	 * during a fetch still hides the refresh button.
	 */
	private void Working(boolean show){
		final ProgressBar pbWorking = (ProgressBar)findViewById(R.id.pbWorking);
		final ImageView btnRefresh = (ImageView)findViewById(R.id.btnRefresh);
		if (!GamesService.isRunning() && !show) {
			pbWorking.setVisibility(View.GONE);
			btnRefresh.setVisibility(View.VISIBLE);
		} else {
			pbWorking.setVisibility(View.VISIBLE);
			btnRefresh.setVisibility(View.GONE);
		}
	}
		
	private void sortGames(){
		// The order comes from Comparators.comparatorGame; the sort menu sets
		// Comparators.SortGames before calling here.
		if (list!=null){
			Collections.sort(list, Comparators.comparatorGame);	
		}		
	}
	
	/**
	 * Re-renders rows after list was changed in place. Any exception, such as a missing adapter
	 * right after setContentView, is caught and answered with a full writeGamesValues rebuild.
	 */
	public void changeAdapter(){
		if (Landscape) {
			final CoverFlow gallery = (CoverFlow)findViewById(R.id.gallery);
			try{
				((MyGamesListAdapter) gallery.getAdapter()).notifyDataSetChanged();
			}catch (Exception ex){
				ex.printStackTrace();
				writeGamesValues();
			}
		}else{
			final ListView sv = (ListView) findViewById(R.id.listViewItems);
			try{
				((MyGamesListAdapter) sv.getAdapter()).notifyDataSetChanged();
			}catch (Exception ex){
				ex.printStackTrace();
				writeGamesValues();
			}
		}
	}
	
    private void writeGamesValues(){
		// Loads from cache only when nothing is in memory; a null gamertag leaves the screen empty
		// and starts no fetch.
		if (games==null){
			String sGamerTag= Utilities.getPreferenceString("GamerTag", null); //$NON-NLS-1$
			if (sGamerTag==null) return;
			games = Utilities.load(sGamerTag+"_games.json");
		}
        // A null or empty result falls to the last branch, which fetches at most once until times
        // is reset.
        if (games!=null && games.getGames() !=null && games.getGames().size()>0 ) {
 				list.clear();
 				list.addAll(games.getGames());	          	 
 				sortGames();
 				    		
 				// With ShowZeroProgress off, games whose own points are 0 are dropped. For
 				// example, games with 0, 150 and 40 points leave the two with 150 and 40, sorted
 				// again.
 				if (!Utilities.getPreferenceBoolean("ShowZeroProgress", true) ){
 					if (list ==null) return;
 					List<Game> gs=new ArrayList<Game>();
 					for(int gz=0; gz<list.size(); gz++) {
 						if (list.get(gz).getMyPoints()>0){
 							gs.add(list.get(gz));
 						}
 					}
					list.clear();
	 				list.addAll(gs);	          	 
	 				sortGames();
 				}
 				            	
 				if (Landscape){
 					final CoverFlow gallery = (CoverFlow)findViewById(R.id.gallery);
 					// Fixed settings for the cover flow's look, passed to CoverFlow as they stand.
 					gallery.setMaxRotationAngle(50);
 					gallery.setSpacing(-10);
 					gallery.setAngle(false);
 					gallery.setAlpha(true);
 					gallery.setMaxZoom(-200);  
 					gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
    		  			public void onItemClick(AdapterView<?> parent, View view,
    		  					int position, long id) {
    		  				Game gg=list.get(position);
    		  				if (gg!=null){
    		  					// In the gallery a tap opens the menu only for the selected item;
    		  					// a tap on any other cover returns with no menu. The test matches
    		  					// when the parent's toString text contains CoverFlow.
    		  					if (parent.toString().indexOf("CoverFlow")!=-1) {
	    		  					CoverFlow gallery = (CoverFlow)findViewById(R.id.gallery);
	    		  					if (gallery.getSelectedItemPosition()!=position){
	    		  						return;
	    		  					}
    		  					}
    		  					setQuickActions(view, gg);
    		  				}
    		  			}
    		      	});
 					
    		      	// A new adapter is built on every call, over list and the gallery row layout.
    		      	gallery.setAdapter( new MyGamesListAdapter(this, R.layout.gallery_gameitem, list));
 				}else{
 					final ListView sv = (ListView) findViewById(R.id.listViewItems);						
 					sv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
 		  			public void onItemClick(AdapterView<?> parent, View view,
 		  					int position, long id) {
 		  				Game gg=list.get(position);
 		  				if (gg!=null){
 		  					setQuickActions(view, gg);
 		  				}
 		  			}
 		      	});
 					 
 					 
 					
 					sv.setAdapter( new MyGamesListAdapter(this, R.layout.gameitem, list));
 				}
 				
 				// Cached data more than 60 minutes old by Utilities.diffMinutes starts a fetch: 61
 				// minutes does and 60 does not. While onFinishBackground draws, times is 0, which
 				// blocks this.
 				if (times>0 && Utilities.diffMinutes(games.getUpdateDate(),new Date())>60){
 					times=1;
 					getGames();
 				}
 			 
         }else if (times==1){
         	// With no games at all, the first call fetches and raises times to 2, so later resumes
         	// wait for a refresh tap.
         	times++;
         	getGames();
         }
         	
	}
	
	/**
	 * Nothing is returned here; the result comes back through onFinishBackground as action
	 * xbox_get_games.
	 */
	private void getGames(){
     	Working(true);
     	Intent gamesService = new Intent(this, GamesService.class);
     	// The gamertag read in onCreate is the only input passed to the service.
     	gamesService.putExtra("xbox_data", sGamerTag);
     	startService(gamesService);
	}
	
	/**
	 * Sort menu. Positions follow the add order below: 0 title, 1 date, 2 progress.
	 */
	private void setQuickActions(View v){
    	ActionItem games_title	= new ActionItem();
    	games_title.setTitle(getString(R.string.res_sortTitle));
    	games_title.setIcon(this.getResources().getDrawable(R.drawable.juegos_title));
    		
    	ActionItem games_date	= new ActionItem();
    	games_date.setTitle(getString(R.string.res_sortDate));
    	games_date.setIcon(this.getResources().getDrawable(R.drawable.juegos_date));
    		
    	ActionItem games_status	= new ActionItem();
    	games_status.setTitle(getString(R.string.res_sortProgress));
    	games_status.setIcon(this.getResources().getDrawable(R.drawable.juegos_progreso));
		 	
    	final QuickAction quickAction = new QuickAction(v.getContext());
    
    	quickAction.addActionItem(games_title);
    	quickAction.addActionItem(games_date);
    	quickAction.addActionItem(games_status);
    	
    	
    	quickAction.setAnimStyle(5);    	 
    	quickAction.show(v);
    	
    	quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
       		@Override
       		public void onItemClick(int pos, ActionItem tag) {     			
       			// Each choice sorts list in place and notifies the current adapter instead of
       			// building a new one.
       			switch (pos){
       				case 0:
       					Comparators.SortGames=Game.TITLE;
       					sortGames();
       					changeAdapter();	
       					quickAction.dismiss();
       					break;
					case 1:
						Comparators.SortGames=Game.DATE;
       					sortGames();
       					changeAdapter();	
       					quickAction.dismiss();
						break;
					case 2:
						Comparators.SortGames=Game.PROGRESS; 
       					sortGames();
       					changeAdapter();	
       					quickAction.dismiss();
						break;

				}
       			// Runs after every click and stores the current sort key in the SortGames
       			// preference.
       			Utilities.setPreferenceInt("SortGames", Comparators.SortGames);
       		}
       	});	 
       		
	}
	 
	/**
	 * Per-game menu. Positions follow the add order, not the order the items are declared: 0
	 * achievements, 1 guide, 2 videos, 3 review.
	 */
	private void setQuickActions(View v, final Game g){
    	ActionItem games_guide	= new ActionItem();
    	games_guide.setTitle(getString(R.string.res_guide));
    	games_guide.setIcon(this.getResources().getDrawable(R.drawable.guide));
    		
    	ActionItem games_achievements	= new ActionItem();
    	games_achievements.setTitle(getString(R.string.res_achievements));
    	games_achievements.setIcon(this.getResources().getDrawable(R.drawable.trofeos));
    		
    		
    	ActionItem games_videos	= new ActionItem();
    	games_videos.setTitle(getString(R.string.res_youtube));
    	games_videos.setIcon(this.getResources().getDrawable(R.drawable.youtube));
    		
    	ActionItem review_action	= new ActionItem();
    	review_action.setTitle(getString(R.string.res_Review));
    	review_action.setIcon(this.getResources().getDrawable(R.drawable.star_on));
		 	
    	final QuickAction quickAction = new QuickAction(v.getContext());
    	quickAction.addActionItem(games_achievements);
    	quickAction.addActionItem(games_guide);
    	quickAction.addActionItem(games_videos);
    	quickAction.addActionItem(review_action);
    			   	
    	quickAction.setAnimStyle(5);    	 
    	quickAction.show(v);
    	
    	quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
       		@Override
       		public void onItemClick(int pos, ActionItem tag) {     			
       			switch (pos){
					case 0:
       					Intent myAchievements  = new Intent(GamesActivity.this, AchievementsActivity.class);
       			    	myAchievements.putExtra("ar.com.lorvabex.xbox.Game", g);
       			    	myAchievements.putExtra("ar.com.lorvabex.xbox.GamerTag", sGamerTag);
       			    	startActivity(myAchievements);
						break;
					case 1:
						// Guide, videos and review work only in the pro version; otherwise the
						// buy-pro prompt is shown.
						if (DataManager.isAppPro()){
							// The title is encoded with the one-argument URLEncoder.encode, which
							// uses the platform default charset.
							String urlGuide=	"http://www.google.com/search?hl=en&q="				    	
								+URLEncoder.encode(g.getTitle())			    						    
								+"+guide+xbox360achievements.org&btnI=I";				            							
							Intent proIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlGuide));
							// Keeps the activity started for this link out of the recents list.
							proIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
							startActivity(proIntent);
						}else{
							Utilities.showBuyPro(GamesActivity.this,false);
						}
						break;
					case 2:
						if (DataManager.isAppPro()){
							String urlVideos="http://m.youtube.com/results?search_type=videos&search_category=20&uni=3&suggested_categories=20&search_query="
				    		+URLEncoder.encode(g.getTitle())+" achievements xbox";
				            							
							Intent proIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlVideos));
							proIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
							startActivity(proIntent);
						}else{
							Utilities.showBuyPro(GamesActivity.this,false);
						
						}
						break;
					case 3:
						if (DataManager.isAppPro()){
							Intent myReview  = new Intent(GamesActivity.this, ReviewsActivity.class);
    			    		myReview.putExtra("ar.com.lorvabex.xbox.Game", g);
    			    		myReview.putExtra("ar.com.lorvabex.xbox.GamerTag", sGamerTag);    			
    			    		myReview.putExtra("ar.com.lorvabex.xbox.ownGame", true);
    			    		startActivity(myReview);
						}else{
							Utilities.showBuyPro(GamesActivity.this,false);
							// Returns before the dismiss below, so this menu stays open; the other
							// two pro checks fall through and close it.
							return;
						}
						break;

				}
       			quickAction.dismiss();
       		}
       	});	 
       		
	}
	
	@Override
	protected void initializeEvents(){	
		// The list gets the gesture listener only in portrait, and the CoverFlow gets none here.
		// LLMain gets it in both orientations.
		if (!Landscape) {
			final ListView sv = (ListView) findViewById(R.id.listViewItems);						
			sv.setOnTouchListener(gestureListener);
		}
		
		final LinearLayout LLMain = (LinearLayout)findViewById(R.id.LLMain);
		LLMain.setClickable(true);
		LLMain.setOnTouchListener(gestureListener);
	
		ImageView btnRefresh = (ImageView)findViewById(R.id.btnRefresh);
		btnRefresh.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// A manual refresh also re-arms the single automatic fetch for an empty list.
				times=1;
				getGames();
			}
		});
		
		LinearLayout btnSort = (LinearLayout)findViewById(R.id.btnSort);
		btnSort.setOnClickListener(new View.OnClickListener() {		    	
		    public void onClick(View v) {
		    	setQuickActions(v);
		    }
		});
		
		// The listeners are bound above this early return, so they work even without a gamertag.
		if (gamer==null){
			if (sGamerTag==null) return;
			gamer= Utilities.load(sGamerTag+"_gamer.json");
		}
		
		if (gamer!=null){
			RemoteImageView riv = (RemoteImageView) findViewById(R.id.imgSmallAvatar);
			// Parser.NoSpaces is applied to the picture URL and to the cache name; head_2 is the
			// placeholder image.
			riv.loadImage(Parser.NoSpaces(gamer.getGamerPic()),R.drawable.head_2,"avatar_"+Parser.NoSpaces(gamer.getGamerTag())+".png");
			TextView txt = (TextView) findViewById(R.id.txtGamerTag);
			txt.setText(gamer.getGamerTag()+"");
			// Gold members get the gold background, everyone else the plain one.
			if (gamer.isGold()){
				LLMain.setBackgroundResource(R.drawable.background_gold);
			}else{
				LLMain.setBackgroundResource(R.drawable.background);
			}
		}			
	}
	
    @Override
    protected void setAction(int action) {
    	LogInternal.log("Set Action: " + action);
		// Only action 2 is handled, and it closes the screen; every other value is only logged.
		if (action == 2) {
			this.finish();
		} 
    }
    
    
	/**
	 * Takes the fetched games and redraws the list from them. Null data only hides the spinner and
	 * keeps the old rows.
	 */
	@Override
	protected void onFinishBackground(String action, Serializable data) {		
		LogInternal.log("action:"+action);
		// Results for other actions are ignored here.
		if ("xbox_get_games".equalsIgnoreCase(action)){
			Working(false);
			if (data!=null){
				games = (ListGames)data;
				// Drawn through writeGamesValues, so hidden zero-progress games stay hidden. times is
				// 0 meanwhile: a result over an hour old (the service's cache, or no network) starts
				// no new fetch, which would only bring the same result back.
				int iTimes=times;
				times=0;
				writeGamesValues();
				times=iTimes;
			}
		}
	}
    

   
	
	
	private class MyGamesListAdapter extends FastListAdapter {		
		public MyGamesListAdapter(Context context, int viewid,List<Game> objects) {
			super(context,viewid,objects);
		}

		@Override
		protected void bindHolder(FastListAdapter.ViewHolder h) {
			/**
			 * Bind the object data to the view holder.
			 */
			MyGameHolder mvh = (MyGameHolder) h;
			Game mo = (Game) mvh.data;
				
			mvh.title.setText(mo.getTitle());
			mvh.progress.setText(mo.getProgress()+"%");	
			// Green only at exactly 100; otherwise white in the landscape gallery and black in the
			// list.
			if (mo.getProgress()==100){
				mvh.progress.setTextColor(GamesActivity.this.getResources().getColor(R.color.green));
			}else{
				if (Landscape){
					mvh.progress.setTextColor(GamesActivity.this.getResources().getColor(R.color.white));
				}else{
					mvh.progress.setTextColor(GamesActivity.this.getResources().getColor(R.color.black));
				}
			}
			mvh.pb.setProgress(mo.getProgress());
			// Shown as own/total, for example 150/1000 points and 12/50 achievements.
			mvh.points.setText(mo.getMyPoints()+"/"+mo.getPoints());
			mvh.score.setText(mo.getMyAchievements()+"/"+mo.getAchievements());			
			if (mo.getLastPlayed()!=null){
				// The dateFormat preference is stored as text and parsed to an int, with "0" as
				// the default. A null last-played date leaves the text as it was.
				mvh.lastPlayed.setText(Utilities.getDate(Integer.parseInt( 
    				Utilities.getPreferenceString("dateFormat", "0")),mo.getLastPlayed()));				
			}
			// The cover is cached under the game id plus .jpg, with xboxcom as the placeholder.
			mvh.icon.loadImage(mo.getImage(),R.drawable.xboxcom, mo.getIdGame()+ ".jpg");
		}

		@Override
		protected FastListAdapter.ViewHolder createHolder(View v) {
			/**
			 * Create a view holder for this view.
			 */

			TextView text = (TextView) v.findViewById(R.id.txtGameTitle);
			// bindHolder uses all seven views, so both gameitem and gallery_gameitem need every
			// one of these ids.
			TextView progress = (TextView) v.findViewById(R.id.txtGameProgress);
			TextView points = (TextView) v.findViewById(R.id.txtPointsGame);
			TextView score = (TextView) v.findViewById(R.id.txtScoreGame);
			RemoteImageView riv = (RemoteImageView) v.findViewById(R.id.imgGame);
			ProgressBar pb = (ProgressBar) v.findViewById(R.id.prGameProgress);
			TextView last = (TextView) v.findViewById(R.id.txtLastPlayed);
			
			FastListAdapter.ViewHolder mvh = new MyGameHolder(text, progress,
					points,score, riv, pb, last);

			return mvh;
		}
	}
	
	

	/**
	 * Holds one row's views so that binding does not look them up again. It is static, so it keeps
	 * no reference to the activity.
	 */
	static class MyGameHolder extends FastListAdapter.ViewHolder {
		TextView title;
		TextView progress;
		TextView points;
		TextView score;
		RemoteImageView icon;
		ProgressBar pb;
		TextView lastPlayed;
		
		public MyGameHolder(TextView Title, TextView Progress,
				TextView Points, TextView Score, RemoteImageView Image,
				ProgressBar progressBar, TextView last) {
			title = Title;
			progress=Progress;
			points=Points;
			score=Score;
			icon=Image;
			pb=progressBar;
			lastPlayed=last;			
		}
	}
	
}
