/*
 * Shows the user's friends from the cached friends file, sorted and split into online, pending and
 * offline sections in a ListView, or in a CoverFlow in landscape. FriendsService refreshes the
 * list in the background. Its answer reaches onFinishBackground, which refills listFriends in
 * place and notifies the adapter. Tapping a friend opens a QuickAction whose items carry string
 * tags. The click listener maps those tags to other screens or to accept, decline and add
 * requests, which ActionUser sends off the UI thread.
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
import ar.com.lorvabex.xbox.pro.Constants;
import ar.com.lorvabex.xbox.pro.R;
import ar.com.lorvabex.xbox.pro.TopActivity;
import ar.com.lorvabex.xbox.pro.logic.Comparators;
import ar.com.lorvabex.xbox.pro.logic.DataManager;
import ar.com.lorvabex.xbox.pro.logic.FastListAdapter;
import ar.com.lorvabex.xbox.pro.logic.Parser;
import ar.com.lorvabex.xbox.pro.logic.services.FriendsService;
import ar.com.lorvabex.xbox.pro.model.Gamer;
import ar.com.lorvabex.xbox.pro.model.ListFriends;
import ar.com.lorvabex.xbox.pro.util.LogInternal;
import ar.com.lorvabex.xbox.pro.util.Utilities;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Shows the user's own friends list, as a list in portrait and as a cover flow in landscape.
 */
public class FriendsActivity extends TopActivity {

	/**
	 * Set in onCreate and onConfigurationChanged; chooses between the gallery and the list views.
	 */
	private boolean Landscape;
	/**
	 * Remembered so that the progress state survives the layout being replaced in
	 * onConfigurationChanged.
	 */
	private boolean bWorking = false;

	Gamer gamer = null;
	String GamerTag = null;
	/**
	 * Keeps a missing or empty cache from starting FriendsService more than once: showFriends
	 * fetches only while this is 1, then raises it.
	 */
	int timesFriends = 1;
	ListFriends friends = null;
	/**
	 * One list object is handed to both adapters; fillList refills it in place, so
	 * notifyDataSetChanged is enough.
	 */
	ArrayList<Gamer> listFriends = new ArrayList<Gamer>();
	String sURLRequest = "/" + Utilities.getCountryCode() + "/Friends/Add";
	String sURLAccept = "/" + Utilities.getCountryCode() + "/Friends/Accept";
	String sURLDecline = "/" + Utilities.getCountryCode() + "/Friends/Decline";

