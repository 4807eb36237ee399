package ar.com.lorvabex.acionBar;

import android.graphics.drawable.Drawable;

/**
 * One entry of a QuickAction popup. The tag is the caller's own String, read back in the click
 * listener (it is not View.setTag). A remote item shows the picture at its remote image URL instead
 * of the icon.
 */
public class ActionItem {
	/**
	 * Shown as the item's caption; for a remote item it also names the cached picture file.
	 */
	private String title;
	private Drawable icon;
	/**
	 * FriendsActivity compares it with equalsIgnoreCase, so every item added there needs a tag.
	 */
	private String tag;
	private String remoteImage;
	/**
	 * Only this flag chooses the remote image over the icon; setting a URL alone changes nothing.
	 */
	private boolean remote;

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}

	public void setIcon(Drawable icon) {
		this.icon = icon;
	}

	public Drawable getIcon() {
		return icon;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public String getTag() {
		return tag;
	}

	public void setRemoteImage(String url) {
		this.remoteImage = url;
	}

	public String getRemoteImage() {
		return remoteImage;
	}

	public void setRemote(boolean remote) {
		this.remote = remote;
	}

	public boolean isRemote() {
		return remote;
	}
}
