/*
 * Test helpers that set up app state from files and shadows. actions and config write JSON to the
 * paths the build supplies, and clear deletes those files and empties the action cache.
 * serviceRunning sets what ActivityManager reports as running, and logged searches Robolectric's
 * captured log. Tests call clear first, then write the files they need before starting the service
 * or activity.
 */
package com.dormeza.appside;

import android.app.ActivityManager;
import android.content.ComponentName;

import com.appnext.actionssdk.ActionSDK;
import com.dormeza.appside.application.AppSideApplication;
import com.dormeza.appside.entities.AppSideActionData;
import com.dormeza.appside.services.AppSideService;
import com.dormeza.appside.utils.SystemUtils;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Writes the stand-in SDK's actions file and the sort config that the build points the system
 * properties at, and tells the app whether AppSideService runs.
 */
public final class Fixtures {

    /**
     * Read once at class load from the system property named by ActionSDK.PROPERTY_ACTIONS; the
     * file calls below need it to be set.
     */
    private static final String ACTIONS_FILE = System.getProperty(ActionSDK.PROPERTY_ACTIONS);
    /**
     * URL_SORT_CONFIG is a file: URL, and dropping the scheme leaves the local path, so
     * "file:/x/c.json" becomes "/x/c.json".
     */
    private static final String CONFIG_FILE = SystemUtils.URL_SORT_CONFIG.substring("file:".length());

    /** No actions file, no config, no cached actions. */
    public static void clear() {
        AppSideApplication.dbHelper.deleteAll(AppSideActionData.class);
        // delete() returns false for a missing file and that result is ignored, so clear also
        // works when nothing was written yet.
        new File(ACTIONS_FILE).delete();
        new File(CONFIG_FILE).delete();
    }

    /** Actions named after their params, expiring ten minutes from now. */
    public static void actions(String... params) throws IOException {
        // Expiry is in epoch seconds: a current time of 5,000,000 ms gives 5,000 + 600 = 5,600.
        long expire = System.currentTimeMillis() / 1000 + 600;
        StringBuilder json = new StringBuilder("[");
        for (String param : params) {
            // A comma goes before every object but the first, since json holds only "[" until
            // then. actions("a") gives [{"actionParam":"a","actionName":"A","expire":E}].
            json.append(json.length() > 1 ? "," : "").append("{\"actionParam\":\"").append(param)
                    .append("\",\"actionName\":\"").append(param.toUpperCase()).append("\",\"expire\":").append(expire).append("}");
        }
        write(ACTIONS_FILE, json.append("]").toString());
    }

    public static void config(String... params) throws IOException {
        // config("c", "a") writes {"data":["c","a"]}, the same shape the service stores in
        // preferences.
        write(CONFIG_FILE, "{\"data\":[\"" + String.join("\",\"", params) + "\"]}");
    }

    public static void serviceRunning(boolean running) {
        // Passing false leaves the list empty, so no service is reported running.
        List<ActivityManager.RunningServiceInfo> services = new ArrayList<>();
        if (running) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(RuntimeEnvironment.getApplication(), AppSideService.class);
            services.add(info);
        }
        ShadowActivityManager shadow = shadowOf(RuntimeEnvironment.getApplication().getSystemService(ActivityManager.class));
        shadow.setServices(services);
    }

    public static boolean logged(String tag, String message) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            // The message must match exactly, under the given tag.
            if (item.msg.equals(message)) return true;
        }
        return false;
    }

    private static void write(String path, String text) throws IOException {
        // FileWriter replaces any earlier content of the file.
        try (Writer writer = new FileWriter(path)) {
            writer.write(text);
        }
    }
}
