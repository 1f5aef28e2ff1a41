// Stand-in for firebase-jobdispatcher's Driver (the library is not served): the backend that keeps
// scheduled jobs and starts their services.
package com.firebase.jobdispatcher;

public interface Driver {

    /** @return 0 when the job was accepted */
    int schedule(Job job);

    /** @return 0 when the call was handled */
    int cancel(String tag);
}
