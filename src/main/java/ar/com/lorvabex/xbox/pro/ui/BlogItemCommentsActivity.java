/*
 * Shows the comments of one blog post, passed in the launching intent, under a header that repeats
 * the post's title and author line. Comments come from a cached JSON file named after the post id;
 * if none are cached, BlogCommentsService is started once, and its result arrives through
 * onFinishBackground, which replaces items and rebuilds the list. While a fetch runs, Working
 * swaps the refresh button for a progress bar. Each row is bound by MyBlogItemCommentListAdapter,
 * which renders the comment's HTML with every image drawn as the same blue dot.
 */
package ar.com.lorvabex.xbox.pro.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import ar.com.lorvabex.imageLoader.RemoteImageView;
import ar.com.lorvabex.xbox.pro.R;
import ar.com.lorvabex.xbox.pro.TopActivity;
import ar.com.lorvabex.xbox.pro.logic.FastListAdapter;
import ar.com.lorvabex.xbox.pro.logic.Parser;
import ar.com.lorvabex.xbox.pro.logic.services.BlogCommentsService;
import ar.com.lorvabex.xbox.pro.model.BlogItem;
import ar.com.lorvabex.xbox.pro.model.BlogItemComment;
import ar.com.lorvabex.xbox.pro.model.Gamer;
import ar.com.lorvabex.xbox.pro.util.LogInternal;
import ar.com.lorvabex.xbox.pro.util.Utilities;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class BlogItemCommentsActivity extends TopActivity {

	/**
	 * Starts empty, so the first showComments call tries the cache file; later replaced by the
	 * service result.
	 */
	private ArrayList<BlogItemComment> items = new ArrayList<BlogItemComment>();
	BlogItem bi;
	Gamer gamer;
	/**
	 * Counts automatic fetches: starts at 1 and becomes 2 after the first one, so a missing cache
	 * triggers the service only once; the refresh button bypasses this counter.
	 */
	int times = 1;
	String GamerTag = null;
	BlogItemComment itemSelected = null;

	/**
	 * Every image tag in a comment is drawn as the blue_dot drawable, whatever its source;
	 * setBounds gives it its intrinsic size, since a drawable without bounds draws at zero size.
	 */
	static Html.ImageGetter imgGetter = new Html.ImageGetter() {

		public Drawable getDrawable(String source) {

			Drawable drawable = null;

			drawable = Utilities.getResources().getDrawable(R.drawable.blue_dot);
			drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
					drawable.getIntrinsicHeight());
			return drawable;

		}
	};

	/**
	 * true shows the progress bar and hides the refresh button, false does the reverse, so only
	 * one of the two is ever visible.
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

	public void onCreate(Bundle savedInstanceState) {
		Up = false;
		Down = false;
		Right = false;
		super.onCreate(savedInstanceState);

		setContentView(R.layout.blogcomments);
		LogInternal.log("onCreate");

		Working(false);

		// Requires the launching intent to carry the post under this key, as BlogItemActivity
		// sends it.
		bi = (BlogItem) getIntent().getExtras().get(
				"ar.com.lorvabex.xbox.BlogItem");

		GamerTag = Utilities.getPreferenceString("GamerTag", null);

		// Carga el BlogItem
		showBlog();

		initializeEvents();

	}

	private void showBlog() {

		if (bi != null) {

			TextView txtTitle = (TextView) findViewById(R.id.txtTitle);
			TextView txtTime = (TextView) findViewById(R.id.txtTime);

			txtTitle.setText(bi.getTitle());
			txtTitle.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(Intent.ACTION_VIEW,
							Uri.parse(bi.getLink()));
					intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
							| Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

					startActivity(intent);
				}
			});

			// Same author-line rule as on the post screen: the author title is added only when it
			// is non-empty and not the text "null".
			if (bi.getAuthorTitle() != null
					&& bi.getAuthorTitle().length() > 0
					&& !"null".equalsIgnoreCase(bi.getAuthorTitle())) {
				txtTime.setText(bi.getCreator()
						+ ", "
						+ bi.getAuthorTitle()
						+ "\n"
						+ Utilities.getDate(Integer.parseInt(Utilities
								.getPreferenceString("dateFormat", "0")), bi
								.getPubDate(), true, Utilities
								.getPreferenceBoolean("time24", false)));
			} else {
				txtTime.setText(bi.getCreator()
						+ "\n"
						+ Utilities.getDate(Integer.parseInt(Utilities
								.getPreferenceString("dateFormat", "0")), bi
								.getPubDate(), true, Utilities
								.getPreferenceBoolean("time24", false)));
			}

		}

	}

	// Comentarios de cada Blog
	private void getBlogComments() {
		// Llama al Servicio de Comentarios del Blog
		Working(true);
		// The post id goes to the service under "xbox_data"; the reply comes back through
		// onFinishBackground.
		Intent blogService = new Intent(this, BlogCommentsService.class);
		blogService.putExtra("xbox_data", bi.getIdItem());
		startService(blogService);
	}

	private void showComments() {
		LogInternal.error("SHOW BLOG");

		// Falls back to the cache only when nothing is in memory, so a list delivered by the
		// service is shown as is and not replaced.
		if (items == null || items.size() == 0) {
			items = Utilities.load(bi.getIdItem()
					+ "_blog_comments.json");
		}

		// A non-null list is shown even when empty; only a null result from the cache leads to a
		// fetch.
		if (items != null) {
			LogInternal.error("items != null, items.length + " + items.size());
			ListView sv = (ListView) findViewById(R.id.listViewItems);
			sv.setAdapter(new MyBlogItemCommentListAdapter(this,
					R.layout.blog_comment, items));

		} else {
			// Primera vez
			if (times == 1) {
				// Incremented before the fetch so a later null load does not start the service
				// again.
				times++;
				getBlogComments();
			}
		}
	}

	@Override
	protected void initializeEvents() {

		// Override Gesture

		LinearLayout LLMain = (LinearLayout) findViewById(R.id.LLMain);
		LLMain.setClickable(true);
		LLMain.setOnTouchListener(gestureListener);

		if (gamer == null && GamerTag != null) {
			// solo la primera vez
			gamer = Utilities.load(GamerTag + "_gamer.json");

		}

		if (gamer != null) {
			// Avatar
			RemoteImageView riv = (RemoteImageView) findViewById(R.id.imgSmallAvatar);
			riv.loadImage(
					Parser.NoSpaces(gamer.getGamerPic()),
					R.drawable.head_2,
					"avatar_" + Parser.NoSpaces(gamer.getGamerTag()) + ".png");

			// GamerTag
			TextView txt = (TextView) findViewById(R.id.txtGamerTag);
			txt.setText("" + gamer.getGamerTag());

			if (gamer.isGold()) {
				// Gold
				LLMain.setBackgroundResource(R.drawable.background_gold);
			} else {
				// Normal
				LLMain.setBackgroundResource(R.drawable.background);
			}
		}

		ImageView btnRefresh = (ImageView) findViewById(R.id.btnRefresh);
		btnRefresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Carga de nuevo
				getBlogComments();

			}
		});

		// Shows cached comments, or starts the first fetch, once the header views are set up.
		showComments();

	}

	@Override
	protected void onFinishBackground(String action, Serializable data) {

		// Only the comments service action is handled; a null result hides the progress bar but
		// keeps the list already shown.
		if ("xbox_get_blog_comments"
				.equalsIgnoreCase(action)) {
			Working(false);

			if (data != null) {
				// The service result must be an ArrayList of BlogItemComment; the cast is not
				// checked.
				items = (ArrayList<BlogItemComment>) data;
				showComments();
			}
		}
	}

	/**
	 * Caches the row views so bindHolder does not look them up again for each comment.
	 */
	static class MyBlogItemCommentHolder extends FastListAdapter.ViewHolder {
		TextView Text;
		TextView PSNId;
		TextView DatePub;
		RemoteImageView Avatar;
		LinearLayout Item;

		/**
		 * Argument order is text, date, gamer tag, avatar, row; createHolder passes them in this
		 * order.
		 */
		public MyBlogItemCommentHolder(TextView text, TextView datePub,
				TextView PSNId, RemoteImageView avatar, LinearLayout item) {
			this.Text = text;
			this.DatePub = datePub;
			this.PSNId = PSNId;
			this.Avatar = avatar;
			this.Item = item;
		}
	}

	private class MyBlogItemCommentListAdapter extends FastListAdapter {

		public MyBlogItemCommentListAdapter(Context context, int viewid,
				List<BlogItemComment> objects) {
			super(context, viewid, objects);
		}

		@Override
		protected void bindHolder(ViewHolder h) {
			MyBlogItemCommentHolder mvh = (MyBlogItemCommentHolder) h;
			BlogItemComment mo = (BlogItemComment) mvh.data;

			mvh.Text.setText(Html.fromHtml(mo.getContent(), imgGetter, null));
			mvh.PSNId.setText(mo.getCreator());
			mvh.DatePub.setText(Utilities.getDate(Integer.parseInt(Utilities
					.getPreferenceString("dateFormat", "0")), mo.getPubDate(),
					true, Utilities.getPreferenceBoolean("time24", false)));

		}

		@Override
		protected ViewHolder createHolder(View v) {
			TextView text = (TextView) v.findViewById(R.id.txtText);
			// The PSNId slot holds the row's gamer tag view.
			TextView PSNId = (TextView) v.findViewById(R.id.txtGamerTag);
			RemoteImageView riv = (RemoteImageView) v
					.findViewById(R.id.imgAvatar);

			TextView datePub = (TextView) v.findViewById(R.id.txtDatePub);
			LinearLayout item = (LinearLayout) v.findViewById(R.id.lItem);

			ViewHolder mvh = new MyBlogItemCommentHolder(text, datePub, PSNId,
					riv, item);

			return mvh;
		}

	}

	@Override
	protected void setAction(int action) {
		if (action == 2) {
			finish();
		}
	}

}
