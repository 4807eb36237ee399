/*
 * Holds one blog entry as plain strings and ints with simple setters and getters. The two date
 * fields are the only ones whose getters transform the value: each is stored as the raw text
 * passed in and handed to Utilities.getJSONDate on every call. Because of that, the conversion
 * cost and its outcome show up when the getter is read, not when the value is set.
 */
package ar.com.lorvabex.xbox.pro.model;

import ar.com.lorvabex.xbox.pro.util.Utilities;

import java.io.Serializable;
import java.util.Date;

public class BlogItem implements Serializable {

  /**
   * Default Java serialization checks this value when reading a stored BlogItem, so a different
   * value makes previously stored instances fail to load.
   */
  private static final long serialVersionUID = -8741308103301460659L;

  // Propiedades
  private int               IdBlog;
  private String            IdItem;
  private String            Title;
  private String            Link;
  private String            Creator;
  private String            Categories;
  private String            LinkComments;
  private String            Content;
  private String            Description;
  private String            Avatar;
  private String            Thumbnail;
  /**
   * Stored exactly as given. setPubDate takes a String but getPubDate returns a Date, so the two
   * methods do not form a matching property pair; the same holds for NextUpdate.
   */
  private String            PubDate;
  private String            NextUpdate;
  private String            AuthorTitle;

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

  public void setTitle(String Title) {
    this.Title = Title;
  }

  public String getTitle() {
    return Title;
  }

  public void setLink(String Link) {
    this.Link = Link;
  }

  public String getLink() {
    return Link;
  }

  public void setCreator(String Creator) {
    this.Creator = Creator;
  }

  public String getCreator() {
    return Creator;
  }

  public void setCategories(String Categories) {
    this.Categories = Categories;
  }

  public String getCategories() {
    return Categories;
  }

  public void setLinkComments(String LinkComments) {
    this.LinkComments = LinkComments;
  }

  public String getLinkComments() {
    return LinkComments;
  }

  public void setContent(String Content) {
    this.Content = Content;
  }

  public String getContent() {
    return Content;
  }

  public void setDescription(String Description) {
    this.Description = Description;
  }

  public String getDescription() {
    return Description;
  }

  public void setAvatar(String Avatar) {
    this.Avatar = Avatar;
  }

  public String getAvatar() {
    return Avatar;
  }

  public void setThumbnail(String Thumbnail) {
    this.Thumbnail = Thumbnail;
  }

  public String getThumbnail() {
    return Thumbnail;
  }

  public void setAuthorTitle(String AuthorTitle) {
    this.AuthorTitle = AuthorTitle;
  }

  public String getAuthorTitle() {
    return AuthorTitle;
  }

  public void setPubDate(String PubDate) {
    this.PubDate = PubDate;
  }

  /**
   * Parses the stored text on each call, passing false as the second argument, rather than keeping
   * a converted Date.
   */
  public Date getPubDate() {
    return Utilities.getJSONDate(this.PubDate, false);
  }

  public void setNextUpdate(String NextUpdate) {
    this.NextUpdate = NextUpdate;
  }

  public Date getNextUpdate() {
    return Utilities.getJSONDate(this.NextUpdate, false);
  }

}
