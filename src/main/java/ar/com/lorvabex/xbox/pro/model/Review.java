/*
 * A gamer's review of a Game, with text, a star rating held as a double, a gold flag and a publish
 * date. The styled text is set from outside and is not derived from the review string.
 */
package ar.com.lorvabex.xbox.pro.model;

import android.text.Spanned;

import java.io.Serializable;
import java.util.Date;

public class Review implements Serializable  {
	private static final long serialVersionUID = 8957662576513491270L;
	private String GamerTag;
	private String GamerPic;
	private String ReviewText;
	private double Stars;
	private boolean Gold;
	private Date DatePublished;
	private Game Game;
	/**
	 * Transient, so it is not serialized and is null after deserialization until setSpannedText is
	 * called again.
	 */
	private transient Spanned SpannedText;
	
	
	public Review()
	{}


	public String getGamerTag() {
		return GamerTag;
	}


	public void setGamerTag(String gamerTag) {
		GamerTag = gamerTag;
	}


	public String getGamerPic() {
		return GamerPic;
	}


	public void setGamerPic(String gamerPic) {
		GamerPic = gamerPic;
	}


	/**
	 * Returns the ReviewText field; the accessor pair uses the name Review rather than the field
	 * name.
	 */
	public String getReview() {
		return ReviewText;
	}


	public void setReview(String review) {
		ReviewText = review;
	}


	public double getStars() {
		return Stars;
	}


	public void setStars(double stars) {
		Stars = stars;
	}


	public boolean isGold() {
		return Gold;
	}


	public void setGold(boolean gold) {
		Gold = gold;
	}


	public Date getDatePublished() {
		return DatePublished;
	}


	public void setDatePublished(Date datePublished) {
		DatePublished = datePublished;
	}


	public Game getGame() {
		return Game;
	}


	public void setGame(Game game) {
		Game = game;
	}
	
	public Spanned getSpannedText() {
		return SpannedText;
	}


	public void setSpannedText(Spanned spannedText) {
		SpannedText = spannedText;
	}
}
