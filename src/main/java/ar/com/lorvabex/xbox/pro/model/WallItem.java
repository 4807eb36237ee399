/*
 * A wall post: id, author tag and picture, gold flag, message text and posting date. The date is
 * kept as a string and parsed on each getDatePosted call. The styled text is supplied from outside
 * and is not built from Message.
 */
package ar.com.lorvabex.xbox.pro.model;

import android.text.Spanned;

import ar.com.lorvabex.xbox.pro.util.Utilities;

import java.io.Serializable;
import java.util.Date;

public class WallItem implements Serializable {
	private static final long serialVersionUID = 6832373044936492136L;
	private int Id;
	private String GamerTag;
	private String Message;
	private String DatePosted;
	private String GamerPic;
	private boolean Gold;
	/**
	 * Transient, so it is dropped when serialized and stays null after deserialization until set
	 * again.
	 */
	private transient Spanned SpannedText;
	
	public WallItem() {
	}

	public void setId(int id) {
		Id = id;
	}

	public int getId() {
		return Id;
	}

	public void setGamerTag(String pGamerTag) {
		this.GamerTag = pGamerTag;
	}

	public String getGamerTag() {
		return this.GamerTag;
	}

	public void setMessage(String message) {
		Message = message;
	}

	public String getMessage() {
		return Message;
	}

	public void setDatePosted(String datePosted) {
		DatePosted = datePosted;
	}

	/**
	 * Parses the stored string on each call with false as the second argument, whereas UserEvent's
	 * date getters pass true.
	 */
	public Date getDatePosted() {
		return Utilities.getJSONDate(DatePosted, false);
	}

	public void setGamerPic(String gamerPic) {
		GamerPic = gamerPic;
	}

	public String getGamerPic() {
		return GamerPic;
	}

	public void setGold(boolean gold) {
		Gold = gold;
	}

	public boolean isGold() {
		return Gold;
	}
	
	public void setSpannedText(Spanned spannedText) {
		SpannedText = spannedText;
	}


	public Spanned getSpannedText() {
		return SpannedText;
	}
}
