/*
 * Holds one feedback entry: an int id, a type number, a text, and a publication date kept as a raw
 * string.
 */
package ar.com.lorvabex.xbox.pro.model;

import ar.com.lorvabex.xbox.pro.util.Utilities;

import java.io.Serializable;
import java.util.Date;

public class FeedbackItem implements Serializable {

  private static final long serialVersionUID = -5780764936264424067L;

  // Propiedades
  private int               Id;
  private String            Text;
  /**
   * No setter exists for this field; getDatePub passes whatever value it holds to
   * Utilities.getJSONDate.
   */
  private String            PublicationDate;
  private int               Type;

  public void setText(String text) {
    this.Text = text;
  }

  public String getText() {
    return Text;
  }

  public Date getDatePub() {
    return Utilities.getJSONDate(this.PublicationDate, false);
  }

  public void setType(int type) {
    this.Type = type;
  }

  public int getType() {
    return Type;
  }

  public void setId(int id) {
    this.Id = id;
  }

  public int getId() {
    return Id;
  }

}
