/*
 * Shows one gamer's profile from the tag in the intent extra, first from the cached friend file
 * and then from FriendService, whose answer comes back through onFinishBackground.
 * initializeEvents wires the buttons, loads the caches and decides whether to refresh. showProfile
 * fills the views and uses the user's own cached profile and friends list to choose which action
 * rows appear. onNewIntent swaps in a new tag and repeats the same steps on a fresh layout.
 */
package ar.com.lorvabex.xbox.pro.ui;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import ar.com.lorvabex.imageLoader.RemoteImageView;
import ar.com.lorvabex.xbox.pro.Constants;
import ar.com.lorvabex.xbox.pro.R;
import ar.com.lorvabex.xbox.pro.TopActivity;
import ar.com.lorvabex.xbox.pro.logic.DataManager;
import ar.com.lorvabex.xbox.pro.logic.Parser;
import ar.com.lorvabex.xbox.pro.logic.services.FriendService;
import ar.com.lorvabex.xbox.pro.model.Gamer;
import ar.com.lorvabex.xbox.pro.model.ListFriends;
import ar.com.lorvabex.xbox.pro.util.LogInternal;
import ar.com.lorvabex.xbox.pro.util.Utilities;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

/**
 * Profile of one gamer (extra FriendGamerTag), with links to his games, friends, reviews, a message and a friend request.
 */
public class FriendActivity extends TopActivity {

