/*
 * Holds a list of Game entries. It finds a game by id, filters games played after a date, and
 * finds the latest play time. getLastPlayed returns a new ListGames. With no date, that result
 * shares this object's backing list rather than a copy.
 */
package ar.com.lorvabex.xbox.pro.model;

import ar.com.lorvabex.xbox.pro.util.LogInternal;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class ListGames implements Serializable {
	private static final long serialVersionUID = 8547517563686657334L;
	private ArrayList<Game> Games;
	private Date UpdateDate;
	
	public ListGames() {
		Games = new ArrayList<Game>();
	}
	
	/**
	 * Null entries and null ids are skipped. Ids are compared ignoring case, and the first match
	 * wins, with -1 when none matches.
	 */
	public int getGamePosition(String gameId) {
		for (int i = 0; i < this.Games.size(); i++) {
			if (this.Games.get(i) != null 
					&& this.Games.get(i).getIdGame() != null 
					&& this.Games.get(i).getIdGame().equalsIgnoreCase(gameId))
				return i;
		}
		return -1;
	}
	
	/**
	 * With a null date the result wraps this same ArrayList, so later edits show in both objects.
	 * Otherwise only games played strictly after the date are added, so a game played exactly at
	 * the date is left out. The result's UpdateDate is left null.
	 */
	public ListGames getLastPlayed(Date date) {
		ListGames l = new ListGames();
		if (date == null)
			l.setGames(this.Games);
		else
		{
			for (int i = 0; i < this.Games.size(); i++) {
				if (this.Games.get(i) != null 
						&& this.Games.get(i).getLastPlayed() != null 
						&& this.Games.get(i).getLastPlayed().after(date))
					l.getGames().add(this.Games.get(i));
			}
		}
		return l;
	}

	/**
	 * Starts at the epoch and keeps any last-played date that is later than the current best and
	 * earlier than now, so future dates are ignored. Example: yesterday, last week and tomorrow
	 * yield yesterday. With no usable dates the epoch itself is returned.
	 */
	public Date getLastPlayedDate() {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(0); // 1970
		for (int i = 0; i < this.Games.size(); i++) {
			if (this.Games.get(i) != null
					&& this.Games.get(i).getLastPlayed() != null
					&& this.Games.get(i).getLastPlayed().after(cal.getTime()) 
					&& this.Games.get(i).getLastPlayed().before(Calendar.getInstance().getTime())) {
				cal.setTime(this.Games.get(i).getLastPlayed());
			}
		}
		LogInternal.log("Ultimo juego jugado: " + cal.getTime());
		return cal.getTime();
	}

	public void setGames(ArrayList<Game> games) {
		Games = games;
	}

	public ArrayList<Game> getGames() {
		return Games;
	}

	public void setUpdateDate(Date updateDate) {
		UpdateDate = updateDate;
	}

	public Date getUpdateDate() {
		return UpdateDate;
	}
}