	/**
	 * The last dialog created, kept so that its own buttons can dismiss it.
	 */
	AlertDialog ad;
	/**
	 * Set on tap and read later by the QuickAction listener.
	 */
	Gamer selectedFriend;
	/**
	 * Whether each section header has been drawn in the current pass; fillList resets them.
	 */
	boolean bHeaderOnlineShowed = false;
	boolean bHeaderPendingShowed = false;
	boolean bHeaderOfflineShowed = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		LogInternal.log("CREATE");
		Up = false;
		Down = false;
		Right = false;
		super.onCreate(savedInstanceState);
		Landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		setContentView(R.layout.friends);
		GamerTag = Utilities.getPreferenceString("GamerTag", null);
		Working(false);
		initializeEvents();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		LogInternal.log("CONFIGCHANGED");
		super.onConfigurationChanged(newConfig);
		// The activity handles the change itself, so the layout is inflated again for the new
		// orientation; gamer and friends stay in memory and are not reloaded.
		setContentView(R.layout.friends);
		Landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		// Restores the progress bar on the new views from the remembered state.
		Working(bWorking);
		initializeEvents();
	}

	private void Working(boolean bWork) {
		bWorking = bWork;
		ProgressBar pbWorking = (ProgressBar) findViewById(R.id.pbWorking);
		ImageView btnRefresh = (ImageView) findViewById(R.id.btnRefresh);
		// While FriendsService still runs the progress bar stays, even when bWork is false.
		if (bWork || FriendsService.isRunning()) {
			pbWorking.setVisibility(ProgressBar.VISIBLE);
			btnRefresh.setVisibility(ImageView.GONE);
		} else {
			pbWorking.setVisibility(ProgressBar.GONE);
			btnRefresh.setVisibility(ImageView.VISIBLE);
		}
	}

	@Override
	protected void initializeEvents() {
		LinearLayout LLMain = (LinearLayout) findViewById(R.id.LLMain);
		LLMain.setSoundEffectsEnabled(false);
		LLMain.setOnTouchListener(gestureListener);
		// The list view is looked up only in portrait.
		if (!Landscape) {
			ListView sv = (ListView) findViewById(R.id.listViewItems);
			sv.setOnTouchListener(gestureListener);
		}

		findViewById(R.id.btnAdd).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				addFriend();
			}
		});
		ImageView btnRefresh = (ImageView) findViewById(R.id.btnRefresh);
		btnRefresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getFriends();
			}
		});

		// Without a stored GamerTag nothing is loaded and showFriends is not called.
		if (gamer == null) {
			if (GamerTag == null)
				return;
			gamer = Utilities.load(GamerTag + "_gamer.json");
		}
		if (gamer != null) {
			RemoteImageView riv = (RemoteImageView) findViewById(R.id.imgSmallAvatar);
			riv.loadImage(Parser.NoSpaces(gamer.getGamerPic()), R.drawable.head_2, "avatar_" + Parser.NoSpaces(gamer.getGamerTag()) + ".png");
			TextView txt = (TextView) findViewById(R.id.txtGamerTag);
			txt.setText(gamer.getGamerTag() + "");
			if (gamer.isGold())
				LLMain.setBackgroundResource(R.drawable.background_gold);
			else
				LLMain.setBackgroundResource(R.drawable.background);
		}
		showFriends();
	}

	private void getFriends() {
		Working(true);
		// The new list arrives as ACTION_GET_FRIENDS in onFinishBackground.
		startService(new Intent(this, FriendsService.class));
	}

	/** Asks for a gamertag and sends it a friend request. */
	private void addFriend() {
		View v = getLayoutInflater().inflate(R.layout.friend_add, null);
		final EditText txt = (EditText) v.findViewById(R.id.txtFriendGamerTag);
		ad = new AlertDialog.Builder(this).setTitle(R.string.res_addFriend).setView(v).create();
		v.findViewById(R.id.ok_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String tag = txt.getText().toString().trim();
				// The dialog closes first; a blank tag then sends nothing.
				ad.dismiss();
				if (tag.length() > 0) {
					try {
						new ActionUser().execute(sURLRequest, tag);
					} catch (Exception e) {
					}
				}
			}
		});
		ad.show();
	}

	/** Refills listFriends sorted online, pending, offline, and resets the section headers. */
	private void fillList() {
		// Sorts the ListFriends' own list in place, then copies it into listFriends.
		Collections.sort(friends.getFriends(), Comparators.comparatorFriends);
		// Reset so that the next bind pass draws headers again, starting from the first row of
		// each state.
		bHeaderOnlineShowed = false;
		bHeaderPendingShowed = false;
		bHeaderOfflineShowed = false;
		listFriends.clear();
		listFriends.addAll(friends.getFriends());
	}

	private void showFriends() {
		if (friends == null) {
			if (GamerTag == null)
				return;
			// Read only once; later calls reuse friends, including what FriendsService delivered.
			friends = Utilities.load(GamerTag + "_friends.json");
		}

		if (friends != null && friends.getFriends() != null && friends.getFriends().size() > 0) {
			fillList();
			if (Landscape) {
				CoverFlow gallery = (CoverFlow) findViewById(R.id.gallery);
				// Negative spacing overlaps the covers. Rotation and fading are off, so side items
				// are only pushed back.
				gallery.setSpacing(-10);
				gallery.setAngle(false);
				gallery.setAlpha(false);
				gallery.setAdapter(new FriendFriendsActivity.MyfriendsLandListAdapter(this, R.layout.gallery_frienditem, listFriends));
				gallery.setOnItemClickListener(mFriendClickedHandler);
			} else {
				ListView sv = (ListView) findViewById(R.id.listViewItems);
				sv.setAdapter(null);
				sv.setAdapter(new MyfriendsListAdapter(this, R.layout.frienditem, listFriends));
				sv.setOnItemClickListener(mFriendClickedHandler);
			}
			// The preference is in seconds, the cache age in minutes; "0" turns it off.
			int iRefresh = Integer.parseInt(Utilities.getPreferenceString("refreshTimeFriends", "0"));
			// Integer division applies: "300" gives 5, so a cache more than 5 minutes old triggers
			// a fetch. Values under 60 give 0, so any cache older than 0 minutes does.
			if (iRefresh > 0 && Utilities.diffMinutes(friends.getUpdateDate(), new Date()) > (iRefresh / 60)) {
				// A timed refresh also rearms the one-shot fetch used for an empty cache.
				timesFriends = 1;
				getFriends();
			}
		} else if (timesFriends == 1) {
			// Only the first call with no cached friends fetches; the raised counter keeps later
			// calls from fetching again.
			timesFriends++;
			getFriends();
		}
	}

	private AdapterView.OnItemClickListener mFriendClickedHandler = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			// position indexes listFriends, which is the list that both adapters show.
			selectedFriend = listFriends.get(position);
			if (selectedFriend != null) {
				// In the gallery only the centered item reacts.
				if (parent.toString().indexOf("CoverFlow") != -1) {
					CoverFlow gallery = (CoverFlow) findViewById(R.id.gallery);
					if (gallery.getSelectedItemPosition() != position)
						return;
				}
				setQuickActions(v);
			}
		}
	};

	/**
	 * Builds an item with a local icon; the tag string is what the click listener switches on.
	 */
	private ActionItem newItem(String tag, int title, int icon) {
		ActionItem item = new ActionItem();
		item.setTag(tag);
		item.setTitle(getString(title));
		item.setIcon(getResources().getDrawable(icon));
		return item;
	}

	private void setQuickActions(View v) {
		// The first item shows the friend's gamertag and the avatar loaded from the remote
		// picture.
		ActionItem profile_action = new ActionItem();
		profile_action.setTitle(selectedFriend.getGamerTag());
		profile_action.setTag("0");
		profile_action.setRemoteImage(Parser.NoSpaces(selectedFriend.getGamerPic()));
		profile_action.setRemote(true);

		final QuickAction quickAction = new QuickAction(v.getContext());
		quickAction.addActionItem(profile_action);
		quickAction.addActionItem(newItem("1", R.string.res_games, R.drawable.juegos));
		quickAction.addActionItem(newItem("4", R.string.res_friends, R.drawable.amigos));
		// Only when I am Gold and the friend is not pending or waiting.
		if (gamer != null && gamer.isGold() && !selectedFriend.isPending() && !selectedFriend.isWaiting())
			quickAction.addActionItem(newItem("2", R.string.res_message, R.drawable.message_new));
		// Accept and decline appear only for pending friends.
		if (selectedFriend.isPending()) {
			quickAction.addActionItem(newItem("5", R.string.res_accept, R.drawable.amigosaceptar));
			quickAction.addActionItem(newItem("6", R.string.res_decline, R.drawable.amigosrechazar));
		}

		quickAction.show(v);
		quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
			public void onItemClick(int pos, ActionItem action) {
				// The tag is read from selectedFriend at click time.
				final String tag = selectedFriend.getGamerTag();
				Class<?> target = null;
				if (action.getTag().equalsIgnoreCase("0"))
					target = FriendActivity.class;
				if (action.getTag().equalsIgnoreCase("1"))
					target = FriendGamesActivity.class;
				// The friends screen needs the Pro app; otherwise the buy prompt shows and no
				// screen opens.
				if (action.getTag().equalsIgnoreCase("4")) {
					if (DataManager.isAppPro())
						target = FriendFriendsActivity.class;
					else
						Utilities.showBuyPro(FriendsActivity.this, false);
				}
				if (target != null) {
					Intent intent = new Intent(FriendsActivity.this, target);
					intent.putExtra("ar.com.lorvabex.xbox.FriendGamerTag", tag);
					// REORDER_TO_FRONT brings an existing instance of the target forward instead
					// of stacking a new one, and FriendActivity then receives the intent in
					// onNewIntent.
					intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					startActivity(intent);
				}
				if (action.getTag().equalsIgnoreCase("2")) {
					Intent myMessage = new Intent(FriendsActivity.this, MessageSendActivity.class);
					myMessage.putExtra("ar.com.lorvabex.xbox.MessageTo", tag);
					myMessage.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					startActivity(myMessage);
				}
				if (action.getTag().equalsIgnoreCase("5")) {
					try {
						new ActionUser().execute(sURLAccept, tag);
					} catch (Exception ex) {
					}
				}
				// Decline asks for confirmation first; only YES sends the request.
				if (action.getTag().equalsIgnoreCase("6")) {
					ad = new AlertDialog.Builder(FriendsActivity.this).create();
					ad.setTitle(getString(R.string.res_declineUser));
					ad.setMessage(getString(R.string.res_declineUserQuestion));
					ad.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.res_YES), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							try {
								new ActionUser().execute(sURLDecline, tag);
							} catch (Exception ex) {
							}
						}
					});
					ad.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.res_NO), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							ad.dismiss();
						}
					});
					ad.show();
				}
				// Every item closes the popup, after its action has started.
				quickAction.dismiss();
			}
		});
	}

	/**
	 * Refills listFriends and notifies the adapter already set. If none is set yet, as after an
	 * empty first cache, the cast or call throws and showFriends builds the views instead.
	 */
	private void updateAdapter() {
		if (friends != null) {
			fillList();
			try {
				if (Landscape) {
					CoverFlow gallery = (CoverFlow) findViewById(R.id.gallery);
					((FriendFriendsActivity.MyfriendsLandListAdapter) gallery.getAdapter()).notifyDataSetChanged();
				} else {
					ListView sv = (ListView) findViewById(R.id.listViewItems);
					((MyfriendsListAdapter) sv.getAdapter()).notifyDataSetChanged();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				showFriends();
			}
		}
	}

	@Override
	protected void setAction(int action) {
		// Only action 2 is handled, by closing the screen.
		if (action == 2) {
			finish();
		}
	}

	@Override
	protected void onFinishBackground(String action, Serializable data) {
		if (Constants.ACTION_GET_FRIENDS.equalsIgnoreCase(action)) {
			// Null data keeps the list shown; the progress bar is still updated.
			Working(false);
			if (data != null) {
				friends = (ListFriends) data;
				updateAdapter();
			}
		}
	}

	/** Sends a friend action (path, gamertag) in the background and toasts the server's reply. */
	class ActionUser extends AsyncTask<String, Integer, String> {
		@Override
		protected void onProgressUpdate(Integer... progress) {
			// Runs on the UI thread after publishProgress(0) in doInBackground.
			Working(true);
		}

		@Override
		protected void onPostExecute(String result) {
			Working(false);
			// The HTML reply becomes plain text for the toast; a null reply shows nothing.
			if (result != null) {
				String s = Html.fromHtml(result).toString();
				Toast.makeText(getApplicationContext(), s, Toast.LENGTH_LONG).show();
			}
		}

		@Override
		protected String doInBackground(String... params) {
			publishProgress(0);
			// params[0] is the action path and params[1] the gamertag.
			return DataManager.setActionUser(params[0], params[1]);
		}
	}

	/**
	 * Portrait row adapter over listFriends, reusing FriendFriendsActivity's row holder.
	 */
	private class MyfriendsListAdapter extends FastListAdapter {
		public MyfriendsListAdapter(Context context, int viewid, List<Gamer> objects) {
			super(context, viewid, objects);
		}

		/**
		 * Makes the row's header visible with the section's text and colour.
		 */
		private void showHeader(TextView header, int text, int color) {
			header.setVisibility(View.VISIBLE);
			header.setText(text);
			header.setBackgroundColor(getResources().getColor(color));
		}

		@Override
		protected void bindHolder(ViewHolder h) {
			FriendFriendsActivity.MyFriendHolder mvh = (FriendFriendsActivity.MyFriendHolder) h;
			Gamer mo = (Gamer) mvh.data;
			mvh.gamerTag.setText(mo.getGamerTag());
			mvh.points.setText(String.valueOf(mo.getGamerScore()));
			mvh.icon.loadImage(Parser.NoSpaces(mo.getGamerPic()), R.drawable.head_2, "avatar_" + Parser.NoSpaces(mo.getGamerTag()) + ".png");

			// Section headers are shown on the first friend of each state.
			mvh.header.setVisibility(View.GONE);
			// A header is drawn on the first row of each state in a pass and marked on that Gamer,
			// so scrolling back draws it again on the same friend. Example: states -1, -1, 0, 1
			// put headers on rows 0, 2 and 3.
			if ((mo.getState() == -1 && !bHeaderOnlineShowed) || mo.isHeaderOnline()) {
				mo.setHeaderOnline(true);
				bHeaderOnlineShowed = true;
				showHeader(mvh.header, R.string.res_online, R.color.online);
			}
			if ((mo.getState() == 0 && !bHeaderPendingShowed) || mo.isHeaderPending()) {
				mo.setHeaderPending(true);
				bHeaderPendingShowed = true;
				showHeader(mvh.header, R.string.res_pending, R.color.pending);
			}
			if ((mo.getState() == 1 && !bHeaderOfflineShowed) || mo.isHeaderOffline()) {
				mo.setHeaderOffline(true);
				bHeaderOfflineShowed = true;
				showHeader(mvh.header, R.string.res_offline, R.color.offline);
			}

			// Colours and visibilities are set on every bind because recycled rows keep whatever
			// the last friend set.
			if (mo.isOnline())
				mvh.gamerTag.setTextColor(getResources().getColor(R.color.online));
			else
				mvh.gamerTag.setTextColor(getResources().getColor(R.color.offline));
			mvh.points.setVisibility(TextView.VISIBLE);
			mvh.imageScore.setVisibility(ImageView.VISIBLE);
			// Pending or waiting friends show no score and use the pending colour.
			if (mo.isPending() || mo.isWaiting()) {
				mvh.gamerTag.setTextColor(getResources().getColor(R.color.pending));
				mvh.points.setVisibility(TextView.GONE);
				mvh.imageScore.setVisibility(ImageView.GONE);
			}
			mvh.playing.setVisibility(TextView.VISIBLE);
			if (mo.getPlaying() != null)
				mvh.playing.setText(mo.getPlaying());
			else
				mvh.playing.setVisibility(TextView.GONE);
		}

		@Override
		protected ViewHolder createHolder(View v) {
			// Looks the row views up once; getView stores the holder in the row's tag for reuse.
			return new FriendFriendsActivity.MyFriendHolder((TextView) v.findViewById(R.id.txtHeader), (TextView) v.findViewById(R.id.txtFriendGamerTag),
					(TextView) v.findViewById(R.id.txtFriendAchievements), (RemoteImageView) v.findViewById(R.id.ImgFriendAvatar),
					(ImageView) v.findViewById(R.id.imgFriendScore), (TextView) v.findViewById(R.id.txtFriendPlaying));
		}
	}
}
