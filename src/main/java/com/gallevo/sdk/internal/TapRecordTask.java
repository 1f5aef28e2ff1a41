/*
 * Work posted by PhoneTapListener that stores one tap and then broadcasts it. It does nothing when
 * no SDK instance or data store is available.
 */
package com.gallevo.sdk.internal;

import com.gallevo.sdk.data.PhoneScreenTap;

final class TapRecordTask implements Runnable {
    final PhoneTapListener phoneTapListener;
    final PhoneScreenTap tap;

    TapRecordTask(PhoneTapListener phoneTapListener, PhoneScreenTap tap) {
        this.phoneTapListener = phoneTapListener;
        this.tap = tap;
    }

    @Override
    public final void run() {
        GallevoCore gallevoInstance = GallevoCore.getSetupInstance(phoneTapListener.context);
        if (gallevoInstance == null) {
            return;
        }
        CentralDataStore dataStore = gallevoInstance.getDataStore();
        if (dataStore != null) {
            dataStore.save(tap);
            // The broadcast is sent only after the tap has been saved.
            dataStore.broadcastTap(tap, "com.gallevo.sdk.PhoneTap");
        }
    }
}
