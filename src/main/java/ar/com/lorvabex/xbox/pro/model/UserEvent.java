/*
 * An event tied to a Game and a gamer, with public and private slot totals and used counts, a
 * registration flag, a public flag and a user list. Both dates are stored as raw strings and
 * parsed through Utilities.getJSONDate on every get, so setters take strings while getters return
 * Date.
 */
package ar.com.lorvabex.xbox.pro.model;

import ar.com.lorvabex.xbox.pro.util.Utilities;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class UserEvent implements Serializable {
	private static final long serialVersionUID = 6365934820883734376L;
	private int IdEvent;
	/**
	 * Raw strings as received; each getter parses them again on every call.
	 */
	private String DateDue;
	private String DateAdd;
	private String Description;
	private Game Game;
	private String GamerTag;
	private String GamerPic;
	private boolean Registered;
	/**
	 * Totals and used counts have separate setters, and nothing in this class checks that a used
	 * count stays within its total.
	 */
	private int PublicSlots;
	private int PrivateSlots;
	private int UsedPublicSlots;
	private int UsedPrivateSlots;
	private boolean isPublic;
	/**
	 * Null until setUsers runs, because the constructor does not create a list; getUsers returns
	 * the stored list itself.
	 */
	private ArrayList<Gamer> Users;
	
	public UserEvent() {
		
	}

	/**
	 * Passes true as getJSONDate's second argument, as getDateDue does, whereas
	 * WallItem.getDatePosted passes false.
	 */
	public Date getDateAdd() {
		return Utilities.getJSONDate(DateAdd, true);
	}

	public void setDateAdd(String dateAdd) {
		DateAdd = dateAdd;
	}

	/**
	 * The parsed instant is placed in a Calendar set to GMT and read straight back. setTime
	 * followed by getTime yields the same instant, because a Date carries no time zone.
	 */
	public Date getDateDue() {
	    Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT")); 
	    c.setTime(Utilities.getJSONDate(DateDue, true)); 
		return c.getTime();
	}

	public void setDateDue(String dateDue) {
		DateDue = dateDue;
	}

	public String getDescription() {
		return Description;
	}

	public void setDescription(String description) {
		Description = description;
	}

	public Game getGame() {
		return Game;
	}

	public void setGame(Game game) {
		Game = game;
	}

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

	public int getIdEvent() {
		return IdEvent;
	}

	public void setIdEvent(int idEvent) {
		IdEvent = idEvent;
	}

	public int getPrivateSlots() {
		return PrivateSlots;
	}

	public void setPrivateSlots(int privateSlots) {
		PrivateSlots = privateSlots;
	}

	public int getPublicSlots() {
		return PublicSlots;
	}

	public void setPublicSlots(int publicSlots) {
		PublicSlots = publicSlots;
	}

	public boolean isRegistered() {
		return Registered;
	}

	public void setRegistered(boolean registered) {
		Registered = registered;
	}

	public int getUsedPrivateSlots() {
		return UsedPrivateSlots;
	}

	public void setUsedPrivateSlots(int usedPrivateSlots) {
		UsedPrivateSlots = usedPrivateSlots;
	}

	public int getUsedPublicSlots() {
		return UsedPublicSlots;
	}

	public void setUsedPublicSlots(int usedPublicSlots) {
		UsedPublicSlots = usedPublicSlots;
	}

	public ArrayList<Gamer> getUsers() {
		return Users;
	}

	public void setUsers(ArrayList<Gamer> users) {
		Users = users;
	}

	public boolean isPublic() {
		return isPublic;
	}

	public void setPublic(boolean isPublic) {
		this.isPublic = isPublic;
	}
}
