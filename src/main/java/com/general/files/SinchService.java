package com.general.files;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * Stand-in for the calling service: the calling vendor's SDK it wraps cannot be had (it is not
 * served, and its calls need the vendor's cloud and an app key), so this is only the bound service
 * whose binder BaseActivity keeps.
 */
public class SinchService extends Service {

    private final SinchServiceInterface binder = new SinchServiceInterface();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public class SinchServiceInterface extends Binder {
    }
}
