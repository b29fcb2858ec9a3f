/*
 * Sends two repeating usage events to the tracking library, one every 24 hours and one every 7
 * days, starting from onCreate, each on its own handler, and clears both in onDestroy. It also
 * gives subclasses SingleTapConfirm for their gesture detectors and returns no binder.
 */
package com.dormeza.appside.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.appnext.tracking.AppnextTrack;
import com.dormeza.appside.R;
import com.dormeza.appside.utils.SystemUtils;

public class BaseAppSideService extends Service {

    /**
     * Delays in milliseconds: 24 h = 86400000, 30 min = 1800000, 7 days = 604800000, which still
     * fits in an int.
     */
    public static final long DELAY_24_HOURS = 86400000;
    public static final long DELAY_30_MINUTES = 1800000;
    public static final int DELAY_7_DAYS = 604800000;
    private static final String TAG = BaseAppSideService.class.getSimpleName();
    /**
     * Separate handlers let onDestroy clear these loops without touching handlers held by
     * subclasses.
     */
    private final Handler handler24Hours = new Handler();
    private final Handler handler7Days = new Handler();

    @Override
    public void onCreate() {
        super.onCreate();
        trackAppUpTime();
    }

    /**
     * Each event first fires after its full delay, then repeats at that interval until
     * AppSideService stops running or this service is destroyed.
     */
    private void trackAppUpTime() {
        /* Start count time to 24 hours */
        handler24Hours.postDelayed(new Runnable() {
            public void run() {
                final Context context = getApplicationContext();
                if (context != null && SystemUtils.isServiceRunning(context, AppSideService.class)) {
                    AppnextTrack.postInstall(context, getResources().getString(R.string.track_24_hours));
                    handler24Hours.postDelayed(this, DELAY_24_HOURS);
                }
            }
        }, DELAY_24_HOURS);

         /* Start count time to 7 days */
        handler7Days.postDelayed(new Runnable() {
            public void run() {
                final Context context = getApplicationContext();
                if (context != null && SystemUtils.isServiceRunning(context, AppSideService.class)) {
                    AppnextTrack.postInstall(context, getResources().getString(R.string.track_7_days));
                    handler7Days.postDelayed(this, DELAY_7_DAYS);
                }
            }
        }, DELAY_7_DAYS);
    }

    @Override
    public void onDestroy() {
        handler24Hours.removeCallbacksAndMessages(null);
        handler7Days.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Claims only a single tap, so in AppSideService onTouchEvent returns true for taps and drags
     * fall through to the move code.
     */
    protected class SingleTapConfirm extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapUp(MotionEvent event) {
            return true;
        }
    }
}
