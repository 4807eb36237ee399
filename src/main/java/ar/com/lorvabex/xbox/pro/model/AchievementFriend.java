package ar.com.lorvabex.xbox.pro.model;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;

/**
 * Side-by-side view of one achievement for the user and a friend. It keeps its own points and date
 * for each person and shares the id, title and art.
 */
public class AchievementFriend implements Serializable {

  /**
   * This value equals Achievement's serialVersionUID; the classes differ, so streams of one cannot
   * be read as the other.
   */
  private static final long serialVersionUID = -4864441421277795743L;

  // Propiedades
  private String            IdGame;
  /**
   * The id here is a long, while Achievement stores IdAchievement as a String.
   */
  private long              IdAchievement;
  private String            Title;
  private String            Description;
  private String            Image;
  private boolean           Secret;
  private int               MyPoints;
  private int               FriendPoints;
  private Date              MyAquired;
  private Date              FriendAquired;

  /**
   * @param IdGame the IdGame to set
   */
  public void setIdGame(String IdGame) {
    this.IdGame = IdGame;
  }

  /**
   * @return the IdGame
   */
  public String getIdGame() {
    return IdGame;
  }

  /**
   * @param IdAchievement the IdAchievement to set
   */
  public void setIdAchievement(long IdAchievement) {
    this.IdAchievement = IdAchievement;
  }

  /**
   * @return the IdAchievement
   */
  public long getIdAchievement() {
    return IdAchievement;
  }

  /**
   * @param Title the Title to set
   */
  public void setTitle(String Title) {
    this.Title = Title;
  }

  /**
   * @return the Title
   */
  public String getTitle() {
    return Title;
  }

  /**
   * @param Description the Description to set
   */
  public void setDescription(String Description) {
    this.Description = Description;
  }

  /**
   * @return the Description
   */
  public String getDescription() {
    return Description;
  }

  /**
   * @param Image the Image to set
   */
  public void setImage(String Image) {
    this.Image = Image;
  }

  /**
   * @return the Image
   */
  public String getImage() {
    return Image;
  }

  /**
   * @param secret the secret to set
   */
  public void setSecret(boolean secret) {
    this.Secret = secret;
  }

  /**
   * @return the secret
   */
  public boolean isSecret() {
    return Secret;
  }

  /**
   * @param MyPoints the MyPoints to set
   */
  public void setMyPoints(int MyPoints) {
    this.MyPoints = MyPoints;
  }

  /**
   * @return the MyPoints
   */
  public int getMyPoints() {
    return MyPoints;
  }

  /**
   * @param FriendPoints the FriendPoints to set
   */
  public void setFriendPoints(int FriendPoints) {
    this.FriendPoints = FriendPoints;
  }

  /**
   * @return the FriendPoints
   */
  public int getFriendPoints() {
    return FriendPoints;
  }

  /**
   * @param MyAquired the MyAquired to set
   */
  public void setMyAquired(Date MyAquired) {
    this.MyAquired = MyAquired;
  }

  /**
   * @return the MyAquired
   */
  public Date getMyAquired() {
    // Same rule as Achievement.getAquired: a date more than one day ahead of now is shown as 1
    // January 1901, and null is returned unchanged.
    if(MyAquired != null) {
      Calendar cal = Calendar.getInstance();
      cal.add(Calendar.DATE, 1);
      if(MyAquired.after(cal.getTime())) {
        return new Date(1, 0, 1);
      }
    }
    return MyAquired;
  }

  /**
   * @param FriendAquired the FriendAquired to set
   */
  public void setFriendAquired(Date FriendAquired) {
    this.FriendAquired = FriendAquired;
  }

  /**
   * @return the FriendAquired
   */
  public Date getFriendAquired() {
    // The friend's date gets the same one-day tolerance and the same 1901 marker as the user's
    // date.
    if(FriendAquired != null) {
      Calendar cal = Calendar.getInstance();
      cal.add(Calendar.DATE, 1);
      if(FriendAquired.after(cal.getTime())) {
        return new Date(1, 0, 1);
      }
    }
    return FriendAquired;
  }
}
