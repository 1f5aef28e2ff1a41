package com.gallevo.sdk.internal;

import android.content.Context;
import android.support.annotation.NonNull;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.nio.charset.Charset;

/**
 * Utility functions for files.
 */
public final class FilePaths {

  public interface WriterAction {
    void write(Writer writer) throws IOException;
  }

  @NonNull
  public static File getSdkDir(Context context) {
    final File internalStorage = context.getFilesDir();
    // Only builds the path; the directory is not created here.
    return new File(internalStorage, "com.gallevo.sdk");
  }

  @NonNull
  public static String readString(InputStream inputStream) throws IOException {
    // Reads the stream to the end and closes it.
    return new String(readBytes(inputStream), Charset.forName("UTF-8"));
  }

  @NonNull
  public static byte[] readBytes(InputStream inputStream) throws IOException {
    // this dynamically extends to take the bytes you read
    ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();

    try {
      // this is storage overwritten on each iteration with bytes
      int bufferSize = 1024;
      byte[] buffer = new byte[bufferSize];
      // we need to know how may bytes were read to write them to the byteBuffer
      int len = 0;
      while ((len = inputStream.read(buffer, 0, buffer.length)) != -1) {
        byteBuffer.write(buffer, 0, len);
      }
      return byteBuffer.toByteArray();
    } finally {
      // Closing a ByteArrayOutputStream has no effect; the bytes are already copied.
      byteBuffer.close();
      inputStream.close();
    }
  }

  public static long sizeOf(File file) {
    // Also thrown for entries that vanish while their parent directory is being summed.
    if (!file.exists()) {
      String message = file + " does not exist";
      throw new IllegalArgumentException(message);
    }

    if (file.isDirectory()) {
      return directorySize(file);
    } else {
      return file.length();
    }
  }

  public static void writeBytes(File outputFile, byte[] data) throws IOException {
    // Truncates any existing file.
    FileOutputStream fileOutputStream = new FileOutputStream(outputFile, /*append=*/false);
    try {
      fileOutputStream.write(data);
      fileOutputStream.flush();
    } finally {
      try {
        // Close failures are ignored, but write and flush failures still propagate.
        fileOutputStream.close();
      } catch (IOException e) {}
    }
  }

  public static void writeWith(Writer w, WriterAction action) throws IOException {
    // Closing the buffered writer also closes w.
    BufferedWriter bufferedWriter = new BufferedWriter(w);
    try {
      action.write(bufferedWriter);
      bufferedWriter.flush();
    } finally {
      try {
        bufferedWriter.close();
      } catch (IOException ioe) {}
    }
  }

  private static long directorySize(File dir) {
    long size = 0;
    File[] files = dir.listFiles();
    if (files == null) {
      // The directory could not be listed
      return 0;
    } else {
      for (File file : files) {
        long newSize = sizeOf(file) + size;
        // Stop on overflow
        if (newSize < 0) {
          break;
        }
        size = newSize;
      }
    }

    return size;
  }

}
