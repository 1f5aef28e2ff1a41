/*
 * Pairs each element kind with a reader and writer; getWriter throws IllegalStateException via
 * Preconditions.checkTrue when no writer is set.
 */
package com.gallevo.sdk.internal;

public enum ElementKind {
  DOCUMENT(ReaderKind.DOCUMENT, WriterKind.DOCUMENT),
  FIELD(ReaderKind.FIELD, WriterKind.FIELD),
  KEY(ReaderKind.KEY, WriterKind.KEY);

  ElementKind(Reader reader, Writer writer) {
    this.reader = reader;
    this.writer = writer;
  }

  public final Writer getWriter() {
    Preconditions.checkTrue(writer != null, "'%s' does not have an associated writer", this);
    return writer;
  }

  private Writer writer;
  Reader reader;
}
