package ar.com.lorvabex.imageLoader;

/**
 * A function that maps an input of type {@code F} to a result of type {@code T}.
 *
 */
public interface Function<F, T> {

  /**
   * Returns the result of applying this function to {@code input}.
   */
  T apply(F input);

  /**
   * Redeclared from Object, so implementations compile without overriding it.
   */
  @Override boolean equals(Object object);
}
