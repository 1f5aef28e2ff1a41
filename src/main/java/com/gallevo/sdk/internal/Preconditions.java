package com.gallevo.sdk.internal;

import javax.annotation.Nullable;

/**
 * Simple static methods to be called at the start of your own methods to verify correct arguments
 * and state.
 */
public final class Preconditions {

  /**
   * Ensures the truth of an expression involving the state of the calling instance.
   *
   * @throws IllegalStateException if {@code expression} is false
   */
  public static void checkTrue(boolean expression, @Nullable String messageTemplate, @Nullable Object... messageArgs) {
    // The message is formatted only when the check fails.
    if (!expression) {
      throw new IllegalStateException(format(messageTemplate, messageArgs));
    }
  }

  /**
   * Ensures that an object reference passed as a parameter to the calling method is not null.
   *
   * @param reference an object reference
   * @return the non-null reference that was validated
   * @throws NullPointerException if {@code reference} is null
   */
  public static <T> T checkNotNull(T reference) {
    if (reference == null) {
      throw new NullPointerException();
    }
    return reference;
  }

  /**
   * Only the literal "%s" is substituted, unlike String.format. A null template becomes "null",
   * and each argument is appended with String.valueOf semantics.
   */
  private static String format(String template, @Nullable Object... args) {
    template = String.valueOf(template);

    // start substituting the arguments into the '%s' places
    StringBuilder builder = new StringBuilder(template.length() + 16 * args.length);
    int templateStart = 0;
    int i = 0;
    while (i < args.length) {
      int placeholderStart = template.indexOf("%s", templateStart);
      // Once the placeholders run out, the remaining arguments are listed after the template
      // instead.
      if (placeholderStart == -1) {
        break;
      }
      builder.append(template.substring(templateStart, placeholderStart));
      builder.append(args[i++]);
      templateStart = placeholderStart + 2;
    }
    builder.append(template.substring(templateStart));

    // if we run out of placeholders, append the extra args in square braces
    if (i < args.length) {
      builder.append(" [");
      builder.append(args[i++]);
      while (i < args.length) {
        builder.append(", ");
        builder.append(args[i++]);
      }
      builder.append(']');
    }

    return builder.toString();
  }
}
