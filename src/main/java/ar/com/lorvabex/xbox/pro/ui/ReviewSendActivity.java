/*
 * Lets the current gamer write or edit one star rating and text review for a single game. onCreate
 * reads the gamer tag and Game from intent extras and wires the header and buttons. It then asks
 * ReviewsService for this gamer's existing review, and onFinishBackground uses the
 * "xbox_get_reviews" result to prefill the form. Pressing send runs the SendReview task, which
 * posts through DataManager.setGameReview and on success closes the screen with RESULT_OK. The
 * form is locked while either request is running and unlocked when it ends.
 */
package ar.com.lorvabex.xbox.pro.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import ar.com.lorvabex.imageLoader.RemoteImageView;
import ar.com.lorvabex.xbox.pro.R;
import ar.com.lorvabex.xbox.pro.TopActivity;
import ar.com.lorvabex.xbox.pro.logic.DataManager;
import ar.com.lorvabex.xbox.pro.logic.Parser;
import ar.com.lorvabex.xbox.pro.logic.services.ReviewsService;
import ar.com.lorvabex.xbox.pro.model.Game;
import ar.com.lorvabex.xbox.pro.model.Gamer;
import ar.com.lorvabex.xbox.pro.model.Review;
import ar.com.lorvabex.xbox.pro.util.LogInternal;
import ar.com.lorvabex.xbox.pro.util.Utilities;

import java.io.Serializable;
import java.util.ArrayList;

public class ReviewSendActivity extends TopActivity {
	Gamer gamer;
	Game game;
	String GamerTag;
	private boolean bWorking = false;
	LinearLayout btnSend;
	EditText ed;
	RatingBar rb;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Starts out canceled so that leaving by back or swipe reports no change. Only finishMe
		// switches the result to OK, and that is what makes ReviewsActivity reload its list.
		setResult(Activity.RESULT_CANCELED);
		LogInternal.log("onCreate");
		setContentView(R.layout.make_review);
		Working(false);
		ed = (EditText) this.findViewById(R.id.txtReview);
		rb = (RatingBar) this.findViewById(R.id.ratingGame);
		GamerTag = getIntent().getExtras().getString(
				"ar.com.lorvabex.xbox.GamerTag");
		game = (Game) getIntent().getExtras().get(
				"ar.com.lorvabex.xbox.Game");
		// Must run before getReview, because this step loads gamer and assigns btnSend, and
		// getReview uses both.
		initializeEvents();
		getReview();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		LogInternal.log("CONFIGCHANGED");
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Exactly one of the progress bar and the refresh button is visible at a time.
	 */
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
	 * Each press builds a new task instance, since an AsyncTask can be executed only once. Any
	 * exception thrown while starting it is swallowed, and the form stays as it was.
	 */
	private void SendReview() {
		try {
			new SendReview().execute();
		} catch (Exception e) {
		}
	}

	private void finishMe() {
		setResult(Activity.RESULT_OK);
		this.finish();
	}
	
	/**
	 * Locks the rating, the text and the send button until the GETREVIEW reply arrives, so the
	 * user cannot edit a form that the reply will then overwrite.
	 */
	private void getReview() {
		Working(true);
		btnSend.setVisibility(View.GONE);
		rb.setEnabled(false);
		ed.setEnabled(false);
		Intent reviewsService = new Intent(this, ReviewsService.class);
		Bundle bundle = new Bundle();
		bundle.putString("gamertag", gamer.getGamerTag());
		bundle.putString("gameid",game.getIdGame());
		bundle.putString("option","GETREVIEW");
		reviewsService.putExtra("xbox_data", bundle);
		startService(reviewsService);
	}

	@Override
	protected void initializeEvents() {
		LinearLayout LLMain = (LinearLayout) this.findViewById(R.id.LLMain);
		LLMain.setClickable(true);
		LLMain.setOnTouchListener(gestureListener);
		ImageView btnRefresh = (ImageView) this.findViewById(R.id.btnRefresh);
		btnRefresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getReview();
			}
		});
		// The gamer is read from the cached "<tag>_gamer.json" file only if it is not already set.
		if (gamer == null) {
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
		btnSend = (LinearLayout) this.findViewById(R.id.btnSend);
		btnSend.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SendReview();
			}
		});
	}

	ArrayList<Review> reviews = new ArrayList<Review>();

	@Override
	protected void setAction(int action) {
		// Action 2 closes the screen; any other action is ignored.
		if (action == 2)
			this.finish();
	}

	@Override
	protected void onFinishBackground(String action, Serializable data) {
		if ("xbox_get_reviews".equalsIgnoreCase(action)) {
			Working(false);
			btnSend.setVisibility(View.VISIBLE);
			rb.setEnabled(true);
			ed.setEnabled(true);
			if (data != null) {
				reviews.clear();
				reviews.addAll((ArrayList<Review>) data);
				// Only the first returned review is used to prefill the form. For example, a reply
				// holding one 4-star review sets the bar to 4.0 and copies its text, while an
				// empty list leaves the form blank.
				if (reviews != null && reviews.size()>0){
					rb.setRating((float)reviews.get(0).getStars());
					ed.setText(reviews.get(0).getReview());
				}
			}
		}
	}

	/**
	 * Works in three steps: doInBackground posts the review, onProgressUpdate locks the form on
	 * the UI thread, and onPostExecute reports the outcome through result 1 (sent) or 0 (nothing
	 * sent).
	 */
	class SendReview extends AsyncTask<Void, Integer, Integer> {
		@Override
		protected void onProgressUpdate(Integer... progress) {
			btnSend.setVisibility(View.GONE);
			rb.setEnabled(false);
			ed.setEnabled(false);
			Working(true);
		}

		@Override
		protected Integer doInBackground(Void... arg0) {
			String sReview = ed.getText().toString();
			// Empty text, or bWorking being set, skips posting and returns 0.
			if (sReview != null && sReview.length() > 0 && bWorking == false) {
				// Triggers onProgressUpdate so the form is locked before the network call starts.
				this.publishProgress(0);
				float stars = rb.getRating();
				DataManager.setGameReview(GamerTag, gamer.getGamerPic(), game.getIdGame(),
						sReview, stars);
				return 1;
			}
			return 0;
		}

		@Override
		protected void onPostExecute(Integer result) {
			Working(false);
			// On 1 the screen shows a toast and finishes with OK. On 0 it prompts the user to
			// write a review and unlocks the form for another try.
			if (result == 1) {
				Toast.makeText(ReviewSendActivity.this,
						getString(R.string.res_review_sent), Toast.LENGTH_LONG)
						.show();
				finishMe();
			} else {
				Toast.makeText(ReviewSendActivity.this,
						getString(R.string.res_write_review),
						Toast.LENGTH_LONG).show();
				btnSend.setVisibility(View.VISIBLE);
				rb.setEnabled(true);
				ed.setEnabled(true);
			}
		}

	}
}
