/*
 * Shows one blog post, handed in as a BlogItem intent extra, with its title, an author and date
 * line, and its HTML body in a WebView scaled to the screen width. Tapping the title opens the
 * post's link outside the app, and the refresh button opens BlogItemCommentsActivity for the same
 * post. The header shows the stored gamer profile for the GamerTag preference. showBlog is run
 * again on configuration changes, so the WebView scale follows the new width.
 */
package ar.com.lorvabex.xbox.pro.ui;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ar.com.lorvabex.imageLoader.RemoteImageView;
import ar.com.lorvabex.xbox.pro.R;
import ar.com.lorvabex.xbox.pro.TopActivity;
import ar.com.lorvabex.xbox.pro.logic.Parser;
import ar.com.lorvabex.xbox.pro.model.BlogItem;
import ar.com.lorvabex.xbox.pro.model.Gamer;
import ar.com.lorvabex.xbox.pro.util.LogInternal;
import ar.com.lorvabex.xbox.pro.util.Utilities;

import java.io.Serializable;

public class BlogItemActivity extends TopActivity {
	/**
	 * Read from the cached file at most once per instance; stays null when no GamerTag is stored
	 * or the file cannot be loaded.
	 */
	Gamer gamer;
	BlogItem bi;

	String GamerTag = null;

	public void onCreate(Bundle savedInstanceState) {
		Up = false;
		Down = false;
		Right = false;
		super.onCreate(savedInstanceState);

		LogInternal.log("onCreate");

		setContentView(R.layout.blogdetail);

		// The launching intent must carry extras under this key; getExtras() returning null would
		// throw here.
		bi = (BlogItem) getIntent().getExtras().get(
				"ar.com.lorvabex.xbox.BlogItem");

		GamerTag = Utilities.getPreferenceString("GamerTag", null);

		initializeEvents();

		// Carga el BlogItem
		showBlog();

	}

	/**
	 * Scales so the page fits the width as if it were 600 pixels wide, e.g. a 480 px display gives
	 * 480/600*100 = 80 percent, and 1200 px gives 200.
	 */
	private int getScale(){
	    Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay(); 
	    int width = display.getWidth();
	    Double val = new Double(width)/new Double(600);
	    val = val*100d;
	    LogInternal.log("SCALE :"+val);
	    return val.intValue();
	}

	private void showBlog() {
		if (bi != null) {
			TextView txtTitle = (TextView) findViewById(R.id.txtTitle);
			TextView txtTime = (TextView) findViewById(R.id.txtTime);

			WebView webView = (WebView) findViewById(R.id.webView);
			webView.setBackgroundColor(Color.TRANSPARENT);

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

			webView.setWebChromeClient(new WebChromeClient());

			webView.getSettings().setJavaScriptEnabled(true);
			webView.getSettings().setPluginsEnabled(true);

			// Obtiene la escala

			webView.setInitialScale(getScale());

			// Wraps the post body in a page with blue links and 22px black text; the transparent
			// WebView background lets the activity background show behind it.
			String sHTML = "<html><head><style>a {color:#00beff;}</style></head><body style=\"font-size:22px;color:black\" >"
					+ bi.getContent() + "</body></html>";
			webView.loadDataWithBaseURL(null, sHTML, "text/html", "utf-8", null);

			// The author title is shown only when it is non-empty and not the literal text "null"
			// in any case, so creator C with title T gives "C, T" and then the date on the next
			// line.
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

	@Override
	protected void initializeEvents() {
		// Override Gesture

		LinearLayout LLMain = (LinearLayout) findViewById(R.id.LLMain);
		LLMain.setClickable(true);
		LLMain.setOnTouchListener(gestureListener);

		// gamer is kept in the field, so later calls reuse it instead of reading the file again.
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
				// Comentarios del Blog
				Intent blogItem = new Intent(BlogItemActivity.this,
						BlogItemCommentsActivity.class);
				// Same extra key that both activities read in onCreate, so the comments screen
				// receives this same post.
				blogItem.putExtra("ar.com.lorvabex.xbox.BlogItem", bi);
				startActivity(blogItem);
			}
		});

		showBlog();

	}

	@Override
	protected void onFinishBackground(String action, Serializable data) {

	}

	@Override
	protected void setAction(int action) {
		// Action 2 closes this screen; other actions are ignored.
		if (action == 2) {
			finish();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Rebuilds the views so getScale is applied again for the new display width.
		showBlog();
	}

}
