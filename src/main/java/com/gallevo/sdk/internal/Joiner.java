package com.gallevo.sdk.internal;

import java.io.IOException;
import java.util.Iterator;

/** An object which joins pieces of text with a separator. */
public final class Joiner {
  public Joiner(String separator) {
    this.separator = Preconditions.checkNotNull(separator);
  }

  /**
   * Null parts throw NullPointerException instead of being appended as "null".
   */
  private static CharSequence toCharSequence(Object part) {
    Preconditions.checkNotNull(part);
    if (part instanceof CharSequence) {
      return (CharSequence) part;
    }
    return part.toString();
  }

  /**
   * Appends the string representation of each of {@code parts}, using the previously configured
   * separator between each, to {@code appendable}.
   */
  public final StringBuilder appendJoined(StringBuilder appendable, Iterator<?> parts) {
    try {
      Preconditions.checkNotNull(appendable);
      if (parts.hasNext()) {
        appendable.append(Joiner.toCharSequence(parts.next()));
        // The separator goes only between parts, so an empty iterator appends nothing and a single
        // part appends no separator.
        while (parts.hasNext()) {
          ((Appendable) appendable).append(separator);
          appendable.append(Joiner.toCharSequence(parts.next()));
        }
      }
    } catch (IOException impossible) {
      throw new AssertionError(impossible);
    }
    return appendable;
  }

  private final String separator;
}
