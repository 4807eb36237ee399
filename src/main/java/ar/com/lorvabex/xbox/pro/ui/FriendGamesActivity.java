/*
 * Shows a side-by-side comparison of the user's and a friend's games, reading cached JSON files
 * first and fetching from GamesFriendService when the cache is missing or older than an hour.
 * onCreate reads both gamer tags and sets up the header, then onResume draws the list through
 * writeGamesValues. getGames starts the service, and onFinishBackground hands its result back into
 * writeGamesValues. The shared field times limits how many fetches an empty or stale result can
 * start, and listGames is the one list the adapter and the row click handler both index.
 */
package ar.com.lorvabex.xbox.pro.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TextView;

import ar.com.lorvabex.imageLoader.RemoteImageView;
import ar.com.lorvabex.xbox.pro.R;
import ar.com.lorvabex.xbox.pro.TopActivity;
import ar.com.lorvabex.xbox.pro.logic.FastListAdapter;
import ar.com.lorvabex.xbox.pro.logic.Parser;
import ar.com.lorvabex.xbox.pro.logic.services.GamesFriendService;
import ar.com.lorvabex.xbox.pro.model.GameFriend;
import ar.com.lorvabex.xbox.pro.model.Gamer;
import ar.com.lorvabex.xbox.pro.model.ListFriendGames;
import ar.com.lorvabex.xbox.pro.util.LogInternal;
import ar.com.lorvabex.xbox.pro.util.Utilities;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FriendGamesActivity extends TopActivity {
	/**
	 * Set by Working; the shown code never reads it.
	 */
	boolean bWorking = false;
	String FriendTag = "";
	String GamerTag = "";
	ListFriendGames games = null;
	/**
	 * The same object is handed to every MyGamesListAdapter, so it is cleared and refilled rather
	 * than replaced, and row positions index into it.
	 */
	ArrayList<GameFriend> listGames = new ArrayList<GameFriend>();
	Gamer friend;
	Gamer gamer;
	/**
	 * Starts at 1 so a missing cache can start one fetch. It becomes 2 after that fetch, and
	 * onFinishBackground holds it at 0 while drawing.
	 */
	int times = 1;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Inherited flags, cleared before super.onCreate runs.
		Up = false;
		Down = false;
		Right = false;
		LogInternal.log("CREATE");

		super.onCreate(savedInstanceState);
		FriendTag = getIntent().getStringExtra(
				"ar.com.lorvabex.xbox.FriendGamerTag");

		// Stays null when the preference is unset, which makes initializeEvents skip the header.
		GamerTag = Utilities.getPreferenceString("GamerTag", null);

		setContentView(R.layout.games_friend);

		// Needs the layout set just above, since it looks up views by id.
		initializeEvents();
	}

	@Override
	public void onResume() {
		LogInternal.log("RESUME");
		super.onResume();
		// Runs on each return to the screen, so cached data is redrawn and its age checked every
		// time.
		writeGamesValues();
	}

	private void Working(boolean bWork) {
		bWorking = bWork;
		ProgressBar pbWorking = (ProgressBar) findViewById(R.id.pbWorking);
		// The friend's avatar is also the refresh button; hiding it while the spinner shows stops
		// a second tap from starting another fetch.
		ImageView btnRefresh = (ImageView) findViewById(R.id.imgFriendSmallAvatar);
		if (bWork) {
			pbWorking.setVisibility(View.VISIBLE);
			btnRefresh.setVisibility(View.GONE);
		} else {
			pbWorking.setVisibility(View.GONE);
			btnRefresh.setVisibility(View.VISIBLE);
		}
	}

	private void getGames() {
		// The spinner stays up until onFinishBackground calls Working(false).
		Working(true);
		Intent gamesService = new Intent(this, GamesFriendService.class);
		gamesService.putExtra("xbox_data", FriendTag);
		startService(gamesService);
	}

	private void writeGamesValues() {
		// Loaded only once; after that the cache file is read again only if games is still null.
		if (games == null) {
			if (FriendTag == null)
				return;
			games = (ListFriendGames) Utilities
					.load(FriendTag + "_games.json");
		}
		if (games != null && games.getGames() != null
				&& games.getGames().size() > 0) {
			// With ShowZeroProgress off, only games where both players have points above zero are
			// kept: the filtered result replaces games' own list before the rows are copied.
			if (!Utilities.getPreferenceBoolean("ShowZeroProgress", true)) {
				ArrayList<GameFriend> gs = new ArrayList<GameFriend>();
				int iSize = games.getGames().size();
				for (int gz = 0; gz < iSize; gz++) {
					GameFriend gf = games.getGames().get(gz);
					// A value of -1 marks a side that has not played, so it is removed too. For
					// example (10, 0) and (-1, 5) are dropped, while (5, 3) is kept.
					if (gf.getMyPoints() > 0 && gf.getFriendPoints() > 0)
						gs.add(gf);
				}
				// Because the filtered list is written back, a later call with the same games
				// filters an already filtered list.
				games.setGames(gs);
			}
			listGames.clear();
			listGames.addAll(games.getGames());

			TextView txt = (TextView) findViewById(R.id.txtAchievements);
			txt.setText("" + games.getMyPoints());
			TextView txt1 = (TextView) findViewById(R.id.txtGames);
			txt1.setText("" + games.getMyGames());
			TextView txt2 = (TextView) findViewById(R.id.txtProgress);
			txt2.setText(games.getMyProgress() + "%");

			TextView txt3 = (TextView) findViewById(R.id.txtFriendAchievements);
			txt3.setText("" + games.getFriendPoints());
			TextView txt4 = (TextView) findViewById(R.id.txtFriendGames);
			txt4.setText("" + games.getFriendGames());
			TextView txt5 = (TextView) findViewById(R.id.txtFriendProgress);
			txt5.setText(games.getFriendProgress() + "%");

			ProgressBar pb = (ProgressBar) findViewById(R.id.prProgress);
			pb.setProgress(games.getMyProgress());
			ProgressBar pb1 = (ProgressBar) findViewById(R.id.prFriendProgress);
			pb1.setProgress(games.getFriendProgress());

			ListView sv = (ListView) findViewById(R.id.listViewItems);
			sv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					Intent myAchievements = new Intent(FriendGamesActivity.this,
							FriendAchievementsActivity.class);
					// Use the list the adapter shows so the position matches
					String sGameId = listGames.get(position).getIdGame();
					myAchievements.putExtra("ar.com.lorvabex.xbox.GameId",
							sGameId);
					myAchievements.putExtra(
							"ar.com.lorvabex.xbox.FriendGamerTag",
							FriendTag);
					myAchievements
							.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
					startActivity(myAchievements);
				}
			});
			// A new adapter is set on each call over the refilled listGames.
			sv.setAdapter(new MyGamesListAdapter(this,
					R.layout.game_friend_item, listGames));
			// Cached data older than 60 minutes is shown first and then refreshed in the
			// background. times is reset so a later empty result can still trigger one retry.
			// It is 0 while a fetched result is drawn, and then no fetch starts.
			if (times > 0 && Utilities.diffMinutes(games.getUpdateDate(), new Date()) > 60) {
				times = 1;
				getGames();
			}
		} else if (times == 1) {
			times++;
			getGames();
		}
	}

	@Override
	protected void initializeEvents() {
		LinearLayout LLMain = (LinearLayout) findViewById(R.id.LLMain);
		LLMain.setSoundEffectsEnabled(false);
		LLMain.setOnTouchListener(gestureListener);
		ListView sv = (ListView) findViewById(R.id.listViewItems);
		sv.setOnTouchListener(gestureListener);
		ImageView btnRefresh = (ImageView) findViewById(R.id.imgFriendSmallAvatar);
		btnRefresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getGames();
			}
		});
		// Each profile is read from its JSON cache only while the field is null. A null FriendTag
		// returns before the gamer profile is loaded as well.
		if (friend == null) {
			if (FriendTag == null)
				return;
			friend = Utilities.load(FriendTag + "_friend.json");
		}

		if (gamer == null) {
			if (GamerTag == null)
				return;
			gamer = Utilities.load(GamerTag + "_gamer.json");
		}
		// If either cache file is missing, the header text, avatars and background keep their
		// layout defaults.
		if (gamer != null && friend != null) {
			RemoteImageView riv = (RemoteImageView) findViewById(R.id.imgSmallAvatar);
			riv.loadImage(Parser.NoSpaces(gamer.getGamerPic()),
					R.drawable.head_2, "avatar_"
							+ Parser.NoSpaces(gamer.getGamerTag()) + ".png");
			TextView txt = (TextView) findViewById(R.id.txtGamerTag);
			txt.setText(gamer.getGamerTag() + "\nvs.\n" + friend.getGamerTag());
			// The background follows the user's account, not the friend's.
			if (gamer.isGold())
				LLMain.setBackgroundResource(R.drawable.background_gold);
			else
				LLMain.setBackgroundResource(R.drawable.background);
			RemoteImageView riv1 = (RemoteImageView) findViewById(R.id.imgFriendSmallAvatar);
			riv1.loadImage(Parser.NoSpaces(friend.getGamerPic()),
					R.drawable.head_2, "avatar_"
							+ Parser.NoSpaces(friend.getGamerTag()) + ".png");
		}
	}

	@Override
	protected void setAction(int action) {
		// Only action 2 is handled, and it closes the screen; any other value is ignored.
		if (action == 2)
			finish();
	}

	/**
	 * Keeps a row's views, found once in createHolder, so bindHolder can fill them without looking
	 * them up again.
	 */
	static class MyGameHolder extends FastListAdapter.ViewHolder {
		TextView title;
		RemoteImageView image;
		ProgressBar _progressBar;
		ProgressBar _progressBarFriend;
		TextView achievements;
		TextView achievementsFriend;
		TextView points;
		TextView pointsFriend;
		TextView progress;
		TextView progressFriend;
		TextView played;
		TextView playedFriend;

		TableLayout tableMe;
		TableLayout tableFriend;

		public MyGameHolder(TextView Title, RemoteImageView Image,
				ProgressBar progressBar, ProgressBar progressBarFriend,
				TextView Achievements, TextView AchievementsFriend,
				TextView Points, TextView PointsFriend, TextView Progress,
				TextView ProgressFriend, TextView Played,
				TextView PlayedFriend, TableLayout TableMe,
				TableLayout TableFriend) {
			title = Title;
			image = Image;
			_progressBar = progressBar;
			_progressBarFriend = progressBarFriend;
			achievements = Achievements;
			achievementsFriend = AchievementsFriend;
			points = Points;
			pointsFriend = PointsFriend;
			progress = Progress;
			progressFriend = ProgressFriend;
			played = Played;
			playedFriend = PlayedFriend;
			tableMe = TableMe;
			tableFriend = TableFriend;
		}
	}

	private class MyGamesListAdapter extends FastListAdapter {
		public MyGamesListAdapter(Context context, int viewid,
				List<GameFriend> objects) {
			super(context, viewid, objects);
		}

		@Override
		protected void bindHolder(FastListAdapter.ViewHolder h) {
			MyGameHolder mvh = (MyGameHolder) h;
			// The row's GameFriend comes from the data field the holder inherits.
			GameFriend mo = (GameFriend) mvh.data;
			mvh.title.setText(mo.getTitle());

			// -1 points shows the not-played label for this side instead of the stats. INVISIBLE
			// keeps the space, so both halves of the row stay aligned.
			if (mo.getMyPoints() == -1) {
				mvh.played.setVisibility(View.VISIBLE);
				mvh.tableMe.setVisibility(View.INVISIBLE);
				mvh.progress.setVisibility(View.INVISIBLE);
				mvh._progressBar.setVisibility(View.INVISIBLE);
			} else {
				mvh.tableMe.setVisibility(View.VISIBLE);
				mvh.progress.setVisibility(View.VISIBLE);
				mvh._progressBar.setVisibility(View.VISIBLE);
				mvh.played.setVisibility(View.INVISIBLE);
				mvh.progress.setText(mo.getProgress() + "%");
				mvh._progressBar.setProgress(mo.getProgress());
				// Shown as earned over total, e.g. 12/50 achievements and 300/1000 points.
				mvh.achievements.setText(mo.getMyAchievements() + "/"
						+ mo.getAchievements());
				mvh.points.setText(mo.getMyPoints() + "/" + mo.getPoints());
			}
			if (mo.getFriendPoints() == -1) {
				mvh.playedFriend.setVisibility(View.VISIBLE);
				mvh.tableFriend.setVisibility(View.INVISIBLE);
				mvh.progressFriend.setVisibility(View.INVISIBLE);
				mvh._progressBarFriend.setVisibility(View.INVISIBLE);
			} else {
				mvh.tableFriend.setVisibility(View.VISIBLE);
				mvh.progressFriend.setVisibility(View.VISIBLE);
				mvh._progressBarFriend.setVisibility(View.VISIBLE);
				mvh.playedFriend.setVisibility(View.INVISIBLE);
				mvh.progressFriend.setText(mo.getFriendProgress() + "%");
				mvh._progressBarFriend.setProgress(mo.getFriendProgress());
				// The friend's counts are divided by the same game totals as the user's.
				mvh.achievementsFriend.setText(mo.getFriendAchievements() + "/"
						+ mo.getAchievements());
				mvh.pointsFriend.setText(mo.getFriendPoints() + "/"
						+ mo.getPoints());
			}
			// The game image is cached under the game id, with the default drawable passed in too.
			mvh.image.loadImage(mo.getImage(), R.drawable.xboxcom,
					mo.getIdGame() + ".jpg");
		}

		@Override
		protected FastListAdapter.ViewHolder createHolder(View v) {
			TextView title = (TextView) v.findViewById(R.id.txtGameTitle);
			RemoteImageView riv = (RemoteImageView) v.findViewById(R.id.imgGame);
			ProgressBar pb = (ProgressBar) v.findViewById(R.id.prProgress);
			ProgressBar pbf = (ProgressBar) v.findViewById(R.id.prFriendProgress);
			TextView ach = (TextView) v.findViewById(R.id.txtAchievements);
			TextView achF = (TextView) v.findViewById(R.id.txtFriendAchievements);
			TextView points = (TextView) v.findViewById(R.id.txtPoints);
			TextView pointsF = (TextView) v.findViewById(R.id.txtFriendPoints);
			TextView pr = (TextView) v.findViewById(R.id.txtProgress);
			TextView prF = (TextView) v.findViewById(R.id.txtFriendProgress);
			TextView pl = (TextView) v.findViewById(R.id.txtPlayed);
			TextView plF = (TextView) v.findViewById(R.id.txtFriendPlayed);

			TableLayout tb = (TableLayout) v.findViewById(R.id.tblMe);
			TableLayout tbF = (TableLayout) v.findViewById(R.id.tblFriend);
			MyGameHolder mvh = new MyGameHolder(title, riv, pb, pbf, ach,
					achF, points, pointsF, pr, prF, pl, plF, tb, tbF);
			return mvh;
		}
	}

	@Override
	protected void onFinishBackground(String action, Serializable data) {
		// Other background actions reaching this screen are ignored.
		if ("xbox_get_friend_games".equalsIgnoreCase(action)) {
			// Hidden before the null check, so the spinner also stops when no data comes back.
			Working(false);
			if (data != null) {
				// A null result leaves the previous games in place and starts no redraw.
				games = (ListFriendGames) data;
				// A result over an hour old (the service's cache, or no network) starts no new
				// fetch, which would only bring the same result back.
				int iTimes = times;
				times = 0;
				writeGamesValues();
				// The saved value is restored so later onResume calls keep the same retry state as
				// before this result.
				times = iTimes;
			}
		}
	}

}
