/*
 * Shows a title-less dialog for one home-screen widget, which is identified by the widget id in
 * the launching intent's extras. Its three buttons do different things: one opens the settings
 * activity for that id, one asks both widget classes to update and then closes, and one opens
 * either the user's own profile or a friend screen. All three buttons are disabled when
 * NetworkUtilities reports no connection. Meanwhile a worker thread downloads a help text into the
 * shared HelpString field and signals the handler, which shows it on the UI thread.
 */
package ar.com.lorvabex.xbox.pro.widgets;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import ar.com.lorvabex.xbox.pro.MainActivity;
import ar.com.lorvabex.xbox.pro.R;
import ar.com.lorvabex.xbox.pro.network.HTTPGet;
import ar.com.lorvabex.xbox.pro.network.NetworkUtilities;
import ar.com.lorvabex.xbox.pro.ui.FriendActivity;
import ar.com.lorvabex.xbox.pro.util.Utilities;

public class MainDialog extends Activity{
	Context ct;    
	private int mAppWidgetId;    
	
	String HelpString = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ct= this;
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog);
		Intent launchIntent = getIntent();
	    // If the extras carry no widget id, INVALID_APPWIDGET_ID is used, and every per-widget
	    // preference key below is built with that value instead.
	    mAppWidgetId = launchIntent.getExtras().getInt(
	    		AppWidgetManager.EXTRA_APPWIDGET_ID,
	    		AppWidgetManager.INVALID_APPWIDGET_ID);		
		
		// The key is per widget, so id 7 reads "GamerTag_7"; a widget with no stored tag falls
		// back to the built-in default name, so GamerTag is never null.
		final String GamerTag = Utilities.getPreferenceString("GamerTag_" + mAppWidgetId, "Major Nelson");
		// This is the user's own tag, stored under a key without the id suffix, and it is null
		// when it was never saved.
		String myGamerTag = Utilities.getPreferenceString("GamerTag", null);
		
		Button btn = (Button)findViewById(R.id.settings_button);
		Button btnR = (Button)findViewById(R.id.refresh_button);
		Button btnP = (Button)findViewById(R.id.profile_button);
		boolean bTodoOK = NetworkUtilities.isOnline();
		
		// When offline, the settings button's label is reused to show the network error, and all
		// three buttons are disabled so none of them can start network-dependent screens.
		if(!bTodoOK){
			btn.setText(R.string.res_NoNetworkError);
			btn.setEnabled(false);
			btnP.setEnabled(false);
			btnR.setEnabled(false);
		}else{
			btn.setText(R.string.res_Settings);
			btn.setEnabled(true);
			btnP.setEnabled(true);
			btnR.setEnabled(true);
		}
		
		btn.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View arg0) {
				Intent settings = new Intent(ct,Preferences.class);
				settings.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);				
				ct.startActivity(settings);   
			}});
		
		btnR.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View arg0) {
				// Clears this widget's runningCard flag before calling UpdateWidget on both card
				// and card4x4 for the same id, then closes the dialog.
				Utilities.setPreferenceBoolean("runningCard" + mAppWidgetId, false, false);
				card.UpdateWidget(mAppWidgetId);
				card4x4.UpdateWidget(mAppWidgetId);
				SetFinish();
				
			}});
		
		btnP.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View arg0) {
				// Because GamerTag is never null, an unset myGamerTag simply compares unequal, and
				// the friend screen opens for the widget's tag.
				if(GamerTag.equalsIgnoreCase(myGamerTag)){
					Intent myFriend = new Intent(MainDialog.this,MainActivity.class);
					myFriend.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
					MainDialog.this.startActivity(myFriend);
				}else{
					Intent myFriend = new Intent(MainDialog.this, FriendActivity.class);              
	            	myFriend.putExtra("ar.com.lorvabex.xbox.FriendGamerTag", GamerTag);
	            	myFriend.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
	            	MainDialog.this.startActivity(myFriend);
				}
				
			}});
		
		
		
		 final String urlhelp = ct.getString(R.string.http_url_help);
    	   // The HTTP fetch runs off the UI thread; the empty message hands control back to the
    	   // handler, which touches the views.
    	   new Thread(new Runnable(){
    		   public void run(){
    			   	HelpString=HTTPGet.getStringURL(urlhelp);
					 handler.sendEmptyMessage(0);
					 
		        }}).start();
		
		
		
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	private void SetFinish()
    {
   	 this.finish();    	
    }
	
	/**
	 * The handler is created with the activity instance on the main thread, so handleMessage runs
	 * where views may be changed.
	 */
	private Handler handler = new Handler(){
		public void handleMessage(Message msg){
			 
			 TextView text = (TextView) findViewById(R.id.text);
			 // HelpString stays null when the fetch returns null. Otherwise literal backslash-n
			 // pairs become real line breaks, so the text "a\nb" shows on two lines.
			 if(HelpString!=null){
				 HelpString=HelpString.replace("\\n","\n");
				 text.setText(HelpString);
			 }
			
		}
	 };
	
	

}
