/*
 * Records a PhoneScreenTap for each touch that reaches the view it is attached to. It captures the
 * time, the display rotation and whether the touch had non-zero coordinates. Saving and
 * broadcasting are handed to TapRecordTask, which is posted to a handler, so onTouch itself does
 * no storage work.
 */
package com.gallevo.sdk.internal;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.annotation.MainThread;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.gallevo.sdk.data.PhoneScreenTap;

/**
 * Records screen taps seen by the view it is attached to.
 */
public final class PhoneTapListener implements View.OnTouchListener {

    /**
     * Application context; TapRecordTask reads it to look up the SDK instance.
     */
    Context context;
    View view;

    public PhoneTapListener(Context context) {
        this.context = context.getApplicationContext();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    @MainThread
    public final boolean onTouch(View v, MotionEvent e) {
        int angle;
        WindowManager windowMgr = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (windowMgr != null) {
            // The rotation constant from the display, not an angle in degrees; it falls back to 0
            // when no WindowManager is available.
            angle = windowMgr.getDefaultDisplay().getRotation();
        } else {
            angle = 0;
        }
        // Only a touch at exactly (0, 0) is marked as outside the app; any other coordinate counts
        // as in-app.
        boolean inApp = !(e.getX() == 0 && e.getY() == 0);
        PhoneScreenTap.PhoneScreenTapBuilder phoneScreenTapBuilder =
                new PhoneScreenTap.PhoneScreenTapBuilder();
        phoneScreenTapBuilder.timestamp = Clock.getTimestamp();
        phoneScreenTapBuilder.angle = angle;
        phoneScreenTapBuilder.inApp = inApp;
        PhoneScreenTap phoneTap = phoneScreenTapBuilder.buildPhoneScreenTap();
        HandlerHolder.postWithContext(context,new TapRecordTask(this, phoneTap));
        // Returning false leaves the touch unconsumed, so the view's own handling still runs.
        return false;
    }
}
