/*
 * Shows the give-away items for the gamer tag stored in preferences. onCreate reads the tag, and
 * initializeEvents binds a list adapter to the shared items list and loads the cached gamer from
 * "<tag>_gamer.json". Each onStart starts a GetGiveAway task unless bWorking is set. The task
 * fetches items through DataManager in the background, then onPostExecute refills items on the UI
 * thread and notifies the adapter. The holder and adapter classes map each item to a row's code,
 * description, date and image.
 */
package ar.com.lorvabex.xbox.pro.ui;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import ar.com.lorvabex.imageLoader.RemoteImageView;
import ar.com.lorvabex.xbox.pro.R;
import ar.com.lorvabex.xbox.pro.TopActivity;
import ar.com.lorvabex.xbox.pro.logic.DataManager;
import ar.com.lorvabex.xbox.pro.logic.FastListAdapter;
import ar.com.lorvabex.xbox.pro.logic.Parser;
import ar.com.lorvabex.xbox.pro.model.Gamer;
import ar.com.lorvabex.xbox.pro.model.GiveAwayItem;
import ar.com.lorvabex.xbox.pro.util.LogInternal;
import ar.com.lorvabex.xbox.pro.util.Utilities;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class GiveAwayActivity extends TopActivity {
	
	/**
	 * Set by Working from the task's progress update until onPostExecute; while it is true,
	 * onStart does not start another fetch.
	 */
	private boolean bWorking = false;
	
	// Gamer
	Gamer gamer;
	/**
	 * Stays null when no tag is stored; gamer then stays null too, and the task returns null.
	 */
	String GamerTag = null;
	
	boolean FirstTime = true;
	
	/**
	 * The adapter keeps this same instance, so it is cleared and refilled in place rather than
	 * replaced, and the adapter sees the new rows.
	 */
	ArrayList<GiveAwayItem> items = new ArrayList<GiveAwayItem>();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Left = true;
		Up = false;
		Down = false;
		Right = false;
		LogInternal.log("CREATE");
		super.onCreate(savedInstanceState);
		
		// Seteo el layout
		setContentView(R.layout.giveaway);
		
		GamerTag = Utilities.getPreferenceString("GamerTag", null);
		
		// Inicializo los eventos
		initializeEvents();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Runs on every onStart, so returning to the screen refetches the list unless a fetch is
		// still marked as working.
		if (!bWorking) {
	    	try {
	    		new GetGiveAway().execute();
	    	}
	    	catch(Exception e) {}
		}
	}
	
	@Override
	public  void onPause() {
		LogInternal.log("PAUSE");
		super.onPause();
	}
	
	private void ShowInfo() {
		Utilities.showDialog(this, getString(R.string.res_giveAwayTitle), getString(R.string.res_giveAway));
	}
	
	/**
	 * Switches between a busy state, where the progress bar shows and the info button is hidden,
	 * and an idle state, where the reverse holds.
	 */
	private void Working(boolean bWork) {
		bWorking = bWork;
		ProgressBar pbWorking = (ProgressBar)findViewById(R.id.pbWorking);
		LinearLayout btnInfo = (LinearLayout)findViewById(R.id.btnInfo);
		if (bWork) {
			pbWorking.setVisibility(View.VISIBLE);
			btnInfo.setVisibility(View.GONE);
		} else {
			pbWorking.setVisibility(View.GONE);
			btnInfo.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	protected void initializeEvents() {
		LinearLayout LLMain = (LinearLayout)findViewById(R.id.LLMain);
        LLMain.setClickable(true);
        LLMain.setOnTouchListener(gestureListener);
        
        ListView sv = (ListView)findViewById(R.id.listViewItems);
		sv.setClickable(false);
		// The adapter is attached before the gamer checks, so the list works even when the method
		// returns early below.
		sv.setAdapter(new MyGiveAwayListAdapter(this, R.layout.giveaway_item, items));
		
		// Aca seteo los valores que necesito
		FirstTime = false;
		
		if (gamer == null) {
			// With no stored tag the method ends here, so the avatar, tag text, background and
			// info button listener stay as the layout defines them.
			if (GamerTag == null) return;
			
            // Loaded only once; later calls reuse the gamer already held. It may still be null if
            // nothing is cached under that name.
            gamer = Utilities.load(GamerTag + "_gamer.json");
        }
        
        if (gamer != null) {
            RemoteImageView riv = (RemoteImageView)findViewById(R.id.imgSmallAvatar);
            riv.loadImage(Parser.NoSpaces(gamer.getGamerPic()), R.drawable.head_2, "avatar_" + Parser.NoSpaces(gamer.getGamerTag()) + ".png");
            
            TextView txt = (TextView)findViewById(R.id.txtGamerTag);
            // Concatenating with "" turns a null tag into the text "null" rather than passing null
            // to setText.
            txt.setText("" + gamer.getGamerTag());
            
            // Gold membership picks the background, background_gold for gold and background
            // otherwise.
            if (gamer.isGold()) {
                LLMain.setBackgroundResource(R.drawable.background_gold);
            }
            else {
                LLMain.setBackgroundResource(R.drawable.background);
            }
		}
        
        LinearLayout btnInfo = (LinearLayout)findViewById(R.id.btnInfo);
        btnInfo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ShowInfo();
			}
        });
	}

	@Override
	protected void onFinishBackground(String action, Serializable data) {
	}
	
	/**
	 * Only action 2 closes the screen; every other value is ignored.
	 */
	@Override
	protected void setAction(int action) {
		// Si la accion es igual a 2, finalizo
		if (action == 2) {
			finish();
		}
	}
	
	class GetGiveAway extends AsyncTask<Void, Void, ArrayList<GiveAwayItem>> {
	    @Override
	    protected void onProgressUpdate(Void... progress) {
	    	// Runs on the UI thread because doInBackground calls publishProgress before the
	    	// network call.
	    	Working(true);
	    }

	    @Override
	    protected void onPostExecute(ArrayList<GiveAwayItem> result) {
	    	super.onPostExecute(result);
	    	Working(false);
	    	// items, which the adapter shows, changes here on the UI thread only; without a gamer
	    	// result is null and the list keeps its previous contents.
	    	if (result != null) {
	    		items.clear();
	    		items.addAll(result);
	    	}
	    	
	    	try {
	    		// The adapter is fetched back from the ListView; any exception here is swallowed,
	    		// so the list is simply left as it was.
	    		ListView sv = (ListView)findViewById(R.id.listViewItems);
	    		((MyGiveAwayListAdapter)sv.getAdapter()).notifyDataSetChanged();
	    	}
	    	catch(Exception e) {}
	    }

	    @Override
	    protected ArrayList<GiveAwayItem> doInBackground(Void... params) {
	    	publishProgress();
	    	
	    	// Without a gamer, null is returned and the list keeps its previous contents.
	    	if (gamer != null) {
		    	ArrayList<GiveAwayItem> itemsGive = DataManager.getGiveAwayItems(GamerTag);
		    	// A null result leaves the list empty; onPostExecute puts the rows in items.
		    	return itemsGive != null ? itemsGive : new ArrayList<GiveAwayItem>();
	    	}
	    	
	        return null;
	    }
	}
	
	static class MyGiveAwayHolder extends FastListAdapter.ViewHolder
	{
		public MyGiveAwayHolder(TextView code, TextView text, TextView datePub, RemoteImageView img) {
			Code = code;
			Text = text;
			DatePub = datePub;
			Image = img;
		}
		
		TextView Code;
		TextView Text;
		TextView DatePub;
		RemoteImageView Image;
	}
	
	private class MyGiveAwayListAdapter extends FastListAdapter {

		public MyGiveAwayListAdapter(Context context, int viewid,
		        List<GiveAwayItem> objects) {
		    super(context, viewid, objects);
		}

		@Override
		protected void bindHolder(ViewHolder holder) {
			MyGiveAwayHolder mvh = (MyGiveAwayHolder)holder;
			// data holds the row's item; only GiveAwayItem objects are put in this adapter's list.
			GiveAwayItem mo = (GiveAwayItem)mvh.data;
			
			mvh.Code.setText(mo.getCode());
			mvh.Text.setText(mo.getDescription());
			mvh.DatePub.setText(mo.getDatePub().toLocaleString());
			// With an empty image string, no load is started and the row shows no image, as a new
			// row does, rather than the image of an earlier item.
			if (mo.getImagen().length() > 0) {
				mvh.Image.loadImage(mo.getImagen(), R.drawable.xbox);
			} else {
				mvh.Image.setImageDrawable(null);
			}
		}

		@Override
		protected ViewHolder createHolder(View v) {
			// Each row view's four child views are looked up once here and then reused through the
			// holder in bindHolder.
			TextView code = (TextView)v.findViewById(R.id.txtCode);
			TextView text = (TextView)v.findViewById(R.id.txtMessage);
			TextView datePub = (TextView)v.findViewById(R.id.txtDatePub);
			RemoteImageView imgType = (RemoteImageView)v.findViewById(R.id.imgGiveAway);
			
			ViewHolder mvh = new MyGiveAwayHolder(code, text, datePub, imgType);

			return mvh;
		}
	}
	
}
