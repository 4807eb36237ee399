/*
 * Lets the stored gamer write a message to friends. onCreate reads the gamer tag, calls
 * DataManager.getTokenMessages and runs initializeEvents. On its first run with a gamer,
 * initializeEvents builds the sorted friend tag list and preselects the recipient passed in the
 * Intent; later runs reprint the current selection. Tapping the recipients field opens a
 * multi-choice dialog over entries and entriesSelected, and its OK writes the chosen tags back
 * joined by "; ". OK adds the free-typed other user, starts SendMessage and closes the screen, and
 * the task reports the result in a toast.
 */
package ar.com.lorvabex.xbox.pro.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import ar.com.lorvabex.imageLoader.RemoteImageView;
import ar.com.lorvabex.xbox.pro.R;
import ar.com.lorvabex.xbox.pro.TopActivity;
import ar.com.lorvabex.xbox.pro.errors.ErrorList;
import ar.com.lorvabex.xbox.pro.logic.DataManager;
import ar.com.lorvabex.xbox.pro.logic.Parser;
import ar.com.lorvabex.xbox.pro.model.Gamer;
import ar.com.lorvabex.xbox.pro.model.ListFriends;
import ar.com.lorvabex.xbox.pro.model.Message;
import ar.com.lorvabex.xbox.pro.util.LogInternal;
import ar.com.lorvabex.xbox.pro.util.Utilities;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class MessageSendActivity extends TopActivity {
	
	/**
	 * entries and entriesSelected are parallel arrays of the same length. The dialog toggles
	 * entriesSelected in place, and printSelectedGamerTag reads it.
	 */
	String[] entries;
	boolean[] entriesSelected;
	String sGamerTag = null;
	Gamer gamer;
	/**
	 * Replaced by the Intent extra on the first setup and may then be null.
	 */
	String sGamerTagsTo = "";
	
	EditText edGT;
	EditText ed;
	TextView txtCharactersLeft;
	Message message;
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		LogInternal.log("SAVE");
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle outState) {
		LogInternal.log("RESTORE");
		super.onRestoreInstanceState(outState);
	}
	
	@Override
	public  void onPause() {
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
	
	@Override
	public void onStart() {
		LogInternal.log("START");
		super.onStart();
	}
	
	/**
	 * Cleared on the first initializeEvents that finds a gamer, so a configuration change does not
	 * rebuild the friend list or reset the selection.
	 */
	private boolean init = true;
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	LogInternal.log("CREATE");
        Up=false;
        Down=false;
        Right=false;
        super.onCreate(savedInstanceState);
        
        // Set the view to the layout resource message_send.xml
        setContentView(R.layout.message_send);
        
        sGamerTag = Utilities.getPreferenceString("GamerTag", null);
        
        DataManager.getTokenMessages();
        
        // Handle events
        initializeEvents();
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        LogInternal.log("CONFIGCHANGED dialog");
        super.onConfigurationChanged(newConfig);
        
        // The old views are read before setContentView replaces them. Reading them afterwards
        // would return the new, empty views.
        TextView other = (TextView)findViewById(R.id.txtOtherUser); 
        TextView msg = (TextView)findViewById(R.id.txtMessage); 
        TextView left = (TextView)findViewById(R.id.txtCharactersLeft); 
        TextView to = (TextView)findViewById(R.id.txtFriends); 
        
        // Texts are copied before setContentView replaces the views, then written back after
        // initializeEvents; this keeps typed input, and the recipients shown, across rotation.
        String sOther = "" + other.getText();
    	String sMessage = "" + msg.getText();
    	String sLeft = "" + left.getText();
    	String sTo = "" + to.getText();
        
        // Set the view to the layout resource message_send.xml
        setContentView(R.layout.message_send);
        
        // With init already false, this rewrites txtFriends from the selection, and the saved text
        // set below then overwrites it.
        initializeEvents();
        
        other = (TextView)findViewById(R.id.txtOtherUser); 
        msg = (TextView)findViewById(R.id.txtMessage); 
        left = (TextView)findViewById(R.id.txtCharactersLeft); 
        to = (TextView)findViewById(R.id.txtFriends); 
        
       other.setText(sOther);
        msg.setText(sMessage);
        left.setText(sLeft);
        to.setText(sTo);

		LogInternal.log(sMessage);
    }
    
    /**
     * Passed to showDialog. The platform creates a managed dialog once per activity and reuses it,
     * so entries are captured when it is first shown.
     */
    static final int DIALOG_SELECT_GAMERTAG = 0;
    
    @Override
	protected Dialog onCreateDialog(int id) {
		// The id is ignored and the one recipient dialog is built. Its checkboxes start from
		// entriesSelected, and each toggle is written back into that array.
		return new AlertDialog.Builder(this)
				.setTitle(getString(R.string.res_chooseFriends))
				.setMultiChoiceItems(entries, entriesSelected, new DialogSelectionClickHandler())
				.setPositiveButton(getString(R.string.res_OK), new DialogButtonClickHandler())
				.create();
	}
    
    public class DialogSelectionClickHandler implements DialogInterface.OnMultiChoiceClickListener {
		@Override
		public void onClick(DialogInterface dialog, int clicked, boolean selected) {
			//Abstraer a otra clase que se pueda chequear/Deschequear
			Log.i("ME", entries[clicked] + " selected: " + selected);
		}
	}
    
    /**
     * Joins the checked tags with "; " and drops the leading separator. For entries {"A","B","C"}
     * with {true,false,true}, "; A; C" becomes "A; C". With nothing checked, the field is cleared.
     */
    protected void printSelectedGamerTag() {
    	LogInternal.log("Tengo que volcar los usuarios: " + entries.length);
    	String sSelected = "";
    	for(int i = 0; i < entries.length; i++) {
    		if (entriesSelected[i]) {
    			LogInternal.log("Mensaje para " + entries[i]);
    			sSelected += "; " + entries[i];
    		}
    	}
    	if (sSelected.length() > 0) {
    		sSelected = sSelected.substring(2);
    	}
    	TextView txt = (TextView)findViewById(R.id.txtFriends);
		txt.setText(sSelected);
    }
    
    public class DialogButtonClickHandler implements DialogInterface.OnClickListener
	{
		public void onClick(DialogInterface dialog, int clicked)
		{
			// Only the positive button updates the field, because the checkbox state is already
			// stored in entriesSelected.
			switch (clicked)
			{
				case DialogInterface.BUTTON_POSITIVE:
					printSelectedGamerTag();
					break;
			}
		}
	}
    
    
    // Comparator de los Gamers
	public Comparator<Gamer> comparator = new Comparator<Gamer>(){
  		@Override
  		public int compare(Gamer obj1, Gamer  obj2) 
  	    {
  	        String objNameGameName1 = obj1.getGamerTag();
  	        String objNameGameName2 = obj2.getGamerTag();
  	        // Sorts by tag ignoring case, so "alpha" comes before "Bravo".
  	        return objNameGameName1.compareToIgnoreCase(objNameGameName2);
  	    }
  	};
    
    /**
	 * Con esta función vamos a setear los eventos y el contenido de todos los controles.
	 */
	@Override
	protected void initializeEvents() {
      	
     	LinearLayout LLMain = (LinearLayout)findViewById(R.id.LLMain);
        LLMain.setSoundEffectsEnabled(false);
        LLMain.setOnTouchListener(gestureListener);
        
        // The cached gamer is loaded only while none is held.
        if (gamer == null) {
			if (sGamerTag != null)
				gamer = Utilities.load(sGamerTag + "_gamer.json");
		}
		if (gamer != null) {
			RemoteImageView riv = (RemoteImageView)findViewById(R.id.imgMyGamerPic);
            riv.loadImage(Parser.NoSpaces(gamer.getGamerPic()), R.drawable.head_2, "avatar_" + Parser.NoSpaces(gamer.getGamerTag()) + ".png");
            
	        if (gamer.isGold()) {
	            LLMain.setBackgroundResource(R.drawable.background_gold);
			}
			else {
	            LLMain.setBackgroundResource(R.drawable.background);
			}
			
			// Inicialización
			if (init) {
				init = false;
				
				// Friends are cached under "<tag>_friends.json", and Collections.sort reorders
				// that loaded list in place.
				ListFriends friendsList = Utilities.load(sGamerTag + "_friends.json");
		  		if (friendsList != null) {
		  			// Ordenar por gamertag
		  			ArrayList<Gamer> friends = friendsList.getFriends();
		  			Collections.sort(friends, comparator);
		  			
			  		entries = new String[friends.size()];
			  		for(int i = 0; i < friends.size(); i++) {
			  			entries[i] = friends.get(i).getGamerTag();
			  		}
		  		}
		  		else {
		  			// Without a friends file, the single placeholder "No Friends" is offered in
		  			// the dialog like a tag.
		  			entries = new String[1];
		  			entries[0] = "No Friends";
		  		}
		  		
		  		// A new array starts all false, so nothing is checked except the Intent recipient
		  		// below.
		  		entriesSelected = new boolean[entries.length];
			  		
		  		// GamerTag pasado por el Intent
				TextView txt = (TextView)findViewById(R.id.txtFriends);
				
				// The match ignores case and checks only the first equal entry. The extra's own
				// text goes into the field even when no entry matches.
				sGamerTagsTo = this.getIntent().getStringExtra("ar.com.lorvabex.xbox.MessageTo");
				LogInternal.log("Mensaje para :" + sGamerTagsTo);
		  		if (sGamerTagsTo != null) {
		  			// Busco los que hay que checkear
		  			for(int i = 0; i < entries.length; i++) {
		  				if (entries[i].equalsIgnoreCase(sGamerTagsTo)) {
		  					entriesSelected[i] = true;
		  					break;
		  				}
		  			}
		  			txt.setText(sGamerTagsTo);
		  		}
			} 
			else {
				// On later runs, the field is rebuilt from the checkbox state kept in
				// entriesSelected.
				printSelectedGamerTag();
			}
		}
		else {
			// No gamer tag or no cached gamer means the screen closes; the placeholder keeps entries
			// non-null for later code.
			entries = new String[1];
  			entries[0] = "No Friends";
			finish();
		}
		
		
		Button bCANCEL = (Button)findViewById(R.id.cancel_button);
		// Linkear con el boton de CANCEL!
        bCANCEL.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
        });
			
        Button bOK = (Button)findViewById(R.id.ok_button);
		txtCharactersLeft = (TextView)findViewById(R.id.txtCharactersLeft);
		ed = (EditText)findViewById(R.id.txtMessage);
		// The counter is refreshed on each key event. Returning false lets the EditText still
		// handle the key, and the 250 is only shown here, not enforced.
		ed.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (ed.getText() != null) {
					// With 12 characters typed, this shows "12/250".
					txtCharactersLeft.setText(ed.getText().length() + "/250");
				}
				else {
					txtCharactersLeft.setText("0/250");
				}
				return false;
			}
		});
        edGT = (EditText)findViewById(R.id.txtFriends);
        
        // Enable or disable messages
		if (gamer != null) {
			// Sending is enabled only for gold gamers; the click listener is still attached either
			// way.
			bOK.setEnabled(gamer.isGold());
			
			// Linkear con el boton de OK!
	        bOK.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String sMessage = ed.getText().toString();
					String sGamerTagTo = edGT.getText().toString();
					
					TextView txtOther = (TextView)findViewById(R.id.txtOtherUser);
					String sOthers = txtOther.getText().toString();
					
					LogInternal.log("--->" + sGamerTagTo + "<---");
					
					// The free-typed other user is appended to the recipients. For field "A; C"
					// and other "D" this gives "A; C; D"; with an empty field it gives just "D".
					if ((sOthers != null) && !("".equalsIgnoreCase(sOthers))) {
						if ((sGamerTagTo != null) && (!"".equalsIgnoreCase(sGamerTagTo))) {
							sGamerTagTo += "; " + txtOther.getText();
						}
						else {
							sGamerTagTo = "" + txtOther.getText();
						}
					}
					
					// Nothing happens and the screen stays open unless both the message and the
					// recipients are non-empty.
					if ((sMessage != null) && (sMessage.length() > 0) && (sGamerTagTo != null) && (sGamerTagTo.length() > 0)) {
						Message m = new Message();
						m.setMessage(sMessage);
						m.setGamerTagTo(sGamerTagTo);
						try {
					    	new SendMessage().execute(m);
					    }
					    catch(Exception e) {}
						// The screen closes right after the task starts. The task keeps running
						// and still shows its toast using this activity as the context.
						finish();
					}
				}
			});
	        
	        // Opens the recipient dialog, which shares entries and entriesSelected with
	        // printSelectedGamerTag.
	        edGT.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showDialog(DIALOG_SELECT_GAMERTAG);
				}
			});
		}
		else {
			// Without a gamer, OK stays disabled and the recipients field gets no dialog listener.
			bOK.setEnabled(false);
		}
	}
    
    @Override
	protected void setAction(int action) {
		// Si la accion es igual a 2, finalizo
		if (action == 2) {
			finish();
		}
	}
    
    class SendMessage extends AsyncTask<Message, Integer, Boolean> {
	    @Override
	    protected void onProgressUpdate(Integer... progress) {
	    }

	    @Override
	    protected void onPostExecute(Boolean result) {
	    	super.onPostExecute(result);
	    	// result is the value returned by DataManager.sendMessage in doInBackground.
	    	if (result) {
		    	String sMessage = getString(R.string.res_MessageSent);
		    	Toast.makeText(MessageSendActivity.this, sMessage, Toast.LENGTH_SHORT).show();
	    		// After a successful send, the message, recipients and other user fields are
	    		// cleared.
	    		ed.setText("");
	    		edGT.setText("");
	    		
	    		TextView txtOther = (TextView)findViewById(R.id.txtOtherUser);
	    		txtOther.setText("");
	    	}
	    	else {
		    	String sMessage = getString(R.string.res_MessageNotSent);
		    	// With MANUAL_ERROR, Utilities.Error replaces the generic failure text.
		    	if (Utilities.iError == ErrorList.MANUAL_ERROR) {
		    		sMessage = "" + Utilities.Error;
		    	}
		    	Toast.makeText(MessageSendActivity.this, sMessage, Toast.LENGTH_SHORT).show();
	    	}
	    }

	    @Override
	    protected Boolean doInBackground(Message... params) {
	    	// onProgressUpdate is empty, so this shows no progress.
	    	publishProgress(0);
	    	// Only the first Message passed to execute is sent.
	    	return DataManager.sendMessage(params[0], true);
	    }
	 }

	@Override
	protected void onFinishBackground(String action, Serializable data) {
	}
}
