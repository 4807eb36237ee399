/*
 * Shows another gamer's friends, read first from JSON caches and otherwise fetched by background
 * services whose results come back through onFinishBackground. initializeEvents drives the load:
 * it reads the user's own gamer and the viewed friend from cache, starts FriendService when the
 * friend is missing, and then lets showHeader and showFriends fill the header and attach an
 * adapter over the shared listFriends list. showFriends starts FriendsFriendService when that list
 * is empty or stale. Working swaps the progress bar and the refresh button, and it remembers that
 * state so a rotation can restore it. Tapping a friend opens a QuickAction menu whose entries open
 * other screens or send a friend request through the ActionUser task.
 */
package ar.com.lorvabex.xbox.pro.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import ar.com.lorvabex.acionBar.ActionItem;
import ar.com.lorvabex.acionBar.QuickAction;
import ar.com.lorvabex.coverflow.CoverFlow;
import ar.com.lorvabex.imageLoader.RemoteImageView;
import ar.com.lorvabex.xbox.pro.R;
import ar.com.lorvabex.xbox.pro.TopActivity;
import ar.com.lorvabex.xbox.pro.logic.DataManager;
import ar.com.lorvabex.xbox.pro.logic.FastListAdapter;
import ar.com.lorvabex.xbox.pro.logic.Parser;
import ar.com.lorvabex.xbox.pro.logic.services.FriendService;
import ar.com.lorvabex.xbox.pro.logic.services.FriendsFriendService;
import ar.com.lorvabex.xbox.pro.model.Gamer;
import ar.com.lorvabex.xbox.pro.model.ListFriends;
import ar.com.lorvabex.xbox.pro.util.LogInternal;
import ar.com.lorvabex.xbox.pro.util.Utilities;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Shows the friends list of another gamer, as a list in portrait and as a cover flow in landscape.
 */
public class FriendFriendsActivity extends TopActivity {

	private boolean Landscape;
	/**
	 * Remembers whether a request is running, so onConfigurationChanged can put the progress bar
	 * back on the newly inflated views.
	 */
	private boolean bWorking = false;

	Gamer gamer = null;
	Gamer friend = null;
	String GamerTag = null;
	String FriendTag = null;
	/**
	 * Retry guard for an empty friends list. Starting at 1, the first empty result triggers a
	 * fetch and moves it to 2, and later empty results then stop without fetching again. A stale
	 * refresh in showFriends resets it to 1.
	 */
	int timesFriends = 1;
	boolean bYaCargado = false;
	ListFriends friends = null;
	/**
	 * Backing list handed to both adapters. showFriends and updateAdapter refill this same
	 * instance, and the click handler indexes it by position, so it must stay in the adapter's
	 * order.
	 */
	ArrayList<Gamer> listFriends = new ArrayList<Gamer>();
	/**
	 * Request path passed as the first argument to DataManager.setActionUser when a friend is
	 * added. It is built once from the country code when the activity is constructed.
	 */
	String sURLRequest = "/" + Utilities.getCountryCode() + "/Friends/Add";

	AlertDialog ad;
	/**
	 * Set by the item click handler and read later by setQuickActions and its menu listener, so
	 * the menu always acts on the last tapped friend.
	 */
	Gamer selectedFriend;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		LogInternal.log("CREATE");
		Up = false;
		Down = false;
		Right = false;
		super.onCreate(savedInstanceState);
		// Landscape picks the cover flow over the list in showFriends and updateAdapter.
		Landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		if (Landscape)
			setContentView(R.layout.friends);
		else
			setContentView(R.layout.friends);

