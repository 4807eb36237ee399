/*
 * Shows the signed-in gamer's feedback thread and lets them post new feedback. onStart and the
 * refresh button run GetFeedback, whose background step fetches items through DataManager and
 * whose UI step refills the shared feedback list and rebinds it, newest first, through
 * WriteFeedbackItems. SendFeedback posts the typed text the same way. Both tasks toggle the
 * progress bar through Working, whose bWorking flag keeps onStart from launching a second fetch
 * while one is in flight. Results can also arrive through onFinishBackground, keyed by action
 * name, and onConfigurationChanged reloads the layout and must rewire every view.
 */
package ar.com.lorvabex.xbox.pro.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import ar.com.lorvabex.imageLoader.RemoteImageView;
import ar.com.lorvabex.xbox.pro.R;
import ar.com.lorvabex.xbox.pro.TopActivity;
import ar.com.lorvabex.xbox.pro.logic.DataManager;
import ar.com.lorvabex.xbox.pro.logic.FastListAdapter;
import ar.com.lorvabex.xbox.pro.logic.Parser;
import ar.com.lorvabex.xbox.pro.model.FeedbackItem;
import ar.com.lorvabex.xbox.pro.model.Gamer;
import ar.com.lorvabex.xbox.pro.util.LogInternal;
import ar.com.lorvabex.xbox.pro.util.Utilities;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Activity que muestra el Feedback
 */

public class FeedbackActivity extends TopActivity {

    // Campos
    EditText ed;
    /**
     * Reassigned wholesale when the background result arrives, which then binds a new adapter
     * to it through WriteFeedbackItems.
     */
    public ArrayList<FeedbackItem> feedback = new ArrayList<FeedbackItem>();
    /**
     * Set only through Working: true from the moment a task publishes progress until its UI step
     * or a background result clears it. onStart checks it to avoid a second fetch, and
     * onConfigurationChanged uses it to restore the busy indicator on the new layout.
     */
    private boolean bWorking = false;
    /**
     * Loaded lazily from the cached '<GamerTag>_gamer.json' in initializeEvents and kept across
     * layout reloads. It stays null when there is no stored tag or no cache file, which skips the
     * header setup and the tag prefix on sent feedback.
     */
    Gamer gamer;
    /**
     * Read from preferences in onCreate and may be null, in which case GetFeedback is still
     * started with a null tag.
     */
    String GamerTag;
    /**
     * Orders newest first by publication date. Items with no date go last.
     */
    Comparator<FeedbackItem> comparator = new Comparator<FeedbackItem>() {
        @Override
        public int compare(FeedbackItem p1, FeedbackItem p2) {
        	// Both paths below overwrite this value. A null date on either side makes the
        	// compareTo call throw, because the method is called on p2's null or Date rejects p1's
        	// null, and the catch then decides the order.
        	int i = 1;
        	try {
        		i = (p2.getDatePub()).compareTo(p1.getDatePub());
        	} catch (Exception ex) {
        		// Example: p1 dated and p2 undated gives -1, so p1 sorts first; both undated gives
        		// 0.
        		i = p1.getDatePub() == null ? (p2.getDatePub() == null ? 0 : 1) : -1;
        	}
            return i;
        }
    };

