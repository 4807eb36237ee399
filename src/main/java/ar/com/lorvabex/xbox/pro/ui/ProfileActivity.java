/*
 * Shows the cached profile for the stored gamertag in four tabs and lets the user edit and submit
 * it. onCreate builds the tabs, marks the result as cancelled, then Init fills the text views from
 * a Gamer loaded from a local JSON file named after the gamertag preference. The save button is
 * wired only when that Gamer loads. Saving copies the edited text into the shared gamer field,
 * passes it to ProfileService through an Intent, sets RESULT_OK and finishes.
 */
package ar.com.lorvabex.xbox.pro.ui;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import ar.com.lorvabex.imageLoader.RemoteImageView;
import ar.com.lorvabex.xbox.pro.R;
import ar.com.lorvabex.xbox.pro.errors.ExceptionHandler;
import ar.com.lorvabex.xbox.pro.logic.DataManager;
import ar.com.lorvabex.xbox.pro.logic.Parser;
import ar.com.lorvabex.xbox.pro.logic.services.ProfileService;
import ar.com.lorvabex.xbox.pro.model.Gamer;
import ar.com.lorvabex.xbox.pro.util.LogInternal;
import ar.com.lorvabex.xbox.pro.util.Utilities;

public class ProfileActivity extends TabActivity {
	
	TabHost mTabHost;
	TextView txtMotto;
	TextView txtName;
	TextView txtLocation;
	TextView txtBio;
	Gamer gamer;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		LogInternal.log("CREATE");
		super.onCreate(savedInstanceState);
		
		// The result starts as cancelled, so leaving by back or cancel reports RESULT_CANCELED;
		// only updateProfile switches it to RESULT_OK.
		setResult(RESULT_CANCELED);
		ExceptionHandler.register(this);
		setContentView(R.layout.profile);
		
		mTabHost = getTabHost();
		
		// Each tab's content is one of the four text views, looked up by the same ids that Init
		// later fills.
		mTabHost.addTab(mTabHost.newTabSpec("tab_test1").setIndicator(getString(R.string.res_motto),getResources().getDrawable(R.drawable.notificaciones)).setContent(R.id.txtMotto));
		mTabHost.addTab(mTabHost.newTabSpec("tab_test2").setIndicator(getString(R.string.res_name),getResources().getDrawable(R.drawable.notificaciones)).setContent(R.id.txtName));
		mTabHost.addTab(mTabHost.newTabSpec("tab_test3").setIndicator(getString(R.string.res_location),getResources().getDrawable(R.drawable.notificaciones)).setContent(R.id.txtLocation));
		mTabHost.addTab(mTabHost.newTabSpec("tab_test3").setIndicator(getString(R.string.res_bio),getResources().getDrawable(R.drawable.notificaciones)).setContent(R.id.txtBio));
		
		mTabHost.setCurrentTab(0);
		
		DataManager.getTokenProfile();
		Init();
		
	}

	private void InitializeEvents() {
		
		Button save_button	=(Button)this.findViewById(R.id.save_button);
		save_button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String motto = "." + txtMotto.getText();
                String name = "." + txtName.getText();
                String location = "." + txtLocation.getText();
                String bio = "." + txtBio.getText();
                
                // A failure while starting the update is only printed, and the activity stays open
                // with the user's edits.
                try {
					updateProfile(motto, name, location, bio);
				} catch (Exception e) {
					e.printStackTrace();
				}
            }
        });
		
		Button cancel_button=(Button)this.findViewById(R.id.cancel_button);
		cancel_button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

	
	private void Init() {
		
		txtMotto	= (TextView)findViewById(R.id.txtMotto);
		txtName		= (TextView)findViewById(R.id.txtName);
		txtLocation	= (TextView)findViewById(R.id.txtLocation);
		txtBio		= (TextView)findViewById(R.id.txtBio);
		
		String sGamerTag = Utilities.getPreferenceString("GamerTag", null);
		// Without a stored gamertag, no fields are filled and neither button gets a click
		// listener.
		if (sGamerTag != null) {
			// Profile data cached locally for the stored gamertag
			gamer = Utilities.load(sGamerTag + "_gamer.json");
			// The save handler is attached only inside this branch, so gamer is non-null whenever
			// updateProfile runs; otherwise save is disabled.
			if (gamer != null) {
				LinearLayout layout = (LinearLayout) findViewById(R.id.LLMain);
				
				txtMotto.setText(gamer.getMotto());
				txtName.setText(gamer.getName());
				txtLocation.setText(gamer.getLocation());
				txtBio.setText(gamer.getBio());

				RemoteImageView riv;
				riv = (RemoteImageView) findViewById(R.id.imgSmallAvatar);

				// head_2 is passed alongside the picture URL, and the cache file name is built
				// from "avatar_", the gamertag passed through Parser.NoSpaces, and ".png".
				riv.loadImage(Parser.NoSpaces(gamer.getGamerPic()), R.drawable.head_2, "avatar_" + Parser.NoSpaces(gamer.getGamerTag()) + ".png");
				
				TextView txt = (TextView)findViewById(R.id.txtGamerTag);
		        txt.setText(""+gamer.getGamerTag());
		        
		        LinearLayout LLMain	= (LinearLayout)findViewById(R.id.LLMain);
		        // Gold accounts get the gold background; all others get the plain one.
		        if (gamer.isGold() ){
		        	LLMain.setBackgroundResource(R.drawable.background_gold);
		        }
		        else{
		        	LLMain.setBackgroundResource(R.drawable.background);
		        }
		        
				InitializeEvents();
			} else {
				((Button) findViewById(R.id.save_button)).setEnabled(false);
			}
			
			// Cancel is wired here as well, so it closes the screen even when the cached gamer
			// failed to load; when it did load, this replaces the identical listener set in
			// InitializeEvents.
			Button bCANCEL = (Button) findViewById(R.id.cancel_button);
			bCANCEL.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {

					finish();
				}
			});
		
		}
    }

	/**
	 * Fills gamer from the current text view contents, changing the loaded object itself, and
	 * sends it under the "xbox_data" extra. It then marks success and closes, so the caller sees
	 * RESULT_OK as soon as the service has been started.
	 */
	private void updateProfile(String motto, String name, String location, String bio) {
		
		Intent updateService = new Intent(this, ProfileService.class);
		
		gamer.setMotto(""+txtMotto.getText());
		gamer.setName(""+txtName.getText());
		gamer.setLocation(""+txtLocation.getText());
		gamer.setBio(""+txtBio.getText());
		
		updateService.putExtra("xbox_data", gamer);
		startService(updateService);
		
		setResult(RESULT_OK);
		finish();
	}
}
