/*
 * Holds one game's achievement list compared with a friend, along with totals, progress figures,
 * title, image and update date, all as values set from outside. No member derives one value from
 * another: the progress fields are not computed from the achievement counts or the totals, so
 * whoever fills the object must keep them consistent.
 */
package ar.com.lorvabex.xbox.pro.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

/**
 * Almacena las instancias de logros de amigos
 */
public class ListFriendAchievements implements Serializable {

    /**
     * Changing this value makes previously serialized lists fail to deserialize.
     */
    private static final long serialVersionUID = 5617277427908928853L;

    /**
     * Lista de logros
     */
    private ArrayList<AchievementFriend> Achievements = new ArrayList<AchievementFriend>();

    /**
     * Replaces the list that starts out empty and keeps the caller's reference; passing null
     * leaves getAchievements returning null.
     */
    public void setAchievements(ArrayList<AchievementFriend> lst) {
        Achievements = lst;
    }

    public ArrayList<AchievementFriend> getAchievements() {
        return Achievements;
    }

    private boolean Invalid;

    public void setInvalid(boolean invalid) {
        Invalid = invalid;
    }

    public boolean isInvalid() {
        return Invalid;
    }

    /**
     * The counts start at 0 and stay there until set, so a zero does not tell unset apart from
     * none.
     */
    private int MyPoints;
    private int FriendPoints;
    private int MyAchievements;
    private int FriendAchievements;
    private int TotalAchievements;
    private int TotalPoints;
    /**
     * Independent of MyAchievements and TotalAchievements; setMyAchievements does not update it.
     */
    private int MyProgress;
    /**
     * Likewise independent of FriendAchievements and TotalAchievements.
     */
    private int FriendProgress;

    public void setMyPoints(int myPoints) {
        MyPoints = myPoints;
    }

    public int getMyPoints() {
        return MyPoints;
    }

    public void setFriendPoints(int friendPoints) {
        FriendPoints = friendPoints;
    }

    public int getFriendPoints() {
        return FriendPoints;
    }

    public void setMyAchievements(int myAchievements) {
        MyAchievements = myAchievements;
    }

    public int getMyAchievements() {
        return MyAchievements;
    }

    public void setFriendAchievements(int friendAchievements) {
        FriendAchievements = friendAchievements;
    }

    public int getFriendAchievements() {
        return FriendAchievements;
    }

    public void setTotalAchievements(int totalAchievements) {
        TotalAchievements = totalAchievements;
    }

    public int getTotalAchievements() {
        return TotalAchievements;
    }

    public void setTotalPoints(int totalPoints) {
        TotalPoints = totalPoints;
    }

    public int getTotalPoints() {
        return TotalPoints;
    }

    public void setMyProgress(int myProgress) {
        MyProgress = myProgress;
    }

    public int getMyProgress() {
        return MyProgress;
    }

    public void setFriendProgress(int friendProgress) {
        FriendProgress = friendProgress;
    }

    public int getFriendProgress() {
        return FriendProgress;
    }

    private String GameImage;

    public void setGameImage(String gameImage) {
        GameImage = gameImage;
    }

    public String getGameImage() {
        return GameImage;
    }

    private String GameTitle;

    public void setGameTitle(String gameTitle) {
        GameTitle = gameTitle;
    }

    public String getGameTitle() {
        return GameTitle;
    }

    /**
     * Fecha de actualización de la lista
     */
    private Date UpdateDate;

    /**
     * Keeps the caller's Date object rather than a copy, so later changes to that object show
     * here.
     */
    public void setUpdateDate(Date date) {
        UpdateDate = date;
    }

    public Date getUpdateDate() {
        return UpdateDate;
    }

}
