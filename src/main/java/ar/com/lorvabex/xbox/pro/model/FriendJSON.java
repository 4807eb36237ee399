/*
 * Holds a reply in public fields with no accessors: a success flag, a gamertag, a type string, and
 * an array of User entries that carry presence and friend-request flags.
 */
package ar.com.lorvabex.xbox.pro.model;

import java.io.Serializable;

public class FriendJSON implements Serializable {

  private static final long serialVersionUID = 7330030258888733540L;
  public boolean            Success;
  public String             Gamertag;
  public User[]             Users;
  public String             type;

  public class User {
    public String  Gamertag;
    public String  GamerPic;
    public int     GamerScore;
    public boolean IsOnline;
    public String  Presence;
    public boolean IsCurrentFriend;
    public boolean IsFriendRequest;
    public boolean IsFriendRequestInbound;
  }
}
