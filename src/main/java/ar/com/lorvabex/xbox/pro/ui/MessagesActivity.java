/*
 * Shows the Xbox Live messages and friend requests of the gamer whose tag is stored in
 * preferences, as a vertical list in portrait or a cover-flow gallery in landscape, and runs
 * actions on the chosen one. Data first comes from JSON files cached under that gamertag and is
 * refreshed by starting MessagesService, whose result arrives in onFinishBackground. From there it
 * is copied into the shared listMessages that backs whichever adapter is bound. Tapping an item
 * sets selectedMessage and opens a QuickAction menu. Its choices start other screens or run the
 * ActionUser, DeleteMessage or ReadMessage tasks, which post to the server with a verification
 * token and then re-sort, save and redraw.
 */
package ar.com.lorvabex.xbox.pro.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import ar.com.lorvabex.acionBar.ActionItem;
import ar.com.lorvabex.acionBar.QuickAction;
import ar.com.lorvabex.coverflow.CoverFlow;
import ar.com.lorvabex.imageLoader.RemoteImageView;
import ar.com.lorvabex.xbox.pro.R;
import ar.com.lorvabex.xbox.pro.TopActivity;
import ar.com.lorvabex.xbox.pro.logic.Comparators;
import ar.com.lorvabex.xbox.pro.logic.DataManager;
import ar.com.lorvabex.xbox.pro.logic.FastListAdapter;
import ar.com.lorvabex.xbox.pro.logic.Parser;
import ar.com.lorvabex.xbox.pro.logic.services.MessagesService;
import ar.com.lorvabex.xbox.pro.model.Gamer;
import ar.com.lorvabex.xbox.pro.model.ListFriends;
import ar.com.lorvabex.xbox.pro.model.ListMessages;
import ar.com.lorvabex.xbox.pro.model.Message;
import ar.com.lorvabex.xbox.pro.network.HTTPGet;
import ar.com.lorvabex.xbox.pro.util.LogInternal;
import ar.com.lorvabex.xbox.pro.util.Utilities;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * When a configuration change reaches onConfigurationChanged, the layout is inflated again but
 * fields such as gamer, messages, friends and selectedMessage are kept, so no file is reloaded for
 * the rebuilt views.
 */
public class MessagesActivity extends TopActivity {

