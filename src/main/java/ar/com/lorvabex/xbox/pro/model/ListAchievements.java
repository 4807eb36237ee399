package ar.com.lorvabex.xbox.pro.model;

import ar.com.lorvabex.xbox.pro.util.LogInternal;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Almacena las instancias de logros de un juego
 */
public class ListAchievements implements Serializable {

    private static final long serialVersionUID = -8051146256659648498L;

    /**
     * Lista de logros
     */
    private ArrayList<Achievement> Achievements;

    /**
     * Logros ganados
     */
    private int earned;

    /**
     * Score total
     */
    private int score;

    private boolean Invalid;

    private int Pending;
    private int Progress;
    private int Finished;

    /**
     * Recalcula los contadores por estado, los secretos y el puntaje total
     */
    public void Calculate() {
        Finished = 0;
        Progress = 0;
        Pending = 0;
        Secret = 0;
        Points = 0;
        // Status 1 counts as Finished, 0 as Progress and -1 as Pending. Any other status goes into
        // none of these, though it still adds its points. Secret is counted independently of
        // status.
        for (int i = 0; i < Achievements.size(); i++) {
            if (Achievements.get(i).isSecret()) {
                Secret++;
            }
            if (Achievements.get(i).getStatus() == Achievement.FINISHED) {
                Finished++;
            }
            if (Achievements.get(i).getStatus() == Achievement.PROGRESS) {
                Progress++;
            }
            if (Achievements.get(i).getStatus() == Achievement.PENDING) {
                Pending++;
            }
            Points += Achievements.get(i).getPoints();
        }
    }

    /**
     * Devuelve una lista con logros posteriores a una fecha indicada
     *
     * @param d
     * @return
     */
    public ListAchievements getLastEarned(Date d) {

        ListAchievements lst = new ListAchievements();

        // With no date, every earned achievement (none of the unearned ones).
        if (d == null) {
            for (Achievement a : Achievements)
                if (a != null && a.getStatus() == Achievement.FINISHED)
                    lst.getAchievements().add(a);
        } else {
            for (int i = 0; i < Achievements.size(); i++) {
                // The comparison is strict, so an achievement acquired exactly at d is left out.
                // Null entries and unacquired ones are skipped.
                if (Achievements.get(i) != null
                        && Achievements.get(i).getAquired() != null
                        && Achievements.get(i).getAquired().after(d)) {
                    lst.getAchievements().add(Achievements.get(i));
                }
            }
        }

        return lst;
    }

    /**
     * Devuelve la fecha del ultimo logro obtenido o el epoch si no hay logros
     * obtenidos
     *
     * @return
     */
    public Date getLastEarnedDate() {

        // The search starts from the epoch, so with nothing earned the result is 1 January 1970
        // UTC.
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(0);

        for (int i = 0; i < Achievements.size(); i++) {
            // Dates after the current moment are ignored. This keeps a bad future date from
            // becoming the latest.
            if (Achievements.get(i) != null
                    && Achievements.get(i).getAquired() != null
                    && Achievements.get(i).getAquired().after(cal.getTime())
                    && Achievements.get(i).getAquired()
                    .before(Calendar.getInstance().getTime())) {
                cal.setTime(Achievements.get(i).getAquired());
            }
        }

        LogInternal.log("Ultimo achievement ganado: " + cal.getTime());

        return cal.getTime();
    }

    /**
     * Constructor con una lista de logros
     */
    public ListAchievements(ArrayList<Achievement> lst) {
        // Keeps the caller's list itself, not a copy.
        Achievements = lst;
    }

    /**
     * Devuelve solo los logros obtenidos
     */
    public ListAchievements getOnlyEarned() {
        // The new list is separate, but it holds the same Achievement objects.
        ArrayList<Achievement> lst = new ArrayList<Achievement>();
        for (int i = 0; i < Achievements.size(); i++) {
            if (Achievements.get(i) != null
                    && Achievements.get(i).getAquired() != null) {
                lst.add(Achievements.get(i));
            }
        }
        return (new ListAchievements(lst));
    }

    /**
     * Devuelve la posición del achievement por su Title
     *
     * @param s
     * @return
     */
    public int getAchievementPosition(String s) {
        // Returns the first title match, ignoring case, or -1 if none matches or s is null.
        for (int i = 0; i < Achievements.size(); i++) {
            if (Achievements.get(i) != null
                    && Achievements.get(i).getTitle() != null
                    && Achievements.get(i).getTitle().equalsIgnoreCase(s)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Elimina los logros secretos de la lista
     */
    public void clearSecret() {
        ArrayList<Achievement> lst = new ArrayList<Achievement>();
        for (int i = 0; i < Achievements.size(); i++) {
            if (!Achievements.get(i).isSecret()) {
                lst.add(Achievements.get(i));
            }
        }
        // Filters in place, clearing and refilling the same list; anyone holding it sees the change.
        Achievements.clear();
        Achievements.addAll(lst);
    }

    /**
     * Constructor default
     */
    public ListAchievements() {
        Achievements = new ArrayList<Achievement>();
    }

    public void setAchievements(ArrayList<Achievement> achievements) {
        Achievements = achievements;
    }

    public ArrayList<Achievement> getAchievements() {
        return Achievements;
    }

    public void setEarned(int earned) {
        this.earned = earned;
    }

    public int getEarned() {
        return earned;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public int getScore() {
        return score;
    }

    public void setInvalid(boolean invalid) {
        Invalid = invalid;
    }

    public boolean isInvalid() {
        return Invalid;
    }

    public void setPending(int pending) {
        Pending = pending;
    }

    public int getPending() {
        return Pending;
    }

    public void setProgress(int progress) {
        Progress = progress;
    }

    public int getProgress() {
        return Progress;
    }

    public void setFinished(int finished) {
        Finished = finished;
    }

    public int getFinished() {
        return Finished;
    }

    /**
     * Fecha de actualización de la lista
     */
    private Date updated;

    public void setUpdated(Date date) {
        updated = date;
    }

    public Date getUpdated() {
        return updated;
    }

    /**
     * Cantidad de logros secretos que hay en el juego
     */
    private int Secret;

    public void setSecret(int secret) {
        Secret = secret;
    }

    public int getSecret() {
        return Secret;
    }

    /**
     * Puntaje total
     */
    private int Points;

    public void setPoints(int points) {
        Points = points;
    }

    public int getPoints() {
        return Points;
    }

}
