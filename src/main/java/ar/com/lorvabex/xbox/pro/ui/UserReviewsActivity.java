/*
 * Shows the reviews written by one gamer. onCreate reads the target tag and the user's own tag;
 * initializeEvents resolves the gamer from a cached JSON file, or asks FriendService for it when
 * no friend file exists. getReviews only sends a ReviewsService request once a gamer is known.
 * Results return through onFinishBackground by action name, either filling the shared reviews list
 * and rebuilding the ListView, or storing the received gamer and drawing the header. Working
 * switches between the progress bar and the refresh button around each request.
 */
package ar.com.lorvabex.xbox.pro.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import ar.com.lorvabex.imageLoader.RemoteImageView;
import ar.com.lorvabex.xbox.pro.R;
import ar.com.lorvabex.xbox.pro.TopActivity;
import ar.com.lorvabex.xbox.pro.logic.FastListAdapter;
import ar.com.lorvabex.xbox.pro.logic.Parser;
import ar.com.lorvabex.xbox.pro.logic.services.FriendService;
import ar.com.lorvabex.xbox.pro.logic.services.ReviewsService;
import ar.com.lorvabex.xbox.pro.model.Gamer;
import ar.com.lorvabex.xbox.pro.model.Review;
import ar.com.lorvabex.xbox.pro.util.LogInternal;
import ar.com.lorvabex.xbox.pro.util.Utilities;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class UserReviewsActivity extends TopActivity {

	/**
	 * Tag whose reviews are shown, taken from the launching intent; compared case-insensitively
	 * with myGamerTag to choose which cache file to read.
	 */
	String 					GamerTag;
	Gamer					gamer;
	String 					myGamerTag;
	/**
	 * One list instance for the whole activity: results are cleared and copied into it, and the
	 * adapter and item-click listener both index into it.
	 */
	ArrayList<Review>		reviews		= new ArrayList<Review>();

    static Html.ImageGetter imgGetter = new Html.ImageGetter() {
        public Drawable getDrawable(String source) {
            Drawable drawable = null;
            source = source.replace("http://", "");
            if(source.equalsIgnoreCase("happy"))
                drawable= Utilities.getResources().getDrawable(R.drawable.emo_im_happy)  ;
            else if(source.equalsIgnoreCase("winking"))
                drawable= Utilities.getResources().getDrawable(R.drawable.emo_im_winking)  ;
			else if(source.equalsIgnoreCase("surprised"))
				drawable= Utilities.getResources().getDrawable(R.drawable.emo_im_surprised)  ;
			else if(source.equalsIgnoreCase("yelling"))
				drawable= Utilities.getResources().getDrawable(R.drawable.emo_im_yelling)  ;
			else if(source.equalsIgnoreCase("sad"))
				drawable= Utilities.getResources().getDrawable(R.drawable.emo_im_sad)  ;
			else if(source.equalsIgnoreCase("tongue"))
				drawable= Utilities.getResources().getDrawable(R.drawable.emo_im_tongue_sticking_out)  ;
			else if(source.equalsIgnoreCase("kissing"))
				drawable= Utilities.getResources().getDrawable(R.drawable.emo_im_kissing)  ;
			else if(source.equalsIgnoreCase("cool"))
				drawable= Utilities.getResources().getDrawable(R.drawable.emo_im_cool)  ;
			else if(source.equalsIgnoreCase("money"))
				drawable= Utilities.getResources().getDrawable(R.drawable.emo_im_money_mouth)  ;
			else if(source.equalsIgnoreCase("undecided"))
				drawable= Utilities.getResources().getDrawable(R.drawable.emo_im_undecided)  ;
			else if(source.equalsIgnoreCase("laughing"))
				drawable= Utilities.getResources().getDrawable(R.drawable.emo_im_laughing)  ;
			else if(source.equalsIgnoreCase("foot"))
				drawable= Utilities.getResources().getDrawable(R.drawable.emo_im_foot_in_mouth)  ;
			else if(source.equalsIgnoreCase("angel"))
				drawable= Utilities.getResources().getDrawable(R.drawable.emo_im_angel)  ;
			else if(source.equalsIgnoreCase("crying"))
				drawable= Utilities.getResources().getDrawable(R.drawable.emo_im_crying)  ;
			else if(source.equalsIgnoreCase("sealed"))
				drawable= Utilities.getResources().getDrawable(R.drawable.emo_im_lips_are_sealed)  ;

			// Unknown image sources get no drawable
			if (drawable == null)
				return null;

            // Html spans draw a drawable within its bounds, so the intrinsic size is set here;
            // without it the image would occupy no space.
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            return drawable;
        }
    };
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	// Of TopActivity's four swipe directions, only Left stays enabled on this screen.
    	Up 		= false;
    	Down	= false;
    	Right	= false;
        super.onCreate(savedInstanceState);
        LogInternal.log("onCreate");
		
		setContentView(R.layout.reviews_user);
				
		// Starts in the idle state, with the spinner hidden and refresh visible, before any
		// request is made.
		Working(false);
		
		// Extras are required here. A null tag makes initializeEvents return early, leaving gamer
		// null, so getReviews then sends nothing.
		GamerTag	= getIntent().getExtras().getString("ar.com.lorvabex.xbox.GamerTag");
		myGamerTag	= Utilities.getPreferenceString("GamerTag",null);
		// finish() only schedules closing; the calls below still run during this onCreate.
		if (myGamerTag == null)
			finish();		
				
		// Must precede getReviews because it sets gamer. When the gamer has to come from
		// FriendService, getReviews finds it null and no request is sent.
		initializeEvents();
		
		getReviews();
    }

    /**
     * true shows the spinner and hides refresh, false does the reverse, so the two views are never
     * visible together.
     */
    private void Working(boolean bWork)
    {
		ProgressBar 	pbWorking 	= (ProgressBar)findViewById(R.id.pbWorking);
		ImageView 		btnRefresh 	= (ImageView)findViewById(R.id.btnRefresh);

		if (bWork)
    	{
    		pbWorking.setVisibility(View.VISIBLE);
    		btnRefresh.setVisibility(View.GONE);
    	}
    	else
    	{
    		pbWorking.setVisibility(View.GONE);
    		btnRefresh.setVisibility(View.VISIBLE);
    	}
    }
    
    private void getReviews()
    {
    	// Without a gamer nothing is requested and the spinner is not shown.
    	if (gamer != null)
    	{
	    	Working(true);
	
			Intent reviewsService	= new Intent(this, ReviewsService.class);
				
			Bundle bundle					= new Bundle();
			bundle.putString("gamertag"		, gamer.getGamerTag());
			// No game id is given and option GETREVIEWSUSER is set; the list returns through
			// onFinishBackground under the action "xbox_get_reviews".
			bundle.putString("gameid"		, "");
			bundle.putString("option"		, "GETREVIEWSUSER");
			
			reviewsService.putExtra("xbox_data", bundle);
			startService(reviewsService);
    	}
    }
    
    private void showReviews()
    {
        if (reviews != null) 
	    {
	        // Each review's HTML is turned into a Spanned once per result, so bindHolder only sets
	        // the stored text instead of parsing on every row bind.
	        for (int i = 0; i < reviews.size(); i++) 
	        {
	        	reviews.get(i).setSpannedText(Html.fromHtml(Utilities.getEmoticons(reviews.get(i).getReview()), imgGetter, null));
	        }
	
	        ListView listView = (ListView) findViewById(R.id.listViewItems);
	
	        // The listener and adapter are replaced on every call, so each refresh rebinds the
	        // list to the current reviews.
	        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	            @Override
	            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	            
	            	// The position maps directly into reviews because the adapter was built on
	            	// that same list.
	            	Review review = reviews.get(position);
	
	            	if (review != null && review.getGame() != null)
	                {
	                	Intent myReview	= new Intent(UserReviewsActivity.this	, ReviewsActivity.class);
	        			
	        			myReview.putExtra("ar.com.lorvabex.xbox.Game"			, review.getGame());
	        			myReview.putExtra("ar.com.lorvabex.xbox.GamerTag"		, myGamerTag);
	        			// Opens the game's reviews as the current user, flagged as not their own
	        			// game.
	        			myReview.putExtra("ar.com.lorvabex.xbox.ownGame"		, false);
	        						    	                
	        			startActivity(myReview);
	                }
	            }
	        });
	        MyReviewListAdapter adapter = new MyReviewListAdapter(this, R.layout.review_game_item, reviews);
	        listView.setAdapter(adapter);
	    }
    }    	

    private void getFriend()
    {
    	Working(true);

		Intent friendService	= new Intent(this, FriendService.class);
		
		// Unlike ReviewsService, this service receives the bare tag string as "xbox_data" rather
		// than a Bundle; the answer arrives as "xbox_get_friend".
		friendService.putExtra("xbox_data", GamerTag);
		startService(friendService);
    }
        
	@Override
	protected void initializeEvents() {
		
		LinearLayout LLMain		= (LinearLayout)findViewById(R.id.LLMain);
        LLMain.setClickable(true);
        // Touches anywhere on the main layout feed the inherited gestureListener.
        LLMain.setOnTouchListener(gestureListener);

		ImageView btnRefresh = (ImageView)findViewById(R.id.btnRefresh);
	    btnRefresh.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				getReviews();
			}
		});
	    
		if (gamer == null)
		{
			if (GamerTag == null)
				return;
			
			// The user's own tag reads "<tag>_gamer.json" and any other tag reads
			// "<tag>_friend.json". For example, tag "Foo" with myGamerTag "foo" matches and loads
			// "Foo_gamer.json".
			if (GamerTag.equalsIgnoreCase(myGamerTag))
				gamer	= Utilities.load(GamerTag + "_gamer.json");
			else
			{
				gamer	= Utilities.load(GamerTag + "_friend.json");
				
				if (gamer == null)
				{
					// With no cached friend, the header is left for onFinishBackground to fill
					// once the service replies.
					getFriend();
					return;
				}
			}
		}
		
		if (gamer != null)
		{
			RemoteImageView riv= (RemoteImageView)findViewById(R.id.imgSmallAvatar);
			// Spaces are removed from both the picture URL and the cache file name; head_2 is the
			// placeholder image.
			riv.loadImage(Parser.NoSpaces(gamer.getGamerPic()),R.drawable.head_2,"avatar_" + Parser.NoSpaces(gamer.getGamerTag()) + ".png");

			TextView txt	= (TextView)findViewById(R.id.txtGamerTag);
			txt.setText(gamer.getGamerTag() + "");
		
			if (gamer.isGold())
				LLMain.setBackgroundResource(R.drawable.background_gold);
			else
				LLMain.setBackgroundResource(R.drawable.background);
		}
	}
	
    /**
     * Caches the row's child views so that findViewById runs only in createHolder.
     */
    static class MyReviewHolder extends FastListAdapter.ViewHolder {
        TextView 		GameTitle;
        TextView 		Message;
        RemoteImageView Image;
        LinearLayout 	Item;
        RatingBar		Rating;

        public MyReviewHolder(TextView title, TextView message, RemoteImageView image,LinearLayout item, RatingBar rating) {
            GameTitle	= title;
            Message		= message;
            Rating		= rating;
            Image		= image;
            Item		= item;
        }
    }
	
	@Override
	protected void setAction(int action) {
		// Action 2 closes the screen; every other action is ignored.
		if (action == 2)
			finish();
	}

	@Override
	protected void onFinishBackground(String action, Serializable data) {
    	// Each action name is checked on its own, case-insensitively, so one call acts on at most
    	// one branch.
    	if("xbox_get_reviews".equalsIgnoreCase(action))
    	{        	
    		Working(false);
    		
    		// A null result keeps the reviews already on screen.
    		if (data != null)
    		{
    			reviews.clear();
    			// The payload must be an ArrayList of Review; any other type fails with a
    			// ClassCastException.
    			reviews.addAll((ArrayList<Review>)data);
        		showReviews();
    		}
    	}
    	
		if("xbox_get_friend".equalsIgnoreCase(action))
		{        	
			Working(false);
			
			if (data != null)
			{
				LogInternal.error("TEngo usuario: " + data);
				gamer = (Gamer)data;
				if (gamer != null)
				{
					// The header shows the friend just received: picture, tag and gold state; the
					// refresh button then asks for this friend's reviews.
					LinearLayout LLMain	= (LinearLayout)findViewById(R.id.LLMain);
					
					RemoteImageView riv	= (RemoteImageView)findViewById(R.id.imgSmallAvatar);
					riv.loadImage(Parser.NoSpaces(gamer.getGamerPic()),R.drawable.head_2,"avatar_" + Parser.NoSpaces(gamer.getGamerTag()) + ".png");
					
					TextView txt	= (TextView)findViewById(R.id.txtGamerTag);
					txt.setText(gamer.getGamerTag() + "");
				
					if (gamer.isGold())
						LLMain.setBackgroundResource(R.drawable.background_gold);
					else
						LLMain.setBackgroundResource(R.drawable.background);
				}
			}
		}
	}
	
    /**
     * Binds Review items to review_game_item rows through the holder created in createHolder.
     */
    private class MyReviewListAdapter extends FastListAdapter  {

        public MyReviewListAdapter(Context context, int viewid, List<Review> objects) {
            super(context, viewid, objects);
        }
        
        @Override
        protected void bindHolder(FastListAdapter.ViewHolder holder) {
            MyReviewHolder reviewHolder = (MyReviewHolder) holder;
            // The item attached to this row by FastListAdapter.
            final Review review = (Review) reviewHolder.data;

            reviewHolder.GameTitle.setText(review.getGame().getTitle());
            // Uses the span precomputed in showReviews rather than the raw review text.
            reviewHolder.Message.setText(review.getSpannedText());
            reviewHolder.Rating.setRating((float) review.getStars());
            reviewHolder.Image.loadImage(review.getGame().getImage(),R.drawable.xboxcom);
            // Tapping the cover opens the same ReviewsActivity screen that a row click opens.
            reviewHolder.Image.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
	            	Intent myReview	= new Intent(UserReviewsActivity.this	, ReviewsActivity.class);
        			
        			myReview.putExtra("ar.com.lorvabex.xbox.Game"			, review.getGame());
        			myReview.putExtra("ar.com.lorvabex.xbox.GamerTag"		, myGamerTag);
        			myReview.putExtra("ar.com.lorvabex.xbox.ownGame"		, false);
        						    	                
        			startActivity(myReview);
                }
            });
        }
        
        @Override
        protected FastListAdapter.ViewHolder createHolder(View view) {
            // Runs once per inflated row; the ids must exist in review_game_item or the holder
            // fields are null.
            TextView 		title	= (TextView) view.findViewById(R.id.txtGameTitle);
            TextView 		message	= (TextView) view.findViewById(R.id.txtText);
            RemoteImageView riv		= (RemoteImageView) view.findViewById(R.id.imgGame);
            LinearLayout 	item	= (LinearLayout)view.findViewById(R.id.lItem);
            RatingBar		rating	= (RatingBar) view.findViewById(R.id.ratingGame);
            FastListAdapter.ViewHolder reviewHolder = new MyReviewHolder(title, message, riv, item, rating);
            return reviewHolder;
        }
    }
}
