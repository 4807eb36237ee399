/*
 * Unchecked NullPointerException subtype built from a message alone.
 */
package ar.com.lorvabex.imageLoader;

class NullOutputException extends NullPointerException {

  private static final long serialVersionUID = 0L;

  public NullOutputException(String message) {
    super(message);
  }
}
