/*
 * Edits one widget's settings: a gamer tag, a template and a refresh interval, each stored under a
 * preference key ending in the widget id. onCreate loads the stored tag and interval into the
 * views, then FillCombo downloads a comma-separated template list on a worker thread. The handler
 * then fills the template spinner on the UI thread, selects the stored template and attaches a
 * listener that previews each chosen template in a WebView. The save button writes the values
 * back, calls SetAlarm on card and card4x4 for the id, and closes the activity.
 */
package ar.com.lorvabex.xbox.pro.widgets;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import ar.com.lorvabex.xbox.pro.R;
import ar.com.lorvabex.xbox.pro.network.HTTPGet;
import ar.com.lorvabex.xbox.pro.util.LogInternal;
import ar.com.lorvabex.xbox.pro.util.Utilities;

public class Preferences extends Activity {
	String[] Templates ;
	String sURLCustom ="" ;
	EditText txtGamerTag;
	int IdTemplate = 1;
	int RefreshTime = 5;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent launchIntent = getIntent();
		mAppWidgetId = launchIntent.getExtras().getInt(
				AppWidgetManager.EXTRA_APPWIDGET_ID,
				AppWidgetManager.INVALID_APPWIDGET_ID);
		
		LogInternal.log("ID:"+ mAppWidgetId);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.preferences);
		
		 this.txtGamerTag= (EditText) findViewById(R.id.txtGamerTag);
		// This value is null when no tag was stored for this widget.
		final String GamerTag = Utilities.getPreferenceString("GamerTag_"+mAppWidgetId, null);
		IdTemplate=Utilities.getPreferenceInt("IdTemplate_"+mAppWidgetId, 1);
		// The stored interval is in seconds, and the default of 86400 is one day.
		RefreshTime=Utilities.getPreferenceInt("refreshTimeCard"+mAppWidgetId, 86400);
		
		// seconds to hours
		RefreshTime = RefreshTime / 3600;
		
		 Spinner refreshSpinner = (Spinner) findViewById(R.id.spinnerTime);
		
		 
		 
		 try{
			 this.txtGamerTag.setText(GamerTag);
		 }catch (Exception E){
			 
		 }
		 
		 try{
			 // The hour count is used directly as a spinner position, so the 86400 default becomes
			 // position 24; if that call throws, position 5 is selected instead.
			 refreshSpinner.setSelection(RefreshTime, true);
		 }catch (Exception E){
			 refreshSpinner.setSelection(5, true);
		 }
		 
		 
		 findViewById(R.id.save_button).setOnClickListener(
		            mOnClickListener);
		 FillCombo();
		 
	}
	private int mAppWidgetId ;
	
	OnItemSelectedListener mOnItemSelectedListener = new AdapterView.OnItemSelectedListener()
    {
        public void onItemSelected(AdapterView<?> parent, View v, int position, long id)
        {  
        	String sURL = Preferences.this.getString(R.string.http_templates_preview);
			 
			 WebView wv = (WebView) findViewById(R.id.webView);
			 // Each template's position is its id, so choosing item 2 loads the preview URL with
			 // "?idt=2" appended.
			 wv.loadUrl(sURL +"?idt=" + String.valueOf(position));
        }
        public void onNothingSelected(AdapterView<?> arg0)
        {
        }            
    };
	View.OnClickListener mOnClickListener = new View.OnClickListener()
    {
        public void onClick( View v )
        {   
            String sGamerTag = Preferences.this.txtGamerTag.getText().toString().trim();
            Spinner hubSpinner = (Spinner) findViewById(R.id.spinner);
            Spinner refreshSpinner = (Spinner) findViewById(R.id.spinnerTime);
            
            // Shadows the field. The spinner position itself is what gets saved as the template
            // id; before the templates have loaded nothing is selected and the stored id stays.
            int IdTemplate=hubSpinner.getSelectedItemPosition();
            
            Utilities.setPreferenceString("GamerTag_"+mAppWidgetId, sGamerTag, false);
            if (IdTemplate != AdapterView.INVALID_POSITION)
            	Utilities.setPreferenceInt("IdTemplate_"+mAppWidgetId, IdTemplate, false);
            
            int RefreshTimePos = refreshSpinner.getSelectedItemPosition();
            
            // The refresh spinner position indexes this resource array, so the array must list one
            // value per spinner item. The entry is stored as seconds, and onCreate later maps it
            // back to a position by dividing by 3600.
            int RefreshValues[] = getResources().getIntArray(R.array.refreshIntervalWidget_values);
            
            Utilities.setPreferenceInt(
            		"refreshTimeCard" + mAppWidgetId,
            		RefreshValues[RefreshTimePos], false);
            // Both alarms are set only after the new interval has been written under the same
            // per-widget key.
            card.SetAlarm(mAppWidgetId);
            card4x4.SetAlarm(mAppWidgetId);
            Preferences.this.finish();
           
        }
    };
    /**
     * Templates is assigned on the worker thread before the message is sent, so it is already set
     * when this runs on the UI thread.
     */
    private Handler handler = new Handler(){
		public void handleMessage(Message msg){
			  Spinner hubSpinner = (Spinner) findViewById(R.id.spinner);
			 
			 try{
				 // Any exception while building the adapter is swallowed, which leaves the spinner
				 // empty.
				 ArrayAdapter<String> adapter = new ArrayAdapter<String>(getApplicationContext(),android.R.layout.simple_spinner_item, Templates);
				 adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				    hubSpinner.setAdapter(adapter);
			         
		                hubSpinner.setOnItemSelectedListener(mOnItemSelectedListener);
			 }catch(Exception ex){
				 
			 }
			 
			 try{
				// Reselects the stored template id (default 1) as the spinner position, so ids and
				// list order must stay aligned.
				hubSpinner.setSelection(IdTemplate, true);
				 
			 }catch(Exception ex){
				 
			 }
			 
		 
		
	}
	};
	
    //Agredo el template al combo
    private void FillCombo(){
    	// Downloads the template list on a worker thread; the UI is only touched later through the
    	// handler message.
    	final String urlTemplate = this.getString(R.string.url_templates);
    	LogInternal.log(urlTemplate);
    	
    	 new Thread(new Runnable(){
    		   public void run(){
    			   	String TemplatesString=HTTPGet.getStringURL(urlTemplate);
					 LogInternal.log(TemplatesString);
					 // A null response means no message is sent and the spinner stays empty. A
					 // reply of "a,b,c" gives three templates with positions 0, 1 and 2, which are
					 // saved as ids.
					 if(TemplatesString!=null){
						 try{
							  Templates= TemplatesString.split(",");
								
								handler.sendEmptyMessage(0);
							 
						 }catch(Exception ex){
							 
						 }
					 }
					 
		        }}).start();
    }
}
