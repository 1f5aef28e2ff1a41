// Stand-in for firebase-jobdispatcher's JobParameters (the library is not served). Written from the
// SDK's callers: the parameters a JobService receives for one job run.
package com.firebase.jobdispatcher;

import android.os.Bundle;

public interface JobParameters {

    String getTag();

    Bundle getExtras();

    JobTrigger getTrigger();

    boolean isRecurring();
}
