/*
 * Shows one game's achievement list for the gamer tag and game passed in the launching intent.
 * initializeEvents fills the header from a cached gamer file and the game, and it runs on create
 * and on configuration change. On each resume, writeAchievementsValues shows a cached list or
 * starts AchievementsListService, whose result comes back through onFinishBackground. Both paths
 * refill the shared list in place, sort it and let MyAchievementsListAdapter render it, while
 * Working swaps the progress bar and refresh button.
 */
package ar.com.lorvabex.xbox.pro.ui;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import ar.com.lorvabex.acionBar.ActionItem;
import ar.com.lorvabex.acionBar.QuickAction;
import ar.com.lorvabex.imageLoader.RemoteImageView;
import ar.com.lorvabex.xbox.pro.R;
import ar.com.lorvabex.xbox.pro.TopActivity;
import ar.com.lorvabex.xbox.pro.logic.Comparators;
import ar.com.lorvabex.xbox.pro.logic.DataManager;
import ar.com.lorvabex.xbox.pro.logic.FastListAdapter;
import ar.com.lorvabex.xbox.pro.logic.Parser;
import ar.com.lorvabex.xbox.pro.logic.services.AchievementsListService;
import ar.com.lorvabex.xbox.pro.model.Achievement;
import ar.com.lorvabex.xbox.pro.model.Game;
import ar.com.lorvabex.xbox.pro.model.Gamer;
import ar.com.lorvabex.xbox.pro.model.ListAchievements;
import ar.com.lorvabex.xbox.pro.util.LogInternal;
import ar.com.lorvabex.xbox.pro.util.Utilities;

