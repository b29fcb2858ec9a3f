// Stand-in for the Appnext Actions SDK, an ad service that no registry serves: only what AppSide calls.
package com.appnext.actionssdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.appnext.actionssdk.callback.OnActionClosed;
import com.appnext.actionssdk.callback.OnActionError;
import com.appnext.actionssdk.callback.OnActionOpened;
import com.appnext.actionssdk.callback.OnActionsLoaded;
import com.appnext.actionssdk.callback.OnAppClicked;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;

/**
 * Serves the actions listed in the JSON file named by the system property "appnext.actions"
 * (an array of {"actionParam", "actionName", "expire"}), read at each call. Every callback is
 * delivered on the main thread, and none after {@link #onDestroy()}.
 */
public class ActionSDK {

    public static final String PROPERTY_ACTIONS = "appnext.actions";

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private OnAppClicked onAppClicked;
    private OnActionOpened onActionOpened;
    private OnActionClosed onActionClosed;
    private OnActionError onActionError;
    private boolean destroyed;

    public ActionSDK(Context context, String placementId) {
    }

    public void setOnAppClickedCallback(OnAppClicked callback) {
        onAppClicked = callback;
    }

    public void setOnActionOpenedCallback(OnActionOpened callback) {
        onActionOpened = callback;
    }

    public void setOnActionClosedCallback(OnActionClosed callback) {
        onActionClosed = callback;
    }

    public void setOnActionErrorCallback(OnActionError callback) {
        onActionError = callback;
    }

    public void loadActions(final OnActionsLoaded callback) {
        try {
            final ArrayList<ActionData> actions = readActions();
            deliver(new Runnable() {
                public void run() {
                    callback.onActionsLoaded(actions);
                }
            });
        } catch (IOException | RuntimeException e) {
            error(null, "actions not loaded: " + e);
        }
    }

    /**
     * Shows the action and closes it with nothing clicked; an action the file doesn't list is an
     * error.
     */
    public void showAction(String actionParam) {
        try {
            for (ActionData action : readActions()) {
                if (action.getActionParam().equals(actionParam)) {
                    deliver(new Runnable() {
                        public void run() {
                            if (onActionOpened != null) onActionOpened.actionOpened();
                            if (onActionClosed != null) onActionClosed.actionClosed();
                        }
                    });
                    return;
                }
            }
            error(actionParam, "unknown action");
        } catch (IOException | RuntimeException e) {
            error(actionParam, "actions not loaded: " + e);
        }
    }

    public void onDestroy() {
        destroyed = true;
    }

    private ArrayList<ActionData> readActions() throws IOException {
        String path = System.getProperty(PROPERTY_ACTIONS);
        if (path == null) {
            throw new IOException(PROPERTY_ACTIONS + " is not set");
        }
        try (Reader reader = new FileReader(path)) {
            ArrayList<ActionData> actions = new Gson().fromJson(reader, new TypeToken<ArrayList<ActionData>>() {}.getType());
            if (actions == null) {
                throw new IOException(path + " is empty");
            }
            return actions;
        }
    }

    private void error(final String action, final String reason) {
        deliver(new Runnable() {
            public void run() {
                if (onActionError != null) onActionError.actionError(action, reason);
            }
        });
    }

    private void deliver(final Runnable callback) {
        mainHandler.post(new Runnable() {
            public void run() {
                if (!destroyed) callback.run();
            }
        });
    }
}
