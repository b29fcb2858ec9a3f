package com.dormeza.appside;

import android.app.ActivityManager;
import android.content.ComponentName;

import com.dormeza.appside.services.AppSideService;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivityManager;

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

    /** No actions file, no config. */
    public static void clear() {
        new File(System.getProperty("appnext.actions")).delete();
        new File(System.getProperty("appside.config_url").substring("file:".length())).delete();
    }

    /** Actions named after their params, expiring an hour from now. */
    public static void actions(String... params) throws IOException {
        long expire = System.currentTimeMillis() / 1000 + 3600;
        StringBuilder json = new StringBuilder("[");
        for (String param : params) {
            json.append(json.length() > 1 ? "," : "").append("{\"actionParam\":\"").append(param)
                    .append("\",\"actionName\":\"").append(param.toUpperCase()).append("\",\"expire\":").append(expire).append("}");
        }
        write(System.getProperty("appnext.actions"), json.append("]").toString());
    }

    public static void config(String... params) throws IOException {
        write(System.getProperty("appside.config_url").substring("file:".length()),
                "{\"data\":[\"" + String.join("\",\"", params) + "\"]}");
    }

    public static void serviceRunning(boolean running) {
        List<ActivityManager.RunningServiceInfo> services = new ArrayList<>();
        if (running) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(RuntimeEnvironment.getApplication(), AppSideService.class);
            services.add(info);
        }
        ShadowActivityManager shadow = shadowOf(RuntimeEnvironment.getApplication().getSystemService(ActivityManager.class));
        shadow.setServices(services);
    }

    private static void write(String path, String text) throws IOException {
        try (Writer writer = new FileWriter(path)) {
            writer.write(text);
        }
    }
}
