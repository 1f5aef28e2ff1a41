/*
 * Keeps the running Application in a static field set in onCreate, so code without a Context can
 * reach it, and hands out GeneralFunctions bound to a given context. restartWithGetDataApp asks
 * the server for the driver's profile, stores the reply's message as the "User_Profile" text in
 * preferences, and then restarts MainActivity. getInstance returns null until onCreate has run.
 */
package com.general.files;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.dornezo.driver.MainActivity;
import com.utils.Utils;

import java.util.HashMap;

public class MyApp extends Application {

    /**
     * Null until the system has called onCreate on the application.
     */
    private static MyApp instance;

    public static MyApp getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public GeneralFunctions getGeneralFun(Context context) {
        // A new helper on each call; this costs little because the labels table is static and
        // shared.
        return new GeneralFunctions(context);
    }

    /**
     * Reloads the driver's profile from the server, stores it, then starts MainActivity in a fresh
     * task, which picks its screen from the stored profile.
     */
    public void restartWithGetDataApp() {
        // Uses the application itself as the context, so the reply can still be handled after
        // every activity has gone.
        GeneralFunctions generalFunc = getGeneralFun(this);
        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("type", "getDriverProfile");
        // The id comes from preferences and is "" when none was stored.
        parameters.put("iDriverId", generalFunc.getMemberId());
        parameters.put("UserType", Utils.app_type);

        ExecuteWebServerUrl exeWebServer = new ExecuteWebServerUrl(this, parameters);
        exeWebServer.setDataResponseListener(responseString -> {
            // Only a reply whose Action is "1" replaces the stored profile; on any other reply the
            // old profile stays, and MainActivity restarts from it.
            if (GeneralFunctions.checkDataAvail(Utils.action_str, responseString)) {
                // The message field is stored as its string form, for an object its JSON text,
                // which later getJsonValue calls parse again.
                generalFunc.storeData("User_Profile", generalFunc.getJsonValue(Utils.message_str, responseString));
            }
            // The restart runs whatever the reply was. NEW_TASK is needed to start an activity
            // from a non-activity context, and CLEAR_TASK finishes the activities already open.
            startActivity(new Intent(this, MainActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        });
        exeWebServer.execute();
    }
}
