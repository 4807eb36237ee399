package ar.com.lorvabex.acionBar;

import android.view.View;

/**
 * Entry of a CustomQuickAction: an ActionItem that carries its own click listener.
 */
public class CustomActionItem extends ActionItem {
	/**
	 * Left null, the item does nothing when clicked.
	 */
	private View.OnClickListener listener;

	public void setOnClickListener(View.OnClickListener listener) {
		this.listener = listener;
	}

	public View.OnClickListener getOnClickListener() {
		return listener;
	}
}
