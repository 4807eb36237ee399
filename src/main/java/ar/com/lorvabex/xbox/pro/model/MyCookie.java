/*
 * Serializable holder for a cookie's attributes, kept in public fields with no behaviour of its
 * own.
 */
package ar.com.lorvabex.xbox.pro.model;

import java.io.Serializable;
import java.util.Date;

public class MyCookie implements Serializable {
	private static final long serialVersionUID = -4864441421277795743L;
	public String name;
	public String value;
	public String comment;
	public String commenturl;
	public String domain;
	public Date expiry;
	public String path;
	public int[] ports;
	public int version;
	
	public MyCookie() {
		
	}
}
