// Stand-in for Google Play services' com.google.android.gms.common.api.PendingResult. The stand-in answers
// every call at once, so a PendingResult is always complete.
package com.google.android.gms.common.api;

import java.util.concurrent.TimeUnit;

public class PendingResult<R extends Result> {
    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public R await(long time, TimeUnit unit) {
        return result;
    }

    public void setResultCallback(ResultCallback<? super R> callback) {
        callback.onResult(result);
    }
}