    @Override
    protected void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle outState) {
		super.onRestoreInstanceState(outState);
	}

	@Override
    public void onStart() {
    	super.onStart();
    	// Every return to the foreground refetches unless a running task has already turned
    	// bWorking on.
    	if (!bWorking)
	    	try {
	    		new GetFeedback().execute(GamerTag);
	    	} catch (Exception ex) {		}
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onResume() {
    	super.onResume();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Up = false;
        Down = false;
        Right = false;
        Left = true;
        // Null when no gamer tag has been stored; initializeEvents then stops before loading the
        // gamer.
        GamerTag = Utilities.getPreferenceString("GamerTag", null);
    	setContentView(R.layout.send_feedback);
        initializeEvents();
        // Binds the list as it stands, which is empty at creation, so the list view has an adapter
        // before the fetch started in onStart fills it.
        WriteFeedbackItems();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	LogInternal.log("CONFIGCHANGED");
        super.onConfigurationChanged(newConfig);
    	// The text must be read from the old EditText before setContentView discards it, then
    	// written into the new one.
    	ed = (EditText)findViewById(R.id.txtFeedback);
    	String sLastText = ed.getText().toString();
        setContentView(R.layout.send_feedback);
    	ed = (EditText)findViewById(R.id.txtFeedback);
    	ed.setText(sLastText);
    	// The new layout comes with default visibilities, so the busy state is reapplied from
    	// bWorking.
    	Working(bWorking);
    	// Listeners and the header belong to the old views and must be set again; gamer is already
    	// loaded and is not reread from its file.
    	initializeEvents();
        WriteFeedbackItems();
    }

    private void Working(boolean bWork) {
    	bWorking = bWork;
    	// The progress bar and the refresh button share one spot, and exactly one of them is
    	// visible at a time.
    	ProgressBar pbWorking = (ProgressBar)findViewById(R.id.pbWorking);
        ImageView btnRefresh = (ImageView)findViewById(R.id.btnRefresh);
    	if (bWork) {
    		pbWorking.setVisibility(View.VISIBLE);
    		btnRefresh.setVisibility(View.GONE);
    	}
    	else {
    		pbWorking.setVisibility(View.GONE);
    		btnRefresh.setVisibility(View.VISIBLE);
    	}
    }

    private void WriteFeedbackItems() {
        if (feedback != null) {
        	// Sorts the shared list in place before each bind, so both fetch paths show newest
        	// first.
        	Collections.sort(feedback, comparator);
            ListView sv=(ListView)findViewById(R.id.listViewItems);
            sv.setClickable(false);
            // A new adapter is created on every call rather than notifying the old one, so this
            // also works right after a layout reload.
            sv.setAdapter(new MyFeedbackListAdapter(this, R.layout.feedback_answer_item, feedback));
        }
    }

    protected void initializeEvents() {
        LinearLayout LLMain = (LinearLayout)findViewById(R.id.LLMain);
        LLMain.setClickable(true);
        LLMain.setOnTouchListener(gestureListener);

        Button bOK = (Button)findViewById(R.id.ok_button);
        bOK.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	// ed is read at click time, so after a layout reload it points at the current text
            	// box.
            	String sFeedBack = ed.getText().toString();
            	if (gamer != null)
            		sFeedBack = gamer.getGamerTag() + " - " + sFeedBack;
            	// The prefix is added before this check, so with a loaded gamer the text is never
            	// empty here; without one, an empty box sends nothing.
            	if (sFeedBack != null && sFeedBack.length() > 0)
    		    	try {
    		    		new SendFeedback().execute(sFeedBack);
    		    	} catch (Exception ex) {		}
            }
        });

        ImageView btnRefresh = (ImageView)findViewById(R.id.btnRefresh);
        btnRefresh.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	try {
		    		new GetFeedback().execute(GamerTag);
		    	} catch (Exception ex) {		}
            }
        });

        // Must be assigned before any click can reach the OK handler above.
        ed = (EditText)findViewById(R.id.txtFeedback);
        ListView sv=(ListView)findViewById(R.id.listViewItems);
        sv.setOnTouchListener(gestureListener);
        ed.setOnTouchListener(gestureListener);

        if (gamer == null) {
            // Without a stored tag, none of the header setup below runs.
            if(GamerTag == null) return;
            gamer = Utilities.load(GamerTag +"_gamer.json");
        }

        if (gamer != null) {
    		RemoteImageView riv = (RemoteImageView) this.findViewById(R.id.imgSmallAvatar);
    		riv.loadImage(Parser.NoSpaces(gamer.getGamerPic()), R.drawable.head_2,
                    "avatar_" + Parser.NoSpaces(gamer.getGamerTag()) + ".png");
            TextView txt = (TextView)this.findViewById(R.id.txtGamerTag);
            txt.setText("" + gamer.getGamerTag());
            
            if (gamer.isGold())
            	LLMain.setBackgroundResource(R.drawable.background_gold);
            else
            	LLMain.setBackgroundResource(R.drawable.background);
        }
    }

    @Override
    protected void setAction(int action) {
    	LogInternal.log("Set Action: " + action);

    	// Action 2 closes the screen; other actions are only logged.
    	if (action == 2)
    		finish();
    }

	@Override
	protected void onFinishBackground(String action, Serializable data) {
		LogInternal.log("action:" + action);

		// The feedback result replaces the list object outright, so a new adapter has to be bound;
		// a null result keeps the current list.
		if ("xbox_get_feedback".equalsIgnoreCase(action)) {
			Working(false);
			if (data != null) {
				feedback = (ArrayList<FeedbackItem>)data;
		        WriteFeedbackItems();
			}
		}

		if ("xbox_send_feedback".equalsIgnoreCase(action)) {
			Working(false);
			// The toast appears only for a non-null result, and its message differs from the one
			// shown by SendFeedback's own UI step.
			if (data != null)
				Toast.makeText(FeedbackActivity.this, "Thanks!", Toast.LENGTH_LONG).show();
		}
	}

	class GetFeedback extends AsyncTask<String, Void, String> {
        /**
         * Written in doInBackground and read in onPostExecute; AsyncTask makes those writes
         * visible to the UI thread.
         */
        ArrayList<FeedbackItem> items;

        @Override
        protected void onProgressUpdate(Void... progress) {
        	// publishProgress in doInBackground routes here, so the busy indicator is changed on
        	// the UI thread.
        	Working(true);
        }

        @Override
        protected void onPostExecute(String JSON) {
            super.onPostExecute(JSON);
            Working(false);
            // The list the adapter is bound to is refilled here, on the UI thread. If the fetch
            // returned null, the list is left empty.
            feedback.clear();
    		if (items != null)
    			feedback.addAll(items);
            WriteFeedbackItems();
        }

        @Override
        protected String doInBackground(String... gamertag) {
        	publishProgress();
        	// The String result is always null and unused; the fetched items travel through this
        	// field instead.
        	items = DataManager.getFeedbackItems(gamertag[0]);
            return null;
        }

    }

    private class MyFeedbackListAdapter extends FastListAdapter {
        public MyFeedbackListAdapter(Context context, int viewid, List<FeedbackItem> objects) {
            super(context, viewid, objects);
        }

        @Override
        protected void bindHolder(ViewHolder h) {
        	// The item to show comes from the holder's data field.
        	MyFeedbackHolder mvh = (MyFeedbackHolder)h;
        	FeedbackItem mo = (FeedbackItem)mvh.data;
            mvh.Text.setText(mo.getText());
            mvh.DatePub.setText(mo.getDatePub().toLocaleString());
        	// Types 1 to 3 each pick an icon; any other value leaves the ImageView as it was.
        	switch(mo.getType()) {
        	case 1:
        		mvh.ImageType.setImageResource(R.drawable.info);
        		break;
        	case 2:
        		mvh.ImageType.setImageResource(R.drawable.exclamation);
        		break;
        	case 3:
        		mvh.ImageType.setImageResource(R.drawable.error);
        		break;
        	}
        }

        @Override
        protected ViewHolder createHolder(View v) {
	            // Runs once per row view and looks up the three child views, so bindHolder can
	            // skip findViewById.
	            TextView text = (TextView)v.findViewById(R.id.txtText);
	            TextView datePub = (TextView)v.findViewById(R.id.txtDatePub);
	             ImageView imgType = (ImageView)v.findViewById(R.id.imgType);
	            ViewHolder mvh = new MyFeedbackHolder(text, datePub, imgType);
	            return mvh;
        }
    }

    static class MyFeedbackHolder extends FastListAdapter.ViewHolder {
        TextView Text;
        TextView DatePub;
        ImageView ImageType;

        public MyFeedbackHolder(TextView _Text, TextView _DatePub, ImageView _ImageType) {
            this.Text = _Text;
            this.DatePub = _DatePub;
            this.ImageType = _ImageType;
        }
    }

    class SendFeedback extends AsyncTask<String, Void, String> {
        @Override
        protected void onProgressUpdate(Void... progress) {
        	Working(true);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            Working(false);
            // The box is cleared and the sent message is shown whatever sendFeedBack did, since
            // its outcome is not checked.
            ed.setText("");
            Toast.makeText(FeedbackActivity.this, getString(R.string.res_feedbackSent), Toast.LENGTH_SHORT).show();
        }

        @Override
        protected String doInBackground(String... feedback) {
        	// Flags the busy state through onProgressUpdate before the network call.
        	publishProgress();
        	DataManager.sendFeedBack(feedback[0]);
			return null;
        }
    }
}
