/*
 * Converts DetectionSettings to and from Thrift binary bytes and reads them from Thrift JSON. When
 * encoding or decoding fails, it reports the error and returns null. The helpers fill in defaults:
 * the trip start mode falls back to Default, and the logging config falls back to Debug level.
 * Verbose mode counts as on only when the stored config's verboseLevel is 2 or higher.
 */
package com.gallevo.sdk.internal;

import android.support.annotation.AnyThread;
import android.support.annotation.NonNull;

import com.microsoft.thrifty.ThriftException;
import com.microsoft.thrifty.protocol.BinaryProtocol;
import com.microsoft.thrifty.protocol.JsonProtocol;
import com.microsoft.thrifty.transport.BufferTransport;

import java.io.IOException;

public final class SdkConfigCodec {

  /**
   * A null config and a config with no Android start mode both give
   * TripStartDetectionMode.Default.
   */
  public static TripStartDetectionMode getSettingOrDefault(
      TripDetectionSdkConfig tripDetectionSdkConfig) {

    if (tripDetectionSdkConfig != null &&
        tripDetectionSdkConfig.tripStartDetectionModeAndroid != null) {
      return tripDetectionSdkConfig.tripStartDetectionModeAndroid;
    } else {
      return TripStartDetectionMode.Default;
    }
  }

  public static byte[] toBinary(@NonNull DetectionSettings sdkConfig) {
    try {
      BufferTransport transport = new BufferTransport();
      sdkConfig.write(new BinaryProtocol(transport));
      byte[] wrappedArray = transport.b.readByteArray();

      byte[] bytesWritten = new byte[wrappedArray.length];
      System.arraycopy(wrappedArray, 0, bytesWritten, 0, wrappedArray.length);
      return bytesWritten;
    } catch (IOException e) {
      DebugLogger.debug("Unable to write SDKConfig to protocol: " + e.getMessage());
      ErrorReporter.report();
    }

    return null;
  }

  /**
   * Expects bytes in the form toBinary writes. A transport or Thrift read failure yields null
   * after the error is reported.
   */
  public static DetectionSettings fromBinary(byte[] bytes) {
    DetectionSettings sdkConfig = null;
    try {
      BufferTransport transport = new BufferTransport();
      transport.write(bytes);
      sdkConfig = DetectionSettings.ADAPTER.read(new BinaryProtocol(transport));
    } catch (IOException e) {
      DebugLogger.debug("Unable to write SDKConfig bytes to transport: " + e.getMessage());
      ErrorReporter.report();
    } catch (ThriftException e) {
      DebugLogger.debug("Couldn't read SdkConfig from binary protocol" + e.getMessage());
      ErrorReporter.report();
    }
    return sdkConfig;
  }

  public static DetectionSettings fromJson(String sdkConfigJson) {
    DetectionSettings sdkConfig = null;
    try {
      BufferTransport transport = new BufferTransport();
      // String.getBytes without a charset uses the platform default, which is UTF-8 on Android.
      transport.write(sdkConfigJson.getBytes());
      JsonProtocol protocol = new JsonProtocol(transport);
      sdkConfig = DetectionSettings.ADAPTER.read(protocol);
    } catch (IOException e) {
      DebugLogger.debug("Unable to write SDKConfig JSON bytes to transport: " + e.getMessage());
      ErrorReporter.report();
    } catch (ThriftException e) {
      DebugLogger.debug("Couldn't read SdkConfig from JSON protocol " + e.getMessage());
      ErrorReporter.report();
    }
    return sdkConfig;
  }

  @NonNull
  public static LogSaveConfig getLoggingConfig(DetectionSettings sdkConfig) {
    // sdkConfig must not be null. A config with no logging section gets a new one at Debug level,
    // with all other builder fields left unset.
    LogSaveConfig loggingConfig = sdkConfig.loggingConfig;
    if (loggingConfig != null) {
      return loggingConfig;
    } else {
      LogSaveConfig.Builder builder = new LogSaveConfig.Builder();
      builder.logLevel = LogLevel.Debug;
      return builder.build();
    }
  }

  @AnyThread
  public static boolean isVerboseEnabled(AuthState prefs) {
    DetectionSettings sdkConfig = prefs.getBinarySdkConfig();
    // A missing stored config or a missing verboseLevel counts as 0. Level 1 therefore gives
    // false, and level 2 or 3 gives true.
    int verboseLevel = (sdkConfig != null && sdkConfig.verboseLevel != null) ?
        sdkConfig.verboseLevel : 0;

    return verboseLevel >= 2;
  }
}
