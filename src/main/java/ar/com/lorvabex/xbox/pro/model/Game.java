/*
 * Holds one game's catalogue data and the player's standing in it as a mutable serializable bean,
 * filled through its setters. Two getters derive their result rather than returning a field as
 * stored: getProgress turns the earned and total achievement counts into a percentage, and
 * getLastPlayed replaces an implausible future date with a fixed old one.
 */
package ar.com.lorvabex.xbox.pro.model;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;

/**
 * Datos de un juego
 */
public class Game implements Serializable {

    public static final int PROGRESS = 1;
    public static final int TITLE = 2;
    public static final int DATE = 3;

    /**
     * Changing this value makes instances serialized under the old value fail to deserialize.
     */
    private static final long serialVersionUID = -6984873784552397209L;

    private String IdGame;

    private String Title;

    private int Achievements;
    private String Image;
    private String Guide;
    /**
     * Read by getProgress only as a zero guard, so a game with no points reports 0 progress even
     * when achievements were earned.
     */
    private int Points;

    private Date LastPlayed;
    private int MyAchievements;
    private int MyPoints;

    /**
     * The counts stay 0 and LastPlayed stays null until their setters run.
     */
    public Game(String sIdGame, String sTitle, String sImage, String sGuide) {
        IdGame = sIdGame;
        Title = sTitle;
        Image = sImage;
        Guide = sGuide;
    }

    public Game() {

    }

    /**
     * Percentage of achievements earned, 0 when the game has no points or no achievements. The
     * division is integer and runs before ceil, so the result is truncated: 7 of 9 gives
     * 700 / 9 = 77, not 78.
     */
    public int getProgress() {
        return (Points == 0 || Achievements == 0 ? 0 : (int) Math.ceil((MyAchievements * 100)
                / Achievements));
    }

    public void setImage(String image) {
        Image = image;
    }

    public String getImage() {
        return Image;
    }

    public void setIdGame(String idGame) {
        IdGame = idGame;
    }

    public String getIdGame() {
        return IdGame;
    }

    public void setTitle(String title) {
        Title = title;
    }

    public String getTitle() {
        return Title;
    }

    public void setAchievements(int achievements) {
        Achievements = achievements;
    }

    public int getAchievements() {
        return Achievements;
    }

    public void setPoints(int points) {
        Points = points;
    }

    public int getPoints() {
        return Points;
    }

    public void setLastPlayed(Date lastPlayed) {
        LastPlayed = lastPlayed;
    }

    /**
     * Una fecha posterior a mañana se considera inválida y se devuelve una fecha muy antigua
     */
    public Date getLastPlayed() {
        if (LastPlayed != null) {
            // One day ahead of now at the current time of day, so a date up to 24 hours in the
            // future still passes.
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.DATE, 1);
            if (LastPlayed.after(cal.getTime())) {
                // The deprecated constructor counts years from 1900 and months from 0, so this is
                // 1 January 1901 at local midnight, and a new object is built on each call.
                return new Date(1, 0, 1);
            } else {
                return LastPlayed;
            }
        }
        // Reached only when no date was set, so callers get null here.
        return LastPlayed;
    }

    public void setMyAchievements(int myAchievements) {
        MyAchievements = myAchievements;
    }

    public int getMyAchievements() {
        return MyAchievements;
    }

    public void setMyPoints(int myPoints) {
        MyPoints = myPoints;
    }

    public int getMyPoints() {
        return MyPoints;
    }

    public void setGuide(String guide) {
        Guide = guide;
    }

    public String getGuide() {
        return Guide;
    }

    public String toString() {
        // Null when the object came from the no-argument constructor and no title was set.
        return Title;
    }

    /**
     * Puntaje de comunidad
     */
    private double Stars;

    public void setStars(double stars) {
        Stars = stars;
    }

    public double getStars() {
        return Stars;
    }

    /**
     * Cantidad de reviews
     */
    private int Reviews;

    public void setReviews(int reviews) {
        Reviews = reviews;
    }

    public int getReviews() {
        return Reviews;
    }

}
