package com.utils;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.dornezo.driver.BuildConfig;
import com.view.editBox.MaterialEditText;

public class Utils {

    /** The user type sent to the server. */
    public static final String APP_TYPE = BuildConfig.USER_TYPE;
    public static final String app_type = BuildConfig.USER_TYPE;

    /** Reply keys: the status ("1" is success) and the message. */
    public static final String action_str = "Action";
    public static final String message_str = "message";

    public static boolean checkText(MaterialEditText box) {
        return !getText(box).equals("");
    }

    /** Marks the box with the error; returns false, the value of a failed check. */
    public static boolean setErrorFields(MaterialEditText box, String error) {
        box.setError(error);
        return false;
    }

    public static String getText(MaterialEditText box) {
        return box.getText().toString().trim();
    }

    public static int generateViewId() {
        return View.generateViewId();
    }

    public static void hideKeyboard(Activity activity) {
        View focused = activity.getCurrentFocus();
        if (focused != null) {
            ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(focused.getWindowToken(), 0);
        }
    }
}
