package ar.com.lorvabex.acionBar;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import ar.com.lorvabex.imageLoader.RemoteImageView;
import ar.com.lorvabex.xbox.pro.R;
import ar.com.lorvabex.xbox.pro.logic.Parser;

import java.util.ArrayList;

/**
 * Popup with a scrolling row of ActionItems, shown below the anchor view (or above it when there
 * is more room there) with an arrow pointing at it. A click calls the listener with the item's
 * position in the order of the addActionItem calls. The popup stays open until the caller calls
 * dismiss(), or the user taps outside it or presses back.
 */
public class QuickAction {
	private PopupWindow window;
	private ArrayList<ActionItem> items = new ArrayList<ActionItem>();
	private OnActionItemClickListener listener;
	int layout = R.layout.popup;
	int itemLayout = R.layout.action_item;

	public interface OnActionItemClickListener {
		void onItemClick(int pos, ActionItem action);
	}

	public QuickAction(Context context) {
		window = new PopupWindow(context);
		// PopupWindow only closes on an outside touch when it has a background, so a transparent
		// one is set.
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		// Focus lets the back key close the popup; outside touch lets a tap elsewhere close it.
		window.setFocusable(true);
		window.setOutsideTouchable(true);
	}

	public void addActionItem(ActionItem action) {
		items.add(action);
	}

	/**
	 * Callers only pass the automatic style, the only one there is: the popup opens without a
	 * window animation.
	 */
	public void setAnimStyle(int style) {
	}

	public void setOnActionItemClickListener(OnActionItemClickListener listener) {
		this.listener = listener;
	}

	/**
	 * The listener is read at click time, since callers set it after show().
	 */
	void onClick(int pos, ActionItem action, View v) {
		if (listener != null)
			listener.onItemClick(pos, action);
	}

	public void show(View anchor) {
		// Inflated with the anchor's context: ImageLoader casts the icon's context to Activity.
		Context context = anchor.getContext();
		LayoutInflater inflater = LayoutInflater.from(context);
		View root = inflater.inflate(layout, null);
		ViewGroup tracks = (ViewGroup) root.findViewById(R.id.tracks);
		for (int i = 0; i < items.size(); i++) {
			// pos is the index in items, so it follows the order of the addActionItem calls.
			final int pos = i;
			final ActionItem action = items.get(i);
			// Inflated against tracks, so it gets tracks' layout params, but not attached until
			// addView below.
			View item = inflater.inflate(itemLayout, tracks, false);
			RemoteImageView icon = (RemoteImageView) item.findViewById(R.id.iv_icon);
			((TextView) item.findViewById(R.id.tv_title)).setText(action.getTitle());
			// Remote items are gamer pictures titled with the gamertag, cached like the other avatars.
			if (action.isRemote())
				icon.loadImage(action.getRemoteImage(), R.drawable.head_2, "avatar_" + Parser.NoSpaces(action.getTitle()) + ".png");
			else if (action.getIcon() != null)
				icon.setImageDrawable(action.getIcon());
			else
				icon.setVisibility(View.GONE);
			item.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					QuickAction.this.onClick(pos, action, v);
				}
			});
			tracks.addView(item);
		}

		int[] loc = new int[2];
		anchor.getLocationOnScreen(loc);
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		// Above when there is more room over the anchor than under it. Screen 800 tall, anchor top
		// 500 and 40 tall: 500 > 260, so above.
		boolean above = loc[1] > dm.heightPixels - loc[1] - anchor.getHeight();
		// The arrow on the far side is hidden: an above popup keeps only arrow_down.
		root.findViewById(above ? R.id.arrow_up : R.id.arrow_down).setVisibility(View.GONE);
		// Measured with the screen as the upper bound, so w and h never exceed it.
		root.measure(MeasureSpec.makeMeasureSpec(dm.widthPixels, MeasureSpec.AT_MOST),
				MeasureSpec.makeMeasureSpec(dm.heightPixels, MeasureSpec.AT_MOST));
		int w = root.getMeasuredWidth();
		int h = root.getMeasuredHeight();
		int center = loc[0] + anchor.getWidth() / 2;
		// Centred on the anchor, then kept on screen. Screen 480, w 300, centre 400: 250 becomes
		// 180. When w fills the screen, x is 0.
		int x = Math.max(0, Math.min(center - w / 2, dm.widthPixels - w));
		// Above: the bottom touches the anchor's top, but never above the screen's top.
		int y = above ? Math.max(0, loc[1] - h) : loc[1] + anchor.getHeight();
		// The margin sets the arrow's middle on the anchor's centre, measured from the popup's
		// left edge x.
		View arrow = root.findViewById(above ? R.id.arrow_down : R.id.arrow_up);
		((ViewGroup.MarginLayoutParams) arrow.getLayoutParams()).leftMargin = center - x - arrow.getMeasuredWidth() / 2;

		// Size set explicitly from the measure above, since the window does not measure its
		// content itself.
		window.setContentView(root);
		window.setWidth(w);
		window.setHeight(h);
		window.showAtLocation(anchor, Gravity.NO_GRAVITY, x, y);
	}

	public void dismiss() {
		window.dismiss();
	}
}
