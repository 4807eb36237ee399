package ar.com.lorvabex.xbox.pro.model;

import ar.com.lorvabex.xbox.pro.util.Utilities;

import java.io.Serializable;
import java.util.Date;

/**
 * Give-away code as the server sends it (Fecha, Imagen, Code, Description).
 */
public class GiveAwayItem implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Field names are kept as the server's keys.
	 */
	private String Fecha;
	private String Imagen;
	private String Code;
	private String Description;

	public String getCode() {
		return Code;
	}

	public String getDescription() {
		return Description;
	}

	public Date getDatePub() {
		// Parsed again from Fecha on each call.
		return Utilities.getJSONDate(Fecha, false);
	}

	/** "" when the item has no image. */
	public String getImagen() {
		// Never returns null.
		return Imagen == null ? "" : Imagen;
	}
}
