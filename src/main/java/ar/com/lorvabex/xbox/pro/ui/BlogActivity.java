/*
 * Shows the posts of the selected blog as a list and lets the user switch blogs or refresh. Posts
 * come first from the cached <blog>_blog.json file. A fetch through BlogService starts when that
 * cache is empty or its timestamp is over an hour old, and onFinishBackground stores the fetched
 * list in items and redraws. Meanwhile the Blogs task fetches the blog catalogue into the parallel
 * title and id arrays that the blog picker shows. The selected blog id lives in the selectedBlog
 * preference, from which both the cache file name and the timestamp key are built.
 */
package ar.com.lorvabex.xbox.pro.ui;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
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
import ar.com.lorvabex.imageLoader.RemoteImageView;
import ar.com.lorvabex.xbox.pro.R;
import ar.com.lorvabex.xbox.pro.TopActivity;
import ar.com.lorvabex.xbox.pro.logic.DataManager;
import ar.com.lorvabex.xbox.pro.logic.FastListAdapter;
import ar.com.lorvabex.xbox.pro.logic.Parser;
import ar.com.lorvabex.xbox.pro.logic.services.BlogService;
import ar.com.lorvabex.xbox.pro.model.BlogItem;
import ar.com.lorvabex.xbox.pro.model.Gamer;
import ar.com.lorvabex.xbox.pro.network.HTTPGet;
import ar.com.lorvabex.xbox.pro.util.LogInternal;
import ar.com.lorvabex.xbox.pro.util.Utilities;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class BlogActivity extends TopActivity implements AdapterView.OnItemClickListener {

	Gamer gamer;
	String[] sBlogsTitles;
	String[] sBlogsId;
	/**
	 * Current posts; set to null or left empty to force a reload from cache, and replaced by
	 * fetched data in onFinishBackground.
	 */
	private ArrayList<BlogItem> items = new ArrayList<BlogItem>();

	int iVeces = 0;
	String GamerTag = null;
	/**
	 * Allows one automatic fetch when no cached posts exist; reset to 1 when another blog is
	 * picked.
	 */
	int times = 1;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Clears three flags inherited from TopActivity before the layout is set.
		Up = false;
		Down = false;
		Right = false;

		LogInternal.log("onCreate");
		setContentView(R.layout.blog);

		GamerTag = Utilities.getPreferenceString("GamerTag", null);

		this.initializeEvents();
	}

	private void showBlog() {
		LogInternal.error("SHOW BLOG");
		// The id is "1" when no blog has been chosen yet.
		String sBlog = Utilities.getPreferenceString("selectedBlog", "1");
		// Si no hay items los cargo de lo guardado
		if (items == null || items.size() == 0) {
			// The cached object is taken as an ArrayList<BlogItem>; a file holding another
			// type fails here with ClassCastException.
			items = Utilities.load(sBlog + "_blog.json");
		}

		if (items != null && items.size() > 0) {
			LogInternal.error("items != null, items.length + " + items.size());
			ListView sv = (ListView) findViewById(R.id.listViewItems);
			sv.setOnItemClickListener(this);
			sv.setAdapter(new MyBlogItemListAdapter(this, R.layout.blogitem, items));

			// A missing timestamp reads as 0, the epoch, which is far more than 60 minutes ago, so
			// cached posts are shown and a refresh starts behind them.
			long lTime = Utilities.getPreferenceLong("lastTimeBlog_" + sBlog, 0);
			if (Utilities.diffMinutes(new Date(lTime), new Date()) > 60)
				getBlogItems();

		} else {
			// Trace with an empty cache: times goes from 1 to 2 and a fetch starts. If that fetch
			// returns an empty list, showBlog runs again and still finds nothing, but with times
			// at 2 it does not fetch again, which stops a loop.
			if (times == 1) {
				times++;
				getBlogItems();
			}
		}
	}

	/**
	 * Swaps the refresh icon for a progress bar while a fetch runs.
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

	private void getBlogItems() {
		// The progress bar is hidden again only in onFinishBackground, for the xbox_get_blog_items
		// action.
		Working(true);

		Intent blogService = new Intent(this, BlogService.class);
		startService(blogService);
	}

	private void setQuickActions(View v) {
		final QuickAction quickAction = new QuickAction(v.getContext());

		// Titles and ids are indexed together; with no catalogue loaded yet, the menu is not
		// shown.
		if (sBlogsTitles != null && sBlogsTitles.length > 0) {
			for (int i = 0; i < sBlogsTitles.length; i++) {
				ActionItem item = new ActionItem();
				item.setTitle(sBlogsTitles[i]);
				item.setTag(sBlogsId[i]);
				item.setIcon(getResources().getDrawable(R.drawable.rss_1));
				quickAction.addActionItem(item);
			}
			quickAction.setAnimStyle(5);
			quickAction.show(v);
		}

		quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {

			@Override
			public void onItemClick(int pos, ActionItem action) {
				// Stores the new blog id and drops the current posts so the next showBlog loads
				// this blog's cache; the old list stays on screen until the fetch result arrives.
				Utilities.setPreferenceString("selectedBlog", action.getTag());
				items = null;
				times = 1;
				getBlogItems();
				quickAction.dismiss();

			}
		});

	}

	@Override
	protected void initializeEvents() {

		try {
			// The catalogue loads in the background while the rest of the screen is wired.
			new Blogs().execute();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		ImageView btnRefresh = (ImageView) findViewById(R.id.btnRefresh);

		btnRefresh.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getBlogItems();

			}
		});

		LinearLayout btnBlogs = (LinearLayout) findViewById(R.id.btnBlogs);

		btnBlogs.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setQuickActions(v);

			}
		});

		LinearLayout LLMain = (LinearLayout) findViewById(R.id.LLMain);
		LLMain.setClickable(true);
		// gestureListener comes from TopActivity.
		LLMain.setOnTouchListener(gestureListener);

		// Si no tengo el gamer lo cargo de lo guardado para el GamerTag
		if (this.gamer == null && GamerTag != null) {
			this.gamer = Utilities.load(GamerTag + "_gamer.json");
		}

		if (this.gamer != null) {
			RemoteImageView riv = (RemoteImageView) findViewById(R.id.imgSmallAvatar);
			// Spaces are stripped from the picture address and from the tag used to build the
			// avatar_<tag>.png name.
			riv.loadImage(Parser.NoSpaces(this.gamer.getGamerPic()), R.drawable.head_2, "avatar_"
					+ Parser.NoSpaces(this.gamer.getGamerTag()) + ".png");

			TextView txt = (TextView) findViewById(R.id.txtGamerTag);
			txt.setText("" + this.gamer.getGamerTag());

			if (gamer.isGold())
				LLMain.setBackgroundResource(R.drawable.background_gold);
			else
				LLMain.setBackgroundResource(R.drawable.background);
		}
		// Runs last so the list is built after the views and listeners exist.
		showBlog();
	}

	@Override
	protected void setAction(int action) {

		// Only action 2 is handled, and it closes the screen.
		if (action == 2) {
			finish();
		}
	}

	@Override
	protected void onFinishBackground(String action, Serializable data) {

		LogInternal.log("action:" + action);
		if ("xbox_get_blog_items".equalsIgnoreCase(action)) {
			Working(false);
			// A null result only hides the progress bar and keeps the current list.
			if (data != null) {
				this.items = (ArrayList<BlogItem>) data;
				showBlog();
			}
		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (items != null) {
			Intent blogItem = new Intent(this, BlogItemActivity.class);
			// position indexes items directly, which matches the adapter built from the same list.
			BlogItem gs = items.get(position);
			blogItem.putExtra("ar.com.lorvabex.xbox.BlogItem", gs);
			startActivity(blogItem);
		}

	}

	protected class Blogs extends AsyncTask<Void, Void, String> {

		protected void onProgressUpdate(Void... progress) {
		}

		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			try {
				if (result != null) {
					// Parses "id;title" pairs joined by commas: "1;News,2;Reviews" gives ids
					// {"1","2"} and titles {"News","Reviews"}. An entry without a semicolon throws
					// at arr[1]; the catch prints it and leaves the arrays partly filled.
					String[] sBlogsString = result.split(",");
					sBlogsTitles = new String[sBlogsString.length];
					sBlogsId = new String[sBlogsString.length];

					for (int i = 0; i < sBlogsString.length; i++) {
						String[] arr = new String(sBlogsString[i]).split(";");
						sBlogsId[i] = arr[0];
						sBlogsTitles[i] = arr[1];
					}

				} else {
					// A null catalogue falls back to the blogs and blogs_values resource arrays,
					// read as titles and ids by matching index.
					sBlogsTitles = getResources().getStringArray(R.array.blogs);
					sBlogsId = getResources().getStringArray(R.array.blogs_values);

				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}

		}

		@Override
		protected String doInBackground(Void... params) {

			// Triggers the empty onProgressUpdate before the network call.
			publishProgress();
			return DataManager.getBlogs();
		}

	}

	/**
	 * Keeps the row views that createHolder finds, so bindHolder can fill them without looking
	 * them up again.
	 */
	static class MyBlogItemHolder extends FastListAdapter.ViewHolder {
		TextView txtTime;
		TextView txtTitle;
		ImageView imgAvatar;
		RemoteImageView imgThumbnail;
		TextView txtDescription;

		public MyBlogItemHolder(TextView pTitle, TextView pTime, ImageView pAvatar, RemoteImageView pThumbnail,
				TextView pDescription) {
			this.txtTime = pTime;
			this.txtTitle = pTitle;
			this.imgAvatar = pAvatar;
			this.imgThumbnail = pThumbnail;
			this.txtDescription = pDescription;
		}

	}

	// -------------------------------------
	// BLOG ITEMS LIST
	// -------------------------------------
	private class MyBlogItemListAdapter extends FastListAdapter {

		public MyBlogItemListAdapter(Context context, int viewid, List<BlogItem> objects) {
			super(context, viewid, objects);
		}

		@Override
		protected void bindHolder(FastListAdapter.ViewHolder holder) {

			final MyBlogItemHolder mvh = (MyBlogItemHolder) holder;
			BlogItem mo = (BlogItem) mvh.data;

			mvh.txtTitle.setText(mo.getTitle());
			mvh.txtDescription.setText(HTTPGet.HTMLDecode(mo.getDescription()));

			// The author title is added only when it is present and not the literal text "null".
			// For example, creator "Editor" with title "Staff" shows "Editor, Staff" above the
			// date; otherwise only "Editor" appears.
			if (mo.getAuthorTitle() != null && mo.getAuthorTitle().length() > 0
					&& !"null".equalsIgnoreCase(mo.getAuthorTitle())) {
				// The date line follows the dateFormat and time24 preferences.
				mvh.txtTime.setText(mo.getCreator()
						+ ", "
						+ mo.getAuthorTitle()
						+ "\n"
						+ Utilities.getDate(Integer.parseInt(Utilities.getPreferenceString("dateFormat", "0")),
								mo.getPubDate(), true, Utilities.getPreferenceBoolean("time24", false)));

			} else {
				mvh.txtTime.setText(mo.getCreator()
						+ "\n"
						+ Utilities.getDate(Integer.parseInt(Utilities.getPreferenceString("dateFormat", "0")),
								mo.getPubDate(), true, Utilities.getPreferenceBoolean("time24", false)));
			}
		}

		@Override
		protected FastListAdapter.ViewHolder createHolder(View v) {

			TextView txtTitle = (TextView) v.findViewById(R.id.txtTitle);
			TextView txtTime = (TextView) v.findViewById(R.id.txtTime);
			ImageView imgAvatar = (ImageView) v.findViewById(R.id.imgAvatar);
			RemoteImageView imgThumbnail = (RemoteImageView) v.findViewById(R.id.imgThumbnail);
			TextView txtDescription = (TextView) v.findViewById(R.id.txtDescription);
			FastListAdapter.ViewHolder mvh = new MyBlogItemHolder(txtTitle, txtTime, imgAvatar, imgThumbnail,
					txtDescription);
			return mvh;
		}

	}
}
