package ar.com.lorvabex.xbox.pro.model;

import java.io.Serializable;
import java.util.List;

/**
 * Progress for one game, for both the user and a friend, shown side by side.
 */
public class GameFriend implements Serializable {

    /**
     * This has the same value as Game's id. The two classes are still separate serialization
     * types.
     */
    private static final long serialVersionUID = -6984873784552397209L;

    private String Image;
    private String IdGame;
    private String Title;
    /**
     * Cantidad total de logros del juego
     */
    private int Achievements;
    /**
     * Puntaje posible del juego
     */
    private int Points;
    /**
     * Logros obtenidos por el usuario
     */
    private int MyAchievements;
    /**
     * Puntos que acumuló el usuario
     */
    private int MyPoints;
    /**
     * Logros obtenidos por el amigo
     */
    private int FriendAchievements;
    /**
     * Puntos que acumuló el amigo
     */
    private int FriendPoints;

    /**
     * User's percentage, truncated by integer division before ceil. For example, 3 of 4 gives 75
     * and 1 of 3 gives 33. It returns 0 when the game has no points or no achievements.
     */
    public int getProgress() {
        return (Points == 0 || Achievements == 0 ? 0 : (int) Math.ceil((MyAchievements * 100)
                / Achievements));
    }

    /**
     * Same formula as getProgress, using the friend's count over the same game total. This keeps
     * the two percentages comparable.
     */
    public int getFriendProgress() {
        return (Points == 0 || Achievements == 0 ? 0 : (int) Math.ceil((FriendAchievements * 100)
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

    public void setFriendAchievements(int friendAchievements) {
        FriendAchievements = friendAchievements;
    }

    public int getFriendAchievements() {
        return FriendAchievements;
    }

    public void setFriendPoints(int friendPoints) {
        FriendPoints = friendPoints;
    }

    public int getFriendPoints() {
        return FriendPoints;
    }

    /**
     * Holds the list reference as given, so later changes by the caller show up here.
     */
    private List<AchievementFriend> ListAchievements;

    public void setListAchievements(List<AchievementFriend> listAchievements) {
        ListAchievements = listAchievements;
    }

    public List<AchievementFriend> getListAchievements() {
        return ListAchievements;
    }

}
