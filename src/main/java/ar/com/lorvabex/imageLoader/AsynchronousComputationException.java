package ar.com.lorvabex.imageLoader;

/**
 * Exception thrown when an asynchronous computation throws an exception.
 *
 */
public class AsynchronousComputationException extends ComputationException {

  private static final long serialVersionUID = 0L;

  /**
   * The cause is the exception the asynchronous computation threw, kept unchanged.
   */
  public AsynchronousComputationException(Throwable cause) {
    super(cause);
  }
}
