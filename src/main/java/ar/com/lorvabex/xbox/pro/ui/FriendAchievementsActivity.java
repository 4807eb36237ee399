/*
 * Compares the signed-in gamer's achievements in one game with a friend's, taking the friend tag
 * and game id from the launching intent. writeAchievementsValues fills the header and list from
 * memory or from a cached JSON file. It starts AchievementsFriendService through getAchievements
 * when there is nothing to show or the data is over an hour old. The service's result comes back
 * in onFinishBackground, which refills listAchievements in place and refreshes the list through
 * changeAdapter. The times counter limits automatic fetches for empty data to one until something
 * resets it, and the friend's avatar doubles as the refresh button, hidden while Working shows the
 * progress bar.
 */
package ar.com.lorvabex.xbox.pro.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import ar.com.lorvabex.imageLoader.RemoteImageView;
import ar.com.lorvabex.xbox.pro.R;
import ar.com.lorvabex.xbox.pro.TopActivity;
import ar.com.lorvabex.xbox.pro.logic.FastListAdapter;
import ar.com.lorvabex.xbox.pro.logic.Parser;
import ar.com.lorvabex.xbox.pro.logic.services.AchievementsFriendService;
import ar.com.lorvabex.xbox.pro.model.AchievementFriend;
import ar.com.lorvabex.xbox.pro.model.Gamer;
import ar.com.lorvabex.xbox.pro.model.ListFriendAchievements;
import ar.com.lorvabex.xbox.pro.util.LogInternal;
import ar.com.lorvabex.xbox.pro.util.Utilities;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Activity que muestra los Logros de un Amigo de Xbox Live
 */

public class FriendAchievementsActivity extends TopActivity {

    // Campos
    Gamer friend;
    /**
     * Loaded from '<GamerTag>_gamer.json' in initializeEvents; its picture and gold status drive
     * the header.
     */
    Gamer gamer;
    /**
     * Set from the intent extra and null if that extra is missing, which stops both cache loads
     * and the header setup.
     */
    String FriendTag = "";
    String GamerTag = "";
    /**
     * Set from the intent extra; it is part of the cache file name, the service request and the
     * image name passed to loadImage.
     */
    String GameId = "";
    /**
     * Null until loaded from cache or delivered by the service; once it is set,
     * writeAchievementsValues no longer reads the file.
     */
    ListFriendAchievements achievements = null;
    /**
     * The list handed to each adapter; it is cleared and refilled in place rather than replaced.
     */
    ArrayList<AchievementFriend> listAchievements = new ArrayList<AchievementFriend>();
    private Context ct;
    /**
     * Fetch gate for the empty-data case: 1 allows one automatic fetch, which raises it to 2. The
     * refresh button and the stale-data check set it back to 1.
     */
    int times = 1;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Up = false;
        Down = false;
        Right = false;

        LogInternal.log("CREATE");
        
        super.onCreate(savedInstanceState);
        // Kept so the adapter can read string resources.
        ct = this;

