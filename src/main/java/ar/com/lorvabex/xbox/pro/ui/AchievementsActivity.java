/*
 * Shows one game's achievements for a gamer tag, as a vertical list in portrait or a cover flow in
 * landscape. Data comes from a JSON cache file named from the gamer tag and game id. When that
 * file is missing, empty or more than an hour old, AchievementsService is started, and its result
 * arrives in onFinishBackground. The displayed list is a sorted copy that holds the same
 * Achievement objects as the cached ListAchievements, so a status toggled from the quick-action
 * menu changes both before the totals are recomputed and the cache is saved. initializeEvents
 * looks up views, so it must run after each setContentView.
 */
package ar.com.lorvabex.xbox.pro.ui;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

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
import ar.com.lorvabex.xbox.pro.logic.services.AchievementsService;
import ar.com.lorvabex.xbox.pro.model.Achievement;
import ar.com.lorvabex.xbox.pro.model.Game;
import ar.com.lorvabex.xbox.pro.model.Gamer;
import ar.com.lorvabex.xbox.pro.model.ListAchievements;
import ar.com.lorvabex.xbox.pro.util.LogInternal;
import ar.com.lorvabex.xbox.pro.util.Utilities;

import java.io.Serializable;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class AchievementsActivity extends TopActivity {

	/**
	 * Set from the current orientation in onCreate and on every configuration change; it chooses
	 * between the CoverFlow and the ListView in both writeAchievementsValues and changeAdapter.
	 */
	private boolean Landscape;
	/**
	 * Kept so that onConfigurationChanged can restore the spinner or refresh button on the freshly
	 * inflated layout.
	 */
	private boolean bWorking = false;
	String GamerTag = null;

	Game game;
	Gamer gamer;
	ListAchievements achievements;

	/**
	 * Sorted copy shown by the adapters; its elements are the same objects as
	 * achievements.getAchievements(), but its order is independent of that list.
	 */
	ArrayList < Achievement > list = new ArrayList < Achievement > ();

	/**
	 * Allows only one service request from writeAchievementsValues while the data stays empty: 1
	 * permits a request and is then bumped to 2. The refresh button and the stale-data check reset
	 * it to 1.
	 */
	int times = 1;

	/**
	 * The last tapped achievement; the quick-action callback reads this field at click time, so it
	 * acts on whichever item was tapped most recently.
	 */
	Achievement ach;

	/**
	 * Shared by the ListView and the CoverFlow, so position always indexes the sorted list.
	 */
	private AdapterView.OnItemClickListener mAchievementClickedHandler =
		new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView < ? > parent, final View v, int position, long id) {
				// The parent's toString text is the only thing used to tell a CoverFlow parent
				// from the ListView.
				String Parent = parent.toString();
				LogInternal.log(Parent);

				// In the cover flow only the centered item reacts to clicks
				if (Parent.indexOf("CoverFlow") != -1) {
					CoverFlow gallery = (CoverFlow) findViewById(R.id.gallery);
					LogInternal.log("SelectedPosition: " + gallery.getSelectedItemPosition());
					if (gallery.getSelectedItemPosition() != position) {
						return;
					}
				}

				LogInternal.log("Position: " + position);
				ach = list.get(position);

				// Secret achievements never open a menu.
				if (!ach.isSecret()) {

					ActionItem progress_action = new ActionItem();
					progress_action.setTitle(getString(R.string.res_inProgress));
					progress_action.setIcon(getResources().getDrawable(R.drawable.trofeos_progreso));

					ActionItem pending_action = new ActionItem();
					pending_action.setTitle(getString(R.string.res_dismiss));
					pending_action.setIcon(getResources().getDrawable(R.drawable.siguiente));

					final QuickAction quickAction = new QuickAction(v.getContext());
					boolean showQuickAction = false;

					// Status -1 offers the in-progress action and status 0 offers dismiss; any
					// other status, such as 1, opens no menu.
					if (ach.getStatus() == -1) {
						showQuickAction = true;
						quickAction.addActionItem(progress_action);
					}
					if (ach.getStatus() == 0) {
						showQuickAction = true;
						quickAction.addActionItem(pending_action);
					}

					if (showQuickAction) {
						quickAction.setAnimStyle(5);
						quickAction.show(v);

						quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
							public void onItemClick(int pos, ActionItem tag) {
								// Flips between the two menu states: a 0 becomes -1, and anything
								// else (here -1) becomes 0.
								if (ach.getStatus() == 0)
									ach.setStatus(-1);
								else
									ach.setStatus(0);

								// The entry is found again in the full list, because `position`
								// indexes the sorted copy in `list`, which holds the same objects.
								int position = achievements.getAchievements().indexOf(ach);
								achievements.getAchievements().set(position, ach);
								// Order matters: the list is re-sorted first (sorting by status
								// can move the entry), then the totals are recomputed, then the
								// adapter redraws.
								sortAchievements();
								updateProgress();
								changeAdapter();

								quickAction.dismiss();

								// Same file name that writeAchievementsValues loads, so the
								// toggled status survives the next launch.
								Utilities.save(achievements, GamerTag + "_achievements_" + ach.getIdGame() + ".json");
							}
						});
					}
				}
			}
		};

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		LogInternal.log("CREATE");
		Up = false;
		Right = false;
		Down = false;
		super.onCreate(savedInstanceState);

		// Both extras are required later: the game id builds the cache file name and the service
		// request, and the tag builds every cache name.
		game = (Game) getIntent().getExtras().get("ar.com.lorvabex.xbox.Game");
		GamerTag = getIntent().getExtras().getString("ar.com.lorvabex.xbox.GamerTag");

		Landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		setContentView(R.layout.achievements);
		initializeEvents();
	}

	/** Rebuilds the layout for the new orientation */
	@Override
	public void onConfigurationChanged(android.content.res.Configuration newConfig) {
		LogInternal.log("CONFIGCHANGED");
		super.onConfigurationChanged(newConfig);
		// The new layout has fresh views with no adapter, so changeAdapter fails its cast there
		// and falls back to writeAchievementsValues, which binds the data again.
		setContentView(R.layout.achievements);
		Landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		Working(bWorking);
		initializeEvents();
		changeAdapter();
	};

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
	public void onStart() {
		LogInternal.log("START");
		super.onStart();
	}

	@Override
	public void onPause() {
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
		// Achievement data is bound on every resume rather than in onCreate; the first resume
		// loads the cache or starts the service.
		writeAchievementsValues();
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

	/**
	 * Shows the progress bar and hides the refresh button while true, and the reverse when false.
	 */
	private void Working(boolean bWork) {
		bWorking = bWork;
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

	/**
	 * Fills the header from the intent's Game; nothing is written when game is null. The
	 * dateFormat preference is stored as a string and parsed to an int, with "0" as the default.
	 */
	private void writeGameValues() {

		if (game != null) {

			ProgressBar pb = (ProgressBar) findViewById(R.id.prGameProgress);
			pb.setProgress(game.getProgress());

			TextView txt = (TextView) findViewById(R.id.txtGameTitle);
			txt.setText(game.getTitle());

			txt = (TextView) findViewById(R.id.txtGameProgress);
			txt.setText(game.getProgress() + "%");

			txt = (TextView) findViewById(R.id.txtPointsGame);
			txt.setText(game.getMyPoints() + "/" + game.getPoints());

			txt = (TextView) findViewById(R.id.txtScoreGame);
			txt.setText(game.getMyAchievements() + "/" + game.getAchievements());

			txt = (TextView) findViewById(R.id.txtLastPlayed);
			if (game.getLastPlayed() != null)
				txt.setText(Utilities.getDate(Integer.parseInt(Utilities.getPreferenceString("dateFormat", "0")), game.getLastPlayed()));
			else
				txt.setText("");

			RemoteImageView iv = (RemoteImageView) findViewById(R.id.imgGame);
			// The cover is cached under the game id plus ".jpg", with the xboxcom drawable as
			// placeholder.
			iv.loadImage(game.getImage(), R.drawable.xboxcom, game.getIdGame() + ".jpg");
			iv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setQuickActions(v, game);
				}
			});
		}
	}

	/**
	 * Loads the cache once, then either requests data or binds it to the view chosen by
	 * orientation.
	 */
	private void writeAchievementsValues() {

		if (achievements == null) {

			// Without a tag or game no cache name can be built, so nothing is shown.
			if (GamerTag == null || game == null) return;

			achievements = Utilities.load(GamerTag + "_achievements_" + game.getIdGame() + ".json");
		}

		// An empty or missing result triggers one service request; later calls do nothing until
		// times is reset.
		if (achievements == null || achievements.getAchievements() == null || achievements.getAchievements().size() <= 0) {
			if (times == 1) {
				times++;
				getAchievements();
			}
		} else {
			// Copying, rather than aliasing, keeps sorting from reordering the cached list.
			list.clear();
			list.addAll(achievements.getAchievements());

			sortAchievements();
			updateProgress();

			MyAchievementsListAdapter adapter = null;

			if (Landscape) {
				CoverFlow gallery = (CoverFlow) findViewById(R.id.gallery);
				gallery.setMaxRotationAngle(50);
				gallery.setSpacing(-10);
				gallery.setAngle(false);
				gallery.setAlpha(true);
				gallery.setOnItemClickListener(mAchievementClickedHandler);
				adapter = new MyAchievementsListAdapter(this, R.layout.gallery_achievementitem, list);
				gallery.setAdapter(adapter);
			} else {
				ListView sv = (ListView) findViewById(R.id.listViewItems);
				sv.setOnItemClickListener(mAchievementClickedHandler);
				adapter = new MyAchievementsListAdapter(this, R.layout.achievementitem, list);
				sv.setAdapter(adapter);
			}

			// Refresh from the service when the cached data is older than an hour
			if (Utilities.diffMinutes(achievements.getUpdated(), new Date()) > 60) {
				times = 1;
				getAchievements();
			}
		}
	}

	/**
	 * Calculate recomputes the totals on the ListAchievements object before the finished, progress
	 * and pending counts are written to the header.
	 */
	private void updateProgress() {
		if (achievements != null) {

			achievements.Calculate();

			TextView txt = (TextView) findViewById(R.id.txtEarned);
			txt.setText("" + achievements.getFinished());

			txt = (TextView) findViewById(R.id.txtProgress);
			txt.setText("" + achievements.getProgress());

			txt = (TextView) findViewById(R.id.txtMissing);
			txt.setText("" + achievements.getPending());
		}
	}

	/**
	 * Caches the six child views of one row so that binding needs no further view lookups.
	 */
	static class MyAchievementHolder extends FastListAdapter.ViewHolder {
		TextView title;
		TextView description;
		TextView points;
		RemoteImageView icon;
		TextView earned;
		ImageView status;

		public MyAchievementHolder(
			TextView Title,
			TextView Description,
			TextView Points,
			RemoteImageView Image,
			TextView last,
			ImageView Status) {
			this.title = Title;
			this.description = Description;
			this.points = Points;
			this.icon = Image;
			this.earned = last;
			this.status = Status;
		}
	}

	/**
	 * Works with both row layouts; each one must contain every view id that createHolder looks up.
	 */
	public class MyAchievementsListAdapter extends FastListAdapter {

		public MyAchievementsListAdapter(Context context, int viewid, List < Achievement > objects) {
			super(context, viewid, objects);

		}

		@Override
		protected void bindHolder(FastListAdapter.ViewHolder h) {

			MyAchievementHolder mvh = (MyAchievementHolder) h;
			Achievement mo = (Achievement) mvh.data;

			// Reset first so that secret entries, which load no image, show the default icon.
			mvh.icon.setImageResource(R.drawable.achievement_default);

			if (mo.isSecret()) {
				mvh.title.setText(getString(R.string.res_secret_achievement));
				mvh.description.setText(getString(R.string.res_secret_achievement_description));
				mvh.points.setText("- -");
				mvh.earned.setText("");
			} else {
				mvh.title.setText(mo.getTitle());
				mvh.description.setText(mo.getDescription());
				mvh.icon.loadImage(mo.getImage(), R.drawable.achievement_default);

				if (mo.getAquired() != null) {
					mvh.points.setText(mo.getPoints() + "");
					// When getYear() returns 1900, the generic acquired label is shown instead of
					// a formatted date.
					if (mo.getAquired().getYear() == 1900)
						mvh.earned.setText(R.string.res_Acquired);
					else
						mvh.earned.setText(Utilities.getDate(Integer.parseInt(Utilities.getPreferenceString("dateFormat", "0")), mo.getAquired()));
				} else {
					mvh.points.setText("- -");
					mvh.earned.setText("");
				}
			}

			// Icons: -1 means not obtained, 0 in progress and 1 obtained; any other status leaves
			// whatever image the view already held.
			mvh.status.setVisibility(ImageView.VISIBLE);
			if (mo.getStatus() == -1)
				mvh.status.setImageResource(R.drawable.trofeos_no_obtenido);
			if (mo.getStatus() == 0)
				mvh.status.setImageResource(R.drawable.trofeos_progreso);
			if (mo.getStatus() == 1)
				mvh.status.setImageResource(R.drawable.trofeo_obtenido);
		}

		@Override
		protected FastListAdapter.ViewHolder createHolder(View v) {
			TextView text = (TextView) v.findViewById(R.id.txtAchievementTitle);
			TextView description = (TextView) v.findViewById(R.id.txtAchievementDescription);
			TextView points = (TextView) v.findViewById(R.id.txtPointsAchievement);
			RemoteImageView riv = (RemoteImageView) v.findViewById(R.id.imgAchievement);
			ImageView status = (ImageView) v.findViewById(R.id.imgFlag);
			TextView last = (TextView) v.findViewById(R.id.txtEarned);
			FastListAdapter.ViewHolder mvh = new MyAchievementHolder(text, description, points, riv, last, status);
			return mvh;
		}
	}

	/**
	 * Sort menu: positions 0, 1 and 2 set Comparators.SortAchievements to TITLE, DATE and STATUS
	 * before sorting and redrawing.
	 */
	private void setQuickActions(final View v) {

		ActionItem achievements_title = new ActionItem();
		achievements_title.setTitle(getString(R.string.res_sortTitle));
		achievements_title.setIcon(getResources().getDrawable(R.drawable.trofeos_title));

		ActionItem achievements_date = new ActionItem();
		achievements_date.setTitle(getString(R.string.res_sortDate));
		achievements_date.setIcon(getResources().getDrawable(R.drawable.trofeos_date));

		ActionItem achievements_status = new ActionItem();
		achievements_status.setTitle(getString(R.string.res_sortStatus));
		achievements_status.setIcon(getResources().getDrawable(R.drawable.trofeos_progreso));

		final QuickAction quickAction = new QuickAction(v.getContext());
		quickAction.addActionItem(achievements_title);
		quickAction.addActionItem(achievements_date);
		quickAction.addActionItem(achievements_status);
		quickAction.setAnimStyle(5);
		quickAction.show(v);

		quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
			public void onItemClick(int pos, ActionItem tag) {
				switch (pos) {
					case 0:
						{ // Sort by Title
							Comparators.SortAchievements = Achievement.TITLE;
							sortAchievements();
							changeAdapter();
							quickAction.dismiss();
						}
						break;
					case 1:
						{ // Sort by Date Aquired
							Comparators.SortAchievements = Achievement.DATE;
							sortAchievements();
							changeAdapter();
							quickAction.dismiss();
						}
						break;
					case 2:
						{ // Sort by Status
							Comparators.SortAchievements = Achievement.STATUS;
							sortAchievements();
							changeAdapter();
							quickAction.dismiss();
						}
						break;
					default:
				}
				// Runs for every tap, so a position outside 0 to 2 just saves the current sort key
				// again.
				Utilities.setPreferenceInt("SortAchievements", Comparators.SortAchievements);
			}
		});
	}

	/**
	 * Game menu for guide, videos and review; each entry opens only in the pro app and otherwise
	 * shows the buy-pro prompt.
	 */
	private void setQuickActions(final View v, final Game g) {

		ActionItem games_guide = new ActionItem();
		games_guide.setTitle(getString(R.string.res_guide));
		games_guide.setIcon(getResources().getDrawable(R.drawable.guide));

		ActionItem games_videos = new ActionItem();
		games_videos.setTitle(getString(R.string.res_youtube));
		games_videos.setIcon(getResources().getDrawable(R.drawable.youtube));

		ActionItem review_action = new ActionItem();
		review_action.setTitle(getString(R.string.res_Review));
		review_action.setIcon(getResources().getDrawable(R.drawable.star_on));

		final QuickAction quickAction = new QuickAction(v.getContext());
		quickAction.addActionItem(games_guide);
		quickAction.addActionItem(games_videos);
		quickAction.addActionItem(review_action);
		quickAction.setAnimStyle(5);
		quickAction.show(v);

		quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
			public void onItemClick(int pos, ActionItem tag) {
				switch (pos) {
					case 0:
						{ // Guide
							if (DataManager.isAppPro()) {
								// The encoded title is placed in a web search query for a guide.
								String urlGuide = "http://www.google.com/search?hl=en&q=" + URLEncoder.encode(g.getTitle()) + "+guide+xbox360achievements.org&btnI=I";
								Intent proIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlGuide));
								proIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
								startActivity(proIntent);
							} else {
								Utilities.showBuyPro(AchievementsActivity.this, false);
							}
						}
						break;
					case 1:
						{ // Videos
							if (DataManager.isAppPro()) {
								String urlVideos = "http://m.youtube.com/results?search_type=videos&search_category=20&uni=3&suggested_categories=20&search_query=" + URLEncoder.encode(g.getTitle()) + " achievements xbox";
								Intent proIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlVideos));
								proIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
								startActivity(proIntent);
							} else {
								Utilities.showBuyPro(AchievementsActivity.this, false);
							}
						}
						break;
					case 2:
						{ // Review
							if (DataManager.isAppPro()) {
								Intent myReview = new Intent(AchievementsActivity.this, ReviewsActivity.class);
								// Opens the review screen for this game, marked as the gamer's own
								// game.
								myReview.putExtra("ar.com.lorvabex.xbox.Game", g);
								myReview.putExtra("ar.com.lorvabex.xbox.GamerTag", GamerTag);
								myReview.putExtra("ar.com.lorvabex.xbox.ownGame", true);
								startActivity(myReview);
							} else {
								Utilities.showBuyPro(AchievementsActivity.this, false);
							}
						}
						break;
					default:
				}
				// The menu is dismissed whichever entry was chosen.
				quickAction.dismiss();
			}
		});
	}

	/**
	 * Sorts only the displayed copy, in place, using the key currently held in
	 * Comparators.SortAchievements.
	 */
	private void sortAchievements() {
		if (list != null) {
			LogInternal.log("SORTING ACHIVEMENETS BY " + Comparators.SortAchievements);
			Collections.sort(list, Comparators.comparatorAchievement);
		}
	}

	/**
	 * When the current view has no MyAchievementsListAdapter (for example, right after a new
	 * layout), the cast or call throws, and the catch rebuilds everything through
	 * writeAchievementsValues.
	 */
	public void changeAdapter() {
		if (Landscape) {
			CoverFlow gallery = (CoverFlow) findViewById(R.id.gallery);
			try {
				((MyAchievementsListAdapter) gallery.getAdapter()).notifyDataSetChanged();
			} catch (Exception ex) {
				ex.printStackTrace();
				writeAchievementsValues();
			}
		} else {
			ListView sv = (ListView) findViewById(R.id.listViewItems);
			try {
				((MyAchievementsListAdapter) sv.getAdapter()).notifyDataSetChanged();
			} catch (Exception ex) {
				ex.printStackTrace();
				writeAchievementsValues();
			}
		}
	}

	/**
	 * Shows the spinner and starts the service with the tag and game id; onFinishBackground
	 * handles the action named xbox_get_achievements. game must be non-null here.
	 */
	private void getAchievements() {
		Working(true);
		Intent achievementService = new Intent(this, AchievementsService.class);
		achievementService.putExtra("xbox_data", GamerTag);
		achievementService.putExtra("xbox_data_extra", game.getIdGame());
		startService(achievementService);
	}

	@Override
	protected void initializeEvents() {

		// In landscape, gestures are caught only on the main layout.
		if (!Landscape) {
			ListView sv = (ListView) findViewById(R.id.listViewItems);
			sv.setOnTouchListener(gestureListener);
		}

		LinearLayout LLMain = (LinearLayout) findViewById(R.id.LLMain);
		LLMain.setClickable(true);
		LLMain.setOnTouchListener(gestureListener);

		ImageView btnRefresh = (ImageView) findViewById(R.id.btnRefresh);
		btnRefresh.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				times = 1;
				getAchievements();
			}
		});

		LinearLayout btnSort = (LinearLayout) findViewById(R.id.btnSort);
		btnSort.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setQuickActions(v);
			}
		});

		// Gamer details are read from their cache file only once; without a tag the header stays
		// unfilled, and writeGameValues is skipped too.
		if (gamer == null) {

			if (GamerTag == null) return;

			gamer = Utilities.load(GamerTag + "_gamer.json");

		}

		if (gamer != null) {

			RemoteImageView riv = (RemoteImageView) findViewById(R.id.imgSmallAvatar);
			// The avatar is cached under the gamer tag with its spaces removed.
			riv.loadImage(Parser.NoSpaces(gamer.getGamerPic()), R.drawable.head_2, "avatar_" + Parser.NoSpaces(gamer.getGamerTag()) + ".png");

			TextView txt = (TextView) findViewById(R.id.txtGamerTag);
			txt.setText(gamer.getGamerTag() + "");

			if (gamer.isGold()) {
				// Gold members get a different background.
				LLMain.setBackgroundResource(R.drawable.background_gold);
			} else {
				LLMain.setBackgroundResource(R.drawable.background);
			}
		}

		writeGameValues();
	}

	@Override
	protected void setAction(int action) {
		LogInternal.log("Set Action: " + action);

		switch (action) {
			case 2:
				{
					finish();
				}
				break;
		}
	}

	@Override
	protected void onFinishBackground(String action, Serializable data) {
		LogInternal.log("action:" + action);

		if ("xbox_get_achievements".equalsIgnoreCase(action)) {
			// The spinner stops even when data is null, but the current list is kept in that case.
			Working(false);
			if (data != null) {
				// The service result replaces the whole set; the sorted copy is rebuilt from it
				// before the totals and views are refreshed.
				achievements = (ListAchievements) data;
				list.clear();
				list.addAll(achievements.getAchievements());

				sortAchievements();
				updateProgress();
				changeAdapter();
			}
		}
	}
}