import java.io.Serializable;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class AchievementsListActivity extends TopActivity{

	/**
	 * Kept so onConfigurationChanged can reapply the current progress-bar or refresh-button state
	 * through Working.
	 */
	private boolean bWorking=false;	    
	String GamerTag = null;
	Game game;
	Achievement ach;
	/**
	 * The one list handed to the adapter; it is refilled with clear and addAll, so
	 * notifyDataSetChanged shows new content without a new adapter.
	 */
	ArrayList<Achievement> list = new ArrayList<Achievement>();
	ListAchievements achievements;
	Gamer gamer;
		
	/**
	 * Limits automatic fetches when there is no cache: only a value of 1 starts a fetch, and it
	 * then becomes 2. The refresh button and a stale cache set it back to 1.
	 */
	int times = 1;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	LogInternal.log("CREATE");
		Up = false;
		Right = false;
		Down = false;
		super.onCreate(savedInstanceState);
        // Both extras are read once here; if the Game extra is absent, game stays null and the
        // game header and achievement loading are skipped.
        game = (Game) getIntent().getExtras().get("ar.com.lorvabex.xbox.Game");
        GamerTag = getIntent().getExtras().getString("ar.com.lorvabex.xbox.GamerTag");
        setContentView(R.layout.achievements_list);
        initializeEvents();
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	LogInternal.log("CONFIGCHANGED");
    	super.onConfigurationChanged(newConfig);
    	// The layout is not inflated again here, so the views keep their state; this re-binds
    	// listeners, refills the header and tells the adapter to redraw.
    	Working(bWorking);
    	initializeEvents();
    	changeAdapter();
    }
    
	@Override
	protected void onSaveInstanceState(Bundle outState) 
	{
		LogInternal.log("SAVE");
		super.onSaveInstanceState(outState);
	}    
	
	@Override
	protected void onRestoreInstanceState(Bundle outState) 
	{
		LogInternal.log("RESTORE");
		super.onRestoreInstanceState(outState);
	} 
    
    @Override
    public void onStart() { 
      LogInternal.log("START");
      super.onStart(); 
    } 
	
    @Override
	public void onPause() { 
	  LogInternal.log("PAUSE");
	  super.onPause(); 
	}
	
    @Override
	public void onStop() { 
	  LogInternal.log("STOP");
	  super.onStop(); 
	}
	
    @Override
	public void onResume() {
	  LogInternal.log("RESUME");
	  super.onResume();
	  // Runs on every resume, so cache age is checked again each time the screen returns to the
	  // foreground.
	  writeAchievementsValues();
	}
	
	@Override
	public void onRestart() { 
	  super.onRestart(); 
	  LogInternal.log("RESTART");
	} 
	
	@Override
	protected void onDestroy() {
	  super.onDestroy();
	  LogInternal.log("DESTROY");
	}
	    
	/**
	 * Shows exactly one of the spinner and the refresh button and records the choice in bWorking.
	 */
	private void Working(boolean bWork){
		bWorking=bWork;
		ProgressBar pbWorking = (ProgressBar)findViewById(R.id.pbWorking);
		ImageView btnRefresh = (ImageView)findViewById(R.id.btnRefresh);
		if(bWork){
			pbWorking.setVisibility(View.VISIBLE);
			btnRefresh.setVisibility(View.GONE);
		}
		else{
			pbWorking.setVisibility(View.GONE);
			btnRefresh.setVisibility(View.VISIBLE);
		}				
	}	
	
	private void writeGameValues(){
		// Hides the progress, last-played and status views, which this screen does not use, and
		// fills in title, points and achievement count.
		if(game!=null){
			ProgressBar pb=(ProgressBar)findViewById(R.id.prGameProgress);
			pb.setVisibility(View.GONE);
			TextView txt=(TextView)findViewById(R.id.txtGameTitle);
			txt.setText(game.getTitle());
			txt = (TextView)findViewById(R.id.txtGameProgress);
			txt.setVisibility(View.GONE);
			txt= (TextView)findViewById(R.id.txtPointsGame);
			txt.setText(""+game.getPoints());
			txt= (TextView)findViewById(R.id.txtScoreGame);
			txt.setText(""+game.getAchievements());
			txt= (TextView)findViewById(R.id.txtLastPlayed);
			txt.setVisibility(View.GONE);
			RemoteImageView iv = (RemoteImageView) findViewById(R.id.imgGame);
			// The last argument names the cached image file after the game id; R.drawable.xboxcom
			// is the fallback image.
			iv.loadImage(game.getImage(), R.drawable.xboxcom, game.getIdGame()+".jpg");
			iv.setOnClickListener(new View.OnClickListener() {					
				@Override
				public void onClick(View v) {
					setQuickActions(v,game);					
				}
			});
			LinearLayout llStatus = (LinearLayout)findViewById(R.id.llStatus);
			llStatus.setVisibility(View.GONE);
		}
	}	
	
    private void writeAchievementsValues(){
    	// The cache is read only when nothing is held in memory yet. Its file name uses only the
    	// game id, as in "<id>_achievements_list.json".
    	if(achievements==null){
    		if(GamerTag==null || game==null)
    			return;
    		achievements=Utilities.load(game.getIdGame()+"_achievements_list.json");
    	}
    	if(achievements!=null){
    		list.clear();
    		list.addAll(achievements.getAchievements());
    		sortAchievements();
    		ListView sv = (ListView) findViewById(R.id.listViewItems);   
            // A new adapter is created over the shared list each time this branch runs.
            sv.setAdapter(new MyAchievementsListAdapter(this,R.layout.achievementitem,list));
            // The cached list stays on screen while a refresh runs in the background. For example,
            // an update 90 minutes old gives 90 > 60 and starts a fetch, but exactly 60 does not.
            if(Utilities.diffMinutes(achievements.getUpdated(), new Date())>60){
            	times=1;
            	getAchievements();
            }
        }
    	else {
    		// With no cache, the first call fetches and sets times to 2, so later resumes without
    		// data do not start the service again.
    		if(times==1){
    			times++;
    			getAchievements();
    		}
    	}
    }
    
	/**
	 * The switch below depends on the order items are added: guide is 0, videos 1, reviews 2.
	 */
	private void  setQuickActions(View v, final Game selectedGame){
		ActionItem games_guide		 	 = new ActionItem();
		games_guide.setTitle(getString(R.string.res_guide));
		games_guide.setIcon(getResources().getDrawable(R.drawable.guide));
		
		ActionItem games_videos		 	 = new ActionItem();
		games_videos.setTitle(getString(R.string.res_youtube));
		games_videos.setIcon(getResources().getDrawable(R.drawable.youtube));
	
		ActionItem review_action 		 = new ActionItem();
		review_action.setTitle(getString(R.string.res_Review));
		review_action.setIcon(getResources().getDrawable(R.drawable.star_on));
		
		final QuickAction quickAction = new QuickAction(v.getContext());		

		quickAction.addActionItem(games_guide);
		quickAction.addActionItem(games_videos);		
		quickAction.addActionItem(review_action);
		
		quickAction.setAnimStyle(5);
		quickAction.show(v);
		quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
			@Override
			public void onItemClick(int pos, ActionItem tag) {
				switch (pos) {
					case 0: //GUIDE
						// Guide and video searches open in a browser only for the pro app;
						// otherwise the buy-pro prompt is shown.
						if(DataManager.isAppPro()){
							String urlGuide = "http://www.google.com/search?hl=en&q="+URLEncoder.encode(selectedGame.getTitle())+"+guide+xbox360achievements.org&btnI=I";
							Intent proIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(urlGuide));
							proIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
							startActivity(proIntent);
						}
						else{
							Utilities.showBuyPro(AchievementsListActivity.this, false);
						}
						break;
					case 1://YOUTUBE
						if(DataManager.isAppPro()){
							String urlVideos="http://m.youtube.com/results?search_type=videos&search_category=20&uni=3&suggested_categories=20&search_query="+URLEncoder.encode(selectedGame.getTitle())+" achievements xbox";
							Intent proIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(urlVideos));
							proIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
							startActivity(proIntent);
						}
						else{
							Utilities.showBuyPro(AchievementsListActivity.this, false);
						}
						break;
					case 2: //REVIEWS
						// Reviews open for every user; ownGame is passed as false.
						Intent myReview = new Intent(AchievementsListActivity.this,ReviewsActivity.class);
						myReview.putExtra("ar.com.lorvabex.xbox.Game", selectedGame);
						myReview.putExtra("ar.com.lorvabex.xbox.GamerTag",GamerTag);																
						myReview.putExtra("ar.com.lorvabex.xbox.ownGame",false);
						startActivity(myReview);
						break;																				
				}
				// The popup is closed after any tap, including a position the switch does not
				// handle.
				quickAction.dismiss();
			}
		});   
	}
    
    private void sortAchievements(){
    	if(list!=null){
    		LogInternal.log("SORTING ACHIVEMENETS BY "+Comparators.SortAchievements);
    		// Sorts in place with the shared comparator; the ordering depends on
    		// Comparators.SortAchievements, which is logged above.
    		Collections.sort(list, Comparators.comparatorAchievement);
    	}
    }
	
    /**
     * Notifies the adapter when one exists. When the ListView has no adapter yet, getAdapter
     * returns null, the cast passes and notifyDataSetChanged throws; the catch then calls
     * writeAchievementsValues to build one.
     */
    public void changeAdapter(){   	 
    	ListView sv = (ListView) findViewById(R.id.listViewItems);
    	try{
    		((MyAchievementsListAdapter)sv.getAdapter()).notifyDataSetChanged();
    	}	
    	catch(Exception  ex){
    		ex.printStackTrace();
    		writeAchievementsValues();
    	}
    }
    
	/**
	 * game must be non-null here. The service gets the gamer tag and game id, and its result is
	 * handled in onFinishBackground under the action "xbox_get_achievements_list".
	 */
	private void getAchievements() {
		Working(true);	        
		Intent achievementService = new Intent(this, AchievementsListService.class);
		achievementService.putExtra("xbox_data", GamerTag);
		achievementService.putExtra("xbox_data_extra", game.getIdGame());
		startService(achievementService);
	}
	
	@Override
	protected void initializeEvents(){
		LinearLayout LLMain = (LinearLayout) findViewById(R.id.LLMain);
		LLMain.setClickable(true);
		// Touches on the main layout go to the gesture listener; the resulting action reaches
		// setAction.
		LLMain.setOnTouchListener(gestureListener);
		
		ImageView btnRefresh = (ImageView) findViewById(R.id.btnRefresh);
		btnRefresh.setOnClickListener(new View.OnClickListener() {  					
			@Override
			public void onClick(View v) {
				times=1;
				getAchievements();					
						
			}
		});
		LinearLayout btnSort = (LinearLayout) findViewById(R.id.btnSort);
		// Sorting is not offered on this screen.
		btnSort.setVisibility(View.GONE);
		if(gamer==null){
        	// Without a gamer tag this returns early, which also skips writeGameValues.
        	if(GamerTag==null)return;
        	// The gamer is read from its cache file only once; later calls reuse the field.
        	gamer=Utilities.load(GamerTag+"_gamer.json");
        }
		if(gamer!=null){
			RemoteImageView riv = (RemoteImageView)findViewById(R.id.imgSmallAvatar);
			// Spaces are removed from the picture URL and from the tag used in the avatar cache
			// file name.
			riv.loadImage(Parser.NoSpaces(gamer.getGamerPic()), R.drawable.head_2, "avatar_"+Parser.NoSpaces(gamer.getGamerTag())+".png");
			TextView txt=(TextView)findViewById(R.id.txtGamerTag);
			txt.setText(""+gamer.getGamerTag());
			// Gold members get the gold background; everyone else gets the plain one.
			if(gamer.isGold())
				LLMain.setBackgroundResource(R.drawable.background_gold);
			else
				LLMain.setBackgroundResource(R.drawable.background);
		}						
		writeGameValues();
	}
    
	@Override
	protected void setAction(int action){
		LogInternal.log("Set Action: "+action);
		// Only action 2 closes the screen; any other value is just logged.
		if(action==2){
			finish();
		}
	}	
	
	@Override
	protected void onFinishBackground(String action, Serializable data) {
		LogInternal.log("action:"+action);
		if("xbox_get_achievements_list".equalsIgnoreCase(action)){
			// The spinner is hidden even when data is null, and the current list is then left as
			// it was.
			Working(false);
			if(data!=null){
				achievements = (ListAchievements)data;
				list.clear();
				list.addAll(achievements.getAchievements());
				sortAchievements();
				// Creates the adapter if the list has not been shown yet, and notifies it
				// otherwise.
				changeAdapter();
			}		
		}	
	}
	
	/**
	 * Caches the row's child views so bindHolder avoids calling findViewById on every bind.
	 */
	static class MyAchievementHolder extends FastListAdapter.ViewHolder{
		TextView title,description,points,earned;
		RemoteImageView icon;
		ImageView status;
	    public MyAchievementHolder(TextView Title,TextView Description,TextView Points,RemoteImageView Image,TextView last,ImageView Status){
	    	title=Title;
	    	description=Description;
	    	points=Points;
	    	icon=Image;
	    	earned=last;
	    	status=Status;
	    }
	}
	
	public class MyAchievementsListAdapter extends FastListAdapter {

		public MyAchievementsListAdapter(Context context, int viewid,List<Achievement> objects) {
			super(context, viewid, objects);
		}

		@Override
		protected void bindHolder(FastListAdapter.ViewHolder holder) {
			// The holder's data field holds the row's Achievement.
			MyAchievementHolder mvh=(MyAchievementHolder)holder;
			Achievement mo=(Achievement)mvh.data;
			// The row shows the default icon until loadImage replaces it, so an earlier
			// achievement's image does not stay visible.
			mvh.icon.setImageResource(R.drawable.achievement_default);
			mvh.title.setText(mo.getTitle());
			mvh.description.setText(mo.getDescription());
			mvh.icon.loadImage(mo.getImage(), R.drawable.achievement_default);
			mvh.points.setText(""+mo.getPoints());
			// The earned text is always cleared, and the status flag always shows the trophy icon,
			// whatever the achievement.
			mvh.earned.setText("");
			mvh.status.setVisibility(View.VISIBLE);
			mvh.status.setImageResource(R.drawable.trofeos);
		}

		@Override
		protected FastListAdapter.ViewHolder createHolder(View v) {
			// Runs once per row view; each view found here is kept in the holder that is returned.
			TextView text = (TextView)v.findViewById(R.id.txtAchievementTitle);
			TextView description = (TextView)v.findViewById(R.id.txtAchievementDescription);
			TextView points = (TextView)v.findViewById(R.id.txtPointsAchievement);
			RemoteImageView riv=(RemoteImageView)v.findViewById(R.id.imgAchievement);
			ImageView status=(ImageView)v.findViewById(R.id.imgFlag);
			TextView last=(TextView)v.findViewById(R.id.txtEarned);
			FastListAdapter.ViewHolder mvh=new MyAchievementHolder(text,description,points,riv,last,status);
			return mvh;
		}
	}
		
}
