/*
 * Wraps a friends reply in one Data object holding three Friend arrays: Friends, Outgoing and
 * Incoming. Each Friend keeps its online state, presence texts, score, tile URL and a TitleInfo
 * with a title id and name. LastSeen stays a raw string. All nested types are static and
 * Serializable, so a whole DataFriendsJSON can go through Java serialization as one object graph.
 */
package ar.com.lorvabex.xbox.pro.model;

import java.io.Serializable;

public class DataFriendsJSON implements Serializable {

  private static final long serialVersionUID = 957926769858306224L;

  private Data              Data;

  public void setData(Data Data) {
    this.Data = Data;
  }

  public Data getData() {
    return Data;
  }

  static public class Data implements Serializable {

    private static final long serialVersionUID = -4655874567009758919L;

    /**
     * All three arrays share the Friend type and default to null, so callers must check each one
     * before iterating.
     */
    private Friend[]          Friends;
    private Friend[]          Outgoing;
    private Friend[]          Incoming;

    public void setFriends(Friend[] Friends) {
      this.Friends = Friends;
    }

    public Friend[] getFriends() {
      return Friends;
    }

    public void setOutgoing(Friend[] Outgoing) {
      this.Outgoing = Outgoing;
    }

    public Friend[] getOutgoing() {
      return Outgoing;
    }

    public void setIncoming(Friend[] Incoming) {
      this.Incoming = Incoming;
    }

    public Friend[] getIncoming() {
      return Incoming;
    }

  }

  static public class Friend implements Serializable {

    private static final long serialVersionUID = -7084347051013586891L;

    /**
     * The field is spelled GamerTag but its accessors are getGamertag and setGamertag, so
     * field-based and property-based mapping see different names. The same holds for GamerScore
     * and getGamerscore.
     */
    private String            GamerTag;
    private boolean           IsOnline;
    private String            LastSeen;
    private String            Presence;
    private String            RichPresence;
    private int               GamerScore;
    private String            LargeGamerTileUrl;

    /**
     * Null unless set. getTitleInfo returns it without a check, so callers reading the name must
     * handle null.
     */
    private TitleInfo         TitleInfo;

    public String getGamertag() {
      return GamerTag;
    }

    public void setGamertag(String GamerTag) {
      this.GamerTag = GamerTag;
    }

    public String getLargeGamerTileUrl() {
      return LargeGamerTileUrl;
    }

    public void setLargeGamerTileUrl(String LargeGamerTileUrl) {
      this.LargeGamerTileUrl = LargeGamerTileUrl;
    }

    public int getGamerscore() {
      return GamerScore;
    }

    public void setGamerscore(int GamerScore) {
      this.GamerScore = GamerScore;
    }

    public boolean isIsOnline() {
      return IsOnline;
    }

    public void setIsOnline(boolean IsOnline) {
      this.IsOnline = IsOnline;
    }

    public String getLastSeen() {
      return LastSeen;
    }

    public void setLastSeen(String LastSeen) {
      this.LastSeen = LastSeen;
    }

    public String getPresence() {
      return Presence;
    }

    public void setPresence(String Presence) {
      this.Presence = Presence;
    }

    public String getRichPresence() {
      return RichPresence;
    }

    public void setRichPresence(String RichPresence) {
      this.RichPresence = RichPresence;
    }

    public TitleInfo getTitleInfo() {
      return TitleInfo;
    }

    public void setTitleInfo(TitleInfo TitleInfo) {
      this.TitleInfo = TitleInfo;
    }

  }

  static public class TitleInfo implements Serializable {

    /**
     * Has the same value as DataAchievementsJSON.Achievement and DataGamesJSON.Game. Each UID is
     * compared only against its own class, so the match has no effect.
     */
    private static final long serialVersionUID = 8298221885026289024L;

    private long              Id;
    private String            Name;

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

  }
}
