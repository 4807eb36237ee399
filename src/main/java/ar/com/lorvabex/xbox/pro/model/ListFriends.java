/*
 * Holds a list of Gamer entries along with cached counts of online, offline and pending friends
 * and two update timestamps. The counts change only when Calculate runs or a count setter is
 * called, so they go stale after the list is edited until Calculate is called again. Init clears
 * every gamer's keep flag before a refresh. getTotal reads the list size directly and needs no
 * recalculation.
 */
package ar.com.lorvabex.xbox.pro.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

public class ListFriends implements Serializable {
	private static final long serialVersionUID = 987301357102609421L;
	private ArrayList<Gamer> Friends;
	private int online = 0;
	private int offline = 0;
	private int pending = 0;
	private Date UpdateDate;
	private Date UpdateOnline;
	
	public ListFriends() {
		Friends = new ArrayList<Gamer>();
	}
	
	public void Init() {
		for (int i = 0; i < this.Friends.size(); i++)
		{
			this.Friends.get(i).setKeep(false);
		}
	}
	
	/**
	 * Each gamer adds to exactly one of online or offline, so the two always sum to the list size.
	 * Pending is counted on its own, so a pending gamer is also counted as online or offline.
	 * Example: two gamers online and one offline and pending gives online 2, offline 1, pending 1.
	 */
	public void Calculate() {
		this.online = 0;
		this.offline = 0;
		this.pending = 0;
		for (int i = 0; i < this.Friends.size(); i++)
		{
			if (this.Friends.get(i).isOnline())
				this.online++;
			else this.offline++;
			if (this.Friends.get(i).isPending())
				this.pending++;
		}
	}
	
	/**
	 * Scans in order and returns the index of the first gamer whose tag matches, ignoring case. It
	 * returns -1 when nothing matches, including when the argument is null.
	 */
	public int getFriendPosition(String sGamerTag) {
		for (int i = 0; i < this.Friends.size(); i++)
		{
			if (this.Friends.get(i).getGamerTag().equalsIgnoreCase(sGamerTag)) {
				return i;
			}
		}
		return -1;
	}

	public void setFriends(ArrayList<Gamer> friends) {
		Friends = friends;
	}

	public ArrayList<Gamer> getFriends() {
		return Friends;
	}

	public void setOnline(int online) {
		this.online = online;
	}

	public int getOnline() {
		return online;
	}

	public void setOffline(int offline) {
		this.offline = offline;
	}

	public int getOffline() {
		return offline;
	}
	
	public void setPending(int pending) {
		this.pending = pending;
	}

	public int getPending() {
		return pending;
	}

	/**
	 * Returns 0 instead of failing when the list was replaced with null.
	 */
	public int getTotal() {
		return Friends == null ? 0 : Friends.size();
	}

	public void setUpdateDate(Date updateDate) {
		UpdateDate = updateDate;
	}

	public Date getUpdateDate() {
		return UpdateDate;
	}

	public void setUpdateOnline(Date updateOnline) {
		UpdateOnline = updateOnline;
	}

	public Date getUpdateOnline() {
		return UpdateOnline;
	}
}
