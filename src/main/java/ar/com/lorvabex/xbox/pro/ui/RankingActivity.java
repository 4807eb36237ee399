/*
 * Shows a ranking of gamers in a list and lets the options menu switch between the whole ranking,
 * friends, the user's own place, a searched gamer or a typed position. Every request goes through
 * getRanking, which packs the row start, the friend tag and the me/fs flags into a Bundle. It
 * keeps that Bundle as lastRequest and starts RankingService with it under "xbox_data", so the
 * refresh button repeats the current view. Results come back through onFinishBackground and refill
 * the shared items list in place, so the adapter that was bound once picks them up. Tapping a row
 * opens FriendActivity for that gamer.
 */
package ar.com.lorvabex.xbox.pro.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import ar.com.lorvabex.imageLoader.RemoteImageView;
import ar.com.lorvabex.xbox.pro.Constants;
import ar.com.lorvabex.xbox.pro.R;
import ar.com.lorvabex.xbox.pro.TopActivity;
import ar.com.lorvabex.xbox.pro.logic.FastListAdapter;
import ar.com.lorvabex.xbox.pro.logic.Parser;
import ar.com.lorvabex.xbox.pro.logic.services.RankingService;
import ar.com.lorvabex.xbox.pro.model.Gamer;
import ar.com.lorvabex.xbox.pro.model.RankingItem;
import ar.com.lorvabex.xbox.pro.util.LogInternal;
import ar.com.lorvabex.xbox.pro.util.Utilities;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Ranking list filled by RankingService; the options menu picks all, friends, me, a gamer or a position.
 */
public class RankingActivity extends TopActivity {

