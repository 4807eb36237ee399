/*
 * Holds a list of games compared with a friend, together with summary counts and an update date,
 * and finds a game's index in that list by its identifier.
 */
package ar.com.lorvabex.xbox.pro.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

/**
 * Lista de juegos comparada con un amigo
 */
public class ListFriendGames implements Serializable  {

	private static final long serialVersionUID = 9078466944772482200L;
	
	/**
	 * Lista de juegos
	 */
	private ArrayList<GameFriend> Games = new ArrayList<GameFriend>();
	
	
	/**
	 * Devuelve la posición del juego por su IdGame
	 * @param IdGame
	 * @return
	 */
	public int getGamePosition(String IdGame) {
		// Linear scan that returns the first match by identifier, ignoring case and skipping null
		// entries and null ids: for ids A1 and b2, both b2 and B2 give 1, while an absent or null
		// id gives -1.
		for(int i=0; i<Games.size(); i++) {
			if(Games.get(i)!=null && Games.get(i).getIdGame()!=null 
					&& Games.get(i).getIdGame().equalsIgnoreCase(IdGame)) {
				return i;
			}
		}
		return -1;
	}

	public void setGames(ArrayList<GameFriend> games) {
		// Keeps the caller's list; with a null list, getGamePosition throws NullPointerException
		// at its size call.
		Games = games;
	}
	
	public ArrayList<GameFriend> getGames() {
		return Games;
	}
	
	/**
	 * Invalido
	 */
	private boolean Invalid;
	
	public void setInvalid(boolean p) {
		Invalid = p;
	}

	public boolean isInvalid() {
		return Invalid;
	}
	
	/**
	 * Plain stored values, not computed from Games.
	 */
	private int myProgress, friendProgress, myGames, friendGames, myPoints, friendPoints;
	
	public void setMyProgress(int p) {
		myProgress = p;
	}
	
	public int getMyProgress() {
		return myProgress;
	}
	
	public void setFriendProgress(int p) {
		friendProgress = p;
	}
	
	public int getFriendProgress() {
		return friendProgress;
	}
	
	public void setMyGames(int g) {
		myGames = g;
	}
	
	public int getMyGames() {
		return myGames;
	}
	
	public void setFriendGames(int g) {
		friendGames = g;
	}
	
	public int getFriendGames() {
		return friendGames;
	}
	
	public void setMyPoints(int p) {
		myPoints = p;
	}
	
	public int getMyPoints() {
		return myPoints;
	}
	
	public void setFriendPoints(int p) {
		friendPoints = p;
	}
	
	public int getFriendPoints() {
		return friendPoints;
	}
	
	
	/**
	 * Fecha de actualizacion
	 */
	private Date updateDate;
	
	public void setUpdateDate(Date date) {
		this.updateDate = date;
	}
	
	public Date getUpdateDate() {
		return updateDate;
	}
}