    /**
     * True in landscape orientation. Every view lookup uses it to choose between the CoverFlow
     * gallery and the ListView, so it has to be recomputed after each setContentView.
     */
    private boolean Landscape;
    Gamer gamer;
    /**
     * Cached or freshly fetched message set. It is null until read from the gamertag's messages
     * file or delivered by the service.
     */
    ListMessages messages;
    /**
     * Target of every quick action and background task. It is set by an item click, an avatar
     * click in landscape, or the MessageId extra, and the tasks read it again from their worker
     * threads, so changing it while a task runs changes what that task acts on.
     */
    Message selectedMessage;
    String sGamerTag = null;
    boolean isFriend = false;
    /**
     * Limits the automatic fetch for an empty cache. At 1, showMessages raises it to 2 and starts
     * one fetch. It returns to 1 only when a non-empty but stale cache triggers a refresh.
     */
    int timesMessages = 1;
    /**
     * One list instance backs both adapters. Refills clear it and add into it rather than
     * replacing it, so notifyDataSetChanged on an existing adapter picks up the new content.
     */
    ArrayList<Message> listMessages = new ArrayList<Message>();
    boolean bYaCargado = false;
    /**
     * Shared by the list and the gallery. The position indexes listMessages directly, which lines
     * up because both adapters are built on that same list.
     */
    private AdapterView.OnItemClickListener mMessageClickedHandler = new AdapterView.OnItemClickListener() { 
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            if (listMessages != null) {
                selectedMessage = listMessages.get(position);
                if (selectedMessage != null) {
                    // In the gallery only the centered item reacts to clicks
                    if (parent.toString().indexOf("CoverFlow")!=-1) {
                        CoverFlow gallery = (CoverFlow) findViewById(R.id.gallery);
                        if (gallery.getSelectedItemPosition()!=position) {
                            return;
                        }
                    }
                    LogInternal.error("Mensaje elegido: " + selectedMessage.getId());
                    LogInternal.error("Mensaje elegido: " + selectedMessage.getGamerTag());
                    LogInternal.error("Mensaje elegido: " + selectedMessage.getMessage());
                    // The menu is anchored to the clicked item's view.
                    setQuickActions(v);
                }
            }
        }
    };
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	LogInternal.log("CREATE");
        Up = false;
        Down = false;
        Right = false;
        super.onCreate(savedInstanceState);
        Landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

		setContentView(R.layout.messages);
        sGamerTag = Utilities.getPreferenceString("GamerTag", null);
        // Id of a message to open on arrival, or -1 when none. showMessages resets it to -1 once
        // that message is found, so it is opened a single time.
        iIdMessage = getIntent().getIntExtra("ar.com.lorvabex.xbox.MessageId", -1);
        initializeEvents();
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	LogInternal.log("CONFIGCHANGED");
    	super.onConfigurationChanged(newConfig);
		setContentView(R.layout.messages);
        Landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        // Working(false) still leaves the spinner on while MessagesService is running, so a fetch
        // in progress stays visible after rotation.
        Working(false);
        initializeEvents();
    }
    
    /**
     * The spinner and the refresh button are shown one at a time. The button appears only when
     * show is false and the service is not running. For example, Working(false) during a running
     * fetch still shows the spinner.
     */
    private void Working(boolean show) {
        ProgressBar pbWorking = (ProgressBar) findViewById(R.id.pbWorking);
        ImageView btnRefresh = (ImageView) findViewById(R.id.btnRefresh);
        if (!MessagesService.isRunning() && !show) {
            pbWorking.setVisibility(View.GONE);
            btnRefresh.setVisibility(View.VISIBLE);
        }
        else {
            pbWorking.setVisibility(View.VISIBLE);
            btnRefresh.setVisibility(View.GONE);
        }
    }

    @Override
    protected void initializeEvents() {

    	LinearLayout LLMain = (LinearLayout) findViewById(R.id.LLMain);
        LLMain.setSoundEffectsEnabled(false);
        // In portrait the gesture listener is set on the ListView as well, so swipes over the list
        // reach it and not only swipes over the surrounding layout.
        LLMain.setOnTouchListener(gestureListener);

    	if (!Landscape) {
	        ListView sv = (ListView) findViewById(R.id.listViewItems);
	        sv.setOnTouchListener(gestureListener);
    	}
    	
        ImageView btnRefresh = (ImageView) findViewById(R.id.btnRefresh);
        btnRefresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getMessages();
			}
        });

        // Opens the compose screen with no recipient extra, unlike the reply action, which passes
        // the sender's gamertag.
        LinearLayout imgAdd = (LinearLayout) findViewById(R.id.btnAdd);
        imgAdd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                Intent myMessage = new Intent(MessagesActivity.this, MessageSendActivity.class);
                myMessage.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                startActivity(myMessage);
			}
        });

        // The gamer and friends are read from disk only while gamer is null, so after a rotation
        // the kept objects are reused. With no stored gamertag this returns before showMessages,
        // and nothing is listed.
        if (gamer == null) {
            if (sGamerTag != null)
            	gamer = Utilities.load(sGamerTag + "_gamer.json");
            else return;
            // friends feeds the isFriend test in setQuickActions. When it stays null, every sender
            // is treated as a non-friend and offered the add-friend action.
            if (friends == null)
                friends = Utilities.load(sGamerTag + "_friends.json");
        }

        if (gamer != null) {
        	RemoteImageView riv = (RemoteImageView) findViewById(R.id.imgSmallAvatar);
            // The avatar is cached under a file name built from the gamertag with spaces removed,
            // with head_2 as the placeholder.
            riv.loadImage(Parser.NoSpaces(gamer.getGamerPic()), R.drawable.head_2, "avatar_" + Parser.NoSpaces(gamer.getGamerTag()) + ".png");
            TextView txt = (TextView) findViewById(R.id.txtGamerTag);
            txt.setText("" + gamer.getGamerTag());

            if (gamer.isGold())
            	LLMain.setBackgroundResource(R.drawable.background_gold);
            else 
                LLMain.setBackgroundResource(R.drawable.background);

            // Composing is offered only to Gold accounts, the same rule that gates the reply
            // action in setQuickActions.
            if (gamer!=null && !gamer.isGold())
		    	imgAdd.setVisibility(View.GONE);
            else
		    	imgAdd.setVisibility(View.VISIBLE);
        }

        showMessages();
    }


    /**
     * The result comes back asynchronously through onFinishBackground with action
     * xbox_get_messages. The spinner turned on here is turned off there.
     */
    private void getMessages() {
        Working(true);
        Intent messageService = new Intent(this, MessagesService.class);
        startService(messageService);
    }
    
    /**
     * Relative paths that ActionUser appends to the live.xbox.com host. The country code is read
     * once, when the activity object is constructed.
     */
    String sURLBlockFriend = "/" + Utilities.getCountryCode()  + "/Messages/Block";
    String sURLBlock = "/" + Utilities.getCountryCode()  + "/Messages/Block";
    String sURLDecline = "/" + Utilities.getCountryCode()  + "/Friends/Decline";
    String sURLAccept = "/" + Utilities.getCountryCode()  + "/Friends/Accept";
    String sURLRequest = "/" + Utilities.getCountryCode()  + "/Friends/Add";
    		
    /**
     * Reads the cached file if nothing is in memory, then builds a new adapter for the current
     * orientation. Because it creates adapters instead of notifying them, it is also the fallback
     * when updateAdapter cannot notify the bound one.
     */
    @SuppressWarnings("unchecked")
	private void showMessages() {
        LogInternal.error("showMessages");
        if (messages == null) {
            if (sGamerTag != null)
                messages = Utilities.load(sGamerTag + "_messages.json");
            else return;
        }
        
		// A null or empty list skips to the else branch, which starts at most one fetch.
		if (messages != null && messages.getMessages() != null && messages.getMessages().size() > 0) {
			sortMessages();
            bYaCargado = true;
            LogInternal.log("Entre a cargar messages, con " + messages.getMessages().size());
            // The header flags are cleared before the refill so the portrait adapter places the
            // section headers again as rows are bound.
            bHeaderReadShowed = false;
            bHeaderRequestShowed = false;
            bHeaderUnReadShowed = false;
            listMessages.clear();
            listMessages.addAll(messages.getMessages());
            
            if (Landscape) {
                CoverFlow gallery = (CoverFlow) findViewById(R.id.gallery);
                gallery.setSpacing(5);
                gallery.setAdapter(new MyMessagesLandListAdapter(this, R.layout.gallery_messageitem, listMessages));
                gallery.setOnItemClickListener(mMessageClickedHandler);
            }
            else {
				ListView sv = (ListView) findViewById(R.id.listViewItems);
		        sv.setAdapter(new MyMessagesListAdapter(this, R.layout.messageitem, listMessages));
		        sv.setOnItemClickListener(mMessageClickedHandler);
            }
			// The preference is divided by 60 and compared with whole minutes. A value of "600"
			// gives 10, so a cache older than 10 minutes is refetched. A value of "30" gives 0, so
			// any age above zero minutes triggers a refetch, and "0" turns the check off. A
			// non-numeric value makes parseInt throw.
			String Refresh = Utilities.getPreferenceString("refreshTimeMessages", "0");
			int iRefresh = Integer.parseInt(Refresh);
            
			if (iRefresh > 0 && Utilities.diffMinutes(messages.getUpdateDate(), new Date()) > iRefresh / 60) {
				timesMessages = 1;
				getMessages();
			}
            else if (iIdMessage > -1) {
				selectedMessage = messages.getMessageId(iIdMessage);
				if (selectedMessage != null) {
					iIdMessage = -1;
					try {
						new ReadMessage().execute();
					} catch (Exception ex) {
					}
				}
            }
			
		} else if (timesMessages == 1){
            timesMessages++;
            getMessages();
        }
	}

    /**
     * Holds the dialog on screen so its NO or OK button can dismiss it. Each new dialog replaces
     * it.
     */
    AlertDialog ad;
    EditText ed;
    
    /**
     * Builds the action menu for selectedMessage. Nothing opens before gamer is loaded or for the
     * user's own messages, where the gamertags match case-insensitively. Each item carries a
     * string tag from "0" to "9" that the listener below tests, so a tag must stay unique and
     * match its branch.
     */
    private void setQuickActions(View v) {
    	if (gamer != null && !gamer.getGamertag().equalsIgnoreCase(selectedMessage.getGamerTag())) {

			ActionItem read_action = null;
			ActionItem response_action = null;
			ActionItem accept_action = null;
			ActionItem decline_action = null;
			ActionItem add_action = null;
			ActionItem remove_action;
	        // Recomputed on each open, from the gamertag's position in the cached friends list.
	        isFriend = false;
	        if (friends != null && friends.getFriends() != null && friends.getFriendPosition(selectedMessage.getGamerTag())>-1) isFriend = true;

	        // State 0 is a friend request, any other state is a regular message
	        if (selectedMessage.getState() != Message.REQUEST) {
		        read_action = new ActionItem();
		        read_action.setTag("0");
		        read_action.setTitle(getString(R.string.res_readM));
		        read_action.setIcon(getResources().getDrawable(R.drawable.mensajes_leer));
		        // Reply is offered only to Gold accounts.
		        if (gamer.isGold()) {
			        response_action = new ActionItem();
			        response_action.setTag("1");
			        response_action.setTitle(getString(R.string.res_response));
			        response_action.setIcon(getResources().getDrawable(R.drawable.mensajes));
		        }
		        remove_action = new ActionItem();
		        remove_action.setTag("2");
		        remove_action.setTitle(getString(R.string.res_delete));
		        remove_action.setIcon(getResources().getDrawable(R.drawable.mensajeseliminar));
	        }
	        else {
		        // Requests get delete, accept and decline, but no read or reply.
		        remove_action = new ActionItem();
		        remove_action.setTag("2");
		        remove_action.setTitle(getString(R.string.res_delete));
		        remove_action.setIcon(getResources().getDrawable(R.drawable.mensajeseliminar));

	        	accept_action = new ActionItem();
		        accept_action.setTag("3");
		        accept_action.setTitle(getString(R.string.res_accept));
		        accept_action.setIcon(getResources().getDrawable(R.drawable.amigosaceptar));

		        decline_action = new ActionItem();
		        decline_action.setTag("4");
		        decline_action.setTitle(getString(R.string.res_decline));
		        decline_action.setIcon(getResources().getDrawable(R.drawable.amigosrechazar));
	        }
	        
	        ActionItem profile_action = new ActionItem();
	        profile_action.setTitle(getString(R.string.res_profile));
	        // This second setTitle replaces the first, so the profile item shows the sender's
	        // gamertag.
	        profile_action.setTitle(selectedMessage.getGamerTag());
	        profile_action.setTag("5");
	        // The profile item shows the sender's avatar, loaded from a remote address instead of
	        // a local icon.
	        profile_action.setRemoteImage(Parser.NoSpaces(selectedMessage.getImage()));
			profile_action.setRemote(true);
            
            ActionItem friends_action = null;
	        // A friend gets a link to their friends list, and anyone else gets an add-friend item,
	        // so exactly one of the two is shown.
	        if (isFriend) {
		        friends_action = new ActionItem();
		        friends_action.setTag("6");
		        friends_action.setTitle(getString(R.string.res_friends));
		        friends_action.setIcon(getResources().getDrawable(R.drawable.amigos));
	        }
	        else {
		        add_action = new ActionItem();
		        add_action.setTag("9");
		        add_action.setTitle(getString(R.string.res_addFriend));
		        add_action.setIcon(getResources().getDrawable(R.drawable.amigosagregar));
	        }
	        ActionItem games_action = new ActionItem();
	        games_action.setTag("7");
	        games_action.setTitle(getString(R.string.res_games));
	        games_action.setIcon(getResources().getDrawable(R.drawable.juegos));
	        
	        ActionItem block_action = new ActionItem();
	        block_action.setTitle(getString(R.string.res_block));
	        block_action.setTag("8");
	        block_action.setIcon(getResources().getDrawable(R.drawable.amigosbloquear));
	        
        
	        // The order of the addActionItem calls sets the menu order: profile, friends or add,
	        // games, read, reply, delete, accept, decline, block. Null items are skipped.
	        QuickAction quickAction = new QuickAction(v.getContext());
	        
	        quickAction.addActionItem(profile_action);
		    if (friends_action != null) quickAction.addActionItem(friends_action); 
			if (add_action != null) quickAction.addActionItem(add_action);
	        quickAction.addActionItem(games_action);
	        if (read_action!=null) quickAction.addActionItem(read_action);
	        if (response_action!=null) quickAction.addActionItem(response_action);
	        quickAction.addActionItem(remove_action);
	        if (accept_action!=null) quickAction.addActionItem(accept_action);
	        if (decline_action!=null) quickAction.addActionItem(decline_action);
	        quickAction.addActionItem(block_action);
	        
	        
            quickAction.show(v);
	        // The branches are independent if statements keyed on the tag. The menu is dismissed
	        // after the matching one runs, except that tag "6" returns to the buy-Pro prompt when
	        // the app is not Pro.
	        quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {			
				@Override
				public void onItemClick(int pos, ActionItem action) {
					if (action.getTag().equalsIgnoreCase("0")) {
	    		        try {
	    		        	new ReadMessage().execute();
	    					} catch (Exception ex) { }
	    			}
					if (action.getTag().equalsIgnoreCase("1")) {
						Intent myMessage = new Intent(MessagesActivity.this, MessageSendActivity.class);
		                myMessage.putExtra("ar.com.lorvabex.xbox.MessageTo", selectedMessage.getGamerTag());
		                myMessage.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		                startActivity(myMessage);
				    	}
					if (action.getTag().equalsIgnoreCase("2")) {
	    		        try {
	    		        	new DeleteMessage().execute();
	    					} catch (Exception ex) { }
				    	}
					if (action.getTag().equalsIgnoreCase("3")) {
	    		        try {
	    		        	new ActionUser().execute(sURLAccept);
	    					} catch (Exception ex) { }
				    	}
					// Decline asks for confirmation first, while accept runs at once.
					if (action.getTag().equalsIgnoreCase("4")) {

			            ad = new AlertDialog.Builder(MessagesActivity.this).create();
			            ad.setTitle(getString(R.string.res_declineUser));
			            ad.setMessage(getString(R.string.res_declineUserQuestion));
			            ad.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.res_YES), new DialogInterface.OnClickListener() {
			                public void onClick(DialogInterface dialog, int which) {
						        try {
						        	new ActionUser().execute(sURLDecline);
			 					} catch (Exception ex) { }
			                }
			            });
			            ad.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.res_NO), new DialogInterface.OnClickListener() {
			                public void onClick(DialogInterface dialog, int which) {
			                    ad.dismiss();
			                }
			            });
			            try {
			            	ad.show();
			            } catch (Exception ex) { ex.printStackTrace(); }				    		
					}
					if (action.getTag().equalsIgnoreCase("5")) {
					    Intent myFriend = new Intent(MessagesActivity.this, FriendActivity.class);
					    myFriend.putExtra("ar.com.lorvabex.xbox.FriendGamerTag", selectedMessage.getGamerTag());
					    myFriend.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
					    startActivity(myFriend);
					}
					if (action.getTag().equalsIgnoreCase("6")) {
						if (!DataManager.isAppPro()) {
							Utilities.showBuyPro(MessagesActivity.this, false);						
							return;
						}
					    Intent myFriend = new Intent(MessagesActivity.this, FriendFriendsActivity.class);
					    myFriend.putExtra("ar.com.lorvabex.xbox.FriendGamerTag", selectedMessage.getGamerTag());
					    myFriend.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
					    startActivity(myFriend);
					}
					if (action.getTag().equalsIgnoreCase("7")) {
						Intent gamesActivity = new Intent(MessagesActivity.this, FriendGamesActivity.class);
						gamesActivity.putExtra("ar.com.lorvabex.xbox.FriendGamerTag", selectedMessage.getGamerTag());
						gamesActivity.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
			            startActivity(gamesActivity);
					}
					if (action.getTag().equalsIgnoreCase("8")) {

			            ad = new AlertDialog.Builder(MessagesActivity.this).create();
			            ad.setTitle(getString(R.string.res_blockUser));
			            // The wording, and below the path, depend on whether the item is a friend
			            // request.
			            if (selectedMessage.getState() == Message.REQUEST)
				            ad.setMessage(getString(R.string.res_blockRequest));
			            else ad.setMessage(getString(R.string.res_blockUserQuestion));
			            ad.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.res_YES), new DialogInterface.OnClickListener() {
			                public void onClick(DialogInterface dialog, int which) {
						        try {
						        	// The path is chosen when YES is pressed, from selectedMessage
						        	// as it is at that moment.
						        	String sURL = sURLBlockFriend;
						        	
						        	if (selectedMessage.getState() == Message.REQUEST)
						        		sURL = sURLBlock;
						        	
						        	new ActionUser().execute(sURL);
			 					} catch (Exception ex) { }
			                }
			            });
			            ad.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.res_NO), new DialogInterface.OnClickListener() {
			                public void onClick(DialogInterface dialog, int which) {
			                    ad.dismiss();
			                }
			            });
			            try {
			            	ad.show();
			            } catch (Exception ex) { ex.printStackTrace(); }				    		
				    	}
					if (action.getTag().equalsIgnoreCase("9")) {
	    		        try {
	    		        	new ActionUser().execute(sURLRequest);
	    					} catch (Exception ex) { }
				    	}
					quickAction.dismiss();
				}
			});
        }
    }
    
    /**
     * Refreshes the views in place: re-sorts, clears the header flags, refills listMessages and
     * notifies the bound adapter. If that throws, for instance because an earlier showMessages
     * found an empty list and set no adapter, so getAdapter returns null, it falls back to
     * showMessages to build one.
     */
    private void updateAdapter() {
        if (messages!=null) {
            sortMessages();
            LogInternal.error("Update adapter");
            bHeaderReadShowed = false;
            bHeaderRequestShowed = false;
            bHeaderUnReadShowed = false;
            listMessages.clear();
            listMessages.addAll(messages.getMessages());

            try {
                if (Landscape) {
                    CoverFlow gallery = (CoverFlow) findViewById(R.id.gallery);
                    ((MyMessagesLandListAdapter)gallery.getAdapter()).notifyDataSetChanged();
                } else {
                    ListView sv = (ListView) findViewById(R.id.listViewItems);
                    ((MyMessagesListAdapter) sv.getAdapter()).notifyDataSetChanged();
                }
            }
            catch (Exception ex) { ex.printStackTrace(); showMessages(); }
        }
    }

	@Override
	protected void setAction(int action) {
		LogInternal.log("action: " + action);
		if (action == 2)
			finish();
	}

    /**
     * Collections.sort is stable, so sorting by id first and then by comparatorMessages leaves
     * messages that compare equal in the second sort in id order.
     */
    private void sortMessages(){
        if (messages!=null) {
            ArrayList<Message> myMessages = messages.getMessages();
            Collections.sort(myMessages, Comparators.comparatorMessagesId);
            Collections.sort(myMessages, Comparators.comparatorMessages);
            messages.setMessages(myMessages);
            messages.calculate();
        }
    }

	@Override
	protected void onFinishBackground(String action, Serializable data) {
		if ("xbox_get_messages".equalsIgnoreCase(action)) {
            Working(false);
            if (data != null) {
                messages = (ListMessages) data;
                updateAdapter();
            }
        }
	}
    
    boolean bHeaderReadShowed = false;
    boolean bHeaderUnReadShowed = false;
    boolean bHeaderRequestShowed = false;
    
    ListFriends friends = null;

    int iIdMessage = -1;
    
	/**
	 * Posts a friend action about selectedMessage's sender to live.xbox.com plus the path passed
	 * as the single parameter. The "view" field of the JSON reply is then shown as a toast, after
	 * its HTML is converted to plain text.
	 */
	class ActionUser extends AsyncTask<String, Integer, String> {
 
	    @Override
	    protected void onProgressUpdate(Integer... progress) {
	        // publishProgress from the worker thread lands here on the UI thread, which is where
	        // the spinner can be shown.
	        Working(true);
	    }
	 
	    @Override
	    protected void onPostExecute(String result) {
	    	Working(false);
	    	if (result!= null) {
            	String s = Html.fromHtml(result).toString();
            	Toast.makeText(MessagesActivity.this, s, Toast.LENGTH_LONG).show();
	    	}
	    }
	 
	    @Override
	    protected String doInBackground(String... params) {
	        publishProgress(0);
	        // The token is fetched before DataManager.TOKEN_FRIENDS is read on the next lines, so
	        // the post carries a current value.
	        DataManager.getTokenFriends();
	        String sMessage;
			final String sURL = "https://live.xbox.com" + params[0];
	        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
	        nameValuePairs.add(new BasicNameValuePair("__RequestVerificationToken", DataManager.TOKEN_FRIENDS));
            nameValuePairs.add(new BasicNameValuePair("gamerTag", selectedMessage.getGamerTag()));

	        sMessage = "";
	        try {
	            sMessage = HTTPGet.PostData(sURL, nameValuePairs, null);
	            LogInternal.log("ACTION: " + sMessage);
	            JSONObject data = new JSONObject(sMessage);
	            // A reply without a "view" field yields null, and onPostExecute then shows no
	            // toast.
	            sMessage = data.optString("view", null);
	        }
	        catch (Exception ex) {
	            // On failure the returned value is the empty string if the post itself threw, or
	            // the raw response if it was not JSON.
	            ex.printStackTrace();
	        }
	        return sMessage;
	    }
	}

    /**
     * Deletes selectedMessage on the server by its id. On success it also removes the message
     * locally, saves the messages file and redraws.
     */
    class DeleteMessage extends AsyncTask<Void, Integer, String> {
 
	    @Override
	    protected void onProgressUpdate(Integer... progress) {
	        Working(true);
	    }
	 
	    @Override
	    protected void onPostExecute(String result) {
	    	Working(false);
	    	// Only a status 0 reply (null here) deletes it; otherwise the message stays, on file too.
	    	if (result != null) {
	    		Toast.makeText(MessagesActivity.this, getString(R.string.res_unexpected), Toast.LENGTH_LONG).show();
	    		return;
	    	}
	    	try {
	    		// Any exception from the position lookup or the removal is only printed, and the
	    		// sort, save and redraw below still run.
	    		messages.getMessages().remove(messages.getMessagePosition(selectedMessage.getId()));
	    	} catch (Exception ex) { ex.printStackTrace(); }
            sortMessages();
			Utilities.save(messages, sGamerTag + "_messages.json");
	    	updateAdapter();
	    }
	 
	    @Override
	    protected String doInBackground(Void... params) {
	        publishProgress(0);
	        // Fills DataManager.TOKEN_MESSAGES before it is read for the form below.
	        DataManager.getTokenMessagesSync();
	        String sMessage;
            String sURL = Utilities.getServerURL() + "/Messages/Delete";
            
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
            nameValuePairs.add(new BasicNameValuePair("__RequestVerificationToken", DataManager.TOKEN_MESSAGES));
            nameValuePairs.add(new BasicNameValuePair("msgId", "" + selectedMessage.getId()));

            sMessage = "";
            try {                
                sMessage = HTTPGet.PostData(sURL, nameValuePairs, Utilities.getServerURL() + "/Messages?xr=shellnav");
                LogInternal.log("DELETE: " + sMessage);
                JSONObject data = new JSONObject(sMessage);
                int status = data.optInt("status", -1);
                
                // Any other status, a missing status (read as -1) or a non-JSON reply leaves a
                // non-null string, and a failed post leaves the empty string. Each of these is
                // reported as unexpected in onPostExecute.
                if (status == 0) sMessage = null;
                
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
            
	        return sMessage;
	    }
	}

	/**
	 * Fetches the full text of selectedMessage and shows it in a dialog. Picture messages instead
	 * hand the raw reply to MessagePictureActivity.
	 */
	class ReadMessage extends AsyncTask<Void, Integer, String> {
 
	    @Override
	    protected void onProgressUpdate(Integer... progress) {
	        Working(true);
	    }
	 
	    @Override
	    protected void onPostExecute(String result) {
	    	Working(false);
	    	if (result!= null) {
                // For audio messages the error text is stored as the message body and the state is
                // left unchanged, yet the message is still saved and shown.
                if (selectedMessage.isAudio())
		    		result = getString(R.string.res_error_audio_message);
                else {
                    if (selectedMessage.isPicture()) {
                        Intent myMessage = new Intent(MessagesActivity.this, MessagePictureActivity.class);
                        myMessage.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                        myMessage.putExtra("ar.com.lorvabex.xbox.pro.message", result);
                        myMessage.putExtra("ar.com.lorvabex.xbox.pro.selectedMessage", selectedMessage);
                        startActivity(myMessage);
                        // The picture branch returns before marking the message read or saving the
                        // file.
                        return;
                    } else {
                        selectedMessage.setState(Message.READ);
                        selectedMessage.setRead(true);
                    }
                }
                selectedMessage.setMessage(result);
				try {
					// Puts the updated object back at the position found by id. A failure is only
					// printed, and the save below still runs.
					messages.getMessages().set(messages.getMessagePosition(selectedMessage.getId()), selectedMessage);
				} catch (Exception ex) { ex.printStackTrace(); }
                sortMessages();
                Utilities.save(messages, sGamerTag + "_messages.json");
		    	updateAdapter();
	            ad = new AlertDialog.Builder(MessagesActivity.this).create();
	            ad.setTitle(selectedMessage.getGamerTag());
	            ad.setMessage(selectedMessage.getSpannedText());
	            ad.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.res_OK), new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int which) {
	                    ad.dismiss();
	                }
	            });
	            try {
	            	ad.show();
	            } catch (Exception ex) { ex.printStackTrace(); }
	    	}
	    	else
	    		Toast.makeText(MessagesActivity.this, getString(R.string.res_cannotRetrieveMessages), Toast.LENGTH_LONG).show();
	    }
	 
	    @Override
	    protected String doInBackground(Void... params) {
	        publishProgress(0);
	        String sMessage;
            
	        try {
	            String sURL = Utilities.getServerURL() + "/Messages/Message";
	            DataManager.getTokenMessagesSync();
	            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
	            nameValuePairs.add(new BasicNameValuePair("__RequestVerificationToken", DataManager.TOKEN_MESSAGES));
	            nameValuePairs.add(new BasicNameValuePair("msgId", "" + selectedMessage.getId()));
	            sMessage = HTTPGet.PostData(sURL, nameValuePairs, Utilities.getServerURL() + "/Messages?xr=shellnav");
	            LogInternal.log("Message-->" + sMessage);
	            JSONObject data = new JSONObject(sMessage);
	            // getJSONObject throws when "Data" is missing. The catch then returns null, which
	            // shows the cannot-retrieve toast.
	            data = data.getJSONObject("Data");

                // Picture messages keep the whole response for the picture screen
                if (!selectedMessage.isPicture())
                    sMessage = data.optString("Text", null);
	        }
	        catch (Exception ex) {
	            ex.printStackTrace();
	            sMessage = null;
	        }
			return sMessage;
	    }
	}
	
	/**
	 * Portrait row adapter. The date format and the 24-hour setting are read once when it is
	 * built, so a preference change shows only after showMessages creates a new adapter.
	 */
	private class MyMessagesListAdapter extends FastListAdapter {
		boolean use24 = false;
		int format = Integer.parseInt(Utilities.getPreferenceString("dateFormat", "0"));
	
	    public MyMessagesListAdapter(Context context, int viewid, List<Message> objects) {
	        super(context, viewid, objects);
			use24 = Utilities.getPreferenceBoolean("time24", false);
	    }
	
	    @Override
	    protected void bindHolder(ViewHolder h) {
	        MyMessageHolder mvh = (MyMessageHolder) h;
	        Message mo = (Message) mvh.data;
	        mvh.Text.setText(mo.getSpannedText());
			mvh.GamerTag.setText(mo.getGamerTag());
            // This avatar file name has no underscore, unlike the one used for the header image in
            // initializeEvents.
            mvh.Image.loadImage(mo.getImage(), R.drawable.head_2, "avatar" + Parser.NoSpaces(mo.getGamerTag()) + ".png");
            mvh.Audio.setVisibility(View.GONE);
            mvh.Picture.setVisibility(View.GONE);

            if (mo.isAudio())
                mvh.Audio.setVisibility(View.VISIBLE);
            if (mo.isPicture())
                mvh.Picture.setVisibility(View.VISIBLE);

            // The header is hidden first because row views are reused, and a recycled row may
            // still show an earlier header.
            mvh.header.setVisibility(View.GONE);

            // Section headers are shown on the first message of each state
            if ((mo.getState() == Message.UNREAD && !bHeaderUnReadShowed) || mo.isHeaderUnread()) {
            	// Marking the message keeps its header when the row is bound again later, such as
            	// when scrolling back, after the shared flag is already true.
            	mo.setHeaderUnread(true);
            	mvh.header.setVisibility(View.VISIBLE);
            	mvh.header.setText(R.string.res_unread);
            	mvh.header.setBackgroundColor(getResources().getColor(R.color.offline));
            	bHeaderUnReadShowed = true;
            }
            if ((mo.getState() == Message.READ && !bHeaderReadShowed) || mo.isHeaderRead()) {
            	mo.setHeaderRead(true);
            	mvh.header.setVisibility(View.VISIBLE);
            	mvh.header.setText(R.string.res_read);
            	mvh.header.setBackgroundColor(getResources().getColor(R.color.pending));
            	bHeaderReadShowed = true;
            }
            if ((mo.getState() == Message.REQUEST && !bHeaderRequestShowed) || mo.isHeaderRequest()) {
            	mo.setHeaderRequest(true);
            	mvh.header.setVisibility(View.VISIBLE);
            	mvh.header.setText(R.string.res_request);
            	mvh.header.setBackgroundColor(getResources().getColor(R.color.online));
            	bHeaderRequestShowed = true;
            }
            
            if (mo.getFecha() != null) {                               
	            // Rows without a date keep whatever text the reused view already had.
	            mvh.DateMessage.setText(Utilities.getDate(format, mo.getFecha(), true, use24));
			}  
	    }
	
	    @Override
	    protected ViewHolder createHolder(View v) {
	        TextView text = (TextView) v.findViewById(R.id.txtText);
	        TextView header = (TextView) v.findViewById(R.id.txtHeader);
			TextView gamertag = (TextView) v.findViewById(R.id.txtFriendGamerTag);
			TextView datemsg = (TextView) v.findViewById(R.id.txtMessageDate);
	        RemoteImageView img = (RemoteImageView) v.findViewById(R.id.ImgFriendAvatar);
            ImageView audio = (ImageView) v.findViewById(R.id.imgAudio);
            ImageView picture = (ImageView) v.findViewById(R.id.imgPicture);
	        ViewHolder mvh = new MyMessageHolder(text, gamertag, datemsg, img, header, audio, picture);
	
	        return mvh;
	    }
	}

	/**
	 * Caches the row's child views so bindHolder does no view lookups. The base holder's data
	 * field carries the Message being shown.
	 */
	static class MyMessageHolder extends FastListAdapter.ViewHolder {
	    TextView Text;
		TextView GamerTag;
		TextView header;
		TextView DateMessage;
        ImageView Audio;
        ImageView Picture;
	    RemoteImageView Image;
	    
	    public MyMessageHolder(TextView text, TextView gamertag, TextView datemsg, RemoteImageView img, TextView Header, ImageView audio, ImageView picture) {
	        this.Text = text;
			this.GamerTag = gamertag;
			this.header = Header;
			this.DateMessage = datemsg;
            this.Audio = audio;
            this.Picture = picture;
	        this.Image = img;
	    }
	}

	/**
	 * Landscape gallery adapter. It shows no section headers and marks the state with a per-state
	 * background instead.
	 */
	private class MyMessagesLandListAdapter extends FastListAdapter {

	    public MyMessagesLandListAdapter(Context context, int viewid, List<Message> objects) {
	        super(context, viewid, objects);
	    }
	
	    @Override
	    protected void bindHolder(ViewHolder h) {
	        MyMessageLandHolder mvh = (MyMessageLandHolder) h;
	        final Message mo = (Message) mvh.data;
	        mvh.Text.setText(mo.getSpannedText());
			mvh.GamerTag.setText(mo.getGamerTag());
            mvh.Image.loadImage(mo.getImage(), R.drawable.head_2, "avatar" + Parser.NoSpaces(mo.getGamerTag()) + ".png");
            // An avatar click opens the menu for this item directly, skipping the centered-item
            // test that the gallery's item click applies, and anchors the menu to the avatar.
            mvh.Image.setOnClickListener(new View.OnClickListener() {
    			@Override
    			public void onClick(View v) {
                    if (listMessages != null) {
                        selectedMessage = mo;
                        if (selectedMessage != null) {
                            LogInternal.error("Mensaje elegido: " + selectedMessage.getId());
                            LogInternal.error("Mensaje elegido: " + selectedMessage.getGamerTag());
                            LogInternal.error("Mensaje elegido: " + selectedMessage.getMessage());
                            setQuickActions(v);
                        }
                    }
    			}
            });
            mvh.Audio.setVisibility(View.GONE);
            mvh.Picture.setVisibility(View.GONE);

            if (mo.isAudio())
                mvh.Audio.setVisibility(View.VISIBLE);
            if (mo.isPicture())
                mvh.Picture.setVisibility(View.VISIBLE);

            // Each of the three states picks its own background. Any other state leaves the
            // background the reused view already had.
            if (mo.getState() == Message.READ)
				mvh.back.setBackgroundResource(R.drawable.friend_online);
            if (mo.getState() == Message.UNREAD)
				mvh.back.setBackgroundResource(R.drawable.bio);
            if (mo.getState() == Message.REQUEST)
				mvh.back.setBackgroundResource(R.drawable.friend_pending);

            if (mo.getFecha() != null) {
	            // The date format is read from preferences on every bind, and no 24-hour option is
	            // passed, unlike the portrait adapter.
	            mvh.DateMessage.setText(Utilities.getDate(Integer.parseInt(Utilities.getPreferenceString("dateFormat", "0")), mo.getFecha()));
			}  
	    }
	
	    @Override
	    protected ViewHolder createHolder(View v) {
	        TextView text = (TextView) v.findViewById(R.id.txtText);
			TextView gamertag = (TextView) v.findViewById(R.id.txtFriendGamerTag);
			LinearLayout tbMessageBack = (LinearLayout) v.findViewById(R.id.tbMessageBack);
			TextView datemsg = (TextView) v.findViewById(R.id.txtMessageDate);
	        RemoteImageView img = (RemoteImageView) v.findViewById(R.id.ImgFriendAvatar);
            ImageView audio = (ImageView) v.findViewById(R.id.imgAudio);
            ImageView picture = (ImageView) v.findViewById(R.id.imgPicture);
	        ViewHolder mvh = new MyMessageLandHolder(text, gamertag, datemsg, img, tbMessageBack, audio, picture);
	
	        return mvh;
	    }
	}

	/**
	 * Landscape counterpart of MyMessageHolder. It keeps the item's background layout in place of
	 * a header text.
	 */
	static class MyMessageLandHolder extends FastListAdapter.ViewHolder {
	    TextView Text;
		TextView GamerTag;
		LinearLayout back;
		TextView DateMessage;
        ImageView Audio;
        ImageView Picture;
	    RemoteImageView Image;
	    
	    public MyMessageLandHolder(TextView text, TextView gamertag, TextView datemsg, RemoteImageView img, LinearLayout Back, ImageView audio, ImageView picture) {
	        this.Text = text;
			this.GamerTag = gamertag;
			this.back = Back;
			this.DateMessage = datemsg;
            this.Audio = audio;
            this.Picture = picture;
	        this.Image = img;
	    }
	}

}
