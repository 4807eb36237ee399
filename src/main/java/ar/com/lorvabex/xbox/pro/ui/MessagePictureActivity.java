/*
 * Shows one picture message. onCreate takes the message JSON text and the selected Message from
 * the Intent extras, then initializeEvents fills the text, the sender's avatar and the message
 * image fetched from the server. A configuration change replaces the layout and runs the same
 * setup again. Most other lifecycle overrides only log and call super. The OK button or action 2
 * closes the screen.
 */
package ar.com.lorvabex.xbox.pro.ui;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import ar.com.lorvabex.imageLoader.RemoteImageView;
import ar.com.lorvabex.xbox.pro.R;
import ar.com.lorvabex.xbox.pro.TopActivity;
import ar.com.lorvabex.xbox.pro.logic.Parser;
import ar.com.lorvabex.xbox.pro.model.Message;
import ar.com.lorvabex.xbox.pro.util.LogInternal;
import ar.com.lorvabex.xbox.pro.util.Utilities;

import java.io.Serializable;

import org.json.JSONObject;

public class MessagePictureActivity extends TopActivity {
	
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
	
    String message;
    Message selectedMessage;
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	LogInternal.log("CREATE");
        Up=false;
        Down=false;
        Right=false;
        super.onCreate(savedInstanceState);
        
        // Set the view to the layout resource message_picture.xml
        setContentView(R.layout.message_picture);
        
        // Get the Intent that started this activity and extract the String
     	message = getIntent().getStringExtra("ar.com.lorvabex.xbox.pro.message");
     	// If this extra is missing, the getId call inside initializeEvents throws in its try
     	// block, and the error text is shown in place of the message.
     	selectedMessage = (Message)getIntent().getSerializableExtra("ar.com.lorvabex.xbox.pro.selectedMessage");
        
		// Handle events
		initializeEvents();
    }
    
	@Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        LogInternal.log("CONFIGCHANGED dialog");
        super.onConfigurationChanged(newConfig);
        // Because the layout is replaced, initializeEvents must run again to refill the new views
        // and rebind the OK button.
        setContentView(R.layout.message_picture);
        initializeEvents();
    }
    
    /**
	 * Con esta función vamos a setear los eventos y el contenido de todos los controles.
	 */
    @Override
    protected void initializeEvents() {
     	try {
     		JSONObject newMsg = new JSONObject(message);
     		// A missing "Text" key gives null, which becomes res_noText. A missing "Data" object
     		// throws a JSONException and reaches the catch.
     		String text = newMsg.getJSONObject("Data").optString("Text", null);
        	
            if (text == null || text.length() == 0) {
            	text = getString(R.string.res_noText);
            }
	        
	        // For a message id of 42 this gives the server URL followed by
	        // "/Messages/Image?msgId=42".
	        String imgUrl = Utilities.getServerURL() + "/Messages/Image?msgId=" + selectedMessage.getId();
	        
	        TextView txt = (TextView)findViewById(R.id.txtMessage);    
	        txt.setText(text);
	        
	        RemoteImageView riv = (RemoteImageView)findViewById(R.id.imgMyGamerPic);
            riv.loadImage(selectedMessage.getImage(), R.drawable.head_2, "avatar" + Parser.NoSpaces(selectedMessage.getGamerTag()) + ".png");
            
	        riv = (RemoteImageView)findViewById(R.id.imgMessage);
            // The image is cached under a per-message name such as "message_42.jpg".
            riv.loadImage(imgUrl, R.drawable.xboxcom, "message_" + selectedMessage.getId() + ".jpg");
		}
     	catch(Exception e) {
     		// Any failure in the steps above puts the exception's text in the message view, and
     		// later image loads in the try are skipped.
     		TextView txt = (TextView)findViewById(R.id.txtMessage);    
	        txt.setText(e.getLocalizedMessage());
     	}
     	
		// The OK button is bound outside the try, so the screen can still be closed after a
		// failure.
		Button bOK = (Button)findViewById(R.id.ok_button);
		// Linkear con el boton de OK!
        bOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
    
    /**
     * Only action 2 closes the screen.
     */
    @Override
	protected void setAction(int action) {
		// Si la accion es igual a 2, finalizo
		if (action == 2) {
			finish();
		}
	}

	@Override
	protected void onFinishBackground(String action, Serializable data) {
	}
}
