/*
 * Shows the community wall and lets the user post, block a poster, pin the wall notification,
 * clear it or reload it. onCreate fills the shared items list from the WALL_FILE cache and shows
 * it, then asks WallService for fresh posts. Those come back through onFinishBackground and
 * replace items. showWall then renders each message with emoticons as Spanned text and binds a new
 * adapter. Posting and blocking run on AsyncTasks that call DataManager, and after a post the wall
 * is fetched again. Row taps set selectedItem, which the block quick action and its confirmation
 * read.
 */
package ar.com.lorvabex.xbox.pro.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import ar.com.lorvabex.acionBar.ActionItem;
import ar.com.lorvabex.acionBar.QuickAction;
import ar.com.lorvabex.imageLoader.RemoteImageView;
import ar.com.lorvabex.xbox.pro.Constants;
import ar.com.lorvabex.xbox.pro.R;
import ar.com.lorvabex.xbox.pro.TopActivity;
import ar.com.lorvabex.xbox.pro.XBOXApplication;
import ar.com.lorvabex.xbox.pro.logic.DataManager;
import ar.com.lorvabex.xbox.pro.logic.FastListAdapter;
import ar.com.lorvabex.xbox.pro.logic.Parser;
import ar.com.lorvabex.xbox.pro.logic.services.WallService;
import ar.com.lorvabex.xbox.pro.model.Gamer;
import ar.com.lorvabex.xbox.pro.model.WallItem;
import ar.com.lorvabex.xbox.pro.util.LogInternal;
import ar.com.lorvabex.xbox.pro.util.Utilities;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Community wall: cached posts first, then new ones from WallService; post, block a poster,
 * pin the wall notification, clear and reload.
 */
public class WallActivity extends TopActivity {

