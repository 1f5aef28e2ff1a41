/*
 * Holds a one-constant enum predicate whose apply returns false for every input, null included,
 * and whose toString reads Predicates.alwaysFalse().
 */
package com.gallevo.sdk.internal;

import javax.annotation.CheckReturnValue;
import javax.annotation.Nullable;

/**
 * Predicate implementations.
 */
@CheckReturnValue
public final class Predicates {

  public enum AlwaysFalsePredicate implements Predicate<Object> {
    ALWAYS_FALSE;

    @Override
    public boolean apply(@Nullable Object o) {
      return false;
    }

    @Override
    public String toString() {
      return "Predicates.alwaysFalse()";
    }
  }
}
