/*
 * Base for activities that need the Sinch service: it binds to SinchService in onCreate and
 * unbinds in onDestroy, both through the application context. When the connection arrives it
 * stores the binder as the service interface and calls the no-argument onServiceConnected hook for
 * subclasses; on disconnect it clears the interface and calls onServiceDisconnected.
 */
package com.dornezo.driver;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;

import com.general.files.SinchService;

public abstract class BaseActivity extends AppCompatActivity implements ServiceConnection {


    /**
     * Null until the service connects and again after it disconnects, so callers of the getter
     * must handle null.
     */
    private SinchService.SinchServiceInterface sinchServiceInterface;

    public SinchService.SinchServiceInterface getSinchServiceInterface() {
        return sinchServiceInterface;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Bound through the application context, and released when this activity is destroyed.
        getApplicationContext().bindService(new Intent(this, SinchService.class), this,BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        // Unbinds through the same application context used for binding, with this activity as the
        // connection.
        getApplicationContext().unbindService(this);
        super.onDestroy();
    }

    protected void onServiceConnected() {
        // for subclasses
    }

    protected void onServiceDisconnected() {
        // for subclasses
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // Callbacks for any other component are ignored, so the interface is only ever cast from
        // SinchService's binder.
        if (SinchService.class.getName().equals(name.getClassName())) {
            sinchServiceInterface = (SinchService.SinchServiceInterface) service;
            onServiceConnected();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        if (SinchService.class.getName().equals(name.getClassName())) {
            sinchServiceInterface = null;
            onServiceDisconnected();
        }
    }
}