	/**
	 * Loaded in initializeEvents and passed to DataManager.postWall; null when no tag is stored or
	 * the file loads nothing.
	 */
	Gamer gamer;
	String GamerTag;
	/**
	 * The message box; it is cleared only after a post finishes.
	 */
	EditText ed;
	/**
	 * A field so the NO listener can dismiss the same dialog it belongs to.
	 */
	AlertDialog ad;
	/**
	 * Set on every row tap before the quick action shows; the block handler copies its tag when
	 * the action is picked.
	 */
	WallItem selectedItem;
	/**
	 * Shared by the adapter, the row click handler and onFinishBackground; it is cleared and
	 * refilled in place.
	 */
	private ArrayList<WallItem> items = new ArrayList<WallItem>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Cleared before super.onCreate, so the parent sees these values while it runs.
		Up = false;
		Down = false;
		Right = false;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wall);
		GamerTag = Utilities.getPreferenceString("GamerTag", null);
		initializeEvents();
		// Null when there is no cache file; the list then starts empty.
		ArrayList<WallItem> cached = Utilities.load(Constants.WALL_FILE);
		if (cached != null)
			items.addAll(cached);
		// The cached posts are shown first so the screen has content while the service fetches new
		// ones.
		showWall();
		getWall();
	}

	/**
	 * Hides refresh while working, so a second fetch cannot start from it until a result arrives.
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

	/** Public wall, no filter: type "" keeps the pref key minWallId_. */
	private void getWall() {
		// The spinner stays until a result arrives under ACTION_GET_WALL_ITEMS.
		Working(true);
		Intent wallService = new Intent(this, WallService.class);
		wallService.putExtra("xbox_data", "");
		wallService.putExtra("xbox_data_extra", "");
		startService(wallService);
	}

	private void showWall() {
		// Every item is converted again on each call, cached ones included: the message gets
		// emoticons, then Html.fromHtml with ReviewsActivity.imgGetter for images.
		for (WallItem wi : items)
			wi.setSpannedText(Html.fromHtml(Utilities.getEmoticons(wi.getMessage()), ReviewsActivity.imgGetter, null));
		ListView sv = (ListView) findViewById(R.id.listViewItems);
		// A new adapter is bound each time instead of notifying the old one.
		sv.setAdapter(new MyWallListAdapter(this, R.layout.wall_item, items));
	}

	@Override
	protected void initializeEvents() {
		LinearLayout LLMain = (LinearLayout) findViewById(R.id.LLMain);
		LLMain.setClickable(true);
		LLMain.setOnTouchListener(gestureListener);

		ImageView btnRefresh = (ImageView) findViewById(R.id.btnRefresh);
		btnRefresh.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				getWall();
			}
		});

		ed = (EditText) findViewById(R.id.txtMessage);
		findViewById(R.id.btnSend).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String sText = ed.getText().toString();
				// Only an empty box is skipped; there is no trim, so text of only spaces is
				// posted.
				if (sText.length() > 0)
					try {
						// Any exception from starting the task is swallowed, leaving the text in
						// the box.
						new PostWall().execute(sText);
					} catch (Exception ex) { }
			}
		});

		ListView sv = (ListView) findViewById(R.id.listViewItems);
		sv.setOnTouchListener(gestureListener);
		sv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// The position indexes items, the same list the current adapter shows.
				selectedItem = items.get(position);
				setQuickActions(v);
			}
		});

		if (gamer == null) {
			if (GamerTag == null) return;
			gamer = Utilities.load(GamerTag + "_gamer.json");
		}
		if (gamer != null) {
			RemoteImageView riv = (RemoteImageView) findViewById(R.id.imgSmallAvatar);
			riv.loadImage(Parser.NoSpaces(gamer.getGamerPic()), R.drawable.head_2,
					"avatar_" + Parser.NoSpaces(gamer.getGamerTag()) + ".png");
			TextView txt = (TextView) findViewById(R.id.txtGamerTag);
			txt.setText("" + gamer.getGamerTag());
			if (gamer.isGold())
				LLMain.setBackgroundResource(R.drawable.background_gold);
			else
				LLMain.setBackgroundResource(R.drawable.background);
		}
	}

	/** Block (mark as spam) the poster of the tapped row, after a confirmation; not for own posts. */
	private void setQuickActions(View v) {
		// The comparison ignores case; with no stored tag every row, own posts included, gets the
		// quick action.
		if (GamerTag != null && GamerTag.equalsIgnoreCase(selectedItem.getGamerTag()))
			return;
		ActionItem block_action = new ActionItem();
		block_action.setTitle(getString(R.string.res_block));
		block_action.setIcon(getResources().getDrawable(R.drawable.amigosbloquear));
		final QuickAction quickAction = new QuickAction(v.getContext());
		quickAction.addActionItem(block_action);
		quickAction.setAnimStyle(5);
		quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
			public void onItemClick(int pos, ActionItem action) {
				quickAction.dismiss();
				// Captured now, so a later row tap cannot change whom a pending YES blocks.
				final String sBlocked = selectedItem.getGamerTag();
				ad = new AlertDialog.Builder(WallActivity.this).create();
				ad.setTitle(getString(R.string.res_blockUser));
				ad.setMessage(getString(R.string.res_blockUserQuestion));
				ad.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.res_YES), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						try {
							new BlockUser().execute(sBlocked);
						} catch (Exception ex) { }
					}
				});
				ad.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.res_NO), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						ad.dismiss();
					}
				});
				try {
					// A failure to show the dialog is printed and otherwise ignored.
					ad.show();
				} catch (Exception ex) { ex.printStackTrace(); }
			}
		});
		quickAction.show(v);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.social_menu, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Read each time the menu opens: when "pinnedWall" is true the item offers to unpin,
		// otherwise to pin.
		menu.findItem(R.id.mnu_Pin).setTitle(Utilities.getPreferenceBoolean("pinnedWall", false)
				? R.string.res_unpinWall : R.string.res_pinWall);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.mnu_Pin:
			// Passes the opposite of the stored flag, so each pick toggles the pin.
			XBOXApplication.pinWall(this, !Utilities.getPreferenceBoolean("pinnedWall", false));
			break;
		case R.id.mnu_ClearWall:
			// The cache is cleared first, then the in-memory list, and showWall rebinds an empty
			// list.
			Utilities.clearWall();
			items.clear();
			showWall();
			break;
		case R.id.mnu_ReloadWall:
			getWall();
			break;
		}
		// Returns true for every item, unknown ids included.
		return true;
	}

	@Override
	protected void setAction(int action) {
		LogInternal.log("Set Action: " + action);
		// Only action 2 is handled, closing the screen.
		if (action == 2)
			finish();
	}

	@Override
	protected void onFinishBackground(String action, Serializable data) {
		if (Constants.ACTION_GET_WALL_ITEMS.equalsIgnoreCase(action)) {
			// The spinner stops even when data is null; the cached or previous posts then stay.
			Working(false);
			if (data != null) {
				items.clear();
				items.addAll((ArrayList<WallItem>) data);
				// showWall renders the new posts and rebinds the adapter.
				showWall();
			}
		}
	}

	/**
	 * publishProgress from doInBackground makes Working(true) run on the UI thread. Nothing here
	 * sets Working(false); the wall fetch in onPostExecute does that when its result arrives.
	 */
	class PostWall extends AsyncTask<String, Void, String> {
		@Override
		protected void onProgressUpdate(Void... progress) {
			Working(true);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			ed.setText("");
			getWall();
		}

		@Override
		protected String doInBackground(String... text) {
			publishProgress();
			// The result of postWall is not checked, so the box is cleared and the wall reloaded
			// whether or not the post went through.
			DataManager.postWall(gamer, text[0]);
			return null;
		}
	}

	/**
	 * Only the spinner is reset afterwards; the wall is not reloaded, so the blocked poster's rows
	 * stay until the next fetch.
	 */
	class BlockUser extends AsyncTask<String, Void, String> {
		@Override
		protected void onProgressUpdate(Void... progress) {
			Working(true);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			Working(false);
		}

		@Override
		protected String doInBackground(String... tag) {
			publishProgress();
			DataManager.blockUser(tag[0]);
			return null;
		}
	}

	/**
	 * Holds the four views of a wall row, found once in createHolder.
	 */
	static class MyWallHolder extends FastListAdapter.ViewHolder {
		TextView GamerTag;
		TextView Text;
		TextView DatePub;
		RemoteImageView Avatar;

		public MyWallHolder(TextView gamertag, TextView text, TextView datePub, RemoteImageView avatar) {
			GamerTag = gamertag;
			Text = text;
			DatePub = datePub;
			Avatar = avatar;
		}
	}

	private class MyWallListAdapter extends FastListAdapter {
		public MyWallListAdapter(Context context, int viewid, List<WallItem> objects) {
			super(context, viewid, objects);
		}

		@Override
		protected void bindHolder(ViewHolder h) {
			MyWallHolder mvh = (MyWallHolder) h;
			WallItem mo = (WallItem) mvh.data;
			mvh.GamerTag.setText(mo.getGamerTag());
			mvh.Text.setText(mo.getSpannedText());
			// The date format index and the 24-hour flag are read from preferences on every bind,
			// with defaults "0" and false.
			mvh.DatePub.setText(Utilities.getDate(Integer.parseInt(Utilities.getPreferenceString("dateFormat", "0")),
					mo.getDatePosted(), true, Utilities.getPreferenceBoolean("time24", false)));
			mvh.Avatar.loadImage(Parser.NoSpaces(mo.getGamerPic()), R.drawable.head_2,
					"avatar_" + Parser.NoSpaces(mo.getGamerTag()) + ".png");
		}

		@Override
		protected ViewHolder createHolder(View v) {
			// The argument order must match MyWallHolder's constructor.
			return new MyWallHolder((TextView) v.findViewById(R.id.txtGamerTag), (TextView) v.findViewById(R.id.txtText),
					(TextView) v.findViewById(R.id.txtDatePub), (RemoteImageView) v.findViewById(R.id.imgAvatar));
		}
	}
}
