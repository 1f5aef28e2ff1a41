/*
 * Sends the SDK's HTTP traffic through one HttpClient held in a static field, exposed as five
 * static methods: GET, JSON POST for objects and arrays, raw file upload, and a gzip-compressed
 * text POST. GET and JSON POST use HttpsURLConnection, while file upload and the gzip POST use
 * OkHttp. Every request carries the same SDKKEY authorization plus device and app headers. Except
 * for file upload, each call ends in getResponse, which reads the body only for HTTP 200 and
 * broadcasts a network_event with latency, byte count and success. I/O failures are logged and
 * returned as a RawResponse with code 404 and no data.
 */
package com.gallevo.sdk.internal;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;


import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;
import javax.net.ssl.HttpsURLConnection;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SdkHttpFunctions {

    /**
     * Header names and the app-version lookup shared by all four request methods.
     */
    static final class RequestHeaders {

        //Headers
        private static final String AUTHORIZATION = "Authorization";
        private static final String X_BUILD_NUMBER = "X-Build-Number";
        private static final String X_DEVICE_TYPE = "X-Device-Type";
        private static final String X_DEVICE_OS_VERSION = "X-Device-Os-Version";
        private static final String CONTENT_TYPE = "Content-Type";
        private static final String X_COUNTRY_CODE = "X-Country-Code";
        private static final String X_APP_BUNDLE_ID = "X-App-Bundle-Id";
        private static final String X_APP_VERSION = "X-App-Version";

        /**
         * Returns versionName_versionCode, for example 2.1_40 for name 2.1 and code 40. If the
         * package cannot be found, it returns an empty string rather than failing the request.
         */
        private static String getAppVersion(Context context, String packageName) {
            String version = "";
            try {
                PackageInfo p = context.getPackageManager().getPackageInfo(packageName, 0);
                version = p.versionName + "_" + p.versionCode;
            } catch (PackageManager.NameNotFoundException e) {

            }
            return version;
        }
    }

    /**
     * Each method builds its own connection or client per call; the class keeps no state between
     * calls.
     */
    public static final class SdkHttpFunctionProvider implements HttpClient {

        @Override
        public final RawResponse requestWithObject(
                String dataType, Context context, String url, Object body, String sdkKey) {
                    long beginTime = Clock.getTimestamp();
                    HttpsURLConnection con = null;

                    try {
                        // Precondition: url must use https, because the connection is cast to
                        // HttpsURLConnection.
                        con = (HttpsURLConnection) new URL(url).openConnection();

                        con.setConnectTimeout(20000);
                        con.setReadTimeout(20000);
                        con.setRequestMethod("POST");
                        con.setDoInput(true);
                        con.setDoOutput(true);
                        con.setUseCaches(false);
                       // All request properties must be set before getOutputStream connects, since
                       // a connected HttpURLConnection rejects further properties.
                       con.setRequestProperty(RequestHeaders.AUTHORIZATION, "SDKKEY " + sdkKey);
                       con.setRequestProperty(RequestHeaders.X_BUILD_NUMBER, "android-5.9.2");
                       con.setRequestProperty(RequestHeaders.X_DEVICE_TYPE,
                       Build.MANUFACTURER + "-" + Build.MODEL);
                       con.setRequestProperty(RequestHeaders.X_DEVICE_OS_VERSION,
                           Integer.toString(Build.VERSION.SDK_INT));
                       con.setRequestProperty(RequestHeaders.X_COUNTRY_CODE,
                       TripUtil.getCountryCode(context));
                       con.setRequestProperty(RequestHeaders.X_APP_BUNDLE_ID,
                      context.getPackageName());
                       con.setRequestProperty(RequestHeaders.X_APP_VERSION,
                      RequestHeaders.getAppVersion(context, context.getPackageName()));
                        con.setRequestProperty(RequestHeaders.CONTENT_TYPE, "application/json");
                        DataOutputStream wr = new DataOutputStream(con.getOutputStream());
                        // body is the JSONObject or JSONArray from the public wrappers; its
                        // toString gives the JSON text that is sent.
                        String params = body.toString();

                        DebugLogger.verbose("SdkHttpFunctionProvider", "doPost", "Payload = %s", params);
                        // Sent as UTF-8, so byteCount is the payload's UTF-8 byte count.
                        wr.write(params.getBytes("UTF-8"));
                        int byteCount = wr.size();
                        wr.flush();
                        wr.close();

                        // Checked after the payload is sent and before waiting for the response,
                        // so an interrupted thread abandons the call instead of blocking for up to
                        // the 20 s read timeout.
                        if (Thread.currentThread().isInterrupted()) {
                            throw new StacklessRuntimeException();
                        }

                        int responseCode = con.getResponseCode();
                        long endTime = Clock.getTimestamp();
                        // getResponseStream asks for the response code again, which the connection
                        // answers from the response it has already read.
                        return  getResponse(context, getResponseStream(con), responseCode, endTime - beginTime, byteCount, dataType, "POST");

                    } catch (SocketTimeoutException ioException) {
                         // SocketTimeoutException is an InterruptedIOException, so it must be
                         // caught before that clause. A timeout is returned as a 404 response,
                         // while other interruptions are rethrown.
                         DebugLogger.debugTagged("SdkHttpFunctionProvider", "doPost", "HTTP POST Error=" + ioException.toString() + " dataType= " + dataType);
                        return new RawResponse(404, null);
                    } catch (InterruptedIOException e) {
                        // Turns an I/O interruption into an unchecked exception, so the caller's
                        // thread unwinds instead of receiving a response.
                        throw new StacklessRuntimeException();
                    } catch (IOException ioException) {
                        DebugLogger.debugTagged("SdkHttpFunctionProvider", "doPost", "HTTP POST Error=" + ioException.toString() + " dataType= " + dataType);
                        return new RawResponse(404, null);
                    } finally {
                        // Runs on every path, including the exception paths, so the connection is
                        // always released.
                        if (con != null) {
                        con.disconnect();
                    }
                }
            }

        @Override
        public final RawResponse request(
                String dataType,Context context, String url, String sdkKey) {
                    HttpsURLConnection con = null;
                    long beginTime = Clock.getTimestamp();

                    try {
                        // No request method is set, so HttpURLConnection's default GET is used.
                        // getResponseCode is what opens the connection and sends the request.
                        con = (HttpsURLConnection) new URL(url).openConnection();
                        con.setRequestProperty(RequestHeaders.AUTHORIZATION, "SDKKEY " + sdkKey);
                        con.setRequestProperty(RequestHeaders.X_BUILD_NUMBER, "android-5.9.2");
                        con.setRequestProperty(RequestHeaders.X_DEVICE_TYPE,
                        Build.MANUFACTURER + "-" + Build.MODEL);
                        con.setRequestProperty(RequestHeaders.X_DEVICE_OS_VERSION,
                        Integer.toString(Build.VERSION.SDK_INT));
                        con.setRequestProperty(RequestHeaders.X_COUNTRY_CODE,TripUtil.getCountryCode(context));
                        con.setRequestProperty(RequestHeaders.X_APP_BUNDLE_ID,context.getPackageName());
                        con.setRequestProperty(RequestHeaders.X_APP_VERSION,
                        RequestHeaders.getAppVersion(context, context.getPackageName()));
                        con.setConnectTimeout(20000);
                        con.setReadTimeout(20000);


                        int responseCode = con.getResponseCode();
                        long endTime = Clock.getTimestamp();
                        // byteCount is 0 because a GET sends no body.
                        return getResponse(context, getResponseStream(con), responseCode, endTime - beginTime, 0, dataType, "GET");

                    } catch (IOException ioException) {
                        // Unlike requestWithObject, this method does not tell timeouts from
                        // interruptions: every IOException becomes a 404 response.
                        DebugLogger.debugTagged("SdkHttpFunctionProvider", "get", "HTTP GET Error=" + ioException.toString());
                        return new RawResponse(404, null);
                    } finally {
                        if (con != null) {
                            con.disconnect();
                        }
                     }
                 }

        @Override
        public final boolean persistToFile(Context context, File file, String url, String sdkKey) {
            try {

                // The file is sent as its raw bytes, with no compression.
                MediaType mediaType = MediaType.parse("application/octet-stream");


                RequestBody requestBody = RequestBody.create(mediaType, file);

                Request.Builder requestBuilder = new Request.Builder()
                                                 .url(url)
                                                 .post(requestBody);

                requestBuilder.addHeader(RequestHeaders.AUTHORIZATION, "SDKKEY "+sdkKey);
                requestBuilder.addHeader(RequestHeaders.X_BUILD_NUMBER, "android-5.9.2");
                requestBuilder.addHeader(RequestHeaders.X_DEVICE_TYPE,
                Build.MANUFACTURER + "-" + Build.MODEL);
                requestBuilder.addHeader(RequestHeaders.X_DEVICE_OS_VERSION,
                Integer.toString(Build.VERSION.SDK_INT));
                requestBuilder.addHeader(RequestHeaders.X_COUNTRY_CODE,TripUtil.getCountryCode(context));
                requestBuilder.addHeader(RequestHeaders.X_APP_BUNDLE_ID,context.getPackageName());
                requestBuilder.addHeader(RequestHeaders.X_APP_VERSION,
                RequestHeaders.getAppVersion(context,context.getPackageName()));
                Request request = requestBuilder.build();

                // A new OkHttpClient with default settings is built per upload, so this call uses
                // OkHttp's default timeouts rather than the 20 s used elsewhere.
                Response response = new OkHttpClient().newCall(request).execute();
                // Only the status is read, so the response is released at once.
                response.close();

                // isSuccessful reads only the status already parsed, so it still works after
                // close. Any 2xx code counts as success, unlike getResponse, which accepts only
                // 200.
                if (response.isSuccessful()) {
                    DebugLogger.debugTagged("SdkHttpFunctionProvider", "uploadFile", "File uploaded");
                    return true;

                } else {
                    DebugLogger.debugTagged("SdkHttpFunctionProvider", "uploadFile", "Failed to upload file");
                }

            } catch (UnknownHostException | UnsupportedEncodingException e) {
                // The two catch branches differ only in their log text. Every exception ends in a
                // false return, and no network_event is broadcast for uploads.
                DebugLogger.error("SdkHttpFunctionProvider", "uploadFile", "Error: "+ e.getLocalizedMessage());

            } catch (Exception e) {
                DebugLogger.error("SdkHttpFunctionProvider", "uploadFile", "Other Error: "+ e.getLocalizedMessage());
            }

            return false;

        }

        @Override
        public final RawResponse requestWithSuffix(
                String dataType, Context context, String url, String body, String sdkKey) {
                    // Posts body gzip-compressed with Content-Encoding gzip, through a client with
                    // 20 s connect and read timeouts.
                    MediaType postJSON = MediaType.parse("application/json; charset=utf-8");

                    OkHttpClient client = new OkHttpClient.Builder()
                                            .connectTimeout(20000, TimeUnit.MILLISECONDS)
                                            .readTimeout(20000, TimeUnit.MILLISECONDS)
                                            .build();
                    Response response = null;
                    long beginTime = Clock.getTimestamp();
                    try {

                            RequestBody requestBody = RequestBody.create(postJSON, Gzip.compress(body.getBytes()));
                            Request.Builder requestBuilder = new Request.Builder()
                                                             .url(url).addHeader("Content-Encoding", "gzip")
                                                             .post(requestBody);

                            requestBuilder.addHeader(RequestHeaders.AUTHORIZATION,
                            "SDKKEY " + sdkKey);
                            requestBuilder.addHeader(RequestHeaders.X_BUILD_NUMBER,
                            "android-5.9.2");
                            requestBuilder.addHeader(RequestHeaders.X_DEVICE_TYPE,
                            Build.MANUFACTURER + "-" + Build.MODEL);
                            requestBuilder.addHeader(RequestHeaders.X_DEVICE_OS_VERSION,
                            Integer.toString(Build.VERSION.SDK_INT));
                            requestBuilder.addHeader(RequestHeaders.X_COUNTRY_CODE,
                            TripUtil.getCountryCode(context));
                            requestBuilder.addHeader(RequestHeaders.X_APP_BUNDLE_ID,
                            context.getPackageName());
                            requestBuilder.addHeader(RequestHeaders.X_APP_VERSION,
                            RequestHeaders.getAppVersion(context,context.getPackageName()));
                            Request request = requestBuilder.build();
                            response = client.newCall(request).execute();
                            long endTime = Clock.getTimestamp();
                            RawResponse rawResponse;
                            DebugLogger.verbose("SdkHttpFunctionProvider","postLog", "Payload = %s", body);

                            // byteCount is the uncompressed length, so the broadcast reports the
                            // payload size before gzip, not the bytes sent on the wire.
                            int byteCount = body.getBytes().length;

                            int responseCode = response.code();

                            // With no body, the status code is still returned, but getResponse is
                            // skipped and no network_event is broadcast for this call.
                            if (response.body() != null) {
                                rawResponse = getResponse(context, response.body().byteStream(), responseCode, endTime - beginTime, byteCount, dataType, "POST");
                            } else {
                                DebugLogger.debugTagged("SdkHttpFunctionProvider", "postLog", "HTTP POST Error=  response body is null  dataType= " + dataType);
                                rawResponse = new RawResponse(responseCode, null);
                            }
                            return rawResponse;

                    } catch (IOException ioException) {
                        DebugLogger.debugTagged("SdkHttpFunctionProvider", "postLog", "HTTP POST Error=" + ioException.toString() + " dataType= " + dataType);
                        return new RawResponse(404, null);
                    } finally {
                        // Closing the response in finally releases the connection, whether
                        // getResponse consumed the stream or an exception was thrown.
                        if (response != null) {
                            response.close();
                        }
                    }
                }

        /**
         * The unmetered flag reflects the connection at broadcast time, after the request has
         * finished.
         */
        private static void broadcastNetworkEvent(Context context, String dataType, boolean isSuccess, long latencyMs, long bytes) {
            NetworkEvent networkEvent = new NetworkEvent(
                    dataType,
                    isSuccess,
                    NetworkState.isUnmeteredConnection(context),
                    bytes,
                    latencyMs
            );

            Intent intent = new Intent();
            intent.setAction("network_event");
            intent.putExtra("network_event", networkEvent);

            BroadcastSender.getInstance(context).sendBroadcast(intent);
        }

        private static RawResponse getResponse(Context context, InputStream responseStream, int responseCode,
                                    long latency,int byteCount, String dataType,String method) throws IOException {
            byte[] responseData = null;
            // Only exactly 200 counts as success; other codes, such as 204, give null data and a
            // failure event. Example: 300 bytes sent and a 1200-byte body received report 1500
            // bytes, while a 500 reply reports 300.
            if (HttpURLConnection.HTTP_OK == responseCode) {
                BufferedInputStream in = new BufferedInputStream(responseStream);
                responseData = FilePaths.readBytes(in);
                DebugLogger.debugTagged("SdkHttpFunctionProvider",
                "getResponse", "From HTTP " + method + " connection: code=" + responseCode + " length=" + responseData.length + " dataType= " + dataType);
                broadcastNetworkEvent(context, dataType, true, latency, byteCount + responseData.length);
            } else {
                broadcastNetworkEvent(context, dataType, false, latency, byteCount);
                DebugLogger.debugTagged("SdkHttpFunctionProvider",
                "getResponse", "From HTTP " + method + " connection: code=" + responseCode + " dataType= " + dataType);
            }
            return new RawResponse(responseCode, responseData);
        }

        @Nullable
        private static InputStream getResponseStream(HttpsURLConnection con) throws IOException {
            // Returns null for any non-200 code, and getResponse never reads the stream in that
            // case.
            if (con.getResponseCode() == HttpURLConnection.HTTP_OK){
                return con.getInputStream();
            }
            return null;
        }

    }

    /**
     * Every public method routes through this one instance. postJsonObject and postJsonArray share
     * requestWithObject because both bodies are serialized through toString.
     */
    private static HttpClient provider = new SdkHttpFunctionProvider();

    public static RawResponse get(String dataType, Context context, String url, String sdkKey) {
        return provider.request(dataType, context, url, sdkKey);
    }

    public static RawResponse postJsonObject(String dataType,  Context context, String url, JSONObject body, String sdkKey) {
        return provider.requestWithObject(dataType, context, url, body, sdkKey);
    }

    public static RawResponse postJsonArray(String dataType,  Context context, String url, JSONArray body, String sdkKey) {
        return provider.requestWithObject(dataType, context, url, body, sdkKey);
    }

    public static boolean uploadFile(Context context, File file, String url, String sdkKey) {
        return provider.persistToFile(context, file, url, sdkKey);
    }

    public static RawResponse postLog(String dataType,  Context context, String url, String body, String sdkKey) {
        return provider.requestWithSuffix(dataType, context, url, body, sdkKey);
    }
}