	/**
	 * gamer is the user's own cached profile and friend the one shown; both are loaded lazily in
	 * initializeEvents.
	 */
	Gamer gamer = null;
	Gamer friend = null;
	String GamerTag = null;
	String FriendTag = null;
	/**
	 * Path of the friend-request action, with the country code taken when the activity is built.
	 */
	String sURLRequest = "/" + Utilities.getCountryCode() + "/Friends/Add";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		LogInternal.log("CREATE");
		Up = false;
		Down = false;
		Right = false;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.friendmain);
		// Without a stored GamerTag, initializeEvents wires the buttons but shows nothing.
		GamerTag = Utilities.getPreferenceString("GamerTag", null);
		FriendTag = getIntent().getStringExtra("ar.com.lorvabex.xbox.FriendGamerTag");
		initializeEvents();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes later getIntent calls return the new intent. Clearing friend makes
		// initializeEvents load the new tag's cache, while gamer stays because it is the user's
		// own profile.
		setIntent(intent);
		FriendTag = intent.getStringExtra("ar.com.lorvabex.xbox.FriendGamerTag");
		friend = null;
		// Re-inflating drops the previous gamer's texts and images before initializeEvents wires
		// the new views.
		setContentView(R.layout.friendmain);
		initializeEvents();
	}

	/**
	 * Shows either the progress bar or the refresh button, never both.
	 */
	private void Working(boolean bWork) {
		ProgressBar pbWorking = (ProgressBar) findViewById(R.id.pbWorking);
		ImageView btnRefresh = (ImageView) findViewById(R.id.btnRefresh);
		if (bWork) {
			pbWorking.setVisibility(View.VISIBLE);
			btnRefresh.setVisibility(View.GONE);
		} else {
			pbWorking.setVisibility(View.GONE);
			btnRefresh.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void initializeEvents() {
		LinearLayout LLMain = (LinearLayout) findViewById(R.id.LLMain);
		LLMain.setClickable(true);
		LLMain.setOnTouchListener(gestureListener);
		LinearLayout lProfile = (LinearLayout) findViewById(R.id.lProfile);
		lProfile.setClickable(true);
		lProfile.setOnTouchListener(gestureListener);

		findViewById(R.id.btnRefresh).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				getFriend();
			}
		});
		findViewById(R.id.btnGames).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				open(FriendGamesActivity.class, "ar.com.lorvabex.xbox.FriendGamerTag");
			}
		});
		findViewById(R.id.btnFriends).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (!DataManager.isAppPro()) {
					Utilities.showBuyPro(FriendActivity.this, false);
					return;
				}
				open(FriendFriendsActivity.class, "ar.com.lorvabex.xbox.FriendGamerTag");
			}
		});
		findViewById(R.id.btnReviews).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				open(UserReviewsActivity.class, "ar.com.lorvabex.xbox.GamerTag");
			}
		});
		findViewById(R.id.btnMessages).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				open(MessageSendActivity.class, "ar.com.lorvabex.xbox.MessageTo");
			}
		});
		findViewById(R.id.btnAdd).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					new ActionUser().execute(sURLRequest, FriendTag);
				} catch (Exception e) {
				}
			}
		});

		if (GamerTag == null || FriendTag == null)
			return;
		// Each file is read only while its field is null, so a profile already in memory is not
		// reloaded.
		if (gamer == null)
			gamer = Utilities.load(GamerTag + "_gamer.json");
		if (friend == null)
			friend = Utilities.load(FriendTag + Constants.FRIEND_FILE);
		if (friend != null)
			showProfile();
		// The value is in minutes, 0 turns the timed refresh off, and a value that isn't a number
		// makes parseLong throw. Example: with 60, a profile whose update or profile date is more
		// than 60 minutes back is fetched again. With no cache, the profile is always fetched.
		long refreshProfileInsideApp = Long.parseLong(Utilities.getPreferenceString("refreshProfileInsideApp", "60"));
		if (friend == null || (refreshProfileInsideApp > 0 && (Utilities.diffMinutes(friend.getUpdateDate(), new Date()) > refreshProfileInsideApp
				|| Utilities.diffMinutes(friend.getProfileDate(), new Date()) > refreshProfileInsideApp)))
			getFriend();
	}

	/**
	 * Every target gets the shown gamer's tag, under the extra name that target reads.
	 */
	private void open(Class<?> activity, String extra) {
		Intent intent = new Intent(this, activity);
		intent.putExtra(extra, FriendTag);
		startActivity(intent);
	}

	/**
	 * The fresh profile arrives later as ACTION_GET_FRIEND in onFinishBackground, which hides the
	 * progress bar again.
	 */
	private void getFriend() {
		if (FriendTag == null)
			return;
		Working(true);
		Intent friendService = new Intent(this, FriendService.class);
		friendService.putExtra("xbox_data", FriendTag);
		startService(friendService);
	}

	/**
	 * null and the literal text "null" leave the view's current text unchanged.
	 */
	private void setText(int id, String text) {
		TextView txt = (TextView) findViewById(id);
		if (text != null && !"null".equalsIgnoreCase(text))
			txt.setText(text);
	}

	private void showProfile() {
		LinearLayout LLMain = (LinearLayout) findViewById(R.id.LLMain);
		if (friend.isGold())
			LLMain.setBackgroundResource(R.drawable.background_gold);
		else
			LLMain.setBackgroundResource(R.drawable.background);
		// Avatar files are cached under the gamertag without spaces, the same names that the
		// friends list and QuickAction use.
		String tag = Parser.NoSpaces(friend.getGamerTag());
		RemoteImageView riv = (RemoteImageView) findViewById(R.id.imgSmallAvatar);
		riv.loadImage(Parser.NoSpaces(friend.getGamerPic()), R.drawable.head_2, "avatar_" + tag + ".png");
		RemoteImageView rivBody = (RemoteImageView) findViewById(R.id.imgBodyAvatar);
		rivBody.loadImage(Parser.NoSpaces(friend.getBodyGamerPic()), R.drawable.avatar_body, "avatar_body_" + tag + ".png");

		setText(R.id.txtGamerTag, friend.getGamerTag());
		setText(R.id.txtScore, "" + friend.getGamerScore());
		TextView txtMSPoints = (TextView) findViewById(R.id.txtMSPoints);
		txtMSPoints.setText("" + friend.getMSPoints());
		txtMSPoints.setVisibility(friend.getMSPoints() > 0 ? View.VISIBLE : View.GONE);
		setText(R.id.txtName, friend.getName());
		setText(R.id.txtLocation, friend.getLocation());
		setText(R.id.txtBio, friend.getBio());
		setText(R.id.txtZone, friend.getZone());
		setText(R.id.txtStatus, friend.getStatus());

		TextView txtBalloon = (TextView) findViewById(R.id.txtBalloon);
		// A profile without a motto leaves the balloon as the layout has it.
		if (friend.getMotto() != null && friend.getMotto().length() > 0) {
			txtBalloon.setText(friend.getMotto());
			txtBalloon.setTextColor(getResources().getColor(R.color.white));
			txtBalloon.setBackgroundResource(R.drawable.motto_balloon_new);
			txtBalloon.setVisibility(View.VISIBLE);
		}

		ArrayList<String> games = friend.getLastGames();
		int[] ids = { R.id.imgGameOne, R.id.imgGameTwo, R.id.imgGameThree, R.id.imgGameFour, R.id.imgGameFive };
		// Up to five recent game pictures; a shorter list fills only the first slots and leaves
		// the rest as they are.
		for (int i = 0; games != null && i < ids.length && i < games.size(); i++)
			((RemoteImageView) findViewById(ids[i])).loadImage(games.get(i), R.drawable.juegos);

		// A gamer in my own friends list (friend, pending or waiting) gets no request button.
		ListFriends friends = Utilities.load(GamerTag + Constants.FRIENDS_FILE);
		// -1 when the gamer is not in the list or no list is cached.
		int pos = (friends != null && friends.getFriends() != null) ? friends.getFriendPosition(FriendTag) : -1;
		// The list entry is used because it carries the pending and waiting state; an unknown
		// gamer falls back to the fetched profile.
		Gamer f = pos > -1 ? friends.getFriends().get(pos) : friend;
		// The request row also stays hidden on the user's own profile, compared without regard to
		// case.
		boolean add = pos == -1 && !FriendTag.equalsIgnoreCase(GamerTag);
		findViewById(R.id.linearAdd).setVisibility(add ? View.VISIBLE : View.GONE);
		// Messages need the user's own cached profile to be Gold.
		boolean message = gamer != null && gamer.isGold() && !f.isPending() && !f.isWaiting();
		findViewById(R.id.linearMessages).setVisibility(message ? View.VISIBLE : View.GONE);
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
		if (Constants.ACTION_GET_FRIEND.equalsIgnoreCase(action)) {
			// The progress bar is hidden for every friend answer, even one for another gamer or
			// one with no data; null data keeps the profile shown.
			Working(false);
			// FriendService may also answer for another screen's gamer.
			if (data != null && FriendTag != null && FriendTag.equalsIgnoreCase(((Gamer) data).getGamerTag())) {
				friend = (Gamer) data;
				showProfile();
			}
		}
	}

	/**
	 * Sends the friend request in the background and toasts the server's reply.
	 */
	class ActionUser extends AsyncTask<String, Integer, String> {
		@Override
		protected void onProgressUpdate(Integer... progress) {
			// Runs on the UI thread after publishProgress(0) in doInBackground, so the progress
			// shows while the request is out.
			Working(true);
		}

		@Override
		protected void onPostExecute(String result) {
			Working(false);
			// The reply is HTML, and fromHtml strips it to plain text for the toast; a null reply
			// shows nothing.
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
}
