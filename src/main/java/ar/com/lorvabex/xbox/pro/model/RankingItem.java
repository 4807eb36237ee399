/*
 * One ranking entry: position, gamer tag and picture, score, games played, achievements, motto, a
 * games array and a gold flag. Only the default constructor exists, so the ints start at 0 and the
 * strings and array start as null until set. LastGames and Games are stored independently, and
 * nothing here keeps them consistent.
 */
package ar.com.lorvabex.xbox.pro.model;

import java.io.Serializable;

public class RankingItem implements Serializable {
	private static final long serialVersionUID = 1290067915007769377L;
	private int Ranking;
	private String GamerTag;
	private String GamerPic;
	private String LastGames;
	private int Score;
	private int GamesPlayed;
	private int TotalAchievements;
	private String Motto;
	private String[] Games;
	private boolean Gold;
	
	public int getRanking() {
		return Ranking;
	}
	public void setRanking(int ranking) {
		Ranking = ranking;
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
	public String getLastGames() {
		return LastGames;
	}
	public void setLastGames(String lastGames) {
		LastGames = lastGames;
	}
	public int getScore() {
		return Score;
	}
	public void setScore(int score) {
		Score = score;
	}
	public int getGamesPlayed() {
		return GamesPlayed;
	}
	public void setGamesPlayed(int gamesPlayed) {
		GamesPlayed = gamesPlayed;
	}
	public int getTotalAchievements() {
		return TotalAchievements;
	}
	public void setTotalAchievements(int totalAchievements) {
		TotalAchievements = totalAchievements;
	}
	public String getMotto() {
		return Motto;
	}
	public void setMotto(String motto) {
		Motto = motto;
	}
	/**
	 * Returns the stored array itself, so changing its elements changes this item.
	 */
	public String[] getGames() {
		return Games;
	}
	/**
	 * Keeps the caller's array rather than a copy, so later changes by the caller show up here.
	 */
	public void setGames(String[] games) {
		Games = games;
	}
	public void setGold(boolean gold) {
		Gold = gold;
	}
	public boolean isGold() {
		return Gold;
	}

}
