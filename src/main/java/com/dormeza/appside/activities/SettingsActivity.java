/*
 * Permission setup screen that controls whether AppSideService runs. Three toggles show usage
 * access, the installed-app-data opt-in kept in shared preferences, and the overlay permission.
 * onResume recomputes all three each time the user returns from a system settings page. The
 * get-started button stops the service if it is running. Otherwise it starts the service with
 * COMMAND_OPEN_FIRST_TIME, but only when all three flags are true. On create, the screen also
 * loads Appnext actions, stores them as JSON rows in the local database, and runs
 * UpdateConfigTask. Most clicks also post an AppnextTrack event.
 */
package com.dormeza.appside.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.appnext.actionssdk.ActionData;
import com.appnext.actionssdk.ActionSDK;
import com.appnext.actionssdk.callback.OnActionsLoaded;
import com.appnext.tracking.AppnextTrack;
import com.dormeza.appside.R;
import com.dormeza.appside.application.AppSideApplication;
import com.dormeza.appside.entities.AppSideActionData;
import com.dormeza.appside.services.AppSideService;
import com.dormeza.appside.tasks.UpdateConfigTask;
import com.dormeza.appside.utils.SystemUtils;
import com.google.gson.Gson;

import java.util.ArrayList;

public class SettingsActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = SettingsActivity.class.getSimpleName();

    /**
     * Their checked state is reset from the real permission state in onResume, so a tap alone does
     * not change what the flags say.
     */
    private ToggleButton btnEnableUsage, btnEnableAppData, btnDrawOverApps;
    private Button btnGetStarted;

    /**
     * These mirror the toggles; all three must be true before the service may start.
     */
    private boolean isUsageEnabled = false, isInstalledAppDataEnabled = false, isDrawOverAppsEnabled = false;
    /**
     * Saved by updateButtonsState; the get-started click uses it to choose between stopping and
     * starting the service.
     */
    private boolean isServiceRunning = false;
    private ActionSDK actionSDK;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        //Enable App Usage access Button
        btnEnableUsage = findViewById(R.id.btn_enable_usage);
        btnEnableUsage.setOnClickListener(this);

        //Installed App Data Button
        btnEnableAppData = findViewById(R.id.btn_enable_app_data);
        btnEnableAppData.setOnClickListener(this);

        //Draw Over Apps Button
        btnDrawOverApps = findViewById(R.id.btn_draw_over_apps);
        btnDrawOverApps.setOnClickListener(this);

        //Activate appside/Disable appside button
        btnGetStarted = findViewById(R.id.btn_get_started);
        btnGetStarted.setOnClickListener(this);

        findViewById(R.id.img_info).setOnClickListener(this);

        // app data sync
        actionSDK = new ActionSDK(getApplicationContext(), "YOUR_APPNEXT_PLACEMENT_ID");
        actionSDK.loadActions(new OnActionsLoaded() {
            @Override
            public void onActionsLoaded(ArrayList<ActionData> actions) {
                // A null list skips the sync entirely, so the rows already stored stay as they
                // are.
                if (null != actions) {
                    android.util.Log.i(TAG, "Size of loaded actions: " + actions.size());
                    ArrayList<AppSideActionData> appSideActionDatas = new ArrayList<>();

                    for (ActionData action : actions) {
                        Gson gson = new Gson();
                        // Each row pairs the action's parameter with the whole ActionData
                        // serialized to JSON.
                        appSideActionDatas.add(AppSideActionData.fromAction(action.getActionParam(), gson.toJson(action)));
                    }

                    // Deleting all rows before adding the new ones leaves only the latest loaded
                    // set; if dbHelper is null, nothing is stored.
                    if (null != AppSideApplication.dbHelper) {
                        AppSideApplication.dbHelper.deleteAll(AppSideActionData.class);
                        AppSideApplication.dbHelper.add(appSideActionDatas);
                    }
                }
            }
        });

        //start a task to update the configuration
        new UpdateConfigTask(getApplicationContext()).execute();
    }

    @Override
    protected void onDestroy() {
        actionSDK.onDestroy();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The usage access settings screen exists from Lollipop on; on older versions the
        // permission counts as granted and the toggle is locked on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (SystemUtils.checkAppUsageEnabled(this)) {
                btnEnableUsage.setChecked(true);
                isUsageEnabled = true;
            } else {
                btnEnableUsage.setChecked(false);
                isUsageEnabled = false;
            }
        } else {
            btnEnableUsage.setChecked(true);
            btnEnableUsage.setEnabled(false);
            isUsageEnabled = true;
        }

        // Overlay permission is checked at runtime only from API 23; on older versions it counts
        // as granted and the toggle is locked on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            btnDrawOverApps.setEnabled(true);
            if (Settings.canDrawOverlays(this)) {
                btnDrawOverApps.setChecked(true);
                isDrawOverAppsEnabled = true;
            } else {
                btnDrawOverApps.setChecked(false);
                isDrawOverAppsEnabled = false;
            }
        } else {
            btnDrawOverApps.setChecked(true);
            btnDrawOverApps.setEnabled(false);
            isDrawOverAppsEnabled = true;
        }

        // Defaults to false, so the user must opt in by tapping the toggle before the service can
        // start.
        isInstalledAppDataEnabled = SystemUtils.getSharedPreferences(this).getBoolean(SystemUtils.PREF_INSTALLED_APP_DATA, false);

        updateButtonsState();
    }

    private void updateButtonsState() {
        btnEnableAppData.setChecked(isInstalledAppDataEnabled);
        // The running state is queried each time, so the label also reflects a service that was
        // started or stopped elsewhere.
        isServiceRunning = SystemUtils.isServiceRunning(this, AppSideService.class);
        if (isServiceRunning) {
            btnGetStarted.setText(R.string.disable_appside);
        } else {
            btnGetStarted.setText(R.string.activate_appside);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_info:
                AppnextTrack.postInstall(this, getResources().getString(R.string.track_privacy_policy));
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(SystemUtils.URL_PRIVACY_POLICY)));
                break;
            case R.id.btn_enable_usage:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    AppnextTrack.postInstall(this, getResources().getString(R.string.track_usage_access));
                    Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
                    // If no activity handles the usage access intent, the permission is treated as
                    // granted so it cannot block activation.
                    if (intent.resolveActivity(getPackageManager()) != null) {
                        startActivity(intent);
                    } else {
                        btnEnableUsage.setChecked(true);
                        isUsageEnabled = true;
                    }
                }
                break;

            case R.id.btn_enable_app_data:
                // The flag is flipped and saved with apply before updateButtonsState syncs the
                // toggle to the saved value.
                isInstalledAppDataEnabled = !isInstalledAppDataEnabled;
                AppnextTrack.postInstall(this, getResources().getString(R.string.track_app_permissions));
                SystemUtils.getSharedPreferences(this).edit().putBoolean(SystemUtils.PREF_INSTALLED_APP_DATA,
                        isInstalledAppDataEnabled).apply();
                updateButtonsState();
                break;

            case R.id.btn_draw_over_apps:
                AppnextTrack.postInstall(this, getResources().getString(R.string.track_draw_over_apps));
                // Below API 23 only the tracking event is posted, since that toggle is disabled
                // there.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:" + getPackageName())));
                }
                break;

            case R.id.btn_get_started:
                if (isServiceRunning) {
                    stopService(new Intent(getApplication(), AppSideService.class));
                    AppnextTrack.postInstall(this, getResources().getString(R.string.track_disable_appside));
                    // Reads the running state again so the label switches back to the activate
                    // text.
                    updateButtonsState();
                } else {
                    AppnextTrack.postInstall(this, getResources().getString(R.string.track_activate_appside_button));

                    // For example, usage access on, overlay on and app data off leads to the
                    // toast, and the service does not start.
                    if (isInstalledAppDataEnabled && isUsageEnabled && isDrawOverAppsEnabled) {
                        startWidget();
                    } else {
                        Toast.makeText(this, "Please, enable permissions above",
                                Toast.LENGTH_LONG).show();
                    }
                }


                break;
            default:
                break;
        }
    }

    private void startWidget() {
        Intent intent = new Intent(getApplication(), AppSideService.class);
        // The service reads this extra to recognize the first launch; finish then closes the
        // settings screen.
        intent.putExtra(AppSideService.COMMAND_OPEN_FIRST_TIME, true);
        startService(intent);
        finish();
    }
}
