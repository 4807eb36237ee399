package ar.com.lorvabex.xbox.pro.model;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;

/**
 * Serializable model for one achievement of a game; the int constants below are the values of
 * Status and of the field to sort by.
 */
public class Achievement implements Serializable {

  private static final long serialVersionUID = -4864441421277795743L;

  // Constantes
  public static final int  PENDING  = -1;
  /**
   * PENDING, PROGRESS and FINISHED are values for Status; a new instance starts as PENDING until
   * setStatus is called.
   */
  public static final int  PROGRESS = 0;
  public static final int  FINISHED = 1;

  /**
   * STATUS, TITLE and DATE are a separate set of selectors; STATUS has the same value as FINISHED,
   * so they must not be compared with Status.
   */
  public static final int  STATUS   = 1;
  public static final int  TITLE    = 2;
  public static final int  DATE     = 3;

  // Propiedades
  private String           IdGame;
  private String           IdAchievement;
  private String           Title;
  private String           Description;
  private String           Image;
  private boolean          Secret;
  private int              Points;
  private Date             Aquired;
  private int              Status   = PENDING;

  /**
   * Default constructor
   */
  public Achievement() {
  }

  /**
   * @param sTitle
   * @param sDescription
   * @param iPoints
   * @param sImage
   * @param bSecret
   */
  public Achievement(String sTitle, String sDescription, int iPoints, String sImage, boolean bSecret) {
    // Identifiers, Aquired and Status are not set here, so a new instance has a null id, a null
    // date and Status PENDING.
    Title = sTitle;
    Description = sDescription;
    Points = iPoints;
    Image = sImage;
    Secret = bSecret;
  }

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
   * @param Points the Points to set
   */
  public void setPoints(int Points) {
    this.Points = Points;
  }

  /**
   * @return the Points
   */
  public int getPoints() {
    return Points;
  }

  /**
   * @param Aquired the Aquired to set
   */
  public void setAquired(Date Aquired) {
    this.Aquired = Aquired;
  }

  /**
   * @return the Aquired
   */
  public Date getAquired() {
    // A date later than one day from now is treated as out of range; the extra day allows for
    // time-zone differences between server and device.
    if(Aquired != null) {
      Calendar cal = Calendar.getInstance();
      cal.add(Calendar.DATE, 1);
      if(Aquired.after(cal.getTime())) {
        // Date(1, 0, 1) counts the year from 1900, so this is 1 January 1901, a fixed past marker
        // returned in place of the future date. The stored field is left unchanged.
        return new Date(1, 0, 1);
      }
    }
    return Aquired;
  }

  /**
   * @param status the status to set
   */
  public void setStatus(int status) {
    this.Status = status;
  }

  /**
   * @return the status
   */
  public int getStatus() {
    return Status;
  }

  /**
   * @param IdAchievement the IdAchievement to set
   */
  public void setIdAchievement(String IdAchievement) {
    this.IdAchievement = IdAchievement;
  }

  /**
   * @return the IdAchievement
   */
  public String getIdAchievement() {
    return IdAchievement;
  }
}
