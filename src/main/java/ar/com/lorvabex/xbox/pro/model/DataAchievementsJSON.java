/*
 * Holds one achievements reply as two arrays: the players involved and the achievements of a game.
 * Each nested Achievement carries a score, a hidden flag and an EarnDates object holding the raw
 * strings EarnedOn and EarnedOnFriend, which nothing here parses. All nested types are static and
 * Serializable, so they can be created without a DataAchievementsJSON instance. The nested
 * Achievement is a different class from the model Achievement in this package, so code using both
 * must qualify one of them.
 */
package ar.com.lorvabex.xbox.pro.model;

import java.io.Serializable;

public class DataAchievementsJSON implements Serializable {

  /**
   * This value is compared only against stored forms of this same class, so sharing it with the
   * other Data*JSON classes has no effect on them.
   */
  private static final long serialVersionUID = 957926769858306224L;

  /**
   * Both arrays stay null until set, and no code here checks their lengths against each other.
   */
  private Player[]          Players;
  private Achievement[]     Achievements;

  public void setPlayers(Player[] Players) {
    this.Players = Players;
  }

  public Player[] getPlayers() {
    return Players;
  }

  public void setAchievements(Achievement[] Achievements) {
    this.Achievements = Achievements;
  }

  public Achievement[] getAchievements() {
    return Achievements;
  }

  static public class Achievement implements Serializable {

    private static final long serialVersionUID = 8298221885026289024L;

    /**
     * Id is a long here, while the model Achievement keeps its id as a String.
     */
    private long              Id;
    private String            Name;
    private String            Description;
    private String            TileUrl;
    private int               Score;
    private boolean           IsHidden;
    private EarnDates         EarnDates;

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

    public String getDescription() {
      return Description;
    }

    public void setDescription(String Description) {
      this.Description = Description;
    }

    public String getTileUrl() {
      return TileUrl;
    }

    public void setTileUrl(String TileUrl) {
      this.TileUrl = TileUrl;
    }

    public int getScore() {
      return Score;
    }

    public void setScore(int Score) {
      this.Score = Score;
    }

    /**
     * Named isIsHidden because the property itself is IsHidden; renaming it changes the property
     * name that bean-based tools see.
     */
    public boolean isIsHidden() {
      return IsHidden;
    }

    public void setIsHidden(boolean IsHidden) {
      this.IsHidden = IsHidden;
    }

    public EarnDates getEarnDates() {
      return EarnDates;
    }

    public void setEarnDates(EarnDates EarnDates) {
      this.EarnDates = EarnDates;
    }

  }

  static public class EarnDates implements Serializable {

    private static final long serialVersionUID = -5598789101804373920L;
    private String            EarnedOn         = null;
    private String            EarnedOnFriend   = null;

    public String getEarnedOn() {
      return EarnedOn;
    }

    public void setEarnedOn(String EarnedOn) {
      this.EarnedOn = EarnedOn;
    }

    public void setEarnedOnFriend(String EarnedOnFriend) {
      this.EarnedOnFriend = EarnedOnFriend;
    }

    public String getEarnedOnFriend() {
      return EarnedOnFriend;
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
