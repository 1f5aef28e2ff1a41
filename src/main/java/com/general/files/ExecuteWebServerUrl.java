/*
 * Sends one form POST per task. The constructor reads the server URL, and the setters configure an
 * optional progress dialog, a push token and a listener. onPreExecute shows the dialog and adds
 * the token on the UI thread. doInBackground encodes and posts the map and reads the reply, and
 * onPostExecute dismisses the dialog and delivers the text. The setters must run before execute,
 * since onPreExecute reads what they set.
 */
package com.general.files;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.utils.Consts;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Posts the parameters as a form to the app's web server, whose URL is the stored setting
 * Consts.SERVER_URL_KEY, and hands the reply body (or "" on failure) to the listener on the UI thread.
 */
public class ExecuteWebServerUrl extends AsyncTask<String, Void, String> {

    public interface SetDataResponse {
        void setResponse(String responseString);
    }

    Context mContext;
    HashMap<String, String> parameters;
    String serverUrl;

    boolean isLoaderShown = false;
    GeneralFunctions generalFunc;
    ProgressDialog loader;

    boolean isDeviceTokenGenerate = false;
    String tokenParamName;

    SetDataResponse setDataRes;

    public ExecuteWebServerUrl(Context mContext, HashMap<String, String> parameters) {
        this.mContext = mContext;
        this.parameters = parameters;
        // The URL is read once here, so a later change to the stored setting does not affect this
        // task.
        this.serverUrl = new GeneralFunctions(mContext).retrieveValue(Consts.SERVER_URL_KEY);
    }

    /**
     * Replaces the constructor's context for the dialog; generalFunc must be non-null when
     * isLoaderShown is true.
     */
    public void setLoaderConfig(Context mContext, boolean isLoaderShown, GeneralFunctions generalFunc) {
        this.mContext = mContext;
        this.isLoaderShown = isLoaderShown;
        this.generalFunc = generalFunc;
    }

    /** Adds the device's push token, stored under tokenParamName, to the request. */
    public void setIsDeviceTokenGenerate(boolean isDeviceTokenGenerate, String tokenParamName, GeneralFunctions generalFunc) {
        this.isDeviceTokenGenerate = isDeviceTokenGenerate;
        this.tokenParamName = tokenParamName;
        // Shares generalFunc with setLoaderConfig; whichever setter is called last decides the one
        // used.
        this.generalFunc = generalFunc;
    }

    public void setDataResponseListener(SetDataResponse setDataRes) {
        this.setDataRes = setDataRes;
    }

    @Override
    protected void onPreExecute() {
        if (isLoaderShown) {
            loader = ProgressDialog.show(mContext, "", generalFunc.retrieveLangLBl("Loading", "LBL_LOADING_TXT"), true, false);
        }
        if (isDeviceTokenGenerate) {
            // This writes into the caller's own map, so the caller sees the token entry
            // afterwards.
            parameters.put(tokenParamName, generalFunc.retrieveValue(tokenParamName));
        }
    }

    @Override
    protected String doInBackground(String... strings) {
        try {
            StringBuilder body = new StringBuilder();
            for (Map.Entry<String, String> entry : parameters.entrySet()) {
                // Keys and values are URL-encoded and joined with &, in HashMap order; key "a"
                // with value "x y" gives a=x+y. The strings passed to execute are not used.
                body.append(body.length() == 0 ? "" : "&").append(URLEncoder.encode(entry.getKey(), "UTF-8"))
                        .append('=').append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(serverUrl).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            // Any status but 200, other 2xx codes included, yields the same "" as a failure.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return "";
            }
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                // read returns -1 at the end of the stream, which ends the loop.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    reply.write(buffer, 0, n);
                }
            }
            return reply.toString("UTF-8");
        } catch (IOException e) {
            return "";
        }
    }

    @Override
    protected void onPostExecute(String responseString) {
        // loader is set only when a dialog was shown.
        if (loader != null) {
            loader.dismiss();
        }
        if (setDataRes != null) {
            setDataRes.setResponse(responseString);
        }
    }
}
