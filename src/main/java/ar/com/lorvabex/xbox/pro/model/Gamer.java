/*
 * Holds a player's profile as a mutable serializable bean that mixes typed fields with raw text
 * fields, which keep values exactly as they were set. Several setter pairs write the same raw
 * field, and the typed getters parse that text on every call, falling back to 0 when it is missing
 * or not numeric. The gamertag and picture getters prefer a capitalized field and fall back to the
 * raw one when it is null. The birth date is built only when setDOB runs after the day, month and
 * year text has been set.
 */
package ar.com.lorvabex.xbox.pro.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Datos de un gamer
 */
public class Gamer implements Serializable {

    /**
     * Three ordered codes with ONLINE lowest; setState takes any int and does not check it against
     * them.
     */
    public static final int ONLINE = -1;
    public static final int PENDING = 0;
    public static final int OFFLINE = 1;
    private static final long serialVersionUID = 2491673116595433886L;
    private String GamerTag;
    /**
     * Lema o mensaje actual del usuario
     */
    private String Motto;
    private boolean Away;
    /**
     * Juego que está jugando o el último en jugar
     */
    private String Playing;

    private String GamerPic;

    private boolean CurrentFriend;
    private boolean Gold;
    private String Bio, Location, Name, Status, Zone;
    private int State;
    /**
     * Three independent flags; setting one does not clear the others.
     */
    private boolean HeaderOnline, HeaderOffline, HeaderPending;

    private boolean Keep;
    private String BodyGamerPic;

    private Date DOB;
    /**
     * Raw text values: getMSPoints, getTier and getGamerScore parse them on each read, and
     * isOnline compares signedin against a single string.
     */
    private String tier, pointsbalancetext, signedin, gamerpic, gamertag, dobMonth, dobDay, dobYear, tiertext, gamerscore;

    private boolean Pending;
    private int notifications, messages;

    private Date LastSeen;


    private boolean Loaded;

    /**
     * Juegos que jugó
     */
    private int GamesPlayed;

    /**
     * Porcentaje de los juegos que jugó
     */
    private int ProgressPlayed;

    private boolean Waiting;

    public void setGamerTag(String gamerTag) {
        // Writes the lowercase field, so getGamerTag returns this value only while GamerTag is
        // null.
        gamertag = gamerTag;
    }

    public String getGamerTag() {
        // Falls back to the value from setGamerTag or setGamertag when the capitalized field is
        // null.
        return (GamerTag != null ? GamerTag : gamertag);
    }

    public void setMotto(String motto) {
        Motto = motto;
    }

    public String getMotto() {
        return Motto;
    }

    public void setOnline(String online) {
        signedin = online;
    }

    public boolean isOnline() {
        // True only for the text 1 in any case; null or any other text reads as offline, because
        // equalsIgnoreCase returns false for null.
        return ("1".equalsIgnoreCase(signedin));
    }

    public void setGamerPic(String gamerPic) {
        gamerpic = gamerPic;
    }

    public String getGamerPic() {
        // Same fallback as getGamerTag, going from GamerPic to the value set by setGamerPic or
        // setGamerpic.
        return (GamerPic != null ? GamerPic : gamerpic);
    }

    public void setBodyGamerPic(String bodyGamerPic) {
        BodyGamerPic = bodyGamerPic;
    }

    public String getBodyGamerPic() {
        return BodyGamerPic;
    }

    public void setMSPoints(String points) {
        // Shares its field with setPointsbalancetext, so the last call of either one wins.
        pointsbalancetext = points;
    }

    /**
     * @return los puntos, o 0 si el texto no es un número
     */
    public int getMSPoints() {
        int i = 0;
        try {
            // Any failure, including null text, leaves i at 0: 250 gives 250, while 1,200 written
            // with a separator gives 0.
            i = Integer.parseInt(pointsbalancetext);
        } catch (Exception e) {
        }
        return i;
    }

    public void setTier(String t) {
        tier = t;
    }

