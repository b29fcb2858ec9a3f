/*
 * Shows the one Appnext action named by the launching intent's KEY_ACTION extra, then hands
 * control back to AppSideService. The callbacks are registered before showAction, so each one is
 * in place before any of them fires. The close callback restarts the service with COMMAND_SHOW if
 * the user clicked an app and with COMMAND_OPEN_AND_SHOW otherwise, then finishes the activity.
 * The error callback reloads the action list and tries again until MAX_ATTEMPTS errors have been
 * counted. After that it sends COMMAND_RESTART and finishes instead.
 */
package com.dormeza.appside.activities;

import android.content.Intent;
import android.os.Bundle;

import com.appnext.actionssdk.ActionData;
import com.appnext.actionssdk.ActionSDK;
import com.appnext.actionssdk.callback.OnActionClosed;
import com.appnext.actionssdk.callback.OnActionError;
import com.appnext.actionssdk.callback.OnActionOpened;
import com.appnext.actionssdk.callback.OnActionsLoaded;
import com.appnext.actionssdk.callback.OnAppClicked;
import com.dormeza.appside.services.AppSideService;

import java.util.ArrayList;

public class ActionsActivity extends BaseActivity {

    public static final String TAG = ActionsActivity.class.getSimpleName();

    public static final String KEY_ACTION = "key_action";
    /**
     * With a limit of 3, the first and second errors each trigger a reload and a retry; the third
     * error gives up and sends COMMAND_RESTART.
     */
    public static final int MAX_ATTEMPTS = 3;

    /**
     * Created in onCreate with this activity as its context and released in onDestroy.
     */
    private ActionSDK actionSDK;

    /**
     * Counts error callbacks for this instance; a retry through showActionsList does not reset it,
     * so the limit applies across retries.
     */
    private int attempts = 0;
    /**
     * Set by the app-clicked callback and read in the close callback to choose which command the
     * service gets.
     */
    private boolean isClicked = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        android.util.Log.i(TAG, "ActionsActivity");

        attempts = 0;

        actionSDK = new ActionSDK(this, "YOUR_APPNEXT_PLACEMENT_ID");

        showActionsList();
    }

    private void showActionsList() {
        // Without the extra, no callbacks are registered and nothing is shown, so the activity
        // stays open with no way to finish itself.
        if (getIntent().hasExtra(KEY_ACTION)) {

            String action = getIntent().getExtras().getString(KEY_ACTION);

            android.util.Log.i(TAG, "Extras: " + action);

            //Set App Clicked Callback
            actionSDK.setOnAppClickedCallback(new OnAppClicked() {
                @Override
                public void appClicked() {
                    android.util.Log.i(TAG, "actionClicked");
                    // The close callback runs later and reads this flag, so the click must be
                    // recorded here first.
                    isClicked = true;
                }
            });
            //Set On Action Open Callback
            actionSDK.setOnActionOpenedCallback(new OnActionOpened() {
                @Override
                public void actionOpened() {
                    android.util.Log.i(TAG, "actionOpened");
                }
            });
            //Set Action Close Callback
            actionSDK.setOnActionClosedCallback(new OnActionClosed() {
                @Override
                public void actionClosed() {
                    android.util.Log.i(TAG, "actionClosed");
                    // The service reads the boolean extra to decide what to do: COMMAND_SHOW after
                    // a click, COMMAND_OPEN_AND_SHOW when the action was closed without one.
                    Intent intent = new Intent(getApplicationContext(), AppSideService.class);
                    if (isClicked) {
                        intent.putExtra(AppSideService.COMMAND_SHOW, true);
                    } else {
                        intent.putExtra(AppSideService.COMMAND_OPEN_AND_SHOW, true);
                    }
                    startService(intent);
                    // Finishing here stops the empty activity from staying on top once the action
                    // is gone.
                    finish();
                }
            });

            actionSDK.setOnActionErrorCallback(new OnActionError() {
                @Override
                public void actionError(String action, String error) {
                    android.util.Log.i(TAG, "actionError action: " + action + " error: " + error);
                    attempts++;
                    if (attempts < MAX_ATTEMPTS) {
                        // After the reload, showActionsList registers all callbacks again and
                        // shows the same action, read once more from the intent.
                        actionSDK.loadActions(new OnActionsLoaded() {
                            @Override
                            public void onActionsLoaded(ArrayList<ActionData> actions) {
                                showActionsList();
                            }
                        });
                    } else {
                        Intent intent = new Intent(getApplicationContext(), AppSideService.class);
                        intent.putExtra(AppSideService.COMMAND_RESTART, true);
                        startService(intent);
                        finish();
                    }
                }
            });
            // Called last so that every callback above is already set when the SDK starts
            // reporting events.
            actionSDK.showAction(action);
        } else {
            android.util.Log.i(TAG, "No Extras");
        }
    }

    @Override
    protected void onStop() {
        android.util.Log.i(TAG, "onStop()");
        super.onStop();
    }

    @Override
    protected void onPause() {
        android.util.Log.i(TAG, "onPause()");
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Guard in case the activity is destroyed before onCreate has assigned the SDK.
        if(actionSDK != null){
            actionSDK.onDestroy();
        }
        super.onDestroy();
    }

}
