// Stand-in for Google Play services' com.google.android.gms.location.ActivityRecognition: activity update
// requests are recorded by the Play services stand-in (FakeGms), which delivers the activities it is fed.
package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public class ActivityRecognition {
    public static final Api API = new Api();

    public static final ActivityRecognitionApi ActivityRecognitionApi = new ActivityRecognitionApi() {
        // The detectionIntervalMillis argument is ignored here, while Play services uses it as the
        // wanted time between activity detections.
        @Override
        public PendingResult<Status> requestActivityUpdates(GoogleApiClient client, long detectionIntervalMillis,
                                                            PendingIntent callbackIntent) {
            FakeGms.checkConnected(client);
            FakeGms.addActivityUpdates(callbackIntent);
            return FakeGms.success();
        }

        @Override
        public PendingResult<Status> removeActivityUpdates(GoogleApiClient client, PendingIntent callbackIntent) {
            FakeGms.checkConnected(client);
            FakeGms.removeActivityUpdates(callbackIntent);
            return FakeGms.success();
        }
    };

    private ActivityRecognition() {
    }
}
