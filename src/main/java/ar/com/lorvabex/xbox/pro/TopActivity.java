/*
 * Base activity for the app's screens. onCreate installs the exception handler, converts the swipe
 * distance from dp to pixels and builds a touch listener that feeds a GestureDetector while the
 * "enableGestures" preference is on. A fling in an enabled direction calls the subclass's
 * setAction with a code read from that direction's preference. Between onResume and onPause a
 * receiver takes the listed action broadcasts, which carry SCHEME data and come only from holders
 * of PERMISSION_DATA. On the UI thread it updates the message banner, then hands the action and
 * DATA payload to onFinishBackground.
 */
package ar.com.lorvabex.xbox.pro;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import ar.com.lorvabex.xbox.pro.errors.ExceptionHandler;
import ar.com.lorvabex.xbox.pro.util.LogInternal;
import ar.com.lorvabex.xbox.pro.util.Utilities;

import java.io.Serializable;

public abstract class TopActivity extends Activity {
	
	/**
	 * Created in each onResume and unregistered in onPause. The two must stay paired, since
	 * unregistering a receiver that is not registered throws IllegalArgumentException.
	 */
	private getReceiver gr;
		
	//Swipe
	private int SWIPE_MIN_DISTANCE_PIXEL = 0;
	private static final float SWIPE_MIN_DISTANCE = 160;
	/**
	 * GestureDetector reports fling velocity in pixels per second.
	 */
	private static final int SWIPE_THRESHOLD_VELOCITY = 1000;
	protected GestureDetector gestureDetector;
	protected View.OnTouchListener gestureListener;
	
	/**
	 * Subclasses clear these to ignore flings in a direction; all directions are on by default.
	 */
	protected boolean Up = true;
	protected boolean Left = true;
	protected boolean Down = true;
	protected boolean Right = true;
	
