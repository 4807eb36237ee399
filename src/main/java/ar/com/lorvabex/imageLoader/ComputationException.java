package ar.com.lorvabex.imageLoader;

/**
 * Exception thrown when a computation throws an unchecked exception.
 *
 */
public class ComputationException extends RuntimeException {

  private static final long serialVersionUID = 0L;

  /**
   * Creates a new instance with the given cause.
   *
   * @param cause throwable cause of this exception
   */
  public ComputationException(Throwable cause) {
    // Unchecked, so a computation's callers need no throws clause to pass it on.
    super(cause);
  }
}
