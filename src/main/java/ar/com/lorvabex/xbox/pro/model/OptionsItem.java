/*
 * Describes one option entry: background, badge background, badge text and visibility, an option
 * code and a badge colour. The constructor fills all six fields, and every field can be changed
 * afterwards through its setter.
 */
package ar.com.lorvabex.xbox.pro.model;

import java.io.Serializable;

public class OptionsItem implements Serializable {
	private static final long serialVersionUID = -1665435475612343510L;
	private int Background;
	private int BackgroundBadge;
	private String TextBadge;
	private boolean ShowBadge;
	private int Option;
	private int BadgeColor;
	
	/**
	 * The parameter order differs from the field order: showBadge comes before textBadge, and
	 * badgeColor is last. Callers must pass arguments in this order, or the boolean and String
	 * will not line up.
	 */
	public OptionsItem(int background, int backgroundBadge, boolean showBadge, 
			String textBadge, int option, int badgeColor)
	{
		this.Background = background;
		this.BackgroundBadge = backgroundBadge;
		this.ShowBadge = showBadge;
		this.TextBadge = textBadge;
		this.Option = option;
		// The setter only assigns, so this has the same effect as the direct assignments above.
		this.setBadgeColor(badgeColor);
	}

	public void setBackground(int background) {
		Background = background;
	}

	public int getBackground() {
		return Background;
	}

	public void setBackgroundBadge(int backgroundBadge) {
		BackgroundBadge = backgroundBadge;
	}

	public int getBackgroundBadge() {
		return BackgroundBadge;
	}

	public void setTextBadge(String textBadge) {
		TextBadge = textBadge;
	}

	public String getTextBadge() {
		return TextBadge;
	}

	public void setShowBadge(boolean showBadge) {
		ShowBadge = showBadge;
	}

	public boolean isShowBadge() {
		return ShowBadge;
	}

	public void setOption(int option) {
		Option = option;
	}

	public int getOption() {
		return Option;
	}

	public void setBadgeColor(int badgeColor) {
		BadgeColor = badgeColor;
	}

	public int getBadgeColor() {
		return BadgeColor;
	}
}