		// Get activity FriendGamerTag
		Intent intent = getIntent();
		// The viewed gamer comes from the intent, while GamerTag is the user's own tag from
		// preferences. Both are used as prefixes of the cache file names.
		FriendTag = intent.getStringExtra("ar.com.lorvabex.xbox.FriendGamerTag");
		GamerTag = Utilities.getPreferenceString("GamerTag", null);
		// Loads caches and wires listeners. onConfigurationChanged calls this again after
		// re-inflating the layout.
		initializeEvents();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		LogInternal.log("CONFIGCHANGED");
		super.onConfigurationChanged(newConfig);
		// The new layout has fresh views, so the progress state is re-applied and listeners are
		// re-attached. Because gamer, friend and friends are already loaded, initializeEvents goes
		// straight to showHeader and showFriends and reads no cache.
		setContentView(R.layout.friends);
		Landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		Working(bWorking);
		initializeEvents();
	}

	/**
	 * Shows either the progress bar or the refresh button, never both, and stores the flag for
	 * later restores.
	 */
	private void Working(boolean bWork) {
		bWorking = bWork;
		ProgressBar pbWorking = (ProgressBar) findViewById(R.id.pbWorking);
		ImageView btnRefresh = (ImageView) findViewById(R.id.btnRefresh);
		if (bWork) {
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
		// The ListView gets the gesture listener only in portrait. In landscape the cover flow is
		// used instead.
		if (!Landscape) {
			ListView sv = (ListView) findViewById(R.id.listViewItems);
			sv.setOnTouchListener(gestureListener);
		}

		LinearLayout btnAdd = (LinearLayout) findViewById(R.id.btnAdd);
		// The add button is always hidden on this screen. Adding is offered per friend through the
		// quick action menu.
		btnAdd.setVisibility(View.GONE);
		ImageView btnRefresh = (ImageView) findViewById(R.id.btnRefresh);
		btnRefresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getFriends();
			}
		});

		// Without the user's own GamerTag the method stops here, so no header or list is shown.
		if (gamer == null) {
			if (GamerTag == null)
				return;
			gamer = Utilities.load(GamerTag + "_gamer.json");
		}

		if (friend == null) {
			if (FriendTag == null)
				return;
			friend = Utilities.load(FriendTag + "_friend.json");
			// When the friend is not cached, loading stops here. onFinishBackground continues with
			// showHeader and showFriends once the xbox_get_friend result arrives.
			if (friend == null) {
				getFriend();
				return;
			}
		}

		showHeader();
		showFriends();
	}

	private void getFriend() {
		// Set Working Bar;
		Working(true);

		// Start service
		Intent friendService = new Intent(this, FriendService.class);
		// The friend's tag travels to the service under the xbox_data extra.
		friendService.putExtra("xbox_data", FriendTag);
		startService(friendService);
	}

	private void showHeader() {
		if (friend != null) {
			LinearLayout LLMain = (LinearLayout) findViewById(R.id.LLMain);
			RemoteImageView riv = (RemoteImageView) findViewById(R.id.imgSmallAvatar);
			// The avatar is drawn from the friend's picture URL. head_2 is the placeholder, and
			// the last argument names the cached file after the gamertag.
			riv.loadImage(Parser.NoSpaces(friend.getGamerPic()), R.drawable.head_2, "avatar_" + Parser.NoSpaces(friend.getGamerTag()) + ".png");
			TextView txt = (TextView) findViewById(R.id.txtGamerTag);
			txt.setText((friend.getGamerTag() + ""));
			// A gold account gets the gold background on the main layout. Every other account gets
			// the plain one.
			if (friend.isGold())
				LLMain.setBackgroundResource(R.drawable.background_gold);
			else
				LLMain.setBackgroundResource(R.drawable.background);

		}
	}

	private void getFriends() {
		// Set Working Bar;
		Working(true);

		// Start service
		Intent friendsService = new Intent(this, FriendsFriendService.class);
		// onFinishBackground handles the xbox_get_friend_friends action by storing the list and
		// calling updateAdapter.
		friendsService.putExtra("xbox_data", FriendTag);
		startService(friendsService);
	}

	private void showFriends() {
		LogInternal.error("showFriends");
		// Load cached friends
		if (friends == null) {
			if (FriendTag == null)
				return;
			// The cache is read only while friends is still null. After a rotation or a service
			// result, the list in memory is used.
			friends = Utilities.load(FriendTag + "_friends.json");
		}

		if (friends != null && friends.getFriends() != null && friends.getFriends().size() > 0) {
			// Get the list or gallery view and attach the adapter
			bYaCargado = true;
			LogInternal.log("Entre a cargar friends, con " + friends.getFriends().size());
			// The list is refilled in place rather than replaced, so adapters created earlier over
			// listFriends still see the current data.
			listFriends.clear();
			listFriends.addAll(friends.getFriends());
			if (Landscape) {
				CoverFlow gallery = (CoverFlow) findViewById(R.id.gallery);
				gallery.setSpacing(-10);
				gallery.setAngle(false);
				gallery.setAlpha(false);
				gallery.setAdapter(new MyfriendsLandListAdapter(this, R.layout.gallery_frienditem, listFriends));
				gallery.setOnItemClickListener(mFriendClickedHandler);
			} else {
				ListView sv = (ListView) findViewById(R.id.listViewItems);
				// Detaching the old adapter first makes the ListView drop its current rows before
				// the new adapter is attached.
				sv.setAdapter(null);
				sv.setAdapter(new MyfriendsListAdapter(this, R.layout.frienditem, listFriends));
				sv.setOnItemClickListener(mFriendClickedHandler);
			}
			String Refresh = Utilities.getPreferenceString("refreshTimeFriends", "0");
			// refreshTimeFriends is a number held as a string, and the default 0 turns
			// auto-refresh off. The value is divided by 60 with integer division and then compared
			// with the cache age in minutes. For example, 300 gives 5, so a cache older than 5
			// minutes is refetched. Any value below 60 gives 0, so any cache older than 0 minutes
			// is refetched.
			int iRefresh = Integer.parseInt(Refresh);
			if (iRefresh > 0 && Utilities.diffMinutes(friends.getUpdateDate(), new Date()) > (iRefresh / 60)) {
				timesFriends = 1;
				getFriends();

			}
		} else {
			// Retry load
			if (timesFriends != 1) {
				return;
			} else {
				timesFriends++;
				getFriends();
			}
		}

	}

	/**
	 * Listens for clicks on a friend item in the list or gallery and opens the quick actions for it.
	 * In the gallery only the centered item reacts.
	 */
	private AdapterView.OnItemClickListener mFriendClickedHandler = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			if (listFriends != null) {
				selectedFriend = listFriends.get(position);
				if (selectedFriend != null) {
					// The parent's toString text includes its class name, which is how a cover
					// flow is told apart from the ListView.
					if (parent.toString().indexOf("CoverFlow") != -1) {
						CoverFlow gallery = (CoverFlow) findViewById(R.id.gallery);
						// A gallery item that is not the one currently selected opens no menu.
						if (gallery.getSelectedItemPosition() != position) {
							return;
						}
					}
					setQuickActions(v);
				}
			}
		}
	};

	private void setQuickActions(View v) {
		ActionItem profile_action = new ActionItem();
		profile_action.setTitle(getString(R.string.res_profile));
		// The profile entry ends up showing the friend's gamertag and remote picture, and tag 0
		// marks it for the listener.
		profile_action.setTitle(selectedFriend.getGamerTag());
		profile_action.setTag("0");
		profile_action.setRemoteImage(Parser.NoSpaces(selectedFriend.getGamerPic()));
		profile_action.setRemote(true);
		ActionItem games_action = new ActionItem();
		games_action.setTag("1");
		games_action.setTitle(getString(R.string.res_games));
		games_action.setIcon(getResources().getDrawable(R.drawable.juegos));
		ActionItem message_action = null;
		// Solo mostrar si estoy yo GOLD y el amigo no está pendiente
		if (gamer != null && gamer.isGold() && !selectedFriend.isPending() && !selectedFriend.isWaiting()) {
			message_action = new ActionItem();
			message_action.setTitle(getString(R.string.res_message));
			message_action.setTag("2");
			message_action.setIcon(getResources().getDrawable(R.drawable.message_new));
		}
		ActionItem add_action = null;
		// Solo mostrar para usuarios no-amigos
		if (!selectedFriend.isCurrentFriend()) {
			add_action = new ActionItem();
			add_action.setTag("3");
			add_action.setTitle(getString(R.string.res_addFriend));
			add_action.setIcon(getResources().getDrawable(R.drawable.amigosagregar));
		}
		// create QuickAction
		final QuickAction quickAction = new QuickAction(v.getContext());

		// add action items
		quickAction.addActionItem(profile_action);
		quickAction.addActionItem(games_action);
		if (message_action != null)
			quickAction.addActionItem(message_action);
		if (add_action != null)
			quickAction.addActionItem(add_action);

		// Show and set listener for action item clicked
		quickAction.show(v);
		// The menu is shown before the listener is attached. Each branch matches on the string tag
		// given to the items above, and the menu is dismissed after any item is handled.
		quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
			public void onItemClick(int pos, ActionItem action) {
				if (action.getTag().equalsIgnoreCase("0")) {
					Intent myFriend = new Intent(FriendFriendsActivity.this, FriendActivity.class);
					myFriend.putExtra("ar.com.lorvabex.xbox.FriendGamerTag", selectedFriend.getGamerTag());
					// REORDER_TO_FRONT brings an existing instance of the target activity forward
					// in the task instead of stacking a new one.
					myFriend.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					startActivity(myFriend);
				}
				if (action.getTag().equalsIgnoreCase("1")) {
					Intent gamesActivity = new Intent(FriendFriendsActivity.this, FriendGamesActivity.class);
					gamesActivity.putExtra("ar.com.lorvabex.xbox.FriendGamerTag", selectedFriend.getGamerTag());
					gamesActivity.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					startActivity(gamesActivity);
				}
				if (action.getTag().equalsIgnoreCase("2")) {
					Intent myMessage = new Intent(FriendFriendsActivity.this, MessageSendActivity.class);
					myMessage.putExtra("ar.com.lorvabex.xbox.MessageTo", selectedFriend.getGamerTag());
					myMessage.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					startActivity(myMessage);
				}
				if (action.getTag().equalsIgnoreCase("4")) {
					Intent myFriend = new Intent(FriendFriendsActivity.this, FriendFriendsActivity.class);
					myFriend.putExtra("ar.com.lorvabex.xbox.FriendGamerTag", selectedFriend.getGamerTag());
					myFriend.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					startActivity(myFriend);
				}
				if (action.getTag().equalsIgnoreCase("3")) {
					String newFriendTag = selectedFriend.getGamerTag();
					// Agregar Amigo
					// Send friendTag
					if (newFriendTag != null && newFriendTag.length() > 0) {
						ActionUser user;
						try {
							user = new ActionUser();
							user.execute(sURLRequest, newFriendTag);
						} catch (Exception e) {
						}
					}
				}
				quickAction.dismiss();
			}
		});
	}

	/**
	 * The list is refreshed in place and the existing adapter is notified.
	 */
	private void updateAdapter() {
		if (friends != null) {
			LogInternal.error("Update adapter");
			listFriends.clear();
			listFriends.addAll(friends.getFriends());
			// If no adapter is attached yet, getAdapter returns null and the notify call throws.
			// The catch then falls back to showFriends, which builds the adapter. This is the path
			// taken after the first fetch for an empty cache.
			try {
				if (Landscape) {
					CoverFlow gallery = (CoverFlow) findViewById(R.id.gallery);
					((MyfriendsLandListAdapter) gallery.getAdapter()).notifyDataSetChanged();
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
		// Only action code 2 is handled, and it closes this screen. Other codes are ignored.
		if (action == 2) {
			finish();
		}
	}

	@Override
	protected void onFinishBackground(String action, Serializable data) {

		if ("xbox_get_friend_friends".equalsIgnoreCase(action)) {
			// The progress bar is cleared even when the service returned no data. In that case the
			// previous list stays on screen.
			Working(false);
			if (data != null) {
				friends = (ListFriends) data;
				updateAdapter();
			}
		}
		if ("xbox_get_friend".equalsIgnoreCase(action)) {
			Working(false);
			if (data != null) {
				// initializeEvents returned before showFriends when the friend was not cached, so
				// the list is shown (or fetched) now.
				friend = (Gamer) data;
				showHeader();
				showFriends();
			}
		}
	}

	/**
	 * ActionUser is the {@link AsyncTask} that sends a friend action request in the background
	 * and shows the server's reply as a toast.
	 */
	class ActionUser extends AsyncTask<String, Integer, String> {
		@Override
		protected void onProgressUpdate(Integer... progress) {
			// This runs on the UI thread. doInBackground publishes progress before calling the
			// network, so the progress bar appears while the request is pending.
			Working(true);
		}

		@Override
		protected void onPostExecute(String result) {
			Working(false);
			if (result != null) {
				// The reply may contain HTML. Html.fromHtml renders it to plain text for the
				// toast, and a null reply only hides the progress bar.
				String s = Html.fromHtml(result).toString();
				Toast.makeText(getApplicationContext(), s, Toast.LENGTH_LONG).show();
			}
		}

		@Override
		protected String doInBackground(String... params) {
			publishProgress(0);
			return DataManager.setActionUser(params[0], params[1]);
		}
	}

	static class MyFriendHolder extends FastListAdapter.ViewHolder {
		TextView gamerTag;
		TextView header;
		TextView points;
		RemoteImageView icon;
		ImageView imageScore;
		TextView playing;

		/**
		 * The parameters come in a different order from the fields: header comes before gamertag.
		 * createHolder passes its views in this same order.
		 */
		public MyFriendHolder(TextView Header, TextView GamerTag, TextView Points, RemoteImageView Image, ImageView img, TextView Playing) {
			super();
			this.gamerTag = GamerTag;
			this.points = Points;
			this.icon = Image;
			this.header = Header;
			this.imageScore = img;
			this.playing = Playing;
		}
	}

	static class MyFriendLandHolder extends FastListAdapter.ViewHolder {
		TextView gamerTag;
		TextView zone;
		TextView playing;
		TextView points;
		RemoteImageView body;
		RemoteImageView icon;
		TableLayout back;
		RemoteImageView imgGameOne;
		RemoteImageView imgGameTwo;
		RemoteImageView imgGameThree;
		RemoteImageView imgGameFour;
		RemoteImageView imgGameFive;

		/**
		 * Image fills body, which holds the full-body avatar, and the last parameter ImageAvatar
		 * fills icon, which holds the head avatar.
		 */
		public MyFriendLandHolder(TextView GamerTag, RemoteImageView Image, TableLayout Background, RemoteImageView one, RemoteImageView two,
				RemoteImageView three, RemoteImageView four, RemoteImageView five, TextView Points, TextView Playing, TextView Zone,
				RemoteImageView ImageAvatar) {
			super();
			this.gamerTag = GamerTag;
			this.zone = Zone;
			this.playing = Playing;
			this.points = Points;
			this.body = Image;
			this.back = Background;
			this.imgGameOne = one;
			this.imgGameTwo = two;
			this.imgGameThree = three;
			this.imgGameFour = four;
			this.imgGameFive = five;
			this.icon = ImageAvatar;
		}
	}

	static class MyfriendsLandListAdapter extends FastListAdapter {
		public MyfriendsLandListAdapter(Context context, int viewid, List<Gamer> objects) {
			super(context, viewid, objects);
		}

		@Override
		protected void bindHolder(ViewHolder h) {
			MyFriendLandHolder mvh = (MyFriendLandHolder) h;
			Gamer mo = (Gamer) mvh.data;
			mvh.gamerTag.setText(mo.getGamerTag());
			LogInternal.log("Binder para : " + mo.getGamerTag());
			mvh.body.loadImage(Parser.NoSpaces(mo.getBodyGamerPic()), R.drawable.avatar_body,
					"avatar_body_" + Parser.NoSpaces(mo.getGamerTag()) + ".png");
			mvh.icon.loadImage(Parser.NoSpaces(mo.getGamerPic()), R.drawable.head_2, "avatar_" + Parser.NoSpaces(mo.getGamerTag()) + ".png");

			// Up to five recent game images are loaded, one slot per list entry. For example, a
			// list of three games fills slots one to three and leaves slots four and five
			// untouched.
			if (mo.getLastGames() != null) {
				if (mo.getLastGames().size() > 0) {
					mvh.imgGameOne.loadImage(mo.getLastGames().get(0), R.drawable.juegos);
				}
				if (mo.getLastGames().size() > 1) {
					mvh.imgGameTwo.loadImage(mo.getLastGames().get(1), R.drawable.juegos);
				}
				if (mo.getLastGames().size() > 2) {
					mvh.imgGameThree.loadImage(mo.getLastGames().get(2), R.drawable.juegos);
				}
				if (mo.getLastGames().size() > 3) {
					mvh.imgGameFour.loadImage(mo.getLastGames().get(3), R.drawable.juegos);
				}
				if (mo.getLastGames().size() > 4) {
					mvh.imgGameFive.loadImage(mo.getLastGames().get(4), R.drawable.juegos);
				}

			}

			// Online takes priority over pending or waiting, so an online gamer always gets the
			// online background.
			if (mo.isOnline())
				mvh.back.setBackgroundResource(R.drawable.friend_online);
			else if (mo.isPending() || mo.isWaiting())
				mvh.back.setBackgroundResource(R.drawable.friend_pending);
			else
				mvh.back.setBackgroundResource(R.drawable.bio);
			mvh.points.setText(mo.getGamerScore() + " ");
			// With no current game, the playing text is made INVISIBLE, so its space in the card
			// is kept.
			if (mo.getPlaying() != null) {
				mvh.playing.setText(mo.getPlaying());
				mvh.playing.setVisibility(TextView.VISIBLE);
			} else
				mvh.playing.setVisibility(TextView.INVISIBLE);

		}

		@Override
		protected ViewHolder createHolder(View v) {
			TextView gamertag = (TextView) v.findViewById(R.id.txtFriendGamerTag);
			RemoteImageView riv = (RemoteImageView) v.findViewById(R.id.imgBodyAvatar);
			TableLayout back = (TableLayout) v.findViewById(R.id.tbFriendBack);

			RemoteImageView one = (RemoteImageView) v.findViewById(R.id.imgGameOne);
			RemoteImageView two = (RemoteImageView) v.findViewById(R.id.imgGameTwo);
			RemoteImageView three = (RemoteImageView) v.findViewById(R.id.imgGameThree);
			RemoteImageView four = (RemoteImageView) v.findViewById(R.id.imgGameFour);
			RemoteImageView five = (RemoteImageView) v.findViewById(R.id.imgGameFive);
			RemoteImageView image = (RemoteImageView) v.findViewById(R.id.ImgFriendAvatar);
			TextView points = (TextView) v.findViewById(R.id.txtFriendAchievements);
			TextView playing = (TextView) v.findViewById(R.id.txtFriendPlaying);
			TextView zone = (TextView) v.findViewById(R.id.txtFriendZone);
			ViewHolder mvh = new MyFriendLandHolder(gamertag, riv, back, one, two, three, four, five, points, playing, zone, image);
			return mvh;
		}
	}

	private class MyfriendsListAdapter extends FastListAdapter {
		public MyfriendsListAdapter(Context context, int viewid, List<Gamer> objects) {
			super(context, viewid, objects);
		}

		@Override
		protected void bindHolder(ViewHolder h) {
			MyFriendHolder mvh = (MyFriendHolder) h;
			Gamer mo = (Gamer) mvh.data;
			mvh.gamerTag.setText(mo.getGamerTag());
			mvh.points.setText(String.valueOf(mo.getGamerScore()));
			mvh.icon.loadImage(Parser.NoSpaces(mo.getGamerPic()), R.drawable.head_2, "avatar_" + Parser.NoSpaces(mo.getGamerTag()) + ".png");
			LogInternal.log("binder para " + mo.getGamerTag() + ":" + mo.getState());
			// The section header is never used in this list, so it is hidden on every bind.
			mvh.header.setVisibility(TextView.GONE);
			if (mo.isOnline())
				mvh.gamerTag.setTextColor(getResources().getColor(R.color.online));
			else
				mvh.gamerTag.setTextColor(getResources().getColor(R.color.offline));
			// Si estoy pending o invitado => No muestro DATA
			mvh.points.setVisibility(TextView.VISIBLE);
			mvh.imageScore.setVisibility(ImageView.VISIBLE);
			if (mo.isPending() || mo.isWaiting()) {
				// The pending colour overrides the online or offline colour set just above.
				mvh.gamerTag.setTextColor(getResources().getColor(R.color.pending));
				mvh.points.setVisibility(TextView.GONE);
				mvh.imageScore.setVisibility(ImageView.GONE);

			}
			// Here the playing line uses GONE rather than INVISIBLE, so rows without a game
			// collapse that line.
			mvh.playing.setVisibility(TextView.VISIBLE);

			if (mo.getPlaying() != null)
				mvh.playing.setText(mo.getPlaying());
			else
				mvh.playing.setVisibility(TextView.GONE);
		}

		@Override
		protected ViewHolder createHolder(View v) {
			TextView gamertag = (TextView) v.findViewById(R.id.txtFriendGamerTag);
			TextView header = (TextView) v.findViewById(R.id.txtHeader);
			TextView points = (TextView) v.findViewById(R.id.txtFriendAchievements);
			RemoteImageView riv = (RemoteImageView) v.findViewById(R.id.ImgFriendAvatar);
			ImageView img = (ImageView) v.findViewById(R.id.imgFriendScore);
			TextView playing = (TextView) v.findViewById(R.id.txtFriendPlaying);
			ViewHolder mvh = new MyFriendHolder(header, gamertag, points, riv, img, playing);
			return mvh;
		}

	}
}
