/*
 * Turns an SDK key string into an UploaderConfig by Base64-decoding it and reading the bytes as a
 * Thrift binary struct. Bad Base64, transport failures and Thrift failures are each logged and
 * reported, and null is returned.
 */
package com.gallevo.sdk.internal;

import android.util.Base64;

import com.microsoft.thrifty.ThriftException;
import com.microsoft.thrifty.protocol.BinaryProtocol;
import com.microsoft.thrifty.transport.BufferTransport;

import java.io.IOException;

public final class SdkKeyCodec {

  public static UploaderConfig decodeSdkKey(String sdkKey) {
    UploaderConfig config = null;
    try {
      BufferTransport transport = new BufferTransport();
      // Base64.DEFAULT expects the standard alphabet. Base64.decode throws
      // IllegalArgumentException on malformed input, which is caught below.
      transport.write(Base64.decode(sdkKey, Base64.DEFAULT));
      config = UploaderConfig.ADAPTER.read(new BinaryProtocol(transport));
    } catch (IllegalArgumentException e) {
      DebugLogger.debug("Error decoding base64 string for sdkkey: %s", e.getMessage());
      ErrorReporter.report();
    } catch (IOException e) {
      DebugLogger.debug("Unable to write sdkKey to transport: " + e.getMessage());
      ErrorReporter.report();
    } catch (ThriftException e) {
      DebugLogger.debug("Unable to read sdkKey from binary protocol: " + e.getMessage());
      ErrorReporter.report();
    }
    return config;
  }
}
