/*
 * Wraps a messages reply in one Data object holding two arrays of the same Message type: ordinary
 * messages and friend requests. Each Message keeps its int id, sender, excerpt, gamer picture,
 * expiry in days, and four flags for read state, image, voice and whether it can be deleted.
 * SentTime stays a raw string that nothing here converts to a date.
 */
package ar.com.lorvabex.xbox.pro.model;

import java.io.Serializable;

public class DataMessagesJSON implements Serializable {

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
     * Friend requests also use the Message type, so the only way to tell the two kinds apart is
     * which array holds them.
     */
    private Message[]         Messages;
    private Message[]         FriendRequests;

    public void setMessages(Message[] Messages) {
      this.Messages = Messages;
    }

    public Message[] getMessages() {
      return Messages;
    }

    public void setFriendRequests(Message[] FriendRequests) {
      this.FriendRequests = FriendRequests;
    }

    public Message[] getFriendRequests() {
      return FriendRequests;
    }

  }

  static public class Message implements Serializable {

    private static final long serialVersionUID = -7084347051013586891L;
    /**
     * The id is an int here, while the game and title ids in the other Data*JSON classes are
     * longs.
     */
    private int               Id;
    private String            From;
    private String            SentTime;
    private String            Excerpt;
    /**
     * The boolean getters are named isHasBeenRead, isHasImage and so on because each property name
     * already starts with Has or Is.
     */
    private boolean           HasBeenRead;
    private boolean           HasImage;
    private boolean           HasVoice;
    private boolean           IsDeletable;
    private String            GamerPic;
    /**
     * Stored as given; no code here checks for zero or negative day counts.
     */
    private int               ExpiresInDays;

    public int getId() {
      return Id;
    }

    public void setId(int Id) {
      this.Id = Id;
    }

    public String getFrom() {
      return From;
    }

    public void setFrom(String From) {
      this.From = From;
    }

    public String getSentTime() {
      return SentTime;
    }

    public void setSentTime(String SentTime) {
      this.SentTime = SentTime;
    }

    public String getExcerpt() {
      return Excerpt;
    }

    public void setExcerpt(String Excerpt) {
      this.Excerpt = Excerpt;
    }

    public boolean isHasBeenRead() {
      return HasBeenRead;
    }

    public void setHasBeenRead(boolean HasBeenRead) {
      this.HasBeenRead = HasBeenRead;
    }

    public boolean isHasImage() {
      return HasImage;
    }

    public void setHasImage(boolean HasImage) {
      this.HasImage = HasImage;
    }

    public boolean isHasVoice() {
      return HasVoice;
    }

    public void setHasVoice(boolean HasVoice) {
      this.HasVoice = HasVoice;
    }

    public boolean isIsDeletable() {
      return IsDeletable;
    }

    public void setIsDeletable(boolean IsDeletable) {
      this.IsDeletable = IsDeletable;
    }

    public int getExpiresInDays() {
      return ExpiresInDays;
    }

    public void setExpiresInDays(int ExpiresInDays) {
      this.ExpiresInDays = ExpiresInDays;
    }

    public String getGamerPic() {
      return GamerPic;
    }

    public void setGamerPic(String GamerPic) {
      this.GamerPic = GamerPic;
    }

  }
}
