/*
 * Gives screens one place for app-wide helpers: UI labels read from a raw properties resource into
 * a static table shared by every instance, string values kept in the default shared preferences,
 * and JSON lookups that return "", null or false instead of throwing. isDeliverOnlyEnabled and
 * ValidationUtil chain these: they read the stored "User_Profile" JSON text and then look up a
 * field in it. An instance keeps only the Context it was built with, so labels, preferences and
 * alerts all use that context.
 */
package com.general.files;

import android.content.Context;
import android.preference.PreferenceManager;

import com.dornezo.driver.BuildConfig;
import com.dornezo.driver.R;
import com.view.GenerateAlertBox;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * Per-context helper: language labels (shipped in res/raw/labels.properties), stored values,
 * JSON reading and the common alerts.
 */
public class GeneralFunctions {

    /**
     * Filled on first use and then shared by all instances; it is set only after a full load, so a
     * failed read leaves it null and the next call tries again.
     */
    private static Properties labels;

    Context mContext;

    public GeneralFunctions(Context context) {
        this.mContext = context;
    }

    /** The label stored under key, or defaultValue when there is none. */
    public String retrieveLangLBl(String defaultValue, String key) {
        if (labels == null) {
            Properties loaded = new Properties();
            // Reads through a UTF-8 Reader because Properties.load(InputStream) would decode the
            // file as ISO-8859-1 and garble non-ASCII labels.
            try (Reader in = new InputStreamReader(mContext.getResources().openRawResource(R.raw.labels), StandardCharsets.UTF_8)) {
                loaded.load(in);
            } catch (IOException e) {
                // An unreadable labels file is treated as a packaging fault: callers get an
                // unchecked exception rather than their default texts.
                throw new IllegalStateException("labels not readable", e);
            }
            labels = loaded;
        }
        // The key is the second argument; for example retrieveLangLBl("OK", "LBL_BTN_OK_TXT")
        // gives the stored label, or "OK" when the file has no such key.
        return labels.getProperty(key, defaultValue);
    }

    public String retrieveValue(String key) {
        // Gives "" for a key never stored, so callers test for "" rather than null; passing that
        // "" to getJsonValue fails to parse and again yields "".
        return PreferenceManager.getDefaultSharedPreferences(mContext).getString(key, "");
    }

    public void storeData(String key, String value) {
        // apply() updates the in-memory preferences at once and writes to disk later, so a
        // retrieveValue straight after sees the new value.
        PreferenceManager.getDefaultSharedPreferences(mContext).edit().putString(key, value).apply();
    }

    public String getMemberId() {
        return retrieveValue(BuildConfig.USER_ID_KEY);
    }

    /** The value at key as a String; "" when it is missing or the JSON cannot be read. */
    public String getJsonValue(String key, String json) {
        try {
            // opt gives null for an absent key and JSONObject.NULL for an explicit JSON null; both
            // become "". Other values go through toString, so {"n":5} gives "5" and a nested
            // object gives its JSON text.
            Object value = new JSONObject(json).opt(key);
            return value == null || value == JSONObject.NULL ? "" : value.toString();
        } catch (JSONException e) {
            // Malformed or empty input, such as the "" that retrieveValue returns for a missing
            // key, ends here.
            return "";
        }
    }

    public JSONObject getJsonObject(String key, String json) {
        try {
            // Null when the key is absent, when its value is not an object, or when the text does
            // not parse.
            return new JSONObject(json).optJSONObject(key);
        } catch (JSONException e) {
            return null;
        }
    }

    /** True when the reply's key holds the success value "1". */
    public static boolean checkDataAvail(String key, String json) {
        try {
            // optString turns a number into its text and gives "" for an absent key, so
            // {"Action":1} and {"Action":"1"} both count as success and a missing key counts as
            // failure.
            return new JSONObject(json).optString(key).equals("1");
        } catch (JSONException e) {
            return false;
        }
    }

    public static int parseIntegerValue(int defaultValue, String value) {
        try {
            // Integer.parseInt throws NumberFormatException for null, "" and text like "12a", so
            // each of these yields defaultValue.
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public boolean isDeliverOnlyEnabled() {
        // The comparison ignores case, so "yes" also counts; a missing profile or flag gives ""
        // and therefore false.
        return getJsonValue("ENABLE_DELIVER_ONLY", retrieveValue("User_Profile")).equalsIgnoreCase("Yes");
    }

    public void showGeneralMessage(String title, String message) {
        // A fresh dialog each call with no click listener, so its button only closes it.
        GenerateAlertBox alertBox = new GenerateAlertBox(mContext);
        alertBox.setContentMessage(title, message);
        alertBox.setPositiveBtn(retrieveLangLBl("OK", "LBL_BTN_OK_TXT"));
        alertBox.showAlertBox();
    }

    public void showError() {
        // Shows an empty title with the "try again" label, or its English default when the label
        // is missing.
        showGeneralMessage("", retrieveLangLBl("Please try again later.", "LBL_TRY_AGAIN_LATER_TXT"));
    }
}
