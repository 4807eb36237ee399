/*
 * Holds one comment on a blog entry, keyed by the blog number, the entry's string id and the
 * comment's own number. Like BlogItem, it keeps the publication and next-update times as raw
 * strings that getPubDate and getNextUpdate pass to Utilities.getJSONDate on each call.
 */
package ar.com.lorvabex.xbox.pro.model;

import ar.com.lorvabex.xbox.pro.util.Utilities;

import java.io.Serializable;
import java.util.Date;

public class BlogItemComment implements Serializable {

  private static final long serialVersionUID = 6890356798364553800L;

  // Propiedades
  private int               IdBlog;
  private String            IdItem;
  /**
   * Int id of the comment itself, set separately from the blog and item ids.
   */
  private int               IdComment;
  private String            Creator;
  private String            Content;
  /**
   * No getter returns this text as it is; only the Date-returning getPubDate reads it.
   */
  private String            PubDate;
  private String            NextUpdate;

  public void setIdBlog(int IdBlog) {
    this.IdBlog = IdBlog;
  }

  public int getIdBlog() {
    return IdBlog;
  }

  public void setIdItem(String IdItem) {
    this.IdItem = IdItem;
  }

  public String getIdItem() {
    return IdItem;
  }

  public void setCreator(String Creator) {
    this.Creator = Creator;
  }

  public String getCreator() {
    return Creator;
  }

  public void setContent(String Content) {
    this.Content = Content;
  }

  public String getContent() {
    return Content;
  }

  public void setPubDate(String PubDate) {
    this.PubDate = PubDate;
  }

  public void setNextUpdate(String NextUpdate) {
    this.NextUpdate = NextUpdate;
  }

  public void setIdComment(int idComment) {
    IdComment = idComment;
  }

  public int getIdComment() {
    return IdComment;
  }

  public Date getPubDate() {
    return Utilities.getJSONDate(this.PubDate, false);
  }

  public Date getNextUpdate() {
    return Utilities.getJSONDate(this.NextUpdate, false);
  }

}
