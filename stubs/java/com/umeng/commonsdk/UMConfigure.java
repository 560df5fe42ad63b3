/*
 * Stand-in for the Umeng analytics SDK's UMConfigure (com.umeng.commonsdk). The real SDK sends usage
 * data to its maker's servers, which must not be contacted: this stand-in, written for this project,
 * does nothing and opens no network connection. Only the members the app calls are here.
 */
package com.umeng.commonsdk;

import android.content.Context;

public final class UMConfigure {

    public static final int DEVICE_TYPE_PHONE = 1;

    private UMConfigure() {
    }

    public static void init(Context context, int deviceType, String pushSecret) {
        // Does nothing: no analytics are set up or sent.
    }
}