	protected abstract void setAction(int iHelp);
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {    	
        super.onCreate(savedInstanceState);        
        
        ExceptionHandler.register(this);
        
        //Swipe
        //swipe length converted from dp to pixels
        final float scale = getResources().getDisplayMetrics().density;
        // Adding 0.5 before the cast rounds to the nearest pixel: density 1.5 gives 160 * 1.5 +
        // 0.5 = 240.5, so 240 pixels.
        SWIPE_MIN_DISTANCE_PIXEL = (int) ((SWIPE_MIN_DISTANCE * scale) + 0.5f);
        
        gestureDetector = new GestureDetector(new MyGestureDetector());
        // Only built here; it takes effect once set as a view's touch listener.
        gestureListener = new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
            	// Read on every touch event, so a change takes effect at once. Returning false
            	// leaves the event unconsumed.
            	boolean enableGestures = Utilities.getPreferenceBoolean("enableGestures", true); 
            	
            	if (enableGestures) {
            		return gestureDetector.onTouchEvent(event);
            	}
            	else {
            		return false;
            	}
            }
        };
    }
        
    class getReceiver extends BroadcastReceiver {

		@Override
	    public void onReceive(Context context, final Intent intent) {
			
			LogInternal.log(intent.getAction());
	    	
	    	// With a null scheduler at registration, onReceive already runs on the main thread.
	    	// The banner update comes first, and exceptions from onFinishBackground are printed,
	    	// not thrown.
	    	runOnUiThread(new Runnable() {
	    		public void run() {
	    			checkMessages(intent);
	    			
	    			try {
	    				onFinishBackground(intent.getAction(), intent.getSerializableExtra(Constants.DATA));  					
	    			}
	    			catch (Exception ex) {
	    				ex.printStackTrace();
	    			}
	    		}
	    	});
		}
	}
	
    protected abstract void onFinishBackground(String action, Serializable data);
    
    protected void onResume() {
    	super.onResume();
    	
    	gr = new getReceiver();		
		
		IntentFilter filter = new IntentFilter();
		filter.addAction(Constants.ACTION_LOGIN);		
		filter.addAction(Constants.ACTION_GET_GAMER);
		filter.addAction(Constants.ACTION_GET_PROFILE);
		filter.addAction(Constants.ACTION_UPDATE_PROFILE);		
		filter.addAction(Constants.ACTION_DELETE_MESSAGE);		
		filter.addAction(Constants.ACTION_GET_ACHIEVEMENTS);		
		filter.addAction(Constants.ACTION_GET_GAMES);
		filter.addAction(Constants.ACTION_GET_ACHIEVEMENTS_LIST);
		filter.addAction(Constants.ACTION_GET_GAMES_LIST);
		filter.addAction(Constants.ACTION_READ_MESSAGE);
		filter.addAction(Constants.ACTION_SEND_MESSAGE);
		filter.addAction(Constants.ACTION_SEND_FEEDBACK);
		filter.addAction(Constants.ACTION_GET_FEEDBACK);
		filter.addAction(Constants.ACTION_GET_FRIENDS);
		filter.addAction(Constants.ACTION_GET_FRIEND);
		filter.addAction(Constants.ACTION_GET_MESSAGES);
		filter.addAction(Constants.ACTION_GET_MESSAGE);
		filter.addAction(Constants.ACTION_BROADCAST_MESSAGE);
		filter.addAction(Constants.ACTION_GET_WALL_ITEMS);
		filter.addAction(Constants.ACTION_GET_RANKING);
		filter.addAction(Constants.ACTION_GET_FRIEND_GAMES);
		filter.addAction(Constants.ACTION_GET_FRIEND_ACHIEVEMENTS);
		filter.addAction(Constants.ACTION_GET_FRIEND_FRIENDS);
		filter.addAction(Constants.ACTION_GET_REVIEW);
		filter.addAction(Constants.ACTION_GET_USER_REVIEWS);
		filter.addAction(Constants.ACTION_GET_REVIEWS);
		filter.addAction(Constants.ACTION_SET_REVIEW);
		filter.addAction(Constants.ACTION_GET_BLOG_ITEMS);
		filter.addAction(Constants.ACTION_GET_BLOG_COMMENTS);
		filter.addDataScheme(Constants.SCHEME);
		
		// Only broadcasts from senders holding PERMISSION_DATA are delivered.
		registerReceiver(gr, filter, Constants.PERMISSION_DATA, null);
    }
    
    protected void onPause() {
    	super.onPause();
    	
    	unregisterReceiver(gr);
    }
    
    protected abstract void initializeEvents();
    
    private void checkMessages(Intent intent) {
    	if (Constants.ACTION_BROADCAST_MESSAGE.equalsIgnoreCase(intent.getAction())) {
    		TextView txtMessages = (TextView)findViewById(R.id.txtMessages);
    		
    		if (txtMessages != null) {
    			// The banner is reset to empty white text on each broadcast message. Null DATA
    			// leaves it empty, and any DATA_EXTRA turns the text red.
    			txtMessages.setText("");
    			txtMessages.setTextColor(Color.WHITE);
    			
	    		String messages = intent.getStringExtra(Constants.DATA);
	    		String extra = intent.getStringExtra(Constants.DATA_EXTRA);
	    		
	    		if (messages != null) {
	    			txtMessages.setText(messages);
	
	    			if (extra != null) {
	    				txtMessages.setTextColor(Color.RED);
	    			}
	    		}
    		}
    	}
    }
    
    class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            try {
            	LogInternal.log("" + velocityX);
            	
                // right to left swipe
                if(Left && e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE_PIXEL && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                	LogInternal.log("LEFT GESTURE");                	
                	// A non-numeric preference throws NumberFormatException, which the catch below
                	// prints before the method returns false.
                	setAction(Integer.parseInt(Utilities.getPreferenceString("leftGesture", "1")));
                	return true;
                } else if(Right && e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE_PIXEL && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                	LogInternal.log("RIGHT GESTURE");                	
                	setAction(Integer.parseInt(Utilities.getPreferenceString("rightGesture", "2")));
                	return true;
                } else if(Up && e1.getY() - e2.getY() > SWIPE_MIN_DISTANCE_PIXEL && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
                	LogInternal.log("UP GESTURE");                	
                	setAction(Integer.parseInt(Utilities.getPreferenceString("upGesture", "0")));
                	return true;
                } else if(Down && e2.getY() - e1.getY() > SWIPE_MIN_DISTANCE_PIXEL && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
                	LogInternal.log("DOWN GESTURE");                	
                	setAction(Integer.parseInt(Utilities.getPreferenceString("downGesture", "4")));
                	return true;
                }
            }
            catch (Exception ex) {
            	ex.printStackTrace();
            }
            
            return false;
        }
    }
}