    public double getTier() {
        double d = 0;
        try {
            // Same fallback as getMSPoints but parsed as a double, so 2.5 gives 2.5 and null gives
            // 0.0.
            d = Double.parseDouble(tier);
        } catch (Exception e) {
        }
        return d;
    }

    /**
     * Arma la fecha de nacimiento a partir de día, mes y año; null si alguno no es válido
     */
    @SuppressWarnings("deprecation")
    public void setDOB() {
        // Needs setDobDay, setDobMonth and setDobYear first; a null or non-numeric part throws
        // inside the try and sets DOB to null.
        try {
            int iDay = Integer.parseInt(dobDay);
            int iMonth = Integer.parseInt(dobMonth);
            int iYear = Integer.parseInt(dobYear);
            // Starts from now, so the hours, minutes and seconds of the result are those of the
            // call, not midnight.
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.DAY_OF_MONTH, iDay);
            // Calendar months are zero-based and the text is used unchanged, so month text 3 gives
            // April, not March.
            calendar.set(Calendar.MONTH, iMonth);
            calendar.set(Calendar.YEAR, iYear);
            // The calendar is lenient by default, so an out-of-range day rolls over instead of
            // failing: day 31 with month text 1 lands in early March.
            DOB = calendar.getTime();
        } catch (Exception e) {
            DOB = null;
        }
    }

    public Date getDOB() {
        return DOB;
    }

    public void setTierText(String t) {
        tiertext = t;
    }

    public String getTierText() {
        return tiertext;
    }

    public void setNotifications(int n) {
        notifications = n;
    }

    public int getNotifications() {
        return notifications;
    }

    public void setMessages(int m) {
        messages = m;
    }

    public int getMessages() {
        return messages;
    }

    public void setGamerScore(String score) {
        // Shares its field with setGamerscore; getGamerScore parses it, while getGamerscore
        // returns the raw text.
        gamerscore = score;
    }

    public int getGamerScore() {
        int i = 0;
        try {
            // Unparseable or null text gives 0, as in getMSPoints.
            i = Integer.parseInt(gamerscore);
        } catch (Exception e) {
        }
        return i;
    }

    public void setAway(boolean away) {
        Away = away;
    }

    public boolean isAway() {
        return Away;
    }

    /**
     * Stores the caller's Date object itself, as the other date setters here do, so changing that
     * object afterwards changes this profile's value.
     */
    public void setLastSeen(Date date) {
        LastSeen = date;
    }

    public Date getLastSeen() {
        return LastSeen;
    }

    public void setPending(boolean pending) {
        Pending = pending;
    }

    public boolean isPending() {
        return Pending;
    }

    public void setPlaying(String playing) {
        Playing = playing;
    }

    public String getPlaying() {
        return Playing;
    }

    public void setLoaded(boolean loaded) {
        Loaded = loaded;
    }

    public boolean isLoaded() {
        return Loaded;
    }

    public void setGamesPlayed(int gamesPlayed) {
        GamesPlayed = gamesPlayed;
    }

    public int getGamesPlayed() {
        return GamesPlayed;
    }

    public void setProgressPlayed(int progressPlayed) {
        ProgressPlayed = progressPlayed;
    }

    public int getProgressPlayed() {
        return ProgressPlayed;
    }

    public void setGold(boolean gold) {
        Gold = gold;
    }

    public boolean isGold() {
        return Gold;
    }

    public void setWaiting(boolean waiting) {
        Waiting = waiting;
    }

    public boolean isWaiting() {
        return Waiting;
    }

    public void setBio(String bio) {
        Bio = bio;
    }

    public String getBio() {
        return Bio;
    }

    public void setLocation(String location) {
        Location = location;
    }

    public String getLocation() {
        return Location;
    }

    public void setName(String name) {
        Name = name;
    }

    public String getName() {
        return Name;
    }

    public void setStatus(String status) {
        Status = status;
    }

    public String getStatus() {
        return Status;
    }

    public void setZone(String zone) {
        Zone = zone;
    }

    public String getZone() {
        return Zone;
    }

    /**
     * Últimos juegos jugados
     */
    private ArrayList<String> LastGames;

    public void setLastGames(ArrayList<String> list) {
        // Stores the caller's list itself, and getLastGames returns that same list, so changes
        // made on either side are shared.
        LastGames = list;
    }

    public ArrayList<String> getLastGames() {
        return LastGames;
    }

    public void setKeep(boolean k) {
        Keep = k;
    }

    public boolean Keep() {
        return Keep;
    }

    public void setState(int state) {
        State = state;
    }

    public int getState() {
        return State;
    }

    public void setHeaderOnline(boolean headerOnline) {
        HeaderOnline = headerOnline;
    }

    public boolean isHeaderOnline() {
        return HeaderOnline;
    }

    public void setHeaderOffline(boolean headerOffline) {
        HeaderOffline = headerOffline;
    }

    public boolean isHeaderOffline() {
        return HeaderOffline;
    }

    public void setHeaderPending(boolean headerPending) {
        HeaderPending = headerPending;
    }

    public boolean isHeaderPending() {
        return HeaderPending;
    }

    /**
     * Fecha de actualización de la lista de juegos
     */
    private Date UpdateGames;

    public void setUpdateGames(Date updateGames) {
        UpdateGames = updateGames;
    }

    public Date getUpdateGames() {
        return UpdateGames;
    }

    /**
     * Fecha de actualización del perfil del usuario
     */
    private Date UpdateDate;

    public void setUpdateDate(Date update) {
        UpdateDate = update;
    }

    public Date getUpdateDate() {
        return UpdateDate;
    }

    /**
     * Fecha en que se actualizó el perfil del usuario
     */
    private Date ProfileDate;

    public void setProfileDate(Date profile) {
        ProfileDate = profile;
    }

    public Date getProfileDate() {
        return ProfileDate;
    }

    /**
     * Gamertag
     */
    public String getGamertag() {
        // Returns only the lowercase field, unlike getGamerTag, which prefers GamerTag.
        return this.gamertag;
    }

    public void setGamertag(String gamertag) {
        this.gamertag = gamertag;
    }

    /**
     * Gamerpic
     */
    public String getGamerpic() {
        // Returns the raw value only, without the GamerPic preference that getGamerPic applies.
        return this.gamerpic;
    }

    public void setGamerpic(String gamerpic) {
        this.gamerpic = gamerpic;
    }

    /**
     * Dob Month
     */
    public String getDobMonth() {
        return this.dobMonth;
    }

    public void setDobMonth(String dobMonth) {
        this.dobMonth = dobMonth;
    }

    /**
     * Dob Day
     */
    public String getDobDay() {
        return this.dobDay;
    }

    public void setDobDay(String dobDay) {
        this.dobDay = dobDay;
    }

    /**
     * Dob Year
     */
    public String getDobYear() {
        return this.dobYear;
    }

    public void setDobYear(String dobYear) {
        this.dobYear = dobYear;
    }

    /**
     * tiertext
     */
    public String getTiertext() {
        return this.tiertext;
    }

    public void setTiertext(String tiertext) {
        // Writes the same field as setTierText.
        this.tiertext = tiertext;
    }

    /**
     * signedin
     */
    public String getSignedin() {
        // Raw text behind isOnline; setOnline and setSignedin both write it.
        return this.signedin;
    }

    public void setSignedin(String signedin) {
        this.signedin = signedin;
    }

    /**
     * gamerscore
     */
    public String getGamerscore() {
        // Raw text; getGamerScore returns it parsed as a number.
        return this.gamerscore;
    }

    public void setGamerscore(String gamerscore) {
        this.gamerscore = gamerscore;
    }

    /**
     * pointsbalancetext
     */
    public String getPointsbalancetext() {
        return this.pointsbalancetext;
    }

    public void setPointsbalancetext(String pointsbalancetext) {
        this.pointsbalancetext = pointsbalancetext;
    }

    /**
     * @param currentFriend the currentFriend to set
     */
    public void setCurrentFriend(boolean currentFriend) {
        CurrentFriend = currentFriend;
    }

    /**
     * @return the currentFriend
     */
    public boolean isCurrentFriend() {
        return CurrentFriend;
    }

}