	/**
	 * Loaded once in initializeEvents from "<GamerTag>_gamer.json"; it stays null when no tag is
	 * stored or the load finds nothing, and the header is then left as the layout has it.
	 */
	Gamer gamer;
	String GamerTag;
	/**
	 * The one list the adapter holds; it is only cleared and refilled, never replaced, so
	 * notifyDataSetChanged reaches the adapter.
	 */
	ArrayList<RankingItem> items = new ArrayList<RankingItem>();
	/**
	 * The last request sent; refresh resends it unchanged, so a refresh after a position jump
	 * reloads that position.
	 */
	Bundle lastRequest;
	/**
	 * Kept in a field because the button listeners read the dialog's views and dismiss it.
	 */
	Dialog dialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate, so they already hold while the parent's onCreate runs.
		Left = true;
		Up = false;
		Down = false;
		Right = false;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ranking);
		// Null when no tag is saved; the Me menu item then sends a null friend.
		GamerTag = Utilities.getPreferenceString("GamerTag", null);
		initializeEvents();
		// First load: row start "0", no friend, and neither me nor fs.
		getRanking(getString(R.string.res_AllRanking), "0", null, false, false);
	}

	/**
	 * While working, the refresh button is gone, so it cannot be pressed again until
	 * Working(false) runs in onFinishBackground.
	 */
	private void Working(boolean bWork) {
		ProgressBar pbWorking = (ProgressBar)findViewById(R.id.pbWorking);
		ImageView btnRefresh = (ImageView)findViewById(R.id.btnRefresh);
		if (bWork) {
			pbWorking.setVisibility(View.VISIBLE);
			btnRefresh.setVisibility(View.GONE);
		} else {
			pbWorking.setVisibility(View.GONE);
			btnRefresh.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * For example, a gamer search for "Foo" gives title "Foo", rowstart "0", friend "Foo", me
	 * true, fs false.
	 */
	private void getRanking(String title, String rowStart, String friend, boolean me, boolean fs) {
		Bundle b = new Bundle();
		b.putString("rowstart", rowStart);
		b.putString("friend", friend);
		b.putBoolean("me", me);
		b.putBoolean("fs", fs);
		// Stored before the service starts, so a refresh during loading repeats this request.
		lastRequest = b;
		((TextView)findViewById(R.id.txtRankingTitle)).setText(title);
		startRanking();
	}

	private void startRanking() {
		Working(true);
		Intent rankingService = new Intent(this, RankingService.class);
		rankingService.putExtra("xbox_data", lastRequest);
		startService(rankingService);
	}

	/** Shows an input dialog (go_position or search_user) and asks for that position or gamer with the trimmed text. */
	private void askInput(int layout, final int editId, int title, final boolean position) {
		dialog = new Dialog(this);
		dialog.setContentView(layout);
		dialog.setTitle(title);
		((Button)dialog.findViewById(R.id.ok_button)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Trimmed, so input of only spaces becomes "" and no request is made; the dialog
				// is dismissed either way.
				String text = ((EditText)dialog.findViewById(editId)).getText().toString().trim();
				dialog.dismiss();
				if (text.length() == 0) return;
				// The position text is sent as typed as the row start; the title is the position
				// string, a space, then that text.
				if (position)
					getRanking(getString(R.string.res_PositionRanking) + " " + text, text, null, false, false);
				else
					getRanking(text, "0", text, true, false);
			}
		});
		((Button)dialog.findViewById(R.id.cancel_button)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.ranking_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Unknown item ids fall through and return false.
		switch (item.getItemId()) {
		case R.id.mnu_AllRanking:
			getRanking(getString(R.string.res_AllRanking), "0", null, false, false);
			return true;
		case R.id.mnu_FriendsRanking:
			getRanking(getString(R.string.res_friends), "0", null, false, true);
			return true;
		case R.id.mnu_MeRanking:
			// Uses the stored tag with me=true, the same flags a gamer search sends.
			getRanking(getString(R.string.res_MeRanking), "0", GamerTag, true, false);
			return true;
		case R.id.mnu_UserRanking:
			askInput(R.layout.search_user, R.id.txtFriendGamerTag, R.string.res_enterGamertag, false);
			return true;
		case R.id.mnu_PositionRanking:
			askInput(R.layout.go_position, R.id.txtPosition, R.string.res_enterPosition, true);
			return true;
		}
		return false;
	}

	@Override
	protected void initializeEvents() {
		LinearLayout LLMain = (LinearLayout)findViewById(R.id.LLMain);
		LLMain.setClickable(true);
		LLMain.setOnTouchListener(gestureListener);

		ListView sv = (ListView)findViewById(R.id.listViewItems);
		sv.setOnTouchListener(gestureListener);
		// Bound once over items; later results reach the list only through notifyDataSetChanged.
		sv.setAdapter(new MyRankingListAdapter(this, R.layout.rankingitem, items));
		sv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				Intent myFriend = new Intent(RankingActivity.this, FriendActivity.class);
				// The position indexes items directly, since the adapter shows that same list.
				myFriend.putExtra("ar.com.lorvabex.xbox.FriendGamerTag", items.get(position).getGamerTag());
				myFriend.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
				startActivity(myFriend);
			}
		});

		ImageView btnRefresh = (ImageView)findViewById(R.id.btnRefresh);
		btnRefresh.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startRanking();
			}
		});

		// With no stored tag the method returns here, leaving the avatar, tag and background
		// untouched.
		if (gamer == null) {
			if (GamerTag == null) return;
			gamer = Utilities.load(GamerTag + "_gamer.json");
		}

		if (gamer != null) {
			RemoteImageView riv = (RemoteImageView)findViewById(R.id.imgSmallAvatar);
			// The avatar is cached under "avatar_" plus the tag without spaces plus ".png", with
			// head_2 shown until it loads.
			riv.loadImage(Parser.NoSpaces(gamer.getGamerPic()), R.drawable.head_2, "avatar_" + Parser.NoSpaces(gamer.getGamerTag()) + ".png");
			TextView txt = (TextView)findViewById(R.id.txtGamerTag);
			txt.setText("" + gamer.getGamerTag());
			if (gamer.isGold())
				LLMain.setBackgroundResource(R.drawable.background_gold);
			else
				LLMain.setBackgroundResource(R.drawable.background);
		}
	}

	@Override
	protected void onFinishBackground(String action, Serializable data) {
		LogInternal.log("action:" + action);
		// The action is compared ignoring case; any other action is ignored.
		if (Constants.ACTION_GET_RANKING.equalsIgnoreCase(action)) {
			// The spinner stops even when data is null; the old rows then stay.
			Working(false);
			if (data != null) {
				items.clear();
				// The data is cast to a list of RankingItem and copied into items.
				items.addAll((ArrayList<RankingItem>)data);
				ListView sv = (ListView)findViewById(R.id.listViewItems);
				((MyRankingListAdapter)sv.getAdapter()).notifyDataSetChanged();
				// Jumps back to the first row so a new ranking starts at its top.
				sv.setSelection(0);
			}
		}
	}

	@Override
	protected void setAction(int action) {
		// Only action 2 is handled, closing the screen; every other value is ignored.
		if (action == 2) {
			finish();
		}
	}

	/**
	 * Holds a row's seven views, looked up once in createHolder so binding does no lookups.
	 */
	static class MyRankingHolder extends FastListAdapter.ViewHolder {
		TextView Ranking;
		RemoteImageView Image;
		TextView GamerTag;
		TextView Score;
		TextView Motto;
		TextView Games;
		TextView Achievements;

		public MyRankingHolder(TextView ranking, RemoteImageView image, TextView gamerTag, TextView score, TextView motto, TextView games, TextView achievements) {
			Ranking = ranking;
			Image = image;
			GamerTag = gamerTag;
			Score = score;
			Motto = motto;
			Games = games;
			Achievements = achievements;
		}
	}

	private class MyRankingListAdapter extends FastListAdapter {
		public MyRankingListAdapter(Context context, int viewid, List<RankingItem> objects) {
			super(context, viewid, objects);
		}

		@Override
		protected void bindHolder(ViewHolder h) {
			MyRankingHolder mvh = (MyRankingHolder)h;
			RankingItem mo = (RankingItem)mvh.data;
			// Numbers are turned into text with String.valueOf, as setText with a bare int would
			// treat it as a resource id.
			mvh.Ranking.setText(String.valueOf(mo.getRanking()));
			mvh.Image.loadImage(Parser.NoSpaces(mo.getGamerPic()), R.drawable.head_2, "avatar_" + Parser.NoSpaces(mo.getGamerTag()) + ".png");
			mvh.GamerTag.setText(mo.getGamerTag());
			mvh.Score.setText(String.valueOf(mo.getScore()));
			mvh.Motto.setText(mo.getMotto());
			// Shows the localized label, a colon and the count, e.g. "<games>: 12".
			mvh.Games.setText(getString(R.string.res_games) + ": " + mo.getGamesPlayed());
			mvh.Achievements.setText(getString(R.string.res_achievements) + ": " + mo.getTotalAchievements());
		}

		@Override
		protected ViewHolder createHolder(View v) {
			// The argument order must match MyRankingHolder's constructor, as every parameter is a
			// view of a similar type.
			return new MyRankingHolder((TextView)v.findViewById(R.id.txtRanking), (RemoteImageView)v.findViewById(R.id.imgAvatar),
					(TextView)v.findViewById(R.id.txtGamerTag), (TextView)v.findViewById(R.id.txtScore),
					(TextView)v.findViewById(R.id.txtMotto), (TextView)v.findViewById(R.id.txtGames),
					(TextView)v.findViewById(R.id.txtAchievements));
		}
	}
}
