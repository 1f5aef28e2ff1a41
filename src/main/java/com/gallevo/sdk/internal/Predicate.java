package com.gallevo.sdk.internal;

import javax.annotation.Nullable;

/**
 * Decides true or false for an input.
 */
public interface Predicate<T> {
  boolean apply(@Nullable T input);
}
