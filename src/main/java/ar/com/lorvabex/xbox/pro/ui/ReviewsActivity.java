/*
 * Shows a game's header (title, points, achievements, cover image and rating) above a list of its
 * reviews, each rendered from HTML with emoticon images. onCreate reads the gamer tag, the Game
 * and an ownGame flag from the extras, fills the header, and asks ReviewsService for the reviews
 * with option GETREVIEWS. The "xbox_get_reviews" result replaces the shared reviews list.
 * showReviews then prepares each review's text, recomputes the average stars and the count, and
 * binds a new adapter. The add button, shown only for an owned game, opens ReviewSendActivity for
 * a result, and RESULT_OK triggers a reload.
 */
package ar.com.lorvabex.xbox.pro.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import ar.com.lorvabex.imageLoader.RemoteImageView;
import ar.com.lorvabex.xbox.pro.R;
import ar.com.lorvabex.xbox.pro.TopActivity;
import ar.com.lorvabex.xbox.pro.logic.FastListAdapter;
import ar.com.lorvabex.xbox.pro.logic.Parser;
import ar.com.lorvabex.xbox.pro.logic.services.ReviewsService;
import ar.com.lorvabex.xbox.pro.model.Game;
import ar.com.lorvabex.xbox.pro.model.Gamer;
import ar.com.lorvabex.xbox.pro.model.Review;
import ar.com.lorvabex.xbox.pro.util.LogInternal;
import ar.com.lorvabex.xbox.pro.util.Utilities;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ReviewsActivity extends TopActivity {
	Gamer gamer;
	Game game;
	String GamerTag;
	/**
	 * When false, the add-review button is hidden.
	 */
	boolean OwnGame = false;
	
	// Maps emoticon image sources in review HTML to bundled drawables
	static Html.ImageGetter imgGetter = new Html.ImageGetter() {
		public Drawable getDrawable(String source) {
			Drawable drawable = null;
			String s = source.replace("http://", "");
			if (s.equalsIgnoreCase("happy")) {
				drawable = Utilities.getResources().getDrawable(
						R.drawable.emo_im_happy);
			} else if (s.equalsIgnoreCase("winking")) {
				drawable = Utilities.getResources().getDrawable(
						R.drawable.emo_im_winking);
			} else if (s.equalsIgnoreCase("surprised")) {
				drawable = Utilities.getResources().getDrawable(
						R.drawable.emo_im_surprised);
			} else if (s.equalsIgnoreCase("yelling")) {
				drawable = Utilities.getResources().getDrawable(
						R.drawable.emo_im_yelling);
			} else if (s.equalsIgnoreCase("sad")) {
				drawable = Utilities.getResources().getDrawable(
						R.drawable.emo_im_sad);
			} else if (s.equalsIgnoreCase("tongue")) {
				drawable = Utilities.getResources().getDrawable(
						R.drawable.emo_im_tongue_sticking_out);
			} else if (s.equalsIgnoreCase("kissing")) {
				drawable = Utilities.getResources().getDrawable(
						R.drawable.emo_im_kissing);
			} else if (s.equalsIgnoreCase("cool")) {
				drawable = Utilities.getResources().getDrawable(
						R.drawable.emo_im_cool);
			} else if (s.equalsIgnoreCase("money")) {
				drawable = Utilities.getResources().getDrawable(
						R.drawable.emo_im_money_mouth);
			} else if (s.equalsIgnoreCase("undecided")) {
				drawable = Utilities.getResources().getDrawable(
						R.drawable.emo_im_undecided);
			} else if (s.equalsIgnoreCase("laughing")) {
				drawable = Utilities.getResources().getDrawable(
						R.drawable.emo_im_laughing);
			} else if (s.equalsIgnoreCase("foot")) {
				drawable = Utilities.getResources().getDrawable(
						R.drawable.emo_im_foot_in_mouth);
			} else if (s.equalsIgnoreCase("angel")) {
				drawable = Utilities.getResources().getDrawable(
						R.drawable.emo_im_angel);
			} else if (s.equalsIgnoreCase("crying")) {
				drawable = Utilities.getResources().getDrawable(
						R.drawable.emo_im_crying);
			} else if (s.equalsIgnoreCase("sealed")) {
				drawable = Utilities.getResources().getDrawable(
						R.drawable.emo_im_lips_are_sealed);
			}
			// Unknown image sources get no drawable
			if (drawable == null)
				return null;
			// Html.fromHtml image spans size the picture by its bounds, so each drawable gets its
			// intrinsic size; without this it would draw at zero size.
			drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
					drawable.getIntrinsicHeight());
			return drawable;
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Of TopActivity's four swipe directions, only Left stays enabled on this screen.
		Up = false;
		Down = false;
		Right = false;
		super.onCreate(savedInstanceState);
		LogInternal.log("onCreate");
		setContentView(R.layout.reviews_game);

		GamerTag = getIntent().getExtras().getString(
				"ar.com.lorvabex.xbox.GamerTag");
		game = (Game) getIntent().getExtras().get(
				"ar.com.lorvabex.xbox.Game");
		// Bundle.getBoolean returns false when the extra is absent, so a missing flag hides the
		// add button.
		OwnGame = getIntent().getExtras().getBoolean(
				"ar.com.lorvabex.xbox.ownGame");
		// The header's gamer is loaded from cache here; getReviews asks with the GamerTag extra.
		initializeEvents();
		// The header first shows the Game's own stars and review count. Once reviews arrive,
		// showReviews overwrites both with values computed from the list.
		setGame();
		getReviews();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful send in ReviewSendActivity returns OK; a canceled return leaves the
		// current list as it is.
		if (resultCode == Activity.RESULT_OK) {
			getReviews();
		}
	}

	private void setGame() {
		if (game != null) {
			TextView txt = (TextView) this.findViewById(R.id.txtGameTitle);
			txt.setText(game.getTitle());
			txt = (TextView) this.findViewById(R.id.txtPointsGame);
			txt.setText("" + game.getPoints());
			txt = (TextView) this.findViewById(R.id.txtScoreGame);
			txt.setText("" + game.getAchievements());
			RemoteImageView iv = (RemoteImageView) this
					.findViewById(R.id.imgGame);
			// The cover is cached under "<idGame>.jpg", and the xboxcom drawable is shown until it
			// loads.
			iv.loadImage(game.getImage(), R.drawable.xboxcom, game.getIdGame()
					+ ".jpg");
			iv.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					setQuickActions(v);
				}
			});
			RatingBar rb = (RatingBar) this.findViewById(R.id.ratingGame);
			rb.setRating((float)game.getStars());
			TextView txtReviews = (TextView) this.findViewById(R.id.txtReviews);
			// The count is shown in parentheses, e.g. 12 becomes "(12)".
			txtReviews.setText("("+game.getReviews()+")");
		}
	}

	private void setQuickActions(View v) {
	}

	private void Working(boolean bWork) {
		ProgressBar pbWorking = (ProgressBar) this.findViewById(R.id.pbWorking);
		ImageView btnRefresh = (ImageView) this.findViewById(R.id.btnRefresh);
		if (bWork) {
			pbWorking.setVisibility(View.VISIBLE);
			btnRefresh.setVisibility(View.GONE);
		} else {
			pbWorking.setVisibility(View.GONE);
			btnRefresh.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Sends the raw GamerTag extra rather than the loaded gamer, so the request does not depend on
	 * the cached file.
	 */
	private void getReviews() {
		Working(true);
		Intent reviewsService = new Intent(this, ReviewsService.class);
		Bundle bundle = new Bundle();
		bundle.putString("gamertag", GamerTag);
		bundle.putString("gameid",game.getIdGame());
		bundle.putString("option","GETREVIEWS");
		reviewsService.putExtra("xbox_data", bundle);
		startService(reviewsService);
	}

	/**
	 * Each review's HTML goes through Utilities.getEmoticons and then Html.fromHtml with
	 * imgGetter. The Spanned result is stored on the Review, so bindHolder only sets the stored
	 * value. Stars are summed and divided by the count: for example, 4, 5 and 3 give 12 / 3 = 4.0
	 * on the rating bar and "(3)" beside it. A new adapter is built on every call.
	 */
	private void showReviews() {
		if (reviews != null) {
			int _reviews = 0;
			double _stars = 0;
			for (int kk = 0; kk < reviews.size(); kk++) {
				reviews.get(kk).setSpannedText(
						Html.fromHtml(Utilities.getEmoticons(reviews.get(kk)
								.getReview()), imgGetter, null));
				_reviews +=1;
				_stars +=reviews.get(kk).getStars();
			}
			_stars = _stars / _reviews;
			RatingBar rb = (RatingBar) this.findViewById(R.id.ratingGame);
			rb.setRating((float)_stars);
			TextView txt = (TextView) this.findViewById(R.id.txtReviews);
			txt.setText("("+_reviews+")");
			ListView sv = (ListView) this.findViewById(R.id.listViewItems);
			MyReviewListAdapter ml = new MyReviewListAdapter(this,
					R.layout.review_item, reviews);
			sv.setAdapter(ml);
		}
	}
	
	int times = 1;

	@Override
	protected void initializeEvents() {
		LinearLayout LLMain = (LinearLayout) this.findViewById(R.id.LLMain);
		LLMain.setClickable(true);
		LLMain.setOnTouchListener(gestureListener);
		ImageView btnRefresh = (ImageView) this.findViewById(R.id.btnRefresh);
		btnRefresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				times = 1;
				getReviews();
			}
		});
		LinearLayout btnAdd = (LinearLayout) this.findViewById(R.id.btnAdd);
		// Only the visibility changes; the click listener below is attached either way.
		if (OwnGame==false){
			btnAdd.setVisibility(View.GONE);
		}
		btnAdd.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Intent newReview = new Intent(ReviewsActivity.this,
						ReviewSendActivity.class);
				// Keeps the review editor out of the recent-apps list.
				newReview.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
				newReview.putExtra("ar.com.lorvabex.xbox.Game",game);
				newReview.putExtra("ar.com.lorvabex.xbox.GamerTag", GamerTag);
				// The request code is not checked in onActivityResult, so any OK result reloads
				// the reviews.
				startActivityForResult(newReview, 0);
			}
		});

		if (gamer == null) {
			// Without a GamerTag, the header is left blank and getReviews later asks for no one.
			if (GamerTag == null)
				return;
			gamer = Utilities.load(GamerTag + "_gamer.json");
		}
		if (gamer != null) {
			RemoteImageView riv = (RemoteImageView) this
					.findViewById(R.id.imgSmallAvatar);
			riv.loadImage(Parser.NoSpaces(gamer.getGamerPic()),
					R.drawable.head_2, "avatar_"
							+ Parser.NoSpaces(gamer.getGamerTag()) + ".png");
			TextView txt = (TextView) this.findViewById(R.id.txtGamerTag);
			txt.setText("" + gamer.getGamerTag());
			if (gamer.isGold())
				LLMain.setBackgroundResource(R.drawable.background_gold);
			else
				LLMain.setBackgroundResource(R.drawable.background);
		}
	}

	/**
	 * This list instance is reused across replies and passed straight to the adapter, so its
	 * contents are what the list shows.
	 */
	ArrayList<Review> reviews = new ArrayList<Review>();

	@Override
	protected void setAction(int action) {
		if (action == 2)
			this.finish();
	}

	@Override
	protected void onFinishBackground(String action, Serializable data) {
		LogInternal.log("action:" + action);
		if ("xbox_get_reviews".equalsIgnoreCase(action)) {
			Working(false);
			// A null payload leaves the previous list and the header unchanged. Otherwise the list
			// is cleared first so the reply replaces entries instead of appending duplicates.
			if (data != null) {
				reviews.clear();
				reviews.addAll((ArrayList<Review>) data);
				showReviews();
			}
		}
	}

	/**
	 * createHolder fills these with views found once per row, and bindHolder updates them from
	 * that row's Review.
	 */
	static class MyReviewHolder extends FastListAdapter.ViewHolder {
		TextView GamerTag;
		ImageView Plus;
		LinearLayout Item;
		TextView Message;
		RemoteImageView Avatar;
		RatingBar Rating;

		public MyReviewHolder(TextView gamertag, TextView message,
				RemoteImageView riv, LinearLayout item, RatingBar rating) {
			super();
			GamerTag = gamertag;
			Message = message;
			Avatar = riv;
			Item = item;
			Rating = rating;
		}
	}

	private class MyReviewListAdapter extends FastListAdapter {

		public MyReviewListAdapter(Context context, int viewid,
				List<Review> objects) {
			super(context, viewid, objects);
		}

		@Override
		protected void bindHolder(FastListAdapter.ViewHolder h) {
			MyReviewHolder mvh = (MyReviewHolder) h;
			// The cast to Review holds because the adapter is built over the List<Review> passed
			// in showReviews.
			Review mo = (Review) mvh.data;

			mvh.GamerTag.setText(mo.getGamerTag());
			// Uses the Spanned text prepared in showReviews, emoticon images included.
			mvh.Message.setText(mo.getSpannedText());
			// Uses the same "avatar_<tag without spaces>.png" naming as the header avatar, with
			// head_2 as the placeholder.
			mvh.Avatar.loadImage(Parser.NoSpaces(mo.getGamerPic()),
					R.drawable.head_2, "avatar_"
							+ Parser.NoSpaces(mo.getGamerTag()) + ".png");
			mvh.Rating.setRating((float)mo.getStars());
		}

		@Override
		protected FastListAdapter.ViewHolder createHolder(View v) {
			TextView gamertag = (TextView) v.findViewById(R.id.txtGamerTag);
			TextView message = (TextView) v.findViewById(R.id.txtText);
			RemoteImageView riv = (RemoteImageView) v
					.findViewById(R.id.imgAvatar);
			LinearLayout item = (LinearLayout) v.findViewById(R.id.lItem);
			RatingBar rating = (RatingBar) v.findViewById(R.id.ratingGame);
			MyReviewHolder mvh = new MyReviewHolder(gamertag, message, riv,
					item, rating);
			return mvh;
		}
	}
}
