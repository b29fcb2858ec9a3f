/*
 * Launcher screen with three buttons: start AppSideService, stop it, and move on to
 * WelcomeActivity. Starting the service first checks the overlay permission on API 23 and later.
 * If the permission is missing, the system settings page opens through startActivityForResult, and
 * onActivityResult starts the service only once the permission is confirmed. On create, the screen
 * also loads the Appnext action list and logs each action's name. Any SDK error is only logged.
 */
package com.dormeza.appside.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.RequiresApi;
import android.view.View;

import com.appnext.actionssdk.ActionData;
import com.appnext.actionssdk.ActionSDK;
import com.appnext.actionssdk.callback.OnActionError;
import com.appnext.actionssdk.callback.OnActionsLoaded;
import com.dormeza.appside.R;
import com.dormeza.appside.services.AppSideService;

import java.util.ArrayList;

public class MainActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = MainActivity.class.getSimpleName();

    /**
     * onActivityResult matches this value to recognize the return from the overlay settings page.
     */
    public static final int REQUEST_CODE = 100;

    private ActionSDK actionSDK;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Uses the application context rather than the activity; the instance is released in
        // onDestroy.
        actionSDK = new ActionSDK(getApplicationContext(), "YOUR_APPNEXT_PLACEMENT_ID");
        actionSDK.loadActions(new OnActionsLoaded() {
            @Override
            public void onActionsLoaded(ArrayList<ActionData> actions) {
                // The loaded actions are only logged here and are not stored.
                android.util.Log.i(TAG, "actions size: " + actions.size());
                for (ActionData actionData : actions) {
                    android.util.Log.i(TAG, "action: " + actionData.getActionName());
                }
            }
        });

        actionSDK.setOnActionErrorCallback(new OnActionError() {
            @Override
            public void actionError(String action, String error) {
                android.util.Log.i(TAG, "action: " + action + " error: " + error);
            }
        });

        findViewById(R.id.startService).setOnClickListener(this);
        findViewById(R.id.stopService).setOnClickListener(this);
        findViewById(R.id.btn_welcome).setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
        actionSDK.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.startService: {
                // Below API 23 the overlay permission is granted at install time, so the service
                // starts directly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (!Settings.canDrawOverlays(this)) {
                        // The package URI opens the permission page for this app rather than the
                        // general list.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                Uri.parse("package:" + getPackageName()));
                        startActivityForResult(intent, REQUEST_CODE);
                    } else {
                        startService(new Intent(getApplication(), AppSideService.class));
                    }
                } else {
                    startService(new Intent(getApplication(), AppSideService.class));
                }
                break;
            }

            case R.id.stopService: {
                stopService(new Intent(getApplication(), AppSideService.class));
                break;
            }

            case R.id.btn_welcome:
                startActivity(new Intent(this, WelcomeActivity.class));
                // Finishing removes this screen from the back stack, so Back from the welcome
                // screen does not return here.
                finish();
                break;

            default:
                break;
        }
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.M)
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The permission is checked again directly and resultCode is ignored; if the user left the
        // page without granting, nothing starts.
        if (requestCode == REQUEST_CODE) {
            if (Settings.canDrawOverlays(this)) {
                startService(new Intent(getApplication(), AppSideService.class));
            }
        }
    }
}
