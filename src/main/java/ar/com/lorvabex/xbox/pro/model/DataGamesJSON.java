/*
 * Wraps a games reply in one Data object holding two arrays: the players and their games. Each
 * Game carries its id, name, art and page links, the possible score and achievement count, and a
 * Progress object. Progress pairs one player's score, achievement count and last-played text with
 * the same three values for a friend, so a single Game can hold both sides of a comparison.
 * Last-played values stay raw strings that nothing here parses. All nested types are static and
 * Serializable, and the arrays stay null until set.
 */
package ar.com.lorvabex.xbox.pro.model;

import java.io.Serializable;

public class DataGamesJSON implements Serializable {

  private static final long serialVersionUID = 957926769858306224L;

  private Data               Data;

  public void setData(Data Data) {
    this.Data = Data;
  }

  public Data getData() {
    return Data;
  }

  static public class Data implements Serializable {

    private static final long serialVersionUID = -4655874567009758919L;

    /**
     * Players and Games are independent arrays; no code here ties an index in one to an index in
     * the other.
     */
    private Player[]          Players;
    private Game[]            Games;

    public void setPlayers(Player[] Players) {
      this.Players = Players;
    }

    public Player[] getPlayers() {
      return Players;
    }

    public void setGames(Game[] Games) {
      this.Games = Games;
    }

    public Game[] getGames() {
      return Games;
    }

  }

  static public class Game implements Serializable {

    private static final long serialVersionUID = 8298221885026289024L;

    /**
     * Ids are longs, matching TitleInfo.Id in DataFriendsJSON, while the model Achievement uses
     * String ids.
     */
    private long              Id;
    private String            Name;
    private String            BoxArt;
    private String            Url;
    /**
     * These are totals for the game. No code here compares them with the Progress counts or checks
     * that those counts stay below them.
     */
    private int               PossibleScore;
    private String            LargeBoxArt;
    private int               PossibleAchievements;
    /**
     * Null unless set, and getProgress does not create one, so callers must check it before
     * reading any counts.
     */
    private Progress          Progress;

    public long getId() {
      return Id;
    }

    public void setId(long Id) {
      this.Id = Id;
    }

    public String getName() {
      return Name;
    }

    public void setName(String Name) {
      this.Name = Name;
    }

    public String getUrl() {
      return Url;
    }

    public void setUrl(String Url) {
      this.Url = Url;
    }

    public String getBoxArt() {
      return BoxArt;
    }

    public void setBoxArt(String BoxArt) {
      this.BoxArt = BoxArt;
    }

    public String getLargeBoxArt() {
      return LargeBoxArt;
    }

    public void setLargeBoxArt(String LargeBoxArt) {
      this.LargeBoxArt = LargeBoxArt;
    }

    public int getPossibleScore() {
      return PossibleScore;
    }

    public void setPossibleScore(int PossibleScore) {
      this.PossibleScore = PossibleScore;
    }

    public int getPossibleAchievements() {
      return PossibleAchievements;
    }

    public void setPossibleAchievements(int PossibleAchievements) {
      this.PossibleAchievements = PossibleAchievements;
    }

    public Progress getProgress() {
      return Progress;
    }

    public void setProgress(Progress Progress) {
      this.Progress = Progress;
    }
  }

  static public class Progress implements Serializable {

    private static final long serialVersionUID = -5598789101804373920L;

    /**
     * These explicit defaults equal Java's own defaults for int and String fields. Java
     * deserialization does not run these initializers, but values absent from the stream get the
     * same defaults anyway, so both paths give 0 and null.
     */
    private int               Score                = 0;
    private int               Achievements         = 0;
    private String            LastPlayed           = null;
    /**
     * These Friend fields mirror the three above for a second player and are filled separately.
     * When unset they read 0 and null, which a caller cannot tell apart from a real zero score.
     */
    private int               ScoreFriend          = 0;
    private int               AchievementsFriend   = 0;
    private String            LastPlayedFriend     = null;

    public int getScore() {
      return Score;
    }

    public void setScore(int Score) {
      this.Score = Score;
    }

    public int getAchievements() {
      return Achievements;
    }

    public void setAchievements(int Achievements) {
      this.Achievements = Achievements;
    }

    public String getLastPlayed() {
      return LastPlayed;
    }

    public void setLastPlayed(String LastPlayed) {
      this.LastPlayed = LastPlayed;
    }

    public int getScoreFriend() {
      return ScoreFriend;
    }

    public void setScoreFriend(int ScoreFriend) {
      this.ScoreFriend = ScoreFriend;
    }

    public int getAchievementsFriend() {
      return AchievementsFriend;
    }

    public void setAchievementsFriend(int AchievementsFriend) {
      this.AchievementsFriend = AchievementsFriend;
    }

    public String getLastPlayedFriend() {
      return LastPlayedFriend;
    }

    public void setLastPlayedFriend(String LastPlayedFriend) {
      this.LastPlayedFriend = LastPlayedFriend;
    }

  }

  static public class Player implements Serializable {

    private static final long serialVersionUID = -7084347051013586891L;
    private String            Gamertag;
    private String            Gamerpic;
    private int               Gamerscore;
    private int               GameCount;
    private int               PercentComplete;

    public String getGamertag() {
      return Gamertag;
    }

    public void setGamertag(String Gamertag) {
      this.Gamertag = Gamertag;
    }

    public String getGamerpic() {
      return Gamerpic;
    }

    public void setGamerpic(String Gamerpic) {
      this.Gamerpic = Gamerpic;
    }

    public int getGamerscore() {
      return Gamerscore;
    }

    public void setGamerscore(int Gamerscore) {
      this.Gamerscore = Gamerscore;
    }

    public int getGameCount() {
      return GameCount;
    }

    public void setGameCount(int GameCount) {
      this.GameCount = GameCount;
    }

    public int getPercentComplete() {
      return PercentComplete;
    }

    public void setPercentComplete(int PercentComplete) {
      this.PercentComplete = PercentComplete;
    }

  }
}