        GameId = getIntent().getStringExtra("ar.com.lorvabex.xbox.GameId");
        FriendTag = getIntent().getStringExtra("ar.com.lorvabex.xbox.FriendGamerTag");
        GamerTag = Utilities.getPreferenceString("GamerTag", null);
        setContentView(R.layout.achievements_friend);
        initializeEvents();
    }

    @Override
    public void onResume() {
    	LogInternal.log("RESUME");
    	super.onResume();
		// Runs on each resume, so returning to the screen redraws from the held data and may start
		// a refresh if that data has gone stale.
		writeAchievementsValues();
    }

    private void Working(boolean bWork) {
    	ProgressBar pbWorking = (ProgressBar)findViewById(R.id.pbWorking);
    	// The friend avatar is the refresh control, so it is hidden while the progress bar shows.
    	ImageView btnRefresh = (ImageView) findViewById(R.id.imgFriendSmallAvatar);
    	
    	if (bWork) {
    		pbWorking.setVisibility(View.VISIBLE);
    		btnRefresh.setVisibility(View.GONE);
    	}
    	else {
    		pbWorking.setVisibility(View.GONE);
    		btnRefresh.setVisibility(View.VISIBLE);
    	}
    }

    private void writeAchievementsValues() {
		if(achievements == null) {
			// A null FriendTag leaves the screen blank and never fetches.
			if(FriendTag == null) return;
			achievements = Utilities.load(FriendTag +"_achievements_" + GameId + ".json");
		}

		// Empty data triggers a fetch only while times is 1. Example: the first resume with no
		// cache sets times to 2 and fetches; if the service then returns an empty list, the next
		// call returns here without fetching again.
		if(achievements == null || achievements.getAchievements() == null || achievements.getAchievements().size() <=0 ) {
			// Se fija si hay que bajar los datos el cache
			if(times == 1) {
				times++;
				getAchievements();
			}
			return;
		}

        // Refilled in place, so the list object handed to adapters stays the same one.
        listAchievements.clear();
		listAchievements.addAll(achievements.getAchievements());

		RemoteImageView iv = (RemoteImageView) findViewById(R.id.imgGame);
		iv.loadImage(achievements.getGameImage(), R.drawable.xboxcom ,GameId + ".jpg");

		TextView txt = (TextView)findViewById(R.id.txtGameTitle);
		txt.setText(achievements.getGameTitle());

		txt = (TextView)findViewById(R.id.txtPoints);
		// A value of -1 is shown as 0. Example: my points -1 with a total of 400 reads '0/400';
		// the three counters below follow the same rule.
		if(achievements.getMyPoints() != -1){
			txt.setText(achievements.getMyPoints() +"/" + achievements.getTotalPoints() );
		} else {
			txt.setText("0/" + achievements.getTotalPoints());
		}
		
		txt = (TextView)findViewById(R.id.txtFriendPoints);
		if(achievements.getFriendPoints() != -1){
			txt.setText(achievements.getFriendPoints() +"/" + achievements.getTotalPoints() );
		} else {
			txt.setText("0/" + achievements.getTotalPoints());
		}
		
		txt = (TextView)findViewById(R.id.txtAchievements);
		if(achievements.getMyAchievements() != -1){
			txt.setText(achievements.getMyAchievements() +"/" + achievements.getTotalAchievements() );
		} else {
			txt.setText("0/" + achievements.getTotalAchievements());
		}
		
		txt =  (TextView)findViewById(R.id.txtFriendAchievements);
		if(achievements.getFriendAchievements() != -1){
			txt.setText(achievements.getFriendAchievements() +"/" + achievements.getTotalAchievements() );
		} else {
			txt.setText("0/" + achievements.getTotalAchievements());
		}
		
		TextView txt2 = (TextView)findViewById(R.id.txtProgress);
		// Each progress value goes into both a percentage label and a bar.
		txt2.setText(achievements.getMyProgress() + "%");
		
		TextView txt3 = (TextView)findViewById(R.id.txtFriendProgress);
		txt3.setText(achievements.getFriendProgress() + "%");
		
		ProgressBar pb =  (ProgressBar)findViewById(R.id.prProgress);
		pb.setProgress(achievements.getMyProgress());
		
		ProgressBar pb1 =  (ProgressBar)findViewById(R.id.prFriendProgress);
		pb1.setProgress(achievements.getFriendProgress());
		
		ListView sv=(ListView)findViewById(R.id.listViewItems);
		sv.setAdapter(new MyAchievementsListAdapter(this, R.layout.achievement_friend_item, listAchievements));
		
		// Stale data stays on screen while a new copy is fetched. Example: an updateDate 61
		// minutes old gives 61 > 60, so times is reset and the service is started.
		if(Utilities.diffMinutes(achievements.getUpdateDate(), new Date()) > 60){
			// Actualiza si tiene mas de una hora
			times = 1;
			getAchievements();
		}
    }

    /**
     * Only the list is refreshed when an adapter is bound; the header labels keep their values
     * until writeAchievementsValues next runs, for example on resume.
     */
    public void changeAdapter() {
        ListView sv=(ListView)this.findViewById(R.id.listViewItems);
        // If no adapter is bound yet, the cast yields null and notifyDataSetChanged throws. The
        // catch then falls back to a full writeAchievementsValues, which also builds the adapter.
        try
        {
        	((MyAchievementsListAdapter)sv.getAdapter()).notifyDataSetChanged();
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            writeAchievementsValues();
        }
    }

    private void getAchievements(){
    	// Shows the busy state now; onFinishBackground clears it when the friend-achievements
    	// result arrives.
    	Working(true);
        Intent achievementService = new Intent(this, AchievementsFriendService.class);
        // The service receives the friend tag and the game id under these two extra keys.
        achievementService.putExtra("xbox_data", FriendTag);
        achievementService.putExtra("xbox_data_extra", GameId);
        startService(achievementService);
    }

    protected void initializeEvents() {
        LinearLayout LLMain = (LinearLayout)findViewById(R.id.LLMain);
        LLMain.setSoundEffectsEnabled(false);
        LLMain.setOnTouchListener(gestureListener);

        ListView sv=(ListView)findViewById(R.id.listViewItems);
        sv.setOnTouchListener(gestureListener);

        ImageView btnRefresh = (ImageView)findViewById(R.id.imgFriendSmallAvatar);
        btnRefresh.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	// Resetting times lets an empty result after a manual refresh trigger one more
            	// automatic fetch.
            	times=1;
            	getAchievements();            	
            }
        });

        if(friend == null) {
            // Returning here on a null FriendTag also skips loading the gamer, so the header stays
            // unset.
            if(FriendTag == null) return;
            friend = Utilities.load(FriendTag +"_friend.json");
        }

        if(gamer == null) {
            if(GamerTag == null) return;
            gamer = Utilities.load(GamerTag +"_gamer.json");
        }

        // The header is filled only when both profiles are cached, and shows the own tag, 'vs.'
        // and the friend's tag on three lines.
        if(gamer != null && friend != null) {
    		RemoteImageView riv = (RemoteImageView) this.findViewById(R.id.imgSmallAvatar);
    		riv.loadImage(Parser.NoSpaces(gamer.getGamerPic()), R.drawable.head_2,
                    "avatar_" + Parser.NoSpaces(gamer.getGamerTag()) + ".png");
            TextView txt = (TextView)this.findViewById(R.id.txtGamerTag);
            txt.setText(gamer.getGamerTag() +"\nvs.\n" + friend.getGamerTag());
            
            if (gamer.isGold())
            	LLMain.setBackgroundResource(R.drawable.background_gold);
            else
            	LLMain.setBackgroundResource(R.drawable.background);
            
            riv =(RemoteImageView) findViewById(R.id.imgFriendSmallAvatar);
            riv.loadImage(Parser.NoSpaces(friend.getGamerPic()), R.drawable.head_2,
                    "avatar_" + Parser.NoSpaces(friend.getGamerTag()) + ".png");                
        }
    }

    @Override
    protected void setAction(int action) {
    	// Action 2 closes the screen.
    	if (action == 2)
    		finish();
    }

    @Override
	protected void onFinishBackground(String action, Serializable data) {

		// Working(false) runs for this action even when data is null, so a failed fetch still
		// brings back the refresh control.
		if ("xbox_get_friend_achievements".equalsIgnoreCase(action)) {
			Working(false);
			if (data != null) {
				// Holding the service result here also means the cache file is not reread later.
				this.achievements = (ListFriendAchievements)data;
		        listAchievements.clear();
		        // Assumes getAchievements() is non-null on a service result, or addAll throws.
		        listAchievements.addAll(this.achievements.getAchievements());
		        changeAdapter();
			}
		}
	}

    private class MyAchievementsListAdapter extends FastListAdapter {
        public MyAchievementsListAdapter(Context context, int viewid, List<AchievementFriend> objects) {
            super(context, viewid, objects);
        }

        @Override
        protected void bindHolder(ViewHolder h) {
            MyAchievementHolder mvh = (MyAchievementHolder)h;
            AchievementFriend mo = (AchievementFriend)mvh.data;

            // Every field is reset first, because a reused row may still show another
            // achievement's values.
            mvh.icon.setImageResource(R.drawable.achievement_default);
            
            mvh.points.setText("- -");
            mvh.pointsFriend.setText("- -");
            mvh.earned.setText("- -");
            mvh.earnedFriend.setText("- -");
            
            // Secret achievements show placeholder text and keep the default icon, since their
            // image is never loaded.
            if(mo.isSecret()){
            	mvh.title.setText(ct.getString(R.string.res_secret_achievement));
            	mvh.description.setText(ct.getString(R.string.res_secret_achievement_description));
            } else {
            	mvh.title.setText(mo.getTitle());
            	mvh.description.setText(mo.getDescription());
                mvh.icon.loadImage(mo.getImage(), R.drawable.achievement_default);
            }
            
            // Points and date appear only once acquired; otherwise the '- -' defaults stay.
            if(mo.getMyAquired() != null) {
            	mvh.points.setText(new StringBuilder().append(mo.getMyPoints()).toString());
            	// A getYear() of 1900 shows the generic acquired label instead of a formatted
            	// date.
            	if(mo.getMyAquired().getYear() == 1900){
            		mvh.earned.setText(R.string.res_Acquired);
            	} else {
                	// The stored dateFormat preference is parsed as an int, defaulting to 0, on
                	// every bind; a non-numeric value throws NumberFormatException.
                	mvh.earned.setText(Utilities.getDate(Integer.parseInt(Utilities.getPreferenceString("dateFormat", "0")), mo.getMyAquired()));
            	}
            	
            } else {
            	mvh.earned.setText("- -");
            }
            
            // The friend's column follows the same rules as the gamer's above.
            if(mo.getFriendAquired() != null) {
            	mvh.pointsFriend.setText(new StringBuilder().append(mo.getFriendPoints()).toString());
            	if(mo.getFriendAquired().getYear() == 1900){
            		mvh.earnedFriend.setText(R.string.res_Acquired);
            	} else{
                	mvh.earnedFriend.setText(Utilities.getDate(Integer.parseInt(Utilities.getPreferenceString("dateFormat", "0")), mo.getFriendAquired()));
            	}
            } else {
            	mvh.earnedFriend.setText("- -");
            }            
        }

        @Override
        protected ViewHolder createHolder(View v) {
	            // Looks up the seven child views once per row view, so bindHolder can reuse them.
	            TextView text = (TextView)v.findViewById(R.id.txtAchievementTitle);
	            TextView description = (TextView)v.findViewById(R.id.txtAchievementDescription);
	            TextView points = (TextView)v.findViewById(R.id.txtPoints);
	            TextView pointsF = (TextView)v.findViewById(R.id.txtFriendPoints);
	            RemoteImageView riv = (RemoteImageView)v.findViewById(R.id.imgAchievement);	            
	            TextView last = (TextView)v.findViewById(R.id.txtEarned);
	            TextView lastF = (TextView)v.findViewById(R.id.txtFriendEarned);
	            // The argument order differs from the lookup order: the icon comes fourth, after
	            // points.
	            ViewHolder mvh = new MyAchievementHolder(text,description,points,riv, last,pointsF,lastF);
	            return mvh;
        }
    }

    static class MyAchievementHolder extends FastListAdapter.ViewHolder {
        TextView title;
        TextView description;
        TextView points;
        TextView earned;
        TextView pointsFriend;
        TextView earnedFriend;
        RemoteImageView icon;

        public MyAchievementHolder(TextView Title,TextView Description, TextView Points, RemoteImageView Image, TextView Earned, TextView PointsFriend, TextView EarnedFriend) {
            this.title = Title;
            this.description = Description;
            this.points = Points;
            this.icon = Image;
            this.earned = Earned;
            this.pointsFriend = PointsFriend;
            this.earnedFriend = EarnedFriend;
        }
    }
}
