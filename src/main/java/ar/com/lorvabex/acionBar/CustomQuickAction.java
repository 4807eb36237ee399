package ar.com.lorvabex.acionBar;

import android.view.View;

import ar.com.lorvabex.xbox.pro.R;

/**
 * QuickAction for CustomActionItems, anchored to the view given to the constructor. A click on an
 * item runs that item's own listener, which dismisses the popup itself.
 */
public class CustomQuickAction extends QuickAction {
	private View anchor;

	public CustomQuickAction(View anchor) {
		super(anchor.getContext());
		this.anchor = anchor;
		// Set after super(), so show() inflates these layouts instead of the defaults.
		layout = R.layout.quickaction;
		itemLayout = R.layout.custom_action_item;
	}

	public void show() {
		show(anchor);
	}

	@Override
	void onClick(int pos, ActionItem action, View v) {
		// Holds only while every added item is a CustomActionItem.
		View.OnClickListener listener = ((CustomActionItem) action).getOnClickListener();
		if (listener != null)
			listener.onClick(v);
	}
}
