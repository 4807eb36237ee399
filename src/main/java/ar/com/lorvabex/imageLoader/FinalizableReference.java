package ar.com.lorvabex.imageLoader;

/**
 * Implemented by references that have code to run after garbage collection of their referents.
 *
 */

public interface FinalizableReference {

  /**
   * Invoked after the referent has been garbage collected.
   */
  void finalizeReferent();
}
