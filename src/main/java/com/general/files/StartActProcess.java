/*
 * Starts a given activity class from the held context with the given bundle as its extras.
 */
package com.general.files;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class StartActProcess {

    Context mContext;

    public StartActProcess(Context mContext) {
        this.mContext = mContext;
    }

    public void startActWithData(Class<?> cls, Bundle bundle) {
        mContext.startActivity(new Intent(mContext, cls).putExtras(bundle));
    }
}
