// Stand-in for Appnext's install tracking, an ad service that no registry serves: it logs each event.
package com.appnext.tracking;

import android.content.Context;
import android.util.Log;

public class AppnextTrack {

    public static final String TAG = "AppnextTrack";

    public static void postInstall(Context context, String event) {
        Log.i(TAG, event);
    }
}
